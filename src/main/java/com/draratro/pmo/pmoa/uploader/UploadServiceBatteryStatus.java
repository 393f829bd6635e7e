/*
 * Keeps the most recent battery status in one lazily created, process-wide instance.
 * UploadServiceBroadcastReceiver writes it on battery-change broadcasts, and isCharging reads it.
 */
package com.draratro.pmo.pmoa.uploader;

import android.os.BatteryManager;

public class UploadServiceBatteryStatus {

    private static volatile UploadServiceBatteryStatus sInstance = null;
    private int mStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;


    /**
     * Double-checked locking on the volatile field creates the instance only once, even when
     * threads race.
     */
    public static UploadServiceBatteryStatus getInstance() {
        UploadServiceBatteryStatus inst = sInstance;
        if (inst == null) {
            synchronized (UploadServiceBatteryStatus.class) {
                if (sInstance == null) {
                    sInstance = new UploadServiceBatteryStatus();
                }
            }
        }
        return sInstance;
    }

    private UploadServiceBatteryStatus() {
    }

    public synchronized void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Returns true only for CHARGING or FULL; any other value, including the initial UNKNOWN,
     * reads as not charging.
     */
    public synchronized boolean isCharging() {
        boolean isCharging = false;

        switch (mStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
            case BatteryManager.BATTERY_STATUS_FULL:
                isCharging = true;
                break;
        }

        return isCharging;
    }
}
