package com.draratro.pmo.pmoa.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the app under Robolectric, as the system and the user's browser would:
 * starts the activities and services that the app started, keeps the activity stack (pausing,
 * stopping, resuming), hands activity results back to the starter when an activity finishes, and
 * acts as the browser of a WebView (fetches the page the app loads, submits its form, hands the
 * redirect back to the WebView's client). It never calls the app's own methods in its place.
 * When the test ends, StandInBase ends what every host of the test runs (activities, services).
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> resumed = new HashSet<>();
    /** activity started for a result -> {starter activity, the starting intent} */
    private final Map<Activity, Object[]> starters = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<WebView, String[]> pages = new HashMap<>();
    /** Intents for activities outside the app (camera, gallery, browser...), in the order asked. */
    public final List<Intent> external = new ArrayList<>();
    private Object[] externalForResult;
    private int startId;
    /** The hosts of the running test: StandInBase ends them when the test ends. */
    private static final List<Host> LIVE = new ArrayList<>();

    public Host() {
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen this intent names, and only it, as the system does for a notification, a widget or another app. */
    public Activity start(Intent intent) {
        return start(intent, -1);
    }

    /** The app starts the screen this intent names (as one screen opens another); the host then does all that is pending. */
    public Activity open(Intent intent) {
        app.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return run();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** True while the app has asked for something the host has not done yet. */
    public boolean pending() {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().isFinishing()) {
                return true;
            }
        }
        return shadowOf(app).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedService() != null;
    }

    /** Does everything pending until the app waits (for the user or its background work); returns the top activity. */
    public Activity run() {
        for (int i = 0; i < 100 && pending(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            settle();
            runServices();
            next();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return top();
    }

    /** Starts the next activity that the app asked for (null when none, or when it is not the app's). */
    public Activity next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        int requestCode = -1;
        if (top() != null) {
            ShadowActivity.IntentForResult r;
            do {
                r = shadowOf(top()).getNextStartedActivityForResult();
            } while (r != null && r.intent != intent);
            requestCode = r == null ? -1 : r.requestCode;
        }
        return start(intent, requestCode);
    }

    private Activity start(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            cn = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Activity starter = top();
        Class<? extends Activity> cls = appClass(cn, Activity.class);
        if (cls == null) {
            external.add(intent);
            externalForResult = requestCode >= 0 ? new Object[] {starter, intent, requestCode} : null;
            // The outside screen covers its starter until it answers.
            if (externalForResult != null && starter == top() && resumed.remove(starter)) {
                stack.get(stack.size() - 1).pause().stop();
            }
            return null;
        }
        boolean coverStarter = starter != null && resumed.remove(starter);
        if (coverStarter) {
            stack.get(stack.size() - 1).windowFocusChanged(false).pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        // The window of the new top gets the focus, as the window manager gives it.
        c.windowFocusChanged(true);
        if (coverStarter) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(c);
        resumed.add(c.get());
        if (requestCode >= 0) {
            starters.put(c.get(), new Object[] {starter, intent, requestCode});
        }
        return c.get();
    }

    /** Ends the activities that finished, hands their results to their starters and resumes the new top. Returns whether any ended. */
    public boolean settle() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) {
                continue;
            }
            any = true;
            stack.remove(i);
            boolean wasResumed = resumed.remove(a);
            if (wasResumed) {
                c.pause();
            }
            Activity below = top();
            boolean wakeBelow = i == stack.size() && below != null && !resumed.contains(below);
            if (wakeBelow) {
                stack.get(stack.size() - 1).restart();
            }
            Object[] s = starters.remove(a);
            if (s != null && s[0] != null && !((Activity) s[0]).isDestroyed()) {
                deliver(s, shadowOf(a).getResultCode(),
                        shadowOf(a).getResultIntent());
            }
            if (wakeBelow) {
                stack.get(stack.size() - 1).resume().windowFocusChanged(true);
                resumed.add(below);
            }
            (wasResumed ? c.stop() : c).destroy();
            i = stack.size();
        }
        return any;
    }

    /** Answers the last activity outside the app that was started for a result (camera, gallery, permission dialog...); its starter comes back to the front. */
    public void answer(int resultCode, Intent data) {
        Object[] s = externalForResult;
        externalForResult = null;
        boolean wake = s[0] == top() && !resumed.contains(s[0]);
        if (wake) {
            stack.get(stack.size() - 1).restart();
        }
        deliver(s, resultCode, data);
        if (wake) {
            stack.get(stack.size() - 1).resume();
            resumed.add((Activity) s[0]);
        }
    }

    /** The user answers the system's permission request (the last one asked): allows or refuses the permission. */
    public void answerPermission(String permission, boolean allow) {
        if (allow) {
            shadowOf(app).grantPermissions(permission);
        }
        answer(Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /**
     * Hands a result to its starter under the request code it was started with ({starter, intent,
     * requestCode}). ShadowActivity.receiveResult looks the code up by the intent alone, so two
     * starts of one screen (e.g. CommonEditActivity inside CommonEditActivity) would mix codes up.
     */
    private static void deliver(Object[] s, int resultCode, Intent data) {
        // The system answers a permission request to the requester the Activity named for it.
        String who = "android.content.pm.action.REQUEST_PERMISSIONS".equals(((Intent) s[1]).getAction())
                ? "@android:requestPermissions:" : null;
        ReflectionHelpers.callInstanceMethod(Activity.class, s[0], "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, who),
                ReflectionHelpers.ClassParameter.from(int.class, s[2]),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data),
                ReflectionHelpers.ClassParameter.from(String.class, "ActivityResult"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates (once) and starts each service that the app started, as the system does. Returns how many. */
    public int runServices() {
        int n = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; n++) {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
                cn = ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
            Class<? extends Service> cls = appClass(cn, Service.class);
            if (cls == null) {
                continue;
            }
            ServiceController<? extends Service> c = services.get(cls.getName());
            if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                c = null;
            }
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls.getName(), c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        return n;
    }

    /**
     * Ends what this host runs, as the system ends a process's components: each activity from the
     * top down (paused, stopped, destroyed) and each service (destroyed).
     */
    private void end() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.remove(i);
            if (resumed.remove(c.get())) {
                c.windowFocusChanged(false).pause().stop();
            }
            c.destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
    }

    /** Ends every host of the test (StandInBase, when the test ends). */
    static void endAll() {
        List<Host> hosts;
        synchronized (LIVE) {
            hosts = new ArrayList<>(LIVE);
            LIVE.clear();
        }
        for (Host host : hosts) {
            host.end();
        }
    }

    private <T> Class<? extends T> appClass(ComponentName cn, Class<T> kind) {
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(cn.getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---- the browser ----

    /** Loads the URL that the app last asked the WebView to load: page started, fetched, page finished. */
    public void browse(WebView view) throws IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        if (!url.equals(shadowOf(view).getLastLoadedUrl())) {
            return;
        }
        HttpURLConnection c = open(url);
        if (c.getResponseCode() / 100 == 3) {
            navigate(view, new URL(new URL(url), c.getHeaderField("Location")).toString());
            return;
        }
        pages.put(view, new String[] {url, body(c)});
        client.onPageFinished(view, url);
    }

    /** The HTML of the page the WebView shows (null before browse). */
    public String page(WebView view) {
        String[] p = pages.get(view);
        return p == null ? null : p[1];
    }

    /**
     * Submits the first form of the page the WebView shows, with its fields as the page fills them
     * and `typed` name/value pairs as the user would type them; a redirect goes back to the
     * WebView's client as a navigation.
     */
    public void submitForm(WebView view, String... typed) throws IOException {
        String[] p = pages.get(view);
        navigate(view, formSubmitUrl(p[0], p[1], typed));
    }

    /** The URL that submitting the page's first form (GET) requests. */
    public static String formSubmitUrl(String pageUrl, String html, String... typed) throws IOException {
        Matcher form = Pattern.compile("(?is)<form([^>]*)>(.*?)</form>").matcher(html);
        if (!form.find()) {
            throw new IllegalStateException("no form on " + pageUrl);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = Pattern.compile("(?is)<input([^>]*)>").matcher(form.group(2));
        while (input.find()) {
            String name = attr(input.group(1), "name"), value = attr(input.group(1), "value");
            if (name != null) {
                fields.put(name, value == null ? "" : value);
            }
        }
        for (int i = 0; i + 1 < typed.length; i += 2) {
            fields.put(typed[i], typed[i + 1]);
        }
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        String action = attr(form.group(1), "action");
        return new URL(new URL(pageUrl), action == null ? pageUrl : action).toString().replaceAll("\\?.*", "") + "?" + q;
    }

    /** A navigation that the page (not the app) starts: the client may take it over; else the WebView loads it. */
    private void navigate(WebView view, String url) throws IOException {
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        browse(view);
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("(?i)\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&") : null;
    }

    /** A GET that does not follow redirects (the WebView's client sees them). */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
