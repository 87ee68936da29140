/*
 * Writes debug log lines under one tag, and only when BuildConfig.DEBUG is true, so release builds
 * print nothing.
 */
package com.pribevel.wechatrestore.ui;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "wxrestore";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
