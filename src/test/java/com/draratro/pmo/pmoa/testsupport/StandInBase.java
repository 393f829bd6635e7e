package com.draratro.pmo.pmoa.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.constants.AppConst;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Base of the tests that run against the stand-in web API server (stubs/server): it starts the
 * server once per JVM (per Robolectric sandbox), makes this JVM trust its certificate and, before
 * each test, points the app's server URLs at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInBase {

    protected static StandInServer server;

    @Before
    public void pointAppAtStandIn() throws Exception {
        synchronized (StandInBase.class) {
            if (server == null) {
                server = StandInServer.start();
                server.trustInThisJvm();
                // The service's name as NpLoginActivity checks it; the app gives it to its picture folder too.
                server.store.appName = AppConst.PICTURE_DIRECTORY_NAME;
            }
        }
        // Only PmoApplication's static initializer and the hidden developer settings set these;
        // nothing resets them once the application has started.
        PmoApplication.API_SERVER_URL = server.baseUrl();
        PmoApplication.FRONTEND_SERVER_URL = server.baseUrl();
        PmoApplication.MIN_APP_VERSION_URL = server.minAppVersionUrl();
        PmoApplication.EVENT_DETECTION_CONFIG_URL = server.eventDetectionConfigUrl();
    }

    /**
     * Runs the main looper's queued work and sleeps (the app's background work runs on real
     * threads) until the condition holds or the timeout passes. Returns whether it held.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
