/*
 * Static helpers that gather device and build facts for the sync payloads. Build strings are read
 * once at class load and passed through sanitize, so a null or empty value becomes a marker string
 * instead of a null JSON value. ABI strings are cut to at most 20 characters. isDebugBuild falls
 * back to isSigned when the build configuration cannot be read, and both methods give a fixed
 * answer for a null context.
 */
package com.ralronia.aegis.workers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Field;

abstract class DeviceInfo {

    public static final String manufacturer = sanitize(Build.MANUFACTURER);
    public static final String brand = sanitize(Build.BRAND);
    public static final String model = sanitize(Build.MODEL);
    public static final String device = sanitize(Build.DEVICE);
    public static final String product = sanitize(Build.PRODUCT);

    /**
     * Loads the app's generated BuildConfig by reflection, with the class name built from the
     * package name; for example, package "a.b" gives "a.b.BuildConfig". A null context counts as a
     * debug build.
     */
    static boolean isDebugBuild(Context context) {

        if (context == null) {
            return true;
        }

        try {
            Class<?> buildConfClass = Class.forName(context.getPackageName() + ".BuildConfig");
            Field debug = buildConfClass.getField("DEBUG");

            // build config DEBUG is a static boolean field, thus free to pass null
            return debug.getBoolean(null);
        } catch (Exception e) {
            // when BuildConfig can't be read, a debuggable app is a debug build
            return !isSigned(context);
        }
    }

    private static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // true when the app is not debuggable
    static boolean isSigned(Context context) {
        if (context == null) {
            return false;
        }
        return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
    }

    /**
     * Any failure, such as an empty ABI array, leaves null, which truncate turns into "NULLSTR".
     */
    static String primaryAbi() {
        String primaryAbi = null;

        try {
            primaryAbi = Build.SUPPORTED_ABIS[0];
        } catch (Exception ignored) {}
        return truncate(primaryAbi, 20);
    }

    /**
     * On a device that lists a single ABI, index 1 throws, and the result becomes "NULLSTR".
     */
    static String secondaryAbi() {
        String secondaryAbi = null;

        try {
            secondaryAbi = Build.SUPPORTED_ABIS[1];
        } catch (Exception ignored) {}
        return truncate(secondaryAbi, 20);
    }

    static String deviceType(Context context) {
        if(isTelevision(context))
            return "television";
        else
            return "mobile";
    }

    /**
     * Any exception gives "NA"; a null installer name becomes "NULLSTR" through sanitize.
     */
    static String getInstallerPackage(Context context) {
        try {
            String packageName = context.getPackageName();
            return sanitize(context.getPackageManager().getInstallerPackageName(packageName));
        } catch (Exception ignored) {
            return "NA";
        }
    }

    private static String sanitize(String value) {
        if (value == null) {
            return "NULLSTR";
        }
        if (value.isEmpty()) {
            return "EMPTYSTR";
        }
        return value;
    }

    /**
     * Keeps at most len characters: "arm64-v8a" (9 characters) is returned whole, while a
     * 25-character value keeps only its first 20.
     */
    private static String truncate(String value, int len) {
        if (value == null) {
            return "NULLSTR";
        }
        if (len <= 0) {
            return "INVALIDINDEX";
        }
        return value.substring(0, Math.min(value.length(), len));
    }
}
