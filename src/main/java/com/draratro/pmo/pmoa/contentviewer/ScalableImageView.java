/*
 * A View that draws one bitmap and lets the user pan, pinch-zoom, fling and double-tap between a
 * fit layout and a fill layout. Gesture callbacks set an anchor point, the anchor's fractional
 * position inside the image, a move offset and a zoom factor. updatePosition turns these into the
 * final scale and top-left corner, and onDraw builds a matrix from them and then reports how far
 * the image overhangs the view. setImageBitmap and onMeasure both call initImageScale, which does
 * nothing until the view size is known. Single taps in a centered square go to the icon listener
 * when that is enabled, and otherwise to the tap listener.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.EventListener;

public class ScalableImageView extends View
	implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

	private static final String TAG = "ScaleImageView";

	public interface OnSingleTapListener extends EventListener {
		void onSingleTap();
	}

	public interface OnIconClickListener extends EventListener {
		void onIconClick();
	}

	/**
	 * Notified with how far the drawn image sticks out past the left and right edges of the view.
	 */
	public interface PageSizeChangeListener {
		/**
		 * index is the value last given to setIndex. Both amounts are whole pixels and are zero
		 * when that image edge lies inside the view.
		 */
		void onPageSizeChanged(int index, int mLeftRemain, int mRightRemain);
	}

	private GestureDetector			mGestureDetector;
	private ScaleGestureDetector	mScaleGestureDetector;
	private Scroller				mFlingScroller;
	private Handler					mFlingAnimHandler;

	private OnSingleTapListener		mSingleTapListener;
	private OnIconClickListener		mIconClickListener;
	private PageSizeChangeListener	mPageSizeChangeListener;

	private int mIndex;

	/**
	 * View size taken from onMeasure; while either is zero, all scale setup is skipped.
	 */
	private int mBaseWidth;
	private int mBaseHeight;
	private Bitmap mImageBitmap;
	private int mImageWidth;
	private int mImageHeight;
	/**
	 * Fit or fill scale computed from the view size; the scale on screen is this times
	 * mActionScaleFactor.
	 */
	private float mImageLoadScale;
	/**
	 * View coordinates of the image's top-left corner, used as the translation in onDraw.
	 */
	private PointF mImageLeftTopPoint;
	private Matrix mImageMatrix;
	private float mImageScaleFactor;
	/**
	 * Zoom relative to the load scale, multiplied by each pinch step; the Prev field holds the
	 * last accepted value so that a too-small zoom can be undone.
	 */
	private float mActionScaleFactor;
	private float mActionScaleFactorPrev;
	/**
	 * Anchor point, the fraction of the rendered width and height where the anchor falls, and the
	 * pointer's offset from the anchor; updatePosition combines all three.
	 */
	private PointF mActionStartPoint;
	private PointF mActionStartRatio;
	private PointF mActionMoveDistance;
	private int mRightRemain;
	private int mLeftRemain;
	private boolean mDragging;
	private boolean mIgnoreFling;
	/**
	 * True only after initImageScale has produced the fit layout. While it is true, scroll and
	 * fling are ignored and a double tap switches to fill.
	 */
	private boolean mInitialState;

	private boolean mIsIconClickable;
	private Rect mIconPos;


	//// APIs
	public ScalableImageView(Context context) {
		super(context);
		initialize(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Every constructor calls this. Both detectors report back to this view, and the Handler is
	 * bound to the constructing thread's looper, where fling steps run.
	 */
	private void initialize(final Context context) {
		PmoLog.v(TAG);

		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, 	this);
		mFlingScroller = new Scroller(context, new DecelerateInterpolator());
		mFlingAnimHandler = new Handler();

		mSingleTapListener = null;
		mIconClickListener = null;
		mPageSizeChangeListener = null;

		mBaseWidth = 0;
		mBaseHeight = 0;
		mImageBitmap = null;
		mImageWidth = 0;
		mImageHeight = 0;
		mImageLoadScale = 1.0f;
		mImageLeftTopPoint = new PointF(0.0f, 0.0f);
		mImageMatrix = new Matrix();
		mImageScaleFactor = 1.0f;
		mActionScaleFactor = 1;
		mActionScaleFactorPrev = 1;
		mActionStartPoint = new PointF(0, 0);
		mActionStartRatio = new PointF(1, 1);
		mActionMoveDistance = new PointF(0, 0);

		mDragging = false;
		mIgnoreFling = false;
		mInitialState = false;

		mIsIconClickable = false;
		mIconPos = new Rect();
	}

	public void setSingleTapListener(final OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	public void setIconClickListener(final OnIconClickListener listener) {
		mIconClickListener = listener;
	}

	public void setPageSizeChangeListener(final PageSizeChangeListener listener) {
		mPageSizeChangeListener = listener;
	}

	public void setIndex(final int index) {
		mIndex = index;
	}

	/**
	 * If the view has not been measured yet, the layout waits for onMeasure.
	 */
	public void setImageBitmap(final Bitmap bitmap) {
		mImageBitmap = bitmap;
		initImageScale(mImageBitmap);
	}

	public void setIconClickable(boolean clickable) {
		mIsIconClickable = clickable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are used whatever the mode, so the view takes the whole size it is
        // offered.
        mBaseWidth = MeasureSpec.getSize(widthMeasureSpec);
        mBaseHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mBaseWidth, mBaseHeight);

        // Runs on every measure pass, so any zoom or pan is reset to the fit layout.
        initImageScale(mImageBitmap);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

    	// Only the tap and icon listeners are cleared; the page-size listener stays set.
    	mSingleTapListener = null;
    	mIconClickListener = null;
	}

	//// Drawing methods
	private void initImageScale(final Bitmap bitmap) {

		if (mBaseWidth == 0 || mBaseHeight == 0) {
			return;
		}

		//// Video icon: a square 22% of the shorter side, centered in the view
		int icon_wh = 0;
		// Example: a 1080x1920 view gives 1080*22/100 = 237, so left = 421 and top = 841.
		icon_wh = Math.min(mBaseWidth, mBaseHeight) * 22 / 100;

		mIconPos.left   = (mBaseWidth - icon_wh) / 2;
		mIconPos.right  = mIconPos.left + icon_wh;
		mIconPos.top    = (mBaseHeight - icon_wh) / 2;
		mIconPos.bottom = mIconPos.top + icon_wh;

		// With a null bitmap only the icon rectangle is updated, and the previous image size is
		// kept.
		if (bitmap != null) {
			mImageWidth = bitmap.getWidth();
			mImageHeight = bitmap.getHeight();
			if (mImageWidth == 0 || mImageHeight == 0) {
				return;
			}

			//// Fit the whole image inside the view
			float rw = (float)mBaseWidth / mImageWidth;
			float rh = (float)mBaseHeight / mImageHeight;
			if (rw < rh) {
				mImageLoadScale = rw;
				mImageLeftTopPoint.x = 0.0f;
				mImageLeftTopPoint.y = mBaseHeight / 2.0f - (mImageHeight * mImageLoadScale) / 2;
			}
			else {
				mImageLoadScale = rh;
				mImageLeftTopPoint.x = mBaseWidth / 2.0f - (mImageWidth * mImageLoadScale) / 2;
				mImageLeftTopPoint.y = 0;
			}

			{
				// The anchor is the rendered bottom-right corner with ratio 1, so updatePosition
				// rebuilds the top-left computed above, offset by mActionMoveDistance.
				mActionStartPoint.x = mImageLeftTopPoint.x + (mImageWidth * mImageLoadScale);
				mActionStartPoint.y = mImageLeftTopPoint.y + (mImageHeight * mImageLoadScale);
				mActionScaleFactor = 1.0f;
				mActionScaleFactorPrev = 1.0f;
				mActionStartRatio.set(1, 1);
				mActionMoveDistance.set(1, 1);
				updatePosition();
				// Marks the fit layout, which enables double-tap zoom and blocks panning.
				mInitialState = true;
			}
		}
	}

	/**
	 * Fill uses the larger ratio, so the image covers the view and the other axis is cropped.
	 * Example: the same 1000x500 bitmap takes rh 3.84, is 3840 wide, and x = 540 - 1920 = -1380.
	 */
	private void initImageZoomScale(final Bitmap bitmap) {
		if (bitmap == null || mBaseWidth == 0 || mBaseHeight == 0) {
			return;
		}

		mImageWidth = bitmap.getWidth();
		mImageHeight = bitmap.getHeight();

		//// Fill the view with the image
		float rw = (float)mBaseWidth / mImageWidth;
		float rh = (float)mBaseHeight / mImageHeight;

		if (rw > rh) {
			mImageLoadScale = rw;
			mImageLeftTopPoint.x = 0.0f;
			mImageLeftTopPoint.y = mBaseHeight / 2.0f - (mImageHeight * mImageLoadScale) / 2;
		}
		else {
			mImageLoadScale = rh;
			mImageLeftTopPoint.x = mBaseWidth / 2.0f - (mImageWidth * mImageLoadScale) / 2;
			mImageLeftTopPoint.y = 0;
		}

		{
			mActionStartPoint.x = mImageLeftTopPoint.x + (mImageWidth * mImageLoadScale);
			mActionStartPoint.y = mImageLeftTopPoint.y + (mImageHeight * mImageLoadScale);
			mActionScaleFactor = 1.0f;
			mActionScaleFactorPrev = 1.0f;
			mActionStartRatio.set(1, 1);
			mActionMoveDistance.set(1, 1);
			updatePosition();
			// Leaves the fit layout, so scroll and fling are allowed.
			mInitialState = false;
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (mImageBitmap == null || mImageWidth == 0 || mImageHeight == 0) {
			return;
		}

		// Scale first and then translate, so the bitmap's origin lands exactly on
		// mImageLeftTopPoint.
		mImageMatrix.reset();
		mImageMatrix.preScale(mImageScaleFactor, mImageScaleFactor);
		mImageMatrix.postTranslate(mImageLeftTopPoint.x, mImageLeftTopPoint.y);
		canvas.drawBitmap(mImageBitmap, mImageMatrix, null);
		// The listener is called on every draw, with the values from the last updatePosition.
		notifyPageSizeChanged();
	}

	private void updatePosition() {
		if (mImageBitmap == null || mImageWidth == 0 || mImageHeight == 0) {
			return;
		}

		float imageRenderWidth;
		float imageRenderHeight;

		//// Keep the previous scale when the image would shrink to 10px or less
		{
			// Example: a 1000px-wide image at load scale 1.08 with zoom 0.009 renders 9.72px wide,
			// which is 10 or less, so the previous zoom is restored.
			mImageScaleFactor = mActionScaleFactor * mImageLoadScale;
			imageRenderWidth = mImageWidth * mImageScaleFactor;
			imageRenderHeight = mImageHeight * mImageScaleFactor;

			if( imageRenderWidth <= 10 || imageRenderHeight <= 10 ) {
				mActionScaleFactor = mActionScaleFactorPrev;
				mImageScaleFactor = mActionScaleFactor * mImageLoadScale;
				imageRenderWidth = mImageWidth * mImageScaleFactor;
				imageRenderHeight = mImageHeight * mImageScaleFactor;
			}
		}

		//// Position the image around the action start point
		{
			// The anchored image point stays at the same fraction of the image while it resizes,
			// then moves by the pointer offset. Example: anchor x 500, ratio 0.25 and width 2000
			// give left = 0 + move.
			mActionScaleFactorPrev = mActionScaleFactor;
			mImageLeftTopPoint.x = mActionStartPoint.x - (mActionStartRatio.x * imageRenderWidth) + mActionMoveDistance.x;
			mImageLeftTopPoint.y = mActionStartPoint.y - (mActionStartRatio.y * imageRenderHeight) + mActionMoveDistance.y;
		}

		//// How far the image sticks out past the left and right edges
		{
			// Truncated to int. Example: left -30 gives a left remain of 30; right 1100 in a
			// 1080-wide view gives a right remain of 20.
			int left = (int) mImageLeftTopPoint.x;
			int right = (int) (mImageLeftTopPoint.x + imageRenderWidth);
			mLeftRemain = (left >= 0) ? 0 : Math.abs(left);
			mRightRemain = (right > mBaseWidth) ? right - mBaseWidth : 0;
		}
	}

	private void notifyPageSizeChanged() {
		if (mPageSizeChangeListener != null) {
			mPageSizeChangeListener.onPageSizeChanged(mIndex, mLeftRemain, mRightRemain);
		}
	}

	//// Event
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		//// Other gestures are only handled while no scale gesture is in progress
		mScaleGestureDetector.onTouchEvent(event);
		// The scale detector sees every event first. Returning true keeps the whole event stream
		// coming to this view.
		if (!mScaleGestureDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}

		return true;
	}

	/*
	 * OnGestureListener implements
	 */
	@Override
	public boolean onDown(final MotionEvent e) {
		// Setting mDragging stops a running fling loop, and clearing mIgnoreFling re-enables pan
		// after a pinch.
		mDragging = true;
		mIgnoreFling = false;
		float actionStartPointX = e.getRawX();
		float actionStartPointY = e.getRawY();

		mActionStartPoint.x = actionStartPointX;
		mActionStartPoint.y = actionStartPointY;
		// The ratio is measured against the current rendered size, so later zooming keeps this
		// image point under the finger.
		mActionStartRatio.x = (actionStartPointX - mImageLeftTopPoint.x) / (mImageWidth * mActionScaleFactor * mImageLoadScale);
		mActionStartRatio.y = (actionStartPointY - mImageLeftTopPoint.y) / (mImageHeight * mActionScaleFactor * mImageLoadScale);
		mActionMoveDistance.set(0, 0);

		updatePosition();
		invalidate();
		return false;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		// Fling only runs outside the fit layout and when no pinch has happened since the last
		// down.
		if ( !mInitialState && !mIgnoreFling ) {
			mDragging = false;
			mInitialState = false;
			// The raw-minus-local offset is the view's screen position, so the fling end is
			// bounded to the view's screen rectangle.
			float offsetX = e2.getRawX() - e2.getX();
			float offsetY = e2.getRawY() - e2.getY();
			mFlingScroller.fling((int) e2.getRawX(), (int) e2.getRawY(), (int) velocityX, (int) velocityY,
					(int) offsetX, (int) offsetX + getWidth(), (int) offsetY, (int) offsetY + getHeight());
			// Steps every 10 ms until the scroller finishes, a new down sets mDragging, or a pinch
			// sets mIgnoreFling.
			mFlingAnimHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mDragging && !mIgnoreFling) {
						mFlingScroller.computeScrollOffset();
						// The distance is measured from the anchor set in onDown, exactly as in
						// onScroll.
						mActionMoveDistance.x = mFlingScroller.getCurrX() - mActionStartPoint.x;
						mActionMoveDistance.y = mFlingScroller.getCurrY() - mActionStartPoint.y;
						updatePosition();
						invalidate();
						if (!mFlingScroller.isFinished()) {
							mFlingAnimHandler.postDelayed(this, 10);
						}
					}
				}
			});
		}

		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		// Panning is blocked in the fit layout and after a pinch, until the next onDown.
		if ( !mInitialState && !mIgnoreFling ) {
			mDragging = true;
			mInitialState = false;
			if (mDragging) {
				// The offset is measured from the down point, so the anchored image point follows
				// the finger.
				mActionMoveDistance.x = e2.getRawX() - mActionStartPoint.x;
				mActionMoveDistance.y = e2.getRawY() - mActionStartPoint.y;
				updatePosition();
				invalidate();
			}
		}

		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}

	/*
	 * OnDoubleTapListener implements
	 */
	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		mIgnoreFling = false;

		// Toggle between fitting and filling the view
		if (mInitialState) {
			// Toggles between the two layouts. Each one resets zoom and anchor state, so any pinch
			// or pan is discarded.
			initImageZoomScale(mImageBitmap);
		}
		else {
			initImageScale(mImageBitmap);
		}

		updatePosition();
		invalidate();

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		// The icon is tested in view coordinates and takes precedence; otherwise the plain tap
		// listener is called. This only fires once a double tap is ruled out.
		if (mIconClickListener != null && mIsIconClickable && mIconPos.contains( (int)e.getX(), (int) e.getY() )) {
			mIconClickListener.onIconClick();
		} else if (mSingleTapListener != null) {
			mSingleTapListener.onSingleTap();
		}

		return false;
	}

	/*
	 * OnScaleGestureListener[implements]
	 */
	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector) {
		// Blocks scroll and fling until the next down, and leaves the fit layout so that later
		// panning works.
		mIgnoreFling = true;
		mInitialState = false;
		float actionStartPointX = detector.getFocusX();
		float actionStartPointY = detector.getFocusY();

		mActionStartPoint.x = actionStartPointX;
		mActionStartPoint.y = actionStartPointY;
		mActionStartRatio.x = (actionStartPointX - mImageLeftTopPoint.x) / (mImageWidth * mActionScaleFactor * mImageLoadScale);
		mActionStartRatio.y = (actionStartPointY - mImageLeftTopPoint.y) / (mImageHeight * mActionScaleFactor * mImageLoadScale);

		updatePosition();
		invalidate();

		return true;
	}

	@Override
	public boolean onScale(final ScaleGestureDetector detector) {
		// The factor builds up across scale events; updatePosition reverts a step that would
		// shrink the image to 10px or less.
		mActionScaleFactor *= detector.getScaleFactor();
		// Movement of the focus pans the image while it zooms.
		mActionMoveDistance.x = detector.getFocusX() - mActionStartPoint.x;
		mActionMoveDistance.y = detector.getFocusY() - mActionStartPoint.y;

		updatePosition();
		invalidate();

		return true;
	}

	@Override
	public void onScaleEnd(final ScaleGestureDetector detector) {
	}

}
