package com.draratro.pmo.pmoa.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.lang.reflect.Field;

/**
 * ViewPager whose page changes scroll over a set duration, so that automatic page turns are slow.
 */
public class SlowAutoScrollViewPager extends ViewPager {

    private static final String TAG = "SlowAutoScrollViewPager";

    private FixedDurationScroller mScroller;

    public SlowAutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new FixedDurationScroller(context);
        try {
            // ViewPager keeps its scroller private; this one takes its place.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, mScroller);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * @param duration scroll time of one page change [msec]; 0 or less keeps ViewPager's own
     */
    public void setScrollDuration(int duration) {
        mScroller.mDuration = duration;
    }

    private static class FixedDurationScroller extends Scroller {

        private int mDuration = 0;

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration > 0 ? mDuration : duration);
        }
    }
}
