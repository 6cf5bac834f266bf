/*
 * Fixes the app's folders on external storage and supplies a runnable ffmpeg, copying the binary
 * out of the assets the first time it is asked for.
 */
package com.raldalio.mutevideo.video_ffmpeg;

import android.content.Context;
import android.os.Environment;

import com.raldalio.mutevideo.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Resolved once when the class loads, from whatever external storage directory is reported
     * then.
     */
    public static final File APP_DIRECTORY = new File(Environment.getExternalStorageDirectory(), Constants.rootFolder);
    public static final File TEMP_DIRECTORY = new File(APP_DIRECTORY, ".temp");

    /**
     * The path of the app's own ffmpeg executable, copied once from the assets to the files folder.
     */
    public static String getFFmpeg(Context context) throws IOException {
        File ffmpeg = new File(context.getFilesDir(), "ffmpeg");
        // The copy runs only when the file is missing, so later calls just return the path.
        if (!ffmpeg.exists()) {
            InputStream in = context.getAssets().open("ffmpeg");
            OutputStream out = new FileOutputStream(ffmpeg);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the asset, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            // A freshly written file is not executable, and Runtime.exec needs it to be.
            ffmpeg.setExecutable(true);
        }
        return ffmpeg.getAbsolutePath();
    }
}
