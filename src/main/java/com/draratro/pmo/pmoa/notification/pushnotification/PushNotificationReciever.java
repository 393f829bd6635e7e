/*
 * Listens for system broadcasts and restarts GCM registration through PushNotificationService in
 * three cases: this app's own package is replaced, the time zone changes, or the locale changes.
 * onReceive checks the context, intent and action, then doAction picks the case. Every failure is
 * logged and swallowed.
 */
package com.draratro.pmo.pmoa.notification.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

//--------------------------------------------------
// クラス定義
//--------------------------------------------------

// BroadcastReciever
public class PushNotificationReciever extends WakefulBroadcastReceiver {

    //--------------------------------------------------
    // 定数定義
    //--------------------------------------------------

    // ロガータグ
    private static final String TAG = "PushNotificationReciever";

    //--------------------------------------------------
    // publicメソッド
    //--------------------------------------------------

    // BroadcastReciever の onReceive()
    @Override
    public void onReceive(Context context, Intent intent) {
        PmoLog.i(TAG, "onReceive()");

        // A null context, a null intent or an empty action is only logged, and no registration
        // starts.
        try {
            // 引数をチェックする
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }
            if (intent == null) {
                throw new IllegalStateException("intent is null.");
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                throw new IllegalStateException("intent.getAction() is empty.");
            }
            PmoLog.i(TAG, "intent.getAction() : " + action);

            // この関数を呼び出された「目的」に応じた処理を行う
            doAction(context, intent, action);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    //--------------------------------------------------
    // プライベートメソッド
    //--------------------------------------------------

    // 目的に応じた処理を行う
    private void doAction(Context context, Intent intent, String action) {

        try {
            // Only these three actions start registration; any other action falls through and does
            // nothing. The time-zone and locale cases are here because registerToPmoServer sends
            // the time-zone ID, raw offset, language and country, which these changes can alter.
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {

                // URI を取り出す
                String packagePath = intent.getDataString();
                // The data string is the text package: followed by a package name. Comparing it
                // with the same prefix plus this app's name limits the action to updates of this
                // app, so a replaced package of another app is ignored.
                if (!TextUtils.isEmpty(packagePath)) {

                    // "package:com.draratro.pmo.pmoa"という文字列オブジェクトが返される
                    // それが自アプリ（のパッケージ名）の場合は
                    if (packagePath.equals("package:" + context.getPackageName())) {
                        // アプリの上書きインストールが実行され、GCM登録を開始する
                        startGcmRegistration(context);
                        return;
                    }
                }

            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

                // GCM登録を開始する
                startGcmRegistration(context);
                return;

            } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {

                // GCM登録を開始する
                startGcmRegistration(context);
                return;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // GCM登録を開始するためにPushNotificationServiceを起動する
    private void startGcmRegistration(Context context) {
        Intent serviceIntent = new Intent(context, PushNotificationService.class);
        // This is the same start-registration action that PmoInstanceIdListenerService sends, so
        // broadcasts and token refreshes reach the service the same way.
        serviceIntent.setAction("com.draratro.pmo.pmoa.notification.pushnotification.ACTION_START_REGISTRATION");
        context.startService(serviceIntent);
    }
}
