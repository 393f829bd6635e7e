/*
 * Wraps an ActionBarHelper and passes every call straight to it, so activities and fragments can
 * set the title, icon, background mode, visibility, menus and refresh animation without touching
 * the helper directly. The object holds no state of its own beyond the helper reference. The
 * nested enums name the icon tap behaviour, the layout type and the background modes that the
 * helper and ActionBarActivity switch on.
 */
package com.draratro.pmo.pmoa.activity.actionbar;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.draratro.pmo.pmoa.util.PmoLog;

// ActionBar設定クラス
public class ActionBar {

    /**
     * Log tag, used only by the constructor's null check.
     */
    private static final String TAG = "ActionBar";

    /**
     * Every public method dereferences this helper, and the constructor is the only place it is
     * set.
     */
    private ActionBarHelper mHelper;

    // コンストラクタ
    public ActionBar(ActionBarHelper helper) {
        mHelper = helper;

        // A null helper is only logged here and is not rejected, so the object is still
        // constructed.
        if (this.mHelper == null) {
            PmoLog.e(TAG, "this.mHelper == null");
        }
    }

    // 高さ取得
    public int getHeight() {
        return mHelper.getActionBarHeight();
    }

    // アクションバーの背景設定(通常)
    public void setBackgroundDefault() {
        // The four setBackground methods are shortcuts that each pass one fixed ActionBarMode to
        // setActionBarMode.
        setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_NORMAL);
    }

    // アクションバーの背景設定(SS通常)
    public void setBackgroundSsDefault() {
        setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_SS_NORMAL);
    }

    // アクションバーの背景設定(選択モード)
    public void setBackgroundSelectMode() {
        setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_SELECT);
    }

    // アクションバーの背景設定(半透明背景)
    public void setBackgroundTranslucent() {
        setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);
    }

    // タイトル領域背景の変更
    public void setActionBarMode(ActionBar.ActionBarMode mode) {
        mHelper.setActionBarMode(mode);
    }

    public ActionBar.ActionBarMode getActionBarMode() {
        return mHelper.getActionBarMode();
    }

    // タイトル領域表示
    public void show() {
        mHelper.show();
    }

    // タイトル領域非表示
    public void hide() {
        mHelper.hide();
    }

    // 状態変更
    public void setVisibility(int visibility) {
        mHelper.setVisibility(visibility);
    }

    // 状態取得
    public int getVisibility() {
        return mHelper.getVisibility();
    }

    // オーバーフロー(3点)メニュー表示有無取得
    public boolean isOverflowMenuShowing() {
        return mHelper.isOverflowMenuShowing();
    }

    // オプションメニュー差し替え
    public void replaceOptionsMenu(int menuResId) {
        mHelper.replaceOptionsMenu(menuResId);
    }

    // オーバーフローメニュー項目追加
    public void addOverflowMenuItem(MenuItem item) {
        mHelper.addOverflowMenuItem(item);
    }

    // メインアイコン、メインタイトルの更新状態を取得
    public boolean isMainIconEmpty() {
        return mHelper.isMainIconEmpty();
    }

    public boolean isMainTitleEmpty() {
        return mHelper.isMainTitleEmpty();
    }

    // 文字列のみ更新
    public void setMainTitle(CharSequence title) {
        mHelper.setMainTitle(title);
    }

    // 透過度設定
    public void setMainTitleAlpha(int per) {
        mHelper.setMainTitleAlpha(per);
    }

    // アイコンとアイコンタップ時の挙動のみ更新
    public void setMainIcon(int resourceId, IconAction action) {
        mHelper.setMainIcon(resourceId, action);
    }

    public void setMainIcon(Drawable drawable, IconAction action) {
        mHelper.setMainIcon(drawable, action);
    }

    // 文字列、アイコン、アイコンタップ時の挙動を更新
    public void setMainTitleAndIcon(CharSequence title, int resourceId, ActionBar.IconAction action) {
        mHelper.setMainTitleAndIcon(title, resourceId, action);
    }

    public void setMainTitleAndIcon(CharSequence title, Drawable drawable, ActionBar.IconAction action) {
        mHelper.setMainTitleAndIcon(title, drawable, action);
    }

    // アイコンタップ時の挙動を取得
    public ActionBar.IconAction getIconAction() {
        return mHelper.getIconAction();
    }

    // サーバーに接続中のアニメーションを開始
    public void startRefreshAnimation() {
        // Start and stop map onto one helper call with true or false. ActionBarActivity drives
        // them from onBeginRequest and onEndRequest.
        mHelper.setRefreshActionItemState(true);
    }

    // サーバーに接続中のアニメーションを終了
    public void stopRefreshAnimation() {
        mHelper.setRefreshActionItemState(false);
    }

    // アクションバーアイコンの挙動
    public static enum IconAction {
        /**
         * ActionBarActivity.onOptionsItemSelected checks this value. A main icon tap finishes the
         * activity only under ICON_ACTION_UP_NAVIGATION, and the other two values leave the tap to
         * the superclass.
         */
        ICON_ACTION_NORMAL, // 挙動なし
        ICON_ACTION_UP_NAVIGATION,
        // 上階層へのナビゲーション挙動（戻る）
        ICON_ACTION_SELECT // 選択モード時の挙動
    }

    // アクションバーの表示種別
    public static enum ActionBarType {
        /**
         * ActionBarActivity reads this when it builds the layout. NORMAL places the body below the
         * bar, and OVERLAY lets the body fill the whole screen with the bar drawn over it.
         */
        ACTIONBAR_TYPE_NORMAL, // アクションバー(重ねない)
        ACTIONBAR_TYPE_OVERLAY // アクションバーオーバーレイ
    }

    // アクションバーの背景設定
    public static enum ActionBarMode {
        /**
         * Passed unchanged to ActionBarHelper.setActionBarMode, which decides how each mode is
         * drawn.
         */
        ACTIONBAR_MODE_NORMAL, // 通常
        ACTIONBAR_MODE_SS_NORMAL, // SS通常
        ACTIONBAR_MODE_SELECT, // 選択モード
        ACTIONBAR_MODE_TRANSLUCENT // 半透明
    }

}
