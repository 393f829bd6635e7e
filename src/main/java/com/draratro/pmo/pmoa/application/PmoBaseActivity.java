/*
 * Abstract base for screens that ties a PmoWebConnect to the activity lifecycle and handles
 * sign-out. The connection is created and started in onCreate and onResume, stopped after every
 * startActivity variant, and shut down in onDestroy. onCreate, onResume and onConfigurationChanged
 * reapply the app locale, and the view name goes to SiteCatalystHelper on start. Between onResume
 * and onPause a receiver turns manual-upload-success broadcasts into overridable hooks. Token
 * expiry and sign-out both end in jumpToNpLogin, which tears down notifications and services once
 * and returns to the startup screen.
 */
package com.draratro.pmo.pmoa.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestListener;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectNotification;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionService;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutNotification;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.upload.core.UploadServiceUtil;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.util.Badge.BadgeUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

//-------------------------------------------------------------------------------------
// 基底アクティビティクラス
//-------------------------------------------------------------------------------------
public abstract class PmoBaseActivity extends Activity implements WebRequestListener,
        PmoWebConnect.PmoWebConnectCallback {

    private static final String TAG = PmoBaseActivity.class.getSimpleName();

    //--------------------------------------------------
    // メンバ変数
    //--------------------------------------------------
    private String mViewName;                                       // 画面名
    /**
     * Null before onCreate and after onDestroy; subclasses may supply their own instance by
     * overriding createPmoWebConnect.
     */
    protected PmoWebConnect mPmoWebConnect;                         // Web通信マネージャ
    /**
     * Overwritten by each onActivityResult and never cleared here, so it can still hold a result
     * that was already handled.
     */
    protected ActivityResultDto mActivityResult;                    // アクティビティ結果
    /**
     * True only between onResume and onPause.
     */
    protected boolean mIsRunning = false;                           // アクティビティの起動状態

    /**
     * Guards jumpToNpLogin so its teardown and navigation run once per resumed period; onResume
     * resets it.
     */
    private boolean mIsTokenExpired = false;                        // トークンの有効期限切れフラグ

    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    public PmoBaseActivity(String viewName) {
        // The system creates activities through a no-argument constructor, so each concrete
        // subclass must provide one that calls this with its view name.
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[Constructor]"
                + "\t" + "[VIEW:" + viewName + "]");
        mViewName = viewName;
    }

    /**
     * ステータスバーの色を設定します。
     * デフォルトのステータスバーは黒色です。
     *
     * ステータスバーの色を変更する場合には、それぞれのActivityでオーバーライドしてください。
     */
    protected void updateStatusBarColorIfLollipop() {
        // Subclasses override this to pick another colour; it is called from onCreate after the
        // web connection is set up.
        setStatusBarColorIfLollipop(R.color.status_bar_black);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final void setStatusBarColorIfLollipop(int colorId) {
        // Below Lollipop nothing happens; the system-bar-backgrounds flag must be set for
        // setStatusBarColor to take effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(colorId);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    protected void setViewName(String viewName) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[setViewName]"
                + "\t" + "[VIEW:" + viewName + "]");
        mViewName = viewName;
    }

    //--------------------------------------------------
    // Web通信関連
    //--------------------------------------------------
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity baseActivity) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[createPmoWebConnect]");
        return new PmoWebConnect(baseActivity, this);
    }

    /**
     * The instance is created only once, but start() runs on every call, and both onCreate and
     * onResume call it; a factory that returns null simply leaves the activity without a
     * connection.
     */
    private final void setupPmoWebConnect() {
        if(mPmoWebConnect == null) {
            mPmoWebConnect = createPmoWebConnect(this);
        }

        if(mPmoWebConnect != null) {
            mPmoWebConnect.start();
        }
    }

    private final void stopPmoWebConnect() {
        if(mPmoWebConnect != null) {
            // The image cache is flushed only when a started connection is actually stopped.
            if (mPmoWebConnect.isStarted()) {
                mPmoWebConnect.stop();
                ImageCache.flushImageCache();
            }
        }
    }

    protected void shutdownPmoWebConnect() {
        // Webコネクタの解放
        if(mPmoWebConnect != null) {
            mPmoWebConnect.shutdown();
            // Nulling the field lets a later setupPmoWebConnect build a fresh instance instead of
            // reusing a shut-down one.
            mPmoWebConnect = null;
        }
    }

    // Toastの表示
    protected void showToast(int strResId) {
        Toast.makeText(this, strResId, Toast.LENGTH_LONG).show();
    }

    // Toastの表示
    protected void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    //--------------------------------------------------
    // アップロード状態のイベント
    //--------------------------------------------------
    protected void onItemUploadedToAll(String itemId) {
        // Empty hooks for subclasses to override; the upload receiver below chooses which of them
        // to call.
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]\t[onItemUploadedToAll]\t[ItemId:" + itemId + "]");
    }

    protected void onItemUploadedToMyCollection(String itemId, String collectionId) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]\t[onItemUploadedToMyCollection]\t[ItemId:" + itemId + "]\t[MyCollectionId:" + collectionId + "]");
    }

    protected void onItemUploadedToSsCollection(String itemId, String collectionId) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]\t[onItemUploadedToSsCollection]\t[ItemId:" + itemId + "]\t[SsCollectionId:" + collectionId + "]");
    }

    //--------------------------------------------------
    // オーバーライドメソッド
    //--------------------------------------------------
    @Override
    public void startActivity(Intent intent) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[startActivity]");
        // Every startActivity variant calls super first and then stops the web connection, so
        // requests stop once another screen is launched; onResume restarts it when this screen
        // returns.
        super.startActivity(intent);
        stopPmoWebConnect();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startActivity(Intent intent, Bundle options) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[startActivity]");
        super.startActivity(intent, options);
        stopPmoWebConnect();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[startActivityForResult]");
        super.startActivityForResult(intent, requestCode);
        stopPmoWebConnect();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[startActivityForResult]");
        super.startActivityForResult(intent, requestCode, options);
        stopPmoWebConnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onActivityResult]");
        PmoLog.v(TAG, "Request:" + requestCode + " Result:" + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // The platform delivers onActivityResult before onResume, so subclasses can read
        // mActivityResult in their onResume.
        mActivityResult = new ActivityResultDto(requestCode, resultCode, intent);
    }

    //--------------------------------------------------
    // ライフサイクル
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onCreate]");
        super.onCreate(savedInstanceState);

        // The locale is applied before the web connection and the status bar colour, and before
        // any subclass code that runs after super.onCreate.
        LocaleUtil.initAppLocale(this);

        setupPmoWebConnect();
        updateStatusBarColorIfLollipop();
    }

    @Override
    protected void onStart() {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onStart]");
        super.onStart();
        SiteCatalystHelper.sendPageName(mViewName);
    }

    @Override
    protected void onResume() {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onResume]");

        // The locale is reapplied before super.onResume so a language change made while the
        // activity was in the background takes effect.
        LocaleUtil.initAppLocale(this);

        super.onResume();
        SiteCatalystHelper.sendStartActivity(this);
        setupPmoWebConnect();

        // Clearing the flag on every resume allows a later token expiry to trigger the logout
        // again.
        mIsTokenExpired = false;

        mIsRunning = true;
        // Registration here is paired with unregistering in onPause, so the receiver is active
        // only while the screen is in the foreground.
        registerUploadStatusReceiver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onConfigurationChanged]");

        LocaleUtil.initAppLocale(this);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onPause]");
        // The flag is cleared before super.onPause, so code running during the pause already sees
        // the activity as not running.
        mIsRunning = false;

        super.onPause();
        SiteCatalystHelper.sendStopActivity();

        unregisterServiceReceiver();
    }

    @Override
    protected void onStop() {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onStop]");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onDestroy]");
        super.onDestroy();

        // The connection is shut down after super.onDestroy and the field is nulled, so
        // getRequestManager throws from here on.
        shutdownPmoWebConnect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);
    }

    //--------------------------------------------------
    // 共通メソッド
    //--------------------------------------------------
    protected WebRequestManager getRequestManager() throws IllegalStateException {
        // Throws IllegalStateException when there is no connection (before onCreate, after
        // onDestroy, or when the factory returned null) or when it has no request manager; callers
        // must catch this or call only while the activity is alive.
        if (mPmoWebConnect == null) {
            throw new IllegalStateException("mPmoWebConnect == null");
        }
        WebRequestManager requestManager = mPmoWebConnect.getRequestManager();
        if (requestManager == null) {
            throw new IllegalStateException("requestManager == null");
        }
        return requestManager;
    }

    private void registerUploadStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_A_MANUAL_UPLOAD_SUCCEEDED");
        this.registerReceiver(mUploadStatusReceiver, filter);
    }

    private void unregisterServiceReceiver() {
        // Assumes a matching registerUploadStatusReceiver in onResume; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        this.unregisterReceiver(mUploadStatusReceiver);
    }

    private BroadcastReceiver mUploadStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)
                        && action
                                .equals("jp.co.draratro.tablet.PersonalSpace.ACTION_NOTIFY_A_MANUAL_UPLOAD_SUCCEEDED")) {
                    String newItemId = intent
                            .getStringExtra("INTENT_KEY_UPLOAD_NEW_ITEM_ID");
                    String myCollectionId = intent
                            .getStringExtra("INTENT_KEY_UPLOAD_MY_COLLECTION_ID");
                    String ssCollectionId = intent
                            .getStringExtra("INTENT_KEY_UPLOAD_SS_COLLECTION_ID");
                    // Dispatch example: both collection ids empty calls onItemUploadedToAll; only
                    // my-collection id "c1" calls only onItemUploadedToMyCollection; both set
                    // calls the my-collection hook and then the ss-collection hook. The item id is
                    // passed on even if it is null.
                    if (TextUtils.isEmpty(myCollectionId) && TextUtils.isEmpty(ssCollectionId)) {
                        onItemUploadedToAll(newItemId);
                    } else {
                        if (!TextUtils.isEmpty(myCollectionId)) {
                            onItemUploadedToMyCollection(newItemId, myCollectionId);
                        }
                        if (!TextUtils.isEmpty(ssCollectionId)) {
                            onItemUploadedToSsCollection(newItemId, ssCollectionId);
                        }
                    }
                }
            }
        }
    };

    //--------------------------------------------------
    // PmoWebConnectコールバック
    //--------------------------------------------------
    @Override
    public void onBeginRequest() {
        // Both request callbacks only log here; subclasses override them to show or hide progress.
        PmoLog.v(TAG, "{" + getClass().getSimpleName() + "}");
    }

    @Override
    public void onEndRequest() {
        PmoLog.v(TAG, "{" + getClass().getSimpleName() + "}");
    }

    @Override
    public void onTokenExpired() {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[onTokenExpired]");
        PmoLog.e(TAG, "{" + getClass().getSimpleName() + "}");

        // Passing true makes the startup screen show the token-expired error.
        jumpToNpLogin(true);
    }

    /**
     * The body runs only on the first call while the flag is false. It records the error-message
     * request only when showErrMsg is true, stops event detection, removes its notification, sends
     * the shortcut-disabled event, clears the home badge, tells the widget service that
     * authentication changed, dismisses the shortcut notification, then goes to the startup
     * screen.
     */
    @Override
    public void jumpToNpLogin(boolean showErrMsg) {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[jumpToNpLogin]");

        if (mIsTokenExpired == false) {
            mIsTokenExpired = true;

            if (showErrMsg) {
                PreferenceStore.setNeedToShowTokenExpiredError(this, true);
            }

            EventDetectionService.stop(this);

            EventDetectNotification.destroy(this);

            // SiteCatalystにイベントを送る
            SsSiteCatalystHelper.sendSsShortcutDisabledAutomatically(this);

            BadgeUtil.disableHomeBadge(this);

            RecallWidgetControlService.sendActionChangeAuthentication(this);

            SsShortcutNotification.dismiss(this);

            // スタートアップ画面へ遷移
            Intent intent = new Intent(this, StartupActivity.class);
            // CLEAR_TOP removes any activities above an existing StartupActivity, and the logout
            // action tells it why it was opened.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_LOGOUT_BY_EXPIRED");
            // This goes through the overridden startActivity, so the web connection is stopped
            // before finish() closes this screen.
            startActivity(intent);
            finish();
        }
    }

    /**
     * The upload-failed notice is sent only if uploadable items exist, and before uploads are
     * stopped. Passing false to jumpToNpLogin shows no token-expired message; if the guard flag is
     * already set, uploads are still stopped but no navigation happens.
     */
    protected void signOutPmo() {
        PmoLog.trc(TAG, "[" + getClass().getSimpleName() + "]" + "\t" + "[signOutPmo]");

        if (UploadModelHelper.hasUploadableItem(this)) {
            UploadServiceUtil.notifyUploadFailedBySignOut(this);
        }

        // 全てのアップロードを一旦停止
        UploadModelHelper.stopUploadAll(this);

        // サインアウトに伴う画面遷移
        jumpToNpLogin(false);
    }

}
