// A plain stand-in for Google's ad SDK, which no registry serves: it shows no ads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
