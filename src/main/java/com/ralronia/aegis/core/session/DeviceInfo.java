/*
 * Collects device and app facts from Android APIs as strings, booleans and JSON for a session
 * report. The Build-based string fields are read once when the class initializes, while the
 * context-based helpers query the system on each call. Null or empty values become marker strings
 * such as NULLSTR, EMPTYSTR or NA, so the string helpers do not return null. The logging methods
 * do nothing.
 */
package com.ralronia.aegis.core.session;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

abstract class DeviceInfo {

    // device static info
    public static final String manufacturer = orPlaceholder(Build.MANUFACTURER);
    /**
     * Like manufacturer above, each of these is fixed at class initialization through
     * orPlaceholder.
     */
    public static final String brand = orPlaceholder(Build.BRAND);
    public static final String model = orPlaceholder(Build.MODEL);
    public static final String device = orPlaceholder(Build.DEVICE);
    public static final String product = orPlaceholder(Build.PRODUCT);

    /**
     * Only the television UI mode counts, so every other mode type makes getDeviceType report
     * mobile; a null context fails with NullPointerException.
     */
    private static boolean isTelevision(Context context) {
        UiModeManager uiModeManager
                = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int currentModeType = uiModeManager.getCurrentModeType();
        return (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * True only when FLAG_DEBUGGABLE is clear in the app's flags; a null context gives false.
     */
    static boolean isSigned(Context context) {
        if (context == null) return false;
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Any exception leaves the result as an empty object. getRealSize gives the full display size
     * in pixels, so a 1080 by 2400 panel yields {"screen":{"height":2400,"width":1080}}.
     */
    static JSONObject getScreenInfo(Context context) {
        JSONObject display = new JSONObject();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            Point point = new Point();
            d.getRealSize(point);
            JSONObject screen = new JSONObject();
            screen.put("height", point.y)
                    .put("width", point.x);
            display.put("screen", screen);
        } catch (Exception ignored) {
        }
        return display;
    }

    /**
     * On a device listing a single ABI the index 1 read throws, abi stays null and the result is
     * NULLSTR.
     */
    static String getSecondaryAbi() {
        String abi = null;
        try {
            abi = Build.SUPPORTED_ABIS[1];
        } catch (Exception ignored) {
        }
        return truncate(abi, 20);
    }

    static String getDeviceType(Context context) {
        return (isTelevision(context) ? "television" : "mobile");
    }

    static String getPrimaryAbi() {
        String abi = null;
        try {
            abi = Build.SUPPORTED_ABIS[0];
        } catch (Exception ignored) {
        }
        return truncate(abi, 20);
    }

    private static String orPlaceholder(String str) {
        if (str == null) {
            return "NULLSTR";
        }
        return str.isEmpty() ? "EMPTYSTR" : str;
    }

    /**
     * A null context counts as debug. Otherwise DEBUG is read by reflection from the BuildConfig
     * class named after the package; getBoolean takes null because the field is static.
     */
    static boolean isDebugBuild(Context context) {
        if (context == null) return true;
        try {
            Class buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            Field DEBUG = buildConfig.getField("DEBUG");
            return DEBUG.getBoolean(null);
        } catch (Exception ignored) {
        }
        // no readable BuildConfig: a debuggable app is a debug build
        return !isSigned(context);
    }

    /**
     * Wall-clock time minus milliseconds since boot, in epoch seconds: at 1,700,000,000,000 ms
     * with 3,600,000 ms elapsed the result is 1,699,996,400. Changing the device clock moves this
     * value.
     */
    public static long getLastBootTime() {
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    /**
     * A null installer name becomes NULLSTR, while any exception from the lookup gives NA.
     */
    static String getInstallerName(Context context) {
        try {

            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            return orPlaceholder(installerPackageName);
        } catch (Exception e) {
        }
        return "NA";
    }

    /**
     * Null is checked first, so a null source gives NULLSTR even when maxLen is not positive. A
     * 30-character source with maxLen 20 returns its first 20 characters, and a shorter one comes
     * back whole.
     */
    private static String truncate(String src, int maxLen) {
        if (src == null) {
            return "NULLSTR";
        }
        return (maxLen <= 0) ? "INVALIDINDEX" : src.substring(0, Math.min(src.length(), maxLen));
    }

    // logger methods, no-ops
    public static void logError(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    static String getSdkName() {
        return "ralronia";
    }

}
