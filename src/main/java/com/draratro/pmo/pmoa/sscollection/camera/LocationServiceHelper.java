/*
 * Checks whether location services are turned on and leads the user to the system location
 * settings. isLocationServiceEnabled reports true when either the network provider or the GPS
 * provider is enabled. showConfirmationDialog asks the user first, and on OK opens the settings
 * screen with the caller's request code and shows a toast hint. The result later comes back to the
 * calling activity under that request code.
 */
package com.draratro.pmo.pmoa.sscollection.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * 位置情報サービス設定用ヘルパークラス.
 */
class LocationServiceHelper {

    /** 位置情報サービスの有無チェック */
    public static boolean isLocationServiceEnabled(Context context) throws IllegalArgumentException{

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider alone is enough for the service to count as enabled.
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /** 位置情報サービス設定画面を表示する */
    public static void showLocationServiceSettings(PmoBaseActivity activity, int requestCode) throws IllegalArgumentException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Launched for a result, so the activity's onActivityResult receives requestCode when the
        // user returns from settings.
        activity.startActivityForResult(intent, requestCode);
    }

    /** 位置情報サービス設定を行うか否かを問う選択ダイアログを表示する */
    public static AlertDialog showConfirmationDialog(final PmoBaseActivity activity, final int requestCode, DialogInterface.OnDismissListener dissmissListener) throws IllegalArgumentException {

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
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen is started first and the toast is shown over it,
                        // hinting that the user should tap back to return.
                        LocationServiceHelper.showLocationServiceSettings(activity, requestCode);
                        Toast.makeText(activity, R.string.str_hint_general_tapbackbutton, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // The dismiss listener runs after OK, after Cancel, and when the dialog is cancelled by
        // back or a tap outside.
        dialog.setOnDismissListener(dissmissListener);
        dialog.show();
        return dialog;
    }
}
