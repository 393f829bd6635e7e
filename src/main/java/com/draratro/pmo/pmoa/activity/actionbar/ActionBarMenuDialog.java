/*
 * Shows overflow menu items as a scrolling vertical list of tappable rows with dividers between
 * them, anchored to the top-right of the window. The constructor builds the view tree, fills it
 * through setMenuList and then positions the window through setMenuLocation. actionBarEndPos[0]
 * limits the text width, and actionBarEndPos[1] is the vertical offset. Tapping a row reports the
 * MenuItem to the listener and then dismisses the dialog, and the menu key also closes it.
 */
package com.draratro.pmo.pmoa.activity.actionbar;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class ActionBarMenuDialog extends Dialog {

    // オーバーフローメニュー項目選択リスナ
    public interface OnClickOverflowMenuListener {
        /**
         * Receives the MenuItem from the list that matches the tapped row.
         */
        void onClickMenuItem(MenuItem item);
    }

    // コンストラクタ
    public ActionBarMenuDialog(Context context, ArrayList<MenuItem> menuList, int[] actionBarEndPos,
            final OnClickOverflowMenuListener listener) {
        // The theme supplies the dialog style, and the FLAG_DIM_BEHIND flag is cleared just below.
        super(context, R.style.AppTheme_ActionBar_OverflowMenu);

        // 背景を暗くしない
        this.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // This one WRAP_CONTENT params object is shared by the scroll view and the inner list.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // ベースレイアウト
        ScrollView baseScrollView = new ScrollView(context, null,
                R.attr.actionbarMenuScrollStyle);
        baseScrollView.setLayoutParams(layoutParams);

        // メニューリストを表示するレイアウト
        LinearLayout menuListBaseLayout = new LinearLayout(context);
        menuListBaseLayout.setLayoutParams(layoutParams);
        menuListBaseLayout.setOrientation(LinearLayout.VERTICAL);

        // ベースレイアウトを表示
        baseScrollView.addView(menuListBaseLayout);
        this.setContentView(baseScrollView);

        // メニューリストを設定
        this.setMenuList(menuListBaseLayout, menuList, actionBarEndPos, listener);
        // 表示位置を設定
        this.setMenuLocation(actionBarEndPos);
    }

    // メニューを設定
    private void setMenuList(LinearLayout menuListBaseLayout,
            ArrayList<MenuItem> menuItemList, int[] actionBarEndPos,
            final OnClickOverflowMenuListener listener) {
        // With no items the dialog still builds and positions an empty scroll view.
        if (menuItemList == null || menuItemList.isEmpty()) {
            return; // メニューがない場合
        }

        // 最大の幅
        int maxWidth = actionBarEndPos[0]
                - (this.getContext().getResources().
                        getDimensionPixelSize(R.dimen.actionbar_menu_right_margin) * 2);

        int menuItemCount = menuItemList.size();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // n items produce n−1 dividers, because a divider is added only before each item after the
        // first. For example, 3 items give 5 children.
        for (int index = 0; index < menuItemCount; index++) {
            // メニューを分割する線を表示.(一番上の項目の上には表示しない)
            // また、"メニュー項目/線/メニュー項目/線〜/線/メニュー項目" の順に表示
            if (index != 0) {
                TextView menuDivider = new TextView(this.getContext(), null,
                        R.attr.actionbarMenuDividerStyle);
                menuDivider.setLayoutParams(layoutParams);
                menuListBaseLayout.addView(menuDivider);
            }

            // メニューの項目を表示
            final MenuItem menuItem = menuItemList.get(index);
            // The item text is styled through a theme attribute, and its title is copied once when
            // the dialog is built.
            TextView menuItemText = new TextView(this.getContext(), null,
                    R.attr.actionbarMenuItemStyle);
            menuItemText.setText(menuItem.getTitle());
            // maxWidth is actionBarEndPos[0] minus twice the right margin. For example, 1280 with
            // a 16px margin gives 1280 − 32 = 1248px.
            menuItemText.setMaxWidth(maxWidth);
            menuItemText.setLayoutParams(layoutParams);
            // クリックはレイアウト全体で判断する為、falseにする
            menuItemText.setClickable(false);

            // メニュー項目をクリック可能なレイアウトで囲う
            LinearLayout layout = new LinearLayout(this.getContext());
            // The row wraps the non-clickable text and carries the click and the pressed
            // background, so a tap anywhere in the row counts.
            layout.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setClickable(true);
            layout.setBackgroundResource(R.drawable.actionbar_item);
            // Each row's anonymous listener captures its own final menuItem. The listener is
            // optional, but the dialog is dismissed on every tap.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickMenuItem(menuItem); // 選択された項目をリスナに通知
                    }
                    dismiss();
                }
            });
            layout.addView(menuItemText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // メニューを表示
            menuListBaseLayout.addView(layout);
        }
     }

    // オーバーフローメニュー表示位置を設定
    public void setMenuLocation(int[] actionBarEndPos) {

        Resources resources = this.getContext().getResources();
        Window window = this.getWindow();

        // 右上に表示する為の設定
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // With RIGHT gravity, x is an offset from the right edge. The menu therefore sits one
        // right margin in from the edge, at the y given by actionBarEndPos[1].
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.x = resources.getDimensionPixelSize(
                R.dimen.actionbar_menu_right_margin);
        layoutParams.y = actionBarEndPos[1];

        window.setAttributes(layoutParams);
        // Sizing the window to wrap its content after the attributes are set keeps the menu only
        // as large as its rows.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The menu key closes a showing dialog. Together with ActionBarActivity.onKeyDown, which
        // opens the overflow menu, this makes the key toggle the menu.
        if (this.isShowing() && keyCode == KeyEvent.KEYCODE_MENU) {
            // メニューキーでメニューダイアログを閉じる
            this.dismiss();
            result = true;
         } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
