/*
 * Starts an event search through EventSearchIntentService whenever the observed content reports a
 * change, whatever the selfChange value.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.draratro.pmo.pmoa.util.PmoLog;

public class ImageContentObserver extends ContentObserver {
    private static final String TAG = ImageContentObserver.class.getSimpleName();

    private Context mAppContext;

    public ImageContentObserver(Context context, Handler handler) {
        super(handler);

        // Keeps only the application context, so the observer does not hold the caller's context
        // for as long as it stays registered.
        mAppContext = context.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        PmoLog.v(TAG);
        super.onChange(selfChange);

        EventSearchIntentService.startSearch(mAppContext);
    }
}
