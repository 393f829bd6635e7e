/*
 * Lets a holder learn each time the gallery list view is measured: onMeasure first runs the normal
 * ListView measuring, then hands the same measure specs to one optional listener set through
 * setOnMesureListener.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 計測完了通知可能な本体列選択画面のリストビュー
 */
public class LocalGalleryListView extends ListView {

    /**
     * ListView計測時にコールバックを通知するリスナー
     */
    public interface OnMeasureListener {
        void measure(int widthMeasureSpec, int heightMeasureSpec);
    }

    // 計測完了通知リスナー
    private OnMeasureListener mListener = null;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public LocalGalleryListView(Context context) {
        super(context);
    }

    public LocalGalleryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalGalleryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOnMesureListener(OnMeasureListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so that the view's measured size is already set when the listener is told.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mListener != null) {
            mListener.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
