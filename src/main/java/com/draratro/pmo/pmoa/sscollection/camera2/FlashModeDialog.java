/*
 * Shows a flash-mode picker: an AlertDialog holding a ListView of rows with icon, label and radio
 * button, limited to whichever of auto, on and off the camera supports. FLASH_MODE_LIST and
 * FLASH_MODE_VALUE are parallel arrays, and getFlashModeList and getFlashModeValue filter both
 * with the same loop, so position i in the shown list and in the value array name the same mode.
 * show marks the row for defaultValue. A row tap hands the matching Camera.Parameters flash value
 * to OnSelectFlashModeListener and dismisses the dialog. The rows are the shared static ListItem
 * objects, whose isChecked flags each show call rewrites.
 */
package com.draratro.pmo.pmoa.sscollection.camera2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

class FlashModeDialog {

    private static final String TAG = "FlashModeDialog";

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView imageView;
        TextView textView;
        RadioButton radioButton;
    }

    public static class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Items in display order. The array is held, not copied, so later isChecked changes appear
         * on the next getView.
         */
        private ListItem[] mItmeList;

        public ListAdapter(Context context, ListItem[] itemList) {
            if (context == null) {
                throw new IllegalArgumentException("context == null");
            }
            if (itemList == null) {
                throw new IllegalArgumentException("itemList == null");
            }
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItmeList = itemList;
        }

        @Override
        public int getCount() {
            return mItmeList.length;
        }

        @Override
        public ListItem getItem(int position) {
            // Out-of-range positions give null instead of an ArrayIndexOutOfBoundsException;
            // getView turns that null into a logged error.
            return position < 0 || mItmeList.length <= position ? null : mItmeList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ss_collection_camera_flash_item, parent, false);
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.ss_camera_flash_icon);
                    holder.textView = (TextView) convertView.findViewById(R.id.ss_camera_flash_text);
                    holder.radioButton = (RadioButton) convertView.findViewById(R.id.ss_camera_flash_radio);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                ListItem item = getItem(position);
                if (item == null) {
                    throw new IllegalStateException("item == null");
                }

                holder.imageView.setImageResource(item.iconResId);
                holder.textView.setText(item.textResId);
                holder.radioButton.setChecked(item.isChecked);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }

            return convertView;
        }
    }

    public static class ListItem {
        public int textResId;
        public int iconResId;
        /**
         * Read by getView when a row is drawn. show resets every offered item to false and sets
         * only the default row to true.
         */
        public boolean isChecked = false;

        public ListItem(int textResId, int iconResId) {
            this.textResId = textResId;
            this.iconResId = iconResId;
        }
    }

    public interface OnSelectFlashModeListener {
        void onFlashModeSelected(String value);
    }

    /**
     * Index-aligned with FLASH_MODE_VALUE: entry i is the label and icon for FLASH_MODE_VALUE[i],
     * in the order auto, on, off.
     */
    private static final ListItem[] FLASH_MODE_LIST = {
            new ListItem(R.string.str_option_camera_flashauto, R.drawable.img_camera_flashauto),
            new ListItem(R.string.str_option_camera_flashon, R.drawable.img_camera_flashon),
            new ListItem(R.string.str_option_camera_flashoff, R.drawable.img_camera_flashoff) };

    private static final String[] FLASH_MODE_VALUE = { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_OFF };

    /**
     * Builds the dialog, shows it and returns it. It throws IllegalArgumentException for a null
     * activity, listener or dismiss listener, an empty defaultValue, a null or empty supported
     * list, or a defaultValue not among the offered modes. The dismiss listener runs on every
     * close: a row tap, Cancel, the back key or a touch outside.
     */
    static public AlertDialog show(final Activity activity, final String defaultValue, final ArrayList<String> supportedFlashModeList,
            final OnSelectFlashModeListener listener, final DialogInterface.OnDismissListener dissmissListener)
            throws IllegalArgumentException {

        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        if (TextUtils.isEmpty(defaultValue)) {
            throw new IllegalArgumentException("defaultValue == empty");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        if (dissmissListener == null) {
            throw new IllegalArgumentException("dissmissListener == null");
        }

        // get item list
        final ListItem[] flashModeList = getFlashModeList(supportedFlashModeList);
        // get value list
        final String[] flashModeValue = getFlashModeValue(supportedFlashModeList);

        // Finds the row whose value equals defaultValue while clearing flags left on the shared
        // items by an earlier call. Example: supported [off, auto] gives rows auto, off and values
        // [auto, off], and defaultValue off yields checkedIndex 1.
        int checkedIndex = -1;
        for (int i = 0; i < flashModeList.length; i++) {
            String value = flashModeValue[i];
            if (defaultValue.equals(value)) {
                checkedIndex = i;
            }
            flashModeList[i].isChecked = false;
        }

        if (checkedIndex == -1) {
            throw new IllegalArgumentException("illegal defaultValue: " + defaultValue);
        }

        ListView listView = new ListView(activity);
        ListAdapter adapter = new ListAdapter(activity, flashModeList);
        listView.setAdapter(adapter);

        // Set after the adapter is attached but before the dialog is shown, so the first getView
        // already sees the mark.
        flashModeList[checkedIndex].isChecked = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_option_camera_flash)
                .setView(listView)
                .setNegativeButton(R.string.str_btn_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(dissmissListener);
        dialog.show();

        // A tap reports flashModeValue[position], which matches the tapped row because both arrays
        // come from the same filter. It then dismisses, which also fires the dismiss listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null && (0 <= position && position < flashModeValue.length)) {
                    listener.onFlashModeSelected(flashModeValue[position]);
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Returns the ListItems for the supported modes in auto, on, off order, whatever order
     * supportedList has. The array gets one slot per entry of supportedList.
     */
    static private ListItem[] getFlashModeList(ArrayList<String> supportedList) throws IllegalArgumentException {
        if (supportedList == null || supportedList.isEmpty()) {
            throw new IllegalArgumentException("supportedList == empty");
        }
        ListItem[] result = new ListItem[supportedList.size()];
        for (int i = 0, count = 0; i < FLASH_MODE_VALUE.length; i++) {
            if (supportedList.contains(FLASH_MODE_VALUE[i])) {
                result[count++] = FLASH_MODE_LIST[i];
            }
        }
        return result;
    }

    /**
     * Same filter as getFlashModeList over the same constants, so its result lines up index by
     * index with that list.
     */
    static private String[] getFlashModeValue(ArrayList<String> supportedList) throws IllegalArgumentException {
        if (supportedList == null || supportedList.isEmpty()) {
            throw new IllegalArgumentException("supportedList == empty");
        }
        String[] result = new String[supportedList.size()];
        for (int i = 0, count = 0; i < FLASH_MODE_VALUE.length; i++) {
            if (supportedList.contains(FLASH_MODE_VALUE[i])) {
                result[count++] = FLASH_MODE_VALUE[i];
            }
        }
        return result;
    }
}
