package fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets once and hands out the same instance afterwards.
 */
public final class FontCache {
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private FontCache() {
    }

    /**
     * Returns the typeface whose asset path is the string resource pathResId, loading it on first use.
     */
    public static synchronized Typeface getTypeface(Context context, int pathResId) {
        String path = context.getString(pathResId);
        Typeface typeface = sTypefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), path);
            sTypefaces.put(path, typeface);
        }
        return typeface;
    }
}
