package com.raldalio.mutevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.raldalio.mutevideo.audio_changer.MuteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launcherPicksAVideoAndOpensTheEditorOnIt() throws Exception {
        // A video-only 64x48 clip is enough, since only the path is compared.
        File video = Media.make(folder.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=10");

        MuteActivity editor = Start.openEditor(video, new MediaPlayer());

        assertEquals(video.getPath(), shadowOf((VideoView) editor.findViewById(R.id.vedioplay)).getVideoPath());
    }

    @Test
    public void pickerAnswersBecomePathsOrAToast() throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "holiday.mp4");
        row.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // Inserting a row into the media store returns a content URI that has a display name but
        // no file path of its own.
        Uri content = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // The resolved path must end under Movies, with any text allowed between holiday and .mp4.
        assertTrue(editorPathFor(content).matches("/.*/Movies/holiday.*\\.mp4"));

        assertNull(editorPathFor(Uri.parse("https://example.com/clip.mp4")));
        // The toast repeats the rejected URI after two spaces.
        assertEquals("Please select proper file  https://example.com/clip.mp4", ShadowToast.getTextOfLatestToast());
    }

    private static String editorPathFor(Uri answer) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadowSplash = shadowOf(splash);
        Intent picker = shadowSplash.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        shadowSplash.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(answer));
        Intent editor = shadowSplash.getNextStartedActivity();
        // The splash starts no activity for an answer it rejects, so null stands for rejection.
        return editor == null ? null : editor.getStringExtra("path");
    }
}
