/*
 * Shows a one-time notice about inviting by NFC from another app, with a tappable learn-more link
 * to the page whose address LocaleUtil.getNfcNotesUrl returns. showIfNeed returns early if the app
 * settings record the notice as already shown, or if the dialog is on screen now. Otherwise it
 * builds the styled message and shows a dialog that cannot be cancelled. Only pressing OK records
 * in the settings that the notice was shown, so a dialog closed any other way appears again next
 * time. dismiss and isVisible act on the single dialog this object holds.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

public class NfcNotesDialog {

    private static final String TAG = "NfcNotesDialog";
    /**
     * Most recent dialog built; kept so that repeated showIfNeed calls do not stack a second copy,
     * and so that dismiss and isVisible can reach it.
     */
    private AlertDialog mDialog;
   
    // ------------------------------------------
    // # interface
    // ------------------------------------------
    public interface OnBtnClickListener {
        /**
         * Called when OK is pressed, before the shown flag is saved and the dialog closes.
         */
        public void onOkBtnClick();
    }
   
    // ------------------------------------------
    // # life cycle
    // ------------------------------------------
    public void showIfNeed(final PmoBaseActivity activity, final OnBtnClickListener listener) {
        if (hasDisplayed() ||
                (mDialog != null && mDialog.isShowing())) {
            return;
        }
        
        /* dialog body */
        SpannableStringBuilder msgBuilder = new SpannableStringBuilder();               
        // message
        msgBuilder.append(activity.getString(R.string.str_note_ss_invitebynfc_anotherapp))
                  .append("\n\n");
        // link
        int s = msgBuilder.length();
        // s and e bound only the link text. For example, a 40-character message plus two newlines
        // gives s = 42, and a 10-character link then gives e = 52.
        msgBuilder.append(activity.getString(R.string.str_common_pm_general_learnmore));
        int e = msgBuilder.length();
        // With EXCLUSIVE_EXCLUSIVE, text appended after the span, such as the trailing newline,
        // stays outside the link.
        msgBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showWebPage(activity);  
            }
        }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgBuilder.append("\n");
        
        /* text view. it's body of the dialog. */
        TextView messageText = new TextView(activity, null, android.R.attr.textAppearanceSmall);
        messageText.setText(msgBuilder);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        messageText.setLinkTextColor(activity.getResources().getColor(R.color.common_blue));
        int padding = activity.getResources().getDimensionPixelSize(
                R.dimen.dialog_message_padding);
        messageText.setPadding(padding, padding, padding, padding);
        
        /* alert dialog */
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_notetitle_ss_invitebynfc_anotherapp)
                .setView(messageText)
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null) {
                            listener.onOkBtnClick();
                        }
                        // Records the notice as shown, so later showIfNeed calls return at once.
                        updateVersion();
                        dialog.dismiss();
                    }
                });
        
        mDialog = alertDialogBuilder.create();
        // With both flags off, OK is the only way to close the dialog, and OK is the only path
        // that records it as shown.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }
    
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    
    public boolean isVisible() {
        return (mDialog != null && mDialog.isShowing());
    }
    
    private static void showWebPage(PmoBaseActivity activity) {
        try {
            final Uri targetUrl = Uri.parse(LocaleUtil.getNfcNotesUrl());
            final Intent intent = new Intent(Intent.ACTION_VIEW, targetUrl);
            // NEW_TASK starts the viewer in its own task; if no app can open the address, the
            // exception is logged and a retry toast is shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            Toast.makeText(activity, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
        }
    }
    
    private static boolean hasDisplayed() {
        final AppSettingStore store = AppSettingStore.getInstance();
        return store.hasNfcNotesDisplayed();
    }
    
    private static void updateVersion() {
        final AppSettingStore store = AppSettingStore.getInstance();
        store.setNfcNotesDisplayed();
    }
}
