/*
 * Receives system broadcasts and turns them into requests to start the automatic upload control
 * service. Boot completion, the end of a media scan and charger connection all start it directly.
 * A connectivity change starts it only when NetworkUtil reports Wi-Fi as enabled. Any other
 * action, a null intent or an empty action raises an exception that onReceive catches and logs, so
 * nothing is started in those cases.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.upload.UploadControlService;
import com.draratro.pmo.pmoa.util.NetworkUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

/**
 * システムブロードキャスト受信
 */
public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = UploadServiceBroadcastReceiver.class.getSimpleName();

    /**
     * Every exception is caught and only logged, so a broadcast never fails back to the system.
     * This covers the ones thrown on purpose below and any thrown while starting the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null) {
                throw new IllegalStateException("intent is null.");
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                throw new IllegalStateException("action is invalid.");
            }
            PmoLog.v(TAG, "action = " + action);

            // The first three cases have no break between them and fall through to the same
            // startAutoUpload call.
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED: // 端末起動
                    // MediaScanner
                case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                    // 充電器接続
                case Intent.ACTION_POWER_CONNECTED:
                    // auto upload
                    startAutoUpload(context);
                    break;

                // ネットワーク接続設定変更
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    onNetworkConnectivityAction(context);
                    break;

                // 対応外
                default:
                    throw new IllegalStateException("not impl. action = " + action);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * ネットワーク接続状態変更
     */
    private void onNetworkConnectivityAction(Context context) {
        // WIFI 接続中の場合
        if (NetworkUtil.isWifiEnabled(context)) {
            PmoLog.d(TAG, "WIFI connected!!");

            // 自動アップロード起動
            startAutoUpload(context);
        }
    }

    /**
     * 自動アップロード開始
     *
     * @throws IllegalStateException
     */
    private void startAutoUpload(Context context) throws IllegalStateException {
        // 自動アップロードコントロールサービスを開始する
        UploadControlService.startUploadControlServiceForAuto(context);
    }
}
