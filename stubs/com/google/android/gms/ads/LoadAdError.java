// Stand-in for Google Mobile Ads' LoadAdError (no ads here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
