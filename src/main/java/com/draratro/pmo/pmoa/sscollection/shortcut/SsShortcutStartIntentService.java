/*
 * Queues requests to post a shortcut notification for a collection and runs them on the
 * IntentService worker thread. Each static starter packs a collection id, a name and one form of
 * cover (a LocalPhoto, a ContentDto or a server item id) into an Intent with its own action, while
 * restartSsShortcutIfPossible sends an action with no extras. onHandleIntent dispatches on the
 * action to a private handler, and every handler posts only when SsShortcutNotification.canNotify
 * allows it. The cached-info path takes the collection id from SsShortcutSettings and fetches the
 * title and cover through SsCollectionHelper instead of reading extras.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventStatus;

public class SsShortcutStartIntentService extends IntentService {

    private static final String TAG = SsShortcutStartIntentService.class.getSimpleName();

    /**
     * onHandleIntent matches these action strings with equals. A starter and the dispatch must use
     * the same constant, and an unmatched action is ignored with nothing logged.
     */
    private static final String ACTION_SHOW_SHORTCUT_WITH_LOCAL_PHOTO =
            "com.draratro.pmo.pmoa.sscollection.shortcut.action.SHOW_SHORTCUT_WITH_LOCAL_PHOTO";
    private static final String ACTION_SHOW_SHORTCUT_WITH_SERVER_ITEM =
            "com.draratro.pmo.pmoa.sscollection.shortcut.action.SHOW_SHORTCUT_WITH_SERVER_ITEM";
    private static final String ACTION_SHOW_SHORTCUT_WITH_SERVER_ITEM_ID =
            "com.draratro.pmo.pmoa.sscollection.shortcut.action.SHOW_SHORTCUT_WITH_SERVER_ITEM_ID";
    private static final String ACTION_SHOW_SHORTCUT_FROM_CACHED_INFO =
            "com.draratro.pmo.pmoa.sscollection.shortcut.action.SHOW_SHORTCUT_FROM_CACHED_INFO";

    /**
     * The collection id and name keys are read for the first three actions; each of the remaining
     * three keys belongs to exactly one action.
     */
    private static final String EXTRA_PARAM_COLLECTION_ID =
            "com.draratro.pmo.pmoa.sscollection.shortcut.extra.PARAM_COLLECTION_ID";
    private static final String EXTRA_PARAM_COLLECTION_NAME =
            "com.draratro.pmo.pmoa.sscollection.shortcut.extra.PARAM_COLLECTION_NAME";
    private static final String EXTRA_PARAM_LOCAL_PHOTO =
            "com.draratro.pmo.pmoa.sscollection.shortcut.extra.PARAM_LOCAL_PHOTO";
    private static final String EXTRA_PARAM_SERVER_ITEM =
            "com.draratro.pmo.pmoa.sscollection.shortcut.extra.PARAM_SERVER_ITEM";
    private static final String EXTRA_PARAM_SERVER_ITEM_ID =
            "com.draratro.pmo.pmoa.sscollection.shortcut.extra.PARAM_SERVER_ITEM_ID";

    public static void startSsShortcut(
            Context context, String collectionId, String collectionName, LocalPhoto coverPhoto) {
        PmoLog.v(TAG);

        Intent intent = new Intent(context, SsShortcutStartIntentService.class);
        intent.setAction(ACTION_SHOW_SHORTCUT_WITH_LOCAL_PHOTO);
        intent.putExtra(EXTRA_PARAM_COLLECTION_ID, collectionId);
        intent.putExtra(EXTRA_PARAM_COLLECTION_NAME, collectionName);
        // The cast selects the putExtra(String, Parcelable) overload, so a LocalPhoto that is not
        // Parcelable fails here with a ClassCastException in the caller, before any service
        // starts.
        intent.putExtra(EXTRA_PARAM_LOCAL_PHOTO, (Parcelable)coverPhoto);
        context.startService(intent);
    }

    public static void startSsShortcut(
            Context context, String collectionId, String collectionName, ContentDto coverItem) {
        PmoLog.v(TAG);

        Intent intent = new Intent(context, SsShortcutStartIntentService.class);
        intent.setAction(ACTION_SHOW_SHORTCUT_WITH_SERVER_ITEM);
        intent.putExtra(EXTRA_PARAM_COLLECTION_ID, collectionId);
        intent.putExtra(EXTRA_PARAM_COLLECTION_NAME, collectionName);
        // This uses the same Parcelable cast as the local-photo starter; onHandleIntent reads the
        // item back with getParcelableExtra and casts it to ContentDto.
        intent.putExtra(EXTRA_PARAM_SERVER_ITEM, (Parcelable)coverItem);
        context.startService(intent);
    }

    /**
     * Only the id is sent. The item is fetched later on the worker thread in
     * showSsShortcutWithServerItemId, so the caller never needs to hold it.
     */
    public static void startSsShortcut(
            Context context, String collectionId, String collectionName, String coverItemId) {
        PmoLog.v(TAG);

        Intent intent = new Intent(context, SsShortcutStartIntentService.class);
        intent.setAction(ACTION_SHOW_SHORTCUT_WITH_SERVER_ITEM_ID);
        intent.putExtra(EXTRA_PARAM_COLLECTION_ID, collectionId);
        intent.putExtra(EXTRA_PARAM_COLLECTION_NAME, collectionName);
        intent.putExtra(EXTRA_PARAM_SERVER_ITEM_ID, coverItemId);
        context.startService(intent);
    }

    /**
     * The intent carries no extras, because everything is read back from EventStatus and
     * SsShortcutSettings when it is handled. It therefore posts nothing unless the stored
     * notification type equals 3.
     */
    public static void restartSsShortcutIfPossible(Context context) {
        PmoLog.v(TAG);

        Intent intent = new Intent(context, SsShortcutStartIntentService.class);
        intent.setAction(ACTION_SHOW_SHORTCUT_FROM_CACHED_INFO);
        context.startService(intent);
    }

    public SsShortcutStartIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super("SsShortcutStartIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exception, including the IllegalStateExceptions thrown on purpose for a null
        // intent or a null collection, is logged and dropped so the service does not crash.
        try {
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }
            final String action = intent.getAction();
            if (ACTION_SHOW_SHORTCUT_WITH_LOCAL_PHOTO.equals(action)) {
                final String collectionId = intent.getStringExtra(EXTRA_PARAM_COLLECTION_ID);
                final String collectionName = intent.getStringExtra(EXTRA_PARAM_COLLECTION_NAME);
                // getParcelableExtra returns null when the extra is absent, and that null is
                // passed straight to notifyWithPhoto.
                final LocalPhoto coverPhoto =
                        (LocalPhoto)intent.getParcelableExtra(EXTRA_PARAM_LOCAL_PHOTO);
                showSsShortcutWithLocalPhoto(collectionId, collectionName, coverPhoto);
            } else if (ACTION_SHOW_SHORTCUT_WITH_SERVER_ITEM.equals(action)) {
                final String collectionId = intent.getStringExtra(EXTRA_PARAM_COLLECTION_ID);
                final String collectionName = intent.getStringExtra(EXTRA_PARAM_COLLECTION_NAME);
                final ContentDto coverItem =
                        (ContentDto)intent.getParcelableExtra(EXTRA_PARAM_SERVER_ITEM);
                showSsShortcutWithServerItem(collectionId, collectionName, coverItem);
            } else if (ACTION_SHOW_SHORTCUT_WITH_SERVER_ITEM_ID.equals(action)) {
                final String collectionId = intent.getStringExtra(EXTRA_PARAM_COLLECTION_ID);
                final String collectionName = intent.getStringExtra(EXTRA_PARAM_COLLECTION_NAME);
                final String coverItemId = intent.getStringExtra(EXTRA_PARAM_SERVER_ITEM_ID);
                showSsShortcutWithServerItemId(collectionId, collectionName, coverItemId);
            } else if (ACTION_SHOW_SHORTCUT_FROM_CACHED_INFO.equals(action)) {
                showSsShortcutFromCachedInfo();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void showSsShortcutWithLocalPhoto(String collectionId, String collectionName, LocalPhoto coverPhoto) {
        PmoLog.v(TAG);

        // Each handler checks canNotify first, so a request that arrives while notifying is
        // disallowed is dropped, not deferred.
        if (SsShortcutNotification.canNotify(this)) {
            SsShortcutNotification.notifyWithPhoto(this, collectionId, collectionName, coverPhoto);
        }
    }

    private void showSsShortcutWithServerItem(String collectionId, String collectionName, ContentDto coverItem) {
        PmoLog.v(TAG);

        if (SsShortcutNotification.canNotify(this)) {
            SsShortcutNotification.notifyWithPhoto(this, collectionId, collectionName, coverItem);
        }
    }

    private void showSsShortcutWithServerItemId(String collectionId, String collectionName, String coverItemId) {
        PmoLog.v(TAG);

        if (SsShortcutNotification.canNotify(this)) {
            // When the fetch returns null, coverItem stays null and notifyWithPhoto is still
            // called with it, so a missing cover item does not cancel the notification.
            ContentDto coverItem = null;
            LibraryItem libraryItem = SsCollectionHelper.fetchItemInfo(this, coverItemId);
            if (libraryItem != null) {
                coverItem = new ContentDto(libraryItem);
            }
            SsShortcutNotification.notifyWithPhoto(this, collectionId, collectionName, coverItem);
        }
    }

    private void showSsShortcutFromCachedInfo() {
        PmoLog.v(TAG);

        final EventStatus eventStatus = EventStatus.getInstance(this);
        // Only restore the shortcut if it was the last notification type shown
        if (eventStatus.getShownNotificationType() != 3) {
            // Any stored type other than 3 returns here, before canNotify is checked or the
            // settings are read.
            PmoLog.d(TAG, "SS shortcut wasn't shown.");
            return;
        }

        if (SsShortcutNotification.canNotify(this)) {
            final SsShortcutSettings settings = SsShortcutSettings.getInstance(this);
            // Only the collection id comes from SsShortcutSettings. The title and cover id come
            // from a fresh fetchSsCollectionInfo, so they reflect that fetch rather than the
            // values passed when the shortcut was first shown.
            final String collectionId = settings.getShortcutCollectionId();
            final SsCollectionItem ssCollection = SsCollectionHelper.fetchSsCollectionInfo(this, collectionId);
            if (ssCollection == null) {
                // This throw is caught in onHandleIntent, so a missing collection produces neither
                // the notification nor the tracking event.
                throw new IllegalStateException("ssCollection == null");
            }
            final String collectionName = ssCollection.mTitle;
            final String coverItemId = ssCollection.mCoverItemId;
            ContentDto coverItem = null;
            // A null or empty cover id skips the item fetch, and the notification is posted with a
            // null cover.
            if (!TextUtils.isEmpty(coverItemId)) {
                LibraryItem item = SsCollectionHelper.fetchItemInfo(this, coverItemId);
                if (item != null) {
                    coverItem = new ContentDto(item);
                }
            }
            SsShortcutNotification.notifyWithPhoto(this, collectionId, collectionName, coverItem);
            // This event is sent only on the cached path, after notifyWithPhoto returns; the three
            // explicit actions send no event.
            SsSiteCatalystHelper.sendSsShortcutEnabledAutomatically();
        }
    }
}
