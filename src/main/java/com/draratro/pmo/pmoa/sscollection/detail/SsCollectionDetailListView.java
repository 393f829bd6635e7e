/*
 * A ListView that, after each of its own measure passes, hands the width and height measure specs
 * it was given to an optional listener, so that a caller can react to the space on offer.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SsCollectionDetailListView extends ListView {

    public interface OnMeasureListener {
        void measure(int widthMeasureSpec, int heightMeasureSpec);
    }

    private OnMeasureListener mListener = null;

    public SsCollectionDetailListView(Context context) {
        super(context);
    }

    public SsCollectionDetailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SsCollectionDetailListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMesureListener(OnMeasureListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is measured first, so its measured size is already set when the listener runs;
        // the listener gets the specs, not the result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.mListener != null) {
            this.mListener.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
