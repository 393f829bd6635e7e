/*
 * Shows a one-time notice about NFC invitations that contains a tappable "learn more" link. The
 * "already shown" flag is kept in AppSettingStore and written only when the user taps OK, so the
 * notice keeps appearing until it is acknowledged. The instance holds the current AlertDialog, so
 * repeated showIfNeed calls do not stack dialogs, and dismiss and isVisible act on that same
 * dialog.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

/**
 * NFC機能の注意事項ダイアログ.
 */
public class SsNfcNotesDialog {
    /**
     * インタフェース - OK ボタン押下.
     */
    public interface OnBtnClickListener {
        /**
         * OK ボタンが押下された.
         */
        void onOkBtnClick();
    }

    //--------
    // 定数
    //--------
    private static final String TAG = "NfcNotesDialog";

    // ------
    // メンバ
    // ------
    /**
     * AlertDialog 参照
     */
    private AlertDialog mDialog;

    /**
     * ダイアログを表示する.
     * @param activity 表示元のアクティビティ
     * @param listener OK ボタン押下時のリスナ
     */
    public void showIfNeed(final PmoBaseActivity activity, final OnBtnClickListener listener) {
        // The application context is used for the settings store, so writing the flag from the OK
        // handler does not keep a reference to the activity.
        final Context appContext = activity.getApplicationContext();

        // The persisted flag is checked first, so once the notice has been acknowledged, nothing
        // is built on any later call.
        if (hasDisplayed(appContext) == true) {
            // 表示済み
            return;
        }

        // Guards against a second copy while this instance's dialog is still on screen.
        if (mDialog != null && mDialog.isShowing() == true) {
            // 現在表示されている
            return;
        }

        final SpannableStringBuilder spn = new SpannableStringBuilder().append(activity.getString(R.string.str_note_ss_invite_by_nfc_another_app)).append("\n\n");

        // 「詳しくはこちら」のリンク
        int start = spn.length();
        spn.append(activity.getString(R.string.str_common_pm_general_learnmore));
        int end = spn.length();

        // The span covers only the "learn more" text. With SPAN_EXCLUSIVE_EXCLUSIVE, the newline
        // appended afterwards is not part of the link.
        spn.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SsNfcNotesDialog.showWebPage(activity);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spn.append("\n");

        TextView textView = new TextView(activity, null, android.R.attr.textAppearanceSmall);
        textView.setText(spn);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(activity.getResources().getColor(R.color.common_blue));
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_message_padding);
        textView.setPadding(padding, padding, padding, padding);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(R.string.str_notetitle_ss_invitebynfc_anotherapp)
            .setView(textView)
            .setPositiveButton(R.string.str_btn_ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The listener is optional. It runs before the flag is saved and before the
                    // dialog closes.
                    if (listener != null) {
                        listener.onOkBtnClick();
                    }
                    // 通知済み（次回引っかからないように）
                    updateVersion(appContext);
                    dialog.dismiss();
                }
            });

        // Because the dialog cannot be cancelled, it closes only through OK or dismiss(). Closing
        // it through dismiss() does not set the flag, so the notice can appear again.
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * ダイアログを閉じる.
     */
    public void dismiss() {
        // Does nothing when no dialog has been created yet or it is already closed.
        if (mDialog != null && mDialog.isShowing() == true) {
            mDialog.dismiss();
        }
    }

    /**
     * ダイアログが表示中かどうか.
     *
     * @return true:表示中、false:非表示
     */
    public boolean isVisible() {
        return mDialog != null && mDialog.isShowing() == true;
    }

    /**
     * 「詳しくはこちら」クリック
     */
    private static void showWebPage(PmoBaseActivity activity) {

        try {
            // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. Any failure, such as no
            // app able to open the URL, shows a "try again later" toast instead of crashing.
            Uri uri = Uri.parse(LocaleUtil.getNfcNotesUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            Toast.makeText(activity, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * NFC機能の注意書きが表示済みかどうか.
     */
    private static boolean hasDisplayed(Context context) {
        return AppSettingStore.getInstance(context).hasNfcNotesDisplayed();
    }

    /**
     * 通知済みへ更新
     */
    private static void updateVersion(Context context) {
        AppSettingStore.getInstance(context).setNfcNotesDisplayed();
    }

}
