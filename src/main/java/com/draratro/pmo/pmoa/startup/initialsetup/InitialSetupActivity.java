/*
 * Runs the first-launch screen for automatic upload. The screen has an on/off switch and a row
 * that opens a single-choice dialog of two upload-timing options. onCreate wires the views and
 * sets the defaults: switch on, timing index 1. The switch and the dialog keep their choices in
 * mAllSyncSwitch and mAllSyncTimingIndex, which are saved and restored when the activity is
 * recreated. Tapping Done writes both choices to AppSettingStore, marks the setup as shown, sends
 * an analytics event and finishes with RESULT_OK, while each window focus change re-positions the
 * content vertically.
 */
package com.draratro.pmo.pmoa.startup.initialsetup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;
import com.draratro.pmo.pmoa.view.PmoToggleView;

import jp.co.draratro.tablet.PersonalSpace.R;

public class InitialSetupActivity extends PmoBaseActivity {

    /**
     * Bundle keys for the switch state and the timing index; on restore each falls back to the
     * same default that onCreate sets (on, index 1).
     */
    static private final String SAVED_ALL_SYNC_ENABLED = "SAVED_ALL_SYNC_ENABLED";
    static private final String SAVED_ALL_SYNC_NETWORK = "SAVED_ALL_SYNC_NETWORK";

    public InitialSetupActivity() {
        // Call the superclass constructor.
        super("UI-OOBE_AUL");
    }

    private RelativeLayout mAllSyncView;
    private TextView mAllSyncTimingText;
    /**
     * Index into mAllSyncTimingStrings, always 0 or 1; on Done, 0 turns upload over the mobile
     * network on and 1 turns it off.
     */
    private int mAllSyncTimingIndex;
    private TextView mAllSyncNotice;
    private PmoToggleView mAllSyncSwitch;
    private CharSequence[] mAllSyncTimingStrings;

    // Window
    private LinearLayout mBaseLayout;
    /**
     * Screen size captured once in onCreate; updateLayout compares the content height against its
     * heightPixels.
     */
    private DisplayMetrics mDisplayMetrics;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both values lets a rotation keep choices the user has not yet confirmed with
        // Done.
        if (mAllSyncSwitch != null) {
            outState.putBoolean(SAVED_ALL_SYNC_ENABLED, mAllSyncSwitch.isChecked());
            outState.putInt(SAVED_ALL_SYNC_NETWORK, mAllSyncTimingIndex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so it overrides the defaults set there; a saved index is 0 or
        // 1, which stays inside the two-entry array.
        if (mAllSyncSwitch != null) {
            boolean isEnabled = savedInstanceState.getBoolean(SAVED_ALL_SYNC_ENABLED, true);
            mAllSyncSwitch.setChecked(isEnabled);
            setAllSyncSettingsEnabled(isEnabled);
            mAllSyncTimingIndex = savedInstanceState.getInt(SAVED_ALL_SYNC_NETWORK, 1);
            mAllSyncTimingText.setText(mAllSyncTimingStrings[mAllSyncTimingIndex]);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.initial_setup_activity);

        mBaseLayout = (LinearLayout)findViewById(R.id.initial_setup_base);

        // All Sync
        mAllSyncView = (RelativeLayout) findViewById(R.id.initial_setup_allSync_view);
        mAllSyncTimingText = (TextView) findViewById(R.id.initial_setup_allSync_when_to_upload);
        mAllSyncTimingStrings = new CharSequence[] {
                getString(R.string.str_option_upload_wifiormobile),
                getString(R.string.str_option_upload_wifionly)
        };
        // Default index 1, so if the user never opens the dialog, Done stores mobile-network
        // upload as off.
        mAllSyncTimingIndex = 1;
        mAllSyncTimingText.setText(mAllSyncTimingStrings[mAllSyncTimingIndex]);
        mAllSyncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-cancelable, so Back and outside taps do not close it; picking an entry
                // updates the text and index at once and dismisses, while the single button closes
                // with no change because its listener is null.
                AlertDialog.Builder adb = new AlertDialog.Builder(InitialSetupActivity.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.str_option_upload_when))
                        .setSingleChoiceItems(mAllSyncTimingStrings, mAllSyncTimingIndex,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mAllSyncTimingText.setText(mAllSyncTimingStrings[which]);
                                        mAllSyncTimingIndex = which;
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(R.string.str_btn_cancel), null);
                adb.show();
            }
        });
        mAllSyncSwitch = (PmoToggleView)findViewById(R.id.initial_setup_allsync_switch);
        // initPmoToggleView inflates the inner switch; it must run before setChecked, which
        // otherwise does nothing.
        mAllSyncSwitch.initPmoToggleView(new PmoToggleView.PmoToggleViewListener() {
            @Override
            public void onPmoToggleViewCheckedChanged(boolean isChecked) {
                setAllSyncSettingsEnabled(isChecked);
            }
        });
        // All Sync defaults to be enabled.
        mAllSyncSwitch.setChecked(true);
        // Called directly because setChecked notifies the listener only when the checked state
        // actually changes.
        setAllSyncSettingsEnabled(true);

        mAllSyncNotice = (TextView)findViewById(R.id.initial_setup_text_description3);

        // Done button
        Button doneButton = (Button)findViewById(R.id.initial_setup_btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivityWithUpdateAllSyncSetting();
            }
        });

        // Reads the full display size, not the window's, as the reference for updateLayout.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        disp.getMetrics(mDisplayMetrics);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // text change for india user
        if (LocaleUtil.isIndia(this)) {
            String allSyncString = getString(R.string.str_common_pm_marketing_description_allsync_free);
            String allSyncChargeString = getString(R.string.str_note_upload_charge);
            mAllSyncNotice.setText(allSyncString + " " + allSyncChargeString);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus arrives after the first layout pass, so getHeight in updateLayout returns the
        // measured height instead of 0.
        super.onWindowFocusChanged(hasFocus);

        // layout update
        updateLayout();
    }

    private void updateLayout() {
        int height = mBaseLayout.getHeight();
        // The cast requires the base layout's parent to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mBaseLayout.getLayoutParams();

        // Example: content 900 px tall on a 1280 px screen is centered; content 1500 px tall is
        // pinned to the top so it starts at the top edge instead of being centered with its top
        // cut off.
        if (height < mDisplayMetrics.heightPixels) {
            params.gravity = Gravity.CENTER;
        } else {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        }
        mBaseLayout.setLayoutParams(params);
    }

    private void setAllSyncSettingsEnabled(boolean isEnabled) {
        // Only the timing text colour reflects the switch; the timing row's click listener stays
        // active either way.
        int color = isEnabled ? getResources().getColor(R.color.initial_setup_sub_text) :
                getResources().getColor(R.color.initial_setup_disabled_sub_text);
        mAllSyncTimingText.setTextColor(color);
    }

    private void finishActivityWithUpdateAllSyncSetting() {

        AppSettingStore appSettingStore = AppSettingStore.getInstance();

        boolean isEnabled = mAllSyncSwitch.isChecked();
        appSettingStore.setAutoUploadEnabled(isEnabled);
        // Index 0 stores true and index 1 stores false.
        boolean autoUploadEnabledByMobileNetwork = mAllSyncTimingIndex == 0;
        appSettingStore.setAutoUploadEnabledByMobileNetwork(autoUploadEnabledByMobileNetwork);

        // Records that this setup screen has been shown.
        appSettingStore.setAllSyncInitialSetupDisplayed();

        SiteCatalystHelper.sendEvent("UpdateAllSyncSetting", "UpdateAllSyncSetting", isEnabled ? "On" : "Off");

        // Reports completion to whichever activity started this screen for a result.
        setResult(RESULT_OK);
        finish();
    }
}
