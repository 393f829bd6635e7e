package com.draratro.csx.ad.mobile.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.draratro.csx.ad.mobile.common.AdProperty.Env;
import com.draratro.csx.ad.mobile.common.AdProperty.LoadStatus;
import com.draratro.csx.ad.mobile.common.AdProperty.ProgressType;
import com.draratro.csx.ad.mobile.common.AdUtil;
import com.draratro.csx.ad.mobile.exception.AdException;
import com.draratro.csx.ad.mobile.param.AdNetworkParams;
import com.draratro.csx.ad.mobile.param.WebAdViewParam;
import com.draratro.csx.ad.mobile.param.WindowIdParam;

import java.util.Timer;

/**
 * WebView that loads the ad page and tracks one request at a time through loadStatus, progressType
 * and ready.
 */
public class WebAdView extends WebView {
    /**
     * Production endpoint values are used until init receives a non-null Env.
     */
    private String protocol = Env.PROD.getProtocol();
    private String host = Env.PROD.getHost();
    private String samEnv = Env.PROD.getSamEnv();
    /**
     * The minified page is the default; setDebugPath and setPath switch between the two page
     * names.
     */
    private String path = "/csx/csxwin/html/android.min.html";

    WebAdJavaScriptInterface.ADJSProperty jsProperty = null;
    Timer timer;
    private float density = 0f;
    Context context;
    WebAdViewListener listener;
    ProgressType progressType = ProgressType.UNKNOWN_AD;
    LoadStatus loadStatus = LoadStatus.INIT;
    private int timeoutMs = 0;
    /**
     * True while no load or reload is pending. startTimeout clears it, and the JavaScript bridge
     * sets it again when the page reports back.
     */
    boolean ready = true;
    /**
     * Monitor shared with WebAdJavaScriptInterface for checking and changing load state.
     */
    final Object lock = new Object();

    /**
     * Constructs this object.
     * @param context
     */
    public WebAdView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Constructs this object.
     * @param context
     */
    public WebAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Constructs this object.
     * @param context
     * @param params Parameters for the ad display
     * @throws AdException
     */
    public WebAdView(Context context, WebAdViewParam params) throws AdException {
        super(context);
        this.context = context;
        // super must run first, so the null check follows it; init does all other validation.
        if (params == null) {
            throw new AdException("WebAdViewParam is null.");
        }

        init(params.getEntityId(),
                params.getWidparam(),
                params.getEnv(),
                params.getListener(),
                params.getWidth(),
                params.getHeight(),
                params.getLang(),
                params.getCountry(),
                params.getUniqueId(),
                params.getAdNetworkParams(),
                params.getTimeout());
    }

    /**
     * Sets the path to the ad display.
     */
    public void setDebugPath() {
        this.path = "/csx/csxwin/html/android.html";
    }

    /**
     * Sets the path to the ad display.
     */
    public void setPath() {
        this.path = "/csx/csxwin/html/android.min.html";
    }

    /**
     * 広告が表示されたときに呼び出されるリスナーです.
     */
    public interface WebAdViewListener {
        /**
         * 広告の表示が完了したタイミングで呼び出されます.
         * <p>このメソッドをオーバーライドして広告初期表示処理を行います</p>
         * @param width 広告サイズ幅
         * @param height 広告サイズ高さ
         * @param impBound インプレッション算出方法
         * @param callType 処理種別
         */
        public abstract void onAdLoaded(int width, int height, int impBound, ProgressType callType);

        /**
         * 広告の読み込みでエラーが発生した時に呼び出されます.
         * @param type 処理種別
         * @param errorCode アドビューで一意に割り当てられたエラーコード
         */
        public abstract void onLoadAdError(ProgressType type, String errorCode);

        /**
         * 広告がタップされたタイミングで呼び出されます.
         * @param url 広告に関連付けられたターゲットURL
         * @return 処理結果
         */
        public abstract boolean onAdTapped(String url);
    }

    /**
     * Sets SSL, HTTPS.
     * @param isHttps true to access over HTTPS.
     */
    public void setSecure(boolean isHttps) {
        // init overwrites the protocol when it is given a non-null Env, so this must be called
        // afterwards to take effect.
        if (isHttps) {
            this.protocol = "https";
        } else {
            this.protocol = "http";
        }
    }

    /**
     * Divides the size by the display density.
     * @param size Size
     * @return Scaled size
     */
    private int toPixels(int size) {
        // Divides rather than multiplies: 320 at density 2.0 gives 160. loadDensity must run
        // first; with density 0 the quotient is infinite and Math.round returns Integer.MAX_VALUE.
        float pixelsF = size / density;
        return Math.round(pixelsF);
    }

    /**
     * Ensure that the SAM parameters.
     * @param arParam Ad network parameter
     * @return Ad network parameter converted
     */
    private AdNetworkParams ensureSamParams(AdNetworkParams arParam) throws AdException {
        // Guarantees a SAM entry under "SCEWEB" with an environment set. A caller-supplied arParam
        // is changed in place, and an entry of another type under that key fails the cast.
        AdNetworkParams.SAMParams samParams = null;

        boolean isSamSetting = false;
        if (arParam == null) {
            arParam = new AdNetworkParams();
        } else {
            samParams = (AdNetworkParams.SAMParams) arParam.getAdNetworkParams().get("SCEWEB");
            if (samParams != null) {
                isSamSetting = true;
            }
        }

        if (isSamSetting) {
            if (samParams.getEnv() == null) {
                // An environment that the caller set on its own SAM entry is kept.
                samParams.setEnv(samEnv);
            }
        } else {
            samParams = arParam.new SAMParams();
            samParams.setEnv(samEnv);
            arParam.setAdNetworkParams(samParams);
        }
        return arParam;
    }

    /**
     * Loads the density.
     * @param context Context
     */
    private void loadDensity(Context context) {
        // Must run before toPixels. density does not depend on the user's font scale. The context
        // must be an Activity.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
    }

    protected final float getDensity() {
        return density;
    }

    /**
     * Sets the unique ID passed to the ad page.
     * @param uniqueId Unique ID
     */
    protected final void setUniqueId(String uniqueId) {
        // Only valid after init has created jsProperty.
        jsProperty.uniqueId = uniqueId;
    }

    /**
     * Starts timeout.
     */
    private void startTimeout() {
        // Marks a request as in progress.
        ready = false;

        // Cancelling the previous timer keeps at most one timeout pending. With timeoutMs of 0 or
        // less no new timer starts, and ready stays false until the page reports back.
        if (timer != null) {
            timer.cancel();
        }

        if (timeoutMs > 0) {
            timer = new Timer();
            timer.schedule(new AdTimeoutTask(this), timeoutMs);
        }
    }

    /**
     * Initializes.
     * @param entityId Entity ID
     * @param windowParam Window ID(s) to be set
     * @param env Setting the access server
     * @param listener WebAdViewListener
     * @param width Desired width
     * @param height Desired height
     * @param strLang Language
     * @param strCountry Country code
     * @param uniqueId Unique ID
     * @param arParam Ad network parameter
     * @param timeoutMs Waiting time(msec)
     * @throws AdException
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void init(
            String entityId,
            WindowIdParam windowParam,
            Env env,
            WebAdViewListener listener,
            int width,
            int height,
            String strLang,
            String strCountry,
            String uniqueId,
            AdNetworkParams arParam,
            int timeoutMs) throws AdException {
        // At this stage you will not be shown.
        this.setVisibility(View.GONE);

        // Exception of a settings check.
        // entityId
        if (!AdUtil.checkEntityId(entityId)) {
            StringBuilder builder = new StringBuilder("EntityId[");
            builder.append(entityId).append("] is illegal value.");
            throw new AdException(builder.toString());
        }
        // windowIdSet
        boolean widCheck = false;

        // At least one density variant must be given, and every variant given must pass
        // checkWindowId.
        if (windowParam != null) {
            // commonWindowId
            if (windowParam.getCommonWid() != null) {
                if (!AdUtil.checkWindowId(windowParam.getCommonWid())) {
                    StringBuilder builder = new StringBuilder("CommonWindowId[");
                    builder.append(windowParam.getCommonWid()).append("] is illegal value.");
                    throw new AdException(builder.toString());
                }
                widCheck = true;
            }
            // ldpiWindowId
            if (windowParam.getLdpiWid() != null) {
                if (!AdUtil.checkWindowId(windowParam.getLdpiWid())) {
                    StringBuilder builder = new StringBuilder("LdpiWindowId[");
                    builder.append(windowParam.getLdpiWid()).append("] is illegal value.");
                    throw new AdException(builder.toString());
                }
                widCheck = true;
            }
            // mdpiWindowId
            if (windowParam.getMdpiWid() != null) {
                if (!AdUtil.checkWindowId(windowParam.getMdpiWid())) {
                    StringBuilder builder = new StringBuilder("MdpiWindowId[");
                    builder.append(windowParam.getMdpiWid()).append("] is illegal value.");
                    throw new AdException(builder.toString());
                }
                widCheck = true;
            }
            // hdpiWindowId
            if (windowParam.getHdpiWid() != null) {
                if (!AdUtil.checkWindowId(windowParam.getHdpiWid())) {
                    StringBuilder builder = new StringBuilder("HdipWindowId[");
                    builder.append(windowParam.getHdpiWid()).append("] is illegal value.");
                    throw new AdException(builder.toString());
                }
                widCheck = true;
            }
            // xhdpiWindowId
            if (windowParam.getXhdpiWid() != null) {
                if (!AdUtil.checkWindowId(windowParam.getXhdpiWid())) {
                    StringBuilder builder = new StringBuilder("XhdpiWindowId[");
                    builder.append(windowParam.getXhdpiWid()).append("] is illegal value.");
                    throw new AdException(builder.toString());
                }
                widCheck = true;
            }
            // xxhdpiWindowId
            if (windowParam.getXxhdpiWid() != null) {
                if (!AdUtil.checkWindowId(windowParam.getXxhdpiWid())) {
                    StringBuilder builder = new StringBuilder("XxhdpiWindowId[");
                    builder.append(windowParam.getXxhdpiWid()).append("] is illegal value.");
                    throw new AdException(builder.toString());
                }
                widCheck = true;
            }
            // xxxhdpiWindowId
            if (windowParam.getXxxhdpiWid() != null) {
                if (!AdUtil.checkWindowId(windowParam.getXxxhdpiWid())) {
                    StringBuilder builder = new StringBuilder("XxxhdpiWindowId[");
                    builder.append(windowParam.getXxxhdpiWid()).append("] is illegal value.");
                    throw new AdException(builder.toString());
                }
                widCheck = true;
            }
        }

        if (!widCheck) {
            throw new AdException("WindowId is required.");
        }
        // width
        // height
        if (width <= 0 || height < 0) {
            // Reached for a width of 0 or less or a negative height; a height of 0 is accepted.
            StringBuilder builder = new StringBuilder("width[");
            builder.append(width).append("] or height[");
            builder.append(height).append("] is illegal value.");
            throw new AdException(builder.toString());
        }
        // listener
        if (listener == null) {
            throw new AdException("WebAdViewListener is required.");
        }
        // strLang
        if (!AdUtil.checkLangCode(strLang)) {
            StringBuilder builder = new StringBuilder("lang[");
            builder.append(strLang).append("] is illegal value.");
            throw new AdException(builder.toString());
        }
        // strCountry
        if (!AdUtil.checkCountryCode(strCountry)) {
            StringBuilder builder = new StringBuilder("country[");
            builder.append(strCountry).append("] is illegal value.");
            throw new AdException(builder.toString());
        }

        synchronized (lock) {
            // Re-initialising is refused only during a load; any other state may be initialised
            // again.
            if (LoadStatus.NOW_LOADING.equals(loadStatus)) {
                throw new AdException("Ad is Loading.");
            }
        }

        // Env must be applied before ensureSamParams, which copies samEnv into the SAM entry.
        if (env != null) {
            this.protocol = env.getProtocol();
            this.host = env.getHost();
            this.samEnv = env.getSamEnv();
        }

        // A value of 0 or less disables the load timeout.
        this.timeoutMs = timeoutMs;

        this.listener = listener;
        try {
            // WebView setting
            this.getSettings().setJavaScriptEnabled(true);
            // JavaScript, enabled just above, is needed for the page to reach the WebAd bridge and
            // for the javascript: calls made by reloadPage, resizeAd and sendImpression.
            this.getSettings().setUseWideViewPort(true);
            this.getSettings().setLoadWithOverviewMode(true);
            this.getSettings().setSupportZoom(false);
            this.getSettings().setBuiltInZoomControls(false);
            this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Fixes text at 100% so the user's font size does not change the ad layout; older
                // releases use the NORMAL text size instead.
                this.getSettings().setTextZoom(100);
            } else {
                this.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            }
            this.getSettings().setDomStorageEnabled(true);
            this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            this.setWebViewClient(new WebAdViewClient(context, this));
            this.setWebChromeClient(new WebChromeClient());

            // Density must be known before the sizes are scaled.
            loadDensity(context);

            // Scale the size by the density.
            int widthPx = toPixels(width);
            int heightPx = toPixels(height);

            // Ensures the SAM parameters are present.
            arParam = ensureSamParams(arParam);

            // Save JavaScript properties.
            this.jsProperty = new WebAdJavaScriptInterface.ADJSProperty(
                    entityId,
                    windowParam,
                    widthPx,
                    heightPx,
                    strLang,
                    strCountry,
                    uniqueId,
                    arParam);

            // The page reaches this bridge as the JavaScript object WebAd.
            this.addJavascriptInterface(new WebAdJavaScriptInterface(context, this, jsProperty), "WebAd");

            synchronized (lock) {
                // Marks the view as loadable; startLoad refuses views still in INIT.
                this.loadStatus = LoadStatus.INIT_FINISHED;
            }

            StringBuilder builder = new StringBuilder("LoadStatus : ");
            builder.append(loadStatus.name());
        } catch (Throwable e) {
            // Any setup failure, including a non-Activity context, surfaces as AdException, and
            // loadStatus is left unchanged.
            StringBuilder builder = new StringBuilder("init setting is failed.");
            builder.append("\n").append(e.getClass().getName());
            builder.append(" : ").append(e.getMessage());
            throw new AdException(builder.toString());
        }
    }

    /**
     * Notifies if the parent class can load the ad.
     * @throws AdException
     */
    protected final synchronized boolean startLoad() throws AdException {
        // Returns false without side effects when the view is uninitialised, already loading, or
        // still waiting on a previous request.
        synchronized (lock) {
            // Loading requires an initialized view that is not already loading.
            if (LoadStatus.INIT.equals(this.loadStatus)) {
                return false;
            }

            if (LoadStatus.NOW_LOADING.equals(this.loadStatus)) {
                return false;
            }

            if (!ready) {
                return false;
            }

            this.loadStatus = LoadStatus.NOW_LOADING;
            this.progressType = ProgressType.LOAD_AD;
        }
        // Called outside the lock; it clears ready and arms the timeout.
        startTimeout();

        return true;
    }

    /**
     * Loads and displays the ad webview.
     */
    protected final synchronized void loadPage() {
        // Display
        StringBuilder target = new StringBuilder(String.valueOf(this.protocol));
        target.append("://").append(this.host).append(this.path);
        this.loadUrl(target.toString());
    }

    /**
     * Requests to load the ad.
     * @throws AdException
     */
    public synchronized void loadAd() throws AdException {
        if (!startLoad()) {
            throw new AdException("loadAd failure.");
        }

        loadPage();
    }

    /**
     * Notifies if the parent class can reload or resize the ad.
     * @throws AdException
     */
    protected final synchronized int checkProgress(ProgressType type) throws AdException {
        // Returns -1 when refused, 1 when a reload is already running, and 0 when the request may
        // go ahead. A resize only needs a finished load and does not touch ready, progressType or
        // the timeout.
        StringBuilder builder = null;

        builder = new StringBuilder("status : ");
        builder.append(loadStatus);

        builder = new StringBuilder("callType : ");
        builder.append(progressType);

        builder = new StringBuilder("type : ");
        builder.append(type);

        synchronized (lock) {
            // Only allowed once the ad has finished loading.
            if (!LoadStatus.LOAD_FINISHED.equals(loadStatus)) {
                return -1;
            }

            if (ProgressType.RELOAD_AD.equals(type)) {
                if (!ready) {
                    // A reload already in progress yields 1.
                    if (ProgressType.RELOAD_AD.equals(progressType)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }

                this.progressType = ProgressType.RELOAD_AD;
            }
        }

        if (ProgressType.RELOAD_AD.equals(type)) {
            startTimeout();
        }

        return 0;
    }

    /**
     * Reloads the page.
     */
    protected final synchronized void reloadPage() {
        // Redraw
        this.loadUrl("javascript:reloadAd()");
    }

    /**
     * Reloads the ad.
     * @throws AdException
     */
    public synchronized void reloadAd() throws AdException {
        int flg = checkProgress(ProgressType.RELOAD_AD);
        if (flg == 0) {
            // "redraw" allowed.
        } else if (flg == 1) {
            // A reload is already in progress.
            return;
        } else {
            throw new AdException("reloadAd failure.");
        }

        reloadPage();
    }

    /**
     * Resizes the page.
     * @param width Desired width
     * @throws AdException
     */
    public synchronized void resizeAd(int width) throws AdException {
        // A height of 0 passes the validation in the two-argument form.
        resizeAd(width, 0);
    }

    /**
     * Resizes the ads.
     * @param width Desired width
     * @param height Desired height
     * @throws AdException
     */
    public synchronized void resizeAd(int width, int height) throws AdException {
        int flg = checkProgress(ProgressType.RESIZE_AD);

        if (flg == 0) {
            // "resize" is allowed.
        } else {
            throw new AdException("resizeAd failure.");
        }

        // Setting the size if there is a problem , only the resize error will occur.
        if (width <= 0 || height < 0) {
            StringBuilder builder = new StringBuilder("width[");
            builder.append(width).append("] or height[");
            builder.append(height).append("] is illegal value.");
            throw new AdException(builder.toString());
        }

        // Scales the size by the density.
        width = toPixels(width);
        height = toPixels(height);

        // The page answers through loadFinished or loadError with the resize type. For example,
        // 320 by 50 at density 2.0 is sent as resizeAd(160, 25).
        StringBuilder query = new StringBuilder("javascript:resizeAd(");
        query.append(width).append(", ");
        query.append(height).append(")");
        this.loadUrl(query.toString());
    }

    /**
     * Sends impressions.
     */
    public synchronized void sendImpression() {
        // Ignored until the first load has finished; the status is read without the lock.
        if (LoadStatus.LOAD_FINISHED.equals(this.loadStatus)) {
            this.loadUrl("javascript:impression()");
        }
    }

}
