package app.chat;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class TypefaceCache {

    public static final TypefaceCache INSTANCE = new TypefaceCache();
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    private TypefaceCache() {
    }

    public static Typeface loadTypeface(String str, Context context) {
        Typeface t = cache.get(str);
        if (t == null) {
            try {
                t = Typeface.createFromAsset(context.getAssets(), str);
                cache.put(str, t);
            } catch (Exception e) {
                // A failed load returns null and is not cached, so every later call tries the
                // asset again.
                return null;
            }
        }
        return t;
    }
}
