package com.sollario.reader_sdk.util;

import com.sollario.reader_sdk.BuildConfig;

/**
 * Constants of the SDK.
 */
public class Consts {

    /** Extra logging in debug builds. */
    public static boolean isDebug = BuildConfig.DEBUG;
}
