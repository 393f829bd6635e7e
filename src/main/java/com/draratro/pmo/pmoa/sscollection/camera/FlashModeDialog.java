/*
 * Builds and shows a dialog for picking the camera flash mode, where each row shows an icon, a
 * label and a radio button through a custom adapter. show filters the fixed auto/on/off table down
 * to the modes the caller reports as supported, keeping table order. It then marks the row that
 * matches the default value, and when a row is tapped it passes that row's mode string to the
 * listener and dismisses the dialog. The row objects are static and shared between calls, so show
 * clears the checked flag of each listed row before setting the new one.
 */
package com.draratro.pmo.pmoa.sscollection.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * フラッシュモード設定ダイアログ.
 */
class FlashModeDialog {

	/** ログ用タグ */
	private static final String TAG = FlashModeDialog.class.getSimpleName();

	/**
	 * Display rows paired by index with FLASH_MODE_VALUE. Both arrays must keep the same length
	 * and order, because getFlashModeList and getFlashModeValue walk them with a single index.
	 */
	private static final ListItem[] FLASH_MODE_LIST = new ListItem[] { 
		new ListItem(R.string.str_option_camera_flashauto, R.drawable.img_camera_flashauto), 
		new ListItem(R.string.str_option_camera_flashon, R.drawable.img_camera_flashon), 
		new ListItem(R.string.str_option_camera_flashoff, R.drawable.img_camera_flashoff), };

	/**
	 * Mode strings handed to the listener; entry i names the same mode as FLASH_MODE_LIST[i].
	 */
	private static final String[] FLASH_MODE_VALUE = new String[] { "auto", "on",
			"off", };

	/**
	 * フラッシュモード設定ダイアログが選択された時のリスナー.
	 */
	public interface OnSelectFlashModeListener {

		/**
		 * フラッシュモードが選択された時に呼ばれます.
		 * @param flashMode Flash Mode
		 */
		void onFlashModeSelected(String flashMode);
	}

	/**
	 * フラッシュモードリストアイテムの情報を格納するクラス.
	 */
	public static class ListItem {

		/** data text resource ID  */
		public int textResId;

		/** icon image resource ID  */
		public int iconResId;

		/** checked status  */
		public boolean isChecked = false;

		/**
		 * constructor.
		 * @param dataTextResId 
		 * @param iconResId 
		 */
		public ListItem(int dataTextResId, int iconResId) {
			this.textResId = dataTextResId;
			this.iconResId = iconResId;
		}
	}

	/**
	 * フラッシュモードリストの受け渡しに使用するリストアダプタークラス.
	 */
	public static class ListAdapter extends BaseAdapter {

		/** LayoutInflater */
		private LayoutInflater mInflater = null;

		/** data items  */
		private ListItem[] mItmeList = null;

		/** ViewHolder  */
		private static class ViewHolder {
			/**
			 * Child views cached per row, so a recycled row skips the findViewById lookups.
			 */
			ImageView imageView;
			TextView textView;
			RadioButton radioButton;
		}

		/**
		 * constructor.
		 * @param context Context
		 * @param itemList リストデータ
		 * @throws IllegalArgumentException
		 */
		public ListAdapter(Context context, ListItem[] itemList) {

			// Both arguments are checked up front, so getCount and getView can use the inflater
			// and the array without null checks.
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
			// An out-of-range position yields null rather than an exception; getView treats that
			// null as an error for the row.
			if (position < 0 || mItmeList.length <= position) {
				return null;
			}
			return mItmeList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Any failure while binding is logged and the current view is still returned, so one
			// bad row does not throw out of the list.
			try {
				ViewHolder holder;
				// A fresh row is inflated and its holder stored in the view tag; a recycled view
				// gets its holder back from that tag.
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
				// The radio button only mirrors isChecked as set in show; a tap closes the dialog
				// rather than toggling it.
				holder.radioButton.setChecked(item.isChecked);

			} catch (Exception e) {
				PmoLog.e(TAG, e);
			}

			return convertView;
		}
	}

	/**
	 * フラッシュモード設定ダイアログを作成/表示します.
	 * @param activity 
	 * @param defaultValue 初期値となるフラッシュモード値
	 * @param listener リスナーとなる OnSelectFlashModeListener
	 * @param dissmissListener リスナーとなる DialogInterface.OnDismissListener
	 * @return AlertDialog
	 * @throws IllegalArgumentException
	 */
	public static AlertDialog show(Activity activity, String defaultValue, final ArrayList<String> supportedFlashModeList,
			final OnSelectFlashModeListener listener, DialogInterface.OnDismissListener dissmissListener) throws IllegalArgumentException {

		if (activity == null) {
			throw new IllegalArgumentException("activity == null");
		}

		// An empty default could never match a mode string, so it is rejected before any list is
		// built.
		if (TextUtils.isEmpty(defaultValue)) {
			throw new IllegalArgumentException("defaultValue == empty");
		}

		if (listener == null) {
			throw new IllegalArgumentException("listener == null");
		}

		if (dissmissListener == null) {
			throw new IllegalArgumentException("dissmissListener == null");
		}

		// List作成
		final ListItem[] flashModeList = getFlashModeList(supportedFlashModeList);
		// Both arrays come from the same filter over the same table, so index i in one matches
		// index i in the other. For example, a supported list of ["off","auto"] gives rows auto,
		// off and values "auto","off", in table order rather than the caller's order.
		final String[] flashModeValue = getFlashModeValue(supportedFlashModeList);

		// defaultValueからcheckedの位置を算出
		int checkedPosition = -1;
		// The loop finds the position of defaultValue and clears any check left on the shared rows
		// by an earlier call. With the example above and a default of "off", checkedPosition
		// becomes 1.
		for (int i = 0; i < flashModeList.length; i++) {
			String data = flashModeValue[i];
			if (defaultValue.equals(data)) {
				checkedPosition = i;
			}
			flashModeList[i].isChecked = false;
		}

		// A default that is not among the supported modes throws before any view is created.
		if (checkedPosition == -1) {
			throw new IllegalArgumentException("illegal defaultValue: " + defaultValue);
		}

		// ListViewを動的に生成
		ListView listView = new ListView(activity);

		final ListAdapter listAdapter = new ListAdapter(activity, flashModeList);
		listView.setAdapter(listAdapter);

		// The flag is set before the dialog is shown, so the first drawing of the list already
		// shows the right radio button.
		flashModeList[checkedPosition].isChecked = true;

		// create alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(R.string.str_option_camera_flash)
			.setView(listView)
			.setNegativeButton(R.string.str_btn_cancel, null);

		final AlertDialog dialog = builder.create();
		// A tap outside the dialog or the back key cancels it, and the dismiss listener still
		// runs.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		// The dismiss listener runs on every way the dialog closes: a selection, Cancel, back, or
		// a tap outside.
		dialog.setOnDismissListener(dissmissListener);
		dialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position indexes flashModeValue, so the listener gets the mode string of the
				// tapped row.
				if (listener != null && 0 <= position && position < flashModeValue.length) {
					String value = flashModeValue[position];
					listener.onFlashModeSelected(value);
				}
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/** フラッシュモードの選択肢リストの取得 */
	private static ListItem[] getFlashModeList(ArrayList<String> supportedFlashModeList) throws IllegalArgumentException {

		// A null or empty supported list is rejected here; getFlashModeValue repeats the same
		// check.
		if (supportedFlashModeList == null || supportedFlashModeList.isEmpty()) {
			throw new IllegalArgumentException("supportedList == empty");
		}

		// The array is sized to the caller's list, and slots are filled in table order as matches
		// are found.
		ListItem[] list = new ListItem[supportedFlashModeList.size()];
		int listIdx = 0;

		for (int i = 0; i < FLASH_MODE_VALUE.length; i++) {
			if (supportedFlashModeList.contains(FLASH_MODE_VALUE[i])) {
				list[listIdx++] = FLASH_MODE_LIST[i];
			}
		}

		return list;
	}

	/** フラッシュモードの選択肢値リストの取得 */
	private static String[] getFlashModeValue(ArrayList<String> supportedFlashModeValue) throws IllegalArgumentException {

		if (supportedFlashModeValue == null || supportedFlashModeValue.isEmpty()) {
			throw new IllegalArgumentException("supportedList == empty");
		}

		String[] valueArray = new String[supportedFlashModeValue.size()];
		int valueArrayIdx = 0;

		for (int i = 0; i < FLASH_MODE_VALUE.length; i++) {
			if (supportedFlashModeValue.contains(FLASH_MODE_VALUE[i])) {
				valueArray[valueArrayIdx++] = FLASH_MODE_VALUE[i];
			}
		}

		return valueArray;
	}
}
