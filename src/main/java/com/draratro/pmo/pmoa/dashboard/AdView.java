/*
 * Hosts a web ad view with a gradient overlay stacked above it, and forwards the ad library's
 * load, error and tap callbacks to a single AdViewListener. initialize must run first. It builds
 * the ad parameters from the current advertisement environment and the signed-in user's id, then
 * adds the ad view and the gradient. loadAd stores the listener and starts loading, and reloadAd,
 * setAdSize and sendImpression act on the same ad view. onDestroy tears that view down and clears
 * the field.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draratro.csx.ad.mobile.common.AdProperty;
import com.draratro.csx.ad.mobile.exception.AdException;
import com.draratro.csx.ad.mobile.param.WebAdViewParam;
import com.draratro.csx.ad.mobile.view.WebAdView;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.HashMap;

public class AdView extends FrameLayout implements WebAdView.WebAdViewListener {

    private static final String TAG = AdView.class.getSimpleName();

    /**
     * The overlay fades from opaque black at the top to black at alpha 127 of 255, about half
     * opacity, at the bottom.
     */
    private static final int    AD_GRADIENT_TOP_COLOR = Color.argb(255, 0, 0, 0);
    private static final int    AD_GRADIENT_BOTTOM_COLOR = Color.argb(127, 0, 0, 0);

    private WebAdView   mAdWebView;
    private AdGradient  mAdGradient;

    /**
     * Callbacks for the embedding code. The load callback drops the progress type that the ad
     * library reports.
     */
    public static interface AdViewListener {
        public void onAdLoaded(int width, int height, int impbound);
        public void onAdLoadFailed();
        public void onAdTapped(String url);
    };

    private AdViewListener  mListener;

    /**
     * initialize looks ids up here by PmoApplication.ADVERTISEMENT_ENV. An environment missing
     * from this map or the window map yields null.
     */
    private static final HashMap<AdProperty.Env, String> ENV_TO_ENTITY_ID = new HashMap<AdProperty.Env, String>() {

        // The double-brace initializer creates an anonymous HashMap subclass, which is
        // Serializable, so it declares its own serialVersionUID.
        private static final long serialVersionUID = 5640171986396090020L;

        {
            put(AdProperty.Env.DEV,     "<DEV_ENTITY_ID>");
            put(AdProperty.Env.STAGE,   "<ENTITY_ID>");
            put(AdProperty.Env.PROD,    "<ENTITY_ID>");
        }
    };

    private static final HashMap<AdProperty.Env, String> ENV_TO_WINDOW_ID = new HashMap<AdProperty.Env, String>() {

        private static final long serialVersionUID = 5640171986396090020L;

        {
            put(AdProperty.Env.DEV,         "<DEV_WINDOW_ID>");
            put(AdProperty.Env.STAGE,       "<STAGE_WINDOW_ID>");
            put(AdProperty.Env.PROD,        "<PROD_WINDOW_ID>");
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(int width, int height) {

        try {
            // Clears any listener from an earlier load, so callbacks arriving before loadAd are
            // not forwarded.
            mListener = null;

            Context context = getContext();

            AccountManager accountMgr = AccountManager.getInstance(context);

            // Stays null when no account is stored, and is passed to the ad parameters as null.
            String uniqueId = null;

            if (accountMgr.hasAccountInfo()) {
                uniqueId = accountMgr.getAccountInfo().mUserId;
            }

            // チャンネル情報の設定
            WebAdViewParam param = new WebAdViewParam();
            {
                param.setEntityId(ENV_TO_ENTITY_ID.get(PmoApplication.ADVERTISEMENT_ENV));
                param.setWindowId(ENV_TO_WINDOW_ID.get(PmoApplication.ADVERTISEMENT_ENV));

                // リスナーを設定
                param.setListener(this);
                param.setWidth(width);
                param.setHeight(height);
                param.setUniqueId(uniqueId);

                param.setEnv(PmoApplication.ADVERTISEMENT_ENV);
            }

            // 広告ビューを作成
            mAdWebView = new WebAdView(context, param);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The ad view is added before the gradient, so the gradient is drawn on top of it and
            // receives touches first.
            addView(mAdWebView, layoutParams);

            mAdWebView.setBackgroundColor(Color.TRANSPARENT);

            mAdWebView.setLayerType(LAYER_TYPE_SOFTWARE, null);

            mAdGradient = new AdGradient(context);
            addView(mAdGradient, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // A clickable view consumes touches, so while this is true taps over the gradient
            // never reach the ad beneath. setAdClickable toggles this.
            mAdGradient.setClickable(true);

            setGradient(AD_GRADIENT_TOP_COLOR, AD_GRADIENT_BOTTOM_COLOR);
        } catch ( AdException e ) {
            PmoLog.e(TAG, e);
            // After logging, the AdException is rethrown as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public void onResume() {
        mAdWebView.onResume();
    }

    public void onPause() {
        if( mAdWebView != null ) {
            mAdWebView.onPause();
        }
    }

    /**
     * Detaches both clients and destroys the ad view. It then sets the field to null, so methods
     * that check it afterwards throw or log instead of using a destroyed view.
     */
    public void onDestroy() {
        if( mAdWebView != null ) {
            mAdWebView.stopLoading();
            mAdWebView.setWebChromeClient(null);
            mAdWebView.setWebViewClient(null);
            mAdWebView.removeAllViews();
            mAdWebView.destroy();
            mAdWebView = null;
        }
    }

    /**
     * Precondition: initialize has succeeded and listener is non-null. The listener is stored
     * before loading starts, so callbacks fired during loadAd reach it.
     */
    public void loadAd(AdViewListener listener) {
        PmoLog.d(TAG);
        try {
            if( mAdWebView == null ) {
                throw new IllegalStateException("mAdWebView == null");
            }

            if ( listener == null ) {
                throw new IllegalArgumentException("listener == null");
            }

            mListener = listener;

            mAdWebView.loadAd();
        } catch ( AdException e ) {
            PmoLog.e(TAG, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Needs an earlier loadAd so that a listener exists. Unlike loadAd, it catches every
     * Exception, including its own precondition exceptions, and rethrows each one wrapped in
     * IllegalStateException.
     */
    public void reloadAd() {
        PmoLog.d(TAG);
        try {
            if (mAdWebView == null) {
                throw new IllegalStateException("mAdWebView == null");
            }

            if (mListener == null) {
                throw new IllegalArgumentException("mListener == null");
            }

            mAdWebView.reloadAd();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only edits the width and height fields of the existing layout params, so the new size
     * appears at the next layout pass. Any failure, including a missing view, is logged and not
     * thrown.
     */
    public void setAdSize(int width, int height) {
        PmoLog.d(TAG, "widthPx: "+width+" heightPx: "+height);
        try {
            if (mAdWebView == null) {
                throw new IllegalStateException("mAdWebView == null");
            }

            if (mAdGradient == null) {
                throw new IllegalStateException("mAdGradient == null");
            }

            ViewGroup.LayoutParams webViewLayoutParams = mAdWebView.getLayoutParams();
            webViewLayoutParams.width = width;
            webViewLayoutParams.height = height;

            ViewGroup.LayoutParams gradientLayoutParams = mAdGradient.getLayoutParams();
            gradientLayoutParams.width = width;
            gradientLayoutParams.height = height;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * A missing ad view is logged rather than propagated, because only IllegalStateException is
     * caught.
     */
    public void sendImpression() {
        try {
            if ( mAdWebView == null ) {
                throw new IllegalStateException("mAdWebView == null");
            }
            mAdWebView.sendImpression();
        } catch ( IllegalStateException e ) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * While details are shown the gradient stops being clickable, so taps fall through to the ad
     * view beneath.
     */
    public void setAdClickable(boolean isDetailShown) {

        if (mAdGradient == null) {
            PmoLog.e(TAG, "mAdGradient == null");
            return;
        }

        mAdGradient.setClickable( !isDetailShown );
    }

    public void setGradient(int top, int bottom) {
        if (mAdGradient == null) {
            PmoLog.e(TAG, "mAdGradient == null");
            return;
        }

        mAdGradient.setGradient(top, bottom);
    }

    public void showGradient() {
        if (mAdGradient == null) {
            PmoLog.e(TAG, "mAdGradient == null");
            return;
        }

        mAdGradient.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE hides the gradient but keeps its place in the layout.
     */
    public void dismissGradient() {
        if (mAdGradient == null) {
            PmoLog.e(TAG, "mAdGradient == null");
            return;
        }

        mAdGradient.setVisibility(INVISIBLE);
    }

    /**
     * Makes the ad view visible and forwards the size and impression bound to the listener, if one
     * is set.
     */
    @Override
    public void onAdLoaded(int width, int height, int impbound, AdProperty.ProgressType progress) {
        PmoLog.d(TAG, "widthPx: "+width+" heightPx:"+height+" impBound:"+ impbound);

        if ( mAdWebView != null) {
            mAdWebView.setVisibility(VISIBLE);
        }

        if ( mListener != null ) {
            mListener.onAdLoaded(width, height, impbound);
        }
    }

    @Override
    public void onLoadAdError(AdProperty.ProgressType progress, String error) {
        PmoLog.e(TAG, "Progress: "+progress+" ERROR: "+error);

        if ( mListener != null ) {
            mListener.onAdLoadFailed();
        }
    }

    /**
     * An empty url is logged and not forwarded. The return value is false whatever happens.
     */
    @Override
    public boolean onAdTapped(String url) {
        PmoLog.d(TAG, "URL: "+url);
        try {
            if ( TextUtils.isEmpty(url) ) {
                throw new IllegalStateException("url == empty");
            }

            if ( mListener != null ) {
                mListener.onAdTapped(url);
            }
        } catch ( IllegalStateException e ) {
            PmoLog.e(TAG, e);
        }
        return false;
    }

}
