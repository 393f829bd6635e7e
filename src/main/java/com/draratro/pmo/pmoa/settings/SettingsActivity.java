/*
 * Runs the account settings screen: it shows the user's name, avatar, storage use, auto-upload
 * state and manual upload size, and it starts the editors and sub-screens behind them. onCreate
 * binds views and click handlers. Each onResume first handles a notification action or a stored
 * activity result, then shows cached account data and asks the server for fresh user info. Name
 * and avatar edits post an update request and show a spinner. A successful update chains into a
 * user-info request flagged true, and that flag lets onUserInfoResponse close the spinner. The
 * upload-model observer is registered in onResume and removed in onPause.
 */
package com.draratro.pmo.pmoa.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoVerifier;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.RecentlyUsedAddressList;
import com.draratro.pmo.pmoa.application.exception.FetchFailedException;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.common.CommonEditActivity;
import com.draratro.pmo.pmoa.common.CommonEditActivitySettings;
import com.draratro.pmo.pmoa.common.CommonEditDto;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryRequestIntentDto;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryResultIntentDto;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.pmolib.api.context.AuthLogoutContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateUserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AuthLogoutListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAvatarListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateUserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AuthLogoutResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAvatarResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateUserInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.settings.license.LicenseActivity;
import com.draratro.pmo.pmoa.settings.trademarks.TrademarksActivity;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.upload.model.UploadModelObserver;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SpinnerDialogUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;
import com.draratro.pmo.pmoa.view.HorizontalProgressBar;

import java.io.Serializable;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Acts as the callback target for every request it posts: logout, user info, name update, avatar
 * update and avatar image fetch, plus upload-model change notices.
 */
public class SettingsActivity extends ActionBarActivity implements AuthLogoutListener, UserInfoListener, UpdateUserInfoListener, UpdateAvatarListener,
        FetchImageListener.OnFetchAvatarImageListener, UploadModelObserver {
    private static final String TAG = "SettingsActivity";

    /**
     * Request codes passed to startActivityForResult and matched against the stored activity
     * result in onResume.
     */
    private static final int INTENT_REQUEST_SELECT_LOCAL_ITEM = 1;
    private static final int INTENT_REQUEST_EDIT_USER_NAME = 2;
    private static final int INTENT_REQUEST_ALL_SYNC_SETTING = 3;

    /**
     * Binary size units used by sizeFormatText; 1 MB here is 1048576 bytes.
     */
    private static final long KB_UNIT = 1024L;
    private static final long MB_UNIT = 1024 * 1024L;
    private static final long GB_UNIT = 1024 * 1024 * 1024L;

    /**
     * User id sent with both the user-info request and the avatar image request.
     */
    private static final String MY_USER_ID = "me";

    public SettingsActivity() {
        super(null);
    }

    private ImageView mAvatarImage;
    private FrameLayout mAvatarCover;
    /**
     * Avatar edge length in pixels, read from a dimension resource; used for the avatar request
     * and for the square broken-image placeholder.
     */
    private int mAvatarSize;

    /**
     * Current name parts; editUserName prefills the editor with them and updateUserNameText only
     * replaces them with non-empty values.
     */
    private String mFirstName;
    private String mLastName;
    private TextView mUserNameText;
    private ImageView mEditIcon;
    private TextView mStorageText;
    private HorizontalProgressBar mStorageBar;

    private TextView mAllSyncSettingsText;
    private TextView mAllSyncOnOffText;
    private TextView mManualUploadSettingsText;
    private ProgressDialog mProgressDialog;
    private PmoWebImageCache mPmoWebImageCache;

    private Handler mHandler;
    private ImageView mAllSyncSpinProgress;

    /**
     * Creates the image cache once and returns that same instance on later calls, so avatar
     * fetches and the broken-image placeholder use one object.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        if (mPmoWebImageCache == null) {
            mPmoWebImageCache = new PmoWebImageCache(activity);
        }
        return mPmoWebImageCache;
    }

    /**
     * Defaults used until updateUserInfo copies real values from the account info; kept so the
     * storage bar can be redrawn without re-reading the account.
     */
    private long mUsedSize = -1;
    private long mMaxSize = 100;

    private AppSettingStore mAppSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup sits in one try, so a failure is only logged and later views may stay null;
        // updateAllSyncProgress and updateManualUploadText check for that.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.settings_activity);

            Resources r = getResources();
            mActionBar.setMainTitleAndIcon(r.getString(R.string.str_action_settings), r
                    .getDrawable(R.drawable.img_appicon_actionbar_withindicator), ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

            mAppSettings = AppSettingStore.getInstance(this);

            mAvatarImage = (ImageView) findViewById(R.id.settings_avatarImage);

            mAvatarCover = (FrameLayout) findViewById(R.id.settings_avatarImageCover);
            // The cover frame over the avatar takes the taps that open the gallery picker.
            mAvatarCover.setClickable(true);
            mAvatarCover.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editAvatarImage();
                }
            });

            mAvatarSize = this.getResources().getDimensionPixelSize(R.dimen.settings_avatar_size);

            mUserNameText = ((TextView) findViewById(R.id.settings_text_username));

            mEditIcon = (ImageView) findViewById(R.id.settings_edit_username);
            mEditIcon.setClickable(true);
            mEditIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editUserName();
                }
            });

            mStorageText = ((TextView) findViewById(R.id.settings_text_storage));
            mStorageBar = ((HorizontalProgressBar) findViewById(R.id.settings_storage_bar));

            View settingsAllSync = findViewById(R.id.settings_allsync_setting);
            settingsAllSync.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startAllSyncActivity();
                }
            });

            mAllSyncSpinProgress = (ImageView) findViewById(R.id.settings_allSync_spinProgress);

            // Colors for the enabled look, chosen by passing true.
            int largeText = SettingsUtil.getLargeTextColor(true, this);
            int smallText = SettingsUtil.getSmallTextColor(true, this);

            mAllSyncSettingsText = (TextView) findViewById(R.id.settings_allsync_switch_text);
            mAllSyncSettingsText.setTextColor(largeText);
            mAllSyncOnOffText = (TextView) findViewById(R.id.settings_allSync_lastSyncDate);
            mAllSyncOnOffText.setTextColor(smallText);
            // Starts in the idle state; onResume recomputes the real all-sync state.
            updateAllSyncProgress(false);

            View manualUpload = findViewById(R.id.settings_manual_upload_setting_base);
            manualUpload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startManualUploadSettingActivity();
                }
            });
            mManualUploadSettingsText = (TextView) findViewById(R.id.settings_manual_upload_setting_convert_size_text);

            View settingsNotification = findViewById(R.id.settings_notifications);
            settingsNotification.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startNotificationSettingActivity();
                }
            });

            View clearHistory = findViewById(R.id.settings_clear_history);
            clearHistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeRecentlyUsedRecipients();
                }
            });

            View openSourceLicenses = findViewById(R.id.settings_license);
            openSourceLicenses.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showOpenSourceLicense();
                }
            });

            FrameLayout showTrademarks = (FrameLayout) findViewById(R.id.settings_trademarks);
            showTrademarks.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTrademarks();
                }
            });

            Button signOut = (Button) findViewById(R.id.settings_btn_signout);
            signOut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    signOut();
                }
            });

            // Created on the main thread during onCreate, so runnables posted from updatedModel
            // run on that thread.
            mHandler = new Handler();

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Refresh re-requests user info with a null flag, so its response dismisses no dialog.
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            refreshAccountInfo();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Paired with the removal in onPause, so upload changes are only observed while the
            // screen is in the foreground.
            UploadModelHelper.addModelObserverForAuto(this, this);
            Intent intent = getIntent();
            if (intent != null) {
                // Clearing the intent makes the notification action run once; later resumes find
                // no intent and skip this block.
                setIntent(null);
                String action = intent.getAction();
                // A notification asking for all-sync settings opens that screen directly. The
                // early return skips result handling and the refresh; those run on the resume
                // after that screen closes.
                if (!TextUtils.isEmpty(action)
                        && action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_ALLSYNC_SETTINGS")) {
                    Intent intentSetting = new Intent(this, AllSyncSettingsActivity.class);
                    intentSetting.putExtra("isFromNotification", true);
                    startActivityForResult(intentSetting, INTENT_REQUEST_ALL_SYNC_SETTING);
                    return;
                }
            }

            // Acts on a result only for RESULT_OK. The all-sync case needs no work because the
            // refresh below recomputes the all-sync display anyway.
            if (mActivityResult != null) {
                switch (mActivityResult.mRequestCode) {
                case INTENT_REQUEST_SELECT_LOCAL_ITEM:
                    if (mActivityResult.mResultCode == RESULT_OK) {
                        changeAvatarImage(mActivityResult.mIntent);
                    }
                    break;
                case INTENT_REQUEST_EDIT_USER_NAME:
                    if (mActivityResult.mResultCode == RESULT_OK) {
                        changeUserName(mActivityResult.mIntent);
                    }
                    break;
                case INTENT_REQUEST_ALL_SYNC_SETTING:
                    break;
                default:
                    PmoLog.e(TAG, "unknown request:" + mActivityResult.mRequestCode);
                    break;
                }

                // Cleared so the same result is not applied again on the next resume.
                mActivityResult = null;
            }

            SiteCatalystHelper.sendPageName("UI-VIEW-SETTING");

            // Cached account data is shown first. The request below then brings fresh data, and
            // its response calls updateUserInfo again.
            updateUserInfo();

            updateAllSyncProgress(SettingsUtil.doingAndCanExecuteAllSync(this));
            updateManualUploadText();

            requestUserInfo(null);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UploadModelHelper.removeModelObserverForAuto(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any spinner still showing when the activity is destroyed.
        SpinnerDialogUtil.dismiss(mProgressDialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void updatedModel(final UploadModelObserver.ChangedStatus status) {
        // Posts the update through the handler so the views are touched on the main thread,
        // whatever thread delivers the change.
        mHandler.post(new Runnable() {
            public void run() {
                boolean doingAllSync = SettingsUtil
                        .doingAndCanExecuteAllSync((PmoApplication) getApplication());
                updateAllSyncProgress(doingAllSync);
            }
        });
    }

    /**
     * The spinner state follows doingAllSync, while the on/off text follows the auto-upload
     * setting. SettingsUtil returns the ImageView to keep using, and it is stored back into the
     * field.
     */
    private void updateAllSyncProgress(boolean doingAllSync) {
        if (mAllSyncSpinProgress == null) {
            PmoLog.e(TAG, "mAllSyncProgress == null");

        } else if (mAllSyncOnOffText == null) {
            PmoLog.e(TAG, "mAllSyncOnOffText == null");

        } else {
            mAllSyncSpinProgress = SettingsUtil.setAllSyncProgress(doingAllSync, this,
                    mAllSyncSpinProgress);
            mAllSyncOnOffText.setText(
                    getString(mAppSettings.isAutoUploadEnbled() ? R.string.str_btn_on
                            : R.string.str_btn_off));
        }
    }

    /**
     * Shows the full-size label when manual uploads keep originals, otherwise the standard-size
     * label.
     */
    private void updateManualUploadText() {
        if (mManualUploadSettingsText == null) {
            PmoLog.e(TAG, "mManualUploadSettingsText is null.");
            return;
        }

        final AppSettingStore appSettingStore = AppSettingStore.getInstance(this);
        if (appSettingStore.isOriginalUploadEnbledIfManual()) {
            mManualUploadSettingsText.setText(R.string.str_option_upload_fullsize);
        } else {
            mManualUploadSettingsText.setText(R.string.str_option_upload_standardsize);
        }
    }

    private void startAllSyncActivity() {
        Intent intent = new Intent(this, AllSyncSettingsActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_ALL_SYNC_SETTING);
    }

    private void startManualUploadSettingActivity() {
        startActivity(new Intent(this, ManualUploadSettingsActivity.class));
    }

    private void startNotificationSettingActivity() {
        startActivity(new Intent(this, NotificationSettingsActivity.class));
    }

    private void showOpenSourceLicense() {
        startActivity(new Intent(this, LicenseActivity.class));
    }

    private void showTrademarks() {
        startActivity(new Intent(this, TrademarksActivity.class));
    }

    /**
     * Asks for confirmation first; only the Clear button removes the recently used addresses,
     * while Cancel, a touch outside or back just closes the dialog.
     */
    private void removeRecentlyUsedRecipients() {
        final Context appContext = getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                .setMessage(R.string.str_notetitle_setting_clearhistory)
                .setPositiveButton(R.string.str_btn_clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int buttonId) {
                        RecentlyUsedAddressList.removeAll(appContext);
                    }
                }).setNegativeButton(R.string.str_btn_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The confirmation text depends on pending uploads. With none, the dialog has no title and the
     * plain sign-out note as its message. With uploadable items, that note becomes the title and
     * the message warns about signing out during upload.
     */
    private void signOut() {
        try {
            final WebRequestManager requestManager = getRequestManager();

            boolean hasUploadableItem = UploadModelHelper.hasUploadableItem(this);

            String title = null;
            String message = getString(R.string.str_note_setting_signout);

            if (hasUploadableItem) {
                title = getString(R.string.str_note_setting_signout);
                message = getString(R.string.str_note_setting_signoutduringupload);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.str_common_pm_setting_account_signout,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // The logout request goes out first, then one spinner replaces
                                    // any earlier one; onAuthLogoutResponse dismisses it.
                                    requestManager.postAuthLogoutRequest(null, SettingsActivity.this);
                                    SpinnerDialogUtil.dismiss(mProgressDialog);
                                    mProgressDialog = SpinnerDialogUtil.show(SettingsActivity.this,
                                            R.string.str_status_pleasewait);
                                }
                            }).setNegativeButton(R.string.str_btn_cancel, null);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Redraws the storage bar from the stored sizes, since a configuration change can alter the
     * bar's layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateStorageBar(mUsedSize, mMaxSize);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Redraws the bar again once the window has focus, from the same stored values.
        if (hasFocus) {
            updateStorageBar(mUsedSize, mMaxSize);
        }
    }

    private void refreshAccountInfo() {
        try {
            requestUserInfo(null);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Any failure, a null result, null request, non-success status or null bitmap, is logged and
     * replaced by a broken-image placeholder of mAvatarSize by mAvatarSize. The progress flag is
     * read from the request's user data before the status check, so a set flag closes the spinner
     * even when the fetch fails.
     */
    public void onAvatarImageFetched(AvatarImageResult result) {
        PmoLog.v(TAG);
        Bitmap image = null;
        boolean showProgress = false;
        try {
            if (result == null) {
                throw new FetchFailedException("result == null");
            } else if (result.request == null) {
                throw new FetchFailedException("request == null");
            }

            Object userData = result.request.userData;
            if (userData != null && userData instanceof Boolean) {
                showProgress = (Boolean) userData;
            }
            if (result.result != FetchFileResult.FetchStatus.SUCCEEDED) {
                throw new FetchFailedException("result:" + result.result);
            } else if (result.avatar == null) {
                throw new FetchFailedException("avatar == null");
            }
            image = result.avatar;
        } catch (FetchFailedException e) {
            PmoLog.e(TAG, e);
        }

        if (image == null) {
            image = mPmoWebImageCache.getRectBrokenImage(mAvatarSize, mAvatarSize);
        }

        mAvatarImage.setImageDrawable(null);
        mAvatarImage.setImageBitmap(image);

        if (showProgress) {
            SpinnerDialogUtil.dismiss(mProgressDialog);
        }
    }

    // The flag travels as user data and tells the response handler whether to dismiss the progress dialog.
    private void requestUserInfo(Boolean showProgress) throws IllegalStateException {
        WebRequestManager requestManager = getRequestManager();
        requestManager.postUserInfoRequest(MY_USER_ID, showProgress, this);
    }

    /**
     * The progress flag is taken from the context before the status is verified, so a failed
     * response still closes the spinner that its request set up. On success the account info is
     * stored and the screen redrawn; any exception becomes an error toast.
     */
    public void onUserInfoResponse(UserInfoContext context,
                                   WebRequestManager.ResponseStatus status,
                                   UserInfoResult userInfoResult) {
        PmoLog.d(TAG, "status:" + status);
        boolean showProgress = false;
        try {
            PmoVerifier.verifyRequestContext(context);
            Object userData = context.getUserData();
            if (userData != null && userData instanceof Boolean){
                showProgress = (Boolean) userData;
            }

            PmoVerifier.verifyResponseStatus(status);

            AccountManager accountManager = AccountManager.getInstance(this);
            accountManager.setAccountInfo(new AccountInfoDto(userInfoResult));

            updateUserInfo();

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showErrorToast(status);
        }

        if (showProgress) {
            SpinnerDialogUtil.dismiss(mProgressDialog);
        }
    }

    /**
     * A connection error gets the no-network message; every other status gets the generic
     * try-again message.
     */
    public void showErrorToast(WebRequestManager.ResponseStatus status) {
        int resId;
        if (status == WebRequestManager.ResponseStatus.CONNECTION_ERROR) {
            resId = R.string.str_error_general_nonetwork;
        } else {
            resId = R.string.str_error_general_tryagainlater;
        }
        showToast(resId);
    }

    /**
     * Reads the cached account info; when there is none, the exception is only logged and the
     * screen keeps its previous values.
     */
    private void updateUserInfo() {
        try {
            final AccountInfoDto accountInfo = AccountManager.getMyAccountInfo(this);
            if (accountInfo == null) {
                throw new IllegalStateException("account == null");
            }
            updateUserNameText(accountInfo.mFirstName, accountInfo.mLastName);
            mUsedSize = accountInfo.mUsedSpace;
            mMaxSize = accountInfo.mMaxStorage;
            updateStorageBar(mUsedSize, mMaxSize);
            // The format receives the maximum first and the used amount second, each passed
            // through sizeFormatText.
            mStorageText.setText(getString(R.string.str_format_usedspace,
                    sizeFormatText(accountInfo.mMaxStorage),
                    sizeFormatText(accountInfo.mUsedSpace)));

            // The request includes the avatar's update date. The cache returns a bitmap to show at
            // once, and this activity, passed as listener, receives fetch results through
            // onAvatarImageFetched.
            AvatarImageRequest avatarRequest = new AvatarImageRequest(MY_USER_ID,
                                                          mAvatarSize,
                                                          accountInfo.mAvatarUpdatedDate,
                                                          false,
                                                          null);
            Bitmap image = mPmoWebImageCache.requestAvatarImageIfNotCached(avatarRequest, this);
            mAvatarImage.setImageBitmap(image);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Reads the two edited fields back in the same locale-dependent order editUserName used. With
     * switched order, field 1 is the last name, so a result of "Tanaka" and "Ken" sets mLastName
     * to Tanaka and mFirstName to Ken. The fields are updated before the request; on success
     * onUpdateUserInfoResponse refreshes user info.
     */
    private void changeUserName(Intent intent) {
        try {
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            WebRequestManager requestManager = getRequestManager();
            Serializable s = intent.getSerializableExtra("INTENT_KEY_COMMONEDIT_RESULT");
            if ((s != null) && (s instanceof CommonEditDto)) {
                final CommonEditDto result = (CommonEditDto) s;
                if (result == null || result.mEditTextSingle1 == null
                        || result.mEditTextSingle2 == null) {
                    throw new IllegalStateException("invalid result");
                }
                if (LocaleUtil.switchOrderOfNames(this)) {
                    mLastName = result.mEditTextSingle1;
                    mFirstName = result.mEditTextSingle2;
                } else {
                    mFirstName = result.mEditTextSingle1;
                    mLastName = result.mEditTextSingle2;
                }
            } else {
                throw new IllegalStateException("invalid serializable: " + s);
            }


            requestManager.postUpdateUserInfoUserNameRequest(mFirstName, mLastName, null, this);
            // Closes any earlier spinner before showing the saving spinner, so mProgressDialog
            // holds only the one on screen.
            SpinnerDialogUtil.dismiss(mProgressDialog);
            mProgressDialog = SpinnerDialogUtil.show(this, R.string.str_status_saving);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            Toast.makeText(this, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On success, asks for user info with the flag true, and onUserInfoResponse closes the saving
     * spinner. On failure, no follow-up request is sent, so the spinner is closed here.
     */
    public void onUpdateUserInfoResponse(UpdateUserInfoContext context,
            WebRequestManager.ResponseStatus status, UpdateUserInfoResult uiResult) {
        PmoLog.v(TAG);
        try {
            PmoVerifier.verifyResponseStatus(status);
            Boolean showProgress = true;
            requestUserInfo(showProgress);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showErrorToast(status);
            SpinnerDialogUtil.dismiss(mProgressDialog);
        }
    }

    /**
     * Only the first selected item is used, and its path must be non-empty. A missing or malformed
     * result raises ItemNotFoundException and shows the item-not-found toast; other exceptions
     * show the generic toast.
     */
    private void changeAvatarImage(Intent intent) {
        try {
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            Parcelable p = intent.getParcelableExtra("INTENT_KEY_LOCAL_GALLERY_RESULT");
            if (p == null || !(p instanceof LocalGalleryResultIntentDto)) {
                throw new ItemNotFoundException("invalid parcelable");
            }

            LocalGalleryResultIntentDto dto = (LocalGalleryResultIntentDto) p;
            if (dto == null || dto.mSelectedItemList == null || dto.mSelectedItemList.isEmpty()) {
                throw new ItemNotFoundException("invalid dto");
            }

            CommonItemDto item = dto.mSelectedItemList.get(0);
            if (item == null || TextUtils.isEmpty(item.mPath)) {
                throw new ItemNotFoundException("invalid item");
            }

            WebRequestManager requestManager = getRequestManager();
            requestManager.postUpdateAvatarRequest(item.mPath, null, this);
            SpinnerDialogUtil.dismiss(mProgressDialog);
            mProgressDialog = SpinnerDialogUtil.show(this, R.string.str_status_saving);

        } catch (ItemNotFoundException e) {
            PmoLog.e(TAG, e);
            Toast.makeText(this, R.string.str_error_general_itemnotfound, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            Toast.makeText(this, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same chain as the name update, but it checks for SUCCEEDED itself and picks the error text
     * through SettingsUtil.
     */
    public void onUpdateAvatarResponse(UpdateAvatarContext context, WebRequestManager.ResponseStatus status,
            UpdateAvatarResult result) {
        PmoLog.v(TAG);
        try {
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            Boolean showProgress = true;
            requestUserInfo(showProgress);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SettingsUtil.showErrorToast(this, status);
            SpinnerDialogUtil.dismiss(mProgressDialog);
        }
    }

    /**
     * Builds a two-field editor whose field order follows the locale's name order, prefilled with
     * the current names; changeUserName reads the fields back in that same order.
     */
    private void editUserName() {
        final CommonEditActivitySettings settings = new CommonEditActivitySettings();
        settings.mActivityUiSettings = new CommonEditActivitySettings.ActivityUiSettings();
        settings.mActivityUiSettings.mActivityTitle = getString(R.string.str_common_pm_setting_account_accountname);
        settings.mActivityUiSettings.mBtnLabelOk = getResources().getString(R.string.str_btn_save);
        settings.mActivityUiSettings.mBtnLabelCancel = getResources().getString(R.string.str_btn_cancel);

        if (LocaleUtil.switchOrderOfNames(this)) {
            settings.mEditTextSingle1 = new CommonEditActivitySettings.EditTextArea();
            settings.mEditTextSingle1.mHint = getString(R.string.str_common_pm_setting_account_lastname);
            settings.mEditTextSingle1.mText = mLastName;
            settings.mEditTextSingle1.mIsName = true;
            settings.mEditTextSingle2 = new CommonEditActivitySettings.EditTextArea();
            settings.mEditTextSingle2.mHint = getString(R.string.str_common_pm_setting_account_firstname);
            settings.mEditTextSingle2.mText = mFirstName;
            settings.mEditTextSingle2.mIsName = true;
        } else {
            settings.mEditTextSingle1 = new CommonEditActivitySettings.EditTextArea();
            settings.mEditTextSingle1.mHint = getResources().getString(R.string.str_common_pm_setting_account_firstname);
            settings.mEditTextSingle1.mText = mFirstName;
            settings.mEditTextSingle1.mIsName = true;
            settings.mEditTextSingle2 = new CommonEditActivitySettings.EditTextArea();
            settings.mEditTextSingle2.mHint = getString(R.string.str_common_pm_setting_account_lastname);
            settings.mEditTextSingle2.mText = mLastName;
            settings.mEditTextSingle2.mIsName = true;
        }

        final Intent intent = new Intent(this, CommonEditActivity.class);
        intent.putExtra("INTENT_KEY_COMMONEDIT_SETTINGS", settings);
        intent.putExtra("INTENT_KEY_VIEW_NAME", "UI-EDT-SETTING_ACCOUNT");
        startActivityForResult(intent, INTENT_REQUEST_EDIT_USER_NAME);
    }

    /**
     * Allows a single selection, which matches changeAvatarImage using only the first selected
     * item.
     */
    private void editAvatarImage() {
        final Intent intent = new Intent(this, LocalGalleryActivity.class);
        LocalGalleryRequestIntentDto localGalleryData = new LocalGalleryRequestIntentDto(true);
        localGalleryData.mSelectableCount = 1;
        localGalleryData.mDisplayContentTypeFilter = 1;
        intent.putExtra("INTENT_KEY_LOCAL_GALLERY_DATA", localGalleryData);
        startActivityForResult(intent, INTENT_REQUEST_SELECT_LOCAL_ITEM);
    }

    /**
     * Empty parts keep the earlier value. For example, a first name of "" with a last name of
     * "Sato" keeps the old mFirstName and sets mLastName to Sato before the full name is rebuilt.
     */
    private void updateUserNameText(String first, String last) {
        if (!TextUtils.isEmpty(first)) {
            mFirstName = first;
        }
        if (!TextUtils.isEmpty(last)) {
            mLastName = last;
        }
        mUserNameText.setText(LocaleUtil.getFullName(this, mFirstName, mLastName));
    }

    /**
     * Picks the largest unit the size reaches. 524288 bytes is below 1 MB and shows as 524288 /
     * 1024 = 512 plus the KB label; 1610612736 bytes reaches 1 GB and shows as 1.5 plus the GB
     * label. Number formatting comes from LocaleUtil.
     */
    private String sizeFormatText( long size) {
        String result = "";
        if (size < MB_UNIT ) {
            result = LocaleUtil.formatDoubleString(this, (double) size / KB_UNIT ) + getString(R.string.str_unit_kb);
        } else if (size < GB_UNIT ) {
            result = LocaleUtil.formatDoubleString(this, (double) size / MB_UNIT ) + getString(R.string.str_unit_mb);
        } else {
            result = LocaleUtil.formatDoubleString(this, (double) size / GB_UNIT ) + getString(R.string.str_unit_gb);
        }

        return result;
    }

    private void updateStorageBar(long used, long max) {
        mStorageBar.setProgress(used, max);
    }

    /**
     * A failed logout is only logged, and local sign-out goes ahead either way. The steps are:
     * close the spinner, clear the access token, send the sign-out action to the pull notification
     * service, then hand over to the base class's signOutPmo.
     */
    @Override
    public void onAuthLogoutResponse(AuthLogoutContext context, WebRequestManager.ResponseStatus status, AuthLogoutResult result) {
        if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
            PmoLog.e(TAG, "Status:" + status);
        }

        SpinnerDialogUtil.dismiss(mProgressDialog);

        AccountManager accountManager = AccountManager.getInstance(this);
        accountManager.clearAccessToken();

        Intent pullNotifServiceIntent = new Intent(SettingsActivity.this,
                PullNotificationService.class);
        pullNotifServiceIntent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_SIGN_OUTED");
        startService(pullNotifServiceIntent);

        super.signOutPmo();
    }
}
