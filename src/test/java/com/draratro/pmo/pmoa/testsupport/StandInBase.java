package com.draratro.pmo.pmoa.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.constants.AppConst;
import com.draratro.pmo.pmoa.pmolib.api.result.AccessTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Base of the tests that run against the stand-in web API server (stubs/server): it starts the
 * server once per JVM (per Robolectric sandbox), makes this JVM trust its certificate and, before
 * each test, resets its store to the seed, signs the app out and points the app's server URLs at it.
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
        // Each test starts from the seed, signed out: the app's account singleton and its cached
        // preferences and per-user settings outlive the Application that Robolectric makes anew
        // for each test, as a new process would not.
        server.reset();
        for (Field singleton : new Field[] {AccountManager.class.getDeclaredField("sInstance"),
                PreferenceStore.class.getDeclaredField("sPref"), AppSettingStore.class.getDeclaredField("sInstance")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        // Only PmoApplication's static initializer and the hidden developer settings set these;
        // nothing resets them once the application has started.
        PmoApplication.API_SERVER_URL = server.baseUrl();
        PmoApplication.FRONTEND_SERVER_URL = server.baseUrl();
        PmoApplication.MIN_APP_VERSION_URL = server.minAppVersionUrl();
        PmoApplication.EVENT_DETECTION_CONFIG_URL = server.eventDetectionConfigUrl();
    }

    /**
     * Signs the test user in: the stand-in's sign-in page and its form, then the app's own
     * access-token request with what the redirect carries; token and account are stored through
     * AccountManager as NpLoginActivity stores them.
     */
    public static AccessTokenResult signIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String redirect = PmoApplication.API_SERVER_URL + "/ui/external-process";
        String url = PmoApplication.API_SERVER_URL + "/api/3.0/oauth2/auth?app=Androidmobileapp2&lang=en&cntry=US"
                + "&redirect_url=" + URLEncoder.encode(redirect, "UTF-8");
        Uri back = Uri.parse(Host.open(Host.formSubmitUrl(url, Host.body(Host.open(url)))).getHeaderField("Location"));
        WebRequestManager manager = new WebRequestManager(PmoApplication.API_SERVER_URL,
                PmoUserAgent.getPmoUserAgent(context), 1);
        AccessTokenResult result = manager.postAccessTokenRequest(back.getQueryParameter("url"),
                back.getQueryParameter("redirect_uri"), back.getQueryParameter("oauth_code"),
                back.getQueryParameter("gid"), null, null).getResult(30, TimeUnit.SECONDS);
        manager.shutdown();
        AccountManager accounts = AccountManager.getInstance(context);
        accounts.setAccessToken(new AccessTokenDto(result.mAccessToken, result.mTokenType));
        accounts.setAccountInfo(new AccountInfoDto(result.mUserInfo));
        return result;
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
