/*
 * Turns an incoming GCM push into a PushNotificationDto and hands it to PushNotificationService.
 * onMessageReceived builds the DTO with getPushNotifDtoFromGcmData, which copies every Bundle
 * entry into a JSONObject and reads six known keys into DTO fields. It then starts the service
 * with a received-message action and the DTO as a Serializable extra. Any failure along the way is
 * only logged and the service is not started, so that push is dropped.
 */
package com.draratro.pmo.pmoa.notification.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.Set;

import org.json.JSONObject;

//--------------------------------------------------
// クラス定義
//--------------------------------------------------

// GCM クライアント用のサービスクラス
// GCM からプッシュ通知を受信すると、PushNotificationService を起動する
public class PmoGcmListenerService extends GcmListenerService {

    //--------------------------------------------------
    // 定数定義
    //--------------------------------------------------

    // ロガータグ
    private static final String TAG = "PmoGcmListenerService";

    //--------------------------------------------------
    // publicメソッド
    //--------------------------------------------------

    // プッシュ通知を受信したときに呼び出される
    @Override
    public void onMessageReceived(String from, Bundle data) {
        PmoLog.d(TAG, "onMessageReceived()");

        // The sender argument from is not used. Any exception from parsing, from the context
        // lookup or from startService ends in the catch below and is only logged.
        try {
            // Bundle から DTO を作成する
            PushNotificationDto pushNotifdto = getPushNotifDtoFromGcmData(data);
            if (pushNotifdto == null) {
                throw new IllegalStateException("pushNotifdto is null.");
            }

            // Context を取得する
            Context context = getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }

            // Service に DTO を渡して起動する
            Intent serviceIntent = new Intent(context, PushNotificationService.class);
            // PmoInstanceIdListenerService and PushNotificationReciever start the same service
            // with a start-registration action, so this action is what marks the request as a
            // received message.
            serviceIntent.setAction("com.draratro.pmo.pmoa.notification.pushnotification.ACTION_RECEIVED_MESSAGE");
            serviceIntent.putExtra("com.draratro.pmo.pmoa.notification.pushnotification.INTENT_KEY_RECEIVED_DATA",
                    pushNotifdto);
            context.startService(serviceIntent);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    //--------------------------------------------------
    // privateメソッド
    //--------------------------------------------------

    // Bundle 内容を解析して DTO を作成する
    private PushNotificationDto getPushNotifDtoFromGcmData(Bundle gcmData) throws Exception {

        // 引数チェック
        if (gcmData == null) {
            // A null Bundle ends here; the exception reaches onMessageReceived, which logs it and
            // starts nothing.
            throw new IllegalStateException("data is null.");
        }

        // Bundle からキーセットを取り出す
        Set<String> keys = gcmData.keySet();
        if (keys == null) {
            throw new IllegalStateException("keys is null.");
        }

        // Bundle の内容を JSONObject に変換する
        JSONObject json = new JSONObject();
        for (String key : keys) {
            // Bundle.getString returns null for a value that is not a String, and org.json's put
            // with a null value removes the key, so such entries look absent to the has() checks
            // below.
            json.put(key, gcmData.getString(key));
        }

        // DTO を作成する
        PushNotificationDto retDto = new PushNotificationDto();

        // メッセージ本文を取り出す
        if (json.has("msg")) {
            // Each of the six keys is optional: a missing key leaves its field null, and the info
            // log then prints null for it.
            retDto.mMsg = json.getString("msg");
        }
        PmoLog.i(TAG, "msg : " + retDto.mMsg);

        // メッセージ ID を取り出す
        if (json.has("msgid")) {
            retDto.mMsgId = json.getString("msgid");
        }
        PmoLog.i(TAG, "msgid : " + retDto.mMsgId);

        // URL 文字列を取り出す
        if (json.has("url")) {
            retDto.mUrl = json.getString("url");
        }
        PmoLog.i(TAG, "url : " + retDto.mUrl);

        // 日付文字列を取り出す
        if (json.has("date")) {
            retDto.mDate = json.getString("date");
        }
        PmoLog.i(TAG, "date : " + retDto.mDate);

        // フレンズコレクション ID を取り出す
        if (json.has("album_id")) {
            // The payload key album_id fills mCollectionId and openalbum_id fills mSsCollectionId;
            // the helper reads these to pick which collection to query.
            retDto.mCollectionId = json.getString("album_id");
        }
        PmoLog.i(TAG, "album_id : " + retDto.mCollectionId);

        // SS コレクション ID を取り出す
        if (json.has("openalbum_id")) {
            retDto.mSsCollectionId = json.getString("openalbum_id");
        }
        PmoLog.i(TAG, "openalbum_id : " + retDto.mSsCollectionId);

        return retDto;
    }
}
