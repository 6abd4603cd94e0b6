package com.sollario.utilities;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading files bundled with the app.
 */
public class FileManipUtils {
    private static final String TAG = "PS_" + FileManipUtils.class.getSimpleName();

    /**
     * The UTF-8 text of an asset (path relative to the assets root), or null when it is missing
     * or unreadable.
     */
    public static String loadAssetTextAsString(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "loadAssetTextAsString: no asset " + assetName);
            return null;
        }
    }
}
