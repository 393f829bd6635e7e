/*
 * Shows the setup screen for automatic upload: a switch turns it on or off, a row opens a
 * single-choice dialog between Wi-Fi or mobile and Wi-Fi only, and a Done button stores both
 * choices. A header image comes from the startup image cache, and a splash view covers the screen
 * until a bitmap is shown or is already in memory. onResume either starts or waits for the shared
 * image fetch; the wait runs on a worker thread and posts its result back to the calling thread.
 * The switch state and network index survive re-creation through the saved instance state.
 */
package com.draratro.pmo.pmoa.startup.allsyncsetup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache;
import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgFetchController;
import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgResponse;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AllSyncSetupActivity extends PmoBaseActivity {

    private static final String TAG = "AllSyncSetupActivity";

    private static final String SAVED_ALL_SYNC_ENABLED  = "SAVED_ALL_SYNC_ENABLED";
    private static final String SAVED_ALL_SYNC_NETWORK  = "SAVED_ALL_SYNC_NETWORK";

    private View mAllSyncView;
    private ImageView mAllSyncImage;
    private Switch mAllSyncSwitch;
    private TextView mWhenToUploadText;

    private CharSequence[] mWhenToUploadStrings;
    /**
     * Index into mWhenToUploadStrings: 0 allows mobile networks, 1 is Wi-Fi only. It starts at 1,
     * and finishActivity stores only whether it equals 0.
     */
    private int mWhenToUploadIndex;

    private OobeImgCache mImageCache;
    /**
     * Assigned at the end of onCreate, so the direct image update made earlier in onCreate finds
     * it null and cannot hide the splash; onResume or a later image update does that.
     */
    private View mSplashView;

    public AllSyncSetupActivity() {
        super("UI-OOBE_AUL");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The switch is null when onCreate failed before reaching it; then nothing is saved, and
        // restore skips for the same reason.
        if (mAllSyncSwitch != null) {
            outState.putBoolean(SAVED_ALL_SYNC_ENABLED, mAllSyncSwitch.isChecked());
            outState.putInt(SAVED_ALL_SYNC_NETWORK, mWhenToUploadIndex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (mAllSyncSwitch != null) {
            // Missing keys fall back to enabled and index 1. This runs after onCreate, so restored
            // values replace the defaults set there. setAllSyncEnabled is called directly because
            // setChecked fires the change listener only when the state actually changes.
            boolean isAutoUploadEnabled = savedInstanceState.getBoolean(SAVED_ALL_SYNC_ENABLED, true);
            mAllSyncSwitch.setChecked(isAutoUploadEnabled);
            setAllSyncEnabled(isAutoUploadEnabled);

            mWhenToUploadIndex = savedInstanceState.getInt(SAVED_ALL_SYNC_NETWORK, 1);
            mWhenToUploadText.setText(mWhenToUploadStrings[mWhenToUploadIndex]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and swallowed, leaving the activity showing
        // whatever views were wired before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.all_sync_setup_activity);

            mImageCache = OobeImgCache.getInstance(this);
            mAllSyncView = findViewById(R.id.view_all_sync_settings);
            mAllSyncImage = (ImageView) findViewById(R.id.img_all_sync);

            // The returned response may already hold a cached bitmap; otherwise the listener
            // applies it once it is fetched. Both paths go through updateAllSyncImage.
            OobeImgResponse response = mImageCache.requestOobeImage(this,
                    OobeImgCache.OobeKind.OOBE_ALL_SYNC, new OobeImgCache.OnFetchOobeImageListener() {
                @Override
                public void onOobeImageFetched(OobeImgResponse response) {
                    updateAllSyncImage(response);
                }
            });
            updateAllSyncImage(response);

            mWhenToUploadText = (TextView) findViewById(R.id.txt_when_to_upload);

            // Wi-Fi or mobile, or Wi-Fi only
            mWhenToUploadStrings = new CharSequence[2];
            mWhenToUploadStrings[0] = getString(R.string.str_option_upload_wifiormobile);
            mWhenToUploadStrings[1] = getString(R.string.str_option_upload_wifionly);

            mWhenToUploadIndex = 1;
            mWhenToUploadText.setText(mWhenToUploadStrings[mWhenToUploadIndex]);

            mAllSyncView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a row applies it at once. The Cancel button has no listener, so it
                    // only closes the dialog and keeps the earlier index, which is also
                    // preselected on the next open.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mWhenToUploadText.setText(mWhenToUploadStrings[which]);
                            mWhenToUploadIndex = which;
                            dialog.dismiss();
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(AllSyncSetupActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.str_option_upload_when))
                            .setSingleChoiceItems(mWhenToUploadStrings, mWhenToUploadIndex, listener)
                            .setPositiveButton(getString(R.string.str_btn_cancel), null);
                    builder.show();
                }
            });

            mAllSyncSwitch = (Switch) findViewById(R.id.switch_all_sync);
            mAllSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setAllSyncEnabled(isChecked);
                }
            });

            // Sets the starting text colour from the switch state in the layout, since the
            // listener reacts only to later changes.
            setAllSyncEnabled(mAllSyncSwitch.isChecked());

            TextView noteText = (TextView) findViewById(R.id.txt_all_sync_note);
            // The note is replaced only for the India locale, by joining two strings with a space;
            // other locales keep the layout's text.
            if (LocaleUtil.isIndia(this)) {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.str_common_pm_marketing_description_allsync_free));
                sb.append(' ');
                sb.append(getString(R.string.str_note_upload_charge));
                noteText.setText(sb);
            }

            Button doneButton = (Button) findViewById(R.id.btn_done);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });

            mSplashView = findViewById(R.id.view_splash);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OobeImgFetchController fetchController = OobeImgFetchController.getInstance(this);
        // Three cases: a fetch already running is waited on; if the image is not in memory, a
        // fetch is started and then waited on; otherwise the image is ready and the splash is
        // hidden at once.
        if (fetchController.isRunning()) {
            waitForPrefetch();
        } else if (!mImageCache.isAllSyncImageOnMemCache(this)) {
            fetchController.start(true);
            waitForPrefetch();
        } else {
            if (mSplashView != null) {
                mSplashView.setVisibility(View.GONE);
            }
        }
    }

    private void waitForPrefetch() {
        PmoLog.v(TAG);
        // The Handler is bound to the looper of the calling thread, the main thread when called
        // from onResume, so onPrefetchFinished runs there and may touch views.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newCachedThreadPool();
        final OobeImgFetchController fetchController = OobeImgFetchController.getInstance(this);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                try {
                    // ret stays false if the fetch ended before this check or the wait is
                    // interrupted.
                    if (fetchController.isRunning()) {
                        ret = fetchController.waitForFetch();
                    }
                } catch (InterruptedException e) {
                    PmoLog.e(TAG, e);
                }

                final boolean finalRet = ret;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPrefetchFinished(finalRet);
                        // release is called only after onPrefetchFinished has requested the image
                        // again, and both run on the handler's thread.
                        fetchController.release();
                    }
                });
            }
        });
    }

    private void onPrefetchFinished(boolean ret) {
        PmoLog.v(TAG);
        // Asks the cache again whatever the wait returned. A bitmap now in memory comes back
        // directly; otherwise the listener delivers it later.
        OobeImgResponse response = mImageCache.requestOobeImage(this,
                OobeImgCache.OobeKind.OOBE_ALL_SYNC, new OobeImgCache.OnFetchOobeImageListener() {
            @Override
            public void onOobeImageFetched(OobeImgResponse response) {
                updateAllSyncImage(response);
            }
        });
        updateAllSyncImage(response);
    }

    private void updateAllSyncImage(OobeImgResponse response) {
        try {
            // A response without a bitmap changes nothing, so the splash stays until some later
            // response carries one.
            if (response.oobeImage != null) {
                mAllSyncImage.setImageBitmap(response.oobeImage);
                mAllSyncImage.postInvalidate();
                if (mSplashView != null) {
                    mSplashView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void setAllSyncEnabled(boolean isEnabled) {
        // Only the colour of the upload-network text follows the switch: secondary when on,
        // tertiary when off. The row stays clickable either way.
        int color = isEnabled ? R.color.text_secondary : R.color.text_tertiary;
        int c = getResources().getColor(color);
        mWhenToUploadText.setTextColor(c);
    }

    private void finishActivity() {
        AppSettingStore appSetting = AppSettingStore.getInstance(this);
        boolean isAutoUploadEnabled = mAllSyncSwitch.isChecked();
        appSetting.setAutoUploadEnabled(isAutoUploadEnabled);
        // Index 0 (Wi-Fi or mobile) stores true for mobile uploads, and index 1 stores false. The
        // screen is then marked as displayed before the result is set.
        appSetting.setAutoUploadEnabledByMobileNetwork(mWhenToUploadIndex == 0);
        appSetting.setAllSyncSetupDisplayed();
        String switchState = isAutoUploadEnabled ? "On" : "Off";
        // The event value is "On" or "Off", taken from the switch at the moment Done is pressed.
        SiteCatalystHelper.sendEvent("UpdateAllSyncSetting", "UpdateAllSyncSetting", switchState);
        setResult(RESULT_OK);
        finish();
    }
}
