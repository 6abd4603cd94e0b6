package com.sollario.reader_sdk.util;

import android.content.Context;
import android.widget.Toast;

import com.sollario.reader_sdk.BuildConfig;

public class PSUtils {

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static void displayToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
