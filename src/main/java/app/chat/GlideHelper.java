package app.chat;

import androidx.fragment.app.e_2;

import com.bumptech.glide.Glide;

public final class GlideHelper {

    public static GlideRequestManager getGlideManager(e_2 activity) {
        // The cast throws ClassCastException unless Glide returns a GlideRequestManager for this
        // activity.
        return (GlideRequestManager)Glide.with(activity);
    }
}
