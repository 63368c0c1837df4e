package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.chat.AppSettings;

import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Reaches screens the way a user does: from the home screen, through the app's own click handling. */
public final class Screens {
    private Screens() {
    }

    /** The launcher screen, started as Android starts it in a fresh process, with the stand-ins up. */
    public static Home3VC home() {
        StandIns.up();
        AppSettings.INSTANCE.setStreamingEnabled(false); // in-memory flag that the vocabulary menus turn on
        return Robolectric.buildActivity(Home3VC.class).setup().get();
    }

    /** Clicks the view and starts the screen that the click asked for, with the intent it built. */
    public static <T extends Activity> T open(Activity from, int viewId) {
        from.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return started(from);
    }

    /** Starts the screen that {@code from} last asked to start. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing was started from " + from.getClass().getSimpleName());
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper and background work (Volley, downloads) run until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text a TextView of the screen shows. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text a TextView under {@code parent} (e.g. a dialog's window) shows. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
