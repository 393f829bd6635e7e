/*
 * Shows a single-choice list of the camera's picture sizes and reports the position of the one
 * picked. Each label comes from getImageSizeText, which gives width x height followed by an aspect
 * ratio when CameraSettings.getAspect returns one. The listener receives the index into sizeList
 * rather than a Size, so the caller has to resolve it against that same list.
 */
package com.draratro.pmo.pmoa.sscollection.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera.Size;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * 画像サイズ設定ダイアログ.
 */
class ImageSizeDialog {

    /** ログ用タグ */
    private static final String TAG = ImageSizeDialog.class.getSimpleName();

    /**
     * 画像サイズ設定ダイアログが選択された時のリスナー.
     */
    public interface OnSelectImageSizeListener {
        /**
         * 画像サイズが選択された時に呼ばれます.
         * @param imageSizeIndex 画像サイズ設定のインデックス
         */
    	void onImageSizeSelected(int imageSizeIndex);
    }

    /**
     * 画像サイズ設定ダイアログを作成/表示します.
     * @param activity 
     * @param sizeList カメラのサポートする画像サイズのリスト
     * @param defaultIndex 初期値となる画像サイズ設定のインデックス
     * @param listener リスナーとなる OnSelectImageSizeListener
     * @param dissmissListener リスナーとなる DialogInterface.OnDismissListener
     * @return AlertDialog
     * @throws IllegalArgumentException
     */
    public static AlertDialog show(Activity activity, final ArrayList<Size> sizeList, int defaultIndex, final OnSelectImageSizeListener listener,
            DialogInterface.OnDismissListener dissmissListener) throws IllegalArgumentException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }

        if (sizeList == null || sizeList.isEmpty()) {
            throw new IllegalArgumentException("sizeList == empty");
        }

        // Rejects a negative index and any index greater than sizeList.size().
        if (defaultIndex < 0 || sizeList.size() < defaultIndex) {
            throw new IllegalArgumentException("invalid defaultIndex: " + defaultIndex);
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        if (dissmissListener == null) {
            throw new IllegalArgumentException("dissmissListener == null");
        }

        // Labels line up with sizeList by position, so the preselected index and the clicked index
        // both refer to sizeList entries.
        CharSequence[] itemList = createLabelList(sizeList);

        // create and show alert dialog
        final Activity finalActivity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity)
                .setTitle(R.string.str_option_camera_imagesize) // options_camera_imagesize
                .setSingleChoiceItems(itemList, defaultIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in sizeList and is passed on unchanged.
                        if (listener != null && 0 <= which && which < sizeList.size()) {
                            listener.onImageSizeSelected(which);
                        }
                        // Dismissing on the tap makes the single-choice list work as
                        // select-and-close; the dismiss listener then runs.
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
     * A null entry is logged and its slot left null, which keeps every other label at the same
     * index as its Size.
     */
    private static CharSequence[] createLabelList(ArrayList<Size> sizeList) {

        CharSequence[] itemList = new CharSequence[sizeList.size()];

        for (int i = 0 ; i < sizeList.size() ; i++) {
        	Size size = sizeList.get(i);

            if (size == null) {
            	PmoLog.e(TAG, "size == null");
                continue;
            }

            itemList[i] = getImageSizeText(size);
        }

        return itemList;
    }

    /** 画像サイズ表示文字列の取得 */
    public static String getImageSizeText(Size size) {

        StringBuilder sb = new StringBuilder();

        try {
            if (size == null) {
                throw new IllegalStateException("size == null");
            }

            // For example, a 1920 by 1080 size gives "1920x1080 ", and if getAspect returns right
            // 16 and bottom 9, the label becomes "1920x1080 (16:9)".
            sb.append(size.width).append("x").append(size.height).append(" ");

            Rect aspect = CameraSettings.getAspect(size.width, size.height);
            if (aspect != null) {
                sb.append("(").append(aspect.right).append(":").append(aspect.bottom).append(")");	// right, bottom :=　w:h
            }
        } catch (Exception e) {
        	PmoLog.e(TAG, e);
        }

        // A null size is logged and yields an empty string instead of an exception.
        return sb.toString();
    }
}
