/*
 * Robolectric tests of MuteActivity opened by Start.openEditor on a five-second generated video.
 * They cover the play button and seek bar, the three sound-mode checkboxes, the quality dialog and
 * back key, and when the interstitial and banners show. They also check Constants.stringForTime.
 * Each test begins with SplashActivity's ad statics cleared, because those statics outlive any one
 * activity.
 */
package com.raldalio.mutevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MuteActivity editor;

    @Before
    public void openEditor() throws Exception {
        // Cleared so the count read later reflects only the editors this test opens.
        SplashActivity.adCount = 0;
        SplashActivity.timeCompleted = false;
        // testsrc at 64x48 and 10 fps keeps the clip small and quick to make.
        File video = Media.make(folder.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=5:size=64x48:rate=10");
        editor = Start.openEditor(video, new MediaPlayer());
    }

    @Test
    public void previewPlaysPausesAndSeeks() {
        SeekBar seekBar = editor.findViewById(R.id.seekbar);
        VideoView videoView = editor.findViewById(R.id.vedioplay);
        ShadowVideoView video = shadowOf(videoView);
        // The maximum equals the video's 5000 ms, and stringForTime(5000) gives "00:05".
        assertEquals(5000, seekBar.getMax());
        assertEquals("00:05", text(R.id.end));
        // The preview is already playing, so the button offers Pause.
        assertEquals("Pause", text(R.id.play_text));

        editor.findViewById(R.id.ivPlay).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals("Play", text(R.id.play_text));
        editor.findViewById(R.id.ivPlay).performClick();
        // The main looper must run before the restarted playback is seen.
        tick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("Pause", text(R.id.play_text));

        // A user move seeks the video to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals(2000, videoView.getCurrentPosition());
        // A change not made by the user leaves the position at 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, false);
        assertEquals(2000, videoView.getCurrentPosition());
    }

    @Test
    public void songModesNeedASong() {
        // The none mode needs no song and is checked at once.
        editor.findViewById(R.id.nillmusic).performClick();
        assertTrue(check(R.id.no_one).isChecked());

        // Without a picked song, the new and mix modes only show a toast and stay unchecked.
        editor.findViewById(R.id.newmusic).performClick();
        assertEquals("please Select Song", ShadowToast.getTextOfLatestToast());
        assertFalse(check(R.id.new_one).isChecked());
        // Cleared so the next assertion sees a toast raised by the mix click.
        ShadowToast.reset();
        editor.findViewById(R.id.mixxmusic).performClick();
        assertEquals("please Select Song", ShadowToast.getTextOfLatestToast());
        assertFalse(check(R.id.mix_one).isChecked());
        assertTrue(check(R.id.no_one).isChecked());
    }

    @Test
    public void doneShowsTheQualityChoiceAndBackClosesIt() {
        // Hidden until Done is pressed; pressing it also pauses the preview.
        View dialog = editor.findViewById(R.id.setting_dialouge);
        assertEquals(View.GONE, dialog.getVisibility());
        editor.findViewById(R.id.ivDone).performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) editor.findViewById(R.id.vedioplay)).getCurrentVideoState());

        // Choosing set2 colours and checks its own row and turns the other row black and
        // unchecked.
        editor.findViewById(R.id.set2).performClick();
        assertEquals(editor.getResources().getColor(R.color.seleeee), ((TextView) editor.findViewById(R.id.four1tv)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) editor.findViewById(R.id.five1tv)).getCurrentTextColor());
        assertTrue(check(R.id.four1tvc).isChecked());
        assertFalse(check(R.id.five1tvc).isChecked());

        // With the dialog open, back hides it as INVISIBLE and leaves the activity open.
        editor.onBackPressed();
        assertEquals(View.INVISIBLE, dialog.getVisibility());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void interstitialShowsOnceUntilItsTimerRunsOutAndBannersNeedANetwork() {
        // Shown by the editor that opened: its close counted it and started the timer.
        assertEquals(1, SplashActivity.adCount);
        assertTrue(shadowOf(SplashActivity.mCountDownTimer).hasStarted());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.adView).getVisibility());
        // While the timer runs, a second editor shows no ad, so the count stays 1.
        assertEquals(1, openAgain());
        // Ending the timer at once lets the next editor show an ad, raising the count to 2.
        shadowOf(SplashActivity.mCountDownTimer).invokeFinish();
        assertEquals(2, openAgain());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, an editor opened now hides both banners.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MuteActivity offline = Robolectric.buildActivity(MuteActivity.class, editor.getIntent()).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.adView2).getVisibility());
    }

    @Test
    public void timeLabels() {
        // -1 counts as 0; 65999 ms truncates to 65 s, "01:05"; 3665000 ms is 1 h 1 min 5 s.
        assertEquals("00:00", Constants.stringForTime(-1));
        assertEquals("01:05", Constants.stringForTime(65999));
        assertEquals("1:01:05", Constants.stringForTime(3665000));
    }

    private int openAgain() {
        // setup takes the new editor through creation to resume; idling lets posted work run
        // before the count is read.
        Robolectric.buildActivity(MuteActivity.class, editor.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return SplashActivity.adCount;
    }

    private void tick() {
        // Advances the main looper by 300 ms so posted playback work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private CheckBox check(int id) {
        return editor.findViewById(id);
    }
}
