/*
 * Sets or clears the app's launcher icon badge count on devices where DeviceUtil.isSonyDevice is
 * true, and does nothing on other devices. Both public entry points go through
 * updateBadgeForSonyDevice. Before KitKat it sends a permission-guarded broadcast; on KitKat and
 * later it inserts a row through BadgeProviderContract with an AsyncQueryHandler. After each
 * attempt the count is written to PreferenceStore: the requested value if no step threw, otherwise
 * 0.
 */
package com.draratro.pmo.pmoa.util.Badge;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.sonymobile.home.resourceprovider.BadgeProviderContract;

/**
 * Utility for showing/hiding Badge icon
 */
public class BadgeUtil {
    private static final String INTENT_ACTION_SONYERICSSON_HOME_BADGE = "com.sonyericsson.home.action.UPDATE_BADGE";
    private static final String INTENT_EXTRA_SONYERICSSON_HOME_BADGE_PACKAGE_NAME = "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
    private static final String INTENT_EXTRA_SONYERICSSON_HOME_BADGE_ACTIVITY_NAME = "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
    private static final String INTENT_EXTRA_SONYERICSSON_HOME_BADGE_MESSAGE = "com.sonyericsson.home.intent.extra.badge.MESSAGE";
    private static final String INTENT_EXTRA_SONYERICSSON_HOME_BADGE_SHOW_MESSAGE = "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE";
    private static final String BROADCAST_PERMISSION_SONYERICSSON_HOME_BADGE = "com.sonyericsson.home.permission.RECEIVE_BADGE";

    private static final String TAG = BadgeUtil.class.getSimpleName();

    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private BadgeUtil() {
    }

    /**
     * Receives the result of the asynchronous badge insert and only logs it, so callers of this
     * class never learn whether the insert worked.
     */
    private static class CustomAsyncQueryHandler extends AsyncQueryHandler {

        private CustomAsyncQueryHandler(@NonNull final ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            // A null result Uri from the insert counts as failure.
            if (uri != null) {
                PmoLog.v(TAG, "update badge SUCCESS.");
            } else {
                PmoLog.e(TAG, "update badge FAIL.");
            }
        }
    }

    /**
     * Show badge icon
     *
     * @param shownBadgeCount badge count to show
     * @param context context
     */
    public static void showHomeBadge(int shownBadgeCount, @NonNull final Context context) {
        updateBadgeForSonyDevice(shownBadgeCount, context);
    }

    /**
     * Hide badge icon
     *
     * @param context context
     */
    public static void disableHomeBadge(@NonNull final Context context) {
        // A count of 0 hides the badge: the broadcast path sends SHOW_MESSAGE false, and the
        // provider path stores badge_count 0.
        updateBadgeForSonyDevice(0, context);
    }

    /**
     * Show/Hide badge icon for Sony device
     */
    private static void updateBadgeForSonyDevice(int shownBadgeCount, @NonNull final Context context) {
        // On other devices nothing is sent and PreferenceStore is left unchanged.
        if (!DeviceUtil.isSonyDevice()) {
            PmoLog.v(TAG, "this is not sony device.");
        } else {
            CustomAsyncQueryHandler asyncQueryHandler = null;
            ContentProviderClient contentProviderClient = null;
            try {

                // A negative count throws, so it lands in the catch below, which records 0 as the
                // shown count.
                if (shownBadgeCount < 0) {
                    throw new IllegalArgumentException("badgeCount < 0");
                }

                final String packageName = context.getPackageName();
                if (TextUtils.isEmpty(packageName)) {
                    throw new IllegalStateException("packageName is empty.");
                }

                // Both paths key the badge by the package name plus this activity class name.
                final String activityName = StartupActivity.class.getName();
                if (TextUtils.isEmpty(activityName)) {
                    throw new IllegalStateException("activityName is empty.");
                }

                if (!DeviceUtil.hasKitKat()) {
                    //Android4.4未満のバッジ対応
                    final Intent intent = new Intent(INTENT_ACTION_SONYERICSSON_HOME_BADGE);
                    intent.putExtra(INTENT_EXTRA_SONYERICSSON_HOME_BADGE_PACKAGE_NAME, packageName);
                    intent.putExtra(INTENT_EXTRA_SONYERICSSON_HOME_BADGE_ACTIVITY_NAME, activityName);

                    // Example: a count of 5 sends SHOW_MESSAGE true with MESSAGE "5"; a count of 0
                    // sends only SHOW_MESSAGE false.
                    if (shownBadgeCount != 0) {
                        intent.putExtra(INTENT_EXTRA_SONYERICSSON_HOME_BADGE_SHOW_MESSAGE, true);
                        intent.putExtra(INTENT_EXTRA_SONYERICSSON_HOME_BADGE_MESSAGE, String.valueOf(shownBadgeCount));
                    } else {
                        intent.putExtra(INTENT_EXTRA_SONYERICSSON_HOME_BADGE_SHOW_MESSAGE, false);
                    }
                    // Only receivers that hold the RECEIVE_BADGE permission get this intent.
                    context.sendBroadcast(intent, BROADCAST_PERMISSION_SONYERICSSON_HOME_BADGE);
                } else {
                    //Android4.4以降のバッジ対応
                    final ContentResolver contentResolver = context.getContentResolver();
                    // The client is acquired only to confirm that the badge provider exists; the
                    // insert itself goes through the resolver. A null client means there is no
                    // provider, which throws and records 0.
                    contentProviderClient = contentResolver.acquireContentProviderClient(BadgeProviderContract.CONTENT_URI);
                    if (contentProviderClient == null) {
                        throw new IllegalStateException("BadgeProviderContract client is null.");
                    }

                    final ContentValues cv = new ContentValues();
                    // These are the column names sent to the provider. The count is boxed as an
                    // Integer so ContentValues stores it as an int.
                    cv.put("badge_count", Integer.valueOf(shownBadgeCount));
                    cv.put("package_name", packageName);
                    cv.put("activity_name", activityName);
                    asyncQueryHandler = new CustomAsyncQueryHandler(contentResolver);
                    // The token is 0 and the cookie is null; onInsertComplete reads neither.
                    asyncQueryHandler.startInsert(0, null, BadgeProviderContract.CONTENT_URI, cv);
                }
                // Reached only when every step above finished without throwing. On the provider
                // path this runs once the insert is queued, not when it completes.
                PreferenceStore.setShownBadgeCount(context, shownBadgeCount);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                // Any failure, including the argument and state checks above, records 0.
                PreferenceStore.setShownBadgeCount(context, 0);
            } finally {
                // Runs on success and on failure. It clears the handler's queued messages and
                // releases the provider client so the client is not held after this call.
                if (asyncQueryHandler != null) {
                    asyncQueryHandler.removeCallbacksAndMessages(null);
                }
                if (contentProviderClient != null) {
                    contentProviderClient.release();
                }
            }
        }
    }
}
