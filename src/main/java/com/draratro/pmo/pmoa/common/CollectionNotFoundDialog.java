/*
 * Shows a single error dialog saying the collection was not found, with one Close button whose
 * clicks go to the caller's listener. show() asks newDialog() for a fresh dialog only when none is
 * visible, and stores it in mDialog so that dismiss() and isShowing() act on the same instance.
 */
package com.draratro.pmo.pmoa.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * コレクションが見つからない場合のダイアログを表示します。
 */
public class CollectionNotFoundDialog {

    // ---------------------------------------------------------------------------------------------
    // private static variables
    // ---------------------------------------------------------------------------------------------

    private static final String TAG = CollectionNotFoundDialog.class.getSimpleName();

    // ---------------------------------------------------------------------------------------------
    // private variables
    // ---------------------------------------------------------------------------------------------

    private AlertDialog mDialog;

    // ---------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------

    public void show(@NonNull Context context, @NonNull final DialogInterface.OnClickListener listener) {
        PmoLog.v(TAG);

        // While a dialog is visible this call does nothing. Once that dialog has closed, each show
        // builds a new dialog that carries the newly passed listener.
        if (!isShowing()) {
            mDialog = newDialog(context, listener);
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    // ---------------------------------------------------------------------------------------------
    // private methods
    // ---------------------------------------------------------------------------------------------

    @NonNull
    private static AlertDialog newDialog(@NonNull Context context, @NonNull final DialogInterface.OnClickListener listener) {
        PmoLog.v(TAG);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.str_error_collection_not_found)
                .setPositiveButton(R.string.str_btn_close, listener)
                .create();
        // Outside touches and Back cannot close it, so it closes only through Close, which
        // AlertDialog dismisses after running the listener, or through dismiss().
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

}
