/*
 * Sends screen-view and event hits to Google Analytics, but only once the user has agreed to the
 * terms stored in PreferenceStore. getTracker creates one Tracker lazily, using double-checked
 * locking on the volatile sTracker, and both send methods reuse it. Without agreement, initialize
 * throws NotAgreedException and the senders log it at debug level and drop the hit. Any other
 * failure is also logged and the hit is dropped.
 */
package com.draratro.pmo.pmoa.util.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.exception.NotAgreedException;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * アクセス解析ユーティリティ
 */
public class AnalyticsHelper
{
    private static final String TAG = "AnalyticsHelper";

    /**
     * Screen names that callers pass to sendScreenName.
     */
    public static final String SCREEN_NAME_SIGN_UP = "SignUp";
    public static final String SCREEN_NAME_SIGN_IN = "SignIn";
    public static final String SCREEN_NAME_AGREE = "Agree";

    /**
     * Volatile so that the unlocked read in getTracker sees a fully built Tracker set by another
     * thread.
     */
    static private volatile Tracker sTracker = null;

    static private Tracker getTracker() throws NotAgreedException {
        PmoLog.v(TAG);
        // The unlocked first check keeps later calls lock-free. The second check inside the lock
        // stops two threads from both creating a Tracker.
        if (sTracker == null) {
            synchronized (AnalyticsHelper.class) {
                if (sTracker == null) {
                    // If initialize returns null or throws, sTracker stays null and the next call
                    // tries again, so agreeing to the terms later turns tracking on without a
                    // restart.
                    sTracker = initialize();
                }
            }
        }
        return sTracker;
    }

    static private Tracker initialize() throws NotAgreedException {
        PmoLog.v(TAG);
        Tracker tracker = null;
        try {
            Context context = PmoApplication.getAppContext();
            if (!PreferenceStore.hasEulaPpAgreed(context)) {
                // 利用規約に合意していないので、Analyticsは使用できない。
                throw new NotAgreedException();
            }

            // Trackerの生成
            String trackingId = context.getString(R.string.analytics_tracking_id);
            PmoLog.d(TAG, "Tracking ID: " + trackingId);
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(trackingId);
        } catch (final NotAgreedException e) {
            // Rethrown so callers can tell missing agreement apart from other failures. Those are
            // swallowed here and leave the result null.
            throw e;
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        } catch (final Error e) {
            // Errors thrown by the analytics library, not only Exceptions, are caught and logged
            // here instead of propagating.
            PmoLog.e(TAG, e);
        }
        return tracker;
    }

    static public void sendScreenName(final String screenName, final String referrerParam) {
        PmoLog.v(TAG, "screen: " + screenName + " / referrer: " + referrerParam);
        try {
            Tracker tracker = getTracker();
            // A null tracker means initialization failed. Turning it into an exception routes it
            // to the logging catch below.
            if (tracker == null) {
                throw new IllegalStateException("tracker == null");
            }
            if (!TextUtils.isEmpty(referrerParam)) {
                // アプリケーションの起動元をセット。
                tracker.setReferrer(referrerParam);
            }
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (final NotAgreedException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        } catch (final Error e) {
            PmoLog.e(TAG, e);
        }
    }

    static public void sendEvent(final String eventName, final String referrerParam) {
        PmoLog.v(TAG, "event: " + eventName + " / referrer: " + referrerParam);
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                throw new IllegalStateException("tracker == null");
            }
            if (!TextUtils.isEmpty(referrerParam)) {
                // アプリケーションの起動元をセット。
                tracker.setReferrer(referrerParam);
            }
            // eventName becomes the event category and referrerParam the action, so the referrer
            // is sent both through setReferrer and inside the event.
            tracker.send(new HitBuilders.EventBuilder(eventName, referrerParam).build());
        } catch (final NotAgreedException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        } catch (final Error e) {
            PmoLog.e(TAG, e);
        }
    }
}
