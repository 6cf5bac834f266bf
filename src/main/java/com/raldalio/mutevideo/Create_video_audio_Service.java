/*
 * Copies out the app's ffmpeg, builds its command line from the start intent's extras and runs it
 * on a new thread. The "time=" stamps that ffmpeg writes to stderr become a percentage of the
 * video's length. Results reach other threads only through the three volatile statics, which each
 * start command resets first. showProgress reaches 100 and video_created turns true only when
 * ffmpeg exits with 0. Any other exit code, or any exception on the way, sets video_fail instead.
 */
package com.raldalio.mutevideo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.raldalio.mutevideo.video_ffmpeg.FileUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the new MP4 with the app's ffmpeg on a background thread. MuteActivity polls the statics.
 */
public class Create_video_audio_Service extends Service {
    /**
     * Written by the worker thread and read by another, hence volatile.
     */
    public static volatile float showProgress = 0;
    public static volatile boolean video_fail = false;
    public static volatile boolean video_created = false;

    // x264's constant rate factor for quality 1, 2 and 3: the higher, the smaller and coarser.
    private static final String[] CRF = {"38", "30", "23"};
    /**
     * Matches a stamp such as "time=00:01:02.50": hours, minutes and seconds with an optional
     * fraction.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(\\.\\d+)?)");

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned; the service is driven only by start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared before the new thread starts, so a poller never sees the previous run's outcome
        // for this one.
        showProgress = 0;
        video_fail = false;
        video_created = false;
        final String selectedVideoPath = intent.getStringExtra("selectedVideoPath");
        final String outputMyvideoAudio = intent.getStringExtra("outputMyvideoAudio");
        final String selectedAudioPath = intent.getStringExtra("selectedAudioPath");
        final String audioMode = intent.getStringExtra("type1");
        // Picks CRF[quality - 1]; a value outside 1 to 3 throws inside createVideo's try and ends
        // as video_fail.
        final int quality = intent.getIntExtra("selectedtype", 3);
        final int videoDuration = intent.getIntExtra("videoduration", 0);
        new Thread() {
            public void run() {
                createVideo(selectedVideoPath, selectedAudioPath, audioMode, quality, videoDuration, outputMyvideoAudio);
            }
        }.start();
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    private void createVideo(String videoPath, String audioPath, String audioMode, int quality, int videoDuration, String outputPath) {
        try {
            // -y overwrites an existing output file; the video is input 0, so "0:v:0" below is its
            // first video stream.
            List<String> command = new ArrayList<String>(Arrays.asList(FileUtils.getFFmpeg(this), "-y", "-i", videoPath));
            if ("changeaudio".equals(audioMode)) {
                // The song is padded with silence and the output ends with the video.
                command.addAll(Arrays.asList("-i", audioPath, "-map", "0:v:0", "-map", "1:a:0", "-af", "apad", "-shortest"));
            } else if ("mixaudio".equals(audioMode)) {
                // Mixes the video's own audio with the song; duration=first keeps the mix as long
                // as the video's audio, and ffmpeg fails here if the video has no audio stream.
                command.addAll(Arrays.asList("-i", audioPath, "-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first[a]", "-map", "0:v:0", "-map", "[a]"));
            } else {
                // Any other mode, null included, keeps only the picture and writes no audio.
                command.addAll(Arrays.asList("-map", "0:v:0", "-an"));
            }
            // Quality 1 gives "38" and 3 gives "23"; the aac codec only takes effect when a mode
            // above kept audio.
            command.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-crf", CRF[quality - 1], "-c:a", "aac", outputPath));
            // An argument array starts the process without a shell, so a path with spaces stays
            // one argument.
            Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));

            // ffmpeg reports progress on stderr; reading it to the end also keeps that pipe from
            // filling and stalling the process.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = TIME.matcher(line);
                if (matcher.find()) {
                    // For "time=00:01:02.50": 0 * 3600 + 1 * 60 + 2.5 = 62.5 s; with videoDuration
                    // 125 that gives 50. Math.min caps it at 100 when a stamp passes the duration.
                    float seconds = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60 + Float.parseFloat(matcher.group(3));
                    showProgress = Math.min(100f, seconds * 100 / videoDuration);
                }
            }
            // Reached once stderr is closed, so the exit code is final.
            int exitCode = process.waitFor();
            process.destroy();
            if (exitCode == 0) {
                // Written before video_created, so a poller that sees the flag also sees 100.
                showProgress = 100;
                video_created = true;
            } else {
                video_fail = true;
            }
        } catch (Exception e) {
            // Covers a failed copy or start of ffmpeg as well as a bad quality index.
            e.printStackTrace();
            video_fail = true;
        }
    }
}
