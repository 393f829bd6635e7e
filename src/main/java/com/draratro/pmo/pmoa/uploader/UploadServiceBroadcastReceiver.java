/*
 * Receives system broadcasts and turns device events into upload work. Wi-Fi reaching CONNECTED,
 * power being connected, a finished media scan and boot completion each ask the bound
 * UploadService to consider an automatic upload. Battery changes only record the status in
 * UploadServiceBatteryStatus. Every failure, including an unknown action or an upload service that
 * is not bound yet, is thrown as IllegalStateException and logged, so onReceive never rethrows.
 */
package com.draratro.pmo.pmoa.uploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.util.PmoLog;

public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "UploadServiceBroadcastReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            if (intent == null) {
                throw new IllegalStateException("intent is null.");
            }

            final String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                throw new IllegalStateException("action is invalid.");
            }

            // Actions are compared exactly; any action other than these five throws and is only
            // logged.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                onNetworkStateChanged(intent);
            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                onPowerConnected(intent);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                onBatteryChanged(intent);
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                onMediaScanFinished(intent);
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                onBootCompleted(intent);
            } else {
                throw new IllegalStateException("not impl. action = " + action);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void onNetworkStateChanged(final Intent intent) throws IllegalStateException {
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            throw new IllegalStateException("extras is null.");
        }

        // The Wi-Fi state-change broadcast carries its NetworkInfo under EXTRA_NETWORK_INFO; a
        // missing extras bundle, info or state each throws before any upload is tried.
        final NetworkInfo info = (NetworkInfo) extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null) {
            throw new IllegalStateException("info is null.");
        }

        final State state = info.getState();
        if (state == null) {
            throw new IllegalStateException("state is null.");
        }

        // Only CONNECTED starts an upload; CONNECTING, DISCONNECTED and other states are ignored
        // without logging.
        if (state.equals(State.CONNECTED)) {
            PmoLog.d(TAG, "wifi connected!!");
            startAutoUpload();
        }
    }

    private void onPowerConnected(final Intent intent) throws IllegalStateException {
        PmoLog.d(TAG, "power connected!!");
        startAutoUpload();
    }

    /**
     * 電池状態変化受信.
     *
     * @param intent
     * @throws IllegalStateException
     */
    private void onBatteryChanged(final Intent intent) throws IllegalStateException {
        final UploadServiceBatteryStatus btInstance = UploadServiceBatteryStatus.getInstance();
        if (btInstance == null) {
            throw new IllegalStateException("mBatteryStatus is null.");
        }
        // A broadcast without EXTRA_STATUS stores UNKNOWN, which isCharging treats as not
        // charging.
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Recording the status does not start an upload by itself.
        btInstance.setStatus(status);
    }

    /**
     * 端末（本体）の MediaScan 完了通知受信.
     *
     * @param intent
     * @throws IllegalStateException
     */
    private void onMediaScanFinished(final Intent intent) throws IllegalStateException {
        PmoLog.d(TAG, "media scan finished!!");
        startAutoUpload();
    }

    /**
     * BOOT_COMPLETED受信.
     *
     * @param intent
     * @throws IllegalStateException
     */
    private void onBootCompleted(final Intent intent) throws IllegalStateException {
        PmoLog.d(TAG, "boot completed!!");
        startAutoUpload();
    }

    /**
     * 自動アップロード開始.
     *
     * 本クラスで受信したイベントにより自動アップロードを開始する。
     *
     * @throws IllegalStateException
     */
    private void startAutoUpload() throws IllegalStateException {
        // The service comes from the connector's static reference, which is null until the service
        // binds. An event that arrives before binding, or after a disconnect, throws here and is
        // logged and dropped.
        final UploadService upService = UploadServiceConnector.getUploadService();
        if (upService == null) {
            throw new IllegalStateException("upService is null.");
        }

        upService.onDeviceStatusChangedForStartAutoUpload();
    }
}
