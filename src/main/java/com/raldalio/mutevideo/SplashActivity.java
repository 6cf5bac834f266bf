/*
 * Entry point that sets up the shared interstitial and its 30-second timer, then goes straight to
 * the system picker for a video. The picked Uri is turned into a file path by PathUtil and passed
 * to MuteActivity in the "path" extra. If no path results, a toast shows instead. The activity
 * finishes after any result. Its statics outlive it and are read by the editor.
 */
package com.raldalio.mutevideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.raldalio.mutevideo.audio_changer.MuteActivity;

import java.net.URISyntaxException;

public class SplashActivity extends AppCompatActivity {
    /**
     * Only needs to match the check in onActivityResult.
     */
    private static final int SELECT_VIDEO_FILE = 118;
    /**
     * Shared with MuteActivity, which shows it when the timer has run out or none was shown yet.
     */
    public static InterstitialAd interstitial;
    /**
     * False until the timer has run a full 30 s.
     */
    public static boolean timeCompleted = false;
    /**
     * Number of interstitials shown; the tests read it after an editor opens.
     */
    public static int adCount = 0;
    public static CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitial = new InterstitialAd(this);
        interstitial.loadAd(new AdRequest.Builder().build());
        // Restarted each time an ad is closed: while it runs no other ad shows.
        mCountDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Every tick sets it false again, so restarting the timer undoes an earlier
                // finish.
                timeCompleted = false;
            }

            @Override
            public void onFinish() {
                timeCompleted = true;
            }
        };

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_VIDEO_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A dismissed picker gives null data, and then only finish() runs.
        if (requestCode == SELECT_VIDEO_FILE && data != null) {
            Uri selectedMediaUri = data.getData();
            String selectedVideoPath = null;
            try {
                selectedVideoPath = PathUtil.getPath(this, selectedMediaUri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (selectedVideoPath != null) {
                Intent intent = new Intent(this, MuteActivity.class);
                intent.putExtra("path", selectedVideoPath);
                startActivity(intent);
            } else {
                // The Uri is appended to help tell which pick failed; it may itself print as null.
                Toast.makeText(this, "Please select proper file  " + selectedMediaUri, Toast.LENGTH_SHORT).show();
            }
        }
        // Finishes in every case, so going back from the editor or cancelling the picker does not
        // land on this empty screen.
        finish();
    }
}
