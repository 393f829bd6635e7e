/*
 * Walks the user through inviting by NFC. The screen shows four numbered steps, a status line for
 * the device's NFC state, a link that just closes the screen and a learn-more link to a help page.
 * The status line comes from SsNfcHelper.getNfcStatus and is either an underlined link to the NFC
 * or Android Beam system settings or a plain enabled label. Settings are opened with
 * INTENT_REQUEST_GO_TO_NFC_SETTINGS, and when onResume finds that code in mActivityResult it waits
 * 3 seconds before reading the status again, running the action bar refresh animation meanwhile.
 * Any other request code, or a status read that fails, closes the screen.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsNfcHintActivity extends ActionBarActivity {

    private final static String TAG = SsNfcHintActivity.class.getSimpleName();

    private SsNfcHelper mSsNfcHelper;
    private TextView mNfcStatusTxt; // 「NFCオン」または「Android Beamオン」のボタン。Text表示で代用。

    /**
     * Numbering prefixes put in front of the four step titles, e.g. "1. " plus the step 1 title
     * string.
     */
    private final static String SEC_NUM1 = "1. ";
    private final static String SEC_NUM2 = "2. ";
    private final static String SEC_NUM3 = "3. ";
    private final static String SEC_NUM4 = "4. ";

    /**
     * Passed to showNfcSettings and matched in onResume to tell a return from the NFC settings
     * screen apart from other results.
     */
    private final static int INTENT_REQUEST_GO_TO_NFC_SETTINGS = 1;

    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity pmoBaseActiviy) {
        // Returns null, so this screen has no web connection object.
        return null;
    }

    public SsNfcHintActivity() {
        super("UI-ADD-RCPT_NFC_HINT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_nfc_hint_activity);

            final Resources resources = this.getResources();

            Drawable icon = resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator);
            mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_action_ss_invitebynfc), icon, 1);

            // Built with a null second argument; this screen uses the helper only to read the NFC
            // status and open settings.
            mSsNfcHelper = new SsNfcHelper(this, null);

            mNfcStatusTxt = (TextView) findViewById(R.id.nfc_status_txt);
            // The status is read once here, and onResume reads it again whenever the screen comes
            // back to the front.
            updateNfcStatus(mNfcStatusTxt);

            TextView txtStep1Title = (TextView) findViewById(R.id.txt_step1_title);
            txtStep1Title.setText(SEC_NUM1 + getString(R.string.str_note_ss_invitebynfc_step1_title));

            TextView txtStep2Title = (TextView) findViewById(R.id.txt_step2_title);
            txtStep2Title.setText(SEC_NUM2 + getString(R.string.str_note_ss_invitebynfc_step2_title));

            TextView txtStep3Title = (TextView) findViewById(R.id.txt_step3_title);
            txtStep3Title.setText(SEC_NUM3 + getString(R.string.str_note_ss_invitebynfc_step3_title));

            TextView txtStep4Title = (TextView) findViewById(R.id.txt_step4_title);
            txtStep4Title.setText(SEC_NUM4 + getString(R.string.str_note_ss_invitebynfc_step4_title));

            TextView txtGotoInvite = (TextView) findViewById(R.id.txt_goto_invite);
            String txt = getString(R.string.str_action_ss_gotoinviteview);
            SpannableStringBuilder spannable = new SpannableStringBuilder(txt);
            spannable.setSpan(new UnderlineSpan(), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGotoInvite.setText(spannable);
            txtGotoInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going to the invite view only finishes this screen, returning to whatever
                    // screen is beneath it.
                    finish();
                }
            });

            TextView txtLearnMore = (TextView) findViewById(R.id.txt_learn_more);
            txt = getString(R.string.str_common_pm_general_learnmore);
            spannable = new SpannableStringBuilder(txt);
            spannable.setSpan(new UnderlineSpan(), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtLearnMore.setText(spannable);
            txtLearnMore.setOnClickListener(new View.OnClickListener() {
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
            // Any failure building or starting the viewer intent is logged and shown as a toast,
            // and this screen stays open.
            Uri uri = Uri.parse(LocaleUtil.getNfcNotesUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            try {
                // The stored result is taken and cleared at once, so a later resume does not
                // handle the same result twice.
                ActivityResultDto result = mActivityResult;
                mActivityResult = null;
                if (result != null) {
                    switch (result.mRequestCode) {
                        case INTENT_REQUEST_GO_TO_NFC_SETTINGS:
                            // Setting画面から戻ってきたときは少し時間をおいてからステータスを読みに行く。
                            updateNfcStatusAfterDelay(mNfcStatusTxt);
                            // Leaves through the inner empty catch, which skips the outer handler
                            // so the screen stays open while the delayed update is pending.
                            throw new NotReadyException();

                        default:
                            // An unknown request code reaches the outer catch, which logs it,
                            // shows a toast and finishes the activity.
                            throw new IllegalStateException("invalid result.mRequestCode: " + result.mRequestCode);
                    }
                } else {
                    // With no pending result, the status is read right away, so a change made
                    // outside the app shows up on every resume.
                    updateNfcStatus(mNfcStatusTxt);
                }

            } catch (NotReadyException e) {
                // 停止
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ss_collection_invite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void updateNfcStatusAfterDelay(final TextView nfcStatusTxt) {
        // During the wait the status line is blank and cannot be tapped, so the settings link
        // cannot be opened again before the new status is known.
        nfcStatusTxt.setClickable(false);
        nfcStatusTxt.setText(null);
        mActionBar.startRefreshAnimation();

        // The Handler is created on the thread running onResume, so the delayed update runs 3000
        // ms later on that same thread and may touch the views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateNfcStatus(nfcStatusTxt);
                mActionBar.stopRefreshAnimation();
            }
        }, 3000L);
    }

    private void updateNfcStatus(final TextView nfcStatusTxt) {
        try {
            SsNfcHelper.NfcStatus nfcStatus = mSsNfcHelper.getNfcStatus();

            // NFC_DISABLED and NFC_ENABLED both show a settings link, pointing at different
            // settings; only NFC_PUSH_ENABLED shows the plain enabled label.
            switch (nfcStatus) {
                case NFC_DISABLED:
                    showLinkToNfcSettings(this, nfcStatus, nfcStatusTxt);
                    break;

                case NFC_ENABLED:
                    showLinkToNfcSettings(this, nfcStatus, nfcStatusTxt);
                    break;

                case NFC_PUSH_ENABLED:
                    showAndroidBeamEnabled(nfcStatusTxt);
                    break;

                default:
                    // Any other status reaches the catch below, which logs it and closes the
                    // screen without a toast.
                    throw new IllegalStateException("NfcStatus: " + nfcStatus);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }

    private static void showLinkToNfcSettings(final PmoBaseActivity activity, final SsNfcHelper.NfcStatus nfcStatus,
            TextView nfcStatusTxt) {
        // NFC_DISABLED picks the NFC settings text; the only other status passed here,
        // NFC_ENABLED, picks the Android Beam settings text.
        String txt = activity
                .getString(nfcStatus == SsNfcHelper.NfcStatus.NFC_DISABLED ? R.string.str_action_general_gotonfcsettings : R.string.str_action_general_gotoandroidbeamsettings);
        SpannableStringBuilder spannable = new SpannableStringBuilder(txt);
        spannable.setSpan(new UnderlineSpan(), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nfcStatusTxt.setText(spannable);
        // Clickable has to be turned back on because the delayed update and the enabled label both
        // turn it off.
        nfcStatusTxt.setClickable(true);
        nfcStatusTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code is the one onResume checks in mActivityResult when this screen
                // comes back from settings.
                SsNfcHelper.showNfcSettings(activity, nfcStatus, INTENT_REQUEST_GO_TO_NFC_SETTINGS);
            }
        });
    }

    private static void showAndroidBeamEnabled(TextView nfcStatusTxt) {
        // Turning clickable off stops taps from reaching a settings listener that an earlier
        // status may have attached to this view.
        nfcStatusTxt.setClickable(false);
        nfcStatusTxt.setText(R.string.str_status_nfcenabled);
    }
}
