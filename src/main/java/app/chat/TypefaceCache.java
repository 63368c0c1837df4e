/*
 * Loads fonts from the app's assets and keeps each one in a static table keyed by asset path, so
 * repeat requests reuse it.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class TypefaceCache {

    public static final TypefaceCache INSTANCE = new TypefaceCache();
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    private TypefaceCache() {
    }

    public static Typeface loadTypeface(String assetPath, Context context) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            } catch (Exception e) {
                // A failed load returns null and caches nothing, so the next call for that path
                // tries again.
                return null;
            }
        }
        return typeface;
    }
}
