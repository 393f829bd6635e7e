/*
 * Shows a modal spinner ProgressDialog with a string-resource message and returns it, so the
 * caller can later pass it to dismiss.
 */
package com.draratro.pmo.pmoa.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class SpinnerDialogUtil {

    public static ProgressDialog show(Activity activity, int messageId) {

        ProgressDialog progressDialog = new ProgressDialog(activity);
        // Neither Back nor an outside touch closes the dialog, so the caller must dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        CharSequence message = activity.getText(messageId);
        progressDialog.setMessage(message);
        progressDialog.show();

        return progressDialog;
    }

    /**
     * A null dialog is ignored.
     */
    public static void dismiss(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
