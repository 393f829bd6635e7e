/*
 * Ties a WebRequestManager to one activity's lifetime. start() creates the manager once and loads
 * the stored access token into it. If no usable token exists, it asks the callback to jump to
 * login, unless the activity already is the login screen. stop() shuts the manager down and clears
 * it, so a later start() builds a fresh one. The synchronized methods share mRequestManager. The
 * WebRequestListener events are passed straight on to the callback given at construction.
 */
package com.draratro.pmo.pmoa.application;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.startup.nplogin.NpLoginActivity;
import com.draratro.pmo.pmoa.util.PmoLog;

public class PmoWebConnect implements WebRequestListener {

    private static final String TAG = "PmoWebConnect";

    protected Context mAppContext;
    private Activity mBaseActivity;
    protected WebRequestManager mRequestManager;
    protected PmoWebConnectCallback mCallback;

    /**
     * The activity is passed as both the activity and the callback, so PmoBaseActivity must itself
     * implement PmoWebConnectCallback.
     */
    public PmoWebConnect(PmoBaseActivity activity) {
        this(activity, activity); // Self implementation
    }

    public PmoWebConnect(Activity activity, PmoWebConnectCallback callback) throws IllegalArgumentException {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }

        mBaseActivity = activity;
        // The application context is kept for building the user agent and looking up the account,
        // so those uses don't depend on the activity's own context.
        mAppContext = activity.getApplicationContext();
        mCallback = callback;
    }

    //------------------------------------------------------------
    // public
    //------------------------------------------------------------
    public synchronized void start() {
        PmoLog.d(TAG);
        try {
            if (mRequestManager == null) {
                // The manager is only built when none exists. A second start() keeps the existing
                // manager and just checks the token again. The third argument, 12, is passed
                // through unchanged.
                mRequestManager = new WebRequestManager(PmoApplication.API_SERVER_URL,
                        PmoUserAgent.getPmoUserAgent(mAppContext), 12);
            }
            // A missing token is thrown here and caught below, where it is only logged. start()
            // then returns normally, and isStarted() is true even though no token was set.
            if (!confirmAccessToken()) {
                throw new IllegalStateException("confirmAccessToken() failed");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public synchronized void stop() {
        PmoLog.d(TAG);
        if (mRequestManager != null) {
            mRequestManager.shutdown();
            // Clearing the field makes isStarted() false and lets the next start() create a new
            // manager.
            mRequestManager = null;
            PmoLog.d(TAG, "WebRequestManager#shutdown()");
        }
    }

    /**
     * This is not synchronized itself. It gets its locking from stop().
     */
    public void shutdown() {
        PmoLog.d(TAG);
        stop();
    }

    public synchronized boolean isStarted() {
        return mRequestManager != null;
    }

    public synchronized boolean isActive() {
        // This is false before start(), after stop(), and whenever the manager reports that it is
        // inactive.
        return (mRequestManager != null && mRequestManager.isActive());
    }

    public synchronized WebRequestManager getRequestManager() {
        return mRequestManager;
    }

    //------------------------------------------------------------
    // private
    //------------------------------------------------------------
    private boolean confirmAccessToken() {
        PmoLog.d(TAG);

        // This is a precondition: start() always assigns the manager before calling here.
        if (mRequestManager == null) {
            throw new IllegalStateException("mRequestManager == null");
        }

        // Check if access token is existing
        AccountManager npAccMgr = AccountManager.getInstance(mAppContext);
        AccessTokenDto accessToken = npAccMgr.getAccessToken();

        boolean isOk = false;
        // The token counts as missing if the object is null or either the token or the secret is
        // null or empty. Both parts are needed for setAccessToken.
        if (accessToken == null || TextUtils.isEmpty(accessToken.getAccessToken())
                || TextUtils.isEmpty(accessToken.getAccessTokenSecret())) {
            // Get access token failed
            if (mBaseActivity instanceof NpLoginActivity) {
                // Already on the login screen
            } else {
                // Move to NpLoginActivity
                startLoginActivity();
            }
        } else {
            // Get access token succeeded
            mRequestManager.setAccessToken(accessToken.getAccessToken(), accessToken.getAccessTokenSecret());
            isOk = true;
        }

        return isOk;
    }

    //------------------------------------------------------------
    // override - implementation of WebRequestListener
    //------------------------------------------------------------
    @Override
    public void onBeginRequest() {
        // mCallback is non-null, because the constructor rejects null, so these forwards need no
        // check.
        mCallback.onBeginRequest();
    }

    @Override
    public void onEndRequest() {
        mCallback.onEndRequest();
    }

    @Override
    public void onTokenExpired() {
        PmoLog.e(TAG);
        mCallback.onTokenExpired();
    }

    //------------------------------------------------------------
    // private
    //------------------------------------------------------------
    private void startLoginActivity() {
        PmoLog.d(TAG);
        // This passes true for clearTask on every redirect to login.
        mCallback.jumpToNpLogin(true);
    }

    //------------------------------------------------------------
    // inner interface/class
    //------------------------------------------------------------
    public interface PmoWebConnectCallback {
        void onTokenExpired();
        void onBeginRequest();
        void onEndRequest();
        void jumpToNpLogin(boolean clearTask);
    }
}
