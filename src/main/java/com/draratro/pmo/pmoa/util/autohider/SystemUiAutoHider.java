/*
 * Puts an activity into fullscreen and hides the system UI after a delay, bringing it back when it
 * reappears. The constructor sets window flags. setAutoHide stores the view and the delay, creates
 * the Handler and registers a listener, which calls showSystemUi and schedules the hide whenever
 * isSystemUiVisible reports true. Subclasses override show, hide and the visibility test to carry
 * their own views along.
 */
package com.draratro.pmo.pmoa.util.autohider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.draratro.pmo.pmoa.util.PmoLog;

@SuppressLint("NewApi")
public class SystemUiAutoHider {


    private static final String TAG = "SystemUiAutoHider";

    protected Handler mHandler = null;
    protected Window mWindow = null;
    protected View mMainView = null;
    protected int mHideDelayMsec = 3000; // MSec
    /**
     * Read when the hide runnable fires, not when it is posted, so a pending hide is skipped while
     * this is true.
     */
    protected boolean mStopAutoHide = false;

    @SuppressLint("NewApi")
    public SystemUiAutoHider(Activity activity) {
        PmoLog.v(TAG);
        mWindow = activity.getWindow();
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  // StatusBar を隠す
        // requestFeature only works before the activity's content is set, so this hider must be
        // built before setContentView.
        mWindow.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);     // ActionBar をコンテンツに重ねて表示する
    }

    /**
     * View の AutoHide設定
     * @param mainView MAIN の View
     * @param hideDelayMsec AutoHide 遅延時間 (MSec)
     */
    @SuppressLint("NewApi")
    public void setAutoHide(View mainView, int hideDelayMsec) {
        mMainView = mainView;
        mHideDelayMsec = hideDelayMsec;
        // The handler is created once and reused, so removeCallbacks always targets the handler
        // that posted the runnable.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        mMainView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() { // SystemUiVisibility を監視（ユーザのタップで変化）
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    PmoLog.d(TAG, "onSystemUiVisibilityChange: " + visibility);

                    if (isSystemUiVisible()) {
                        // システムバーが表示された場合
                        showSystemUi();
                        hideSystemUiAfterDelay();
                    }
                }
            });
    }

    public void setMainView(View mainView) {
        mMainView = mainView;
    }

    /**
     * 画面を全画面表示に設定
     */
    @SuppressLint("NewApi")
    public void hideSystemUi() {
        mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); // システムバーを目立たなくする
    }


    /**
     * 画面を通常表示に設定
     */
    @SuppressLint("NewApi")
    public void showSystemUi() {
        // Only on API 16 or lower are the flags reset here; on newer levels the base method
        // changes nothing.
        if (Build.VERSION.SDK_INT <= 16) {
            mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 画面の通常表示／全画面表示を判定
     * @return true: 通常表示／false: 全画面表示
     */
    @SuppressLint("NewApi")
    public boolean isSystemUiVisible() {
        boolean visible = true;

        int visibility = mMainView.getSystemUiVisibility();
        PmoLog.v(TAG, "visibility: " + String.format("0x%08X", visibility));
        // Example: LOW_PROFILE alone (0x00000001) gives false, and 0 gives true.
        if (    ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
            ||  ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) ) {
            visible = false;
        }
        return visible;
    }

    /**
     * AutoHide の一時停止設定
     */
    public void stopAutoHide() {
        mStopAutoHide = true;
    }

    /**
     * AutoHide の再開設定
     */
    public void restartAutoHide() {
        mStopAutoHide = false;
        hideSystemUiAfterDelay();
    }

    /**
     * 画面を全画面表示（Runnable）
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStopAutoHide == false) {
                hideSystemUi();
            }
        }
    };

    /**
     * 画面の全画面表示（遅延時間を付けて呼び出し）
     */
    protected void hideSystemUiAfterDelay() {
        // Removing first makes repeated calls restart the timer: with a 3000 ms delay, calls at 1
        // s and at 2 s give a single hide at 5 s.
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, mHideDelayMsec);
    }
}
