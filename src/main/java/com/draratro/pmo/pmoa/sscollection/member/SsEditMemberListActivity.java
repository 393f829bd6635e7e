/*
 * Shows the guests of one shared collection, lets the user invite more by mail, QR code or NFC
 * push, and removes guests after a confirmation. Each onResume reads the collection id from the
 * launching intent, looks the collection up in the SelectiveShare singleton, rebuilds the guest
 * list, refreshes the NFC status and requests an invitation URL. Network answers come back through
 * the listener callbacks, which switch the list header between a loading spinner, an error view
 * and the invite and NFC views. The NFC helper pulls the fetched URL through getInvitationUrl. A
 * successful mail or QR invite finishes this screen with RESULT_OK, and a return from NFC settings
 * triggers a delayed status recheck.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.api.result.InviteSsCollectionResultBase;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Activity to manage guest list for inviting new guests and removing joined guests.
 */
public class SsEditMemberListActivity extends ActionBarActivity implements SsNfcHelper.SsNfcCallback,
        PmoSsConnect.SsInvitationUrlListener, SsCollection.ParticipantListListener,
        SsCollection.RemoveParticipantListener, PmoImageUtil.DataSetChangeListener {

    private static final String TAG = "SsEditMemberListActivity";
    /**
     * Request codes for the three sub-screens started for a result; onResume switches on them, and
     * any other code is treated as an error that closes the screen.
     */
    private static final int INTENT_REQUEST_INVTE_VIA_QR_CODE = 1;
    private static final int INTENT_REQUEST_INVTE_VIA_MAIL = 2;
    private static final int INTENT_REQUEST_GO_TO_NFC_SETTINGS = 3;

    /**
     * Re-read from the launching intent on every resume and used as the key for the collection
     * lookup, the URL request and the extras passed to sub-screens.
     */
    private String mSsCollectionId;
    private SsCollection mSsCollection;
    private SelectiveShare mSelectiveShare;

    /**
     * Stays null until onSsInvitationUrlFetched succeeds; getInvitationUrl hands it to the NFC
     * helper.
     */
    private Uri mInvitationUrl;
    private View mLoadingSpinner;
    private View mErrorView;
    private TextView mErrorViewText;
    private Button mErrorRetryBtn;
    private View mInviteBtnView;

    /**
     * Set when an invite succeeds by QR, mail or NFC; onDestroy sends the finish analytics event
     * only when it is true.
     */
    private boolean mIsInvited;
    private ListView mGuestListView;
    private SsEditMemberListAdapter mGuestListAdapter;
    /**
     * One list object reused for every rebuild: it is cleared and refilled, then handed to the
     * adapter again.
     */
    private ArrayList<SsParticipant> mGuestList;

    private PmoSsConnect mPmoSsConnect;
    private ProgressDialog mRemovingDialog;

    private SsNfcHelper mSsNfcHelper;
    private View mNfcInfoView;
    private ImageView mNfcStatusImg;
    private TextView mNfcStatusTxt;
    private TextView mNfcGuideTxt;
    /**
     * True while the delayed NFC recheck is pending; it keeps the spinner up when the URL arrives
     * and stops onResume from updating the NFC status at once.
     */
    private boolean mIsNfcStatusLoading;

    private NfcNotesDialog mNfcNotesDialog;
    /**
     * Set only when the user taps OK in the notes dialog, so the dialog is offered again on each
     * resume until then.
     */
    private boolean mHasNfcNotesDialogDisplayed = false;

    /**
     * Passes the screen identifier to the superclass and keeps the SelectiveShare singleton for
     * the collection lookups in onResume.
     */
    public SsEditMemberListActivity() {
        super("UI-EDT-1SS_INVITE");
        mSelectiveShare = SelectiveShare.getInstance();
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(final PmoBaseActivity ctx) {
        // Creates the connection once and returns the same instance on later calls, so every
        // request and the adapter on this screen share one PmoSsConnect.
        if (null == mPmoSsConnect) {
            mPmoSsConnect = new PmoSsConnect(ctx);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is only logged; the activity stays open with whatever was built
        // before the exception.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ss_edit_member_list_activity);
            Resources res = getResources();
            LayoutInflater inflater = getLayoutInflater();

            // Set action bar icon/title
            String title = res.getString(R.string.str_action_ss_inviteguests);
            Drawable icon = res.getDrawable(R.drawable.img_appicon_actionbar_withindicator);
            mActionBar.setMainTitleAndIcon(title, icon, 1);

            /**
             * Ss participant list (Guest list)
             */
            // Get list view reference
            mGuestListView = (ListView) findViewById(R.id.edit_member_guests_listview);
            // Add header layout for list view
            View listViewHeader = inflater.inflate(R.layout.ss_edit_member_list_header, mGuestListView, false);
            // The header is added as non-selectable, and because it comes first, list position 0
            // is the header and guest rows start at position 1.
            mGuestListView.addHeaderView(listViewHeader, null, false);
            // Add footer layout for list view
            View listViewFooter = inflater.inflate(R.layout.ss_edit_member_list_footer, mGuestListView, false);
            mGuestListView.addFooterView(listViewFooter, null, false);
            // Create guest list adapter
            mGuestList = new ArrayList<SsParticipant>();
            // The avatar size dimension is used as the corner radius handed to the adapter for
            // rounding guest images.
            int roundedImageRadius = res.getDimensionPixelSize(R.dimen.collection_member_avatar_size);
            mGuestListAdapter = new SsEditMemberListAdapter(this, R.layout.ss_edit_member_list_item, mPmoSsConnect,
                    roundedImageRadius);

            mGuestListView.setAdapter(mGuestListAdapter);
            // A null divider removes the separator lines between rows.
            mGuestListView.setDivider(null);

            /**
             * Components in invite list row
             **/
            mLoadingSpinner = listViewHeader.findViewById(R.id.loading_progress);
            // The spinner, error view and NFC view start hidden and only the invite buttons show;
            // onResume's requests then decide which header part appears.
            mLoadingSpinner.setVisibility(View.GONE);

            mErrorView = listViewHeader.findViewById(R.id.invite_error_message_base);
            mErrorView.setVisibility(View.GONE);
            mErrorViewText = (TextView) listViewHeader.findViewById(R.id.invite_error_message_txt);
            mErrorRetryBtn = (Button) listViewHeader.findViewById(R.id.invite_error_retry_btn);
            mErrorRetryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry requests the URL again for the current collection, which shows the
                    // spinner and hides the error view.
                    requestInvitationUrl(mSsCollectionId);
                }
            });

            mNfcInfoView = listViewHeader.findViewById(R.id.nfc_base_layout);
            mNfcInfoView.setVisibility(View.GONE);

            mInviteBtnView = listViewHeader.findViewById(R.id.llayout_invite_btn_base);
            mInviteBtnView.setVisibility(View.VISIBLE);

            /**
             * Components in nfc invite layout
             **/
            // Set nfc hint text underlined
            TextView nfcHintTxt = (TextView) findViewById(R.id.nfc_hint_txt);
            String text = nfcHintTxt.getText().toString();
            SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(text);
            // The underline spans the whole text, from index 0 to its length.
            spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nfcHintTxt.setText(spannableMsgBuilder);

            // Set on click listener for nfc hint text view
            View nfcHint = findViewById(R.id.nfc_hint);
            nfcHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNfcInvitationHint();
                }
            });

            // The activity serves as both context and NFC callback, so the helper calls back into
            // getInvitationUrl and onNfcPushComplete.
            mSsNfcHelper = new SsNfcHelper(this, this);
            mNfcStatusImg = (ImageView) listViewHeader.findViewById(R.id.nfc_status_img);
            mNfcStatusTxt = (TextView) listViewHeader.findViewById(R.id.nfc_status_txt);
            mNfcGuideTxt = (TextView) listViewHeader.findViewById(R.id.nfc_desc_txt);


            View vMail = listViewHeader.findViewById(R.id.ss_new_invite_byemail_base);
            View vQr = listViewHeader.findViewById(R.id.ss_new_invite_byqr_base);

            // Both invite buttons are needed for the click handlers and width fitting; if either
            // is missing the buttons are left unwired and only an error is logged.
            if (null != vMail && null != vQr) {
                vMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviteViaMail();
                    }
                });
                vQr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviteViaQrCode();
                    }
                });

                Resources res2 = getApplicationContext().getResources();
                // Two buttons plus margins must fit the window width. Example: window 720 px,
                // button base 360 px, margins 40 px gives 760 > 720, so each button is set to (720
                // - 40) / 2 = 340 px.
                int wndWidth = mDisplayMetrics.widthPixels;
                int byBaseWidth = res2.getDimensionPixelSize(R.dimen.collection_new_invite_by_base_width);
                int margineWidth = res2.getDimensionPixelSize(R.dimen.collection_new_invite_by_base_margin_width)
                        + res2.getDimensionPixelSize(R.dimen.collection_new_invite_list_side_margin) * 2;

                if (wndWidth < byBaseWidth * 2 + margineWidth) {
                    ViewGroup.LayoutParams lpM = vMail.getLayoutParams();
                    ViewGroup.LayoutParams lpQ = vQr.getLayoutParams();
                    int adjustSize = (wndWidth - margineWidth) / 2;
                    // If the margins alone fill the window the computed width is zero or negative,
                    // and the layout widths are then left untouched.
                    if (0 < adjustSize) {
                        lpM.width = adjustSize;
                        lpQ.width = adjustSize;
                    }
                }
            } else {
                PmoLog.e(TAG, "vMail or vQr is null.");
            }

            mGuestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the header row, so decrease 1 of position to get guest index.
                    if (position > 0) {
                        removeGuest(position - 1);
                    }
                }
            });

            // Set the TextView for learn more underlined
            TextView learnMoreMembers = (TextView) listViewFooter.findViewById(R.id.learn_more_members_txt);
            String textLearnMore = learnMoreMembers.getText().toString();
            SpannableStringBuilder spannableMsgBuilder1 = new SpannableStringBuilder(textLearnMore);
            spannableMsgBuilder1.setSpan(new UnderlineSpan(), 0, textLearnMore.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            learnMoreMembers.setText(spannableMsgBuilder1);

            // Set OnClickListener for the TextView
            View learnMore = listViewFooter.findViewById(R.id.learn_more_members);
            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLearnMoreAboutMembers();
                }
            });

            // Analytics start event; the matching finish event is sent from onDestroy only after
            // an invite succeeded.
            SiteCatalystHelper.sendEvent("InviteToSsCollection", "InviteToExistingSsCollection", "Start");

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show guest list and get album id.
        try {
            // Reset first; only the NFC settings branch below sets it back to true for this
            // resume.
            mIsNfcStatusLoading = false;
            // The pending result is taken and cleared at once, so each returned result is acted on
            // in one resume only.
            ActivityResultDto bkupActivityResult = mActivityResult;
            mActivityResult = null;
            if (bkupActivityResult != null) {
                switch (bkupActivityResult.mRequestCode) {
                    // A successful QR invite closes this screen with RESULT_OK and skips the
                    // refresh below; any other result code falls through to the normal refresh.
                    case INTENT_REQUEST_INVTE_VIA_QR_CODE:
                        if (Activity.RESULT_OK == bkupActivityResult.mResultCode) {
                            mIsInvited = true;
                            finishActivityBySucceeded();
                            return;
                        }
                        break;
                    case INTENT_REQUEST_INVTE_VIA_MAIL:
                        if (Activity.RESULT_OK == bkupActivityResult.mResultCode) {
                            mIsInvited = true;
                            finishActivityBySucceeded();
                            return;
                        }
                        break;
                    case INTENT_REQUEST_GO_TO_NFC_SETTINGS:
                        // Returning from NFC settings schedules the delayed recheck; the flag
                        // makes the immediate update further down be skipped.
                        updateNfcStatusAfterDelay(mNfcStatusImg, mNfcStatusTxt, mNfcGuideTxt);
                        mIsNfcStatusLoading = true;
                        break;
                    default:
                        // Thrown into the catch below, which shows a toast and closes the screen
                        // as cancelled.
                        throw new IllegalStateException("invalid result.mRequestCode: "
                                + bkupActivityResult.mRequestCode);
                }
            }

            Intent intent = getIntent();
            if (null == intent) {
                throw new IllegalStateException("intent == null");
            }

            // The collection id is required; an empty or missing extra ends the screen through the
            // catch block.
            mSsCollectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("KEY_SS_COLLECTION_ID == empty");
            }

            mSsCollection = mSelectiveShare.getSsCollection(mSsCollectionId);
            if (null == mSsCollection) {
                throw new IllegalStateException("mSsCollection == null");
            }

            // May fill the list right away or leave it empty until onParticipantListFetched
            // reports the fetched data.
            updateParticipantList(mSsCollection, mPmoSsConnect, this);

            // Runs before requestInvitationUrl, while the spinner is still hidden, so its call to
            // dissmissLoadingSpinner changes nothing and the NFC view stays hidden until the URL
            // arrives.
            if (!mIsNfcStatusLoading) {
                updateNfcStatus(mNfcStatusImg, mNfcStatusTxt, mNfcGuideTxt);
            }

            // The invitation URL is requested on every resume, not only the first.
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

    private void showNfcNotesDialogIfNeed() {
        // The notes dialog is offered only on NFC-capable devices and only when no earlier
        // instance is still visible; showIfNeed decides whether it actually appears.
        if (mSsNfcHelper.getNfcStatus() != SsNfcHelper.NfcStatus.NFC_NOT_SUPPORTED
                && (mNfcNotesDialog == null || !mNfcNotesDialog.isVisible())) {
            mNfcNotesDialog = new NfcNotesDialog();
            mNfcNotesDialog.showIfNeed(SsEditMemberListActivity.this,
                    new NfcNotesDialog.OnBtnClickListener() {
                        @Override
                        public void onOkBtnClick() {
                            mHasNfcNotesDialogDisplayed = true;
                        }
                    });
        }
    }

    private void updateNfcStatusAfterDelay(final ImageView nfcStatusImg, final TextView nfcStatusTxt,
                                           final TextView nfcGuideTxt) {
        // The status text is cleared and made unclickable and the spinner shown so the old status
        // is not acted on during the wait.
        nfcStatusTxt.setClickable(false);
        nfcStatusTxt.setText(null);
        showLoadingSpinner();

        mIsNfcStatusLoading = true;
        mActionBar.startRefreshAnimation();

        // Update the NFC status after a delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsNfcStatusLoading = false;
                updateNfcStatus(nfcStatusImg, nfcStatusTxt, nfcGuideTxt);
            }
        }, 3000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the removal progress dialog from staying attached to a destroyed
        // window.
        dissmissRemovingDialog();

        if (mIsInvited) {
            SiteCatalystHelper.sendEvent("InviteToSsCollection", "InviteToSsCollection", "Finish");
        }
    }

    private void finishActivityByCancelled() {
        PmoLog.v(TAG);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishActivityBySucceeded() {
        PmoLog.v(TAG);
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    /**
     * Shows one of four NFC states in the header and returns true only for NFC_PUSH_ENABLED. It
     * first calls dissmissLoadingSpinner, which acts only if the spinner is visible.
     */
    private boolean updateNfcStatus(final ImageView nfcStatusImg, final TextView nfcStatusTxt,
                                    final TextView nfcGuideTxt) {
        boolean result = false;
        dissmissLoadingSpinner();
        switch (mSsNfcHelper.getNfcStatus()) {
            case NFC_NOT_SUPPORTED:
                // No image is set; dissmissLoadingSpinner keeps the whole NFC view hidden for this
                // status.
                nfcStatusImg.setImageDrawable(null);
                break;
            case NFC_DISABLED:
                // NFC is off: a red, underlined, clickable guide text opens the NFC settings
                // screen.
                nfcStatusImg.setImageResource(R.drawable.img_icon_touchdevices_small_nfcoff);
                nfcStatusTxt.setText(R.string.str_status_nfcdisabled);
                String gotoNfcSettingsText = getString(R.string.str_action_general_gotonfcsettings);
                SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(gotoNfcSettingsText);
                spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, gotoNfcSettingsText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                nfcGuideTxt.setText(spannableMsgBuilder);
                nfcGuideTxt.setTextColor(getResources().getColor(R.color.common_red));
                nfcGuideTxt.setClickable(true);
                nfcGuideTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNfcSettings();
                    }
                });
                break;
            case NFC_ENABLED:
                // NFC is on but the status text reports Android Beam disabled, and the guide links
                // to its settings through the same showNfcSettings call.
                nfcStatusImg.setImageResource(R.drawable.img_icon_touchdevices_small_nfcoff);
                nfcStatusTxt.setText(R.string.str_status_androidbeamdisabled);
                String gotoBeamSettingsText = getString(R.string.str_action_general_gotoandroidbeamsettings);
                SpannableStringBuilder spannableMsgBuilder1 = new SpannableStringBuilder(gotoBeamSettingsText);
                spannableMsgBuilder1.setSpan(new UnderlineSpan(), 0, gotoBeamSettingsText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                nfcGuideTxt.setText(spannableMsgBuilder1);
                nfcGuideTxt.setTextColor(getResources().getColor(R.color.common_red));
                nfcGuideTxt.setClickable(true);
                nfcGuideTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNfcSettings();
                    }
                });
                break;
            case NFC_PUSH_ENABLED:
                // Push is ready: the on icon and a blue, non-clickable guide text are shown and
                // the status text is cleared.
                result = true;
                nfcStatusImg.setImageResource(R.drawable.img_icon_touchdevices_small_nfcon);
                nfcStatusTxt.setText(null);
                nfcGuideTxt.setText(R.string.str_note_ss_invitebynfc_enablenfc);
                nfcGuideTxt.setTextColor(getResources().getColor(R.color.common_blue));
                nfcGuideTxt.setClickable(false);
                break;
            default:
                // Any unlisted status closes the screen.
                finish();
                break;
        }
        return result;
    }

    /**
     * Shows the spinner and starts the request; the answer arrives in onSsInvitationUrlFetched. A
     * failure to start the request is only logged.
     */
    private void requestInvitationUrl(String ssCollectionId) {
        PmoLog.v(TAG);
        try {
            showLoadingSpinner();
            mPmoSsConnect.requestSsInvitationUrl(ssCollectionId, this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onSsInvitationUrlFetched(WebRequestManager.ResponseStatus status,
                                         InviteSsCollectionResultBase.InviteSsCollectionResultStatus inviteStatus,
                                         String ssCollectionId, String url) {
        PmoLog.d(TAG, "status: " + status);
        // Only when both the transport and the invite result succeed is the URL stored; any other
        // pair goes to the error branch.
        if (status == WebRequestManager.ResponseStatus.SUCCEEDED
                && inviteStatus == InviteSsCollectionResultBase.InviteSsCollectionResultStatus.SUCCEEDED) {
            try {
                // If a delayed NFC recheck is pending the spinner stays up, and the recheck's
                // updateNfcStatus hides it when it runs.
                mInvitationUrl = Uri.parse(url);
                if (!mIsNfcStatusLoading) {
                    dissmissLoadingSpinner();
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                showErrorViewWithRetryButton(R.string.str_error_ss_geturl_tryagainlater);
            }
        } else {
            // The spinner is hidden first so the invite and NFC views briefly show; the error
            // views below then hide them again.
            dissmissLoadingSpinner();
            switch (status) {
                case SUCCEEDED:
                    switch (inviteStatus) {
                        case SUCCEEDED:
                            break;
                        // The guest limit is shown without a retry button, unlike the network and
                        // general errors below.
                        case INVITEE_FULL:
                            showErrorView(R.string.str_error_ss_guestslimit);
                            break;
                        // The collection no longer exists, so a toast is shown and the screen
                        // closes as cancelled.
                        case ALBUM_NOT_FOUND:
                            showToast(R.string.str_error_ss_ssnotfound);
                            finishActivityByCancelled();
                            break;
                        default:
                            PmoLog.e(TAG, "inviteStatus: " + inviteStatus);
                            showErrorView(R.string.str_error_ss_geturl_tryagainlater);
                            break;
                    }
                    break;
                // A connection failure shows the no-network message with a retry button that calls
                // requestInvitationUrl again.
                case CONNECTION_ERROR:
                    showErrorViewWithRetryButton(R.string.str_error_ss_geturl_nonetwork);
                    break;
                default:
                    showErrorViewWithRetryButton(R.string.str_error_ss_geturl_tryagainlater);
                    break;
            }
        }
    }

    /**
     * Hides the spinner, NFC view and invite buttons so only the message shows, and hides the
     * retry button; showErrorViewWithRetryButton shows it again afterwards.
     */
    private void showErrorView(final int messageResId) {
        mLoadingSpinner.setVisibility(View.GONE);
        mNfcInfoView.setVisibility(View.GONE);
        mInviteBtnView.setVisibility(View.GONE);

        mErrorView.setVisibility(View.VISIBLE);
        mErrorViewText.setText(messageResId);
        mErrorRetryBtn.setVisibility(View.GONE);
    }

    private void showErrorViewWithRetryButton(int message) {
        showErrorView(message);
        mErrorRetryBtn.setVisibility(View.VISIBLE);
    }

    /**
     * While loading, the invite buttons stay visible but the NFC view and any error are hidden.
     */
    private void showLoadingSpinner() {
        mLoadingSpinner.setVisibility(View.VISIBLE);
        mNfcInfoView.setVisibility(View.GONE);
        mInviteBtnView.setVisibility(View.VISIBLE);

        mErrorView.setVisibility(View.GONE);
        mErrorRetryBtn.setVisibility(View.GONE);
    }

    private void dissmissLoadingSpinner() {
        // Acts only while the spinner is visible, so repeated calls, such as the one in
        // updateNfcStatus after the URL callback, leave the header as it is.
        if (mLoadingSpinner.getVisibility() != View.GONE) {

            mLoadingSpinner.setVisibility(View.GONE);
            // The NFC view is revealed here, after loading, and only on devices that support NFC.
            if (mSsNfcHelper.getNfcStatus() == SsNfcHelper.NfcStatus.NFC_NOT_SUPPORTED) {
                mNfcInfoView.setVisibility(View.GONE);
            } else {
                mNfcInfoView.setVisibility(View.VISIBLE);
            }
            mInviteBtnView.setVisibility(View.VISIBLE);

            mErrorView.setVisibility(View.GONE);
            mErrorRetryBtn.setVisibility(View.GONE);
        }
    }

    private void showNfcSettings() {
        if (null == mSsNfcHelper) {
            PmoLog.e(TAG, "mSsNfcHelper == null");
            return;
        }
        // The current status is passed so the helper can pick the settings screen; its result
        // comes back to onResume under INTENT_REQUEST_GO_TO_NFC_SETTINGS.
        SsNfcHelper.showNfcSettings(this, mSsNfcHelper.getNfcStatus(), INTENT_REQUEST_GO_TO_NFC_SETTINGS);
    }

    private void showNfcInvitationHint() {
        // The hint screen is started without a result, so returning from it only triggers the
        // normal resume refresh.
        final Intent intent = new Intent(this, SsNfcHintActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mSsCollectionId);
        startActivity(intent);
    }

    private void showLearnMoreAboutMembers() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocaleUtil.getSsHelpUrl(this)));
        // NEW_TASK starts the help page viewer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void inviteViaQrCode() {
        final Intent intent = new Intent(this, SsInviteViaQrCodeActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mSsCollectionId);
        // A RESULT_OK from this screen makes onResume finish this activity as succeeded.
        startActivityForResult(intent, INTENT_REQUEST_INVTE_VIA_QR_CODE);
    }

    private void inviteViaMail() {
        final Intent intent = new Intent(this, SsInviteViaMailActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mSsCollectionId);
        startActivityForResult(intent, INTENT_REQUEST_INVTE_VIA_MAIL);
    }

    /**
     * Called from the NFC helper; before the URL has been fetched it shows a toast and returns
     * null.
     */
    @Override
    public Uri getInvitationUrl() {
        Uri url = null;
        if (null == mInvitationUrl) {
            showToast(R.string.str_error_ss_geturl_tryagainlater);
        } else {
            url = mInvitationUrl;
        }
        return url;
    }

    @Override
    public void onNfcPushComplete() {
        // After a completed push the cached URL for this collection is dropped, a completion
        // dialog shown and two analytics events sent; the screen stays open.
        mPmoSsConnect.removeCachedSsInvitationUrl(mSsCollectionId);
        SsNfcHelper.showNfcPushCompleteDialog(this);
        SiteCatalystHelper.sendEvent("InviteToSsCollectionBy", "InviteBy", "nfc");
        SiteCatalystHelper.sendEvent("InviteCountToSsCollection", "InviteCount", "1");
        mIsInvited = true;
    }

    /**
     * Rebuilds mGuestList from the collection's participants, skipping null entries, entries with
     * an empty user id and type 1, then resets the adapter. A null participant list throws
     * NotReadyException, so the adapter gets the just-cleared empty list until
     * onParticipantListFetched rebuilds it.
     */
    private void updateParticipantList(SsCollection ssCollection, PmoSsConnect pmoSsConnect,
                                       PmoImageUtil.DataSetChangeListener listener) {
        PmoLog.v(TAG);
        try {
            mGuestList.clear();
            ArrayList<SsParticipant> participantList = ssCollection.getParticipantList(pmoSsConnect,
                    ssCollection.getModifiedDate(), this);
            if (participantList == null) {
                throw new NotReadyException();
            }
            for (SsParticipant participant : participantList) {
                if (null == participant) {
                    PmoLog.e(TAG, "participant == null");
                    continue;
                }
                if (TextUtils.isEmpty(participant.getUserId())) {
                    PmoLog.e(TAG, "userId == empty");
                    continue;
                }

                // Participants of type 1 are not listed as guests
                if (participant.getParticipantType() != 1) {
                    mGuestList.add(participant);
                }
            }
            mGuestListAdapter.setGuestList(mGuestList);
            mGuestListAdapter.notifyDataSetChanged();
        } catch (NotReadyException e) {
            PmoLog.e(TAG, e);
            mGuestListAdapter.setGuestList(mGuestList);
            mGuestListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /*
     * Callback function of getParticipantList().
     */
    @Override
    public void onParticipantListFetched(WebRequestManager.ResponseStatus status) {
        // On success the list is rebuilt from the collection; on failure only a toast is shown and
        // the current list stays.
        switch (status) {
            case SUCCEEDED:
                updateParticipantList(mSsCollection, mPmoSsConnect, this);
                break;
            case CONNECTION_ERROR:
                showToast(R.string.str_error_general_nonetwork);
                break;
            default:
                showToast(R.string.str_error_general_tryagainlater);
                break;
        }
    }

    /**
     * Takes the guest index, which is the list position minus one for the header, and asks for
     * confirmation. Example: tapping list position 3 gives index 2, so mGuestList.get(2) is the
     * guest offered for removal.
     */
    private void removeGuest(int guestIndex) {
        try {
            if (null == mGuestList || true == mGuestList.isEmpty()) {
                throw new IllegalStateException("mGuestList == empty");
            }
            if (0 > guestIndex || mGuestList.size() < guestIndex) {
                throw new IllegalStateException("illegal index: " + guestIndex);
            }

            // The participant is captured when the dialog opens, so the confirm button removes
            // that participant even if the list is rebuilt while the dialog is open.
            final SsParticipant participant = mGuestList.get(guestIndex);

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.str_notetitle_ss_removeguest)
                    .setMessage(R.string.str_note_ss_removeguest)
                    .setNegativeButton(R.string.str_btn_cancel, null)
                    .setPositiveButton(R.string.str_btn_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestToRemoveGuest(mSsCollection, participant, mPmoSsConnect);
                        }
                    })
                    .create();
            // Cancelling by back press, outside touch or the negative button does nothing; only
            // the remove button starts the request.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Checks the three arguments, starts the removal and then shows the blocking progress dialog;
     * the result arrives in onParticipantRemoved. Any failure shows a general toast.
     */
    private void requestToRemoveGuest(SsCollection ssCollection, SsParticipant participant, PmoSsConnect pmoSsConnect) {
        try {
            if (null == ssCollection) {
                throw new IllegalStateException("collection == null");
            }
            if (null == participant) {
                throw new IllegalStateException("participant == null");
            }
            if (null == pmoSsConnect) {
                throw new IllegalStateException("pmoSsConnect == null");
            }
            ssCollection.removeParticipant(participant, pmoSsConnect, this);
            showRemovingDialog();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    @Override
    public void onParticipantRemoved(WebRequestManager.ResponseStatus status) {
        // The progress dialog is closed before the status is checked, so it goes away on success
        // and on failure.
        dissmissRemovingDialog();
        switch (status) {
            case SUCCEEDED:
                // On success the list is rebuilt from the collection, which drops the removed
                // guest.
                updateParticipantList(mSsCollection, mPmoSsConnect, this);
                break;
            case CONNECTION_ERROR:
                showToast(R.string.str_error_general_nonetwork);
                break;
            default:
                showToast(R.string.str_error_general_tryagainlater);
                break;
        }
    }

    private void showRemovingDialog() {
        // Only one progress dialog exists at a time, and it cannot be cancelled, so the user waits
        // for onParticipantRemoved.
        if (null == mRemovingDialog || false == mRemovingDialog.isShowing()) {
            mRemovingDialog = new ProgressDialog(this);
            mRemovingDialog.setCancelable(false);
            mRemovingDialog.setCanceledOnTouchOutside(false);
            mRemovingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mRemovingDialog.setMessage(getString(R.string.str_status_removing));
            mRemovingDialog.show();
        }
    }

    private void dissmissRemovingDialog() {
        if (null != mRemovingDialog && true == mRemovingDialog.isShowing()) {
            mRemovingDialog.dismiss();
        }
        // The reference is cleared even when the dialog was not showing, so the next
        // showRemovingDialog builds a new one.
        mRemovingDialog = null;
    }

    /**
     * Implementation of PmoImageUtil.DataSetChangeListener
     */
    @Override
    public void onDataSetChanged() {
        // A change in the image data triggers a full rebuild of the guest list.
        updateParticipantList(mSsCollection, mPmoSsConnect, this);
    }
}
