/*
 * Base activity that places the helper-built action bar and the subclass's content into one
 * RelativeLayout, which it then sets as the window content. Every setContentView overload funnels
 * into setContentView(View), which wraps the view through createActionBarActivity. The same layout
 * is rebuilt by replaceActionBarAndBodyView after a configuration change. Lifecycle, menu
 * inflation, options menu and menu key events are forwarded to ActionBarHelper. Because
 * mActionBarType is read only while a layout is built, setActionBarType must be called before
 * setContentView for the type to take effect.
 */
package com.draratro.pmo.pmoa.activity.actionbar;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar.ActionBarMode;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBar.ActionBarType;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Subclasses pass a model event log name through to PmoBaseActivity and set their layout with
 * setContentView as usual.
 */
public abstract class ActionBarActivity extends PmoBaseActivity {

    // パラメータ値保持Dto
    private static class ActionBarLayoutDto {
        /**
         * Bundles the inputs for addActionBarAndView, so the first build and the rebuild after a
         * configuration change share one placement path.
         */
        public ActionBarType mActionBarType = ActionBarType.ACTIONBAR_TYPE_NORMAL; // アクションバー表示種別
        public View mBodyView = null; // レイアウト

        public ViewGroup mActionBarView = null; // アクションバー
        public RelativeLayout.LayoutParams mBodyLayoutParams = null; // レイアウトのレイアウトパラメータ
        public RelativeLayout.LayoutParams mActionBarLayoutParams = null;
        // アクションバーのレイアウトパラメータ
    }

    /**
     * Refreshed in onCreate and onConfigurationChanged from the default display, then handed to
     * the helper.
     */
    protected DisplayMetrics mDisplayMetrics;

    // ユーザーレイアウトのメイン領域
    protected View mMainView;

    // 基本レイアウト(アクションバーとメイン領域)
    protected RelativeLayout mBaseLayout;

    /**
     * Read only in createActionBarActivity and replaceActionBarAndBodyView, so a change shows up
     * at the next build.
     */
    private ActionBarType mActionBarType = ActionBarType.ACTIONBAR_TYPE_NORMAL;

    // アクションバーのヘルパークラス
    private ActionBarHelper mActionBarHelper = new ActionBarHelper(ActionBarActivity.this);

    // アクションバークラス
    protected ActionBar mActionBar = new ActionBar(mActionBarHelper);

    public ActionBarActivity(String modelEventLogName) {
        super(modelEventLogName);
    }

    public final ActionBar getCustomActionBar() {
        return this.mActionBar;
    }

    // アクションバー表示種別を設定
    public final void setActionBarType(ActionBarType actionBarType) {
        mActionBarType = actionBarType;
    }

    // アクションバーの背景設定
    public final void setActionBarMode(ActionBarMode mode) {
        this.mActionBarHelper.setActionBarMode(mode);
    }

    // オーバーライド

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated without a parent and then routed through setContentView(View), so
        // a resource layout is wrapped the same way as a view.
        View layoutView = getLayoutInflater().inflate(layoutResID, null);
        this.setContentView(layoutView);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        // The caller's params are dropped, because the body always gets MATCH_PARENT params inside
        // the base layout.
        this.setContentView(view);
    }

    @Override
    public void setContentView(View view) {

        // A view that already contains the actionbar_activity id, such as a base layout built
        // earlier, is set as it is, so it is not wrapped a second time.
        if (view instanceof ViewGroup && ((ViewGroup)view).findViewById(R.id.actionbar_activity) != null) {
            super.setContentView(view);
        } else {
            super.setContentView(createActionBarActivity(view));
        }
    }

    // 基本レイアウトを作成
    protected final View createActionBarActivity(View mainView) {
        // 親レイアウト作成
        mBaseLayout = new RelativeLayout(this);
        // The base fills the window, and its id is the marker that setContentView(View) looks for.
        RelativeLayout.LayoutParams baseLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mBaseLayout.setLayoutParams(baseLP);
        mBaseLayout.setId(R.id.actionbar_activity);

        // 親レイアウトにアクションバーと子Viewを追加
        ActionBarLayoutDto actionBarLayoutDto = new ActionBarLayoutDto();
        actionBarLayoutDto.mActionBarType = mActionBarType;
        actionBarLayoutDto.mActionBarView = mActionBarHelper.getActionBarView();
        actionBarLayoutDto.mBodyView = mainView;
        // The bar keeps the width and height of the helper view's own layout params, which are
        // copied into RelativeLayout params.
        actionBarLayoutDto.mActionBarLayoutParams = new RelativeLayout.LayoutParams(
                actionBarLayoutDto.mActionBarView.getLayoutParams());
        actionBarLayoutDto.mActionBarLayoutParams.addRule(RelativeLayout.ALIGN_TOP);

        // In overlay mode the body fills the base and the bar sits on top of it. In normal mode
        // the body is anchored BELOW the bar's view id.
        if (mActionBarType == ActionBarType.ACTIONBAR_TYPE_OVERLAY) {
            // アクションバーオーバーレイ
            actionBarLayoutDto.mBodyLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        } else {
            // 通常アクションバー
            actionBarLayoutDto.mBodyLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            actionBarLayoutDto.mBodyLayoutParams.addRule(RelativeLayout.BELOW, actionBarLayoutDto.mActionBarView
                    .getId());
        }

        // Returns the same layout it was given. The assignment only keeps mBaseLayout pointing at
        // it.
        mBaseLayout = addActionBarAndView(mBaseLayout, actionBarLayoutDto);

        // 子Viewを保持
        mMainView = mainView;
        return mBaseLayout;
    }

    // 親レイアウトにアクションバーと子Viewを追加
    private final RelativeLayout addActionBarAndView(RelativeLayout baseLayout, ActionBarLayoutDto actionBarLayoutDto) {
        // A view that still has a parent cannot be added again. removeAllViews empties that whole
        // parent, not just this one view, and this is how views from an earlier build are freed.
        if (actionBarLayoutDto.mActionBarView.getParent() != null) {
            ((android.view.ViewGroup)actionBarLayoutDto.mActionBarView.getParent()).removeAllViews();
        }
        if (actionBarLayoutDto.mBodyView.getParent() != null) {
            ((android.view.ViewGroup)actionBarLayoutDto.mBodyView.getParent()).removeAllViews();
        }

        // The child added later is drawn on top. Overlay mode therefore adds the bar last so it
        // covers the body, and normal mode adds the bar first.
        if (actionBarLayoutDto.mActionBarType == ActionBarType.ACTIONBAR_TYPE_OVERLAY) {
            // アクションバーオーバーレイ
            baseLayout.addView(actionBarLayoutDto.mBodyView, actionBarLayoutDto.mBodyLayoutParams);
            baseLayout.addView(actionBarLayoutDto.mActionBarView, actionBarLayoutDto.mActionBarLayoutParams);
        } else {
            // 通常アクションバー
            baseLayout.addView(actionBarLayoutDto.mActionBarView, actionBarLayoutDto.mActionBarLayoutParams);
            baseLayout.addView(actionBarLayoutDto.mBodyView, actionBarLayoutDto.mBodyLayoutParams);
        }
        return baseLayout;
    }

    /**
     * mMainView is set only by createActionBarActivity, so this call needs a content view that was
     * already wrapped there and a main view that is a ViewGroup.
     */
    @Override
    public void addContentView(View view, LayoutParams params) {
        ((ViewGroup)mMainView).addView(view, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // デフォルトのアイコンとタイトルを設定
        if (mActionBar.isMainIconEmpty()) {
            mActionBar.setMainIcon(R.drawable.img_appicon, ActionBar.IconAction.ICON_ACTION_NORMAL);
        }

        if (mActionBar.isMainTitleEmpty()) {
            mActionBar.setMainTitle(getResources().getString(R.string.str_common_pm_playmemoriesonline));
        }

        // 画面サイズ取得
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        disp.getMetrics(mDisplayMetrics);
        mActionBarHelper.onCreate(savedInstanceState, mDisplayMetrics);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mActionBarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is given to the helper to build the custom bar's items, while the platform bar
        // stays unused.
        mActionBarHelper.onCreateOptionsMenu(menu);
        return false; // クラシックアクションバーの描写(Android標準のアクションバー)は行わない
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only a main icon tap in UP_NAVIGATION mode is consumed here, by finishing the activity.
        // Every other item, including icon taps in the other modes, goes to super.
        boolean result = false;
        // メインアイコンタップ時の処理はここ
        if (item.getItemId() == R.id.actionbar_main_icon
                && mActionBar.getIconAction() == ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION) {
            finish(); // メインアイコンがナビゲーションボタンの場合
            result = true;
        } else { // それ以外の場合はsuperのonOptionsItemSelectedで処理されることを想定して、superを呼ぶ
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // ActionBarHelper経由のMenuInflaterを返す
    @Override
    public MenuInflater getMenuInflater() {
        // Subclasses that inflate menus get the helper's wrapper around the platform inflater, so
        // their items go through the helper.
        return mActionBarHelper.getMenuInflater(super.getMenuInflater());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面サイズ取得
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Metrics are measured again because the screen size can change with rotation, and the
        // rebuild uses the new values.
        Display disp = wm.getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        disp.getMetrics(mDisplayMetrics);

        replaceActionBarAndBodyView(newConfig);
    }

    // 基本レイアウト(アクションバーとメイン領域)入れ替え
    protected void replaceActionBarAndBodyView(Configuration newConfig) {
        // The helper is updated for the new configuration before its bar view is fetched, and the
        // base is emptied so both views can be added again.
        mActionBarHelper.onConfigurationChanged(newConfig, mDisplayMetrics);
        mBaseLayout.removeAllViews();

        // 親レイアウトにアクションバーと子Viewを追加
        ActionBarLayoutDto actionBarLayoutDto = new ActionBarLayoutDto();
        actionBarLayoutDto.mActionBarType = mActionBarType;
        actionBarLayoutDto.mActionBarView = mActionBarHelper.getActionBarView();
        // The same body view is reused, so the subclass's view state survives the rebuild. Its
        // parent is this base, which has just been emptied.
        actionBarLayoutDto.mBodyView = mMainView;
        actionBarLayoutDto.mActionBarLayoutParams = new RelativeLayout.LayoutParams(
                actionBarLayoutDto.mActionBarView.getLayoutParams());
        actionBarLayoutDto.mActionBarLayoutParams.addRule(RelativeLayout.ALIGN_TOP);

        if (mActionBarType == ActionBarType.ACTIONBAR_TYPE_OVERLAY) {
            // アクションバーオーバーレイ
            actionBarLayoutDto.mBodyLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        } else {
            // 通常アクションバー
            actionBarLayoutDto.mBodyLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            actionBarLayoutDto.mBodyLayoutParams.addRule(RelativeLayout.BELOW, actionBarLayoutDto.mActionBarView
                    .getId());
        }

        mBaseLayout = addActionBarAndView(mBaseLayout, actionBarLayoutDto);
    }

    // オプションメニュー差し替え
    protected void replaceOptionsMenu(int menuResId) {
        mActionBarHelper.replaceOptionsMenu(menuResId);
    }

    // オプションメニュー削除
    protected void removeOptionsMenu() {
        mActionBarHelper.removeOptionsMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is always consumed and opens the helper's overflow menu. All other keys go
        // to super.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.mActionBarHelper.openOverflowMenu();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // The helper is torn down before the superclass's onDestroy runs.
        mActionBarHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBeginRequest() {
        // The refresh animation starts first, and then UploadModelHelper is told that a server
        // request began in this activity.
        mActionBar.startRefreshAnimation();
        UploadModelHelper.beginServerRequestInActivity(this);
    }

    @Override
    public void onEndRequest() {
        // The animation stops only once mPmoWebConnect is null or no longer active, so it keeps
        // running while that connection still reports activity.
        if (mPmoWebConnect == null || !mPmoWebConnect.isActive()) {
            mActionBar.stopRefreshAnimation();
        }
    }
}
