// A plain stand-in for Google's ad SDK, which no registry serves: it shows no ads.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
