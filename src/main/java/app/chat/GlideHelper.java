/*
 * Hands out Glide's request manager for an activity, cast to GlideRequestManager.
 */
package app.chat;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {

    public static GlideRequestManager getGlideManager(FragmentActivity activity) {
        return (GlideRequestManager)Glide.with(activity);
    }
}
