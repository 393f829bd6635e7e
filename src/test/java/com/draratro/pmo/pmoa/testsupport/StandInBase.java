package com.draratro.pmo.pmoa.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.constants.AppConst;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.calendar.cache.pmo.CalendarPrefetcher;
import com.draratro.pmo.pmoa.pmolib.api.result.AccessTokenResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import server.StandInServer;
import server.Store;

/**
 * Base of the tests: the app runs against the stand-in web API server (stubs/server) on a
 * touch-screen device, as a newly started process. The server starts once per JVM (per
 * Robolectric sandbox) and is trusted by this JVM. Before each test its store goes back to the
 * seed, the app's process-wide state is dropped (Robolectric makes a new Application per test,
 * but static fields outlive it) and the app's server URLs point at the stand-in. After each test
 * the screens and services the test started end, and the app's background threads are waited
 * for, so that nothing of one test runs into the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScanner.class)
public abstract class StandInBase {

    protected static StandInServer server;

    /** Static fields in which the app keeps process-wide state: class, field (set back to null). */
    private static final String[][] PROCESS_STATE = {
        { "application.account.AccountManager", "sInstance" },
        { "application.diskcache.PreferenceStore", "sPref" },
        { "application.diskcache.AppSettingStore", "sInstance" },
        { "application.locale.LocaleUtil", "sDeviceLocale" },
        { "application.locale.LocaleUtil", "sAppLocale" },
        { "startup.oobeimage.OobeImgCache", "sInstance" },
        { "startup.oobeimage.OobeImgFetchController", "sInstance" },
        { "util.imagecache.ImageCache", "sInstance" },
        { "util.sitecatalyst.SiteCatalystHelper", "sMeasurement" },
        { "util.sitecatalyst.SiteCatalystHelper", "sLastPageName" },
        { "util.analytics.AnalyticsHelper", "sTracker" },
        { "recallwidget.RecallWidgetModel", "sInstance" },
        { "sscollection.eventdetection.EventStatus", "sInstance" },
        { "sscollection.shortcut.SsShortcutSettings", "sInstance" },
        { "sscollection.pmo.SsInvitationUrlStore", "sInstance" },
    };

    protected final Application app = RuntimeEnvironment.getApplication();
    /** The system and the user's browser, for this test. */
    protected Host host;

    @Before
    public void newProcess() throws Exception {
        synchronized (StandInBase.class) {
            if (server == null) {
                server = StandInServer.start();
                server.trustInThisJvm();
                // The service's name as NpLoginActivity checks it; the app gives it to its picture folder too.
                server.store.appName = AppConst.PICTURE_DIRECTORY_NAME;
            }
        }
        server.reset();
        dropProcessState();
        // Only PmoApplication's static initializer and the hidden developer settings set these.
        PmoApplication.API_SERVER_URL = server.baseUrl();
        PmoApplication.FRONTEND_SERVER_URL = server.baseUrl();
        PmoApplication.MIN_APP_VERSION_URL = server.minAppVersionUrl();
        PmoApplication.EVENT_DETECTION_CONFIG_URL = server.eventDetectionConfigUrl();

        // The device: a touch screen, an empty camera roll and contacts list.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MediaStoreProvider.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContactsProvider.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        MediaScanner.scanned.clear();
        host = new Host();
    }

    private static void dropProcessState() throws Exception {
        for (String[] state : PROCESS_STATE) {
            Field field = Class.forName("com.draratro.pmo.pmoa." + state[0]).getDeclaredField(state[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field observers = SsShortcutSettings.class.getDeclaredField("sObservers");
        observers.setAccessible(true);
        ((List<?>) observers.get(null)).clear();
        UploadModelHelper.releaseUploadModelInstance();
        SelectiveShare.releaseInstance();
    }

    /** The app's process ends and a new one starts (same device, same files and preferences on disk). */
    protected void restartProcess() throws Exception {
        endProcess();
        host = new Host();
    }

    /**
     * Ends the test's screens and services, and the calendar prefetch that only screens stop;
     * then waits until no thread runs the app's code any more, and drops the process-wide state,
     * so that the next test's Application does not start on this test's (its onCreate runs
     * before the next @Before).
     */
    @After
    public void endProcess() throws Exception {
        Host.endAll();
        CalendarPrefetcher.stopPrefetching();
        List<String> busy = new ArrayList<>();
        if (!waitFor(() -> busyAppThreads(busy), 30000)) {
            throw new AssertionError("the app's threads still run after the test: " + busy);
        }
        dropProcessState();
    }

    /** True when no thread but this one runs the app's code; else lists them in `busy`. */
    private static boolean busyAppThreads(List<String> busy) {
        busy.clear();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.draratro.")) {
                    busy.add(t.getKey().getName() + " at " + frame);
                    break;
                }
            }
        }
        return busy.isEmpty();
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
     * A returning user: signed in, with what an earlier run of the app left (terms agreed,
     * introduction and auto upload setup seen, storage access allowed).
     */
    public static void returningUser() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.setEulaPpAgreed(app);
        PreferenceStore.setOobeDisplayed(app);
        AppSettingStore.getInstance(app).setAllSyncSetupDisplayed();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** An album (collection) of the owner on the stand-in, holding these items. */
    public static Store.Album addAlbum(Store.User owner, String name, Store.Item... items) {
        synchronized (server.store) {
            Store.Album album = new Store.Album();
            album.id = "a-" + name.toLowerCase().replace(' ', '-');
            album.ownerId = owner.id;
            album.name = name;
            for (Store.Item item : items) {
                album.items.put(item.id, new Date());
            }
            server.store.albums.put(album.id, album);
            return album;
        }
    }

    /** The stand-in's album of this name (null if none). */
    public static Store.Album albumNamed(String name) {
        synchronized (server.store) {
            return server.store.albums.values().stream().filter(a -> a.name.equals(name)).findFirst().orElse(null);
        }
    }

    /** The stand-in's shared collection that passes the test (null if none). */
    public static Store.Collection collection(Predicate<Store.Collection> test) {
        synchronized (server.store) {
            return server.store.collections.values().stream().filter(test).findFirst().orElse(null);
        }
    }

    /** Whether these items (an album's or a collection's) hold an item of this file name. */
    public static boolean holdsFile(Map<String, Date> items, String fileName) {
        synchronized (server.store) {
            return items.keySet().stream().anyMatch(id -> server.store.items.get(id) != null
                    && fileName.equals(server.store.items.get(id).fileName));
        }
    }

    /** How many live items of this file name the stand-in holds. */
    public static int liveItemsNamed(String fileName) {
        synchronized (server.store) {
            return (int) server.store.items.values().stream().filter(it -> it.live() && fileName.equals(it.fileName)).count();
        }
    }

    /**
     * Runs the main looper's queued work and sleeps (the app's background work runs on real
     * threads) until the condition holds or the timeout passes. Returns whether it held.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        return waitFor(condition, timeoutMillis, Duration.ZERO);
    }

    /**
     * Lets time pass on the device until the condition holds or `millis` of real time have passed:
     * as waitFor, but the main looper's clock also runs ahead (100 ms a step), so the app's delayed
     * steps come due. Returns whether the condition held.
     */
    public static boolean passUntil(BooleanSupplier condition, long millis) {
        return waitFor(condition, millis, Duration.ofMillis(100));
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMillis, Duration step) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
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

    /** Runs the services that the app starts, as the system does, until the condition holds (30 s at most). */
    protected boolean servicesRunUntil(BooleanSupplier condition) {
        return waitFor(() -> {
            host.runServices();
            return condition.getAsBoolean();
        }, 30000);
    }

    /**
     * Lets the app finish what it is doing: the services it started run and its threads and the
     * main looper's queued work end (for checks that something did not happen).
     */
    protected void settle() {
        assertTrue("the app did not settle", waitFor(() -> host.runServices() == 0
                && busyAppThreads(new ArrayList<>()) && shadowOf(Looper.getMainLooper()).isIdle(), 30000));
    }

    /** Lets this much time pass on the device once the app has settled, then lets it settle again. */
    protected void passTime(Duration time) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Waits (the app's requests run in the background) until the host shows a screen of this class. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T await(Class<T> screen) {
        if (!waitFor(() -> screen.isInstance(host.run()), 10000)) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but the top is " + host.top());
        }
        return (T) host.top();
    }
}
