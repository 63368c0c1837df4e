/*
 * Reads and writes one integer setting in a private preferences file, returning 0 if it was never
 * stored.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

public final class HideAdsKt {

    public static final int getHideAds(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("ELAS_HIDE_ADS", Context.MODE_PRIVATE);
        int hideAds = appPref.contains("ELAS_HIDE_ADS_hide_ads") ? appPref.getInt("ELAS_HIDE_ADS_hide_ads", 0) : 0;
        return hideAds;
    }

    public static final void setHideAds(Context context, int hideAds) {
        // Mode 0 is MODE_PRIVATE, the same file getHideAds opens.
        SharedPreferences.Editor appPref = context.getSharedPreferences("ELAS_HIDE_ADS", 0).edit();
        appPref.putInt("ELAS_HIDE_ADS_hide_ads", hideAds);
        // commit writes synchronously, blocking until the value is stored.
        appPref.commit();
    }
}
