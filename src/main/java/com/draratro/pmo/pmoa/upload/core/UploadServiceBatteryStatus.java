/*
 * Reports whether the device is on external power by reading the last battery broadcast, which
 * Android keeps as a sticky intent. Passing a null receiver returns that intent without
 * registering anything, so nothing needs to be unregistered.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.draratro.pmo.pmoa.util.PmoLog;

class UploadServiceBatteryStatus {
    private static final String TAG = UploadServiceBatteryStatus.class.getSimpleName();

    static boolean isCharging(Context context) {
        boolean isCharging = false;
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            PmoLog.e(TAG,"intent is null.");
        } else {
            // AC電源に接続しているか
            // USBケーブルを挿しているか
            // ワイヤレス充電しているか
            int pluged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (pluged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                case BatteryManager.BATTERY_PLUGGED_USB:
                    isCharging = true;
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    // The wireless plug constant exists only from API 17, so on older releases
                    // this value is treated as not charging.
                    isCharging = (Build.VERSION.SDK_INT >= 17);
                    break;
                default:
                    break;
            }
        }
        return isCharging;
    }
}
