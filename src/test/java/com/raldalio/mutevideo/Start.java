/*
 * Opens the editor the way a user would. The launcher activity asks for a picker result, gets the
 * video's file URI as its answer, and then starts an editor intent that is built into a
 * MuteActivity. The other tests share openEditor. The start test here prints the editor's labels,
 * seek bar range and check boxes for the video named by the video system property.
 */
package com.raldalio.mutevideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldalio.mutevideo.audio_changer.MuteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app from its launcher on the video named by -Dvideo and prints what the editor shows:
 * mvn -q test -Dtest=Start -Dvideo=clip.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Launches the launcher activity, answers its picker with the video, opens the editor it asks
     * for, and prepares the video there with the given player, as the phone would.
     */
    public static MuteActivity openEditor(File video, MediaPlayer videoPlayer) throws Exception {
        // The launcher is resolved from the package manager rather than named, so the test follows
        // whichever activity the manifest marks as the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.raldalio.mutevideo");
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        ShadowActivity shadowSplash = shadowOf(splash);
        // The picker request is answered with the file URI as if a user had chosen it; the splash
        // must then start the editor.
        Intent picker = shadowSplash.getNextStartedActivityForResult().intent;
        shadowSplash.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent editor = shadowSplash.getNextStartedActivity();
        MuteActivity activity = Robolectric.buildActivity(MuteActivity.class, editor).setup().get();

        VideoView videoView = activity.findViewById(R.id.vedioplay);
        // The shadow VideoView decodes nothing, so its duration is set to the file's measured
        // length before onPrepared fires with the caller's player.
        shadowOf(videoView).setDuration(Media.millis(video));
        shadowOf(videoView).getOnPreparedListener().onPrepared(videoPlayer);
        // Idling 300 ms of main-looper time lets delayed posts from preparation run before the
        // editor is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    @Test
    public void start() throws Exception {
        // Making the path absolute lets -Dvideo take a path relative to the working directory.
        MuteActivity editor = openEditor(new File(System.getProperty("video")).getAbsoluteFile(), new MediaPlayer());
        SeekBar seekBar = editor.findViewById(R.id.seekbar);
        System.out.println("Editor open on " + shadowOf((VideoView) editor.findViewById(R.id.vedioplay)).getVideoPath());
        // The seek bar's progress and max are printed in milliseconds between the start and end
        // labels.
        System.out.println(text(editor, R.id.start) + " [seek bar " + seekBar.getProgress() + " of " + seekBar.getMax() + " ms] " + text(editor, R.id.end));
        System.out.println("[" + text(editor, R.id.play_text) + "]  [Add song]  [Done]");
        System.out.println(check(editor, R.id.no_one) + " Mute  " + check(editor, R.id.new_one) + " New song  " + check(editor, R.id.mix_one) + " Mix");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String check(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked() ? "[x]" : "[ ]";
    }
}
