/*
 * Checks that BadgeUtil writes badge counts to the launcher's badge provider on Sony devices and
 * stores the shown count in PreferenceStore. A nested ContentProvider keeps every inserted row in
 * a static list; @Before empties that list and sets the manufacturer. Tests register the provider
 * under the launcher's authority only where the launcher should offer it.
 */
package com.draratro.pmo.pmoa.util.Badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/** The launcher badge: set and cleared through the launcher's badge provider on Sony devices. */
public class BadgeUtilTest extends StandInBase {

    /** The launcher's badge provider, as a launcher that offers it would answer. */
    public static class LauncherBadgeProvider extends ContentProvider {
        static final List<ContentValues> rows = new CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Keeps the row and answers the given uri with the new row count appended, for example /1
         * for the first row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return Uri.withAppendedPath(uri, String.valueOf(rows.size())); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void sonyDeviceWithBadgeLauncher() {
        LauncherBadgeProvider.rows.clear();
        ShadowBuild.setManufacturer("Sony");
    }

    @Test
    public void launchClearsTheBadge() {
        // Registered before launch, so the clear made at start finds the provider.
        Robolectric.setupContentProvider(LauncherBadgeProvider.class, "com.sonymobile.home.resourceprovider");
        host.launch();

        assertTrue(waitFor(() -> !LauncherBadgeProvider.rows.isEmpty(), 15000));
        ContentValues row = LauncherBadgeProvider.rows.get(0);
        assertEquals(0, (int) row.getAsInteger("badge_count"));
        assertEquals(app.getPackageName(), row.getAsString("package_name"));
        assertEquals(StartupActivity.class.getName(), row.getAsString("activity_name"));
    }

    @Test
    public void countIsKeptOnlyWhereTheLauncherTookIt() {
        // No badge provider: the count falls back to 0.
        BadgeUtil.showHomeBadge(2, app);
        assertEquals(0, PreferenceStore.getShownBadgeCount(app));

        Robolectric.setupContentProvider(LauncherBadgeProvider.class, "com.sonymobile.home.resourceprovider");
        BadgeUtil.showHomeBadge(3, app);
        assertEquals(3, PreferenceStore.getShownBadgeCount(app));
        // The count is stored at once, but the row is waited for, because the insert may come
        // later.
        assertTrue(waitFor(() -> LauncherBadgeProvider.rows.size() == 1, 15000));
        assertEquals(3, (int) LauncherBadgeProvider.rows.get(0).getAsInteger("badge_count"));

        // A negative count is refused and stored as 0; another maker's device is left alone.
        BadgeUtil.showHomeBadge(-1, app);
        assertEquals(0, PreferenceStore.getShownBadgeCount(app));
        ShadowBuild.setManufacturer("OtherMaker");
        BadgeUtil.showHomeBadge(4, app);
        assertEquals(0, PreferenceStore.getShownBadgeCount(app));
        // Still one row after the call with -1 and the call on another maker's device, so neither
        // call reached the provider.
        assertEquals(1, LauncherBadgeProvider.rows.size());
    }
}
