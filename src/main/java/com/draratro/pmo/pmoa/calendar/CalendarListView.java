/*
 * ExpandableListView that hands its measured size to one optional listener on every measure pass.
 */
package com.draratro.pmo.pmoa.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * カレンダーのExpandableListView。計測後にサイズを通知する。
 */
public class CalendarListView extends ExpandableListView {

    public interface OnMeasureListener {
        /**
         * Called once per onMeasure with the measured pixels, so it may run several times for one
         * layout.
         */
        void layout(int width, int height);
    }

    private OnMeasureListener mOnMeasureListener = null;

    public CalendarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMesureListener(OnMeasureListener listener) {
        mOnMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so that getMeasuredWidth and getMeasuredHeight return this pass's
        // values; with no listener set, nothing more happens.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mOnMeasureListener != null) {
            mOnMeasureListener.layout(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
