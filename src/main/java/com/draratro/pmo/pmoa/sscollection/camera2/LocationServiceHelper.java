/*
 * Checks whether a location provider is on and leads the user to the system location settings.
 * showConfirmationDialog asks first. Its OK button calls showLocationServiceSettings, which starts
 * the settings screen with startActivityForResult, so the activity's onActivityResult later
 * receives requestCode.
 */
package com.draratro.pmo.pmoa.sscollection.camera2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;

import jp.co.draratro.tablet.PersonalSpace.R;

class LocationServiceHelper {

    /**
     * True when either the network or the GPS provider is enabled; one is enough.
     */
    static public boolean isLocationServiceEnabled(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    static public void showLocationServiceSettings(final PmoBaseActivity activity, final int requestCode) throws IllegalArgumentException {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        Intent in = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(in, requestCode);
    }

    /**
     * Throws IllegalArgumentException for a null activity or dismiss listener. OK opens the
     * settings screen, shows a long toast hinting to tap back, then dismisses. Cancel, back and
     * outside taps only dismiss. The dismiss listener runs on every close.
     */
    static public AlertDialog showConfirmationDialog(final PmoBaseActivity activity, final int requestCode, final DialogInterface.OnDismissListener dissmissListener)
            throws IllegalArgumentException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        if (dissmissListener == null) {
            throw new IllegalArgumentException("dissmissListener == null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_notetitle_camera_addlocationinformation)
                .setMessage(R.string.str_note_camera_addlocationinformation)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(R.string.str_btn_cancel, null)
                .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showLocationServiceSettings(activity, requestCode);
                        Toast.makeText(activity, R.string.str_hint_general_tapbackbutton, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(dissmissListener);
        dialog.show();
        return dialog;
    }
}
