/*
 * A ViewPager that stops taking over horizontal drags while the current page still has content
 * left to scroll toward the drag direction. A page reports its remaining amounts through
 * setPageRemain. processEvent records them at ACTION_DOWN and raises the record during the drag;
 * once a drag is blocked it stays blocked until ACTION_UP. Only when processEvent allows it does
 * the normal ViewPager interception run.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ContentViewPager extends ViewPager {

	/**
	 * Remaining amounts recorded at touch down; raised during the move if larger current values
	 * are reported.
	 */
	private int mFirstLeftRemain;
	private int mFirstRightRemain;
	private int mLeftRemain;
	private int mRightRemain;
	/**
	 * Set at ACTION_DOWN, so move and up events without a preceding down leave the result true.
	 */
	private boolean mIsDragging = false;
	/**
	 * Once set, every later event of the same drag is refused until ACTION_UP resets it.
	 */
	private boolean mIsDraggingToEdge = false;
	/**
	 * X of the previous event; the difference gives the direction of each step.
	 */
	private int mDragLastX;

	public ContentViewPager(Context context) {
		super(context);
	}

	public ContentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		final int action = event.getAction();
		// Raw screen x is used, so the pager's own scrolling does not change the measured
		// movement.
		final int x = (int) event.getRawX();
		// When processEvent refuses, false is returned and the superclass never sees the event,
		// leaving the gesture to the child view.
		return this.processEvent(action, x) ? (super
				.onInterceptTouchEvent(event)) : false;
	}

	private boolean processEvent(final int action, final int x) {
		boolean valid = true;
		// On ACTION_DOWN this difference is measured from the previous gesture's last event, but
		// that case does not use it.
		final int dx = x - this.mDragLastX;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			this.mIsDragging = true;
			this.mIsDraggingToEdge = false;
			this.mFirstRightRemain = this.mRightRemain;
			this.mFirstLeftRemain = this.mLeftRemain;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!this.mIsDragging) {
				// Do nothing
			} else {
				// Keeps the largest remaining amount seen, so a page that reports more room during
				// the drag still blocks paging.
				if (this.mLeftRemain > this.mFirstLeftRemain) {
					this.mFirstLeftRemain = this.mLeftRemain;
				}
				if (this.mRightRemain > this.mFirstRightRemain) {
					this.mFirstRightRemain = this.mRightRemain;
				}
				// A leftward step (dx < 0) is refused while more than 1 remains on the right; for
				// example, right remain 5 and dx -10 gives false. A rightward step checks the left
				// side the same way.
				if (dx < 0 && this.mFirstRightRemain > 1) {
					valid = false;
					this.mIsDraggingToEdge = true;
				} else if (dx > 0 && this.mFirstLeftRemain > 1) {
					valid = false;
					this.mIsDraggingToEdge = true;
				}
				if (this.mIsDraggingToEdge) {
					valid = false;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!this.mIsDragging) {
				// Do nothing
			} else {
			    // The same direction test runs on the final step, so a release that is still
			    // heading into remaining content is not handed to the pager.
			    if (dx < 0 && this.mFirstRightRemain > 1) {
			        valid = false;
			        this.mIsDraggingToEdge = true;
			    } else if (dx > 0 && this.mFirstLeftRemain > 1) {
			        valid = false;
			        this.mIsDraggingToEdge = true;
			    }
				if (this.mIsDraggingToEdge) {
					valid = false;
				}
			}
			// Both flags are cleared after every up event, so the next gesture starts unblocked.
			this.mIsDragging = false;
			this.mIsDraggingToEdge = false;
			break;
		}
		// Stored for every event type, including down and up, so the next event's dx is measured
		// from here.
		this.mDragLastX = x;
		return valid;
	}

	// Remaining amounts on the left and right, used to decide whether a drag may scroll the pager
	public void setPageRemain(final int left, final int right) {
		this.mLeftRemain = left;
		this.mRightRemain = right;
	}
}
