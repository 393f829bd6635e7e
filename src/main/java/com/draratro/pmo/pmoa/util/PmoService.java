/*
 * Asks the API server synchronously whether the service is available for the app's locale. It
 * builds a one-thread request manager, posts the locale's country and language, and waits for the
 * result. A null result, a result without mIsAvailable set, or any exception (which is logged)
 * yields false.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Context;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoServiceResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PmoService {

    private static final int WEB_REQUEST_THREAD_COUNT = 1;
    private static final int WEB_REQUEST_TIMEOUT_SECONDS = 30;

    private static final String TAG = PmoService.class.getSimpleName();

    public static boolean isAvailable(Context context) {
        boolean avaliability = false;

        WebRequestManager mgr = null;
        try {
            mgr = new WebRequestManager(PmoApplication.API_SERVER_URL, PmoUserAgent.getPmoUserAgent(context),
                    WEB_REQUEST_THREAD_COUNT);

            // Codes come from the app locale; Locale.JAPAN, for instance, gives country "JP" and
            // language "ja".
            final Locale locale = LocaleUtil.getAppLocale(context);
            final String country = locale.getCountry();
            final String lang = locale.getLanguage();

            WebRequestFuture<PmoServiceResult> webRequestFuture = mgr.postPmoServiceRequest(country, lang, null, null);

            // Blocks the calling thread for up to 30 seconds.
            PmoServiceResult result = webRequestFuture.getResult(WEB_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (result != null && result.mIsAvailable) {
                avaliability = true;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return avaliability;
    }

}
