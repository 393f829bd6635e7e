/*
 * Shows a help screen with four numbered steps for inviting by NFC, plus a status line for NFC and
 * Android Beam. updateNfcStatus renders the status line from the SsNfcHelper status: a link to the
 * matching settings screen when NFC or Beam is off, or a plain enabled message otherwise.
 * Returning from that settings screen delays the refresh by three seconds on mHandler while the
 * action bar refresh animation runs, and onDestroy drops any pending refresh. The underlined
 * go-to-invite text just finishes this screen, and learn more opens a locale-dependent notes URL
 * in a viewer.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Activity that explains how to invite users to a shared collection by NFC,
 * and how to enable NFC and Android Beam.
 */
public class SsInviteByNfcHintActivity extends ActionBarActivity {

    private static final String TAG = "SsInviteByNfcHintActivity";
    /**
     * Request code that showLinkToNfcSettings passes when opening settings; onResume matches it to
     * schedule the delayed refresh.
     */
    private static final int INTENT_REQUEST_GO_TO_NFC_SETTINGS = 1;

    /**
     * Prefixes added to the four step titles, for example "1. " followed by the step 1 title
     * string.
     */
    private static final String SEC_NUM1 = "1. ";
    private static final String SEC_NUM2 = "2. ";
    private static final String SEC_NUM3 = "3. ";
    private static final String SEC_NUM4 = "4. ";

    private SsNfcHelper mSsNfcHelper;

    /** Shows the NFC / Android Beam status or a link to its settings */
    private TextView mNfcStatusTxt;

    /** Runs the delayed status refresh; its pending callbacks are removed at destroy */
    private final Handler mHandler = new Handler();

    public SsInviteByNfcHintActivity() {
        super("UI-ADD-RCPT_NFC_HINT");
    }

    // ***************************************************************
    // Activity
    // ***************************************************************

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // This screen makes no web requests, so no connection object is supplied.
        return null;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_invite_by_nfc_hint_activity);

            Resources resources = getResources();

            mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_action_ss_invitebynfc),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

        	mActionBar.setBackgroundSsDefault();

            // The callback is null because this screen only reads the NFC status; it never
            // supplies a URL or receives push results.
            mSsNfcHelper = new SsNfcHelper (this, null);

            mNfcStatusTxt = (TextView) this.findViewById(R.id.nfc_status_txt);
            // Shows the status right away; onResume renders it again.
            updateNfcStatus(mNfcStatusTxt);

            TextView txt1 = (TextView)this.findViewById(R.id.txt_step1_title);
            txt1.setText(SEC_NUM1 + this.getString(R.string.str_note_ss_invite_by_nfc_step1_title));

            TextView txt2 = (TextView)this.findViewById(R.id.txt_step2_title);
            txt2.setText(SEC_NUM2 + this.getString(R.string.str_note_ss_invite_by_nfc_step2_title));

            TextView txt3 = (TextView)this.findViewById(R.id.txt_step3_title);
            txt3.setText(SEC_NUM3 + this.getString(R.string.str_note_ss_invite_by_nfc_step3_title));

            TextView txt4 = (TextView)this.findViewById(R.id.txt_step4_title);
            txt4.setText(SEC_NUM4 + this.getString(R.string.str_note_ss_invite_by_nfc_step4_title));


            TextView gotoInviteTxt = (TextView)this.findViewById(R.id.txt_goto_invite);
            String text = this.getString(R.string.str_action_ss_go_to_nfc_view);
            SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(text);
            spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            gotoInviteTxt.setText(spannableMsgBuilder);

            gotoInviteTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only closes this screen; when it was opened from SsInviteByNfcActivity, that
                    // screen resumes and requests the URL again.
                    finish();
                }
            });

            TextView learnMoreTxt = (TextView)this.findViewById(R.id.txt_learn_more);
            text = this.getString(R.string.str_common_pm_general_learnmore);
            SpannableStringBuilder spannableMsgBuilder1 = new SpannableStringBuilder(text);
            spannableMsgBuilder1.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            learnMoreTxt.setText(spannableMsgBuilder1);
            learnMoreTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLearnMore();
                }
            });

		} catch (Exception e) {
            PmoLog.e(TAG, e);
		}
    }

    private void showLearnMore() {
        try {
            // Any failure while building or starting the view intent, such as no app able to
            // handle it, ends in a toast instead.
            Uri url = Uri.parse(LocaleUtil.getNfcNotesUrl());

            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            // The flag starts the viewer in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.startActivity(intent);

        } catch(Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Takes the stored result and clears it so it is handled only once.
            ActivityResultDto result = mActivityResult;
            mActivityResult = null;

            try {
                if (result != null) {
                    switch (result.mRequestCode) {
                    case INTENT_REQUEST_GO_TO_NFC_SETTINGS:
                        updateNfcStatusAfterDelay(mNfcStatusTxt);
                        // The status is refreshed after the delay, so skip the immediate update
                        throw new NotReadyException();
                    default:
                        // An unknown request code goes to the outer catch, which shows a toast and
                        // finishes.
                        throw new IllegalStateException("invalid result.mRequestCode: " + result.mRequestCode);
                    }
                }

                // Reached only when no activity result was pending.
                updateNfcStatus(mNfcStatusTxt);
            } catch (NotReadyException ignore) {
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);

            finish();
        }
    }

    /**
     * Updates the NFC status after a delay, since NFC and Android Beam settings are applied asynchronously.
     */
    private void updateNfcStatusAfterDelay(final TextView nfcStatusTxt) {
        // Clear the status and show the refresh animation while waiting
        nfcStatusTxt.setClickable(false);
        nfcStatusTxt.setText(null);
        mActionBar.startRefreshAnimation();

        // The runnable holds the TextView; onDestroy removes it from mHandler, so it does not run
        // after the screen is destroyed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNfcStatus(nfcStatusTxt);
                mActionBar.stopRefreshAnimation();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including a queued delayed
        // status refresh.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows the NFC / Android Beam status, or a link to the settings if disabled.
     */
    private void updateNfcStatus(TextView nfcStatusTxt) {
        try {
            final PmoBaseActivity activity = this;
            final SsNfcHelper.NfcStatus nfcStatus = mSsNfcHelper.getNfcStatus();

            switch (nfcStatus) {
            case NFC_DISABLED:
                // NFC is off: link to the NFC settings
                showLinkToNfcSettings(activity, nfcStatus, nfcStatusTxt);
                break;

            case NFC_ENABLED:
                // Android Beam is off: link to the Android Beam settings
                showLinkToNfcSettings(activity, nfcStatus, nfcStatusTxt);
                break;

            case NFC_PUSH_ENABLED:
                showAndroidBeamEnabled(nfcStatusTxt);
                break;

            default:
                // Unsupported or unknown statuses are logged and close the screen.
                throw new IllegalStateException("NfcStatus: " + nfcStatus);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }

    /**
     * Shows an underlined link that opens the NFC or Android Beam settings.
     */
    private static void showLinkToNfcSettings(final PmoBaseActivity activity, final SsNfcHelper.NfcStatus nfcStatus, final TextView nfcStatusTxt) {
        // NFC_DISABLED picks the NFC settings label; any other status passed here, which from
        // updateNfcStatus is NFC_ENABLED, picks the Android Beam label.
        String text = activity.getString(
                nfcStatus == SsNfcHelper.NfcStatus.NFC_DISABLED ? R.string.str_action_general_gotonfcsettings : R.string.str_action_general_gotoandroidbeamsettings);

        SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(text);
        spannableMsgBuilder.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nfcStatusTxt.setText(spannableMsgBuilder);
        // Makes the view clickable again after updateNfcStatusAfterDelay or showAndroidBeamEnabled
        // turned clicks off.
        nfcStatusTxt.setClickable(true);

        nfcStatusTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings screen for the captured status; the result comes back through
                // onResume.
                SsNfcHelper.showNfcSettings(activity, nfcStatus, INTENT_REQUEST_GO_TO_NFC_SETTINGS);
            }
        });
    }

    /**
     * Shows that Android Beam is enabled.
     */
    private static void showAndroidBeamEnabled(TextView nfcStatusTxt) {
        // Turns clicks off so that a listener left from an earlier link state no longer reacts to
        // taps.
        nfcStatusTxt.setClickable(false);
        nfcStatusTxt.setText(R.string.str_status_nfcenabled);
    }
}
