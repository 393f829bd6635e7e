/*
 * Handles the close button of the shortcut notification. getPendingIntent builds the broadcast the
 * button fires, carrying the collection ID. onReceive checks the action and the ID, reports the
 * manual close, removes the notification, then clears the marker and starts detection for that
 * collection. An invalid intent is logged and nothing else happens.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.util.DeviceUtil;

public class SsShortcutCloseActionReceiver extends BroadcastReceiver {

    private static final String TAG = SsShortcutCloseActionReceiver.class.getSimpleName();

    private static final String ACTION_CLOSE_SHORTCUT = "com.draratro.pmo.pmoa.sscollection.shortcut.action.CLOSE_SHORTCUT";

    private static final String EXTRA_PARAM_COLLECTION_ID = "com.draratro.pmo.pmoa.sscollection.shortcut.extra.PARAM_COLLECTION_ID";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                throw new IllegalArgumentException("action == empty");
            }
            // Any other action stops here, before any side effect.
            if (!action.equals(ACTION_CLOSE_SHORTCUT)) {
                throw new IllegalArgumentException("action == " + action);
            }

            final String collectionId = intent.getStringExtra(EXTRA_PARAM_COLLECTION_ID);
            // Without a collection ID nothing is reported or cleared, so the notification stays in
            // place.
            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalArgumentException("collectionId == empty");
            }

            // ユーザーが明示的に×ボタンを押した旨を伝える
            SsSiteCatalystHelper.sendSsShortcutDisabledManually(context);

            // 通知を消去
            SsShortcutNotification.destroy(context);

            // マーカーを消しつつ検出を開始
            SsShortcutNotification.clearAndStartDetectionIfNeeded(context, collectionId);

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public static PendingIntent getPendingIntent(final Context context,
            final String collectionId) {
        // ×ボタンを押したときに発火するIntentを生成
        final Intent intent = new Intent(context, SsShortcutCloseActionReceiver.class)
                .setAction(ACTION_CLOSE_SHORTCUT)
                .putExtra(EXTRA_PARAM_COLLECTION_ID, collectionId);
        // Component and action are the same on every call, and extras are ignored when
        // PendingIntents are matched, so with the fixed request code 3 each call refers to the
        // same PendingIntent. On KitKat and later the old one is cancelled and replaced; on
        // earlier versions the existing one receives the new collection ID.
        return PendingIntent.getBroadcast(
                context, 3, intent,
                DeviceUtil.hasKitKat() ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
