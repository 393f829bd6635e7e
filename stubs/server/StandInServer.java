/*
 * Stand-in for the app's web API service (the server that pmolib's WebRequestManager calls), its
 * sign-in page and the two guide files (minimum app version, event-detection config). It serves
 * HTTPS on 127.0.0.1 with a certificate that it makes with the JDK's keytool at start (into
 * target/), and answers every call from Store, which it fills from what the app sends.
 * Only JDK classes: it runs under Robolectric in the tests and the start, or alone via main().
 */
package server;

import static server.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import server.Store.Album;
import server.Store.Collection;
import server.Store.Item;
import server.Store.Participant;
import server.Store.User;

public final class StandInServer {
    private static final String PASS = "standin";
    public final Store store = new Store();
    private final SSLContext ssl;
    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final String base;
    private final List<Object[]> faults = new ArrayList<>();

    private StandInServer() throws Exception {
        store.reset();
        ssl = tls();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
        base = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts on 127.0.0.1 at a free port, with the seed laid. */
    public static StandInServer start() throws Exception {
        return new StandInServer();
    }

    public String baseUrl() {
        return base;
    }

    public String minAppVersionUrl() {
        return base + "/guide/appversion.txt";
    }

    public String eventDetectionConfigUrl() {
        return base + "/guide/eventdetection.json";
    }

    /** Makes this JVM's HTTPS clients trust the stand-in's certificate (and only it). */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        SSLContext.setDefault(ssl);
    }

    /** The next `times` calls whose path starts with pathPrefix answer `status` (error paths in tests). */
    public void failNext(String pathPrefix, int status, int times) {
        synchronized (faults) {
            faults.add(new Object[] {pathPrefix, status, times});
        }
    }

    /** A fresh store (seed laid again) and no pending failures; the service name stays. */
    public void reset() {
        synchronized (faults) {
            faults.clear();
        }
        store.reset();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs the stand-in alone: prints its URLs and serves until killed. Optional arg: the service name. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        if (args.length > 0) {
            s.store.appName = args[0];
        }
        s.store.tokens.put("dev-token", s.store.testUser.id);
        System.out.println("API_SERVER_URL=" + s.baseUrl());
        System.out.println("MIN_APP_VERSION_URL=" + s.minAppVersionUrl());
        System.out.println("EVENT_DETECTION_CONFIG_URL=" + s.eventDetectionConfigUrl());
        System.out.println("test user " + s.store.testUser.email + ", token: Authorization: Bearer dev-token");
        Thread.currentThread().join();
    }

    private static SSLContext tls() throws Exception {
        File ks = new File(System.getProperty("standin.tls.dir", "target"), "standin-tls.p12");
        if (!ks.exists()) {
            ks.getAbsoluteFile().getParentFile().mkdirs();
            File tmp = new File(ks.getPath() + "." + Store.secret());
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", tmp.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            if (p.waitFor() != 0 || !tmp.renameTo(ks) && !ks.exists()) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("standin", keys.getCertificate("standin"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return c;
    }

    // ---- HTTP plumbing ----

    /** An error answer: {"error":[{"code":..,"message":..,"item_id":..,"wait_time":..}]}. */
    private static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> detail;

        Fail(int status, String code, Object... more) {
            super(code);
            this.status = status;
            detail = obj("code", code, "message", "error " + code);
            detail.putAll(obj(more));
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Req {
        final String method, path;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;
        final String auth, contentType;
        final List<String> a = new ArrayList<>();

        Req(HttpExchange x) throws IOException {
            method = x.getRequestMethod();
            path = x.getRequestURI().getPath();
            body = x.getRequestBody().readAllBytes();
            auth = x.getRequestHeaders().getFirst("Authorization");
            contentType = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            form(x.getRequestURI().getRawQuery());
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String s) {
            if (s == null) {
                return;
            }
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) {
                    q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
                }
            }
        }

        /** Matches method and path; each "*" segment is captured into a. */
        boolean on(String m, String pattern) {
            String[] ps = pattern.split("/"), s = path.split("/");
            if (!m.contains(method) || ps.length != s.length) {
                return false;
            }
            List<String> got = new ArrayList<>();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].equals("*")) {
                    got.add(s[i]);
                } else if (!ps[i].equals(s[i])) {
                    return false;
                }
            }
            a.clear();
            a.addAll(got);
            return true;
        }

        String p(String k) {
            return q.get(k);
        }

        int i(String k, int d) {
            try {
                return Integer.parseInt(q.get(k));
            } catch (RuntimeException e) {
                return d;
            }
        }

        List<String> list(String k) {
            String v = q.get(k);
            return v == null || v.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(v.split(",")));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void exchange(HttpExchange x) throws IOException {
        Reply rep;
        try {
            Req r = new Req(x);
            synchronized (store) {
                rep = reply(dispatch(r));
            }
        } catch (Fail f) {
            rep = reply(obj("error", List.of(f.detail)), f.status);
        } catch (Exception e) {
            e.printStackTrace();
            rep = reply(obj("error", List.of(obj("code", "500000", "message", String.valueOf(e)))), 500);
        }
        if (rep.location != null) {
            x.getResponseHeaders().set("Location", rep.location);
        }
        x.getResponseHeaders().set("Content-Type", rep.type);
        x.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(rep.body);
        }
        x.close();
    }

    private static Reply reply(Object o) {
        return o instanceof Reply ? (Reply) o : reply(o, 200);
    }

    private static Reply reply(Object json, int status) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply bytes(String type, byte[] b) {
        return new Reply(200, type, b);
    }

    // ---- routing ----

    private Object dispatch(Req r) throws Exception {
        synchronized (faults) {
            for (Object[] f : faults) {
                if ((int) f[2] > 0 && r.path.startsWith((String) f[0])) {
                    f[2] = (int) f[2] - 1;
                    throw new Fail((int) f[1], f[1] + "000");
                }
            }
        }
        // calls open without a token
        if (r.on("GET", "/api/3.0/oauth2/auth")) {
            return signInPage(r.p("redirect_url"), "");
        } else if (r.on("GET", "/api/3.0/oauth2/login")) {
            return signIn(r);
        } else if (r.on("GET", "/api/3.0/oauth2/token")) {
            return token(r);
        } else if (r.on("GET", "/ui/external-process")) {
            return html("<p>Signed in.</p>");
        } else if (r.on("GET", "/guide/appversion.txt")) {
            return bytes("text/plain", String.valueOf(store.minAppVersion).getBytes(StandardCharsets.UTF_8));
        } else if (r.on("GET", "/guide/eventdetection.json")) {
            return obj("minAvailableVersionCode", String.valueOf(store.eventDetectionMinVersion));
        } else if (r.on("GET", "/api/3.0/application")) {
            return obj("apps", List.of(obj("app_id", "pmo", "app_name", store.appName,
                    "service_status", store.appStatus, "app_urls", List.of())));
        } else if (r.on("GET", "/api/3.0/service")) {
            return obj("service_name", store.appName, "description", "", "service_availability",
                    obj("is_available", "available".equals(store.appStatus), "guide_url", base + "/guide/",
                            "configuration", obj("premium", false)));
        } else if (r.on("POST PUT", "/ext/api/1.0/mobile/notification")) {
            Map<String, String> t = new HashMap<>(r.q);
            t.put("method", r.method);
            store.deviceTokens.add(t);
            return obj();
        } else if (r.on("POST", "/upload/*")) {
            return received(r);
        } else if (r.on("GET", "/media/*/*")) {
            Item it = store.items.get(r.a.get(0));
            if (it == null || it.deleted || !it.sig.equals(r.a.get(1)) || it.bytes == null) {
                throw new Fail(404, "404101");
            }
            return r.q.containsKey("aac") && it.aac != null ? bytes("audio/aac", it.aac) : bytes(it.mimeType, it.bytes);
        }
        String token = r.auth == null ? "" : r.auth.substring(r.auth.indexOf(' ') + 1);
        User me = store.users.get(store.tokens.get(token));
        if (me == null) {
            throw new Fail(401, "401000");
        }
        if (r.path.startsWith("/ext/api/1.0/share/")) {
            return share(r, me);
        } else if (r.path.startsWith("/api/3.0/albums")) {
            return albums(r, me);
        } else if (r.path.startsWith("/api/3.0/items") || r.path.startsWith("/api/3.0/digest")
                || r.path.startsWith("/api/3.0/recall")) {
            return items(r, me);
        } else if (r.on("GET", "/api/3.0/user/*")) {
            return ui(user(me, r.a.get(0)), me);
        } else if (r.on("PUT", "/api/3.0/user/me")) {
            me.firstName = r.q.getOrDefault("first_name", me.firstName);
            me.lastName = r.q.getOrDefault("last_name", me.lastName);
            return ui(me, me);
        } else if (r.on("PUT", "/api/3.0/user/me/picture")) {
            byte[] file = multipartFile(r);
            if (Media.decode(file) == null) {
                throw new Fail(400, "400000");
            }
            me.avatar = file;
            me.avatarDate = new Date();
            return obj();
        } else if (r.on("GET", "/api/3.0/user/*/picture/*")) {
            return avatar(user(me, r.a.get(0)), r.a.get(1));
        } else if (r.on("POST", "/api/3.0/application/pmo/abuse")) {
            Map<String, String> report = new HashMap<>(r.q);
            report.put("user_id", me.id);
            store.abuseReports.add(report);
            return obj();
        } else if (r.on("GET", "/ext/api/1.0/pmm/relation/*")) {
            store.pmmRelations.put(r.a.get(0), me.id);
            return obj();
        }
        throw new Fail(404, "404000");
    }

    // ---- sign-in ----

    private Reply html(String inner) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                + inner + "</body></html>";
        return bytes("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String attr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private Reply signInPage(String redirect, String note) {
        return html("<h1>Sign in</h1><p>" + note + "</p><form method=\"get\" action=\"/api/3.0/oauth2/login\">"
                + "<input type=\"hidden\" name=\"redirect_url\" value=\"" + attr(redirect) + "\">"
                + "<label>E-mail <input type=\"email\" name=\"email\" value=\"" + attr(store.testUser.email) + "\"></label>"
                + "<input type=\"submit\" value=\"Sign in\"></form>");
    }

    /** The form's submit: a code for the user, handed to redirect_url with url, redirect_uri and gid. */
    private Reply signIn(Req r) {
        String redirect = r.p("redirect_url");
        User u = r.p("email") == null ? null : store.userByEmail(r.p("email"));
        if (redirect == null || redirect.isEmpty() || u == null) {
            return signInPage(redirect, "Unknown account.");
        }
        String code = Store.secret();
        store.codes.put(code, u.id);
        store.codeRedirects.put(code, redirect);
        Reply rep = new Reply(302, "text/plain", new byte[0]);
        rep.location = redirect + (redirect.contains("?") ? "&" : "?") + "url=" + enc(base) + "&redirect_uri="
                + enc(redirect) + "&oauth_code=" + code + "&gid=" + u.id;
        return rep;
    }

    private Object token(Req r) {
        String code = r.p("oauth_code");
        String userId = code == null ? null : store.codes.remove(code);
        String redirect = code == null ? null : store.codeRedirects.remove(code);
        if (userId == null || !userId.equals(r.p("gid")) || !redirect.equals(r.p("redirect_uri"))) {
            throw new Fail(400, "400000");
        }
        User u = store.users.get(userId);
        return obj("access_token", store.issueToken(u), "token_type", "Bearer", "my_info", ui(u, u));
    }

    // ---- users ----

    private User user(User me, String id) {
        User u = "me".equals(id) ? me : store.users.get(id);
        if (u == null) {
            throw new Fail(404, "404100");
        }
        return u;
    }

    private Map<String, Object> ui(User u, User me) {
        return obj("user_id", u.id, "first_name", u.firstName, "last_name", u.lastName, "country", u.country,
                "language", u.language, "email", u.email, "used_space", store.usedSpace(u), "max_storage", u.maxStorage,
                "avatar_update_date", u.avatarDate, "account_status", u.accountStatus, "account_type", u.accountType,
                "image_content_threshold", String.valueOf(u.imageContentThreshold));
    }

    private Reply avatar(User u, String size) throws IOException {
        BufferedImage img = Media.decode(u.avatar);
        if (img == null) {
            throw new Fail(404, "404101");
        }
        return bytes("image/jpeg", thumb(img, size));
    }

    private static byte[] thumb(BufferedImage img, String size) throws IOException {
        try {
            return Media.thumbnail(img, size);
        } catch (NumberFormatException e) {
            throw new Fail(400, "400000");
        }
    }

    /** The "file" part of a multipart/form-data body. */
    private static byte[] multipartFile(Req r) {
        String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"file\"")) {
                String data = part.substring(head + 4);
                data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
                return data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new Fail(400, "400000");
    }

    // ---- items ----

    private boolean visible(Item it, User me) {
        if (it.ownerId.equals(me.id)) {
            return true;
        }
        for (Album al : store.albums.values()) {
            if (al.items.containsKey(it.id) && al.recipients.containsKey(me.email)) {
                return true;
            }
        }
        for (Collection c : store.collections.values()) {
            if (c.items.containsKey(it.id) && c.participants.containsKey(me.id)) {
                return true;
            }
        }
        return false;
    }

    private Item item(String id, User me, boolean own) {
        Item it = store.items.get(id);
        if (it == null || it.deleted || !(own ? it.ownerId.equals(me.id) : visible(it, me))) {
            throw new Fail(404, "404101");
        }
        return it;
    }

    private List<Item> library(User me, Predicate<Item> keep) {
        List<Item> l = new ArrayList<>();
        for (Item it : store.items.values()) {
            if (it.live() && it.ownerId.equals(me.id) && keep.test(it)) {
                l.add(it);
            }
        }
        return l;
    }

    private List<Item> live(Map<String, Date> ids) {
        List<Item> l = new ArrayList<>();
        for (String id : ids.keySet()) {
            Item it = store.items.get(id);
            if (it != null && it.live()) {
                l.add(it);
            }
        }
        return l;
    }

    private Map<String, Object> li(Item it) {
        Map<String, Object> m = obj("item_id", it.id, "owner_id", it.ownerId, "hash", it.hash,
                "mime_type", it.mimeType, "file_name", it.fileName, "file_size", it.fileSize,
                "recorded_date", it.recorded, "uploaded_date", it.uploaded, "modified_date", it.modified,
                "width", it.width, "height", it.height, "score", it.score, "status", it.status,
                "is_original", it.original, "metadata", obj("title", it.title, "description", it.description,
                        "orientation", it.orientation, "thumbnail_orientation", it.orientation));
        String media = base + "/media/" + it.id + "/" + it.sig;
        if (it.isVideo()) {
            m.putAll(obj("duration", it.duration, "status_three_gp", it.live() ? "completed" : "pending",
                    "url_3gp_video", media));
        }
        if (it.aac != null) {
            m.put("soundphoto", obj("aac", obj("status", "complete", "url", media + "?aac")));
        }
        return m;
    }

    private static Map<String, Object> totals(List<Item> l, String prefix) {
        int videos = 0;
        for (Item it : l) {
            videos += it.isVideo() ? 1 : 0;
        }
        return obj("total_" + prefix + "item_count", l.size(), "total_" + prefix + "image_count", l.size() - videos,
                "total_" + prefix + "video_count", videos);
    }

    /** Sorts by order_by (recorded_date_desc when absent); `added` gives added_date_desc its dates. */
    private static Comparator<Item> order(String orderBy, Map<String, Date> added) {
        Comparator<Item> recorded = Comparator.comparing((Item it) -> it.recorded).reversed();
        Comparator<Item> c;
        if ("digest_score_desc".equals(orderBy)) {
            c = Comparator.comparingDouble((Item it) -> -it.score);
        } else if ("added_date_desc".equals(orderBy) && added != null) {
            c = Comparator.comparing((Item it) -> added.get(it.id)).reversed();
        } else if ("modified_date_desc".equals(orderBy)) {
            c = Comparator.comparing((Item it) -> it.modified).reversed();
        } else if ("created_date_desc".equals(orderBy) || "added_date_desc".equals(orderBy)) {
            c = Comparator.comparing((Item it) -> it.uploaded).reversed();
        } else {
            c = recorded;
        }
        return c.thenComparing(recorded).thenComparing(it -> it.id);
    }

    private static <T> List<T> page(List<T> all, Req r) {
        int from = Math.min(Math.max(0, r.i("index", 0)), all.size());
        int to = Math.min(all.size(), from + Math.max(0, r.i("limit", all.size())));
        return all.subList(from, to);
    }

    /** T + items[LI] for one page; 404101 when there is nothing. */
    private Map<String, Object> itemList(List<Item> all, Req r, Map<String, Date> added) {
        if (all.isEmpty()) {
            throw new Fail(404, "404101");
        }
        all.sort(order(r.p("order_by"), added));
        Map<String, Object> m = totals(all, "");
        List<Object> page = new ArrayList<>();
        for (Item it : page(all, r)) {
            page.add(li(it));
        }
        m.put("items", page);
        return m;
    }

    private static String day(Date d) {
        return Json.date(d).substring(0, 10);
    }

    private Object items(Req r, User me) throws IOException {
        if (r.on("GET", "/api/3.0/items")) {
            return itemList(library(me, it -> true), r, null);
        } else if (r.on("GET", "/api/3.0/items/photos")) {
            return itemList(library(me, it -> !it.isVideo()), r, null);
        } else if (r.on("GET", "/api/3.0/items/videos")) {
            return itemList(library(me, Item::isVideo), r, null);
        } else if (r.on("GET", "/api/3.0/items/cover")) {
            List<Item> l = library(me, it -> true);
            if (l.isEmpty()) {
                throw new Fail(404, "404101");
            }
            l.sort(order("digest_score_desc", null));
            return li(l.get(0));
        } else if (r.on("GET", "/api/3.0/items/updated_items")) {
            return updated(r, me);
        } else if (r.on("GET", "/api/3.0/items/*")) {
            return li(item(r.a.get(0), me, false));
        } else if (r.on("DELETE", "/api/3.0/items")) {
            List<String> done = new ArrayList<>();
            for (String id : r.list("item_ids")) {
                Item it = store.items.get(id);
                if (it != null && !it.deleted && it.ownerId.equals(me.id)) {
                    delete(it);
                    done.add(id);
                }
            }
            return obj("deleted_item_ids", done);
        } else if (r.on("POST", "/api/3.0/items")) {
            return uploadSlot(r, me, null);
        } else if (r.on("POST", "/api/3.0/items/*")) {
            return uploadSlot(r, me, item(r.a.get(0), me, true));
        } else if (r.on("PUT", "/api/3.0/items/*/metadata")) {
            Item it = item(r.a.get(0), me, true);
            it.title = r.q.getOrDefault("title", it.title);
            it.description = r.q.getOrDefault("description", it.description);
            it.orientation = r.i("orientation", it.orientation);
            it.modified = new Date();
            return li(it);
        } else if (r.on("GET", "/api/3.0/items/*/picture/*")) {
            Item it = item(r.a.get(0), me, false);
            BufferedImage img = it.isVideo() ? Media.frame(it.width, it.height) : Media.decode(it.bytes);
            return bytes("image/jpeg", thumb(img, r.a.get(1)));
        } else if (r.on("GET", "/api/3.0/items/*/source")) {
            Item it = item(r.a.get(0), me, false);
            return bytes(it.mimeType, it.bytes);
        } else if (r.on("GET", "/api/3.0/items/*/sounds/aac")) {
            Item it = item(r.a.get(0), me, false);
            if (it.aac == null) {
                throw new Fail(404, "404101");
            }
            return bytes("audio/aac", it.aac);
        } else if (r.on("POST", "/api/3.0/items/*/resource")) {
            Item it = item(r.a.get(0), me, true);
            String slot = Store.secret();
            store.uploads.put(slot, it.id + "#aac");
            return obj("upload_url", base + "/upload/" + slot, "resource_type", "aac");
        } else if (r.on("GET", "/api/3.0/digest/date/*")) {
            return digests(r, me);
        } else if (r.on("GET", "/api/3.0/recall")) {
            return recall(r, me);
        }
        throw new Fail(404, "404000");
    }

    private void delete(Item it) {
        it.deleted = true;
        it.modified = new Date();
        for (Album al : store.albums.values()) {
            al.items.remove(it.id);
        }
        for (Collection c : store.collections.values()) {
            c.items.remove(it.id);
        }
    }

    /** Step 1 of an upload (or a manual duplicate's overwrite): an upload URL for the item. */
    private Object uploadSlot(Req r, User me, Item dup) {
        String hash = r.p("hash");
        long size = Long.parseLong(r.q.getOrDefault("file_size", "0"));
        Item it = dup;
        if (dup == null) {
            if ("true".equals(r.p("server_busy_check")) && store.busyWaitMillis > 0) {
                throw new Fail(403, "403200", "wait_time", store.busyWaitMillis);
            }
            for (Item o : store.items.values()) {
                if (!o.deleted && o.ownerId.equals(me.id) && o.hash.equals(hash)) {
                    if (o.live()) {
                        throw new Fail(400, "400300", "item_id", o.id);
                    }
                    it = o;
                }
            }
        }
        if (store.usedSpace(me) - (it == null ? 0 : it.fileSize) + size > me.maxStorage) {
            throw new Fail(400, "400200");
        }
        if (it == null) {
            it = new Item();
            it.id = store.newId("i");
            it.ownerId = me.id;
            store.items.put(it.id, it);
        }
        it.hash = hash;
        it.fileName = r.p("file_name");
        it.mimeType = r.p("mime_type");
        it.fileSize = size;
        it.original = !"false".equals(r.p("is_original"));
        it.title = r.q.getOrDefault("title", it.title);
        it.description = r.q.getOrDefault("description", it.description);
        Date rec = r.p("recorded_date") == null ? null : Json.parseDate(r.p("recorded_date"));
        it.recorded = rec != null ? rec : it.recorded != null ? it.recorded : new Date();
        String slot = Store.secret();
        store.uploads.put(slot, it.id);
        return obj("upload_url", base + "/upload/" + slot, "item_id", it.id);
    }

    /** Step 2: the raw bytes at the upload URL complete the item (or add its sound resource). */
    private Object received(Req r) {
        String target = store.uploads.remove(r.a.get(0));
        Item it = target == null ? null : store.items.get(target.replace("#aac", ""));
        if (it == null || it.deleted) {
            throw new Fail(404, "404101");
        }
        if (target.endsWith("#aac")) {
            it.aac = r.body;
            it.modified = new Date();
        } else {
            store.complete(it, r.body);
        }
        return obj("item_id", it.id);
    }

    private Object updated(Req r, User me) {
        Date since = null, until = new Date();
        if (r.p("updated_since") != null) {
            since = Json.parseDate(r.p("updated_since"));
            if (since == null) {
                throw new Fail(400, "400000");
            }
        }
        if (r.p("updated_until") != null) {
            until = Json.parseDate(r.p("updated_until"));
            if (until == null) {
                throw new Fail(400, "400000");
            }
        }
        Date last = null;
        List<Item> hits = new ArrayList<>();
        for (Item it : store.items.values()) {
            if (it.ownerId.equals(me.id) && (it.live() || it.deleted) && !it.modified.after(until)) {
                last = last == null || it.modified.after(last) ? it.modified : last;
                if (since == null ? !it.deleted : it.modified.after(since)) {
                    hits.add(it);
                }
            }
        }
        if (last == null) {
            throw new Fail(404, "404101");
        }
        hits.sort(Comparator.comparing((Item it) -> it.modified).reversed().thenComparing(it -> it.id));
        Map<String, Object> m = totals(hits, "updated_");
        m.put("last_updated_date", Json.date(last));
        List<Object> page = new ArrayList<>();
        for (Item it : page(hits, r)) {
            Map<String, Object> one = li(it);
            one.put("is_deleted", it.deleted);
            page.add(one);
        }
        m.put("updated_items", page);
        return m;
    }

    /** Digests per month ("yyyy-MM") or day ("yyyy-MM-dd"), newest first, from {date} back to until. */
    private Object digests(Req r, User me) {
        String from = r.a.get(0), until = r.q.getOrDefault("until", "");
        TreeMap<String, List<Item>> groups = new TreeMap<>(Collections.reverseOrder());
        for (Item it : library(me, it -> true)) {
            String key = day(it.recorded).substring(0, from.length());
            if (key.compareTo(from) <= 0 && key.compareTo(until) >= 0) {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(it);
            }
        }
        if (groups.isEmpty()) {
            throw new Fail(404, "404101");
        }
        int perDigest = "true".equals(r.p("detail")) ? r.i("digest_item_count", 0) : 0;
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Item>> e : groups.entrySet()) {
            if (out.size() == r.i("digest_count", Integer.MAX_VALUE)) {
                break;
            }
            List<Item> l = e.getValue();
            Map<String, Object> d = obj("digest_id", e.getKey());
            d.putAll(totals(l, ""));
            l.sort(order("digest_score_desc", null));
            List<Object> best = new ArrayList<>();
            for (Item it : l.subList(0, Math.min(perDigest, l.size()))) {
                best.add(li(it));
            }
            d.put("digest_items", best);
            out.add(d);
        }
        return obj("digests", out);
    }

    private static final String[] RECALL = {"%d year(s) ago today", "A month ago today", "This month in past years",
        "This weekday in past weeks", "Last week", "Last month", "Picked from your library"};

    /** The first recall type (0-6) that the library fills around key_date; the best items by score. */
    private Object recall(Req r, User me) {
        LocalDate key = LocalDate.parse(r.q.getOrDefault("key_date", LocalDate.now().toString()));
        List<Item> all = library(me, it -> true);
        if (all.isEmpty()) {
            throw new Fail(404, "404101");
        }
        List<Predicate<LocalDate>> types = List.of(
            d -> d.getYear() < key.getYear() && d.getMonth() == key.getMonth() && d.getDayOfMonth() == key.getDayOfMonth(),
            d -> d.equals(key.minusMonths(1)),
            d -> d.getYear() < key.getYear() && d.getMonth() == key.getMonth(),
            d -> d.isBefore(key) && d.isAfter(key.minusWeeks(9)) && d.getDayOfWeek() == key.getDayOfWeek(),
            d -> d.isBefore(key) && !d.isBefore(key.minusDays(7)),
            d -> d.withDayOfMonth(1).equals(key.minusMonths(1).withDayOfMonth(1)),
            d -> true);
        for (int type = 0; type < types.size(); type++) {
            List<Item> hits = new ArrayList<>();
            for (Item it : all) {
                if (types.get(type).test(LocalDate.parse(day(it.recorded)))) {
                    hits.add(it);
                }
            }
            if (!hits.isEmpty()) {
                if (type == 6) {
                    Collections.shuffle(hits, new Random(key.toEpochDay()));
                } else {
                    hits.sort(order("digest_score_desc", null));
                }
                List<Object> l = new ArrayList<>();
                for (Item it : hits.subList(0, Math.min(hits.size(), r.i("best_item_count", 30)))) {
                    l.add(li(it));
                }
                int years = key.getYear() - LocalDate.parse(day(hits.get(0).recorded)).getYear();
                return obj("recall_type", type, "recall_type_description", String.format(RECALL[type], years), "items", l);
            }
        }
        throw new Fail(404, "404101");
    }

    // ---- albums ----

    private Album album(String id, User me, boolean own) {
        Album al = store.albums.get(id);
        if (al == null || !(al.ownerId.equals(me.id) || !own && al.recipients.containsKey(me.email))) {
            throw new Fail(404, "404102");
        }
        return al;
    }

    private Map<String, Object> ai(Album al, User me) {
        Map<String, Object> m = obj("album_id", al.id, "owner_id", al.ownerId, "album_name", al.name,
                "description", al.description);
        m.putAll(totals(live(al.items), ""));
        m.putAll(obj("total_recipient_count", al.recipients.size(), "created_date", al.created,
                "modified_date", al.modified, "shared_date", al.recipients.get(me.email)));
        return m;
    }

    private List<Album> albumsOf(User me, boolean own) {
        List<Album> l = new ArrayList<>();
        for (Album al : store.albums.values()) {
            if (own ? al.ownerId.equals(me.id) : al.recipients.containsKey(me.email)) {
                l.add(al);
            }
        }
        return l;
    }

    /** The cover: the last added item that still lives. */
    private Item cover(Map<String, Date> ids) {
        List<Item> l = live(ids);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    private Object albums(Req r, User me) throws IOException {
        if (r.on("GET", "/api/3.0/albums/personal") || r.on("GET", "/api/3.0/albums/friends")) {
            boolean own = r.path.endsWith("personal");
            List<Album> l = albumsOf(me, own);
            if (l.isEmpty()) {
                throw new Fail(404, "404102");
            }
            boolean byModified = "modified_date_desc".equals(r.p("order_by"));
            l.sort(Comparator.comparing((Album al) -> own ? byModified ? al.modified : al.created
                    : al.recipients.get(me.email)).reversed());
            List<Object> page = new ArrayList<>();
            for (Album al : page(l, r)) {
                page.add(ai(al, me));
            }
            return obj("total_user_album_count", l.size(), "albums", page);
        } else if (r.on("GET", "/api/3.0/albums/*/items/picture_item") && r.a.get(0).endsWith("_cover")) {
            List<Album> l = albumsOf(me, r.a.get(0).equals("personal_cover"));
            if (l.isEmpty()) {
                throw new Fail(404, "404102");
            }
            l.sort(Comparator.comparing((Album al) -> al.modified).reversed());
            Item c = cover(l.get(0).items);
            if (c == null) {
                throw new Fail(404, "404111");
            }
            return li(c);
        } else if (r.on("GET", "/api/3.0/albums/date/*/items")) {
            String date = r.a.get(0);
            return itemList(library(me, it -> day(it.recorded).startsWith(date)), r, null);
        } else if (r.on("POST", "/api/3.0/albums")) {
            Album al = new Album();
            al.id = store.newId("a");
            al.ownerId = me.id;
            al.name = r.q.getOrDefault("album_name", "");
            al.description = r.q.getOrDefault("description", "");
            for (String id : r.list("item_ids")) {
                al.items.put(item(id, me, false).id, new Date());
            }
            store.albums.put(al.id, al);
            return obj("album_id", al.id);
        } else if (r.on("GET", "/api/3.0/albums/*")) {
            return ai(album(r.a.get(0), me, false), me);
        } else if (r.on("PUT", "/api/3.0/albums/*")) {
            Album al = album(r.a.get(0), me, true);
            al.name = r.q.getOrDefault("album_name", al.name);
            al.description = r.q.getOrDefault("description", al.description);
            al.modified = new Date();
            return ai(al, me);
        } else if (r.on("DELETE", "/api/3.0/albums/*")) {
            Album al = album(r.a.get(0), me, false);
            if (!al.ownerId.equals(me.id)) {
                // A recipient deleting a friend's album leaves it (the app sends the same request).
                al.recipients.remove(me.email);
                return obj("deleted_album_id", al.id);
            }
            if ("true".equals(r.p("delete_permanently"))) {
                for (Item it : live(al.items)) {
                    if (it.ownerId.equals(me.id)) {
                        delete(it);
                    }
                }
            }
            store.albums.remove(al.id);
            return obj("deleted_album_id", al.id);
        } else if (r.on("GET", "/api/3.0/albums/*/items")) {
            Album al = album(r.a.get(0), me, false);
            return itemList(live(al.items), r, al.items);
        } else if (r.on("POST DELETE", "/api/3.0/albums/*/items")) {
            Album al = album(r.a.get(0), me, true);
            boolean add = r.method.equals("POST");
            List<String> done = new ArrayList<>();
            for (String id : r.list("item_ids")) {
                if (add ? al.items.put(item(id, me, false).id, new Date()) == null : al.items.remove(id) != null) {
                    done.add(id);
                }
            }
            al.modified = new Date();
            return obj(add ? "added_item_ids" : "deleted_item_ids", done);
        } else if (r.on("GET", "/api/3.0/albums/*/items/picture_item")) {
            Item c = cover(album(r.a.get(0), me, false).items);
            if (c == null) {
                throw new Fail(404, "404111");
            }
            return li(c);
        } else if (r.on("GET", "/api/3.0/albums/*/picture/*")) {
            Item c = cover(album(r.a.get(0), me, false).items);
            if (c == null) {
                throw new Fail(404, "404111");
            }
            return bytes("image/jpeg", thumb(c.isVideo() ? Media.frame(c.width, c.height) : Media.decode(c.bytes), r.a.get(1)));
        } else if (r.on("GET", "/api/3.0/albums/*/recipients")) {
            Album al = album(r.a.get(0), me, false);
            if (al.recipients.isEmpty()) {
                throw new Fail(404, "404100");
            }
            List<Object> l = new ArrayList<>();
            for (String email : page(new ArrayList<>(al.recipients.keySet()), r)) {
                User u = store.userByEmail(email);
                l.add(u == null ? obj("recipient_email", email)
                        : obj("user_id", u.id, "recipient_email", email, "first_name", u.firstName, "last_name", u.lastName));
            }
            return obj("total_recipient_count", al.recipients.size(), "recipients", l);
        } else if (r.on("POST PUT DELETE", "/api/3.0/albums/*/recipients")) {
            Album al = album(r.a.get(0), me, true);
            List<String> want = r.list("recipients"), added = new ArrayList<>(), deleted = new ArrayList<>();
            for (String email : new ArrayList<>(al.recipients.keySet())) {
                if (r.method.equals("PUT") && !want.contains(email) || r.method.equals("DELETE") && want.contains(email)) {
                    al.recipients.remove(email);
                    deleted.add(email);
                }
            }
            for (String email : r.method.equals("DELETE") ? List.<String>of() : want) {
                if (al.recipients.putIfAbsent(email, new Date()) == null) {
                    added.add(email);
                }
            }
            al.modified = new Date();
            return obj("added_recipients", added, "deleted_recipients", deleted);
        }
        throw new Fail(404, "404000");
    }

    // ---- shared collections ----

    private Collection collection(String id, User me) {
        Collection c = store.collections.get(id);
        if (c == null || !c.participants.containsKey(me.id)) {
            throw new Fail(404, "404113");
        }
        return c;
    }

    private Map<String, Object> sc(Collection c, User me) {
        Participant p = c.participants.get(me.id);
        Item cover = c.coverItemId != null && c.items.containsKey(c.coverItemId) ? store.items.get(c.coverItemId) : cover(c.items);
        Map<String, Object> m = obj("openalbum_id", c.id, "owner_id", c.ownerId, "album_name", c.name,
                "description", c.description, "created_date", c.created, "joined_date", p == null ? null : p.joined,
                "modified_date", c.modified, "participant_count", c.participants.size());
        m.putAll(totals(live(c.items), ""));
        m.putAll(obj("cover_item_id", cover == null ? null : cover.id, "status_share", p == null ? "none" : p.type));
        return m;
    }

    private List<Collection> collectionsOf(User me, boolean own) {
        List<Collection> l = new ArrayList<>();
        for (Collection c : store.collections.values()) {
            if (c.participants.containsKey(me.id) && own == c.ownerId.equals(me.id)) {
                l.add(c);
            }
        }
        return l;
    }

    private Object share(Req r, User me) throws IOException {
        String p = "/ext/api/1.0/share";
        if (r.on("GET", p + "/albums/personal") || r.on("GET", p + "/albums/friends")) {
            List<Collection> l = collectionsOf(me, r.path.endsWith("personal"));
            if (l.isEmpty()) {
                throw new Fail(404, "404113");
            }
            String by = String.valueOf(r.p("order_by"));
            l.sort(Comparator.comparing((Collection c) -> by.startsWith("modified") ? c.modified
                    : by.startsWith("joined") ? c.participants.get(me.id).joined : c.created).reversed());
            List<Object> page = new ArrayList<>();
            for (Collection c : page(l, r)) {
                page.add(sc(c, me));
            }
            return obj("total_openalbum_count", l.size(), "openalbums", page);
        } else if (r.on("GET", p + "/albums/*/items/picture_item") && r.a.get(0).endsWith("_cover")) {
            List<Collection> l = collectionsOf(me, r.a.get(0).equals("personal_cover"));
            if (l.isEmpty()) {
                throw new Fail(404, "404113");
            }
            l.sort(Comparator.comparing((Collection c) -> c.modified).reversed());
            Object id = sc(l.get(0), me).get("cover_item_id");
            if (id == null) {
                throw new Fail(404, "404101");
            }
            return li(store.items.get(id));
        } else if (r.on("POST", p + "/albums")) {
            if (collectionsOf(me, true).size() >= store.maxCollections) {
                throw new Fail(400, "400200");
            }
            return obj("openalbum_id", store.addCollection(me, r.q.getOrDefault("album_name", ""),
                    r.q.getOrDefault("description", "")).id);
        } else if (r.on("GET", p + "/albums/*")) {
            return sc(collection(r.a.get(0), me), me);
        } else if (r.on("PUT DELETE", p + "/albums/*")) {
            Collection c = collection(r.a.get(0), me);
            if (!c.ownerId.equals(me.id)) {
                throw new Fail(403, "403000");
            }
            if (r.method.equals("DELETE")) {
                store.collections.remove(c.id);
                return obj("deleted_openalbum_id", c.id);
            }
            String cover = r.p("cover_item_id");
            if (cover != null && !c.items.containsKey(cover)) {
                throw new Fail(400, "400000");
            }
            c.name = r.q.getOrDefault("album_name", c.name);
            c.description = r.q.getOrDefault("description", c.description);
            c.coverItemId = cover != null ? cover : c.coverItemId;
            c.modified = new Date();
            return sc(c, me);
        } else if (r.on("GET", p + "/albums/*/picture/*")) {
            Collection c = collection(r.a.get(0), me);
            if ("true".equals(r.p("by_url"))) {
                return obj("location", base + r.path);
            }
            Object id = sc(c, me).get("cover_item_id");
            Item it = id == null ? null : store.items.get(id);
            if (it == null) {
                throw new Fail(404, "404101");
            }
            return bytes("image/jpeg", thumb(it.isVideo() ? Media.frame(it.width, it.height) : Media.decode(it.bytes), r.a.get(1)));
        } else if (r.on("GET", p + "/albums/*/items")) {
            Collection c = collection(r.a.get(0), me);
            return itemList(live(c.items), r, c.items);
        } else if (r.on("POST", p + "/albums/*/items")) {
            Collection c = collection(r.a.get(0), me);
            List<String> ids = r.list("item_ids"), added = new ArrayList<>();
            if (live(c.items).size() + ids.size() > store.maxCollectionItems) {
                throw new Fail(400, "400200");
            }
            for (String id : ids) {
                if (c.items.putIfAbsent(item(id, me, false).id, new Date()) == null) {
                    added.add(id);
                }
            }
            c.modified = new Date();
            return obj("added_item_ids", added);
        } else if (r.on("DELETE", p + "/albums/*/items")) {
            Collection c = collection(r.a.get(0), me);
            List<String> done = new ArrayList<>();
            for (String id : r.list("item_ids")) {
                Item it = store.items.get(id);
                if (it != null && c.items.containsKey(id) && (it.ownerId.equals(me.id) || c.ownerId.equals(me.id))) {
                    c.items.remove(id);
                    done.add(id);
                }
            }
            c.modified = new Date();
            return obj("deleted_item_ids", done);
        } else if (r.on("POST", p + "/albums/*/recipients")) {
            Collection c = collection(r.a.get(0), me);
            List<String> emails = r.list("emails");
            if (c.participants.size() + c.invitedEmails.size() + Math.max(1, emails.size()) > store.maxInvitations) {
                throw new Fail(400, "400201");
            }
            List<Object> out = new ArrayList<>();
            for (String email : emails.isEmpty() ? Collections.singletonList((String) null) : emails) {
                String t = Store.secret();
                c.invitations.put(t, me.id);
                if (email != null) {
                    c.invitedEmails.add(email);
                }
                out.add(obj("location", base + "/s/" + c.id + "?token=" + t, "email", email));
            }
            return obj("recipients", out);
        } else if (r.on("GET", p + "/albums/*/participants")) {
            Collection c = collection(r.a.get(0), me);
            List<Object> l = new ArrayList<>();
            for (Participant pa : c.participants.values()) {
                User u = store.users.get(pa.userId);
                l.add(obj("user_id", u.id, "participant_type", pa.type, "first_name", u.firstName,
                        "last_name", u.lastName, "modified_date", pa.modified, "joined_date", pa.joined));
            }
            return obj("total_participant_count", l.size(), "participants", l);
        } else if (r.on("POST", p + "/albums/*/participants")) {
            Collection c = store.collections.get(r.a.get(0));
            String inviter = c == null || r.p("token") == null ? null : c.invitations.get(r.p("token"));
            if (inviter == null) {
                throw new Fail(404, "404113");
            }
            if (!c.participants.containsKey(me.id)) {
                store.join(c, me, inviter);
                c.invitedEmails.remove(me.email);
            }
            return obj("added_participants", me.id);
        } else if (r.on("DELETE", p + "/albums/*/participants")) {
            Collection c = collection(r.a.get(0), me);
            List<String> ids = r.list("user_ids");
            if (ids.isEmpty() ? c.ownerId.equals(me.id) : !c.ownerId.equals(me.id) || ids.contains(c.ownerId)) {
                throw new Fail(403, "403000");
            }
            for (String id : ids.isEmpty() ? List.of(me.id) : ids) {
                c.participants.remove(id);
            }
            c.modified = new Date();
            return obj();
        } else if (r.on("GET", p + "/user/guestuser_relations")) {
            Collection c = collection(r.p("openalbum_id"), me);
            List<Object> l = new ArrayList<>();
            for (String id : r.list("user_ids")) {
                List<String> guests = new ArrayList<>();
                for (Participant pa : c.participants.values()) {
                    if ("guest".equals(pa.type) && id.equals(pa.invitedBy)) {
                        guests.add(pa.userId);
                    }
                }
                l.add(obj("user_id", id, "guest_user_ids", guests));
            }
            return obj("user_ids", l);
        } else if (r.on("GET", p + "/user/*/picture/*")) {
            return avatar(user(me, r.a.get(0)), r.a.get(1));
        }
        throw new Fail(404, "404000");
    }
}
