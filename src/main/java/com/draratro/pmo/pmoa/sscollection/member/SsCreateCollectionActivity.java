/*
 * Screen for entering a title and description for a new collection, sending the create request,
 * and returning the new collection's id to the calling screen. onCreate fills the title with an
 * abbreviated today text and enables the create button only while the title is non-empty. The
 * button calls createSsCollection, which hands the request to the SelectiveShare singleton with
 * this activity as listener and shows a spinner that cannot be cancelled. The reply arrives in
 * onSsCollectionCreated, which dismisses the spinner and then either finishes with RESULT_OK and
 * the id or reports the error. Cancel, a failure during setup, or pressing OK on the limit dialog
 * finishes with RESULT_CANCELED.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.ConnectFailedException;
import com.draratro.pmo.pmoa.application.exception.LimitReachedException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.Keyboard;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsCreateCollectionActivity extends ActionBarActivity implements
        SsList.CreateSsCollectionListener {

    private static final String TAG = "SsCreateCollectionActivity";

    /**
     * Taken from the singleton when the activity is constructed; createSsCollection refuses to
     * send a request if it is null.
     */
    private SelectiveShare mSelectiveShare = SelectiveShare.getInstance();
    /**
     * Created lazily by createPmoWebConnect and later passed with each create request.
     */
    private PmoSsConnect mPmoSsConnect;

    private EditText mTitleEditText;
    /**
     * Non-null only while the creating spinner exists; dismissCreatingProgress clears it so a
     * later request can show a new one.
     */
    private ProgressDialog mCreatingDialog;

    public SsCreateCollectionActivity() {
        super("UI-NEW-SS_INFO");
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity ownerActivity) {
        // Built once and then reused, so repeated calls return the same connection that
        // createSsCollection later passes along.
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(ownerActivity);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is logged, shown as a toast and ends the screen as cancelled,
        // so the caller never gets a half-built screen.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_collection_create_activity);

            Resources resources = getResources();

            mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_action_ss_create),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_noindicator),
                    ActionBar.IconAction.ICON_ACTION_NORMAL);

            mActionBar.setBackgroundSsDefault();

            mTitleEditText = (EditText) findViewById(R.id.edit_title);

            // set default title
            mTitleEditText.setText(LocaleUtil.getAbbreviatedTodayText(this));
            // Puts the cursor at the end, so typing appends to the default date title instead of
            // replacing it.
            mTitleEditText.setSelection(mTitleEditText.getText().length());

            final EditText descEditText = (EditText) findViewById(R.id.edit_desc);

            final Button createButton = (Button) findViewById(R.id.btn_create);
            createButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    createSsCollection(
                            mTitleEditText.getText().toString(), descEditText.getText().toString());
                }
            });

            // Keeps the create button in step with the title text. beforeTextChanged sees the old
            // text and afterTextChanged sees the new text, so the state after each edit comes from
            // afterTextChanged. For example, deleting "a" first enables the button from "a", then
            // disables it from "".
            mTitleEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    createButton.setEnabled(!TextUtils.isEmpty(s));
                }

                @Override
                public void afterTextChanged(Editable s) {
                    createButton.setEnabled(!TextUtils.isEmpty(s));
                }
            });

            Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishActivityByCancel();
                }
            });

            SiteCatalystHelper.sendEvent("CreateSsCollection", "CreateSsCollection", "Start");

        } catch (Exception e) {

            PmoLog.e(TAG, e);

            showToast(R.string.str_error_general_tryagainlater);

            finishActivityByCancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The keyboard opens on resume and closes in onPause; failures are only logged, so the
            // screen stays open.
            Keyboard.show(this, mTitleEditText);

        } catch (Exception e) {

            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            Keyboard.hide(this, mTitleEditText);

        } catch (Exception e) {

            PmoLog.e(TAG, e);
        }
    }

    /**
     * Sends the create request only when SelectiveShare exists and the title is non-empty; any
     * exception here is logged and the user stays on the screen.
     */
    private void createSsCollection(String title, String description) {

        PmoLog.v(TAG);

        try {
            if (mSelectiveShare == null) {
                throw new IllegalStateException("mSelectiveShare == null");
            }

            // The toast tells the user why, and the throw skips the request; the catch below only
            // logs it.
            if (TextUtils.isEmpty(title)) {
                showToast(R.string.str_error_general_noinput);
                throw new IllegalArgumentException("title == empty");
            }

            // request to create ss collection
            mSelectiveShare.createSsCollection(title, description, mPmoSsConnect, this);

            // The spinner is shown only after the request call returns, so a throwing request
            // leaves no spinner behind.
            showCreatingProgress();

        } catch (Exception e) {

            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onSsCollectionCreated(
            WebRequestManager.ResponseStatus status, String collectionId, String title) {

        PmoLog.v(TAG, "ResponseStatus: " + status);

        // Dismissed before the status is checked, so every outcome clears the spinner.
        dismissCreatingProgress();

        String newCollectionId = null;

        try {
            switch (status) {

            case SUCCEEDED:

                // A success with no id is treated like any unexpected status, giving the generic
                // try-again toast.
                if (TextUtils.isEmpty(collectionId)) {
                    throw new IllegalStateException("collectionId == empty");
                }

                newCollectionId = collectionId;

                break;

            // Each error status is mapped to an exception so that the catches below pick its
            // message: a limit dialog, a no-network toast, or a generic toast.
            case LIMIT_REACHED:

                throw new LimitReachedException();

            case CONNECTION_ERROR:

                throw new ConnectFailedException();

            default:

                throw new IllegalStateException("status: " + status);
            }

        } catch (LimitReachedException e) {

            PmoLog.e(TAG, e);

            showCreateLimitErrorDialog();

        } catch (ConnectFailedException e) {

            PmoLog.e(TAG, e);

            showToast(R.string.str_error_general_nonetwork);

        } catch (Exception e) {

            PmoLog.e(TAG, e);

            showToast(R.string.str_error_general_tryagainlater);
        }

        // Only the success path sets newCollectionId, so after an error toast the screen stays
        // open and the user can try again.
        if (!TextUtils.isEmpty(newCollectionId)) {

            finishActivityByOk(newCollectionId);
        }
    }

    private void showCreatingProgress() {

        PmoLog.v(TAG);

        // Keeps a second request from stacking another spinner; this case is logged instead.
        if (mCreatingDialog != null) {

            PmoLog.e(TAG, "mCreatingDialog != null");

        } else {

            mCreatingDialog = new ProgressDialog(this);
            mCreatingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mCreatingDialog.setMessage(getString(R.string.str_status_creating));
            mCreatingDialog.setCancelable(false);
            mCreatingDialog.setCanceledOnTouchOutside(false);
            mCreatingDialog.show();
        }
    }

    private void dismissCreatingProgress() {

        PmoLog.v(TAG);

        // The field is cleared only when the dialog was showing and has been dismissed.
        if (mCreatingDialog != null && mCreatingDialog.isShowing()) {

            mCreatingDialog.dismiss();
            mCreatingDialog = null;
        }
    }

    private void showCreateLimitErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                this,
                AlertDialog.THEME_HOLO_DARK)

                .setTitle(R.string.str_status_failedtocreate)
                .setMessage(R.string.str_error_ss_createlimit)
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishActivityByCancel();
                    }
                });

        AlertDialog dialog = builder.create();

        // The dialog can be closed only with OK, so the limit error always ends the screen as
        // cancelled.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void finishActivityByOk(String newCollectionId) {

        // Analytics finish event, matching the Start event sent in onCreate.
        SiteCatalystHelper.sendEvent("CreateSsCollection", "CreateSsCollection", "Finish");

        Intent intent = new Intent();

        // The calling screen reads the new collection id from this extra key.
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", newCollectionId);

        setResult(RESULT_OK, intent);

        finish();
    }

    private void finishActivityByCancel() {

        setResult(RESULT_CANCELED);

        finish();
    }
}
