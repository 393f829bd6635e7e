/*
 * Static checks on the running device: whether its API level reaches given releases, whether it
 * has any camera, which manufacturer built it, and the per-app heap limit. Only the camera and
 * heap checks need a Context, and nothing here keeps state between calls.
 */
package com.draratro.pmo.pmoa.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 端末情報ユーティリティ
 */
public class DeviceUtil {

    /**
     * isManufacturer matches this as a prefix of the lowercased manufacturer string, so the value
     * must stay lowercase.
     */
    private static final String MANUFACTURER_SONY = "sony";

    private static final String MANUFACTURER_SAMSUNG = "samsung";

    /**
     * Each hasX check is a greater-or-equal test on the API level, so it is true on the named
     * release and on every later one.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True when the device has a back or a front camera.
     */
    public static boolean hasCamera(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Either camera counts here, because FEATURE_CAMERA by itself reports only the back-facing
        // camera.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean isSonyDevice() {
        return isManufacturer(MANUFACTURER_SONY);
    }

    public static boolean isSamsungDevice() {
        return isManufacturer(MANUFACTURER_SAMSUNG);
    }

    /**
     * The heap limit that the system gives this app (the memory class), in MB.
     */
    public static int getMaxHeapMegaBytes(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This is the normal memory class, not the larger limit that a large-heap app may get
        // through a separate call.
        return activityManager.getMemoryClass();
    }

    private static boolean isManufacturer(final String name) {
        // The null test runs first so toLowerCase never sees a missing value; toLowerCase here
        // uses the default locale.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().startsWith(name);
    }
}
