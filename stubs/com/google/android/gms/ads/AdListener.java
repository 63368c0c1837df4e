// Stand-in for Google Mobile Ads' AdListener (no ads here): callbacks with empty defaults.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    /** The older form, still overridden by the Java screens; called with the same error's code. */
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }
}
