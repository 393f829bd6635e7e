/*
 * Shows a non-cancelable list dialog of photo sources for one of the CommonActionId actions, and
 * reports the chosen source through OnClickMenuListener. show() looks up the title and the ordered
 * label list for the action in the static tables. getMenuList() turns those labels into
 * MenuListItem rows, dropping the camera row on devices without a camera and choosing black or
 * white icons, and MenuListAdapter displays the rows. When a row is tapped, getSelectedSourceId()
 * maps the tap position back through the same label table to a number from MENU_TO_VIEW_ID. The
 * listener receives that number and then the dialog closes; one instance keeps at most one live
 * dialog in mDialog.
 */
package com.draratro.pmo.pmoa.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * 「フォトの追加」のメニューダイアログを表示します。
 */
public class AddPhotoDialog {

    // ---------------------------------------------------------------------------------------------
    // private static variables
    // ---------------------------------------------------------------------------------------------

    private static final String TAG = AddPhotoDialog.class.getSimpleName();

    /**
     * Title string for each action. An action missing here reads as 0 from SparseIntArray.get, and
     * show() then leaves the dialog untitled.
     */
    private static final SparseIntArray ACTION_TO_TITLE = new SparseIntArray() {
        {
            put(CommonActionId.ACTION_ID_UPLOAD_ITEMS, R.string.str_action_upload_upload);
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_NEW_ALBUM, R.string.str_action_mylists_create);
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_NEW_ALBUM_WITH_NO_ALBUM, R.string.str_action_mylists_create);
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_EXISTING_ALBUM, R.string.str_action_mylists_add);
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_EXISTING_SS_COLLECTION, R.string.str_action_ss_add);
        }
    };

    /**
     * Ordered row labels for each action. This order is the on-screen order and is also what
     * getSelectedSourceId() indexes by tap position. The camera label must therefore stay last in
     * every list: getMenuList() may drop it, and only a trailing drop keeps the remaining
     * positions aligned with this array.
     */
    private static final SparseArray<int[]> ACTION_TO_MENU_LIST = new SparseArray<int[]>() {
        {
            put(CommonActionId.ACTION_ID_UPLOAD_ITEMS, new int[]{
                            R.string.str_menu_from_phone,
                            R.string.str_menu_take_photo
            });
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_NEW_ALBUM, new int[]{
                            R.string.str_menu_from_all,
                            R.string.str_menu_from_my_collection,
                            R.string.str_menu_from_phone,
                            R.string.str_menu_take_photo
            });
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_NEW_ALBUM_WITH_NO_ALBUM, new int[]{
                            R.string.str_menu_from_all,
                            R.string.str_menu_from_phone,
                            R.string.str_menu_take_photo
            });
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_EXISTING_ALBUM, new int[]{
                            R.string.str_menu_from_all,
                            R.string.str_menu_from_my_collection,
                            R.string.str_menu_from_phone,
                            R.string.str_menu_take_photo
            });
            put(CommonActionId.ACTION_ID_ADD_ITEMS_TO_EXISTING_SS_COLLECTION, new int[]{
                            R.string.str_menu_from_all,
                            R.string.str_menu_from_my_collection,
                            R.string.str_menu_from_phone,
                            R.string.str_menu_take_photo
            });
        }
    };

    /**
     * Icons used only for the SS collection action, whose rows are drawn with black text.
     */
    private static final SparseIntArray MENU_TO_BLACK_ICON = new SparseIntArray() {
        {
            put(R.string.str_menu_from_all, R.drawable.img_icon_pmo_black);
            put(R.string.str_menu_from_my_collection, R.drawable.img_icon_pmo_black);
            put(R.string.str_menu_from_phone, R.drawable.img_icon_local_photo_black);
            put(R.string.str_menu_take_photo, R.drawable.img_icon_camera_black);
        }
    };

    /**
     * Icons for every other action, paired with white text.
     */
    private static final SparseIntArray MENU_TO_WHITE_ICON = new SparseIntArray() {
        {
            put(R.string.str_menu_from_all, R.drawable.img_icon_pmo_white);
            put(R.string.str_menu_from_my_collection, R.drawable.img_icon_pmo_white);
            put(R.string.str_menu_from_phone, R.drawable.img_icon_local_photo_white);
            put(R.string.str_menu_take_photo, R.drawable.img_icon_camera_white);
        }
    };

    /**
     * Number handed to onMenuItemClick for each label; a label missing here would yield 0.
     */
    private static final SparseIntArray MENU_TO_VIEW_ID = new SparseIntArray() {
        {
            put(R.string.str_menu_from_all, 4);
            put(R.string.str_menu_from_my_collection, 5);
            put(R.string.str_menu_from_phone, 3);
            put(R.string.str_menu_take_photo, 1);
        }
    };

    // ---------------------------------------------------------------------------------------------
    // private variables
    // ---------------------------------------------------------------------------------------------

    private AlertDialog mDialog;

    // ---------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------

    public interface OnClickMenuListener {
        /**
         * Receives the MENU_TO_VIEW_ID value of the tapped row, or 0 if the position could not be
         * resolved; the dialog is dismissed right after this returns.
         */
        void onMenuItemClick(int resId);

        /**
         * Called before the Cancel button dismisses the dialog.
         */
        void onCancelButtonClick();
    }

    /**
     * An actionId with no entry in ACTION_TO_MENU_LIST, such as ACTION_ID_UNKNOWN, makes
     * getMenuList() throw IllegalStateException out of this method.
     */
    public void show(@NonNull Activity context, final int actionId, @NonNull final OnClickMenuListener listener) {
        // A second call while the dialog is up is ignored, so the earlier action and listener stay
        // in effect.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        int titleId = ACTION_TO_TITLE.get(actionId);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        ListView listView = new ListView(context);
        ArrayList<MenuListItem> menuList = getMenuList(context, actionId);
        MenuListAdapter listAdapter = new MenuListAdapter(context, menuList);
        listView.setAdapter(listAdapter);

        builder.setView(listView);
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancelButtonClick();
                dialog.dismiss();
            }
        });

        mDialog = builder.create();
        // Outside touches and Back do not close the dialog; only the Cancel button, a row tap or
        // dismiss() do.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();

        // The row listener captures actionId rather than the built row list, so the tapped
        // position is resolved against the full label table.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int selectedId = getSelectedSourceId(actionId, position);
                listener.onMenuItemClick(selectedId);
                dismiss();
            }
        });
    }

    /**
     * Does nothing when no dialog was ever created or it is already hidden.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isVisible() {
        if (mDialog != null && mDialog.isShowing()) {
            return true;
        }

        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // private static methods
    // ---------------------------------------------------------------------------------------------

    private static ArrayList<MenuListItem> getMenuList(@NonNull Context context, final int actionId) throws IllegalStateException {
        // An unknown action ID is treated as a programming error rather than producing an empty
        // menu.
        int[] labelResIdList = ACTION_TO_MENU_LIST.get(actionId);
        if (labelResIdList == null) {
            throw new IllegalStateException("labelResIdList == null");
        }

        ArrayList<MenuListItem> menuList = new ArrayList<>(labelResIdList.length);

        for (final int labelResId : labelResIdList) {
            // The camera row is skipped on devices without a camera; for ACTION_ID_UPLOAD_ITEMS
            // this leaves only the phone row.
            if (labelResId == R.string.str_menu_take_photo) {
                if (!DeviceUtil.hasCamera(context)) {
                    continue;
                }
            }

            final int textColor;
            final int iconResId;
            // Only the SS collection action uses black text and icons; every other action gets
            // white.
            if (actionId == CommonActionId.ACTION_ID_ADD_ITEMS_TO_EXISTING_SS_COLLECTION) {
                textColor = Color.BLACK;
                iconResId = MENU_TO_BLACK_ICON.get(labelResId);
            } else {
                textColor = Color.WHITE;
                iconResId = MENU_TO_WHITE_ICON.get(labelResId);
            }

            MenuListItem item = new MenuListItem(iconResId, labelResId, textColor);
            menuList.add(item);
        }

        return menuList;
    }

    private static int getSelectedSourceId(final int actionId, final int position) {
        // Stays 0 when the position cannot be resolved, and 0 is then passed to the listener.
        int selectedSourceId = 0;
        int[] menuResIdList = ACTION_TO_MENU_LIST.get(actionId);

        if (menuResIdList == null) {
            PmoLog.e(TAG, "menuResIdList == null");
        } else if (position < 0 || menuResIdList.length < position) {
            PmoLog.e(TAG, "invalid index: " + position);
        } else {
            // Example: for ACTION_ID_ADD_ITEMS_TO_NEW_ALBUM, position 2 is str_menu_from_phone,
            // which maps to 3.
            selectedSourceId = MENU_TO_VIEW_ID.get(menuResIdList[position]);
        }

        return selectedSourceId;
    }

    // ---------------------------------------------------------------------------------------------
    // public class
    // ---------------------------------------------------------------------------------------------

    public static class MenuListItem {
        /**
         * Drawable resource shown as the row icon.
         */
        public int iconResId;
        public int textResId;
        public int textColor;

        public MenuListItem(int iconResId, int textId, int textColor) {
            this.iconResId = iconResId;
            this.textResId = textId;
            this.textColor = textColor;
        }
    }

    /**
     * Adapter over the rows built by getMenuList(); it keeps the caller's list reference rather
     * than a copy of it.
     */
    public static class MenuListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<MenuListItem> mItemList;

        /**
         * Rejects a null context or list up front, so getCount() and getView() can rely on both
         * being present.
         */
        public MenuListAdapter(Context context, ArrayList<MenuListItem> itemList) throws IllegalArgumentException {
            if (context == null) {
                throw new IllegalArgumentException("context == null");
            }

            if (itemList == null) {
                throw new IllegalArgumentException("itemList == null");
            }

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = itemList;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public MenuListItem getItem(int position) {
            // An out-of-range position returns null instead of throwing.
            if (position < 0 || mItemList.size() <= position) {
                return null;
            }

            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row ID, since rows carry no identity of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.add_photo_list_item, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MenuListItem item = getItem(position);
            if (item == null) {
                PmoLog.e(TAG, "item == null");
                convertView = null;
            } else {
                holder.imageView.setImageResource(item.iconResId);
                holder.textView.setText(item.textResId);
                holder.textView.setTextColor(item.textColor);
            }

            return convertView;
        }

        private static class ViewHolder {
            ImageView imageView;
            TextView textView;
        }

    }

}
