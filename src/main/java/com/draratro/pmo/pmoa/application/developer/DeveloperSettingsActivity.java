/*
 * Hosts DeveloperSettingsFragment as the whole content view under an action bar titled "Developer
 * Settings". The activity hands the fragment the base class's PmoWebConnect on create, resume and
 * pause, and clears it on destroy. When the fragment reports that the app must finish, finish is
 * intercepted by a confirmation dialog, and the activity returns RESULT_FINISH_REQUIRED to its
 * caller. Volume-down presses and releases are forwarded to the fragment, and the web-connect
 * callbacks are no-ops.
 */
package com.draratro.pmo.pmoa.application.developer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoWebConnect;

import jp.co.draratro.tablet.PersonalSpace.R;

public class DeveloperSettingsActivity extends ActionBarActivity implements PmoWebConnect.PmoWebConnectCallback {
    private DeveloperSettingsFragment mSettingsFragment;

    public DeveloperSettingsActivity() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mActionBar.setMainTitleAndIcon(
                "Developer Settings",
                getResources().getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

        mSettingsFragment = new DeveloperSettingsFragment();

        // The inherited mPmoWebConnect may still be null at this point, so it is only passed on
        // when present. onResume passes it again unconditionally.
        if (mPmoWebConnect != null) {
            mSettingsFragment.setPmoWebConnect(mPmoWebConnect);
        }

        // Replacing android.R.id.content makes the fragment fill the activity's content area
        // instead of sitting in a layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();
    }

    @Override
    public void finish() {

        // When the fragment demands an app exit, the real finish is deferred until the user
        // presses OK. Cancelling the dialog another way leaves the activity open.
        if (mSettingsFragment != null && mSettingsFragment.isFinishRequired()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("確認");
            builder.setMessage("アプリケーションを終了します。");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(ActivityResultDto.RESULT_FINISH_REQUIRED);
                    // Calling the superclass finish directly skips this override, so the dialog is
                    // not shown a second time.
                    DeveloperSettingsActivity.super.finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSettingsFragment.setPmoWebConnect(mPmoWebConnect);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSettingsFragment.setPmoWebConnect(mPmoWebConnect);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Dropping the reference here keeps the fragment from holding the connection after the
        // activity is gone.
        mSettingsFragment.setPmoWebConnect(null);
    }

    /**
     * This activity starts no requests of its own, so the PmoWebConnectCallback methods have
     * nothing to react to.
     */
    @Override
    public void jumpToNpLogin(boolean doesShowMessage) {
        // do nothing
    }

    @Override
    public void onBeginRequest() {
        // do nothing
    }

    @Override
    public void onEndRequest() {
        // do nothing
    }

    @Override
    public void onTokenExpired() {
        // do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume-down press reports true to the fragment and the matching release reports false.
        // The event still goes to super, so the default volume handling is kept.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            if (mSettingsFragment != null) {
                mSettingsFragment.onVolumeKeyPushed(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            if (mSettingsFragment != null) {
                mSettingsFragment.onVolumeKeyPushed(false);
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
