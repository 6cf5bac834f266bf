package com.raldalio.mutevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import com.raldalio.mutevideo.audio_changer.MuteActivity;
import com.raldalio.mutevideo.video_ffmpeg.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickSongTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Passed to the editor as the video's player; its volume is the one checked as the video's.
     */
    private final MediaPlayer videoPlayer = new MediaPlayer();
    /**
     * Filled by the create listener in order of creation.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void shortSongIsLoopedToCoverTheVideo() throws Exception {
        File song = song(2);
        MuteActivity editor = pick(song, 5);

        File looped = new File(FileUtils.APP_DIRECTORY, "audio.mp3");
        List<String> list = Files.readAllLines(new File(FileUtils.TEMP_DIRECTORY, "audio.txt").toPath());
        // A 2 s song under a 5 s video is expected as four concat lines, each naming the song's
        // path.
        assertEquals(Collections.nCopies(4, "file '" + song.getPath() + "'"), list);
        // The result lasts four times the song, within 200 ms.
        assertEquals(4 * Media.millis(song), Media.millis(looped), 200);
        assertTrue(((CheckBox) editor.findViewById(R.id.new_one)).isChecked());
    }

    @Test
    public void longSongIsTrimmedToTheVideosWholeSecondsAndModesSetVolumes() throws Exception {
        // An 8 s song under a 3.5 s video is expected cut to 3 s.
        MuteActivity editor = pick(song(8), 3.5);
        File trimmed = trimmed();
        // The cut happens in the background, so the test polls until the file measures within 50
        // ms of 3000.
        Media.await(() -> Math.abs(Media.millis(trimmed) - 3000) < 50);
        assertTrue(((CheckBox) editor.findViewById(R.id.new_one)).isChecked());

        MediaPlayer songPlayer = players.get(players.size() - 1);
        // In the new-song mode the video is muted and the song plays at full volume; mix sets both
        // to 1 and none sets both to 0.
        assertVolumes(editor, 0, 1, songPlayer);
        editor.findViewById(R.id.mixxmusic).performClick();
        assertVolumes(editor, 1, 1, songPlayer);
        editor.findViewById(R.id.nillmusic).performClick();
        assertVolumes(editor, 0, 0, songPlayer);
    }

    @Test
    public void aLongSongTheReaderCannotParseIsPlayedWhole() throws Exception {
        // CheapSoundFile refuses WAV, so this 8 s song should reach the player unchanged.
        File song = Media.make(folder.newFile("song.wav"), "-f", "lavfi", "-i", "sine=frequency=440:duration=8");
        pick(song, 3.5);
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    private void assertVolumes(MuteActivity editor, float video, float song, MediaPlayer songPlayer) {
        // Lets posted work apply the volumes before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(video, shadowOf(videoPlayer).getLeftVolume(), 0);
        assertEquals(song, shadowOf(songPlayer).getLeftVolume(), 0);
    }

    private File song(int seconds) throws Exception {
        return Media.make(folder.newFile("song.mp3"), "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "libmp3lame", "-b:a", "64k");
    }

    private static File trimmed() {
        // default4.mp3 lies in ".muteVideo" under the app folder, not in TEMP_DIRECTORY.
        return new File(Environment.getExternalStorageDirectory(), Constants.rootFolder + "/.muteVideo/default4.mp3");
    }

    /**
     * Opens the editor on a video of this length and answers its song picker with the song.
     */
    private MuteActivity pick(File song, double videoSeconds) throws Exception {
        File video = Media.make(folder.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=" + videoSeconds + ":size=64x48:rate=10");
        // Registers lengths for the song, the looped file and the trimmed file before they are
        // played; millis runs only when a player asks.
        Media.phone(song, new File(FileUtils.APP_DIRECTORY, "audio.mp3"), trimmed());
        MuteActivity editor = Start.openEditor(video, videoPlayer);
        // Registered after the editor opens, so only players created from then on are collected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        editor.findViewById(R.id.caudio).performClick();
        // The next activity started for a result is the picker; receiveResult answers it as if the
        // song had been chosen.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", picker.getType());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        // Selection ends with new_one checked, once any background work has finished.
        Media.await(() -> ((CheckBox) editor.findViewById(R.id.new_one)).isChecked());
        return editor;
    }
}
