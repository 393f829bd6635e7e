/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService: a downstream
 * message arrives as the start intent (action com.google.android.c2dm.intent.RECEIVE); its extras
 * are the message data and its "from" extra the sender, handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    private static final String EXTRA_FROM = "from";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
