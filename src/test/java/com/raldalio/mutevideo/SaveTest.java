/*
 * Drives the save path end to end under Robolectric. Each test first builds a two-second clip with
 * a test pattern and a 440 Hz tone. It then either clicks through the editor's Done, quality and
 * OK buttons or starts Create_video_audio_Service directly with hand-built extras. The service's
 * static video_created and video_fail flags are polled to learn when a run has ended, and only
 * then are outputs read. The results checked are stream types, duration, loudness, file size,
 * started intents, toasts and the notification.
 */
package com.raldalio.mutevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldalio.mutevideo.audio_changer.MuteActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File video;

    @Before
    public void makeVideo() throws Exception {
        // A picture with its own 440 Hz tone.
        video = Media.make(folder.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        Media.phone();
    }

    @Test
    public void okSavesTheVideoAndOpensItInThePlayer() throws Exception {
        MuteActivity editor = saveFromEditor(Start.openEditor(video, new MediaPlayer()));
        assertEquals("Please Wait Your Video is Creating", ShadowToast.getTextOfLatestToast());
        // The next started activity is read only after the editor has finished, so this wait must
        // come before it.
        Media.await(editor::isFinishing);

        Intent player = shadowOf(editor).getNextStartedActivity();
        assertEquals(PlayVideo.class.getName(), player.getComponent().getClassName());
        File output = new File(player.getStringExtra("path"));
        // The saved file must sit in the muteVideo folder under Constants.rootFolder and be named
        // muteVideo_ followed by digits, for example muteVideo_123.mp4.
        assertTrue(output.getPath().matches(".*/" + Constants.rootFolder + "/muteVideo/muteVideo_\\d+\\.mp4"));
        // Mute mode must leave a single video stream, so the probe lists only one codec_type.
        assertEquals("video", Media.probe(output, "-show_entries", "stream=codec_type"));
        assertEquals("100 %", ((TextView) editor.findViewById(R.id.textview_loading)).getText().toString());

        // Building the player from the same intent proves it loads exactly the path the editor
        // passed on.
        PlayVideo playVideo = Robolectric.buildActivity(PlayVideo.class, player).setup().get();
        assertEquals(output.getPath(), shadowOf((VideoView) playVideo.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void inTheBackgroundANotificationTellsOfTheNewVideo() throws Exception {
        // Registering this process as IMPORTANCE_CACHED makes the app look backgrounded to code
        // that reads running processes, so the result must arrive as a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        MuteActivity editor = saveFromEditor(Start.openEditor(video, new MediaPlayer()));
        Media.await(editor::isFinishing);

        // The notification is looked up by id 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Video Created", shadowOf(notification).getContentText());
        PendingIntent tap = notification.contentIntent;
        // The tap intent must be created immutable before its saved intent is checked.
        assertTrue(shadowOf(tap).isImmutable());
        Intent player = shadowOf(tap).getSavedIntent();
        assertEquals(PlayVideo.class.getName(), player.getComponent().getClassName());
        assertTrue(new File(player.getStringExtra("path")).isFile());
    }

    @Test
    public void modesGiveTheirSoundAndLowQualityIsSmallest() throws Exception {
        // A one-second silent mono MP3 at 44.1 kHz serves as the song, so loudness shows which
        // audio ended up in the output.
        File silentSong = Media.make(folder.newFile("song.mp3"), "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", "1", "-c:a", "libmp3lame");

        File mute = save(video, null, "muteaudio", 3);
        assertEquals("video", Media.probe(mute, "-show_entries", "stream=codec_type"));

        File change = save(video, silentSong, "changeaudio", 3);
        assertEquals("video\naudio", Media.probe(change, "-show_entries", "stream=codec_type"));
        // The song lasts 1 s, yet the output must match the clip's length within 150 ms.
        assertEquals(Media.millis(video), Media.millis(change), 150);
        // A peak below -60 dB shows the 440 Hz tone was replaced by the silent song; in the mix
        // below, a peak above -40 dB shows the tone survived.
        assertTrue(maxVolume(change) < -60);

        File mix = save(video, silentSong, "mixaudio", 3);
        assertEquals("video\naudio", Media.probe(mix, "-show_entries", "stream=codec_type"));
        assertTrue(maxVolume(mix) > -40);

        File low = save(video, null, "muteaudio", 1);
        File medium = save(video, null, "muteaudio", 2);
        // Same mode, rising quality: quality 1 must give a smaller file than 2, and 2 a smaller
        // one than 3.
        assertTrue(low.length() < medium.length() && medium.length() < mute.length());
    }

    @Test
    public void aFailedRunIsReportedAndTheEditorFreed() throws Exception {
        MuteActivity editor = Start.openEditor(video, new MediaPlayer());
        // Deleting the clip after the editor has opened makes the service run fail.
        assertTrue(video.delete());
        saveFromEditor(editor);
        Media.await(() -> Create_video_audio_Service.video_fail);
        // Idling 100 ms of main-looper time lets the failure toast be posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(Create_video_audio_Service.video_created);
        assertEquals("Video creation failed", ShadowToast.getTextOfLatestToast());
        // After a failure, one more back press must finish the editor.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    /**
     * Done, the lowest quality and OK in the editor; the phone then starts the service it asks for.
     */
    private MuteActivity saveFromEditor(MuteActivity editor) throws Exception {
        editor.findViewById(R.id.ivDone).performClick();
        editor.findViewById(R.id.set1).performClick();
        // The choice's bounce plays out before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.ok).performClick();
        // Choosing set1 must yield selectedtype 1, and the default mode is muteaudio.
        Intent service = shadowOf(editor).getNextStartedService();
        assertEquals(1, service.getIntExtra("selectedtype", 0));
        assertEquals("muteaudio", service.getStringExtra("type1"));
        // Robolectric records started services but does not run them, so the test builds the
        // service from the captured intent; startCommand gets flags 0 and start id 1.
        Robolectric.buildService(Create_video_audio_Service.class, service).create().startCommand(0, 1);
        editor.onBackPressed();
        editor.onBackPressed();
        return editor;
    }

    /**
     * Starts the service with extras alone, skipping the editor. The output is named from mode and
     * quality, for example changeaudio3.mp4, and videoduration 2 matches the clip's two seconds.
     * Returns once either flag is set, so a failed run returns a path with nothing written there.
     */
    private File save(File video, File song, String mode, int quality) throws Exception {
        File output = new File(folder.getRoot(), mode + quality + ".mp4");
        Intent intent = new Intent().putExtra("selectedVideoPath", video.getPath())
                .putExtra("outputMyvideoAudio", output.getPath())
                .putExtra("selectedtype", quality)
                .putExtra("videoduration", 2)
                .putExtra("type1", mode)
                .putExtra("selectedAudioPath", song == null ? null : song.getPath());
        Robolectric.buildService(Create_video_audio_Service.class, intent).create().startCommand(0, 1);
        Media.await(() -> Create_video_audio_Service.video_created || Create_video_audio_Service.video_fail);
        return output;
    }

    private static double maxVolume(File file) throws Exception {
        // ffmpeg's volumedetect filter decodes the audio to a null sink and prints levels in dB
        // below full scale, where 0 is the loudest.
        String output = Media.run(Arrays.asList("ffmpeg", "-i", file.getPath(), "-af", "volumedetect", "-f", "null", "-"));
        // A line such as "max_volume: -91.0 dB" yields -91.0; a file without audio has no such
        // line and fails the assertion.
        Matcher matcher = Pattern.compile("max_volume: (-?[\\d.]+) dB").matcher(output);
        assertTrue(matcher.find());
        return Double.parseDouble(matcher.group(1));
    }
}
