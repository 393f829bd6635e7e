/*
 * Offers an off/on choice for saving location information with photos and turns a stored setting
 * string into its display label. show and getGeoTagModeText both read one static table of
 * label-resource and stored-value pairs. show lists the labels in table order and preselects the
 * entry whose value equals the default. A tap passes that entry's value to the listener and then
 * dismisses the dialog.
 */
package com.draratro.pmo.pmoa.sscollection.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * GPS設定ダイアログ.
 */
class GeoTagModeDialog {

    /** ログ用タグ */
    private static final String TAG = GeoTagModeDialog.class.getSimpleName();

    /**
     * The table order is both the order shown in the dialog and the index that the click handler
     * gets as which.
     */
    private static final ArrayList<Pair<Integer, String>> GEO_TAG_MODE_LIST = new ArrayList<Pair<Integer, String>>() {

		// The initializer block makes an anonymous subclass of the serializable ArrayList, which
		// is why it declares its own serialVersionUID.
		private static final long serialVersionUID = 1L;
		{
        add(new Pair<Integer, String>(R.string.str_btn_off, "pmo-gps-info-not-saved"));
        add(new Pair<Integer, String>(R.string.str_btn_on, "pmo-gps-info-saved"));
    }};


    /**
     * GPS設定ダイアログが選択された時のリスナー.
     */
    public interface OnSelectGeoTagModeListener {

        /**
         * GPS設定が選択された時に呼ばれます.
         * @param gpsValue GPS設定の値
         */
    	void onGeoTagModeSelected(String gpsValue);
    }

    /**
     * GPS設定ダイアログを作成/表示します.
     * @param activity アクティビティ
     * @param defaultValue 初期値となるGPS設定
     * @param listener リスナーとなる OnSelectGeoTagModeListener
     * @param dissmissListener リスナーとなる DialogInterface.OnDismissListener
     * @return AlertDialog
     * @throws IllegalArgumentException
     */
    public static AlertDialog show(Activity activity, String defaultValue, final OnSelectGeoTagModeListener listener, DialogInterface.OnDismissListener dissmissListener) throws IllegalArgumentException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        if (TextUtils.isEmpty(defaultValue)) {
            throw new IllegalArgumentException("defaultValue == empty");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        if (dissmissListener == null) {
            throw new IllegalArgumentException("dissmissListener == null");
        }

        // Labels are resolved from string resources through the activity, one per table entry.
        CharSequence[] itemList = new CharSequence[GEO_TAG_MODE_LIST.size()];
        int itemListIdx = 0;
        int checkedItem = -1;

        for (int i = 0 ; i < GEO_TAG_MODE_LIST.size() ; i++) {
            String item = activity.getString(GEO_TAG_MODE_LIST.get(i).first);
            itemList[itemListIdx++] = item;
            String data = GEO_TAG_MODE_LIST.get(i).second;
            // checkedItem holds the table index, for example 1 when the default is
            // "pmo-gps-info-saved".
            if (defaultValue.equals(data)) {
                checkedItem = i;
            }
        }

        // A default that matches no table value throws before the dialog is built.
        if (checkedItem == -1) {
            throw new IllegalArgumentException("illegal defaultValue: " + defaultValue);
        }

        // create and show alert dialog
        final Activity finalActivity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity)
                .setTitle(R.string.str_option_camera_locationinformation) // options_camera_locationinformation
                .setSingleChoiceItems(itemList, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry in GEO_TAG_MODE_LIST, so the
                        // stored value at that index is reported.
                        if (listener != null && 0 <= which && which < GEO_TAG_MODE_LIST.size()) {
                            String value = GEO_TAG_MODE_LIST.get(which).second;
                            listener.onGeoTagModeSelected(value);
                        }
                        // Dismissing on the tap makes the single-choice list work as
                        // select-and-close.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_btn_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // The dismiss listener runs however the dialog closes, including through Cancel or a tap
        // outside.
        dialog.setOnDismissListener(dissmissListener);
        dialog.show();
        return dialog;
    }

    /** GPS設定表示文字列の取得 */
    public static String getGeoTagModeText(Context context, String gpsValue) {

        // Stays empty when gpsValue is empty, null or not in the table; the empty case is logged
        // through the catch.
        String gpsText = "";

        try {
            if (TextUtils.isEmpty(gpsValue)) {
                throw new IllegalArgumentException("gpsValue == empty");
            }

            for (int i = 0 ; i < GEO_TAG_MODE_LIST.size() ; i++) {
                // The first entry whose stored value matches supplies the label, and the loop
                // stops there.
                if (gpsValue.equals(GEO_TAG_MODE_LIST.get(i).second)) {
                    gpsText = context.getString(GEO_TAG_MODE_LIST.get(i).first);
                    break;
                }
            }

        } catch (Exception e) {
        	PmoLog.e(TAG, e);
        }

        return gpsText;
    }
}
