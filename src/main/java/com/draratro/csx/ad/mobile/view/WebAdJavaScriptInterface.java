package com.draratro.csx.ad.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.draratro.csx.ad.mobile.common.AdProperty.LoadStatus;
import com.draratro.csx.ad.mobile.common.AdProperty.ProgressType;
import com.draratro.csx.ad.mobile.common.AdUtil;
import com.draratro.csx.ad.mobile.exception.AdException;
import com.draratro.csx.ad.mobile.param.AdNetworkParams;
import com.draratro.csx.ad.mobile.param.WindowIdParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Bridge object exposed to the ad page as "WebAd". Its annotated methods run on a WebView
 * background thread, so layout changes and listener callbacks are posted to the UI thread.
 */
public class WebAdJavaScriptInterface {
    private Activity activity;
    WebAdView webView;
    ADJSProperty property = null;

    /**
     * Constructs this object.
     */
    WebAdJavaScriptInterface(Context context, WebAdView webView, ADJSProperty property) {
        // The context must be an Activity; any other type fails this cast.
        this.activity = (Activity) context;
        this.webView = webView;
        this.property = property;
    }

    /**
     * Sets width and height.
     * @param width Width
     * @param height Height
     */
    private void applySize(int width, int height) {
        // Stores the new size so getWidth and getHeight report it to the page afterwards.
        property.width = width;
        property.height = height;

        // Scales back up by the density that WebAdView divided by: 160 at density 2.0 gives 320.0,
        // which the casts below truncate to 320.
        float density = webView.getDensity();
        float destWidth = property.width * density;
        float destHeight = density * property.height;

        // The view must already have layout parameters; this same instance is changed here and
        // applied on the UI thread.
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.width = (int) destWidth;
        params.height = (int) destHeight;
        activity.runOnUiThread(new SetLayoutParamsTask(this, params));
    }

    /**
     * Specifies that the <code>load</code> event.
     * This method is invoked from <code>WebView</code> in order to notify that the ad page has finished loading.
     * @param width Desired width
     * @param height Desired height
     * @param impBound Impression boundaries
     * @param type Load processing type
     */
    @JavascriptInterface
    public void loadFinished(final int width, final int height, final int impBound, final int type) {
        new StringBuilder("loadFinished width[").append(width).append("], height[").append(height)
                .append("], impBound[").append(impBound).append("], type[").append(type).append("]");
        ProgressType progressType = ProgressType.valueOf(type);

        try {
            // Held so these checks cannot interleave with startLoad, checkProgress or loadError.
            synchronized (webView.lock) {
                // Handles the result while a load is pending; resize results are always handled.
                if (!webView.ready && !ProgressType.RESIZE_AD.equals(progressType)
                        || ProgressType.RESIZE_AD.equals(progressType)) {
                    applySize(width, height);
                    // Only the first load moves to LOAD_FINISHED; reload and resize keep the
                    // current status.
                    if (ProgressType.LOAD_AD.equals(progressType)) {
                        webView.loadStatus = LoadStatus.LOAD_FINISHED;
                    }

                    if (webView.listener != null) {
                        if (!ProgressType.RESIZE_AD.equals(progressType)) {
                            // Setting ready lets the next load or reload start. A resize never
                            // cleared it, so it is left alone.
                            webView.ready = true;
                        }
                        activity.runOnUiThread(new NotifyAdLoadedTask(this, impBound, type));
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure while applying the result is reported through loadError with a null
            // error code.
            StringBuilder builder = new StringBuilder("loadFinished is failed.");
            builder.append("\n").append(e.getClass().getName());
            builder.append(" : ").append(e.getMessage());
            loadError(null, type);
        }
    }

    /**
     * Specifies that the <code>loadError</code> event.
     * This method is invoked from <code>WebView</code> in order to notify that loading the ad has failed.
     * @param errorCode Unique error codes
     * @param type Load processing type
     */
    @JavascriptInterface
    public void loadError(final String errorCode, final int type) {
        StringBuilder builder = new StringBuilder();
        builder.append("loadError errorCode[").append(errorCode).append("]");
        builder.append(", type[").append(type).append("]");
        ProgressType progressType = ProgressType.valueOf(type);

        synchronized (webView.lock) {
            // Handles the error while a load is pending; resize errors are always handled.
            if ((!webView.ready)
                        && (!ProgressType.RESIZE_AD.equals(progressType))
                    || ProgressType.RESIZE_AD.equals(progressType)) {
                // Returning to INIT_FINISHED lets loadAd be called again, since startLoad rejects
                // INIT and NOW_LOADING.
                if (ProgressType.LOAD_AD.equals(progressType)) {
                    webView.loadStatus = LoadStatus.INIT_FINISHED;
                }

                if (webView.listener != null) {
                    if (!ProgressType.RESIZE_AD.equals(progressType)) {
                        // As in loadFinished, only non-resize requests set ready again.
                        webView.ready = true;
                    }
                    activity.runOnUiThread(new NotifyLoadAdErrorTask(this, type, errorCode));
                }
            }
        }
    }

    /**
     * Gets the entity ID.
     * @return Entity ID
     */
    @JavascriptInterface
    public String getEntityId() {
        // Each getter returns "" or 0 when no property is set. A field that is itself null is
        // still returned as null.
        if (property == null) {
            return "";
        }
        return property.entityId;
    }

    /**
     * Gets the window ID.
     * @return Window ID
     */
    @JavascriptInterface
    public String getWindowIds() {
        if (property == null) {
            return "";
        }
        return property.windowIds;
    }

    /**
     * Gets the width.
     * @return Width
     */
    @JavascriptInterface
    public int getWidth() {
        if (property == null) {
            return 0;
        }
        return property.width;
    }

    /**
     * Gets the height.
     * @return Height
     */
    @JavascriptInterface
    public int getHeight() {
        if (property == null) {
            return 0;
        }
        return property.height;
    }

    /**
     * Gets the language code.
     * @return Language code
     */
    @JavascriptInterface
    public String getLang() {
        if (property == null) {
            return "";
        }
        return property.lang;
    }

    /**
     * Gets the country code.
     * @return Country code
     */
    @JavascriptInterface
    public String getCountry() {
        if (property == null) {
            return "";
        }
        return property.country;
    }

    /**
     * Gets the unique ID.
     * @return Unique ID
     */
    @JavascriptInterface
    public String getUniqueId() {
        if (property == null) {
            return "";
        }
        return property.uniqueId;
    }

    /**
     * Gets the ad network parameter.
     * @return Ad network parameter
     */
    @JavascriptInterface
    public String getAdNetworkParams() {
        if (property == null) {
            return "";
        }
        return property.flexibleParam;
    }

    /**
     * Gets the webAdViewVersion.
     * @return webAdViewVersion
     */
    @JavascriptInterface
    public String getWebAdViewVersion() {
        // Returns null when the resource is missing or unreadable, or when it lacks BUILD.VERSION;
        // every failure is swallowed.
        String version = null;
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream("/version.properties");
            Properties properties = new Properties();
            properties.load(is);
            version = properties.getProperty("BUILD.VERSION");
        } catch (Throwable throwable) {
            // Ignored.
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    // Ignored.
                }
            }
        }

        return version;
    }

    /**
     * This is a data class to manage the JavaScript properties.
     */
    public static class ADJSProperty {
        public String entityId;
        public String windowIds;
        public int width;
        public int height;
        public String lang;
        public String country;
        public String uniqueId;
        public String flexibleParam;
        
        /**
         * Constructs this object.
         * @param entityId Entity ID
         * @param widParam WindowID Param
         * @param width width
         * @param height height
         * @param lang Language
         * @param country Country code
         * @param uniqueId Unique ID
         * @param arParam Ad network parameter
         * @throws AdException
         */
        public ADJSProperty(String entityId, WindowIdParam widParam, int width, int height,
                String lang, String country, String uniqueId, AdNetworkParams arParam) throws AdException {
            // Both JSON strings stay null when the source map yields no JSON object. flexibleParam
            // also stays null when arParam is null.
            this.windowIds = null;
            this.flexibleParam = null;

            this.entityId = entityId;
            this.width = width;
            this.height = height;
            this.lang = lang;
            this.country = country;
            this.uniqueId = uniqueId;

            // widParam is dereferenced, so it must not be null. WebAdView.init only gets here
            // after at least one window id has passed its checks.
            JSONObject jsonObject = AdUtil.mapToJsonObject(widParam.getWindowIdMap());
            if (jsonObject != null) {
                this.windowIds = jsonObject.toString();
            }
            String widAfter = this.windowIds;

            if (arParam != null) {
                JSONObject jsonObject2 = AdUtil.mapToJsonObject(arParam.getAdNetworkParams());
                if (jsonObject2 != null) {
                    this.flexibleParam = jsonObject2.toString();
                }
                String paramAfter = this.flexibleParam;
            }
        }
    }
}
