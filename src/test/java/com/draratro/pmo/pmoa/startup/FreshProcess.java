package com.draratro.pmo.pmoa.startup;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application and empty preferences, but the app's own
 * singletons live in static fields that outlive a test. These hold per-process state (the cached
 * preferences, the signed-in account, the per-user settings, the OOBE image cache); clearing them
 * gives the next test what a newly started process has.
 */
public final class FreshProcess {

    private static final String[][] SINGLETONS = {
        { "com.draratro.pmo.pmoa.application.diskcache.PreferenceStore", "sPref" },
        { "com.draratro.pmo.pmoa.application.account.AccountManager", "sInstance" },
        { "com.draratro.pmo.pmoa.application.diskcache.AppSettingStore", "sInstance" },
        { "com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache", "sInstance" },
        { "com.draratro.pmo.pmoa.startup.oobeimage.OobeImgFetchController", "sInstance" },
    };

    private FreshProcess() {
    }

    public static void start() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
