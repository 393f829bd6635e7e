/*
 * A content observer that starts an event search through EventSearchIntentService each time it is
 * told the observed content changed.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.draratro.pmo.pmoa.util.PmoLog;

public class ImageContentObeserver extends ContentObserver {
    private static final String TAG = ImageContentObeserver.class.getSimpleName();
    
    private Context mAppContext;
    
    public ImageContentObeserver(Context appContext, Handler handler) {
        super(handler);  
        // Keeps only the application context, so the observer does not keep an Activity or Service
        // alive.
        mAppContext = appContext.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        PmoLog.v(TAG);
        super.onChange(selfChange);
        
        EventSearchIntentService.startSearch(mAppContext);
    }
}
