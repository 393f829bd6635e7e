/*
 * Moves this frame vertically by calling layout() on itself, keeping its top within a range above
 * and below a rest position given to setSlideRange. Vertical drags are taken from children in
 * onInterceptTouchEvent once they pass the touch slop. They then go through a GestureDetector
 * whose onScroll shifts the view and reports the signed offset to an OnSlideListener; slideBy
 * applies the same clamping to moves made from code. startScrollUp and startScrollDown instead run
 * a Scroller that computeScroll steps on each draw, reporting to an OnScrollListener until the run
 * ends. Touch handling needs setSlideEnabled(true), and any move needs a nonzero start from
 * setSlideRange.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.draratro.pmo.pmoa.util.PmoLog;

public class SlideTableView extends FrameLayout implements
        GestureDetector.OnGestureListener {

    private static final String TAG = "SlideTableView";

    /**
     * Marks that no touch-down is being tracked; it is set after up or cancel, and onScroll treats
     * any id that differs from the stored one as a new gesture.
     */
    private static final int INVALID_POINTER = -1;

    private OnSlideListener mListener;

    private Scroller mScroller;
    private GestureDetector mGestureDetector;
    private int mTouchSlop;
    private int mActivePointerId = INVALID_POINTER;

    /**
     * Largest distances the top may move above (Top) and below (Bottom) mStartY; reaching either
     * pins the view at that limit.
     */
    private int mSlideRangeTop = 0;
    private int mSlideRangeBottom = 0;

    /**
     * Rest position from setSlideRange; when both values are zero, every move is skipped and only
     * logged.
     */
    private int mStartX = 0;
    private int mStartY = 0;

    private int mHeight;
    private int mWidth;
    /**
     * Top-left corner that a drag lays the view out at; mWidth and mHeight give the size passed to
     * layout().
     */
    private int mPosX;
    private int mPosY;
    /**
     * Raw screen Y of the last handled touch, so moving the view does not change the measured
     * finger travel.
     */
    private int mLastY;

    private boolean mIsBeingDragged = false;
    private boolean mIsSlideEnabled = false;

    private OnScrollListener mScrollListener;

    /**
     * Bounds captured when an animated scroll starts; computeScroll shifts these, not the current
     * bounds.
     */
    private int mScrollStartLeft;
    private int mScrollStartTop;
    private int mScrollStartRight;
    private int mScrollStartBottom;
    private int mScrollStartY;

    public interface OnSlideListener {
        void onSlide(int slideY);
    }

    public static interface OnScrollListener {
        public void onScrollChanged(int scrollY);

        public void onScrollFinished();
    }

    public SlideTableView(Context context) {
        super(context);
        initialize(context);
    }

    public SlideTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SlideTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        // With the accelerating interpolator, animated scrolls start slowly and speed up toward
        // the end.
        mScroller = new Scroller(context, new AccelerateInterpolator());
        mGestureDetector = new GestureDetector(getContext(), this);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Finger travel up to this many pixels does not count as a drag, both when intercepting
        // and in onScroll.
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public void setOnSlideListener(OnSlideListener l) {
        mListener = l;
    }

    public void setSlideEnabled(boolean isEnabled) {
        mIsSlideEnabled = isEnabled;
    }

    /**
     * startY comes before startX. The width and height are what slideBy lays the view out with; a
     * drag replaces them with the view's own size when it starts tracking a new pointer.
     */
    public void setSlideRange(int startY, int startX, int width, int height, int top, int bottom) {
        mSlideRangeTop = top;
        mSlideRangeBottom = bottom;
        mStartX = startX;
        mStartY = startY;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Moves the top up by y pixels (down when y is negative) from where it is now, clamps it to
     * the range, and returns the signed offset from mStartY, positive above it. Example: mStartY
     * 100, top range 50, current top 80, y 40: the top would be 40 and the offset 60, so the top
     * is pinned at 50 and 50 is returned. The slide listener is not called.
     */
    public int slideBy(int y) {
        int slideBy = 0;

        if((mStartX != 0 || mStartY != 0)) {
            mPosX = mStartX;
            mPosY = getTop();
            mPosY -= y;
            slideBy = mStartY - mPosY;
            if (slideBy > 0) {
                if (slideBy >= mSlideRangeTop) {
                    mPosY = mStartY - mSlideRangeTop;
                    slideBy = mSlideRangeTop;
                }
            } else {
                if ((slideBy * -1) >= mSlideRangeBottom) {
                    mPosY = mStartY + mSlideRangeBottom;
                    slideBy = mSlideRangeBottom * -1;
                }
            }

            this.layout(mPosX,
                    mPosY,
                    mPosX + mWidth,
                    mPosY + mHeight);
        }
        else {
            PmoLog.e(TAG, "mStartX: " + 0 + " " + "mStartY: " + 0);
        }

        return slideBy;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;

        int action = ev.getAction();
        if (!mIsSlideEnabled) {
            return ret;
        }

        /*
         * Shortcut the most recurring case: the user is in the dragging
         * state and he is moving his finger.  We want to intercept this
         * motion.
         */
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE: {
            int pointerId = mActivePointerId;
            if (pointerId == INVALID_POINTER) {
                // If we don't have a valid id, the touch down wasn't on
                // content.
                break;
            }

            final int pointerIndex = ev.findPointerIndex(pointerId);
            if (pointerIndex == -1) {
                PmoLog.e(TAG, "Invalid pointerId: " + pointerId);
                break;
            }

            // Raw Y is used because the view itself moves, so coordinates relative to it would
            // shift after each layout.
            final int y = (int) ev.getRawY();
            final int yDiff = Math.abs(y - mLastY);
            if (yDiff > mTouchSlop) {
                mIsBeingDragged = true;
                mLastY = y;

                final ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps ancestors from intercepting the rest of this gesture.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            break;
        }

        case MotionEvent.ACTION_DOWN: {
            final int y = (int) ev.getRawY();
            mPosX = getLeft();
            mPosY = getTop();
            mLastY = y;
            // Id of the first finger; onScroll compares against it to spot a gesture it has not
            // yet tracked.
            mActivePointerId = ev.getPointerId(0);

            mIsBeingDragged = false;
            break;
        }

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            /* Release the drag */
            mIsBeingDragged = false;
            mActivePointerId = INVALID_POINTER;
            break;
        }

        ret = mIsBeingDragged;
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsSlideEnabled) {
            return false;
        }

        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        PmoLog.e(TAG);

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        PmoLog.e(TAG);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        final int y = (int) e2.getRawY();
        final int pointerId = e2.getPointerId(0);
        if (mActivePointerId != pointerId) {
            mPosX = getLeft();
            mPosY = getTop();
            mWidth = getWidth();
            mHeight = getHeight();
            mLastY = y;
            mActivePointerId = pointerId;
        }
        else {
            // Positive when the finger moved up, which moves the view up.
            int deltaY = mLastY - y;
            if (!mIsBeingDragged && Math.abs(deltaY) > mTouchSlop) {
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                mIsBeingDragged = true;
                if (deltaY > 0) {
                    // Removes the slop so the view does not jump by it when the drag starts.
                    // Example: slop 8 and travel 20 give a move of 12.
                    deltaY -= mTouchSlop;
                } else {
                    deltaY += mTouchSlop;
                }
            }

            if (mIsBeingDragged) {
                mLastY = y;

                mPosX = mStartX;
                mPosY -= deltaY;
                // Same clamping as slideBy: the signed offset from mStartY is capped at
                // mSlideRangeTop above and mSlideRangeBottom below.
                int diffY = mStartY - mPosY;
                if (diffY > 0) {
                    if (diffY >= mSlideRangeTop) {
                        mPosY = mStartY - mSlideRangeTop;
                        diffY = mSlideRangeTop;
                    }
                } else {
                    if ((diffY * -1) >= mSlideRangeBottom) {
                        mPosY = mStartY + mSlideRangeBottom;
                        diffY = mSlideRangeBottom * -1;
                    }
                }

                if((mStartX != 0 || mStartY != 0)) {
                    this.layout(mPosX,
                            mPosY,
                            mPosX + mWidth,
                            mPosY + mHeight);

                    if (mListener != null) {
                        // Reports the clamped offset from the rest position, not this call's step.
                        mListener.onSlide(diffY);
                    }
                }
                else {
                    PmoLog.e(TAG, "mStartX: " + 0 + " " + "mStartY: " + 0);
                }
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        PmoLog.e(TAG);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        PmoLog.e(TAG);

        return false;
    }

    /**
     * Animates the view up by vy pixels over duration milliseconds. A running animation is aborted
     * first, and its listener is replaced without a finish callback.
     */
    public void startScrollUp(int vy, int duration, OnScrollListener l) {
        mScrollListener = l;
        mScrollStartLeft = this.getLeft();
        mScrollStartTop = this.getTop();
        mScrollStartRight = this.getRight();
        mScrollStartBottom = this.getBottom();
        mScrollStartY = mScroller.getCurrY();
        mScroller.abortAnimation();
        mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(),
                0, vy, duration);
        invalidate();
    }

    /**
     * Same as startScrollUp, except the scroller runs by -vy, which computeScroll turns into
     * downward movement.
     */
    public void startScrollDown(int vy, int duration, OnScrollListener l) {
        mScrollListener = l;
        mScrollStartLeft = this.getLeft();
        mScrollStartTop = this.getTop();
        mScrollStartRight = this.getRight();
        mScrollStartBottom = this.getBottom();
        mScrollStartY = mScroller.getCurrY();
        mScroller.abortAnimation();
        mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(),
                0, -vy, duration);
        invalidate();
    }

    /**
     * After an abort, computeScrollOffset reports the run as done. The view stays at its last
     * laid-out frame, and the next computeScroll call sends onScrollFinished.
     */
    public void stopScroll() {
        if (mScroller != null) {
            mScroller.abortAnimation();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int scrollY = mScroller.getCurrY() - mScrollStartY;
            this.layout(mScrollStartLeft, mScrollStartTop - scrollY,
                    mScrollStartRight, mScrollStartBottom - scrollY);

            if (mScrollListener != null) {
                mScrollListener.onScrollChanged(scrollY);
            }
            postInvalidate();
        }
        else {
            if (mScrollListener != null) {
                mScrollListener.onScrollFinished();
                // Cleared so that later draws do not report the finish again.
                mScrollListener = null;
            }
        }
    }
}
