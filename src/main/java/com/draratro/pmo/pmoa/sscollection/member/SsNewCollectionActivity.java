/*
 * Runs the invite screen for a selective-share collection that has just been created, offering NFC
 * push, QR code and mail as ways to share it. Each onResume reads the collection id from the
 * launching intent, rebuilds the view tree for the current NFC status through updateLayout, and
 * asks PmoSsConnect for an invitation URL, which arrives in onSsInvitationUrlFetched and is stored
 * for getInvitationUrl. The flags mIsErrorShowing and mIsNfcStatusLoading coordinate these
 * asynchronous paths so a late layout rebuild does not replace an error view and a late URL result
 * does not hide the spinner during the NFC settings delay. A successful QR or mail invite, or the
 * Done button, finishes with RESULT_OK. Back and the action-bar icon instead ask to delete the
 * collection and finish with RESULT_CANCELED only after deletion succeeds.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.pmolib.api.result.InviteSsCollectionResultBase;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SpinnerDialogUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsNewCollectionActivity extends ActionBarActivity implements SsNfcHelper.SsNfcCallback,
        PmoSsConnect.SsInvitationUrlListener {

    private static final String TAG = "SsNewCollectionActivity";

    /**
     * Holds the views of the layout currently inflated into the main container; the same instance
     * is cleared and refilled on every rebuild, so its fields are null whenever the current layout
     * lacks that view.
     */
    private final ViewElements mViews = new ViewElements();

    /**
     * Request codes for child screens, matched in onResume; a stored result carrying any other
     * code throws there, and the screen then finishes as cancelled.
     */
    private static final int INTENT_REQUEST_INVTE_VIA_QR_CODE = 1;
    private static final int INTENT_REQUEST_INVTE_VIA_MAIL = 2;
    private static final int INTENT_REQUEST_GO_TO_NFC_SETTINGS = 3;

    /**
     * Only assigned in createPmoWebConnect, so the URL request, NFC push cleanup and deletion all
     * depend on that method having run first.
     */
    private PmoSsConnect mPmoSsConnect;
    private String mSsCollectionId;
    /**
     * Stays null until a fetch succeeds and is kept across later resumes until another successful
     * fetch replaces it.
     */
    private Uri mInvitationUrl;
    private SsNfcHelper mSsNfcHelper;
    /**
     * True while an error view is shown; updateLayout returns early then, so neither a resume nor
     * the delayed NFC refresh overwrites the error. Only onResume and the Retry button clear it.
     */
    private boolean mIsErrorShowing;
    /**
     * True during the 3000 ms wait after returning from NFC settings; it stops a successful URL
     * result from hiding the spinner before the layout is rebuilt.
     */
    private boolean mIsNfcStatusLoading;

    /**
     * Set when an invitation is sent by any of the three methods; onDestroy sends the finish event
     * only when it is true.
     */
    private boolean mIsInvited;
    /**
     * Becomes true once OK is tapped in the NFC notes dialog, after which later resumes of this
     * instance skip the dialog.
     */
    private boolean mHasNfcNotesDialogDisplayed = false;
    private NfcNotesDialog mNfcNotesDialog;

    private SelectiveShare mSelectiveShare = SelectiveShare.getInstance();

    public SsNewCollectionActivity() {
        super("UI-NEW-SS_INVITE");
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Created once and returned on every later call, so any caller of this method and this
        // activity share one connection.
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setActionBarType(1);
            setActionBarMode(2);

            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_new_collection_activity);

            final Resources res = getResources();

            mActionBar.setMainTitleAndIcon(res.getString(R.string.str_action_ss_create),
                    res.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    1);

            // Done always finishes with RESULT_OK, whether or not an invitation was sent.
            Button doneBtn = (Button) findViewById(R.id.ss_new_invite_btn_done);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finishActivityBySucceeded();
                }
            });

            // The activity is both the context and the callback for the helper.
            mSsNfcHelper = new SsNfcHelper(this, this);

            SiteCatalystHelper.sendEvent("InviteToSsCollection",
                    "InviteToNewSsCollection", "Start");
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Both flags are reset on each resume so a fresh layout can be drawn; any pending
            // error view is replaced below.
            mIsErrorShowing = false;
            mIsNfcStatusLoading = false;
            boolean isLoadingNfcStatus = false;

            // Returned from the QR code, mail or NFC settings screen?
            ActivityResultDto result = mActivityResult;
            // The result is cleared as soon as it is read so a later resume does not process it
            // again.
            mActivityResult = null;
            if (result != null) {
                switch (result.mRequestCode) {
                    // A QR or mail invite that returned RESULT_OK ends this screen with success;
                    // the return skips the URL request. Any other result code falls through to the
                    // normal rebuild below.
                    case INTENT_REQUEST_INVTE_VIA_QR_CODE:
                        if (result.mResultCode == RESULT_OK) {
                            mIsInvited = true;
                            finishActivityBySucceeded();
                            return;
                        }
                        break;
                    case INTENT_REQUEST_INVTE_VIA_MAIL:
                        if (result.mResultCode == RESULT_OK) {
                            mIsInvited = true;
                            finishActivityBySucceeded();
                            return;
                        }
                        break;
                    // Back from NFC settings the layout is drawn at once with a spinner and drawn
                    // again 3000 ms later; isLoadingNfcStatus then skips the immediate
                    // updateLayout below.
                    case INTENT_REQUEST_GO_TO_NFC_SETTINGS:
                        updateLayoutAfterDelay(mViews);
                        isLoadingNfcStatus = true;
                        break;
                    default:
                        throw new IllegalStateException("invalid result.mRequestCode: "
                                + result.mRequestCode);
                }
            }

            // The id is read again on every resume; a missing intent or empty extra throws, which
            // the catch turns into a toast and a cancelled finish.
            Intent intent = getIntent();
            if (intent != null) {
                mSsCollectionId = intent.getStringExtra("INTENT_KEY_SS_COLLECITON_ID");
            }
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("INTENT_KEY_SS_COLLECITON_ID == empty");
            }

            if (!isLoadingNfcStatus) {
                updateLayout(mViews);
            }
            // The URL is requested on every resume, even when one was fetched before.
            requestInvitationUrl(mSsCollectionId);

            if (!mHasNfcNotesDialogDisplayed) {
                showNfcNotesDialogIfNeed();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);

            showToast(R.string.str_error_general_tryagainlater);
            finishActivityByCancelled();
        }
    }

    /**
     * Nothing is shown on devices without NFC. A new dialog is created only when none exists or
     * the previous one is not visible, so repeated resumes do not stack dialogs; whether it
     * actually appears is left to its showIfNeed.
     */
    private void showNfcNotesDialogIfNeed() {
        if (mSsNfcHelper.getNfcStatus() == SsNfcHelper.NfcStatus.NFC_NOT_SUPPORTED) {
            return;
        }

        if (mNfcNotesDialog == null || !mNfcNotesDialog.isVisible()) {
            mNfcNotesDialog = new NfcNotesDialog();
            mNfcNotesDialog.showIfNeed(SsNewCollectionActivity.this, new NfcNotesDialog.OnBtnClickListener() {
                public void onOkBtnClick() {
                    mHasNfcNotesDialogDisplayed = true;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reports the finish event only when an invitation was sent by QR code, mail or NFC.
        if (mIsInvited) {
            SiteCatalystHelper.sendEvent("InviteToSsCollection",
                    "InviteToSsCollection", "Finish");
        }
    }

    // Handle the ActionBar's main icon
    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        boolean ret;

        // The main icon does not navigate up; it asks whether to delete the new collection, and
        // returning true keeps the base class from handling it.
        switch (i.getItemId()) {
            case R.id.actionbar_main_icon:
                deleteSsCollection(mSsCollectionId, mSelectiveShare, mPmoSsConnect);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(i);
                break;
        }

        return ret;
    }

    // Handle to "Back" key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        switch (keyCode) {
            // Back is consumed entirely, so this screen closes only through Done, a successful
            // invite result, a successful deletion or an error path.
            case KeyEvent.KEYCODE_BACK:
                deleteSsCollection(mSsCollectionId, mSelectiveShare, mPmoSsConnect);
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    /**
     * clearAll removes every child of the container before the references are dropped, so each
     * rebuild starts from an empty container instead of stacking inflated layouts.
     */
    private static class ViewElements {
        private ViewGroup mBase;
        private View mNfcBase;
        private ImageView mNfcStatusImage;
        private TextView mNfcStatusText;
        private TextView mNfcDescText;
        private ProgressBar mLoadingSpinner;

        public void clearAll() {
            if (mBase != null) {
                mBase.removeAllViews();
            }
            mBase = null;
            mNfcBase = null;
            mNfcStatusImage = null;
            mNfcStatusText = null;
            mNfcDescText = null;
            mLoadingSpinner = null;
        }
    }

    /**
     * The layout is drawn at once, then the spinner hides the NFC block. The Handler is created on
     * the calling thread, so the runnable also runs there. At 3000 ms the flag is cleared and
     * updateLayout reads the NFC status again; if an error view is showing by then, that rebuild
     * returns early.
     */
    private void updateLayoutAfterDelay(final ViewElements views) {
        updateLayout(views);
        showLoadingSpinner();

        mIsNfcStatusLoading = true;

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsNfcStatusLoading = false;
                updateLayout(mViews);
            }
        }, 3000);
    }

    /**
     * Skipped entirely while an error view is showing.
     */
    private void updateLayout(final ViewElements views) {
        if (mIsErrorShowing) {
            return;
        }

        try {
            if (views == null) {
                throw new IllegalStateException("views == null");
            }

            // The container is emptied first and then padded at the top by the action bar's
            // current height.
            views.clearAll();
            views.mBase = (ViewGroup) findViewById(R.id.ss_new_invite_component_main);
            views.mBase.setPadding(0, mActionBar.getHeight(), 0, 0);

            LayoutInflater inflater = getLayoutInflater();
            SsNfcHelper.NfcStatus status = mSsNfcHelper.getNfcStatus();

            switch (status) {
                // The no-NFC layout fills only the spinner reference; mNfcBase stays null, so the
                // spinner helpers skip it.
                case NFC_NOT_SUPPORTED:
                    views.mBase.addView(inflater.inflate(R.layout.ss_new_collection_main_no_nfc,
                            null));
                    views.mLoadingSpinner = (ProgressBar) findViewById(R.id.ss_new_invite_component_nfc_loading_spinner);
                    break;
                case NFC_PUSH_ENABLED:
                case NFC_ENABLED:
                case NFC_DISABLED:
                    updateNfcViews(inflater, views, status);
                    break;
            }
            // Mail and QR views are inflated afresh by each rebuild, so their listeners and widths
            // must be set again every time.
            updateByMailAndQr();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The QR view is wired and resized only when the mail view was found. When the two boxes and
     * their margins do not fit the window, both are narrowed to share the width. For example, with
     * a 300 px box width, a 20 px gap and 16 px side margins, the margins total 20 + 32 = 52 and
     * the fit needs 652 px; a 600 px window gives (600 - 52) / 2 = 274 px per box.
     */
    private void updateByMailAndQr() {
        // Set touch listener for "Invite via mail"
        View vMail = findViewById(R.id.ss_new_invite_component_byemail_base);
        if (vMail == null) {
            PmoLog.e(TAG, "vMail is null.");
        } else {
            vMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    inviteViaMail();
                }
            });

            View vQr = findViewById(R.id.ss_new_invite_component_byqr_base);
            if (vQr == null) {
                PmoLog.e(TAG, "vQr is null.");
            } else {
                // Set touch listener for "Invite via QR code"
                vQr.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        inviteViaQrCode();
                    }
                });

                Resources res = getApplicationContext().getResources();
                int wndWidth = mDisplayMetrics.widthPixels;
                int byBaseWidth = res.getDimensionPixelSize(R.dimen.collection_new_invite_by_base_width);
                int margineWidth = res.getDimensionPixelSize(R.dimen.collection_new_invite_by_base_margin_width)
                        + res.getDimensionPixelSize(R.dimen.collection_new_invite_list_side_margin) * 2;
                if (wndWidth < (byBaseWidth * 2) + margineWidth) {
                    // Adjust width for small resolution
                    ViewGroup.LayoutParams lpM = vMail.getLayoutParams();
                    ViewGroup.LayoutParams lpQ = vQr.getLayoutParams();
                    int adjustSize = (wndWidth - margineWidth) / 2;
                    // If the margins alone reach the window width, the original widths are kept
                    // rather than set to zero or a negative size.
                    if (adjustSize > 0) {
                        lpM.width = adjustSize;
                        lpQ.width = adjustSize;
                    }
                }
            }
        }
    }

    /**
     * Builds the retry error view and then hides its button. The inner method catches its own
     * exceptions, so this button lookup runs even if building failed; any exception is logged
     * here.
     */
    private void showErrorView(final ViewElements views, final int strResId) {
        try {
            showErrorViewWithRetryButton(views, strResId);

            Button btn = (Button) findViewById(R.id.ss_new_collection_connection_btn_retry);
            btn.setVisibility(View.GONE);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * mIsErrorShowing is set before inflating so a pending delayed rebuild cannot replace the
     * error. clearAll leaves the spinner and NFC references null, so later spinner calls do
     * nothing until Retry redraws the layout and requests the URL again. The error area's height
     * is set to the container's current height.
     */
    private void showErrorViewWithRetryButton(final ViewElements views, final int strResId) {
        try {
            if (views == null) {
                throw new IllegalStateException("views == null");
            }

            views.clearAll();
            mIsErrorShowing = true;

            LayoutInflater inflater = getLayoutInflater();
            views.mBase = (ViewGroup) findViewById(R.id.ss_new_invite_component_main);
            views.mBase.addView(inflater.inflate(R.layout.ss_new_collection_error, null));

            TextView tv = (TextView) findViewById(R.id.ss_new_collection_connection_error_txt);
            tv.setText(strResId);

            Button btn = (Button) findViewById(R.id.ss_new_collection_connection_btn_retry);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mIsErrorShowing = false;
                    updateLayout(mViews);
                    requestInvitationUrl(mSsCollectionId);
                }
            });

            View errBase = views.mBase
                    .findViewById(R.id.ss_new_collection_connection_error_base);
            ViewGroup.LayoutParams errBaseLp = errBase.getLayoutParams();
            errBaseLp.height = views.mBase.getHeight();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Returns true only when both NFC and Android Beam are on.
     */
    private boolean updateNfcViews(LayoutInflater inflater, final ViewElements views, final SsNfcHelper.NfcStatus status) {
        boolean isReady = false;

        views.mBase.addView(inflater.inflate(R.layout.ss_new_collection_main, null));
        views.mNfcBase = findViewById(R.id.ss_new_invite_component_nfc_base);
        views.mLoadingSpinner = (ProgressBar) findViewById(R.id.ss_new_invite_component_nfc_loading_spinner);
        views.mNfcStatusImage = (ImageView) findViewById(R.id.ss_new_invite_component_nfc_img);
        views.mNfcStatusText = (TextView) findViewById(R.id.ss_new_invite_component_nfc_status_txt);
        views.mNfcDescText = (TextView) findViewById(R.id.ss_new_invite_component_nfc_desc_txt);

        // When NFC push is available the description is a blue, non-clickable instruction.
        if (status == SsNfcHelper.NfcStatus.NFC_PUSH_ENABLED) {
            // NFC and Android Beam are ON
            views.mNfcStatusImage.setImageResource(R.drawable.img_icon_touchdevices_nfcon);
            views.mNfcStatusText.setText(null);
            views.mNfcDescText.setText(R.string.str_note_ss_invitebynfc_touch);
            views.mNfcDescText.setClickable(false);
            views.mNfcDescText.setTextColor(getResources().getColor(R.color.common_blue));
            isReady = true;
        } else {
            // NFC or Android Beam are OFF
            views.mNfcStatusImage.setImageResource(R.drawable.img_icon_touchdevices_nfcoff);
            // NFC_ENABLED here means NFC is on but Android Beam is off, so the link points to Beam
            // settings; NFC_DISABLED points to NFC settings.
            if (status == SsNfcHelper.NfcStatus.NFC_ENABLED) {
                views.mNfcStatusText.setText(R.string.str_status_androidbeamdisabled);
                views.mNfcDescText.setText(R.string.str_action_general_gotoandroidbeamsettings);
            } else {
                views.mNfcStatusText.setText(R.string.str_status_nfcdisabled);
                views.mNfcDescText.setText(R.string.str_action_general_gotonfcsettings);
            }

            // The resolved string is read back so the underline spans the whole localized text.
            String gotoNfcSettings = views.mNfcDescText.getText().toString();
            SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(gotoNfcSettings);
            spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, gotoNfcSettings.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            views.mNfcDescText.setText(spannableMsgBuilder);

            views.mNfcDescText.setClickable(true);
            views.mNfcDescText.setTextColor(getResources().getColor(R.color.common_red));
            // Settings are opened with request code 3, so on return onResume runs the delayed NFC
            // refresh.
            views.mNfcDescText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SsNfcHelper.showNfcSettings(SsNewCollectionActivity.this, status, INTENT_REQUEST_GO_TO_NFC_SETTINGS);
                }
            });
        }

        // Underline the NFC invitation hint text
        TextView hintText = (TextView) findViewById(R.id.ss_new_invite_hint_txt);
        // The hint text is underlined across its whole length to look like a link.
        String hint = hintText.getText().toString();
        SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(hint);
        spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintText.setText(spannableMsgBuilder);

        // Set touch listener for the NFC invitation hint
        View hintView = findViewById(R.id.ss_new_invite_hint);
        // The hint opens without a request code, so returning from it leaves no result for
        // onResume to process.
        hintView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNfcInvitationHint();
            }
        });

        return isReady;
    }

    /**
     * The NFC block is made INVISIBLE rather than GONE, so it keeps its space while the spinner
     * shows. References that are null in the current layout are skipped.
     */
    private void showLoadingSpinner() {
        if (mViews == null) {
            PmoLog.e(TAG, "mViews == null");
        } else {
            if (mViews.mLoadingSpinner != null) {
                mViews.mLoadingSpinner.setVisibility(View.VISIBLE);
            }
            if (mViews.mNfcBase != null) {
                mViews.mNfcBase.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reverses showLoadingSpinner for whichever of the two views exist.
     */
    private void dissmissLoadingSpinner() {
        if (mViews == null) {
            PmoLog.e(TAG, "mViews == null");
        } else {
            if (mViews.mLoadingSpinner != null) {
                mViews.mLoadingSpinner.setVisibility(View.INVISIBLE);
            }
            if (mViews.mNfcBase != null) {
                mViews.mNfcBase.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The answer arrives asynchronously in onSsInvitationUrlFetched with this activity as
     * listener; the spinner stays until then.
     */
    private void requestInvitationUrl(String collectionId) {
        PmoLog.v(TAG);
        try {
            showLoadingSpinner();
            mPmoSsConnect.requestSsInvitationUrl(collectionId, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Success needs both the transport status and the invite status to be SUCCEEDED.
     */
    public void onSsInvitationUrlFetched(final WebRequestManager.ResponseStatus status,
                                         final InviteSsCollectionResultBase.InviteSsCollectionResultStatus inviteStatus,
                                         String ssCollectionId, String invitationUrl) {
        PmoLog.d(TAG, "status: " + status);

        if (status == WebRequestManager.ResponseStatus.SUCCEEDED
                && inviteStatus == InviteSsCollectionResultBase.InviteSsCollectionResultStatus.SUCCEEDED) {
            try {
                mInvitationUrl = Uri.parse(invitationUrl);
                // During the NFC delay the spinner is left up; the delayed rebuild replaces the
                // views instead.
                if (!mIsNfcStatusLoading) {
                    dissmissLoadingSpinner();
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);

                // An unparsable URL is shown as a network error with Retry.
                showErrorViewWithRetryButton(mViews, R.string.str_error_general_nonetwork);
            }
        } else {
            // Every failure path hides the spinner first, even during the NFC delay.
            dissmissLoadingSpinner();

            switch (status) {
                case SUCCEEDED:
                    switch(inviteStatus) {
                        case SUCCEEDED:
                            // do nothing
                            break;
                        // A full guest list gets no Retry button, since retrying would give the
                        // same answer.
                        case INVITEE_FULL:
                            showErrorView(mViews, R.string.str_error_ss_guestslimit);
                            break;
                        // A missing collection ends the screen as cancelled.
                        case ALBUM_NOT_FOUND:
                            showToast(R.string.str_error_ss_ssnotfound);
                            finishActivityByCancelled();
                            break;
                        default:
                            PmoLog.e(TAG, "inviteStatus: " + inviteStatus);
                            showErrorViewWithRetryButton(mViews, R.string.str_error_general_nonetwork);
                            break;
                    }
                    break;
                // A connection error and any other response status both offer Retry, but with
                // different messages.
                case CONNECTION_ERROR:
                    showErrorViewWithRetryButton(mViews, R.string.str_error_general_nonetwork);
                    break;
                default:
                    showErrorViewWithRetryButton(mViews, R.string.str_error_general_tryagainlater);
                    break;
            }
        }
    }

    /**
     * Returns null and shows a toast when no URL has been fetched yet, so callers must handle
     * null.
     */
    public Uri getInvitationUrl() {
        Uri uri;
        if (mInvitationUrl == null) {
            showToast(R.string.str_error_ss_geturl_tryagainlater);
            uri = null;
        } else {
            uri = mInvitationUrl;
        }
        return uri;
    }

    public void onNfcPushComplete() {
        // Drops the connection's cached URL for this collection; mInvitationUrl here keeps its
        // value.
        mPmoSsConnect.removeCachedSsInvitationUrl(mSsCollectionId);

        showToast(R.string.str_status_invitationsent);
        SiteCatalystHelper.sendEvent("InviteToSsCollectionBy",
                "InviteBy", "nfc");
        // One invitation is counted for each completed NFC push.
        SiteCatalystHelper.sendEvent("InviteCountToSsCollection",
                "InviteCount", "1");
        mIsInvited = true;
    }

    private void showNfcInvitationHint() {
        Intent intent = new Intent(this, SsNfcHintActivity.class);
        intent.putExtra("INTENT_KEY_SS_COLLECITON_ID", mSsCollectionId);
        startActivity(intent);
    }

    private void inviteViaQrCode() {
        // The result comes back through mActivityResult and is handled in onResume under code 1.
        Intent intent = new Intent(this, SsInviteViaQrCodeActivity.class);
        intent.putExtra("INTENT_KEY_SS_COLLECITON_ID", mSsCollectionId);
        startActivityForResult(intent, INTENT_REQUEST_INVTE_VIA_QR_CODE);
    }

    private void inviteViaMail() {
        // Handled in onResume under code 2, where RESULT_OK finishes this screen.
        Intent intent = new Intent(this, SsInviteViaMailActivity.class);
        intent.putExtra("INTENT_KEY_SS_COLLECITON_ID", mSsCollectionId);
        startActivityForResult(intent, INTENT_REQUEST_INVTE_VIA_MAIL);
    }

    /**
     * Used after a deletion succeeds, when the collection was not found, and when onResume fails.
     */
    private void finishActivityByCancelled() {
        PmoLog.v(TAG);

        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishActivityBySucceeded() {
        PmoLog.v(TAG);

        // Success returns no data intent.
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * The id and connection are checked before asking. The dialog cannot be dismissed by outside
     * taps or Back, so the user must pick Yes or No; No leaves the screen open and the collection
     * kept. Any exception while checking or building shows a toast instead.
     */
    private void deleteSsCollection(final String collectionId, final SelectiveShare selectiveShare, final PmoSsConnect pmoSsConnect) {
        try {
            PmoSsVerifier.verifyCollectionId(collectionId);
            PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.str_note_ss_cancelcreation)
                    .setPositiveButton(R.string.str_btn_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    requestToDeleteSsCollection(collectionId, selectiveShare, pmoSsConnect);
                                }
                            }
                    ).setNegativeButton(R.string.str_btn_no, null);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
                PmoLog.e(TAG, e);
                showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * A progress dialog blocks the screen until the listener answers. Only success finishes the
     * screen, as cancelled; a connection error or other status shows a toast and leaves the screen
     * open, so the user can try again.
     */
    private void requestToDeleteSsCollection(String collectionId, SelectiveShare selectiveShare, PmoSsConnect pmoSsConnect) {
        final ProgressDialog dialog = SpinnerDialogUtil.show(this, R.string.str_status_pleasewait);
        try {
            selectiveShare.deleteSsCollection(collectionId, pmoSsConnect, new SsList.DeleteSsCollectionListener() {
                public void onSsCollectionDeleted(WebRequestManager.ResponseStatus status) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    switch (status) {
                        case SUCCEEDED:
                            finishActivityByCancelled();
                            break;
                        case CONNECTION_ERROR:
                            showToast(R.string.str_error_general_nonetwork);
                            break;
                        default:
                            showToast(R.string.str_error_general_tryagainlater);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            // If the request cannot be started, the progress dialog is closed here because the
            // listener will not run.
            PmoLog.e(TAG, e);
            dialog.dismiss();
        }
    }
}
