/*
 * Reports device integrity as a one-byte Base64 status built from package, native and port checks.
 * getEncodedStatus calls isCompromised, which needs the native library loaded by the static block.
 * That call combines three installed-package checks fed by native lists with the native q()
 * result, and getEncodedStatus then adds a netstat scan for two port strings. If the library
 * failed to load, the compromised bit is always 0 while the port bit is still computed.
 */
package com.ralronia.aegis.analytics.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppAnalytics {
    private static boolean libraryLoaded = false;

    static {
        // A missing or unloadable library only logs the error; libraryLoaded stays false and every
        // check gated on it reports false.
        try {
            System.loadLibrary("main");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.d("AppAnalytics", Log.getStackTraceString(e));
        }
    }

    private boolean hasPackagesFromListB(Context context) {
        List<String> listB = b();

        // Copies the native list so that a null or empty result becomes an empty list, which
        // anyPackageInstalled reports as false.
        List<String> packagesB = new ArrayList<>(Collections.emptyList());
        if (listB != null && !listB.isEmpty()) {
            packagesB.addAll(listB);
        }
        return anyPackageInstalled(context, packagesB);
    }

    private boolean isCompromised(Context context) {
        if (!isLibraryLoaded()) return false;
        // All four flags are evaluated before they are combined, so each check runs even when an
        // earlier one is already true.
        boolean environmentFlag = isEnvironmentTampered(context);
        boolean packagesBFlag = hasPackagesFromListB(context);
        boolean packagesAFlag = hasPackagesFromListA(context);
        boolean nativeCheckFlag = q();
        return isLibraryLoaded() && (environmentFlag || packagesBFlag || packagesAFlag || nativeCheckFlag);
    }

    private boolean isEnvironmentTampered(Context context) {
        // True when a package named in c()'s list is installed, or when the library is loaded yet
        // t() cannot be linked.
        return hasPackagesFromListC(context) || (isLibraryLoaded() && !isNativeAvailable());
    }

    private static boolean hasDebugPortOpen() {
        String[] port = new String[] { "27042", "27043" };
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("netstat -an");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    for (int i = 0; i < port.length; i++) {
                        // A plain substring match against each netstat line, so any line
                        // containing either string counts, whatever column it sits in; an
                        // exception from exec or reading gives false.
                        if (line.contains(port[i])) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (process != null) process.destroy();
        }
        return false;
    }

    private boolean isNativeAvailable() {
        try {
            t();
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public String getEncodedStatus(Context context) {
        byte isCompromised = (byte) (isCompromised(context) ? 1 : 0);
        byte hasDebugPort = (byte) (hasDebugPortOpen() ? 1 : 0);
        byte[] bytes = new byte[1];
        // Bit 1 holds the compromised flag and bit 0 the port flag. Compromised with no port gives
        // byte 2, encoded "Ag==", and both flags give 3, "Aw==".
        bytes[0] = (byte) ((isCompromised << 1 | hasDebugPort) & 255);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private boolean hasPackagesFromListA(Context context) {
        List<String> listA = a();

        List<String> packagesA = new ArrayList<>(Collections.emptyList());
        if (listA != null && !listA.isEmpty()) {
            packagesA.addAll(listA);
        }
        return anyPackageInstalled(context, packagesA);
    }

    private boolean anyPackageInstalled(Context context, List<String> packages) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        // Does not stop at the first hit: every name is probed, and a package that is not
        // installed throws NameNotFoundException and is skipped.
        for (String packageName : packages) {
            try {
                pm.getPackageInfo(packageName, 0);
                result = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return result;
    }

    private boolean hasPackagesFromListC(Context context) {
        List<String> listC = c();

        List<String> packagesC = new ArrayList<>(Collections.emptyList());
        if (listC != null && !listC.isEmpty()) {
            packagesC.addAll(listC);
        }
        return anyPackageInstalled(context, packagesC);
    }

    private boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    private static native boolean q();

    private static native String t();

    private static native ArrayList<String> a();

    private static native ArrayList<String> b();

    private static native ArrayList<String> c();
}
