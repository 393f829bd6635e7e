/*
 * Splash-screen launch router. On create it runs an app-version check and then a native-library
 * check, and each later resume turns the launch intent, the last child-screen result and saved
 * preferences into one NEXT_ACTION code. doNextAction clears the intent and the stored result,
 * asks decideNextAction for a code, and starts the matching screen for a result. That returned
 * result feeds the next decision, so the onboarding screens chain until the first real screen
 * opens. The chosen destination action, its extras and any shared file list sit in fields that
 * carry across these rounds.
 */
package com.draratro.pmo.pmoa.startup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.constants.ServerConst;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheStore;
import com.draratro.pmo.pmoa.calendar.cache.pmo.CalendarPrefetcher;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.notification.NotificationInfo;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionActivity;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventStatus;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutStartIntentService;
import com.draratro.pmo.pmoa.startup.allsyncsetup.AllSyncSetupActivity;
import com.draratro.pmo.pmoa.startup.getstarted.GetStartedActivity;
import com.draratro.pmo.pmoa.startup.introdcution.IntroductionActivity;
import com.draratro.pmo.pmoa.startup.nplogin.NpLoginActivity;
import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgFetchController;
import com.draratro.pmo.pmoa.startup.share.SharedFileControlActivity;
import com.draratro.pmo.pmoa.startup.share.SharedFileInfo;
import com.draratro.pmo.pmoa.startup.share.SharedFileUtil;
import com.draratro.pmo.pmoa.upload.UploadControlService;
import com.draratro.pmo.pmoa.uploadprogress.UploadItemListActivity;
import com.draratro.pmo.pmoa.util.Badge.BadgeUtil;
import com.draratro.pmo.pmoa.util.PermissionHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SQHashUtil;
import com.draratro.pmo.pmoa.util.imagecache.ImageCache;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;
import com.draratro.pmo.pmoa.util.updatecheck.PmoUpdateChecker;

import java.util.ArrayList;
import java.util.HashSet;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Passes null to the base constructor and returns null from createPmoWebConnect, so this screen
 * gives the base class no web connection of its own.
 */
public class StartupActivity extends PmoBaseActivity {

    private final static String TAG
            = StartupActivity.class.getSimpleName();

    // Request Code
    private static final int INTENT_REQUEST_NPLOGIN = 0;
    /**
     * Request codes given to startActivityForResult. decideNextAction reads mRequestCode to tell
     * which child returned, so each starter method must use its own value.
     */
    private static final int INTENT_REQUEST_GET_STARTED = 1;
    private static final int INTENT_REQUEST_INTRODUCTION = 2;
    private static final int INTENT_REQUEST_ALL_SYNC_SETUP = 3;
    private static final int INTENT_REQUEST_UPLOAD_SHARED_ITEMS = 4;
    private static final int INTENT_REQUEST_START_APPLICATION = 5;

    // Permission Request Code
    private static final int PERMISSION_REQUEST_READ_STORAGE = 1;

    // NextAction
    private static final int NEXT_ACTION_FINISH_APPLICATION = 0;
    /**
     * Codes returned by decideNextAction and switched on in doNextAction. An unknown code is
     * logged and handled like NEXT_ACTION_FINISH_APPLICATION.
     */
    private static final int NEXT_ACTION_UPDATE_APPLICATION = 1;
    private static final int NEXT_ACTION_LOGIN = 2;
    private static final int NEXT_ACTION_LOGOUT = 3;
    private static final int NEXT_ACTION_SHOW_GET_STARTED = 4;
    private static final int NEXT_ACTION_SHOW_INTRODUCTION = 5;
    private static final int NEXT_ACTION_SHOW_ALL_SYNC_SETUP = 6;
    private static final int NEXT_ACTION_UPLOAD_SHARED_FILES = 7;
    private static final int NEXT_ACTION_START_APPLICATION = 8;
    private static final int NEXT_ACTION_WAIT = 9;

    // Actions which are passed through to the first activity
    private static final HashSet<String> PATH_THROUGH_ACTIONS = new HashSet<String>() {
        // The set is an anonymous HashSet subclass filled by an instance initializer. HashSet is
        // Serializable, so the subclass declares its own serial version.
        private static final long serialVersionUID = 1L;

        {
            // Launch actions kept as the destination action and later copied, with the saved
            // extras, onto the Dashboard intent. Any other incoming action leaves
            // mNextActivityAction unchanged.
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_DASHBOARD");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_RECALL_PLAY_BACK");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_MY_COLLECTION_LIST");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_MY_COLLECTION_DETAIL");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_LIST");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_DETAIL");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_LIST");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_ALLSYNC_SETTINGS");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_UPLOAD_PROGRESS");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION");
            add("jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION_FROM_BADGE");
        }
    };

    /**
     * Extras from the launch intent. They are saved in onCreate because doNextAction clears the
     * intent. A view URI may add an SS collection id here. They are forwarded to the login screen,
     * and to Dashboard only for a pass-through action, and are dropped after Dashboard starts.
     */
    private Bundle mNextIntentExtras;
    /**
     * Destination for startFirstActivity. It starts as the show-dashboard action, may be replaced
     * while the launch intent is handled, and is set to null once Dashboard is started.
     */
    private String mNextActivityAction;
    /**
     * Items taken from a SEND or SEND_MULTIPLE launch. A non-empty list makes the last state check
     * pick the upload screen, which receives the list; after that the field is nulled.
     */
    private ArrayList<CommonItemDto> mSharedFileList;

    /**
     * Set once the checks get past the introduction step. From then on, a pass with neither an
     * intent nor a child result finishes the activity instead of re-running the checks.
     */
    private boolean mIsServerSelected = false;
    /**
     * Version gate for onResume. The library check in onCreate runs only when this is true.
     */
    private boolean mIsNewestApp = false;
    /**
     * Library gate for onResume. Choosing to ignore the install-failed dialog also sets it to
     * true.
     */
    private boolean mIsLoadLibSucceeded = false;
    /**
     * Makes the upload service get created at most once until a session-expired logout clears the
     * flag.
     */
    private boolean mIsServiceStarted = false;
    /**
     * Set to true only when the storage permission is denied. While true, onResume does not
     * advance. A grant, or the app-settings button on the denial dialog, clears it.
     */
    private boolean mIsRequestingPermission = false;

    /**
     * View objects
     */
    private ImageView mSplashIcon;
    private ProgressBar mLoadingProgress;

    /**
     * Until a launch intent says otherwise, the first screen is the dashboard.
     */
    public StartupActivity() {
        super(null);
        PmoLog.v(TAG);
        mNextActivityAction = "jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_DASHBOARD";
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity uiThread) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PmoLog.v(TAG);

        super.onCreate(savedInstanceState);

        Intent srcIntent = getIntent();
        // A launch from a notification has its notification info reported to the analytics helper
        // before anything else runs.
        NotificationInfo notificationInfo = NotificationInfo.extractFromIntent(srcIntent);
        if (notificationInfo != null) {
            NotificationInfo.sendToSiteCatalyst(notificationInfo);
        }
        /**
         * The intent is cleared later, so save the extras here.
         */
        mNextIntentExtras = srcIntent.getExtras();

        // view setting
        setContentView(R.layout.splash_activity);
        mSplashIcon = (ImageView) findViewById(R.id.img_service_logo);
        mLoadingProgress = (ProgressBar) findViewById(R.id.progress_loading);

        // When the version check fails, the library check is skipped and mIsLoadLibSucceeded stays
        // false. onResume then never advances, and the update dialog's two buttons both finish.
        mIsNewestApp = showErrorDialogIfNewAppFound(this);
        if (mIsNewestApp) {
            mIsLoadLibSucceeded = showErrorDialogIfLibNotFound();
        }
    }

    /**
     * Show dialog if a new app is found.
     *
     * @param context
     * @return false : old version, true : the latest version
     */
    private boolean showErrorDialogIfNewAppFound(Context context) {
        // The check's result is returned as the gate flag, and the update dialog is shown as a
        // side effect when it is false.
        boolean isNewestApp = PmoUpdateChecker.canUseCurrentApp(context);
        if (!isNewestApp) {
            showNeedUpdateDialog();
        }
        return isNewestApp;
    }

    /**
     * Show dialog if the old version of the app is used and request to post a version up.
     */
    private void showNeedUpdateDialog() {
        // Both choices end this screen. The update choice first opens the store page for this
        // package.
        NeedUpdateDialog.show(this,
                new NeedUpdateDialog.DialogActionListener() {
                    @Override
                    public void onUpdateApp() {
                        // Go to GooglePlay
                        showGooglePlayPage();
                        // finish the app
                        finish();
                    }

                    @Override
                    public void onCloseApp() {
                        // finish the app
                        finish();
                    }
                }
        );
    }

    /**
     * Display this app's Google Play page.
     */
    private void showGooglePlayPage() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme asks the device's store app to open the listing for this package id.
        intent.setData(Uri.parse("market://details?id=jp.co.draratro.tablet.PersonalSpace"));
        startActivity(intent);
    }

    /**
     * Show dialog if err of library is found.
     */
    private boolean showErrorDialogIfLibNotFound() {
        // Calling the native version getter needs the library to be linked. UnsatisfiedLinkError
        // shows the install-failed dialog. Any other Error is only logged, with no dialog. Both
        // cases return false. Exceptions are not caught here.
        boolean isSuccessful = false;
        try {
            SQHashUtil.getLibraryVersion();
            isSuccessful = true;
        } catch (UnsatisfiedLinkError e) {
            showInstallFailedDialog();
        } catch (Error e) {
            PmoLog.e(TAG, e);
        }

        return isSuccessful;
    }

    private void showInstallFailedDialog() {
        InstallFailedDialog.show(this,
                new InstallFailedDialog.DialogActionListener() {
                    @Override
                    public void onIgnoreErr() {
                        // Advances straight away rather than waiting for a resume, because the
                        // dialog was shown while onCreate was still running and its resume may
                        // already have passed.
                        mIsLoadLibSucceeded = true;
                        doNextAction();
                    }

                    @Override
                    public void onCloseApp() {
                        finish();
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        PmoLog.v(TAG);

        super.onResume();

        // The launch-date update is best effort: a failure is logged and does not block startup.
        try {
            // Update last launch time
            PreferenceStore.updateLastLaunchDate(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // start the next activity
        if (mIsNewestApp && mIsLoadLibSucceeded && !mIsRequestingPermission) {
            doNextAction();
        }
    }

    private void doNextAction() {
        try {
            Intent srcIntent = getIntent();
            // Clearing the intent means a later resume does not handle the same launch action
            // again. Combined with mIsServerSelected, a resume with nothing new finishes.
            setIntent(null); // clear intent

            int nextAction = decideNextAction(srcIntent, mActivityResult);
            // The child result is consumed once. Otherwise, the next resume would apply the same
            // request code and result again.
            mActivityResult = null; // prevent reuse

            switch (nextAction) {
                case NEXT_ACTION_START_APPLICATION:
                    startApplication();
                    break;
                case NEXT_ACTION_LOGIN:
                    startNpLoginActivity(mNextIntentExtras);
                    break;
                case NEXT_ACTION_LOGOUT:
                    onUserLogout();
                    break;
                case NEXT_ACTION_SHOW_GET_STARTED:
                    startGetStartedActivity();
                    break;
                case NEXT_ACTION_SHOW_INTRODUCTION:
                    startIntroductionActivity();
                    break;
                case NEXT_ACTION_SHOW_ALL_SYNC_SETUP:
                    startAllSyncSetupActivity();
                    break;
                case NEXT_ACTION_UPLOAD_SHARED_FILES:
                    startSharedFileControlActivity();
                    break;
                case NEXT_ACTION_UPDATE_APPLICATION:
                    // Re-running the version check shows the update dialog when the check fails.
                    // When it passes, nothing else is started here.
                    mIsNewestApp = showErrorDialogIfNewAppFound(this);
                    break;
                case NEXT_ACTION_WAIT:
                    // do nothing; wait for permission granted
                    break;
                case NEXT_ACTION_FINISH_APPLICATION:
                    finishApplication();
                    break;
                default:
                    PmoLog.e(TAG, "Unknown Action:" + nextAction);
                    finishApplication();
                    break;
            }
        } catch (Exception e) {
            // Any exception while deciding or starting a screen ends this activity instead of
            // leaving it on the splash.
            PmoLog.e(TAG, e);
            finishApplication();  // in case of errors, should finish application to avoid crashing
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stop cache thread of calendar.
            CalendarPrefetcher.stopPrefetching();

            DiskCacheController.clearCacheDirByAppFinished(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Helpers for decideNextAction()
    // -------------------------------------------------------------------------------------------

    private static String parseActionViewUri(Uri srcIntentUri, Bundle nextIntentExtras) {
        String actionName = null;

        // eg. pmoandroidclient://view/collection/ss
        if (srcIntentUri == null) {
            PmoLog.e("uri == null");
        } else {
            String scheme = srcIntentUri.getScheme();
            if (!"pmoandroidclient".equalsIgnoreCase(scheme)) {
                PmoLog.e("invalid scheme: " + scheme);
            } else {
                String host = srcIntentUri.getHost();
                if (!"view".equalsIgnoreCase(host)) {
                    PmoLog.e("invalid host: " + host);
                } else {
                    String path = srcIntentUri.getPath();
                    if (TextUtils.isEmpty(path)) {
                        PmoLog.e("path == empty");
                    } else if (path.equalsIgnoreCase("/collection/friends")) {
                        actionName = "jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_LIST";
                    } else if (path.startsWith("/collection/ss/")) {
                        String collectionId = path.substring("/collection/ss/".length());
                        if (TextUtils.isEmpty(collectionId)) {
                            actionName = "jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_LIST";
                        } else {
                            nextIntentExtras.putString("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID",
                                    collectionId);
                            actionName = "jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL";
                        }
                    } else if (path.equalsIgnoreCase("/collection/ss")) {
                        actionName = "jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_LIST";
                    } else {
                        PmoLog.e("invalid path: " + path);
                    }
                }
            }
        }

        return actionName;
    }

    // -------------------------------------------------------------------------------------------
    // Core
    // -------------------------------------------------------------------------------------------

    private int decideNextAction(Intent srcIntent, ActivityResultDto activityResult) {
        // The shown-badge count is read on every pass. Zero turns the home badge off, and a
        // positive count steers a MAIN launch to event detection.
        int shownBadgeCount = PreferenceStore.getShownBadgeCount(this);

        // Disable os level badge if it is not shown
        if (0 == shownBadgeCount) {
            BadgeUtil.disableHomeBadge(this);
        }
        // Nothing new to handle after the server has been selected
        if (srcIntent == null && activityResult == null && mIsServerSelected) {
            return NEXT_ACTION_FINISH_APPLICATION;
        }

        /*
         * 1. Processing of the launching intent
         */
        if (srcIntent != null) {
            String action = srcIntent.getAction();

            // The history flag is checked before the action, so a launch from recents ignores its
            // action. It only switches to event detection when isCreatingEventCollection is true.
            if ((srcIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                // Launched from history

                if (isCreatingEventCollection(this)) {
                    mNextActivityAction = "jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION";
                }
            } else if (TextUtils.isEmpty(action)) {
                // An empty action is logged, and the state checks below still run with the default
                // destination.
                PmoLog.e(TAG, "action == empty");
            } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_LOGOUT_BY_EXPIRED")) {
                // Session timeout logout
                return NEXT_ACTION_LOGOUT;
            } else if (action.equals(Intent.ACTION_VIEW)) {
                // Launched by other app
                Uri uri = srcIntent.getData();
                // A VIEW intent with no data is skipped and falls through to the state checks.
                if (uri != null) {
                    SiteCatalystHelper.sendPageNameWithData(
                            "LAUNCH-BY-OTHERAPP",
                            "ReceivedUri", uri.toString());

                    // The URI may carry a collection id to be passed on as an extra
                    if (mNextIntentExtras == null) {
                        // parseActionViewUri writes the collection id into this bundle, so it must
                        // exist even when the launch had no extras.
                        mNextIntentExtras = new Bundle();
                    }
                    String nextAction = parseActionViewUri(uri, mNextIntentExtras);
                    // An unparsable URI keeps the earlier destination, which is the dashboard by
                    // default.
                    if (!TextUtils.isEmpty(nextAction)) {
                        mNextActivityAction = nextAction;
                    }
                }
            } else if (action.equals(Intent.ACTION_SEND)
                    || action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                // extractSharedFileList shows its own toasts. A null or empty list means nothing
                // can be uploaded, so the app finishes without running the other checks.
                mSharedFileList = extractSharedFileList(this, srcIntent);

                // Nothing to upload
                if (mSharedFileList == null || mSharedFileList.isEmpty()) {
                    return NEXT_ACTION_FINISH_APPLICATION;
                }
            } else if (Intent.ACTION_MAIN.equals(action)) {
                // A plain MAIN launch while a badge count is shown goes to event detection. With
                // no badge it keeps the dashboard default.
                if (shownBadgeCount > 0) {
                    // A badge is shown, so start the event detection.
                    mNextActivityAction = "jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION_FROM_BADGE";
                }
            } else if (PATH_THROUGH_ACTIONS.contains(action)) {
                mNextActivityAction = action;
            }
        }

        /*
         * 2. Processing of the result of Activity
         */
        if (activityResult != null) {
            // A finish request from any child wins over its request code.
            if (activityResult.mResultCode == ActivityResultDto.RESULT_FINISH_REQUIRED) {
                return NEXT_ACTION_FINISH_APPLICATION;
            }

            // The four onboarding screens must return RESULT_OK. A cancel or any other result ends
            // the app, while OK falls through to the state checks, which pick the next missing
            // step. The upload screen continues on any result except finish. The first-screen code
            // always ends here: RESULT_UPDATE_REQUIRED re-runs the version check, and anything
            // else finishes.
            switch (activityResult.mRequestCode) {
                case INTENT_REQUEST_NPLOGIN:
                    if (activityResult.mResultCode != Activity.RESULT_OK) {
                        // Do not launch the app if unable to login
                        return NEXT_ACTION_FINISH_APPLICATION;
                    }
                    break;
                case INTENT_REQUEST_GET_STARTED:
                    if (activityResult.mResultCode != Activity.RESULT_OK) {
                        return NEXT_ACTION_FINISH_APPLICATION;
                    }
                    break;
                case INTENT_REQUEST_INTRODUCTION:
                    if (activityResult.mResultCode != Activity.RESULT_OK) {
                        return NEXT_ACTION_FINISH_APPLICATION;
                    }
                    break;
                case INTENT_REQUEST_ALL_SYNC_SETUP:
                    if (activityResult.mResultCode != Activity.RESULT_OK) {
                        return NEXT_ACTION_FINISH_APPLICATION;
                    }
                    break;
                case INTENT_REQUEST_UPLOAD_SHARED_ITEMS:
                    if (activityResult.mResultCode == ActivityResultDto.RESULT_FINISH_REQUIRED) {
                        return NEXT_ACTION_FINISH_APPLICATION;
                    }
                    break;
                case INTENT_REQUEST_START_APPLICATION:
                    if (activityResult.mResultCode == ActivityResultDto.RESULT_UPDATE_REQUIRED) {
                        return NEXT_ACTION_UPDATE_APPLICATION;
                    }
                    return NEXT_ACTION_FINISH_APPLICATION;
                default:
                    PmoLog.e(TAG, "invalid request code:" + activityResult.mRequestCode);
                    return NEXT_ACTION_FINISH_APPLICATION;
            }
        }

        /*
         * 3. Decide next launch from the state of app (SharedPreferences)
         */
        if (!PreferenceStore.hasEulaPpAgreed(this)) {
            return NEXT_ACTION_SHOW_GET_STARTED;
        }

        // Request READ_EXTERNAL_STORAGE permission if permission is not granted
        boolean isRequired =
                PermissionHelper.requestPermissionIfNeeded(this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_READ_STORAGE);
        // mIsServerSelected is still false at this point, so the resume after the permission
        // dialog closes runs all the checks again instead of finishing early.
        if (isRequired) {
            return NEXT_ACTION_WAIT;
        }

        if (!PreferenceStore.hasOobeDisplayed(this)) {
            // Request the OOBE images in advance
            OobeImgFetchController.getInstance(this).start(false);
            return NEXT_ACTION_SHOW_INTRODUCTION;
        }

        // Set the server information: the server picked in the developer settings (test mode
        // only) applies from the next start. Other builds keep the servers set at class load.
        if (PmoApplication.isTestMode()) {
            // Only test mode re-reads the server chosen in preferences.
            loadServerSettings(this);
        }
        mIsServerSelected = true;

        AccountManager accountManager = AccountManager.getInstance(this);
        // Login state is first checked in memory, then reloaded from preferences, and login is
        // needed only if both a token and account info are still missing after the reload.
        if (!(accountManager.hasAccessToken() && accountManager.hasAccountInfo())) {
            /*
             * Determine whether already logged in
             */
            // Get the authentication information from the preference
            accountManager.load();

            // Never logged in or token have expired
            if (!(accountManager.hasAccessToken() && accountManager.hasAccountInfo())) {
                return NEXT_ACTION_LOGIN;
            }
        }

        // The cache does not exist (have not received it yet).
        if (!CalendarCacheStore.hasCalendarCache()) {
            // Start the cache thread of calendar.
            CalendarPrefetcher.startPrefetching(this);
        }

        if (!isAllSyncSetupDisplayed(this)) {
            // Request the OOBE images in advance
            OobeImgFetchController.getInstance(this).start(true);
            return NEXT_ACTION_SHOW_ALL_SYNC_SETUP;
        }

        if (!mIsServiceStarted) {
            // Create UploadControlService since the upload can be managed depending on the state.
            UploadControlService.createUploadControlService(this);

            // The flag keeps repeated passes, such as the one after the upload screen returns,
            // from creating the service twice. onUserLogout resets it.
            mIsServiceStarted = true;
        }

        // When every check passes, shared files go to the upload screen first. Once that returns,
        // mSharedFileList is null and the next pass starts the application.
        if (mSharedFileList == null || mSharedFileList.isEmpty()) {
            return NEXT_ACTION_START_APPLICATION;
        } else {
            return NEXT_ACTION_UPLOAD_SHARED_FILES;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_STORAGE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mIsRequestingPermission = false;
                } else {
                    // Blocks onResume until the user picks a dialog button. Cancel finishes the
                    // screen. The settings button clears the flag, so the next resume runs the
                    // checks again and asks again if needed.
                    mIsRequestingPermission = true;

                    PermissionHelper.showPermissionDeniedDialog(
                            this,
                            PermissionHelper.ConfirmPermissionType.READ_EXTERNAL_STORAGE_FOR_BOOT_PMOAPP,
                            new PermissionHelper.PermissionDeniedDialogListener() {
                                @Override
                                public void onClickOpenAppSettingButton() {
                                    mIsRequestingPermission = false;
                                }
                                @Override
                                public void onClickCancelButton() {
                                    finish();
                                }
                            }
                    );
                }
                break;
            default:
                PmoLog.e(TAG, "illegal requestCode: " + requestCode);
                break;
        }
    }

    private static boolean isCreatingEventCollection(Context context) {
        boolean isCreatingCollection = false;

        AccountManager accountManager = AccountManager.getInstance(context);
        // Event detection is only considered for a logged-in account and a shown notification type
        // of 3. In that case the result is the status object's collection-creating flag; otherwise
        // it is false.
        if (accountManager.hasAccessToken() && accountManager.hasAccountInfo()) {
            // Get the status of event detection.
            final EventStatus eventStatus = EventStatus.getInstance(context);
            if (eventStatus.getShownNotificationType() == 3) {
                // Find out whether the collection is generated.
                isCreatingCollection = eventStatus.isCreatingEventCollection();
            }
        }

        return isCreatingCollection;
    }

    /**
     * If the extras do not exist when activating the application, use Toast to let the user know
     *
     * @param context
     * @param intent
     * @return null：Does not exist<br>
     * other：Exists
     */
    private ArrayList<CommonItemDto> extractSharedFileList(Context context, Intent intent) {
        // Returns null when the util finds no shared-file info, and then shows the no-media toast.
        // Otherwise it returns the util's list, which may be empty, after toasting each rejection
        // count. Example: three files of an unsupported format get the plural "items" string for 3
        // in the format-invalid toast.
        ArrayList<CommonItemDto> result = null;

        final SharedFileInfo sharedFileInfo = SharedFileUtil.extractSharedFileList(context, intent);
        if (sharedFileInfo == null) {
            Toast.makeText(context, R.string.str_error_general_nomediafiles, Toast.LENGTH_LONG).show();
        } else {

            // If some are not supported
            Resources res = getResources();
            if (sharedFileInfo.mNumOfNotSupportedFormatFiles > 0) {
                String items = res.getQuantityString(
                        R.plurals.str_format_plurals_items,
                        sharedFileInfo.mNumOfNotSupportedFormatFiles,
                        LocaleUtil.formatIntString(context, sharedFileInfo.mNumOfNotSupportedFormatFiles));
                String message = res.getString(R.string.str_error_upload_mediafilesformatinvalid, items);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            if (sharedFileInfo.mNumOfExceededMaxFileSizeFiles > 0) {
                String items = res.getQuantityString(
                        R.plurals.str_format_plurals_items,
                        sharedFileInfo.mNumOfExceededMaxFileSizeFiles,
                        LocaleUtil.formatIntString(context, sharedFileInfo.mNumOfExceededMaxFileSizeFiles));
                // The size-limit message shows 200 and the MB unit string. This value is only used
                // for display here.
                Integer maxSizeMb = Integer.valueOf(200);
                String message = res.getString(
                        R.string.str_error_upload_mediafilessizelimit,
                        items,
                        maxSizeMb,
                        res.getString(R.string.str_unit_mb));
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            // If no support and None
            if ((sharedFileInfo.mSharedFileList != null && sharedFileInfo.mSharedFileList.isEmpty())
                    && (sharedFileInfo.mNumOfNotSupportedFormatFiles == 0 && sharedFileInfo.mNumOfExceededMaxFileSizeFiles == 0)) {
                Toast.makeText(context, R.string.str_error_general_nomediafiles, Toast.LENGTH_LONG).show();
            }

            result = sharedFileInfo.mSharedFileList;
        }

        return result;
    }

    private static void loadServerSettings(Context context) {
        // An id from 0 to AVAILABLE_API_URLS.length - 1 is used to index every ServerConst array,
        // so each array needs at least that many entries. The API and frontend rows give their
        // first element. A negative or out-of-range id loads the fixed defaults below.
        int selectedServerId = PreferenceStore.restoreLastSelectedServer(context);
        if (selectedServerId >= 0 && selectedServerId < ServerConst.AVAILABLE_API_URLS.length) {
            PmoApplication.API_SERVER_URL = ServerConst.AVAILABLE_API_URLS[selectedServerId][0];
            PmoApplication.FRONTEND_SERVER_URL = ServerConst.AVAILABLE_FRONTEND_URLS[selectedServerId][0];
            PmoApplication.MIN_APP_VERSION_URL = ServerConst.AVAILABLE_APP_VERSION_URLS[selectedServerId];
            PmoApplication.EVENT_DETECTION_CONFIG_URL = ServerConst.AVAILABLE_EVENT_DETECTION_CONFIG_URL[selectedServerId];

            PmoApplication.AMAZON_SNS_APPNAME = ServerConst.AVAILABLE_AMAZON_SNS_APP_NAME[selectedServerId];
            PmoApplication.ADVERTISEMENT_ENV = ServerConst.AVAILABLE_ADVERTISEMENT_ENVS[selectedServerId];
        } else {
            // In other cases than the values in the list, load the defaults
            PmoApplication.API_SERVER_URL = "https://api-staging.example";
            PmoApplication.FRONTEND_SERVER_URL = "https://www-staging.example";
            PmoApplication.MIN_APP_VERSION_URL = "https://guide-dev.example/appversion/PmoaVersion.txt";
            PmoApplication.EVENT_DETECTION_CONFIG_URL = "https://guide-dev.example/appconfig/android/EventDetection.json";

            PmoApplication.AMAZON_SNS_APPNAME = "<AMAZON_SNS_APP_NAME>";
            PmoApplication.ADVERTISEMENT_ENV = ServerConst.ADVERTISEMENT_ENV_DEFAULT;
        }
    }

    private static boolean isAllSyncSetupDisplayed(Context context) {
        // The sync setup step is tracked in AppSettingStore, while the other onboarding steps are
        // tracked in PreferenceStore.
        return AppSettingStore.getInstance(context).hasAllSyncSetupDisplayed();
    }

    private void startApplication() {
        /*
         * Create the ImageCache here, so that no thread can access it meanwhile.
         */
        try {
            // The image cache singleton is created on the UI thread before the first screen
            // starts. A failure is logged and the screen still opens.
            ImageCache.getInstance();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        startFirstActivity();
    }

    private void onUserLogout() {
        // Clears the flag so the next full pass after logging in again creates the upload service
        // anew.
        mIsServiceStarted = false;
        startNpLoginActivity(null);
    }

    private void startFirstActivity() {
        // All three destinations use INTENT_REQUEST_START_APPLICATION, so their return leads to
        // either the update check or finishing. Event detection gets only the action, with no
        // extras, and its path leaves the fields and the collection-creating flag untouched.
        hideSplashScreen();

        String action = mNextActivityAction;
        if ("jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION".equals(action)) {
            final Intent dstIntent
                    = new Intent(this, EventDetectionActivity.class).setAction(action);
            startActivityForResult(dstIntent, INTENT_REQUEST_START_APPLICATION);
        } else {
            // Reset the flag of creating event collection.
            final EventStatus eventCache = EventStatus.getInstance(this);
            // The collection-creating flag is reset for every destination other than event
            // detection, so a later launch from recents does not redirect there again.
            eventCache.resetCreatingEventCollectionFlag();

            if ("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_UPLOAD_PROGRESS".equals(action)) {
                // The upload progress screen gets the action alone. The saved extras are not
                // passed to it.
                final Intent dstIntent = new Intent(this, UploadItemListActivity.class).setAction(action);
                startActivityForResult(dstIntent, INTENT_REQUEST_START_APPLICATION);
            } else {
                // Redirect to Dashboard; actions that are not passed through are dropped
                final Intent dstIntent = new Intent(this, DashboardActivity.class);
                // HashSet.contains(null) is false, so a null action opens Dashboard with no action
                // and no extras.
                if (PATH_THROUGH_ACTIONS.contains(action)) {
                    dstIntent.setAction(action);
                    if (mNextIntentExtras != null) {
                        dstIntent.putExtras(mNextIntentExtras);
                    }
                }

                // Runs after the extras are copied, because the check reads the collection-source
                // extra from dstIntent.
                restartSsShortcutIfPossible(this, dstIntent);

                startActivityForResult(dstIntent, INTENT_REQUEST_START_APPLICATION);
                mNextActivityAction = null;
                mNextIntentExtras = null;
            }
        }
    }

    private static void restartSsShortcutIfPossible(Context context, Intent dstIntent) {
        String action = dstIntent.getAction();

        if ("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL".equals(action)) {
            // The shortcut restart is skipped only for the SS detail action when that extra equals
            // 1. A missing extra reads as 0, so the restart still happens.
            int kind = dstIntent.getIntExtra(
                    "jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_FROM", 0);
            if (kind == 1) {
                // Do not restart the shortcut
            } else{
                SsShortcutStartIntentService.restartSsShortcutIfPossible(context);
            }
        } else {
            SsShortcutStartIntentService.restartSsShortcutIfPossible(context);
        }
    }

    private void finishApplication() {
        // Ends only this activity. Whatever it has started is handled by those screens themselves.
        StartupActivity.this.finish();
    }

    private void startNpLoginActivity(Bundle srcExtras) {
        hideSplashScreen();

        final Intent intent = new Intent(this, NpLoginActivity.class);
        // Passing null, as logout does, starts login with no launch extras.
        if (srcExtras != null) {
            intent.putExtras(srcExtras);
        }

        startActivityForResult(intent, INTENT_REQUEST_NPLOGIN);
    }

    private void startGetStartedActivity() {
        hideSplashScreen();

        final Intent intent = new Intent(this, GetStartedActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_GET_STARTED);
    }

    private void startIntroductionActivity() {
        hideSplashScreen();

        final Intent intent = new Intent(this, IntroductionActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_INTRODUCTION);
    }

    private void startAllSyncSetupActivity() {
        hideSplashScreen();

        final Intent intent = new Intent(this, AllSyncSetupActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_ALL_SYNC_SETUP);
    }

    private void startSharedFileControlActivity() {
        hideSplashScreen();

        final Intent intent = new Intent(this, SharedFileControlActivity.class);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_UPLOAD_SHARED_URIS");
        // The list is handed over as a parcelable extra and then nulled, so the next pass starts
        // the application instead of uploading again.
        intent.putParcelableArrayListExtra("INTENT_KEY_SHARED_ITEM_LIST", mSharedFileList);
        startActivityForResult(intent, INTENT_REQUEST_UPLOAD_SHARED_ITEMS);
        mSharedFileList = null;
    }

    private void hideSplashScreen() {
        // The null checks keep this working if the layout lacks either view id.
        if (mSplashIcon != null) {
            mSplashIcon.setVisibility(View.GONE);
        }
        if (mLoadingProgress != null) {
            mLoadingProgress.setVisibility(View.GONE);
        }
    }
}
