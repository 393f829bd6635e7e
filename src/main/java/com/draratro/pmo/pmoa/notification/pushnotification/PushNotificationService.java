/*
 * Runs as an IntentService that handles two intent actions on its worker thread: starting push
 * registration, and turning a received message into a notification. onHandleIntent checks the
 * application context, the intent and its action, then hands off to onStartRegistration or
 * onReceivedMessage. Registration asks PushNotificationHelper whether it may start, fetches a
 * registration id, and sends it to the server only when the id is non-empty. A received message
 * must carry a PushNotificationDto under INTENT_KEY_RECEIVED_DATA; decideAction picks the
 * notification kind and the matching helper method shows it. Exceptions from either path are
 * caught and logged in onHandleIntent, so a bad intent ends only that job.
 */
package com.draratro.pmo.pmoa.notification.pushnotification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;

public class PushNotificationService extends IntentService {

    // 登録開始時に、下記のActionがServiceに流れてくる
    public static final String ACTION_START_REGISTRATION	= "com.draratro.pmo.pmoa.notification.pushnotification.ACTION_START_REGISTRATION";
    // メッセージを受信すると、下記のActionがServiceに流れてくる
    public static final String ACTION_RECEIVED_MESSAGE      = "com.draratro.pmo.pmoa.notification.pushnotification.ACTION_RECEIVED_MESSAGE";

    // Actionを受け取った時にgetSerializableExtra()で取り出すキー
    public static final String INTENT_KEY_RECEIVED_DATA   = "com.draratro.pmo.pmoa.notification.pushnotification.INTENT_KEY_RECEIVED_DATA";

    // Actionを受け取ってServiceが起動された後、Service内でNotificationを表示する時、どの種類のNotificationを出すか決める
    private enum ActionTypeByReceivedMsg {
        NOTIFY_SIMULTANEOUS,	        // 同時
        NOTIFY_UPDATE_FRIENDS_COLLECTION,   // 「つながり」のみんなのアルバム
        NOTIFY_UPDATE_SS_COLLECTION,		// 「つながり」のつながりアルバム
        /**
         * Returned by decideAction when mUrl, mCollectionId and mSsCollectionId are all empty;
         * onReceivedMessage throws on it, so no notification is shown.
         */
        UNKNOWN,					// 不明
    }

    private static final String TAG = "PushNotificationService";

    /**
     * IntentService needs a no-argument constructor here, and TAG is passed up as the name of the
     * worker thread.
     */
    public PushNotificationService() {
        super(TAG);
    }

    // IntentService は worker thread 上で動作するため、処理実行中に受け取ったIntentはQueueに入れられる。
    @Override
    protected void onHandleIntent(Intent intent) {
        PmoLog.d(TAG, "onHandleIntent()");
        try {

            // [context取得]
            Context context = this.getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }

            // [intent取得]
            if (intent == null) {
                throw new IllegalArgumentException("intent is null.");
            }

            // [action確認]
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                throw new IllegalArgumentException("action is empty.");
            }

            // An action that equals neither constant matches no branch and is ignored without any
            // log entry.
            if (action.equals(ACTION_START_REGISTRATION)) {
                PmoLog.i(TAG, "ACTION_START_REGISTRATION");
                onStartRegistration(context);
            } else if (action.equals(ACTION_RECEIVED_MESSAGE)) {
                PmoLog.i(TAG, "ACTION_RECEIVED_MESSAGE");
                onReceivedMessage(context, intent);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void onStartRegistration(Context context) throws Exception {

        // [RegIdの取得可否を確認]
        boolean canStart = PushNotificationHelper.canStartRegistration(context);
        // When the helper reports that registration cannot start, the method returns without
        // fetching an id.
        if (canStart) {

            // [RegIdを取得]
            String regId = PushNotificationHelper.getRegistrationId(context);

            // An empty id stops here, so registerToPmoServer never receives a null or empty value.
            if (TextUtils.isEmpty(regId)) {
                PmoLog.w(TAG, "regId is empty.");
                return;
            }

            // [RegIdをPMOサーバーへ登録]
            PushNotificationHelper.registerToPmoServer(context, regId);

        }
    }

    private void onReceivedMessage(Context context, Intent intent) throws Exception {

        // [データの取得]
        Serializable extra = intent.getSerializableExtra(INTENT_KEY_RECEIVED_DATA);
        // Rejects both a missing extra and an extra of another Serializable type before the cast
        // below.
        if (extra == null || !(extra instanceof PushNotificationDto)) {
            throw new IllegalArgumentException("extra is invalid.");
        }
        PushNotificationDto dto = (PushNotificationDto)extra;

        // [通知の種類を確定]
        ActionTypeByReceivedMsg action = decideAction(dto);
        PmoLog.i(TAG, "action = " + action);

        // [通知]
        switch(action) {
            case NOTIFY_SIMULTANEOUS: {
                PushNotificationHelper.showNotifSimultaneous(context, dto);
                break;
            }
            case NOTIFY_UPDATE_FRIENDS_COLLECTION: {
                PushNotificationHelper.showNotifUpdateFriendsCollection(context, dto);
                break;
            }
            case NOTIFY_UPDATE_SS_COLLECTION: {
                PushNotificationHelper.showNotifUpdateSsCollection(context, dto);
                break;
            }
            // The exception thrown here reaches the catch in onHandleIntent and is logged there.
            case UNKNOWN: {
                throw new IllegalArgumentException("UNKNOWN");
            }
            // Not reached with the current four enum constants, since each one has its own case.
            default: {
                throw new IllegalArgumentException("default");
            }
        }
    }

    // 受信データの内容から通知の種類を決める（mUrl、mCollectionId、mSsCollectionIdの順に判定）
    private ActionTypeByReceivedMsg decideAction(PushNotificationDto dto) throws IllegalArgumentException {
        ActionTypeByReceivedMsg action = ActionTypeByReceivedMsg.UNKNOWN;
        // A null dto or an empty mMsg fails before any other field is read, even when a url or
        // collection id is present.
        if (dto == null || TextUtils.isEmpty(dto.mMsg)) {
            throw new IllegalArgumentException("dto is invalid.");
        }
        // The checks run in order and the first non-empty field wins. For example, a dto with both
        // mUrl and mCollectionId set yields NOTIFY_SIMULTANEOUS.
        if (!TextUtils.isEmpty(dto.mUrl)) {
            // [同時アップロード]
            action = ActionTypeByReceivedMsg.NOTIFY_SIMULTANEOUS;
        } else if (!TextUtils.isEmpty(dto.mCollectionId)) {
            // NULL以外であれば「つながり」のみんなのアルバムの通知
            action = ActionTypeByReceivedMsg.NOTIFY_UPDATE_FRIENDS_COLLECTION;
        } else if (!TextUtils.isEmpty(dto.mSsCollectionId)) {
            // NULL以外であれば「つながり」のつながりアルバムの通知
            action = ActionTypeByReceivedMsg.NOTIFY_UPDATE_SS_COLLECTION;
        }
        return action;
    }

}
