/*
 * Helpers that run the host's ffmpeg and ffprobe to make and measure media. They also prepare
 * Robolectric's storage and MediaPlayer shadows, and they poll a condition while the app's real
 * background threads work. run is shared by make and probe: it fails with the command and its
 * combined output on any non-zero exit.
 */
package com.raldalio.mutevideo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test media made at test time with Debian's ffmpeg and measured with its ffprobe.
 */
public class Media {

    public static File make(File out, String... args) throws IOException, InterruptedException {
        // -y lets ffmpeg overwrite the empty file TemporaryFolder has already created; -v error
        // keeps the output to errors only.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        command.addAll(Arrays.asList(args));
        command.add(out.getPath());
        run(command);
        return out;
    }

    /**
     * What ffprobe prints of the file for these options.
     */
    public static String probe(File file, String... args) throws IOException, InterruptedException {
        // csv=p=0 prints bare values without section names, so the duration parses directly as a
        // number.
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
        command.addAll(Arrays.asList(args));
        command.add(file.getPath());
        return run(command).trim();
    }

    public static int millis(File file) throws IOException, InterruptedException {
        // Seconds become truncated milliseconds: 3.0045 gives 3004.
        return (int) (Double.parseDouble(probe(file, "-show_entries", "format=duration")) * 1000);
    }

    /**
     * The phone's part of playback: its storage is mounted and its MediaPlayer knows the length of
     * each of these files.
     */
    public static void phone(final File... files) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider matches each data source by path against the given files; MediaInfo gets
        // the file's length and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (File file : files) {
                if (dataSource.equals(DataSource.toDataSource(file.getPath()))) {
                    try {
                        return new ShadowMediaPlayer.MediaInfo(millis(file), 0);
                    } catch (Exception e) {
                        // Wrapped because the provider cannot throw checked exceptions.
                        throw new IllegalStateException(e);
                    }
                }
            }
            // An unknown source fails loudly instead of playing with no length.
            throw new IllegalArgumentException("no such media");
        });
    }

    /**
     * Runs the main looper until the condition holds, while the app's background work goes on.
     */
    public static void await(Callable<Boolean> condition) throws InterruptedException {
        // The 30 s limit is real time, not the looper's time.
        long until = System.currentTimeMillis() + 30000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out");
            }
            // The looper moves only on idleFor, while background threads run in real time, so both
            // advance by 50 ms each round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            // A throwing condition counts as not yet true, for example while ffprobe fails on a
            // file still being written.
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    static String run(List<String> command) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one read drain everything, and puts any errors into the
        // failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command + " failed: " + output);
        }
        return output;
    }
}
