/*
 * Shows a single-choice dialog of picture sizes and reports the chosen position, not the size, to
 * OnSelectImageSizeListener. The caller therefore maps the index back into the same list it
 * passed. Each row label comes from getImageSizeText, which other code can also call to format a
 * size.
 */
package com.draratro.pmo.pmoa.sscollection.camera2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

class ImageSizeDialog {

    private static final String TAG = "ImageSizeDialog";

    public interface OnSelectImageSizeListener {
        void onImageSizeSelected(int index);
    }

    /**
     * Throws IllegalArgumentException for a null activity or listener, a null dismiss listener, a
     * null or empty list, or a defaultIndex that is negative or greater than the list size. A row
     * tap reports its index and dismisses; the dismiss listener fires on every close, including
     * Cancel, back and outside touches.
     */
    public static AlertDialog show(final Activity activity, final ArrayList<Camera.Size> sizeList,
            int defaultIndex, final OnSelectImageSizeListener listener,
            final DialogInterface.OnDismissListener dissmissListener) throws IllegalArgumentException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        if (sizeList == null || sizeList.isEmpty()) {
            throw new IllegalArgumentException("sizeList == empty");
        }
        if (defaultIndex < 0 || sizeList.size() < defaultIndex) {
            throw new IllegalArgumentException("invalid defaultIndex: " + defaultIndex);
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        if (dissmissListener == null) {
            throw new IllegalArgumentException("dissmissListener == null");
        }

        // create list of list item label.
        CharSequence[] imageSizeLabel = createLabelList(sizeList);

        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_option_camera_imagesize)
                .setSingleChoiceItems(imageSizeLabel, defaultIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null && (0 <= which && which < sizeList.size())) {
                            listener.onImageSizeSelected(which);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.str_btn_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(dissmissListener);
        dialog.show();

        return dialog;
    }

    /**
     * One label per size at the same index. A null size is logged and leaves a null label in its
     * slot, which keeps positions aligned with sizeList.
     */
    static private CharSequence[] createLabelList(ArrayList<Camera.Size> sizeList) {
        CharSequence[] labelList = new CharSequence[sizeList.size()];
        for (int i = 0; i < sizeList.size(); i++) {
            Camera.Size size = sizeList.get(i);
            if (size == null) {
                PmoLog.e(TAG, "size == null");
                continue;
            }
            labelList[i] = getImageSizeText(size);
        }
        return labelList;
    }

    /**
     * Formats width, "x", height and a trailing space, then the aspect from
     * CameraSettings.getAspect as (right:bottom) when it returns a rect. For 1920x1080 the text
     * starts "1920x1080 " and, if getAspect returns right 16 and bottom 9, ends "(16:9)". Errors
     * are logged and whatever was built so far is returned, which is empty for a null size.
     */
    static public String getImageSizeText(Camera.Size size) {
        StringBuilder sb = new StringBuilder();
        try {
            if (size == null) {
                throw new IllegalStateException("size == null");
            }
            sb.append(size.width).append("x").append(size.height).append(" ");
            Rect aspect = CameraSettings.getAspect(size.width, size.height);
            if (aspect != null) {
                sb.append("(").append(aspect.right).append(":").append(aspect.bottom).append(")");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return sb.toString();
    }

}
