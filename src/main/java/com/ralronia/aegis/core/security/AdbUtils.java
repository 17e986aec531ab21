/*
 * Reads the global ADB_ENABLED setting. Any nonzero value counts as enabled, and a missing setting
 * defaults to 0, which means disabled.
 */
package com.ralronia.aegis.core.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public abstract class AdbUtils {

    public static boolean isAdbEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        int adb = Settings.Global.getInt(contentResolver,
                Settings.Global.ADB_ENABLED,
                0);
        return adb != 0;
    }
}
