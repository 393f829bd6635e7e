/*
 * Sends screen views and events to Google Analytics through one lazily created Tracker shared
 * across all calls. getTracker builds it on first use with double-checked locking, and initilalize
 * refuses with NotAgreedException until PreferenceStore.hasEulaPpAgreed reports agreement. Both
 * send methods swallow every failure and only log it, so callers never see an exception.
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

public class AnalyticstHelper {

    private static final String TAG = "AnalyticstHelper";

    public static final String SCREEN_NAME_AGREE = "Agree";
    public static final String SCREEN_NAME_SIGNUP = "SignUp";
    public static final String SCREEN_NAME_SIGNIN = "SignIn";

    /**
     * Declared volatile so that, under double-checked locking, a thread seeing a non-null value
     * also sees a fully built tracker. sTracker stays null while agreement is missing or creation
     * failed, so each later call tries again.
     */
    private static volatile Tracker sTracker = null;

    private static Tracker getTracker() throws NotAgreedException {
        PmoLog.v(TAG);
        if (sTracker == null) {
            synchronized (AnalyticstHelper.class) {
                if (sTracker == null) {
                    sTracker = initilalize();
                }
            }
        }
        return sTracker;
    }

    private static Tracker initilalize() throws NotAgreedException {
        PmoLog.v(TAG);
        Tracker tracker = null;
        try {
            Context context = PmoApplication.getAppContext();
            // Checked on every attempt until a tracker exists; once one is created, it is not
            // checked again.
            if (! PreferenceStore.hasEulaPpAgreed(context)) {
                throw new NotAgreedException();
            }
            String id = context.getString(R.string.analytics_tracking_id);
            PmoLog.d(TAG, "Tracking ID: " + id);
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(id);
        } catch (NotAgreedException e) {
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
        return tracker;
    }

    public static void sendScreenName(String screenName, String referrer) {
        PmoLog.v(TAG, "screen: " + screenName + " / referrer: " + referrer);
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                throw new IllegalStateException("tracker == null");
            }

            // An empty or null referrer leaves in place whatever referrer an earlier call set on
            // the shared tracker.
            if (! TextUtils.isEmpty(referrer)) {
                tracker.setReferrer(referrer);
            }
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

        } catch (NotAgreedException e) {
            // A missing agreement is an expected state, so it is logged at debug level rather than
            // as an error.
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
    }

    public static void sendEvent(String event, String referrer) {
        PmoLog.v(TAG, "event: " + event + " / referrer: " + referrer);
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                throw new IllegalStateException("tracker == null");
            }

            if (! TextUtils.isEmpty(referrer)) {
                tracker.setReferrer(referrer);
            }
            // EventBuilder takes category then action, so the event name becomes the category and
            // the referrer becomes the action.
            tracker.send(new HitBuilders.EventBuilder(event, referrer).build());

        } catch (NotAgreedException e) {
            PmoLog.d(TAG, e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }
    }

}
