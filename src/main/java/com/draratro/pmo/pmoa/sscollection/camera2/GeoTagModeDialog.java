/*
 * Shows a single-choice dialog for whether location information is saved, and maps a stored value
 * back to its label. GEO_TAG_MODE_LIST pairs each label resource with one of the value strings
 * CameraStore defines for its custom GPS parameter. The dialog position, the label and the value
 * therefore all share one index.
 */
package com.draratro.pmo.pmoa.sscollection.camera2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

class GeoTagModeDialog {

    private static final String TAG = "GeoTagModeDialog";

    /**
     * Filled by an instance initializer of an anonymous ArrayList subclass, giving off at index 0
     * and on at index 1.
     */
    private static final ArrayList<Pair<Integer, String>> GEO_TAG_MODE_LIST = new ArrayList<Pair<Integer, String>>() {
        private static final long serialVersionUID = 1L;
        {
            add(new Pair<Integer, String>(R.string.str_btn_off, CameraStore.PMO_CAMERA_PARAMERTERS_GPS_INFO_OFF));
            add(new Pair<Integer, String>(R.string.str_btn_on, CameraStore.PMO_CAMERA_PARAMERTERS_GPS_INFO_ON));
        }};

    public interface OnSelectGeoTagModeListener {
        void onGeoTagModeSelected(String value);
    }

    /**
     * Throws IllegalArgumentException for null arguments, an empty defaultValue, or a defaultValue
     * that is neither CameraStore GPS value. Choosing a row reports its value string and closes
     * the dialog; Cancel and outside taps close it without a report. The dismiss listener fires on
     * every close.
     */
    public static AlertDialog show(final Activity activity, final String defaultValue,
            final OnSelectGeoTagModeListener listener, final DialogInterface.OnDismissListener dissmissListener)
            throws IllegalArgumentException {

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

        // Builds the labels and finds the preselected row in one pass. For example, a defaultValue
        // equal to PMO_CAMERA_PARAMERTERS_GPS_INFO_ON gives checkedIndex 1.
        int checkedIndex = -1;
        CharSequence[] displayValues = new CharSequence[GEO_TAG_MODE_LIST.size()];
        for (int i = 0; i < GEO_TAG_MODE_LIST.size(); i++) {
            String label = activity.getString(GEO_TAG_MODE_LIST.get(i).first);
            displayValues[i] = label;
            String value = GEO_TAG_MODE_LIST.get(i).second;
            if (defaultValue.equals(value)) {
                checkedIndex = i;
            }
        }
        if (checkedIndex == -1) {
            throw new IllegalArgumentException("illegal defaultValue: " + defaultValue);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_option_camera_locationinformation)
                .setSingleChoiceItems(displayValues, checkedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null && (0 <= which && which < GEO_TAG_MODE_LIST.size())) {
                            listener.onGeoTagModeSelected(GEO_TAG_MODE_LIST.get(which).second);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_btn_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(dissmissListener);
        dialog.show();

        return dialog;
    }

    /**
     * Returns the label for a stored GPS value, or an empty string when the value is empty (the
     * exception is logged) or matches neither entry. Unlike show, it does not throw to the caller.
     */
    static public String getGeoTagModeText(final Context context, final String geoTagValue) {
        String geoTagText = "";
        try {
            if (TextUtils.isEmpty(geoTagValue)) {
                throw new IllegalArgumentException("gpsValue == empty");
            }
            for (int i = 0; i < GEO_TAG_MODE_LIST.size(); i++) {
                if (geoTagValue.equals(GEO_TAG_MODE_LIST.get(i).second)) {
                    geoTagText = context.getString(GEO_TAG_MODE_LIST.get(i).first);
                    break;
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return geoTagText;
    }
}
