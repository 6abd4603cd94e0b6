package com.sollario.reader_sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.sollario.reader_sdk.BuildConfig;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;

public class PSUtils {

    /** Joins the two values of a dual page into one. */
    public static final String SEPARATOR = "_";

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static void displayToast(Context context, String text) {
        displayToast(context, text, Toast.LENGTH_SHORT);
    }

    /** length: Toast.LENGTH_SHORT or Toast.LENGTH_LONG. Shown from the main thread (callers may be on workers). */
    public static void displayToast(Context context, String text, int length) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, length).show());
    }

    /**
     * True for an http or https URL; anything else (an etag, a drawable name, a path) is not.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * True when the context belongs to an activity that is finishing or destroyed, so nothing
     * may be loaded into its views any more.
     */
    public static boolean isDestroyed(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    /** first + SEPARATOR + second. */
    public static String insertSeparator(String first, String second) {
        return first + SEPARATOR + second;
    }

    /** Density-independent pixels to pixels of this screen. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Options that ask for the editions of a publication.
     */
    public static ContentOptions createDefaultPublicationContentOptions(String publicationId) {
        ContentOptions options = new ContentOptions();
        options.uniqueId = publicationId;
        return options;
    }

    /**
     * Asks which page of a dual page spread is meant: the left or the right button answers the
     * listener; dismissing the dialog answers nothing. The root view is not needed by the dialog.
     * Shown from the main thread (callers may be on workers).
     */
    public static void showSelectPageDialog(Activity activity, String message, String left, String right,
                                            PageSelectedListener listener, ViewGroup root) {
        if (activity == null || isDestroyed(activity)) {
            return;
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(left, (dialog, which) -> {
                    if (listener != null) listener.leftPageSelected();
                })
                .setPositiveButton(right, (dialog, which) -> {
                    if (listener != null) listener.rightPageSelected();
                })
                .show());
    }
}
