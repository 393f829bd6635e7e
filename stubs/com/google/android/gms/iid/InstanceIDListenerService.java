/*
 * Stand-in for Google Play services' com.google.android.gms.iid.InstanceIDListenerService: a start
 * intent (action com.google.android.gms.iid.InstanceID) tells it that the tokens must be renewed,
 * and it calls onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
