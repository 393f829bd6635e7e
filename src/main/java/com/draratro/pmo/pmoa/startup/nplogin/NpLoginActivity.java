/*
 * Runs a browser-based OAuth sign-in inside a WebView and turns its result into a stored access
 * token and account before finishing with RESULT_OK. The flow runs beginNpLogin, then
 * loadExternalLandingPage, then the login pages in the WebView. When
 * NpLoginWebViewClient.onPageStarted sees the external-process redirect, requestAccessToken posts
 * the oauth code; onAccessTokenResponse saves the token and account and then starts the server
 * check. onPmoApplicationResponse then either finishes directly or first wipes cookies and caches
 * for a changed user. Every failure goes through showErrorView, which clears the token and turns
 * the splash overlay into a tap-to-retry that calls beginNpLogin again. The fields mLastUserId,
 * mRequestSet, mNpLoginUrls and mIsPmoNameInputViewShown carry state between these callbacks.
 */
package com.draratro.pmo.pmoa.startup.nplogin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar.ActionBarMode;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBar.ActionBarType;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoUserAgent;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.account.AccessTokenDto;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.constants.ServerConst;
import com.draratro.pmo.pmoa.application.developer.DeveloperSettingsActivity;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.application.tester.TestActivity;
import com.draratro.pmo.pmoa.notification.NotificationHelper;
import com.draratro.pmo.pmoa.notification.NotificationInfo;
import com.draratro.pmo.pmoa.notification.pushnotification.PushNotificationService;
import com.draratro.pmo.pmoa.pmolib.api.context.AccessTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.context.PmoApplicationContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AccessTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmoApplicationListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AccessTokenResult;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoApplicationResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.AppItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionService;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutStartIntentService;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;
import com.draratro.pmo.pmoa.util.imagecache.ImageCacheTask;
import com.draratro.pmo.pmoa.util.imagecache.ImageCacheTask.CacheTaskListener;
import com.draratro.pmo.pmoa.util.installreferrer.InstallReferrerHelper;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import jp.co.draratro.tablet.PersonalSpace.R;

public class NpLoginActivity extends ActionBarActivity implements AccessTokenListener, PmoApplicationListener {
    
    private final static String TAG = "NpLoginActivity";
    
    /**
     * Path the login site redirects to: it is sent URL-encoded as redirect_url, and onPageStarted
     * compares each page path against it exactly to detect the end of the web login.
     */
    private static final String    UI_EXTERNAL_PROCESS                     = "/ui/external-process";
    
    /**
     * Request codes for the two test-mode screens; onResume compares mActivityResult.mRequestCode
     * with them to decide whether their result asks this activity to finish.
     */
    private static final int INTENT_REQUEST_DEVELOPER_SETTINGS      = 1;
    private static final int INTENT_REQUEST_TEST_ACTIVITY        = 2;

    private RelativeLayout mBaseLayout;
    /**
     * Splash overlay that also serves as the retry surface: showRestartViewWithErrorToast makes it
     * visible with a click listener that restarts login, and beginNpLogin removes that listener
     * again.
     */
    private View mSplashBaseLayout;    
    private ProgressBar mLoadingProgress;
    
    /**
     * User ID of the account stored before this login; it is filled by
     * checkUserChangedAndSaveTokenAndAccount and compared in finishActivityForStart. Only
     * beginNpLogin resets it.
     */
    private String mLastUserId;

    private WebView mWebView;
    
    /**
     * Created lazily on the first beginNpLogin and reused on retries; after a successful token
     * response it also carries the access token for the server check request.
     */
    private WebRequestManager mRequestManager;    
    
    /**
     * Every URL whose page finished loading, query included; backupNpLoginCookies derives from
     * these the hosts and path prefixes whose cookies survive a user change.
     */
    private HashSet<String> mNpLoginUrls;
    
    /**
     * Set when the WebView reports a load error, so that onPageFinished keeps the error splash and
     * progress bar as they are; loadExternalLandingPage clears it on every attempt.
     */
    private boolean mErrorOccurredInExternalLanding = false;
    
    /**
     * Full authorization URL of the current attempt; it is reloaded when the redirect arrives
     * without an oauth_code.
     */
    private String mLoginUrl;
    
    /**
     * Null unless the launching intent carried a non-zero notification type; it is passed to the
     * sign-in or sign-up analytics event.
     */
    private NotificationInfo mNotificationInfo;
    
    /**
     * Becomes true once any navigation targets the server's /ui/userinfo page, and then selects
     * the SignUp event instead of SignIn after the token arrives.
     */
    private boolean mIsPmoNameInputViewShown = false;
    
    /**
     * Oauth codes already posted. Nothing clears this set, so a given code is sent at most once
     * for the life of this activity, retries included.
     */
    private HashSet<String> mRequestSet = new HashSet<String>();
    
    public NpLoginActivity() {
        super(null);
        PmoLog.v(TAG);
    }
    
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity targetActivity) {
        return null;
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PmoLog.v(TAG);
        
        setActionBarType(ActionBarType.ACTIONBAR_TYPE_OVERLAY);
        setActionBarMode(ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);
        
        super.onCreate(savedInstanceState);
        
        // Outside test mode the action bar is hidden; in test mode it stays visible and carries
        // the developer and test menu.
        if (!PmoApplication.isTestMode()) {
            mActionBar.hide();
        }
        
        Intent intent = getIntent();
        mNotificationInfo = getNotificationInfoFromIntent(intent);
        
        setContentView(R.layout.nplogin_activity);
        
        // Looks up the static, no-argument WebView method enablePlatformNotifications by
        // reflection and invokes it with a null receiver because it is static. Each of the three
        // reflective failures is only logged, so onCreate continues either way.
        Class webviewClass = android.webkit.WebView.class;
        Class[] argTypes = new Class[] { };
        
        try {
            Method m = webviewClass.getMethod("enablePlatformNotifications", argTypes);
            m.invoke(null);
        } catch (NoSuchMethodException e) {
            PmoLog.e(TAG, e);
        } catch (InvocationTargetException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalAccessException e) {
            PmoLog.e(TAG, e);
        }
        
        mBaseLayout = (RelativeLayout) findViewById(R.id.baseLayout);
        mLoadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

        // mWebView
        mWebView = (WebView) findViewById(R.id.webview_login);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // A saved WebView state is restored, but the cache is then cleared and beginNpLogin below
        // always loads a fresh landing page on top of it.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }        
        mWebView.clearCache(true);
        // Cookies must be accepted for the login pages; onUserChanged later backs up and restores
        // exactly those cookies.
        CookieManager.getInstance().setAcceptCookie(true);
        
        mNpLoginUrls = new HashSet<String>();
        
        NpLoginWebViewClient webViewClient = new NpLoginWebViewClient();
        mWebView.setWebViewClient(webViewClient);
        NpLoginWebChromeClient webChromeClient = new NpLoginWebChromeClient();
        mWebView.setWebChromeClient(webChromeClient);
        
        mSplashBaseLayout = (View) findViewById(R.id.splash_baseLayout);
        // A null listener leaves taps on the splash without effect until an error installs the
        // retry listener.
        mSplashBaseLayout.setOnClickListener(null);
        
        beginNpLogin();
    }    
    
    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }
    
    /**
     * Both int extras default to 0, and type 0 means the activity was not started from a
     * notification, which gives null. For example, type 6, hour 9 and a message ID give
     * NotificationInfo(6, 9, msgId); the hour is kept even when it is 0.
     */
    private static NotificationInfo getNotificationInfoFromIntent(Intent intent) {
        int notificationType = intent.getIntExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_TYPE", 0);
        int notificationHour = intent.getIntExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_HOUR", 0);
        String notificationMsgId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_NOTIFY_MSG_ID");
        
        NotificationInfo notificationInfo = null;
        if (notificationType != 0) {
            notificationInfo = new NotificationInfo(notificationType, notificationHour, notificationMsgId);
        }
        
        return notificationInfo;
    }
    
    /**
     * Scans the pairs of AVAILABLE_API_URLS for the first one whose column 0 equals the current
     * API server URL, ignoring case, and returns "column1 column0". If no pair matches, it returns
     * an empty string.
     */
    private String getConnectedServer() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < ServerConst.AVAILABLE_API_URLS.length; i++) {
            if (PmoApplication.API_SERVER_URL.compareToIgnoreCase(ServerConst.AVAILABLE_API_URLS[i][0]) == 0) {
                str.append(ServerConst.AVAILABLE_API_URLS[i][1]);
                str.append(" ");
                str.append(ServerConst.AVAILABLE_API_URLS[i][0]);
                break;
            }
        }
                
        return str.toString();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The test menu exists only in test mode; otherwise only the base class menu applies.
        if (PmoApplication.isTestMode()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.nplogin_test, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
        case R.id.actionbar_main_icon:
            mActionBar.hide();
            break;
        case R.id.menu_developer_settings:
            {
                Intent intent = new Intent(this, DeveloperSettingsActivity.class);
                // The results of both screens come back through mActivityResult, which onResume
                // inspects.
                startActivityForResult(intent, INTENT_REQUEST_DEVELOPER_SETTINGS);
            }
            break;            
        case R.id.menu_test:
            {
                Intent intent = new Intent(this, TestActivity.class);
                startActivityForResult(intent, INTENT_REQUEST_TEST_ACTIVITY);
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PmoLog.v(TAG);

        // The WebView writes its history into the bundle before the base class saves its own
        // state; onDestroy sets mWebView to null, so this check guards saves after teardown.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        // Back first walks the WebView's page history; the activity's own back handling only runs
        // once the WebView has no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }    
    
    @Override
    protected void onPause() {
        PmoLog.v(TAG);
        
        super.onPause();
        
        if (mWebView != null) {
            mWebView.onPause();
        }
    }    
    
    @Override
    protected void onResume() {
        PmoLog.v(TAG);
        
        super.onResume();

        if (mWebView != null) {
            mWebView.onResume();
            // The current page is reloaded on every resume, including the first one right after
            // onCreate started loading the landing page.
            mWebView.reload();
        }
        
        // Only the developer-settings and test screens are checked here. If either asked to
        // finish, the activity ends before the token-expired toast can be shown.
        if (mActivityResult != null) {
            boolean isResultFinishApp = false;
            switch (mActivityResult.mRequestCode) {
            case INTENT_REQUEST_DEVELOPER_SETTINGS:
            case INTENT_REQUEST_TEST_ACTIVITY:
                // 65537: result code asking to finish the app
                if (mActivityResult.mResultCode == ActivityResultDto.RESULT_FINISH_REQUIRED) {
                    isResultFinishApp = true;
                }
                break;
            }
            
            if (isResultFinishApp) {
                finish();
                return;
            }
        }        
        
        showTokenExpiredErrorIfNeeded();
    }    
    
    /**
     * Shows the session-expired toast at most once per stored flag, because the flag is cleared
     * right after showing. A failure in the preference store is only logged.
     */
    private void showTokenExpiredErrorIfNeeded() {
        try {
            if (PreferenceStore.needToShowTokenExpiredError(this)) {
                Toast.makeText(this, R.string.str_error_general_sessionexpired, Toast.LENGTH_LONG).show();
                PreferenceStore.setNeedToShowTokenExpiredError(this, false);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {        
        super.onConfigurationChanged(newConfig);
    }    
    
    @Override
    protected void onDestroy() {
        PmoLog.v(TAG);
        
        if (mBaseLayout != null) {
            mBaseLayout.removeAllViews();
        }
        // Teardown order: stop the load, drop the cache, detach both clients so no further
        // callbacks reach this activity's handlers, then destroy. Setting the field to null makes
        // the null checks in onPause and onSaveInstanceState skip it.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
    
    /**
     * Starts or restarts a login attempt: it clears any stored access token and resets the
     * per-attempt fields. It runs from onCreate and from a tap on the error splash; mRequestSet is
     * deliberately left as it is.
     */
    private void beginNpLogin() {
        PmoLog.v(TAG);
        
        // Removes the retry listener so further taps during the new attempt do not start it again.
        mSplashBaseLayout.setOnClickListener(null);
        
        AccountManager accountManager = AccountManager.getInstance(this);
        accountManager.clearAccessToken();
        
        mIsPmoNameInputViewShown = false;
        mLoginUrl = null;
        mLastUserId = null;
        
        if (mRequestManager == null) {
            mRequestManager = new WebRequestManager(PmoApplication.API_SERVER_URL, PmoUserAgent.getPmoUserAgent(this));
        }        
        
        loadExternalLandingPage();
    }
    
    /**
     * Builds the authorization URL from the server URL, the app locale and the encoded redirect
     * path. For a ja_JP locale it contains lang=ja&cntry=JP and redirect_url set to the encoded
     * server URL plus /ui/external-process. Any failure shows the try-again error splash.
     */
    private void loadExternalLandingPage() {
        PmoLog.v(TAG);
        
        try {
            // Cleared first so that onPageFinished may again hide the splash for this attempt.
            mErrorOccurredInExternalLanding = false;
            Locale locale = LocaleUtil.getAppLocale(this);
            String url = PmoApplication.API_SERVER_URL + "/api/3.0/oauth2/auth?app=Androidmobileapp2"
                                 + "&lang=" + locale.getLanguage()
                                 + "&cntry=" + locale.getCountry()
                                 + "&redirect_url=" + URLEncoder.encode(PmoApplication.API_SERVER_URL + UI_EXTERNAL_PROCESS, "UTF-8");
            mLoginUrl = url;
            sendViewUrlToSiteCatalyst(mLoginUrl);
            mWebView.loadUrl(mLoginUrl);
        } catch (UnsupportedEncodingException e) {
            PmoLog.e(TAG, e);
            showErrorView(R.string.str_error_general_tryagainlater);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showErrorView(R.string.str_error_general_tryagainlater);
        }
    }
    
    /**
     * Failures while posting are only logged and show no error view. The response arrives through
     * onAccessTokenResponse, because this activity is the listener.
     */
    private void requestAccessToken(String paramUrl, String redirectUri, String oauthCode, String gid, Object userData) {
        try {
            // 同じoauth_codeで二重にリクエストしない
            if (!mRequestSet.contains(oauthCode)) {
                mRequestSet.add(oauthCode);
                mRequestManager.postAccessTokenRequest(paramUrl, redirectUri, oauthCode, gid, userData, this);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);            
        }
    }
    
    @Override
    public void onAccessTokenResponse(AccessTokenContext context, ResponseStatus status, AccessTokenResult result) {
        PmoLog.v(TAG, "status: " + status);
        
        try {
            if (status != ResponseStatus.SUCCEEDED) {
                // サーバー内部エラー
                throw new IllegalStateException("status: " + status);
            }

            if (result == null) {
                throw new IllegalStateException("result == null");
            }
            
            if (TextUtils.isEmpty(result.mAccessToken)) {
                throw new IllegalStateException("result.mAccessToken == empty");
            }

            if (TextUtils.isEmpty(result.mTokenType)) {
                throw new IllegalStateException("result.mTokenType == empty");
            }
            
            if (result.mUserInfo == null) {
                throw new IllegalStateException("result.mUserInfo == null");
            }
            
            if (TextUtils.isEmpty(result.mUserInfo.mUserId)) {
                throw new IllegalStateException("result.mUserInfo.mUserId == empty");
            }
            
            AccessTokenDto accessToken = new AccessTokenDto(result.mAccessToken, result.mTokenType);
            
            // 以後のWebアクセスに使うトークンをセットする
            mRequestManager.setAccessToken(result.mAccessToken, result.mTokenType);
            
            AccountInfoDto accountInfo = new AccountInfoDto(result.mUserInfo);
            
            // This must run before startServerHealthCheck, because finishActivityForStart relies
            // on the mLastUserId it records.
            checkUserChangedAndSaveTokenAndAccount(accessToken, accountInfo);
            
            // The event is SignUp when the user passed through the /ui/userinfo page during this
            // attempt, and SignIn otherwise.
            if (mIsPmoNameInputViewShown) {
                InstallReferrerHelper.sendInstallReferrerToDataAnalysis(
                		this, InstallReferrerHelper.EventName.SIGN_UP);
                sendEventToSiteCatalyst("SignUp", mNotificationInfo);
            } else {
                InstallReferrerHelper.sendInstallReferrerToDataAnalysis(
                		this, InstallReferrerHelper.EventName.SIGN_IN);
                sendEventToSiteCatalyst("SignIn", mNotificationInfo);
            }
            
            // Starts push-notification registration for the newly signed-in account.
            Intent pushNotifServiceIntent = new Intent(this, PushNotificationService.class);
            pushNotifServiceIntent.setAction("com.draratro.pmo.pmoa.notification.pushnotification.ACTION_START_REGISTRATION");
            startService(pushNotifServiceIntent);            
            
            // ウィジェットにログイン(ID変更含む)を通知する
            RecallWidgetControlService.sendActionChangeAuthentication(this);            

            startServerHealthCheck();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showErrorView(R.string.str_error_general_tryagainlater);
        }
    }
    
    // access_tokenとuser_idを保存する
    private void checkUserChangedAndSaveTokenAndAccount(AccessTokenDto accessToken,
                                                         AccountInfoDto accountInfo) throws IllegalStateException {
        PmoLog.v(TAG);

        // Runs once per attempt. The first call stores the previous account's user ID in
        // mLastUserId and only beginNpLogin resets it, so a second token response within one
        // attempt throws and ends in the error view.
        if (!TextUtils.isEmpty(mLastUserId)) {
            throw new IllegalStateException("mLastUserId != empty : " + mLastUserId);
        }

        // The previous account is read before the new one is handed to AccountManager. With no
        // stored account, mLastUserId stays null, the comparison below fails and the upload user
        // info is reset.
        AccountInfoDto lastAccountInfo = PreferenceStore.restoreAccountInfo(this);
        if (lastAccountInfo != null) {
            mLastUserId = lastAccountInfo.mUserId;
        }
        
        AccountManager accountManager = AccountManager.getInstance(this);
        
        accountManager.setAccessToken(accessToken);
        accountManager.setAccountInfo(accountInfo);
        
        // The comparison ignores case, so a stored "ABC" and a new "abc" count as the same user
        // here.
        if (accountInfo.mUserId.equalsIgnoreCase(mLastUserId)) {
            // 同一ユーザーがログインしたことになる
        } else {
            // UploadModelHelperが保存しているuser_id情報をリセットする
            UploadModelHelper.resetPmoAccountInfo(this);
        }
    }
    
    /**
     * Sends the server-state request with no user data; its answer arrives in
     * onPmoApplicationResponse.
     */
    private void startServerHealthCheck() {
        PmoLog.v(TAG);
        
        // 取得リクエスト発行        
        Object userData = null;
        mRequestManager.postPmoApplicationRequest(userData, this);
    }
    
    @Override
    public void onPmoApplicationResponse(final PmoApplicationContext context, final ResponseStatus status, final PmoApplicationResult result) {
        PmoLog.v(TAG, "status: " + status);
        
        try {
            if (status != ResponseStatus.SUCCEEDED) {
                // サーバー内部エラー
                throw new IllegalStateException("status: " + status);
            }
            
            if (result == null) {
                throw new IllegalStateException("result == null");
            }
            
            // アプリ情報取得成功
            if (checkServerCondition(result.mAppList) == false) {
                throw new NotReadyException();
            }

            finishActivityForStart();
        } catch (NotReadyException e) {
            PmoLog.e(TAG, e);
            showErrorView(R.string.str_error_general_servermaintenance);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showErrorView(R.string.str_error_general_tryagainlater);
        }
    }
    
    /**
     * Looks for the first item whose ID and display name both equal the expected strings exactly,
     * and returns true only if that item's status is exactly "available". If no item matches, the
     * result is false. A null list or null item fields throw, and the caller's generic catch turns
     * that into the try-again message.
     */
    private boolean checkServerCondition(List<AppItem> appList) {
        boolean bResult = false;
        for (AppItem item : appList) {
            if (item.mAppId.compareTo("pmo") == 0 && item.mAppName.compareTo("PlayMemories Online") == 0) {
                
                if (item.mStatus.compareTo("available") == 0) {
                    bResult = true;
                }
                
                break;
            }
        }
        return bResult;
    }
    
    /**
     * Compares the account now signed in with mLastUserId using case-sensitive equals. With no
     * previous account, mLastUserId is null and the user-changed path runs. An exception here
     * finishes the activity without setting RESULT_OK.
     */
    private void finishActivityForStart() {
        PmoLog.v(TAG);
        
        try {
            // ユーザーが変わっているかどうかチェックする
            String newUserId = AccountManager.getMyUserId(this);
            
            PmoLog.v(TAG, "old: " + mLastUserId + " new:" + newUserId);
            
            // ログインユーザーが切り替わっていた
            if (!newUserId.equals(mLastUserId)) {
                onUserChanged();
            } else {
                finishByLoginSucceeded();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }
    
    /**
     * Backs up the login site's cookies before removeAllCookie wipes every cookie, then clears the
     * WebView cache, the disk cache of the previous user and, asynchronously, the image cache.
     * Failures while wiping cookies or cache are only logged, so the disk and image cache clearing
     * still runs.
     */
    private void onUserChanged() throws IllegalArgumentException, IllegalStateException, IOException {
        final CookieManager cookieManager = CookieManager.getInstance();
        // NpLoginのcookieをバックアップしておく
        final HashMap<String, String> backupCookies = backupNpLoginCookies(cookieManager, mNpLoginUrls);
        
        try {
            // すべてのCookieを削除する
            if (cookieManager != null) {
                cookieManager.removeAllCookie();
            }
            // Cacheも削除する
            if (mWebView != null) {
                mWebView.clearCache(true);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // DiskCache Directoryをクリアする
        DiskCacheController.clearCacheDirByUserChanged(this, mLastUserId);

        // imagecacheが残っているとマズい
        final ImageCache imageCache = ImageCache.getInstance();
        if (imageCache != null) {
            final ImageCacheTask imageCacheTask = new ImageCacheTask(imageCache);
            // Restoring cookies and finishing happen only once the image-cache clear task reports
            // completion.
            imageCacheTask.startClearCacheTask(new CacheTaskListener() {
                @Override
                public void onTaskFinished() {
                    PmoLog.v(TAG);
                    
                    // Only the backed-up login cookies come back, so the new user keeps the login
                    // site session while all other cookies stay removed.
                    restoreNpLoginCookies(cookieManager, backupCookies);
                    finishByLoginSucceeded();
                }
            });
        }
    }
    
    /**
     * RESULT_OK is set before finish so the caller receives it; the shortcut and event detection
     * services are started with this context after finish has been requested.
     */
    private void finishByLoginSucceeded() {
        // ログイン完了ステータスを返して終了
        setResult(RESULT_OK);
        finish();
        // ログイン直後はSS起動でいいので、ここから再起動させる
        SsShortcutStartIntentService.restartSsShortcutIfPossible(this);
        EventDetectionService.startIfPossible(this);
    }

    private HashMap<String, String> backupNpLoginCookies(final CookieManager cookieManager, final HashSet<String> npLoginUrls) {
        final HashMap<String, String> results = new HashMap<String, String>();
        try {
            for (String urlWithPath : npLoginUrls) {
                if (!TextUtils.isEmpty(urlWithPath)) {
                    final Uri uri = Uri.parse(urlWithPath);
                    final StringBuilder strUrl = new StringBuilder(uri.getScheme())
                                               .append("://")
                                               .append(uri.getHost());
                    {
                        String cookie = cookieManager.getCookie(strUrl.toString());
                        PmoLog.v(TAG, "cookie url:" + strUrl);
                        if (!TextUtils.isEmpty(cookie)) {
                            String[] cookieArry = cookie.split(";");
                            for (String oneCookie : cookieArry) {
                                if (!TextUtils.isEmpty(oneCookie)) {
                                    oneCookie = oneCookie.trim();
                                    // The first URL wins, so a cookie visible at several levels is
                                    // recorded at the shortest prefix where it was first seen.
                                    if (!results.containsKey(oneCookie)) {
                                        results.put(oneCookie, strUrl.toString());
                                    }
                                }
                            }
                        }
                    }
                    final List<String> pathSegments = uri.getPathSegments();
                    for (String pathSegment : pathSegments) {
                        strUrl.append("/").append(pathSegment);
                        String cookie = cookieManager.getCookie(strUrl.toString());
                        PmoLog.v(TAG, "cookie url:" + strUrl.toString());
                        if (!TextUtils.isEmpty(cookie)) {
                            String[] cookieArry = cookie.split(";");
                            for (String oneCookie : cookieArry) {
                                if (!TextUtils.isEmpty(oneCookie)) {
                                    oneCookie = oneCookie.trim();
                                    if (!results.containsKey(oneCookie)) {
                                        results.put(oneCookie, strUrl.toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
        return results;
    }
    
    /**
     * Writes each saved "name=value" string back at its recorded URL; entries with an empty URL or
     * cookie are skipped with a debug log. An exception stops the remaining entries.
     */
    private void restoreNpLoginCookies(final CookieManager cookieManager, final HashMap<String, String> cookieMap) {
        try {
            for(Entry<String, String> element : cookieMap.entrySet()) {
                final String cookie = element.getKey();
                final String url = element.getValue();
                if (TextUtils.isEmpty(url)) {
                    PmoLog.d(TAG, "url == empty");
                } else if (TextUtils.isEmpty(cookie)) {
                    PmoLog.d(TAG, "cookie == empty");
                } else {
                    cookieManager.setCookie(url, cookie);
                    PmoLog.v(TAG, "setCookie: " + url);
                }
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onTokenExpired() {
        // Called through the listener interfaces when the server rejects the session; it clears
        // the token and shows the retry splash with the session-expired message.
        PmoLog.e(TAG);
        
        // サーバーの都合でログインが継続されませんでした。
        showErrorView(R.string.str_error_general_sessionexpired);
    }

    /**
     * Every non-WebView failure ends here: the access token is cleared so no partial login
     * remains, then the retry splash is shown.
     */
    private void showErrorView(int errResId) {
        // AccessTokenをクリアしておく
        AccountManager accountManager = AccountManager.getInstance(this);
        accountManager.clearAccessToken();
        // 再起動画面にエラーメッセージ付きで移動
        showRestartViewWithErrorToast(errResId);
    }
    
    private void showRestartViewWithErrorToast(int errResId) {
        PmoLog.v(TAG, "errResId: " + errResId);

        // The splash becomes visible with a listener that calls beginNpLogin, so one tap starts a
        // whole new attempt.
        mSplashBaseLayout.setVisibility(View.VISIBLE);
        mSplashBaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginNpLogin();
            }
        });
        
        Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();    
    }
    
    /**
     * Watches WebView navigation: it flags the sign-up page, intercepts the external-process
     * redirect to fetch the token, records finished URLs for the cookie backup and maps load
     * errors to the retry splash.
     */
    private class NpLoginWebViewClient extends WebViewClient {
        
        /**
         * Set after the first finished page has received the one-pixel scroll, so the scroll
         * happens only once per client.
         */
        private boolean mWebViewRefreshed = false;
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isPmoNameInputUrl(url)) {
                mIsPmoNameInputViewShown = true;
            }
            sendViewUrlToSiteCatalyst(url);
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PmoLog.v(TAG, "URL : " + url);
            
            mLoadingProgress.setVisibility(View.VISIBLE);
            
            // "/ui/external-process" に移動時点でaccess_tokenを取得してトップへ
            Uri myUrl = null;
            myUrl = Uri.parse(url);
            String path = myUrl.getPath();
            // The path must equal the redirect path exactly; for example, "/ui/external-process/"
            // would not match. Of the query parameters, only oauth_code is required, while missing
            // url, redirect_uri or gid are just logged.
            if (!TextUtils.isEmpty(path) && path.equals(UI_EXTERNAL_PROCESS)) {
                
                // WebViewを止めてから、アクセストークン取得
                mWebView.stopLoading();
                
                try {
                    String paramUrl = myUrl.getQueryParameter("url");
                    if (TextUtils.isEmpty(paramUrl)) {
                        PmoLog.e(TAG, "url == empty");
                    }
                    String redirectUri = myUrl.getQueryParameter("redirect_uri");
                    if (TextUtils.isEmpty(redirectUri)) {
                        PmoLog.e(TAG, "redirect_uri == empty");
                    }
                    String oauthCode = myUrl.getQueryParameter("oauth_code");
                    if (TextUtils.isEmpty(oauthCode)) {
                            // A missing code throws into the catch below, which reloads the login
                            // URL so the user can sign in again.
                            throw new IllegalStateException("\"oauth_code\" is empty");
                    }
                    String gid = myUrl.getQueryParameter("gid");
                    if (TextUtils.isEmpty(gid)) {
                        PmoLog.e(TAG, "gid == empty");
                    }
                    Object userData = null;
                    requestAccessToken(paramUrl, redirectUri, oauthCode, gid, userData);

                } catch (IllegalStateException e) {
                    PmoLog.e(TAG, "onPageStarted() IllegalStateException: " + e);
                    sendViewUrlToSiteCatalyst(mLoginUrl);
                    view.loadUrl(mLoginUrl);    // 再度NpLoginのWebViewを表示
                }
            }
        }
    
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    
        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                if (TextUtils.isEmpty(url)) {
                    throw new IllegalStateException("url == empty");
                }
                if (mNpLoginUrls != null) {
                    // URLs are stored with their query, but backupNpLoginCookies only uses their
                    // scheme, host and path.
                    mNpLoginUrls.add(url);  // URLクエリ付きで
                }
            } catch (IllegalStateException e) {
                PmoLog.d(TAG, "IllegalStateException: " + e);
            } catch (Exception e) {
                PmoLog.d(TAG, e);
            }

            // 外部認証の時点でエラーが起きてたら表示しない
            if (!mErrorOccurredInExternalLanding) {
                
                mLoadingProgress.setVisibility(View.INVISIBLE);
                
                // Scroll the WebView by one pixel once after the first page load
                if (!mWebViewRefreshed) {
                    mWebView.scrollBy(0,1);
                    mWebViewRefreshed = true;
                }
    
                // This hides the splash on the first finished page of an attempt, including a
                // successful retry after the error splash.
                if (mSplashBaseLayout.getVisibility() == View.VISIBLE) {
                    mSplashBaseLayout.setVisibility(View.GONE);
                }
            }
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            PmoLog.e(TAG, error.toString());
            // Reports the SSL failure with code -11, which none of the listed cases match, so it
            // falls to the default no-network message; the handler is then cancelled so the page
            // does not load.
            showErrorView(-11, null, null);
            handler.cancel();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PmoLog.e(TAG, "error: " + errorCode + " " + failingUrl);
            showErrorView(errorCode, description, failingUrl);
        }

        /**
         * Maps the WebView error code to a message. For example, ERROR_TIMEOUT gives
         * try-again-later and ERROR_CONNECT gives no-network. ERROR_UNSUPPORTED_SCHEME returns
         * before the flag is set, so such a load shows no splash. Unlike the outer showErrorView,
         * this one leaves the stored access token as it is.
         */
        private void showErrorView(int errorCode, String description, String failingUrl) {
            PmoLog.e(TAG, "error: " + errorCode + " " + failingUrl);

            int id;
            switch (errorCode) {
            case WebViewClient.ERROR_FILE_NOT_FOUND: // -14
            case WebViewClient.ERROR_TIMEOUT: // -8
            case WebViewClient.ERROR_IO: // -7
                // 通信エラー
                id = R.string.str_error_general_tryagainlater;
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME: // -10
                return;
            case WebViewClient.ERROR_CONNECT: // -6 接続できません
                id = R.string.str_error_general_nonetwork;
                break;
            case WebViewClient.ERROR_AUTHENTICATION: // -4
                // サーバー認証エラー
                id = R.string.str_error_general_sessionexpired;
                break;
            default:
                id = R.string.str_error_general_nonetwork;
                break;
            }
            
            mErrorOccurredInExternalLanding = true;
            mWebView.stopLoading();
            // 再起動画面にエラーメッセージ付きで移動
            showRestartViewWithErrorToast(id);            
        }

        private boolean isPmoNameInputUrl(String url) {
            boolean result = false;
            if (!TextUtils.isEmpty(url)) {
                int index = url.indexOf('?');
                if (index > 0) {
                    url = url.substring(0, index);
                }
                if (!TextUtils.isEmpty(url)) {
                    String signUpUrl = PmoApplication.API_SERVER_URL + "/ui/userinfo";
                    if (url.equals(signUpUrl)) {
                        result = true;
                    }
                }
            }
            return result;
        }
    }
    
    private class NpLoginWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The progress bar follows the WebView's progress value of 0 to 100.
            mLoadingProgress.setProgress(newProgress);            
        }
    }

    /**
     * Only the part of the URL before '?' is reported, so query values such as oauth_code are
     * never sent to analytics.
     */
    private static void sendViewUrlToSiteCatalyst(String url) {
        int index = url.indexOf('?');        
        if (index > 0) {
            url = url.substring(0, index);
        }
        SiteCatalystHelper.sendPageNameWithData(
        		"UI-SIGNIN",
        		"SigninWebViewURL",
        		url
        );        
    }
    
    /**
     * Starts from the label "Others" and the current hour. A notification replaces the hour and
     * message ID, and its type replaces the label only for the types 6, 7, 5 and 4; other types
     * keep "Others". The message ID is added only when it is non-empty, and any failure is only
     * logged.
     */
    private static void sendEventToSiteCatalyst(String eventName, NotificationInfo notificationInfo) {
        try {
            String signUpLaunchBy = "Others";
            int signUpHour = NotificationHelper.getCurrentHour();
            String signUpMsgId = null;

            if (notificationInfo != null) {
                signUpMsgId = notificationInfo.mMsgId;
                switch (notificationInfo.mType) {
                case 6:
                    // Recallの再生がきっかけで新規登録
                    signUpLaunchBy = "Recall_Playback";
                    break;
                case 7:
                    signUpLaunchBy = "Individual";
                    break;
                case 5:
                    signUpLaunchBy = "AppApealDownloads";
                    break;
                case 4:
                    signUpLaunchBy = "AppApealUnlimited";
                    break;
                }
                signUpHour = notificationInfo.mHour;
            }
            
            Hashtable<String, Object> contextData = new Hashtable<String, Object>();
            contextData.put("SignUpLaunchBy", signUpLaunchBy);
            contextData.put("SignUpHour", String.valueOf(signUpHour));
            if (!TextUtils.isEmpty(signUpMsgId)) {
                contextData.put("SignUpMsgId", String.valueOf(signUpMsgId));
            }
            
            SiteCatalystHelper.sendEvent(eventName, contextData);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
