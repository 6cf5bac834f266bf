/*
 * Lets the user preview a video with its own sound silenced, replaced by a chosen song, or mixed
 * with it, and then hands the chosen setup to Create_video_audio_Service to render. The preview
 * runs the VideoView's player and a second MediaPlayer for the song side by side, and a repeating
 * UI tick sets both volumes from audioMode. After a song is picked, a background task fits it to
 * the video: it is looped with the ffmpeg concat demuxer when shorter, and cut with CheapSoundFile
 * when longer. Saving starts the service with intent extras and polls the service's static flags
 * until it reports success or failure. On success it opens PlayVideo, or posts a notification when
 * the app is not in front. Fields such as selectedAudioPath, audioMode and the durations are
 * shared by the UI callbacks, the AsyncTask and the trimming thread.
 */
package com.raldalio.mutevideo.audio_changer;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raldalio.mutevideo.Constants;
import com.raldalio.mutevideo.Create_video_audio_Service;
import com.raldalio.mutevideo.PathUtil;
import com.raldalio.mutevideo.PlayVideo;
import com.raldalio.mutevideo.R;
import com.raldalio.mutevideo.SplashActivity;
import com.raldalio.mutevideo.audio_changer.soundfile.CheapSoundFile;
import com.raldalio.mutevideo.video_ffmpeg.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MuteActivity extends AppCompatActivity {
    /**
     * Request code for the audio picker started by passActivity; onActivityResult only handles
     * results that carry this code.
     */
    private static final int SELECT_AUDIO_FILE = 117;
    CheckBox noneCheck, newAudioCheck, mixCheck;
    LinearLayout noMusicLayout, newMusicLayout, mixMusicLayout, audioButton, doneButton;
    /**
     * Set to true only in saveVideo; once set, onResume stops rewinding the preview, so returning
     * to the screen during rendering leaves playback where it was.
     */
    Boolean isSaving = false;
    /**
     * Static, so the last quality choice lives on across instances of this activity within the
     * process. The set1, set2 and set3 handlers store 1, 2 and 3, and saveVideo sends it as
     * "selectedtype"; the start value 3 matches the set3 choice.
     */
    private static int selectedQuality = 3;
    private VideoView vedio;
    private String selectedVideoPath;
    private String mediaType;
    private String outputMyvideoAudio;
    private File file;
    private File trimmedAudioFile;
    private RelativeLayout videoview_addaudio_parentLayout;
    private LinearLayout mIvPlay;
    private ImageView play_button;
    private ProgressDialog progressDialog;
    SeekBar seekBar;
    Button okButton;
    RelativeLayout settingDialog, settingDialog2;
    CheckBox lowQualityCheck, mediumQualityCheck, highQualityCheck;
    TextView qualityLabel1, lowQualityLabel, mediumQualityLabel, highQualityLabel;

    private LinearLayout set1, set2, set3;
    private TextView start;
    private TextView end;
    private TextView onetv;
    private TextView twotv;
    private TextView threetv;
    private TextView fourtv;
    private RelativeLayout loadingLayout;
    private TextView loading_text;
    private TextView play_text;
    /**
     * Whole seconds, truncated by integer division: a 25900 ms video gives 25. The service
     * receives this value and it sets the end of the song trim.
     */
    private int videoDuration;
    /**
     * Whole seconds of the song, compared with videoDuration in processAudio to choose between
     * looping and trimming.
     */
    private int audioDuration;
    /**
     * Built in addListner. It is kept in a field so addNotification can remove it from the
     * handler.
     */
    private Runnable progressChecker;
    /**
     * The VideoView's own player, captured in onPrepared. It stays null until the video has been
     * prepared at least once.
     */
    private MediaPlayer orgMediaPlayer;
    /**
     * Plays the picked song next to the video. It is replaced several times; at each replacement
     * shown here the old instance is released before a new one is built.
     */
    private MediaPlayer newMediaPlayer;
    private MaterialProgressBar progressbar;
    /**
     * Null until a song is picked, and every song-related handler treats null as "no song".
     * joinAudio or saveRingtone may later point it at the looped or trimmed copy.
     */
    private String selectedAudioPath;



    /**
     * Reposts itself every 300 ms only while the video plays; when the video is paused it runs
     * once to show the Play icon and then stops. Many handlers post it again to restart the cycle.
     * Volumes are reapplied on each tick, so a mode change takes effect within one interval:
     * changeaudio silences the original and plays the song at full volume, mixaudio plays both at
     * full volume, and muteaudio silences both.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (vedio.isPlaying()) {
                        seekBar.postDelayed(onEverySecond, 300);
                        start.setText(Constants.stringForTime(seekBar.getProgress() + 1));
                        if (audioMode.equals("changeaudio")) {
                            orgMediaPlayer.setVolume(0, 0);
                        } else if (audioMode.equals("mixaudio")) {
                            orgMediaPlayer.setVolume(1, 1);
                        } else if (audioMode.equals("muteaudio")) {
                            orgMediaPlayer.setVolume(0, 0);
                        }

                        // The song player's volume is only touched once a song exists. Until then
                        // it keeps the zero volume set in onCreate.
                        if (selectedAudioPath != null) {
                            if (audioMode.equals("changeaudio") || audioMode.equals("mixaudio")) {
                                newMediaPlayer.setVolume(1, 1);
                            } else if (audioMode.equals("muteaudio")) {
                                newMediaPlayer.setVolume(0, 0);
                            }
                        }
                        play_button.setImageResource(R.drawable.ic_pause);
                        play_text.setText("Pause");
                    } else {
                        play_button.setImageResource(R.drawable.ic_pllay);
                        play_text.setText("Play");
                    }

                    // The seek bar's maximum is the duration in milliseconds, so the player
                    // position can be copied in directly.
                    if (seekBar != null) {
                        seekBar.setProgress(vedio.getCurrentPosition());
                    }
                }
            });
        }
    };

    /**
     * Called from saveVideo right after startService. The Handler is made on the UI thread, so the
     * polling runnable and the view changes it makes run there.
     */
    private void addListner() {
        final Handler handler = new Handler();
        // Polls the service's static flags every 50 ms until it reports failure or completion. On
        // failure, nothing is posted again and the loading layout is hidden so the editor is usable.
        progressChecker = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The int cast drops any fraction, so a progress of 42.7 shows as "42 %".
                        loading_text.setText((int) Create_video_audio_Service.showProgress + " %");
                    }
                });
                if (Create_video_audio_Service.video_fail) {
                    handler.removeCallbacks(this);
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(MuteActivity.this, "Video creation failed", Toast.LENGTH_SHORT).show();
                } else if (Create_video_audio_Service.video_created) {
                    new File(selectedVideoPath);
                    stopService(new Intent(MuteActivity.this, Create_video_audio_Service.class));
                    MediaScannerConnection.scanFile(MuteActivity.this, new String[]{outputMyvideoAudio}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });

                    // When the app is in front the result opens at once in PlayVideo. Otherwise
                    // the user is told through a notification that opens the same screen.
                    if (!isAppInForeground(MuteActivity.this)) {
                        addNotification(handler);
                    } else {
                        handler.removeCallbacks(this);
                        Intent intent = new Intent(getApplicationContext(), PlayVideo.class);
                        intent.putExtra("path", outputMyvideoAudio);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Neither flag is set yet, so the check is queued again.
                    handler.postDelayed(progressChecker, 50);
                }
            }
        };
        handler.postDelayed(progressChecker, 50);
    }

    /**
     * Builds a notification whose tap opens PlayVideo on the output path. It also stops the
     * polling and finishes this activity. On Android O and later, the channel id given to the
     * builder must match the channel created below, or the notification is not shown. The channel
     * is created before notify is called.
     */
    private void addNotification(Handler handler) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "exampleServiceChannel");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(getNotificationIcon())
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Video Created");

        Intent notificationIntent = new Intent(this, PlayVideo.class);
        notificationIntent.putExtra("path", outputMyvideoAudio);
        notificationIntent.putExtra("delete", false);
        notificationIntent.putExtra("server", 1);
        // FLAG_UPDATE_CURRENT makes a pending intent with the same request code 0 take the new
        // extras, so the path always points at the latest output. Newer Android versions require
        // the mutability flag, here FLAG_IMMUTABLE.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);

        handler.removeCallbacks(progressChecker);
        MuteActivity.this.finish();

        // Creating a channel whose id already exists does not make a second channel, so doing this
        // on every call adds nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "exampleServiceChannel";
            String channelName = "Example Service Channel";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 means a later notification from this code replaces an earlier one
        // instead of stacking up.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Appends one line to audio.txt in the temp directory, creating the directory and the file
     * first if needed. joinAudio calls it once per concat entry. The writer is opened and closed
     * on each call. IO errors are only printed, so a failed write leaves the list one entry short
     * without telling the caller.
     */
    public static void appendAudioLog(String text) {

        File logFile;

        if (!FileUtils.TEMP_DIRECTORY.exists()) {
            FileUtils.TEMP_DIRECTORY.mkdirs();
        }

        logFile = new File(FileUtils.TEMP_DIRECTORY, "audio.txt");

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks ic_videos as the status bar icon on Lollipop and later, and the launcher icon on older
     * versions.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_videos : R.mipmap.ic_launcher;
    }

    /**
     * On Lollipop and later it reads this process's importance through getMyMemoryState. A
     * foreground or visible process counts as in front, and so does a locked keyguard, so with the
     * screen locked the result opens PlayVideo instead of posting a notification. Older versions
     * compare the package of the top running task with this app's package, ignoring case.
     */
    private boolean isAppInForeground(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.RunningAppProcessInfo appProcesses = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcesses);
            return appProcesses.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || appProcesses.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    || ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
        return componentInfo.getPackageName().toLowerCase().equals(context.getPackageName().toLowerCase());
    }

    /**
     * True only when an active network exists and reports itself connected. onCreate uses it to
     * show or hide both banners and to decide whether to try the interstitial.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Holds "muteaudio", "changeaudio" or "mixaudio". onEverySecond reads it for the preview
     * volumes, and saveVideo sends it to the service as "type1".
     */
    String audioMode = "muteaudio";

    /**
     * Output of the ffmpeg join, in the app directory.
     */
    private File audioFile;
    /**
     * The concat list, the same file appendAudioLog writes to.
     */
    private File audioIp;
    /**
     * Milliseconds, set in onPrepared. joinAudio uses it to know how many song copies to list.
     */
    private int videoDurationMs;
    /**
     * Milliseconds, set in processAudio before joinAudio runs.
     */
    private int audioDurationMs;

    /**
     * Runs on the AsyncTask's background thread. It writes a concat list that repeats the song,
     * then lets ffmpeg join the copies into audio.mp3 with stream copy. When exec and waitFor
     * complete without throwing, the song path switches to the joined file.
     */
    private void joinAudio() {
        audioIp = new File(FileUtils.TEMP_DIRECTORY, "audio.txt");
        audioFile = new File(FileUtils.APP_DIRECTORY, "audio.mp3");
        // Both files are deleted first. The list has to start empty because appendAudioLog only
        // appends, and removing the old output means ffmpeg never finds an existing target.
        audioFile.delete();
        audioIp.delete();

        // List the selected audio often enough to cover the whole video
        for (int i = 0; ; i++) {
            // Each entry uses the concat demuxer's list syntax, file followed by a single-quoted
            // path.
            appendAudioLog(String.format("file '%s'", selectedAudioPath));
            // Precondition: audioDurationMs must be positive while videoDurationMs is positive, or
            // this never breaks. The entry is written before the check, so the list ends one entry
            // past the cover point. With a 25000 ms video and a 10000 ms song, it breaks at i = 3
            // after 4 entries (40 s). The long cast keeps the product from overflowing int.
            if (videoDurationMs <= (long) audioDurationMs * i) {
                break;
            }
        }

        Process process;
        try {
            // "-f concat" reads the list as input. "-safe 0" allows absolute paths inside the
            // list. "-c copy" joins the streams without re-encoding.
            String[] ffmpegCommand = new String[]{FileUtils.getFFmpeg(MuteActivity.this), "-f", "concat", "-safe", "0", "-i", audioIp.getAbsolutePath(), "-c", "copy", "-preset", "ultrafast", "-ac", "2", audioFile.getAbsolutePath()};
            process = Runtime.getRuntime().exec(ffmpegCommand);

            // Standard error is read to its end before waitFor, so ffmpeg cannot stall on a full
            // pipe while this thread waits for it to exit.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {

            }
            process.waitFor();
            process.destroy();
            // From here on, processAudio re-reads the song from the joined file.
            selectedAudioPath = audioFile.toString();

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up views and handlers, starts playing the video at once, and loads ads. settingDialog
     * is looked up further down than the done button's handler, which is fine because that handler
     * only reads it on a click, after onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, so the status bar does not take space from the preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_mute);
        vedio = (VideoView) findViewById(R.id.vedioplay);
        videoview_addaudio_parentLayout = (RelativeLayout) findViewById(R.id.videoview_addaudio_parentLayout);
        doneButton = (LinearLayout) findViewById(R.id.ivDone);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        noMusicLayout = (LinearLayout) findViewById(R.id.nillmusic);
        newMusicLayout = (LinearLayout) findViewById(R.id.newmusic);
        mixMusicLayout = (LinearLayout) findViewById(R.id.mixxmusic);
        // Starts in mute mode, rewinds, and starts the tick that applies the volumes.
        audioMode = "muteaudio";
        vedio.seekTo(0);
        seekBar.postDelayed(onEverySecond, 300);
        noneCheck = (CheckBox) findViewById(R.id.no_one);
        mixCheck = (CheckBox) findViewById(R.id.mix_one);
        newAudioCheck = (CheckBox) findViewById(R.id.new_one);
        end = (TextView) findViewById(R.id.end);
        start = (TextView) findViewById(R.id.start);
        onetv = (TextView) findViewById(R.id.onetv);
        twotv = (TextView) findViewById(R.id.twotv);
        threetv = (TextView) findViewById(R.id.threetv);
        fourtv = (TextView) findViewById(R.id.fourtv);
        lowQualityCheck = (CheckBox) findViewById(R.id.three1tvc);
        mediumQualityCheck = (CheckBox) findViewById(R.id.four1tvc);
        highQualityCheck = (CheckBox) findViewById(R.id.five1tvc);
        qualityLabel1 = (TextView) findViewById(R.id.one1tv);
        lowQualityLabel = (TextView) findViewById(R.id.three1tv);
        mediumQualityLabel = (TextView) findViewById(R.id.four1tv);
        highQualityLabel = (TextView) findViewById(R.id.five1tv);

        // All three boxes start unchecked even though the mode is already muteaudio.
        noneCheck.setChecked(false);
        newAudioCheck.setChecked(false);
        mixCheck.setChecked(false);

        mIvPlay = (LinearLayout) findViewById(R.id.ivPlay);
        play_button = (ImageView) findViewById(R.id.play_button);
        play_text = (TextView) findViewById(R.id.play_text);


        loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
        progressbar = (MaterialProgressBar) findViewById(R.id.progressbar);
        loading_text = (TextView) findViewById(R.id.textview_loading);

      // Opens the system audio picker. Its result comes back to onActivityResult.
      audioButton = (LinearLayout) findViewById(R.id.caudio);
    audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce));
                passActivity();
            }
        });
       // The row and its checkbox run the same steps. Both select mute mode, rewind the video and
       // restart the tick.
       noMusicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioMode = "muteaudio";
                vedio.seekTo(0);
                noneCheck.setChecked(true);
                newAudioCheck.setChecked(false);
                mixCheck.setChecked(false);

                seekBar.postDelayed(onEverySecond, 300);
            }
        });
        noneCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioMode = "muteaudio";
                vedio.seekTo(0);
                noneCheck.setChecked(true);
                newAudioCheck.setChecked(false);
                mixCheck.setChecked(false);
                seekBar.postDelayed(onEverySecond, 300);
            }
        });
        // Replace mode needs a song. Both players go back to 0 so the song and the video start
        // together.
        newMusicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedAudioPath != null) {
                    newAudioCheck.setChecked(true);
                    noneCheck.setChecked(false);
                    mixCheck.setChecked(false);
                    audioMode = "changeaudio";
                    vedio.seekTo(0);
                    newMediaPlayer.seekTo(0);
                    seekBar.postDelayed(onEverySecond, 300);
                } else {
                    // A click on the checkbox has already toggled it, so it is set back to
                    // unchecked when no song exists.
                    newAudioCheck.setChecked(false);
                    Toast.makeText(getApplicationContext(), "please Select Song", Toast.LENGTH_SHORT).show();
                }
            }
        });
        newAudioCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedAudioPath != null) {
                    newAudioCheck.setChecked(true);
                    noneCheck.setChecked(false);
                    mixCheck.setChecked(false);
                    audioMode = "changeaudio";
                    vedio.seekTo(0);
                    newMediaPlayer.seekTo(0);
                    seekBar.postDelayed(onEverySecond, 300);
                } else {
                    newAudioCheck.setChecked(false);
                    Toast.makeText(getApplicationContext(), "please Select Song", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Mix mode, with the same song requirement and rewind as replace mode.
        mixMusicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedAudioPath != null) {
                    mixCheck.setChecked(true);
                    newAudioCheck.setChecked(false);
                    noneCheck.setChecked(false);
                    audioMode = "mixaudio";
                    vedio.seekTo(0);
                    newMediaPlayer.seekTo(0);
                    seekBar.postDelayed(onEverySecond, 300);
                } else {
                    Toast.makeText(getApplicationContext(), "please Select Song", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mixCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedAudioPath != null) {
                    mixCheck.setChecked(true);
                    newAudioCheck.setChecked(false);
                    noneCheck.setChecked(false);
                    audioMode = "mixaudio";
                    vedio.seekTo(0);
                    newMediaPlayer.seekTo(0);
                    seekBar.postDelayed(onEverySecond, 300);
                } else {
                    // Undoes the checkbox's own toggle, as in the replace handler.
                    mixCheck.setChecked(false);
                    Toast.makeText(getApplicationContext(), "please Select Song", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A placeholder player, so code that touches newMediaPlayer before any song is picked,
        // such as the seek bar handler and onDestroy, has an object to act on.
        newMediaPlayer = new MediaPlayer();

        // Silent until a song is loaded and the tick applies the mode's volume.
        newMediaPlayer.setVolume(0, 0);

        // Path and type come from the launching intent. The type is passed on to the service
        // unchanged.
        selectedVideoPath = getIntent().getStringExtra("path");
        mediaType = getIntent().getStringExtra("type");
        try {
            vedio.setVideoPath(selectedVideoPath);
            vedio.setMediaController(null);
            vedio.requestFocus();
            vedio.start();
            seekBar.postDelayed(onEverySecond, 300);
            // Before preparation the VideoView has no duration yet, so onPrepared sets this label
            // again with the real value.
            end.setText(Constants.stringForTime(vedio.getDuration()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Captures the video's player, silences it, and fits the video into its parent while
        // keeping the aspect ratio.
        vedio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                orgMediaPlayer = mp;
                orgMediaPlayer.setVolume(0, 0);
                // Example: a 1920x1080 video has a ratio of 1.78, and a 1080x1200 parent has 0.9.
                // The video is wider, so the width becomes 1080 and the height becomes 1080 / 1.78
                // = 607.
                float videoProportion = (float) mp.getVideoWidth() / mp.getVideoHeight();
                int maxWidth = videoview_addaudio_parentLayout.getWidth();
                int maxHeight = videoview_addaudio_parentLayout.getHeight();
                float viewProportion = (float) maxWidth / maxHeight;
                ViewGroup.LayoutParams params = vedio.getLayoutParams();
                if (videoProportion > viewProportion) {
                    params.width = maxWidth;
                    params.height = (int) (maxWidth / videoProportion);
                } else {
                    params.width = (int) (maxHeight * videoProportion);
                    params.height = maxHeight;
                }
                vedio.setLayoutParams(params);
                // videoDuration is in whole seconds and goes to the service and the song trimming.
                // videoDurationMs and the seek bar are in milliseconds.
                videoDuration = (vedio.getDuration() / 1000);
                videoDurationMs = (vedio.getDuration());
                seekBar.setMax(vedio.getDuration());
                end.setText(Constants.stringForTime(vedio.getDuration()));
                seekBar.postDelayed(onEverySecond, 300);
                play_button.setImageResource(R.drawable.ic_pause);
                play_text.setText("Pause");
                // The parent shrinks to the exact video box. The FrameLayout params assume the
                // parent sits inside a FrameLayout.
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(params.width, params.height);
                videoview_addaudio_parentLayout.setLayoutParams(params2);

            }
        });
        play_button.setImageResource(R.drawable.ic_pause);
        play_text.setText("Pause");
        // At the end of the video it pauses and shows Play. If the song is still playing, it is
        // rebuilt from the start, prepared and looping, and both players are rewound so the next
        // Play starts them together.
        vedio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play_button.setImageResource(R.drawable.ic_pllay);
                play_text.setText("Play");
                vedio.pause();
                if (newMediaPlayer.isPlaying() && newMediaPlayer != null) {
                    newMediaPlayer.pause();
                    newMediaPlayer.release();
                    newMediaPlayer = null;
                    seekBar.setProgress(0);
                    vedio.seekTo(0);
                    try {
                        newMediaPlayer = new MediaPlayer();
                        newMediaPlayer.setDataSource(selectedAudioPath);
                        newMediaPlayer.prepare();
                        // Looping is set only on this rebuilt player. The players built in the
                        // AsyncTask do not loop.
                        newMediaPlayer.setLooping(true);
                    } catch (IOException e) {
                        Toast.makeText(MuteActivity.this, "" + e, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                seekBar.postDelayed(onEverySecond, 300);
            }
        });
        // Toggles the video and, when a song exists, the song as well. Without a song only the
        // video starts, and the next tick sets the icon.
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vedio.isPlaying()) {
                    vedio.pause();
                    seekBar.postDelayed(onEverySecond, 300);
                    play_button.setImageResource(R.drawable.ic_pllay);
                    play_text.setText("Play");
                    if (selectedAudioPath != null) {
                        newMediaPlayer.pause();
                    }
                } else {
                    if (selectedAudioPath != null) {
                        seekBar.postDelayed(onEverySecond, 300);
                        vedio.start();

                        newMediaPlayer.start();
                        play_button.setImageResource(R.drawable.ic_pause);
                        play_text.setText("Pause");
                    } else {
                        vedio.start();
                    }
                    seekBar.postDelayed(onEverySecond, 300);
                    // Replaces the first prepared listener, so any later prepare only takes the new
                    // player and resets the seek bar's maximum, and does not redo the layout.
                    vedio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            orgMediaPlayer = mp;
                            seekBar.setMax(vedio.getDuration());
                            seekBar.postDelayed(onEverySecond, 300);

                        }
                    });
                    play_button.setImageResource(R.drawable.ic_pause);
                    play_text.setText("Pause");
                }

            }
        });

        // Only user drags move the players. Progress set by the tick has fromUser false, so the
        // players are not sought back to the point they are already at. Both players take the same
        // millisecond position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {

                if (fromUser) {
                    vedio.seekTo(progress);
                    newMediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });
     // Pauses the preview and opens the quality dialog. Rendering only starts when OK is pressed
     // there.
     doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce));

                if (audioMode.equals("")) {
                    Toast.makeText(getApplicationContext(), "please Select change type..", Toast.LENGTH_SHORT).show();
                } else {
                    vedio.pause();
                    seekBar.postDelayed(onEverySecond, 300);
                    play_button.setImageResource(R.drawable.ic_pllay);
                    play_text.setText("Play");
                    if (selectedAudioPath != null) {
                        newMediaPlayer.pause();
                    }

                    if (settingDialog.getVisibility() != View.VISIBLE) {
                        settingDialog.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    okButton = (Button) findViewById(R.id.ok);
        set1 = (LinearLayout) findViewById(R.id.set1);
        set2 = (LinearLayout) findViewById(R.id.set2);
        set3 = (LinearLayout) findViewById(R.id.set3);
        settingDialog = (RelativeLayout) findViewById(R.id.setting_dialouge);
        settingDialog2 = (RelativeLayout) findViewById(R.id.setting_dialouge2);

        // OK starts rendering with the current mode, song and quality.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideo();


            }
        });
        // Each quality row works like a radio button: it highlights its own label, checks only its
        // own box, and stores its number in selectedQuality. This one stores 1.
        set1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View vie = findViewById(R.id.less);
                vie.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce));
                selectedQuality = 1;
                lowQualityLabel.setTextColor(getResources().getColor(R.color.seleeee));
                mediumQualityLabel.setTextColor(getResources().getColor(R.color.black));
                highQualityLabel.setTextColor(getResources().getColor(R.color.black));
                lowQualityCheck.setChecked(true);
                mediumQualityCheck.setChecked(false);
                highQualityCheck.setChecked(false);
            }
        });
        // Stores 2 and highlights only the middle option.
        set2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View vie = findViewById(R.id.medium);
                vie.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce));
                selectedQuality = 2;

                lowQualityLabel.setTextColor(getResources().getColor(R.color.black));
                highQualityLabel.setTextColor(getResources().getColor(R.color.black));
                mediumQualityLabel.setTextColor(getResources().getColor(R.color.seleeee));
                lowQualityCheck.setChecked(false);
                mediumQualityCheck.setChecked(true);
                highQualityCheck.setChecked(false);
            }
        });
        // Stores 3, the same value the field starts with.
        set3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View vie = findViewById(R.id.high);
                vie.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce));
                selectedQuality = 3;
                lowQualityLabel.setTextColor(getResources().getColor(R.color.black));
                mediumQualityLabel.setTextColor(getResources().getColor(R.color.black));
                highQualityLabel.setTextColor(getResources().getColor(R.color.seleeee));
                lowQualityCheck.setChecked(false);
                mediumQualityCheck.setChecked(false);
                highQualityCheck.setChecked(true);
            }
        });
  // Both banners request ads in every case, but they are hidden when there is no connection.
  AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        AdView mAdView2 = (AdView) findViewById(R.id.adView2);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mAdView2.loadAd(adRequest2);

        if (isNetworkAvailable() == false) {
            mAdView.setVisibility(View.GONE);
            mAdView2.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            mAdView2.setVisibility(View.VISIBLE);
            loadAds();
        }
    }


    /**
     * Shows the interstitial shared with SplashActivity if it exists and either its timer has
     * finished or no ad has been shown yet. The listener is attached after show; when the ad is
     * closed it raises the count and restarts the timer, which gates the next showing.
     */
    private void loadAds() {
        if (SplashActivity.interstitial != null) {
            if (SplashActivity.timeCompleted || SplashActivity.adCount == 0) {

                System.out.println("qqqqqqqqqqqqq    333333333     ");

                SplashActivity.interstitial.show();
                SplashActivity.interstitial.setAdListener(new AdLis());
            }
        }
    }

    class AdLis extends AdListener {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            SplashActivity.adCount++;
            SplashActivity.mCountDownTimer.start();
            System.out.println("qqqqqqqqqqqqq    timer start...");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }



    }


    private void passActivity() {

        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_AUDIO_FILE);
    }


    /**
     * Turns the picked Uri into a file path through PathUtil. If that throws URISyntaxException,
     * selectedAudioPath keeps its earlier value, so a song picked before is used again. With a
     * path, it starts CreatingVideo to fit the song to the video.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_AUDIO_FILE && data != null) {
            Uri selectedMediaUri = data.getData();
            try {
                PathUtil pathUtil = new PathUtil();
                selectedAudioPath = pathUtil.getPath(MuteActivity.this, selectedMediaUri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            vedio.seekTo(0);
            if (selectedAudioPath != null) {

                seekBar.postDelayed(onEverySecond, 300);

                if (!FileUtils.TEMP_DIRECTORY.exists()) {
                    FileUtils.TEMP_DIRECTORY.mkdirs();
                }

                play_button.setImageResource(R.drawable.ic_pause);
                play_text.setText("Pause");
                new CreatingVideo().execute();


            } else {
                Toast.makeText(this, "Please select proper file  " + selectedMediaUri, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * doInBackground runs processAudio off the UI thread, and onPostExecute hands over to
     * onProcessingFinished on it. The progress dialog is shown from onPreExecute until the work
     * ends.
     */
    private class CreatingVideo extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MuteActivity.this);
            progressDialog.setMessage("Please wait.......");
            progressDialog.show();
        }

        /**
         * Prepares the song only to read its length. A song shorter than the video in whole
         * seconds is looped by joinAudio; the possibly new file is then prepared again, and
         * anything longer than the video is cut by saveRingtone. Example: a 25 s video with a 10 s
         * song gives a 40 s joined file, and 40 > 25 leads to a cut to 25 s.
         */
        protected Void processAudio(Void... params) {
            try {
                newMediaPlayer.release();
                newMediaPlayer = new MediaPlayer();
                newMediaPlayer.setDataSource(selectedAudioPath);
                newMediaPlayer.prepare();
                // Both values are truncated seconds. A 9.9 s song with a 9.4 s video compares 9
                // with 9, so it is neither joined nor cut.
                audioDuration = (newMediaPlayer.getDuration()) / 1000;
                audioDurationMs = (newMediaPlayer.getDuration());
                if (audioDuration < videoDuration) {
                    joinAudio();
                }
                // Prepared again because selectedAudioPath may now name the joined file, and its
                // duration is needed for the trim check.
                try {
                    newMediaPlayer.release();
                    newMediaPlayer = new MediaPlayer();
                    newMediaPlayer.setDataSource(selectedAudioPath);
                    newMediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                audioDuration = (newMediaPlayer.getDuration()) / 1000;
                if (audioDuration > videoDuration) {
                    saveRingtone("");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread. performClick on the replace row sets changeaudio and checks its
         * box; this works because selectedAudioPath is set by now. A fresh player on the final
         * path then starts with the video at volume 0, and the next tick raises it to the mode's
         * level.
         */
        protected void onProcessingFinished(Void result) {
            // Calls the AsyncTask's own onPostExecute, not the override below, so this method is
            // not entered again.
            super.onPostExecute(result);
            progressDialog.dismiss();
            seekBar.postDelayed(onEverySecond, 300);
            newMusicLayout.performClick();
            try {
                newMediaPlayer.release();
                newMediaPlayer = new MediaPlayer();
                newMediaPlayer.setDataSource(selectedAudioPath);
                newMediaPlayer.prepare();
                vedio.start();
                newMediaPlayer.start();
                newMediaPlayer.setVolume(0, 0);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            return processAudio(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onProcessingFinished(result);
        }
    }


    /**
     * Back first closes the quality dialog. While the loading overlay is up it only shows a toast
     * and keeps the user on this screen.
     */
    @Override
    public void onBackPressed() {
        if (settingDialog.getVisibility() == View.VISIBLE) {
            settingDialog.setVisibility(View.INVISIBLE);
        } else if (loadingLayout.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "Please Wait Your Video is Creating", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops the tick so it no longer touches views or players, then frees the song player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        seekBar.removeCallbacks(onEverySecond);
        newMediaPlayer.release();
    }

    /**
     * Pauses both players. The tick posted here runs once more to show the Play state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        vedio.pause();
        seekBar.postDelayed(onEverySecond, 300);
        if (selectedAudioPath != null) {
            newMediaPlayer.pause();
        }
        play_button.setImageResource(R.drawable.ic_pllay);
        play_text.setText("Play");
    }

    /**
     * Unless a render is under way, both players go back to the start. The Pause icon is shown,
     * but the tick posted here switches it to Play on its next run if the video is not playing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isSaving) {

            seekBar.postDelayed(onEverySecond, 300);
            vedio.seekTo(0);
            if (selectedAudioPath != null) {
                newMediaPlayer.seekTo(0);
            }
            play_button.setImageResource(R.drawable.ic_pause);
            play_text.setText("Pause");
        }
    }

    /**
     * Uses the external storage root when it is mounted and the app's files directory otherwise.
     * It names the output by the current time in milliseconds and starts the service with every
     * choice as an extra; the extra keys must match what the service reads. Then it shows the
     * loading overlay and starts polling.
     */
    public void saveVideo() {
        File sdCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : getFilesDir();
        String RootDirectory = sdCard.getAbsolutePath() + "/" + Constants.rootFolder + "/muteVideo/";
        File folder = new File(RootDirectory);
        folder.mkdirs();
        String fileExtension = selectedVideoPath.substring(selectedVideoPath.lastIndexOf(".") + 1, selectedVideoPath.length());
        String fileName = "/muteVideo_" + System.currentTimeMillis() + ".mp4";
        file = new File(folder, fileName);
        // Names come from the clock, but any file that already has the name is removed so the
        // service writes to a fresh path.
        if (file.exists()) {
            file.delete();
        }
        outputMyvideoAudio = file.toString();


        // Set before the service starts, so onResume no longer rewinds the preview while rendering
        // runs.
        isSaving = true;
        Intent intent = new Intent(MuteActivity.this, Create_video_audio_Service.class);
        intent.putExtra("type", mediaType);
        intent.putExtra("selectedVideoPath", selectedVideoPath);
        intent.putExtra("outputMyvideoAudio", outputMyvideoAudio);
        intent.putExtra("selectedtype", selectedQuality);
        // Whole seconds, the same value saveRingtone uses to decide where the song is cut.
        intent.putExtra("videoduration", videoDuration);
        intent.putExtra("type1", audioMode);

        intent.putExtra("selectedAudioPath", selectedAudioPath);

        startService(intent);

        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        addListner();
    }

    /**
     * The decoded song, loaded in saveRingtone. It has to be set before secondsToFrames is called.
     */
    private CheapSoundFile mSoundFile;

    /**
     * Converts seconds to frames of the decoded song and rounds half up. Example: 25 s at 44100 Hz
     * with 1152 samples per frame gives 1102500 / 1152 = 957.03, and adding 0.5 and truncating
     * gives 957.
     */
    public int secondsToFrames(double seconds) {
        int sampleRate = mSoundFile.getSampleRate();
        int samplesPerFrame = mSoundFile.getSamplesPerFrame();
        return (int) (seconds * 1.0 * sampleRate / samplesPerFrame + 0.5);
    }

    /**
     * Writes the first videoDuration seconds of the song to the hidden ".muteVideo/default4.mp3",
     * replacing the previous one. This runs on its own thread, which the caller waits for, and only
     * on success does selectedAudioPath switch to the trimmed file.
     */
    private void saveRingtone(CharSequence title) {
        File sdCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
                .getExternalStorageDirectory() : getFilesDir();
        // Same root choice as saveVideo, but in a separate folder whose name starts with a dot.
        String RootDirectory = sdCard.getAbsolutePath() + "/" + Constants.rootFolder + "/.muteVideo/";
        File folder = new File(RootDirectory);
        folder.mkdirs();
        trimmedAudioFile = new File(folder, "default4.mp3");
        if (trimmedAudioFile.exists()) {
            trimmedAudioFile.delete();
        }
        final String path = trimmedAudioFile.toString();
        if (path == null) {
            Toast.makeText(getApplicationContext(), R.string.no_unique_filename, Toast.LENGTH_SHORT).show();
            return;
        }

        CheapSoundFile.ProgressListener listener =
                new CheapSoundFile.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        return true;
                    }
                };

        try {
            mSoundFile = CheapSoundFile.create(selectedAudioPath, listener);
        } catch (IOException e) {
            // An unreadable song is used as it is, untrimmed.
            e.printStackTrace();
            return;
        }

        // The cut starts at frame 0, so its length in frames equals the frame count for
        // videoDuration, for example 957 frames for 25 s.
        final int startFrame = secondsToFrames(0);
        final int endFrame = secondsToFrames(videoDuration);
        final int duration = (endFrame - startFrame);
        // Does the write on a new thread and joins it at once, so processAudio, already off the UI
        // thread, goes on only after the file is written.
        Thread mSaveSoundFileThread = new Thread() {
            public void run() {
                File outFile = new File(path);
                try {
                    // Write the new file, trimmed to the video's length
                    mSoundFile.WriteFile(outFile, startFrame, duration);
                    CheapSoundFile.ProgressListener listener =
                            new CheapSoundFile.ProgressListener() {
                                public boolean reportProgress(double fractionComplete) {
                                    return true;
                                }
                            };
                    // Reads the written file back. A parse failure is caught like a write failure,
                    // so the song path is not switched.
                    CheapSoundFile cs = CheapSoundFile.create(path, listener);
                } catch (Exception e) {
                    CharSequence errorMessage;
                    // Only this exact exception message picks the out-of-space text. Any other
                    // failure shows the generic write error.
                    if ("No space left on device".equals(e.getMessage())) {
                        errorMessage = getResources().getText(R.string.no_space_error);
                    } else {
                        errorMessage = getResources().getText(R.string.write_error);
                    }

                    // Toasts must be shown from the UI thread, and this code runs on the trimming
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MuteActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;

                }

                // Reached only after a write and read-back without errors.
                selectedAudioPath = trimmedAudioFile.toString();
            }

        };
        mSaveSoundFileThread.start();
        try {
            // join makes the path assigned on the trimming thread visible to processAudio before
            // it returns.
            mSaveSoundFileThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
