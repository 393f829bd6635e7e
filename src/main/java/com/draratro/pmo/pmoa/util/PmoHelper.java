/*
 * Creates a web request manager for the application's API server, using the app's user agent and a
 * single worker thread. It then reads the current account's access token and secret from the
 * account manager, sets both on the manager and returns it.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Context;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;

public class PmoHelper {

    private static final int WEB_REQUEST_THREAD_COUNT = 1;

    public static WebRequestManager genWebRequestManager(Context context) {
        WebRequestManager mgr = new WebRequestManager(PmoApplication.API_SERVER_URL, PmoUserAgent.getPmoUserAgent(context),
                WEB_REQUEST_THREAD_COUNT);
        AccountManager accountMgr = AccountManager.getInstance(context);
        AccessTokenDto dto = accountMgr.getAccessToken();
        // Configure auth
        mgr.setAccessToken(dto.getAccessToken(), dto.getAccessTokenSecret());
        return mgr;
    }

}
