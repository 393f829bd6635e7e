/*
 * Builds and shows a two-row, single-choice dialog for standard or full-size uploads and reports
 * the choice as a boolean through OnSelectUploadSizeListener. show marks the current row in the
 * static UPLOAD_SIZE_LIST, ListAdapter draws each ListItem into a recycled row using ViewHolder,
 * and an item click maps the row position to the boolean before dismissing. Cancel, the back key
 * or an outside touch dismiss the dialog without calling the listener.
 */
package com.draratro.pmo.pmoa.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

class UploadSizeDialog {

	private static final String TAG = "UploadSizeDialog";
	
	public interface OnSelectUploadSizeListener {
		void onUploadSizeSelected(boolean isOriginalUploadEnabled);
	}
	
	/**
	 * Order is significant: index 0 is standard size and index 1 is full size, and both show and
	 * the click handler depend on it. The array is static and shared, so every call to show
	 * overwrites its isChecked flags.
	 */
	private static final ListItem[] UPLOAD_SIZE_LIST = new ListItem[] {
		new ListItem(R.string.str_option_upload_standardsize, R.string.str_note_setting_manualuploadstandard),
		new ListItem(R.string.str_option_upload_fullsize, R.string.str_note_setting_manualuploadfullsize),
	};
	
	public static AlertDialog show(Activity activity, boolean isOriginalUploadEnabled, 
			final OnSelectUploadSizeListener listener) throws IllegalArgumentException {
		if (activity == null) {
			throw new IllegalArgumentException("activity == null");
		}
		if (listener == null) {
			throw new IllegalArgumentException("listener == null");
		}
		
		// For example, isOriginalUploadEnabled=true leaves row 0 unchecked and row 1 checked, so
		// the full-size radio button appears selected.
		UPLOAD_SIZE_LIST[0].isChecked = !isOriginalUploadEnabled;
		UPLOAD_SIZE_LIST[1].isChecked = isOriginalUploadEnabled;
		
		final ListView listView = new ListView(activity);
		final ListAdapter adapter = new ListAdapter(activity, UPLOAD_SIZE_LIST);
		listView.setAdapter(adapter);
		
        // The negative button has a null listener, so it only dismisses and the caller is never
        // told.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.str_option_upload_photoconversion)
				.setView(listView)
				.setNegativeButton(R.string.str_btn_cancel, null);
		final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
		
		// The radio buttons are display only; a selection happens only through this row click, and
		// it closes the dialog.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null && position >= 0 && position < UPLOAD_SIZE_LIST.length) {
					// Position 1 maps to true (full size) and position 0 maps to false (standard).
					boolean isOriginalUploadEnabled = (position == 1);
					listener.onUploadSizeSelected(isOriginalUploadEnabled);
				}
				// Dismissal happens even for an out-of-range position, in which case the listener
				// is not called.
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Stored as the row view's tag, so a recycled row reuses its subviews without calling
	 * findViewById again.
	 */
	private static class ViewHolder {
		TextView headTextView;
		TextView descTextView;
		RadioButton radioButton;
	}
	
	public static class ListItem {
		public int headResId;
		public int descResId;
		public boolean isChecked = false;
		
		public ListItem(int headResId, int descResId) {
			this.headResId = headResId;
			this.descResId = descResId;
		}
	}
	
	public static class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ListItem[] mItemList;
		
		public ListAdapter(Context context, ListItem[] itemList) {
			if (context == null) {
				throw new IllegalArgumentException("context == null");
			}
			if (itemList == null) {
				throw new IllegalArgumentException("itemList == null");
			}
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItemList = itemList;
		}
		
		@Override
		public int getCount() {
			return mItemList.length;
		}

		@Override
		public ListItem getItem(int position) {
			// Out-of-range positions give null rather than throwing; getView turns that null into
			// a logged error.
			return (position < 0 || mItemList.length <= position) ? null : mItemList[position];
		}

		@Override
		public long getItemId(int position) {
			// Each row's id is its position, which matches the indexes used by the click handler.
			return position;
		}

		@Override
		public View getView(int position, View convert, ViewGroup parent) {
			try {
				final ViewHolder viewHolder;
				// Inflates and tags a row only when none is given for reuse; otherwise the
				// existing ViewHolder is read back from the tag.
				if (convert == null) {
					convert = mInflater.inflate(R.layout.settings_manual_upload_size_item, parent, false);
	
					viewHolder = new ViewHolder();
					viewHolder.headTextView = (TextView)convert.findViewById(R.id.upload_size_header);
					viewHolder.descTextView = (TextView)convert.findViewById(R.id.upload_size_description);
					viewHolder.radioButton = (RadioButton)convert.findViewById(R.id.upload_size_radio);
					convert.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder)convert.getTag();
				}
	
				final ListItem item = this.getItem(position);
				if (item == null) {
					throw new IllegalStateException("item == null");
				}
				
				viewHolder.headTextView.setText(item.headResId);
				viewHolder.descTextView.setText(item.descResId);
				// Sets the check state from the shared item on every bind, so a recycled row never
				// keeps the radio state of another position.
				viewHolder.radioButton.setChecked(item.isChecked);
			} catch (Exception e) {
				// Errors are logged and the row view is still returned, possibly without its texts
				// set.
				PmoLog.e(TAG, e);
			}
			
			return convert;
		}
	}
}
