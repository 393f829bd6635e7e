/*
 * Hosts an ad in a ScrollView that slides it into view. A vertical layout holds a transparent
 * spacer half the ad height tall, followed by the AdView, so scrolling from 0 to half the ad
 * height brings the ad fully in. initialize must run once before setSize, which sizes every layer
 * and sets the slide range. Scroll changes fade the ad's gradient and, with no finger down, are
 * reported as auto slides; touch moves are reported as Y deltas.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.draratro.csx.ad.mobile.exception.AdException;

public class SlideAdView extends ScrollView {

	private AdView mAdView;
	private LinearLayout mBaseLayout;
	private FrameLayout mAdSpacer;

	/**
	 * The scroll position at which the ad is fully shown; 0 until setSize sets it to half the ad
	 * height.
	 */
	private int mSlideRangeBottom = 0;
	/**
	 * Gradient colours are black (RGB 0), with top alpha 255 and bottom alpha 127 when unscrolled.
	 */
	private int mAdGradientTopAlpha = 255;
	private int mAdGradientTopRgb = 0;
	private int mAdGradientBottomAlpha = 127;
	private int mAdGradientBottomRgb = 0;

	// タッチ操作関連
	private OnSlideListener mListener = null;
	private boolean mIsDragging = false;
	private int mDragLastY = 0;

	public SlideAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlideAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideAdView(Context context) {
		super(context);
	}

	/**
	 * このクラスを使用するにあたっての初期化処理
	 * ※)必ず初回に1度だけ呼び出すこと!
	 * @param adWidth 広告の幅
	 * @param adHeight 広告の高さ
	 */
	public void initialize(int adWidth, int adHeight) throws IllegalStateException, AdException {

		// 1.ベースとなるViewの準備
		Context context = getContext();
		mBaseLayout = new LinearLayout(context);

		LayoutParams llp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mBaseLayout.setLayoutParams(llp);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setBackgroundColor(Color.TRANSPARENT);
		// The ScrollView holds only this layout; the spacer is added before the ad, so it sits
		// above it.
		addView(mBaseLayout);

		// 2.広告領域を切り開けるためのスペーサ
		mAdSpacer = new FrameLayout(context);
		mAdSpacer.setBackgroundColor(Color.TRANSPARENT);
		mAdSpacer.setClickable(false);
		mAdSpacer.setFocusable(false);
		mAdSpacer.setFocusableInTouchMode(false);
		mBaseLayout.addView(mAdSpacer);

		// 3.広告の準備
		mAdView = new AdView(context);
		mBaseLayout.addView(mAdView);
		mAdView.initialize(adWidth, adHeight);
	}

	/**
	 * 初期化済みの広告ビュー取得
	 * @return 広告ビュー
	 */
	public AdView getAdView() {
		return mAdView;
	}

	/**
	 * 広告ビューのサイズ設定
	 * @param adWidth 広告の幅
	 * @param adHeight 広告の高さ
	 */
	public void setSize(int adWidth, int adHeight) {

		// 0.ScrollView自身のサイズを変更
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Reads the existing layout params of this view and each child, so the view needs params
		// and initialize must have run. The content is 1.5 times the ad height; e.g. a 252 px ad
		// gives 378 px of content and a 126 px slide range.
		lp.width = adWidth;
		lp.height = adHeight;

		// 1.BaseLayoutのサイズを変更
		lp = mBaseLayout.getLayoutParams();
		lp.width = adWidth;
		lp.height = adHeight + adHeight / 2;

		// 2.adSpacerのサイズを変更
		lp = mAdSpacer.getLayoutParams();
		lp.width = adWidth;
		lp.height = adHeight / 2;

		// 3.AdView自身のサイズを変更
		lp = mAdView.getLayoutParams();
		lp.width = adWidth;
		lp.height = adHeight;

		// その他、広告のサイズ変動に伴って変更すべきパラメータ群
		mSlideRangeBottom = adHeight / 2;

		// 広告ビューのグラディーション再設定
		int shadowTop = Color.argb(mAdGradientTopAlpha, mAdGradientTopRgb, mAdGradientTopRgb, mAdGradientTopRgb);
		int shadowBottom = Color.argb(mAdGradientBottomAlpha, mAdGradientBottomRgb, mAdGradientBottomRgb, mAdGradientBottomRgb);
		mAdView.setGradient(shadowTop, shadowBottom);

		// 広告自身に現在のサイズをセット
		mAdView.setAdSize(adWidth, adHeight);
	}

	/**
	 * 指定されたY座標までスライドさせる
	 * @param willY スライド先のY座標
	 */
	public void slideBy(int willY) {
		// Scrolls to an absolute position, not by an offset.
		scrollTo(0, willY);
	}

	/**
	 * 広告位置にスライドさせる
	 */
	public void slideToAd() {
		slideBy(mSlideRangeBottom);
	}

	/**
	 * 広告位置に応じて広告ビューのグラディーションを更新
	 * @param slidedY 現在のスクロール量
	 */
	private void updateGradient(int slidedY) {
		// The gradient is shown on every call and dismissed only once the ad is fully slid in.
		mAdView.showGradient();

		if (slidedY > 0) {
			// While mSlideRangeBottom is still 0, any positive scroll takes this branch, so the
			// division below never divides by 0.
			if (slidedY >= mSlideRangeBottom) {
				mAdView.dismissGradient();
			} else {
				// Alpha falls linearly with the scroll; e.g. a range of 126 and a scroll of 63
				// give top 255 * 63 / 126 = 127 and bottom 127 * 63 / 126 = 63.
				int shadowTop = Color.argb(mAdGradientTopAlpha * (mSlideRangeBottom - slidedY) / mSlideRangeBottom, mAdGradientTopRgb, mAdGradientTopRgb, mAdGradientTopRgb);
				int shadowBottom = Color.argb(mAdGradientBottomAlpha * (mSlideRangeBottom - slidedY) / mSlideRangeBottom, mAdGradientBottomRgb, mAdGradientBottomRgb, mAdGradientBottomRgb);
				mAdView.setGradient(shadowTop, shadowBottom);
			}
		} else {
			int shadowTop = Color.argb(mAdGradientTopAlpha, mAdGradientTopRgb, mAdGradientTopRgb, mAdGradientTopRgb);
			int shadowBottom = Color.argb(mAdGradientBottomAlpha, mAdGradientBottomRgb, mAdGradientBottomRgb, mAdGradientBottomRgb);
			mAdView.setGradient(shadowTop, shadowBottom);
		}
	}

	/**
	 * リスナー登録
	 */
	public void setOnSlideListener(OnSlideListener listener) {
		mListener = listener;
	}

	// -----------------------------------------------------------------
	// タッチイベントハンドリング
	// -----------------------------------------------------------------

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both the intercept path and the direct touch path feed processEvent. If one event
		// reaches both, the second pass finds mDragLastY equal to currentY and reports 0.
		processEvent(ev.getAction(), (int)ev.getRawY());
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		processEvent(ev.getAction(), (int)ev.getRawY());
		return super.onTouchEvent(ev);
	}

	private void processEvent(int action, int currentY) {

		// The delta is last Y minus current Y, so moving the finger up gives a positive value: 500
		// to 480 reports 20. DOWN only records its Y, making the first MOVE relative to the press
		// point.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mIsDragging = true;
			break;
		case MotionEvent.ACTION_UP:
			if (mIsDragging && mListener != null) {
				mListener.onDragSlided(mDragLastY - currentY);
			}
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsDragging && mListener != null) {
				mListener.onDragSlided(mDragLastY - currentY);
			}
			break;
		}

		mDragLastY = currentY;
	}

	// -----------------------------------------------------------------
	// ScrollView
	// -----------------------------------------------------------------

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		updateGradient(t);

		// Skipped while a finger is down, so only scrolls without touch, such as flings or
		// slideToAd, count as auto slides.
		if (mListener != null && !mIsDragging) {
			mListener.onAutoSlided(t);
		}
	}

	// -----------------------------------------------------------------
	// 広告
	// -----------------------------------------------------------------

	/**
	 * 広告のインプレッションを送信する
	 */
	public void sendImpression() {
		// Does nothing before initialize has created the AdView.
		if (mAdView != null) {
			mAdView.sendImpression();
		}
	}

	/**
	 * 広告のClickable状態を設定する
	 */
	public void setAdClickable(boolean clickable) {
		if (mAdView != null) {
			mAdView.setAdClickable(clickable);
		}
	}

	// -----------------------------------------------------------------
	// 独自リスナー
	// -----------------------------------------------------------------

	public interface OnSlideListener {
		public void onAutoSlided(int slidedY);
		public void onDragSlided(int normalizedY);
	}
}
