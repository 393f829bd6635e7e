/*
 * Builds and shows a dialog that lists recently sent addresses with a checkbox on each row, and
 * reports the checked ones through a listener when the add button is pressed. show checks its
 * inputs, turns the address list into ListItem rows with getRecentlySentList, and hands that same
 * array to ListAdapter. An address already in alreadyShownList (compared ignoring case) starts
 * checked and disabled; any other starts unchecked and enabled. The adapter's checkbox listeners
 * write each checked state into the shared ListItem objects, and getSelectedAddressList reads them
 * when the positive button fires.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

class RecentlySentListDialog {

    private static final String TAG = "RecentlySentListDialog";

    public interface OnSelectAddressListener {
        public void onSentAddressSelected(ArrayList<String> addressList);
    }

    /**
     * Throws IllegalArgumentException for a null activity or list, and also for an empty list,
     * through getRecentlySentList.
     */
    public static AlertDialog show(Activity activity, List<String> recentlySentList, List<String> alreadyShownList, final OnSelectAddressListener listener) throws IllegalArgumentException, IllegalStateException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        if (recentlySentList == null) {
            throw new IllegalArgumentException("recentlySentList == null");
        }

        // Kept final so the positive-button callback reads the same ListItem objects whose
        // isChecked the adapter's checkboxes update.
        final ListItem[] listItemArray = getRecentlySentList(recentlySentList, alreadyShownList);
        if (listItemArray == null) {
            throw new IllegalStateException("listItemArray == null");
        }

        ListView listView = new ListView(activity);
        ListAdapter adapter = new ListAdapter(activity, listItemArray);
        listView.setAdapter(adapter);

        // A null cancel listener means cancelling only closes the dialog and never calls the
        // OnSelectAddressListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(R.string.str_action_general_selectfromrecentlyused)
            .setView(listView)
            .setNegativeButton(R.string.str_btn_cancel, null)
            .setPositiveButton(R.string.str_btn_add, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onSentAddressSelected(getSelectedAddressList(listItemArray));
                    }
                }
            });

        AlertDialog dialog = builder.create();
        // Touching outside or pressing back also closes the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    /**
     * Each empty address is skipped, and the returned array holds only the non-empty
     * addresses.
     */
    private static ListItem[] getRecentlySentList(List<String> recentlySentList, List<String> alreadyShownList) throws IllegalArgumentException {
        if (recentlySentList == null || recentlySentList.isEmpty()) {
            throw new IllegalArgumentException("recentlySentList == empty");
        }

        // Sized for the whole input, while index counts only the kept entries, so copyOf trims the
        // unused tail; for ["a", "", "b"] the array has 3 slots, index ends at 2, and two items
        // are returned.
        ListItem[] list = new ListItem[recentlySentList.size()];
        int index = 0;
        for (String address : recentlySentList) {
            if (TextUtils.isEmpty(address)) {
                PmoLog.e(TAG, "address == empty");
                continue;
            }
            boolean isExisted = hasMailAddress(address, alreadyShownList); // 表示済みか
            // An address already shown is checked but disabled, so the user can't toggle it and
            // getSelectedAddressList leaves it out because isEnabled is false.
            list[index] = new ListItem(address, isExisted, !isExisted);
            index++;
        }

        return Arrays.copyOf(list, index);
    }

    /**
     * Linear scan with equalsIgnoreCase; a null alreadyShownList matches nothing, so every row
     * then starts unchecked and enabled.
     */
    private static boolean hasMailAddress(String mailAddress, List<String> alreadyShownList) {
        boolean isFound = false;

        if (TextUtils.isEmpty(mailAddress)) {
            throw new IllegalArgumentException("mailAddress == empty");
        }

        if (alreadyShownList != null) {
            for (String address : alreadyShownList) {
                if (mailAddress.equalsIgnoreCase(address)) {
                    isFound = true;
                    break;
                }
            }
        }
        return isFound;
    }

    /**
     * Any exception is caught and logged; a null array yields null, which show passes to the
     * listener as it is.
     */
    private static ArrayList<String> getSelectedAddressList(ListItem[] addressArray) {
        ArrayList<String> addressList = null;
        try {
            if (addressArray == null) {
                throw new IllegalArgumentException("addressArray == null");
            }
            addressList = new ArrayList<String>(addressArray.length);
            for (ListItem item : addressArray) {
                if (item == null) {
                    PmoLog.e(TAG, "item == null");
                    continue;
                }
                // Both flags are needed: rows that were pre-checked as already shown are disabled
                // and so are excluded.
                if (item.isChecked && item.isEnabled) {
                    addressList.add(item.address);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return addressList;
    }

    /**
     * Cached in each row's tag so a recycled row can reuse its views without looking them up
     * again.
     */
    private static class ViewHolder {
        TextView textView;
        CheckBox checkBox;
    }

    public static class ListItem {
        public String address;
        public boolean isChecked = false;
        public boolean isEnabled = true;

        public ListItem(String addressElement, boolean isCheckedElement, boolean isEnabledElement) {
            address   = addressElement;
            isChecked = isCheckedElement;
            isEnabled = isEnabledElement;
        }
    }

    public static class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater; // LayoutInflator
        private ListItem[] mItemList;    // リスト

        /**
         * コンストラクタ
         */
        public ListAdapter(Context context, ListItem[] itemList) {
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
            return mItemList.length;
        }

        @Override
        public ListItem getItem(int position) {
            // An out-of-range position gives null, which getView turns into a logged exception.
            return position < 0 || mItemList.length <= position ? null : mItemList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.recently_sent_item, parent, false);

                    viewHolder = new ViewHolder();
                    viewHolder.textView = (TextView) convertView.findViewById(R.id.txt_mail_address);
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                final ListItem item = getItem(position);
                if (item == null) {
                    throw new IllegalStateException("item == null");
                }

                // The listener is replaced before setChecked, because on a recycled row setChecked
                // fires whatever listener is attached; setting the state first would write this
                // row's value into the item the row showed before.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.isChecked = isChecked;
                    }
                });

                viewHolder.textView.setText(item.address);
                viewHolder.checkBox.setChecked(item.isChecked);
                // Disabled only for addresses found in alreadyShownList.
                viewHolder.checkBox.setEnabled(item.isEnabled);

            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
            return convertView;
        }
    }
}
