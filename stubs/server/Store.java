/*
 * Stand-in for the data of the app's web API service: the in-memory store behind StandInServer.
 * It holds what the app sends (users, library items with their bytes, albums and recipients,
 * shared collections with items, participants and invitations, upload slots, device tokens, abuse
 * reports) plus a small seed built in code. Tests seed and inspect it through its public fields;
 * lock on the store while touching them from a test.
 */
package server;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    public static final class User {
        public String id, firstName, lastName, email, country = "US", language = "en";
        public String accountType = "normal", accountStatus = "active";
        public long maxStorage = 5L << 30;
        public int imageContentThreshold = 10 << 20;
        public byte[] avatar;
        public Date avatarDate;
    }

    public static final class Item {
        public String id, ownerId, hash, mimeType, fileName, title = "", description = "";
        public String status = "pending", sig = secret();
        public long fileSize;
        public int width, height, orientation = 1, duration;
        public double score;
        public boolean original = true, deleted;
        public Date recorded, uploaded, modified;
        public byte[] bytes, aac;

        public boolean isVideo() {
            return mimeType != null && mimeType.startsWith("video/");
        }

        public boolean live() {
            return !deleted && "complete".equals(status);
        }
    }

    public static final class Album {
        public String id, ownerId, name = "", description = "";
        public Date created = new Date(), modified = created;
        /** item id -> date added, in the order added */
        public final Map<String, Date> items = new LinkedHashMap<>();
        /** recipient e-mail -> date shared */
        public final Map<String, Date> recipients = new LinkedHashMap<>();
    }

    public static final class Participant {
        public String userId, type, invitedBy;
        public Date joined = new Date(), modified = joined;
    }

    public static final class Collection {
        public String id, ownerId, name = "", description = "", coverItemId;
        public Date created = new Date(), modified = created;
        public final Map<String, Date> items = new LinkedHashMap<>();
        public final Map<String, Participant> participants = new LinkedHashMap<>();
        /** invitation token -> id of the user who asked for it */
        public final Map<String, String> invitations = new HashMap<>();
        public final List<String> invitedEmails = new ArrayList<>();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Item> items = new LinkedHashMap<>();
    public final Map<String, Album> albums = new LinkedHashMap<>();
    public final Map<String, Collection> collections = new LinkedHashMap<>();
    /** oauth_code -> user id, and the redirect_uri it was given for */
    public final Map<String, String> codes = new HashMap<>(), codeRedirects = new HashMap<>();
    /** access token -> user id */
    public final Map<String, String> tokens = new HashMap<>();
    /** upload slot -> item id ("#aac" appended for a sound resource) */
    public final Map<String, String> uploads = new HashMap<>();
    public final List<Map<String, String>> deviceTokens = new ArrayList<>(), abuseReports = new ArrayList<>();
    public final Map<String, String> pmmRelations = new HashMap<>();

    /** The service's name as the app checks it; the start and the tests set it. */
    public String appName = "", appStatus = "available";
    public int minAppVersion = 1, eventDetectionMinVersion = 1;
    /** >0: uploads that ask for a busy check are told to wait this many milliseconds. */
    public long busyWaitMillis;
    public int maxCollections = 100, maxCollectionItems = 1000, maxInvitations = 100;
    public User testUser;
    private int seq;

    static String secret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    synchronized String newId(String prefix) {
        return prefix + (++seq);
    }

    /** Empties the store and lays the seed: the test user with three pictures, three other users, a friend's album shared with the test user and a friend's collection that the test user and a guest joined. */
    public synchronized void reset() {
        users.clear();
        items.clear();
        albums.clear();
        collections.clear();
        codes.clear();
        codeRedirects.clear();
        tokens.clear();
        uploads.clear();
        deviceTokens.clear();
        abuseReports.clear();
        pmmRelations.clear();
        busyWaitMillis = 0;
        maxCollections = 100;
        maxCollectionItems = 1000;
        maxInvitations = 100;
        testUser = addUser("Test", "User", "test.user@example.com");
        User friend = addUser("Alice", "Friend", "alice@example.com");
        User guest = addUser("Guest", "_", "guest@example.com");
        guest.accountType = "guest";
        addUser("Bob", "Recipient", "bob@example.com");
        long day = 86400000L, now = System.currentTimeMillis();
        addItem(testUser, "sample1.jpg", Media.sample(640, 480, 0x2060c0, 0xe0a040), new Date(now - 365 * day));
        addItem(testUser, "sample2.jpg", Media.sample(480, 640, 0x40a040, 0x202020), new Date(now - 31 * day));
        addItem(testUser, "sample3.jpg", Media.sample(640, 360, 0xc04040, 0xf0f0f0), new Date(now - 2 * day));
        Item f1 = addItem(friend, "friend1.jpg", Media.sample(400, 300, 0x8040c0, 0x40c0c0), new Date(now - 10 * day));
        Album album = new Album();
        album.id = newId("a");
        album.ownerId = friend.id;
        album.name = "Trip";
        album.items.put(f1.id, new Date());
        album.recipients.put(testUser.email, new Date());
        albums.put(album.id, album);
        Collection c = addCollection(friend, "Party", "Shared party photos");
        c.items.put(f1.id, new Date());
        join(c, testUser, friend.id);
        join(c, guest, friend.id);
    }

    public synchronized User addUser(String first, String last, String email) {
        User u = new User();
        u.id = newId("u");
        u.firstName = first;
        u.lastName = last;
        u.email = email;
        users.put(u.id, u);
        return u;
    }

    /** A complete library item made from the given bytes, as an upload would leave it. */
    public synchronized Item addItem(User owner, String fileName, byte[] bytes, Date recorded) {
        Item it = new Item();
        it.id = newId("i");
        it.ownerId = owner.id;
        it.fileName = fileName;
        it.mimeType = fileName.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        it.hash = "seed-" + it.id;
        it.recorded = recorded;
        items.put(it.id, it);
        complete(it, bytes);
        return it;
    }

    public synchronized Collection addCollection(User owner, String name, String description) {
        Collection c = new Collection();
        c.id = newId("c");
        c.ownerId = owner.id;
        c.name = name;
        c.description = description;
        collections.put(c.id, c);
        join(c, owner, null);
        return c;
    }

    /** Adds a participant: the owner is the host, guest accounts are guests, others members. */
    public synchronized Participant join(Collection c, User u, String invitedBy) {
        Participant p = new Participant();
        p.userId = u.id;
        p.type = u.id.equals(c.ownerId) ? "host" : "guest".equals(u.accountType) ? "guest" : "member";
        p.invitedBy = invitedBy;
        c.participants.put(u.id, p);
        c.modified = p.joined;
        return p;
    }

    /** Takes an upload's bytes: size, dimensions, duration and score come from them. */
    synchronized void complete(Item it, byte[] bytes) {
        it.bytes = bytes;
        it.fileSize = bytes.length;
        it.uploaded = new Date();
        it.modified = it.uploaded;
        if (it.isVideo()) {
            int[] v = Media.probeVideo(bytes);
            it.width = v[0] > 0 ? v[0] : 640;
            it.height = v[1] > 0 ? v[1] : 480;
            it.duration = v[2];
            it.score = 0.5;
            it.status = "complete";
        } else {
            BufferedImage img = Media.decode(bytes);
            it.status = img == null ? "fail" : "complete";
            if (img != null) {
                it.width = img.getWidth();
                it.height = img.getHeight();
                it.score = Media.score(img);
            }
        }
    }

    public synchronized long usedSpace(User u) {
        long used = 0;
        for (Item it : items.values()) {
            if (!it.deleted && u.id.equals(it.ownerId)) {
                used += it.fileSize;
            }
        }
        return used;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** A token for the user without the sign-in page (tests that start signed in). */
    public synchronized String issueToken(User u) {
        String t = secret();
        tokens.put(t, u.id);
        return t;
    }
}
