/*
 * Reacts to an instance ID token refresh by asking PushNotificationService to start registration
 * again, with the same start-registration action that PushNotificationReciever sends. The refresh
 * carries no data, so the intent holds only the action. Every failure is logged and swallowed, and
 * nothing here retries it.
 */
package com.draratro.pmo.pmoa.notification.pushnotification;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.draratro.pmo.pmoa.util.PmoLog;

//--------------------------------------------------
// クラス定義
//--------------------------------------------------

public class PmoInstanceIdListenerService extends InstanceIDListenerService {

    //--------------------------------------------------
    // 定数定義
    //--------------------------------------------------

    // ロガータグ
    private static final String TAG = "PmoInstanceIdListenerService";

    //--------------------------------------------------
    // publicメソッド
    //--------------------------------------------------

    // トークンが更新されたときに呼び出される
    @Override
    public void onTokenRefresh() {
        PmoLog.d(TAG, "onTokenRefresh()");

        try {
            // Context を取得する
            Context context = getApplicationContext();
            // A null application context is logged and the refresh is not passed on to the
            // service.
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }

            // Service を起動する（登録開始）
            Intent serviceIntent = new Intent(context, PushNotificationService.class);
            serviceIntent.setAction("com.draratro.pmo.pmoa.notification.pushnotification.ACTION_START_REGISTRATION");
            context.startService(serviceIntent);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
