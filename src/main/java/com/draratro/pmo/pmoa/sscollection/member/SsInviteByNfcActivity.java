/*
 * Drives a screen that fetches a shared collection's invitation URL and offers it for an NFC push.
 * Each resume reads the collection ID from the launching intent, shows the loading view and
 * requests the URL through the PmoSsConnect built in createPmoWebConnect. The fetch callback then
 * does one of three things: it shows the view that matches the current NFC status, shows an error
 * view with a retry button, or finishes as cancelled. SsNfcHelper pulls the URL through
 * getInvitationUrl and reports a finished push; that push drops the cached URL, shows a completion
 * dialog and marks the invite, so onDestroy sends a finish event. Returning from the settings
 * screen sets a flag that delays the status view by three seconds.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Activity that invites users to a shared collection by NFC (Android Beam).
 */
public class SsInviteByNfcActivity extends ActionBarActivity implements SsNfcHelper.SsNfcCallback,
        PmoSsConnect.SsInvitationUrlListener {

    private static final String TAG = "SsInviteByNfcActivity";
    /**
     * Request code for the settings screen: the settings button passes it, and onResume matches it
     * to decide that the NFC status may still be changing.
     */
    private static final int INTENT_REQUEST_GO_TO_NFC_SETTINGS = 1;

    /** Whether to wait for the NFC / Android Beam status to be updated after returning from settings */
    private boolean mNeedToWaitForNfcStatusUpdates = false;

    /** Whether an invitation has been sent */
    private boolean mIsInvited = false;

    /** Whether the NFC notes dialog has been confirmed */
    private boolean mHasNfcNotesDialogDisplayed = false;

    /**
     * Reads the NFC / Android Beam status and calls back into this activity through SsNfcCallback;
     * it is created in onCreate.
     */
    private SsNfcHelper mSsNfcHelper;

    /**
     * Built lazily in createPmoWebConnect and then reused, so URL requests and cache removal go
     * through the same instance.
     */
    private PmoSsConnect mPmoSsConnect;

    /** ID of the shared collection to invite to */
    private String mSsCollectionId;

    /** Invitation URL; null until it has been fetched */
    private Uri mInvitationUrl;

    private TextView mErrorText;
    private View mLoadingProgress;
    private View mErrorView;
    private Button mRetryButton;
    private View mNfcEnabledView;
    private View mNfcDisabledView;
    private TextView mNfcDisabledText;
    private Button mNfcSettingsButton;
    private TextView mNfcHintLink;

    private SsNfcNotesDialog mNfcNotesDialog;

    public SsInviteByNfcActivity() {
        super("UI-ADD-RCPT_NFC");
    }

    // ***************************************************************
    // Activity
    // ***************************************************************

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Reuses an existing instance, so repeated calls return the object that
        // requestInvitationUrl and onNfcPushComplete use.
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while building the views is only logged; the activity stays open with
        // whatever views were set before the failure.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_invite_by_nfc_activity);

            Resources resources = getResources();

            mActionBar.setMainTitleAndIcon(
                    resources.getString(R.string.str_action_ss_invitebynfc),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

        	mActionBar.setBackgroundSsDefault();

            mLoadingProgress = this.findViewById(R.id.loading_progress);
            mErrorView = this.findViewById(R.id.ss_invite_error);
            mErrorText = (TextView) this.findViewById(R.id.ss_invite_error_message);

            mRetryButton = (Button) this.findViewById(R.id.ss_invite_error_retry_btn);
            mRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retries with the collection ID read in the most recent onResume.
                    requestInvitationUrl(mSsCollectionId);
                }
            });

            mNfcEnabledView = this.findViewById(R.id.ss_invite_by_nfc_enabled);
            mNfcDisabledView = this.findViewById(R.id.ss_invite_by_nfc_disabled);

            mNfcDisabledText = (TextView) this.findViewById(R.id.txt_nfc_disabled);
            mNfcSettingsButton = (Button) this.findViewById(R.id.btn_go_to_nfc_settings);

            mNfcHintLink = (TextView) this.findViewById(R.id.link_to_nfc_hint);
            // Underlines the whole hint text taken from the layout so it reads as a link; an empty
            // text gets a zero-length span.
            String hint = mNfcHintLink.getText().toString();
            SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(hint);
            spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNfcHintLink.setText(spannableMsgBuilder);
            mNfcHintLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNfcInvitationHint();
                }
            });

            Button doneBtn = (Button) this.findViewById(R.id.btn_done);

            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivityBySucceeded();
                }

            });

            // Passes this activity both as the context and as the SsNfcCallback, so the helper can
            // fetch the URL and report completion.
            mSsNfcHelper = new SsNfcHelper(this, this);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Takes the stored result and clears it, so one returned activity result is handled
            // only once across resumes.
            ActivityResultDto result = mActivityResult;
            mActivityResult = null;

            if (result != null) {
                switch (result.mRequestCode) {
                case INTENT_REQUEST_GO_TO_NFC_SETTINGS:
                    // After returning from settings, the NFC status may lag, so the next status
                    // view waits before reading it.
                    mNeedToWaitForNfcStatusUpdates = true;
                    break;
                default:
                    PmoLog.e(TAG, "RequestCode: " + result.mRequestCode);
                }
            }

            Intent intent = getIntent();

            if (intent != null) {
                mSsCollectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            }

            // A missing intent or an empty ID lands in the catch below, which shows a toast and
            // finishes as cancelled.
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");
            }

            // The URL is requested again on every resume, including after coming back from the
            // settings or hint screens.
            requestInvitationUrl(mSsCollectionId);

            // The notes dialog is offered on each resume until its OK button has been pressed once
            // in this instance.
            if (!mHasNfcNotesDialogDisplayed) {
                showNfcNotesDialogIfNeed();
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);

            finishActivityByCancelled();
        }
    }

    private void showNfcNotesDialogIfNeed() {
        // Devices without NFC support never get the notes dialog.
        if (mSsNfcHelper.getNfcStatus() == SsNfcHelper.NfcStatus.NFC_NOT_SUPPORTED) {
            return;
        }

        // A new dialog is built only when none exists or the current one is not visible, so a
        // shown dialog is not stacked; showIfNeed decides whether it appears.
        if (mNfcNotesDialog == null || !mNfcNotesDialog.isVisible()) {
            mNfcNotesDialog = new SsNfcNotesDialog();
            SsNfcNotesDialog.OnBtnClickListener listener = new SsNfcNotesDialog.OnBtnClickListener() {
                @Override
                public void onOkBtnClick() {
                    mHasNfcNotesDialogDisplayed = true;
                }
            };
            mNfcNotesDialog.showIfNeed(this, listener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The finish event is sent only when at least one push completed in this instance.
        if (mIsInvited) {
            SiteCatalystHelper.sendEvent("InviteToSsCollection",
                    "InviteToSsCollection", "Finish");
        }
    }

    /**
     * Shows the loading view and requests the invitation URL for the collection.
     *
     * @param collectionId
     *            ID of the shared collection
     */
    private void requestInvitationUrl(String collectionId) {
        PmoLog.v(TAG);

        try {
            // Shows the loading view first, so an old error or NFC view is not left on screen; the
            // result arrives in onSsInvitationUrlFetched.
            showLoadingProgress();
            mPmoSsConnect.requestSsInvitationUrl(this, collectionId, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // On failure only a toast is shown; the loading view stays visible.
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Called when the invitation URL request has finished.
     *
     * @param status
     *            result of the request
     * @param ssCollectionId
     *            ID of the shared collection
     * @param invitationUrl
     *            invitation URL
     */
    @Override
    public void onSsInvitationUrlFetched(WebRequestManager.ResponseStatus status, String ssCollectionId,
            String invitationUrl) {
        PmoLog.d(TAG, "status: " + status);

        try {
            switch (status) {
            case SUCCEEDED:
                // Stores the parsed URL so getInvitationUrl can hand it to the NFC push.
                mInvitationUrl = Uri.parse(invitationUrl);
                showNfcViewAfterDelay();
                break;
            case NOT_FOUND:
                // Both not-found and limit-reached close the screen as cancelled, without showing
                // the error view.
                finishActivityByCancelled();
                break;
            case LIMIT_REACHED:
                finishActivityByCancelled();
                break;
            case CONNECTION_ERROR:
                // Only a connection error gets the no-network message; every other status gets the
                // generic message, and both show the retry button.
                showErrorView(R.string.str_error_general_nonetwork);
                break;
            default:
                showErrorView(R.string.str_error_general_tryagainlater);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showErrorView(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Shows only the loading progress.
     */
    private void showLoadingProgress() {
        try {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mNfcEnabledView.setVisibility(View.GONE);
            mNfcDisabledView.setVisibility(View.GONE);
            mNfcHintLink.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Shows only the error view with the given message.
     *
     * @param errorResId
     *            string resource id of the error message
     */
    private void showErrorView(int errorResId) {
        try {
            mLoadingProgress.setVisibility(View.GONE);
            mNfcEnabledView.setVisibility(View.GONE);
            mNfcDisabledView.setVisibility(View.GONE);
            mNfcHintLink.setVisibility(View.GONE);

            mErrorView.setVisibility(View.VISIBLE);
            mErrorText.setText(errorResId);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Shows the NFC view, after a delay if the NFC / Android Beam status may still be updating.
     */
    private void showNfcViewAfterDelay() {
        // The flag is set in onResume after settings. For example, after returning from NFC
        // settings the view appears 3000 ms after the URL arrives, and the flag is then cleared so
        // later fetches show the view at once.
        if (mNeedToWaitForNfcStatusUpdates) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNeedToWaitForNfcStatusUpdates = false;
                    showNfcView();
                }
            }, 3000);
        } else {
            showNfcView();
        }
    }

    /**
     * Shows the view matching the NFC / Android Beam status, with a button to the settings if disabled.
     */
    private void showNfcView() {
        try {
            // Hides every view before showing the one that matches the status; the hint link is
            // made visible again at the end.
            mLoadingProgress.setVisibility(View.GONE);
            mNfcEnabledView.setVisibility(View.GONE);
            mNfcDisabledView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);

            final SsNfcHelper.NfcStatus nfcStatus = mSsNfcHelper.getNfcStatus();

            switch (nfcStatus) {
            case NFC_ENABLED:
                // NFC is on but Android Beam is off: this reuses the disabled view with
                // Beam-specific text and button label.
                mNfcDisabledView.setVisibility(View.VISIBLE);
                mNfcDisabledText.setText(R.string.str_status_androidbeamdisabled);
                mNfcSettingsButton.setText(R.string.str_action_general_gotoandroidbeamsettings);
                break;
            case NFC_DISABLED:
                mNfcDisabledView.setVisibility(View.VISIBLE);
                mNfcDisabledText.setText(R.string.str_status_nfcdisabled);
                mNfcSettingsButton.setText(R.string.str_action_general_gotonfcsettings);
                break;

            case NFC_PUSH_ENABLED:
                mNfcEnabledView.setVisibility(View.VISIBLE);
                break;
            default:
                // Any other status, such as no NFC support, ends in the catch, which shows a toast
                // and finishes as cancelled.
                throw new IllegalStateException("NfcStatus: " + nfcStatus);
            }

            // The listener captures this status, so the button opens the settings screen that
            // matches it; the result returns through onResume with
            // INTENT_REQUEST_GO_TO_NFC_SETTINGS.
            mNfcSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SsNfcHelper.showNfcSettings(SsInviteByNfcActivity.this, nfcStatus, INTENT_REQUEST_GO_TO_NFC_SETTINGS);
                }
            });

            mNfcHintLink.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);

            finishActivityByCancelled();
        }
    }

    // ***************************************************************
    // SsNfcHelper.SsNfcCallback
    // ***************************************************************

    /**
     * Returns the invitation URL to push by NFC.
     *
     * @return the invitation URL, or null if it has not been fetched yet
     */
    @Override
    public Uri getInvitationUrl() {
        Uri uri;
        // Until a fetch succeeds, the helper gets null and the user sees a toast asking them to
        // try again.
        if (mInvitationUrl == null) {
            showToast(R.string.str_error_ss_geturl_tryagainlater);
            uri = null;
        } else {
            uri = mInvitationUrl;
        }

        return uri;
    }

    /**
     * Called when the NFC push has completed.
     */
    @Override
    public void onNfcPushComplete() {
        // Removes this collection's cached invitation URL in PmoSsConnect once it has been pushed.
        mPmoSsConnect.removeCachedSsInvitationUrl(mSsCollectionId);
        SsNfcHelper.showNfcPushCompleteDialog(this);

        SiteCatalystHelper.sendEvent(
        		"InviteToSsCollectionBy",
        		"InviteBy", "nfc");
        SiteCatalystHelper.sendEvent(
        		"InviteCountToSsCollection",
        		"InviteCount", "1");

        // Read in onDestroy to decide whether to send the finish event.
        mIsInvited = true;
    }

    // ***************************************************************
    // Private methods
    // ***************************************************************

    /**
     * Opens the NFC invitation hint screen.
     */
    private void showNfcInvitationHint() {
        // Passes the same collection ID extra on to the hint screen.
        Intent intent = new Intent(this, SsInviteByNfcHintActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mSsCollectionId);

        this.startActivity(intent);
    }

    private void finishActivityByCancelled() {
        PmoLog.v(TAG);

        // Used for errors, not-found and limit-reached results, so callers see RESULT_CANCELED in
        // each of those cases.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishActivityBySucceeded() {
        PmoLog.v(TAG);

        // Reached only from the done button, and no result data is attached.
        setResult(RESULT_OK, null);
        finish();
    }
}
