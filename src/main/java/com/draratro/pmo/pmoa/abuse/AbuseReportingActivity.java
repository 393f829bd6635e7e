/*
 * Lets the user report content for abuse: each of five reason checkboxes, when ticked, shows a
 * detail label and a text field, and the report button is enabled while any reason is ticked.
 * Exactly one of two intent extras, a friends album id or a group collection id, names what is
 * reported; otherwise onCreate finishes the screen. Each reason's three views are kept in
 * AbuseViewData entries, in AbuseReasonIndex order. Submitting sends every reason's detail text,
 * or null for an unticked one, through the WebRequestManager. The response callback shows a toast
 * and closes the screen, and checkbox states, texts and ids are saved and restored across
 * recreation.
 */
package com.draratro.pmo.pmoa.abuse;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.pmolib.api.context.ReportAbuseContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.ReportAbuseListener;
import com.draratro.pmo.pmoa.pmolib.api.result.ReportAbuseResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AbuseReportingActivity extends ActionBarActivity
	implements ReportAbuseListener {

	/**
	 * Extra carrying the friends album id; it must not be sent together with the group extra.
	 */
	public static final String INTENT_KEY_FROM_FRIENDS_COLLECTION_TO_ABUSE
		= "INTENT_KEY_FROM_FRIENDS_COLLECTION_TO_ABUSE";
	public static final String INTENT_KEY_FROM_GROUP_COLLECTION_TO_ABUSE
		= "INTENT_KEY_FROM_GROUP_COLLECTION_TO_ABUSE";

	/**
	 * The checkbox, detail label and detail input of one reason, looked up by the same index in
	 * the three resource id arrays.
	 */
	private static class AbuseViewData {
		private static final String TAG = AbuseViewData.class.getSimpleName();
		private CheckBox mAbuseCheckBox;
		private TextView mReasonTextView;
		private EditText mDetailEditText;
	}

	private static final String TAG = AbuseReportingActivity.class.getSimpleName();
	private static final String SAVED_INSTANCE_STATE_ABUSE_REASON_LIST = "SAVED_INSTANCE_STATE_ABUSE_REASON_LIST";
	private static final String SAVED_INSTANCE_STATE_ABUSE_ALBUM_ID = "SAVED_INSTANCE_STATE_ABUSE_ALBUM_ID";
	private static final String SAVED_INSTANCE_STATE_ABUSE_SS_COLLECTION_ID = "SAVED_INSTANCE_STATE_ABUSE_SS_COLLECTION_ID";
	private static final String SAVED_INSTANCE_STATE_ABUSE_CHECKED_LIST = "SAVED_INSTANCE_STATE_ABUSE_CHECKED_LIST";

	private String mFriendsAlbumId;
	private String mSsCollectionId;
	private Button mReportingButton;
	private ArrayList<AbuseViewData> mAbuseViewDataList;
	private Resources mResource;

	public AbuseReportingActivity() {
		super(null);
	}

	/**
	 * The order of the reasons; each index picks the matching entry in the three resource id
	 * arrays and in mAbuseViewDataList, so all of them must keep this order and length.
	 */
	enum AbuseReasonIndex {
		NUDITY(0), HATE(1), VIOLENT(2), COPYRIGHT(3), OTHER(4);

		private int mIndex;

		AbuseReasonIndex(int index) {
			mIndex = index;
		}
		private int getIndex() { return mIndex; }
	}

	/**
	 * One id per reason in enum order, as are the two arrays below; onCreate reads index 0 to 4 of
	 * each.
	 */
	private static final int[] RES_ID_ABUSE_CHECK_BOX = {
			R.id.checkbox_abuse_nudity
			, R.id.checkbox_abuse_hate
			, R.id.checkbox_abuse_violent
			, R.id.checkbox_abuse_copyright
			, R.id.checkbox_abuse_other
	};

	private static final int[] RES_ID_ABUSE_DETAIL_TEXT_VIEW = {
			R.id.textview_abuse_nudity_detail
			, R.id.textview_abuse_hate_detail
			, R.id.textview_abuse_violent_detail
			, R.id.textview_abuse_copyright_detail
			, R.id.textview_abuse_other_detail
	};

	private static final int[] RES_ID_ABUSE_EDIT_TEXT = {
			R.id.edittext_abuse_nudity
			, R.id.edittext_abuse_hate
			, R.id.edittext_abuse_violent
			, R.id.edittext_abuse_copyright
			, R.id.edittext_abuse_other
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup, such as a missing intent or view, is logged and the screen
		// closes.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_abuse_reporting);

			mResource = getResources();
			if (mResource == null) {
				throw new IllegalArgumentException("mResource == null");
			}
			setActionBar();

			Intent intent = getIntent();
			if (intent == null) {
				throw new IllegalArgumentException("intent == null");
			}
			// Clears the stored intent once it is read; the ids live on in the fields below.
			setIntent(null);

			mFriendsAlbumId = intent.getStringExtra(INTENT_KEY_FROM_FRIENDS_COLLECTION_TO_ABUSE);
			mSsCollectionId = intent.getStringExtra(INTENT_KEY_FROM_GROUP_COLLECTION_TO_ABUSE);
			// Needs exactly one id: with neither extra both sides are true, and with both set both
			// are false, and either case throws and closes the screen.
			if (TextUtils.isEmpty(mFriendsAlbumId) == TextUtils.isEmpty(mSsCollectionId)) {
				throw new IllegalStateException("!TextUtils.isEmpty(mFriendsAlbumId) == !TextUtils.isEmpty(mSsCollectionId)");
			}

			mAbuseViewDataList = new ArrayList<AbuseViewData>();

			// One entry per reason in enum order, so a list index equals the AbuseReasonIndex
			// index.
			for (int index = 0; index < AbuseReasonIndex.values().length; index++) {
				final AbuseViewData data = new AbuseViewData();

				data.mAbuseCheckBox =  (CheckBox)findViewById(RES_ID_ABUSE_CHECK_BOX[index]);
				data.mReasonTextView = (TextView) findViewById(RES_ID_ABUSE_DETAIL_TEXT_VIEW[index]);
				data.mDetailEditText = (EditText) findViewById(RES_ID_ABUSE_EDIT_TEXT[index]);

				// A missing view for any reason stops setup.
				if (data.mAbuseCheckBox == null) {
					throw new IllegalStateException("data.mAbuseCheckBox == null, index = " + index);
				} else if (data.mReasonTextView == null) {
					throw new IllegalStateException("data.mReasonTextView == null, index = " + index);
				} else if (data.mDetailEditText == null) {
					throw new IllegalStateException("data.mDetailEditText == null , index =" + index);
				}

				// A checkbox's click listener runs after the box has changed, so the detail views
				// follow the new state and the button is checked again.
				data.mAbuseCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleAbuseReasonState(data);
						updateReportingButtonState();
					}
				});
				mAbuseViewDataList.add(data);
			}

			mReportingButton = (Button) findViewById(R.id.abuse_submission);
			mReportingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postReportAbuse();
				}
			});
			// Stays disabled until some reason is ticked.
			mReportingButton.setEnabled(false);

			Button cancelBtn = (Button) findViewById(R.id.abuse_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			PmoLog.e(TAG, e);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Requires that onCreate built all five entries.
		if (mAbuseViewDataList == null) {
			throw new IllegalStateException("mAbuseViewDataList == null");
		} else if (mAbuseViewDataList.size() != AbuseReasonIndex.values().length) {
			throw new IllegalStateException("mAbuseViewDataList.size = " + mAbuseViewDataList.size());
		}
		// Two parallel lists in enum order: the reason texts, null for unticked reasons, and the
		// checked flags.
		ArrayList<String> abuseReasonList = new ArrayList<String>();
		ArrayList<Boolean> abuseCheckedList = new ArrayList<Boolean>();
		for (int index = 0; index < AbuseReasonIndex.values().length; index++) {
			abuseReasonList.add(getAbuseReasonStr(mAbuseViewDataList.get(index)));
			abuseCheckedList.add(mAbuseViewDataList.get(index).mAbuseCheckBox.isChecked());
		}
		outState.putStringArrayList(SAVED_INSTANCE_STATE_ABUSE_REASON_LIST, abuseReasonList);
		// Stored as Serializable because Bundle has no put method for a list of Booleans.
		outState.putSerializable(SAVED_INSTANCE_STATE_ABUSE_CHECKED_LIST, abuseCheckedList);
		outState.putString(SAVED_INSTANCE_STATE_ABUSE_ALBUM_ID, mFriendsAlbumId);
		outState.putString(SAVED_INSTANCE_STATE_ABUSE_SS_COLLECTION_ID, mSsCollectionId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mAbuseViewDataList == null) {
			throw new IllegalStateException("mAbuseViewDataList == null");
		} else if (mAbuseViewDataList.size() != AbuseReasonIndex.values().length) {
			throw new IllegalStateException("mAbuseViewDataList.size = " + mAbuseViewDataList.size());
		}

		ArrayList<String> abuseReasonList = savedInstanceState.getStringArrayList(SAVED_INSTANCE_STATE_ABUSE_REASON_LIST);
		@SuppressWarnings("unchecked")
        ArrayList<Boolean> abuseCheckedList = (ArrayList<Boolean>) savedInstanceState.getSerializable(SAVED_INSTANCE_STATE_ABUSE_CHECKED_LIST);

		if (abuseReasonList != null
			|| abuseCheckedList != null) {

			// The detail views follow the checkbox state as it is at this point, before setChecked
			// below runs.
			for (int index = 0; index < AbuseReasonIndex.values().length; index++) {
				String restoreReasonStr = abuseReasonList.get(index);

				toggleAbuseReasonState(mAbuseViewDataList.get(index));
				mAbuseViewDataList.get(index).mAbuseCheckBox.setChecked(abuseCheckedList.get(index));
				EditText editText = mAbuseViewDataList.get(index).mDetailEditText;
				if (editText != null) {
					editText.setText(restoreReasonStr);
				}
				PmoLog.d(TAG, "abuseReasonList[" + index + "] = " + restoreReasonStr);
			}

			// Enables the report button if any restored reason is ticked.
			updateReportingButtonState();
		}

		// Replaces the ids read from the intent with the saved ones.
		mFriendsAlbumId = savedInstanceState.getString(SAVED_INSTANCE_STATE_ABUSE_ALBUM_ID);
		mSsCollectionId = savedInstanceState.getString(SAVED_INSTANCE_STATE_ABUSE_SS_COLLECTION_ID);
		PmoLog.d(TAG, "mFriendsAlbumId = " + mFriendsAlbumId);
		PmoLog.d(TAG, "mSsCollectionId = " + mSsCollectionId);
	}

	private void setActionBar() {
		mActionBar.setMainTitleAndIcon(
				mResource.getString(R.string.str_abuse_message_title)
				, mResource.getDrawable(R.drawable.img_appicon_actionbar_noindicator)
				, ActionBar.IconAction.ICON_ACTION_NORMAL);
		mActionBar.setBackgroundSsDefault();
	}

	private void postReportAbuse() {
		try {
			WebRequestManager reqMgr = getRequestManager();
			if (reqMgr == null) {
				throw new IllegalStateException("reqMgr is null.");
			}

			// The calls below read all five entries by enum index.
			if (mAbuseViewDataList.size() < 1) {
				throw new IndexOutOfBoundsException("mAbuseViewDataList size is " + mAbuseViewDataList.size());
			}

			// Sends the five reason texts in enum order, null for unticked ones, then both ids, of
			// which only one is set, a null argument, and this activity as the listener for
			// onReportAbuseResponse.
			reqMgr.postReportAbuseRequest(
				getAbuseReasonStr(mAbuseViewDataList.get(AbuseReasonIndex.NUDITY.getIndex()))
				, getAbuseReasonStr(mAbuseViewDataList.get(AbuseReasonIndex.HATE.getIndex()))
				, getAbuseReasonStr(mAbuseViewDataList.get(AbuseReasonIndex.VIOLENT.getIndex()))
				, getAbuseReasonStr(mAbuseViewDataList.get(AbuseReasonIndex.COPYRIGHT.getIndex()))
				, getAbuseReasonStr(mAbuseViewDataList.get(AbuseReasonIndex.OTHER.getIndex()))
				, mFriendsAlbumId
				, mSsCollectionId
				, null
				, this
			);

			// Disabled once the request is handed off, so the report cannot be sent again while it
			// waits for a response.
			mReportingButton.setEnabled(false);
		} catch (Exception e) {
			// On failure the error is only logged and the button stays as it was.
			PmoLog.e(TAG, e);
		}
	}
	
	@Override
	public void onReportAbuseResponse(ReportAbuseContext context, WebRequestManager.ResponseStatus status,
		ReportAbuseResult result) {
		try {
			if (status == null) {
				throw new IllegalStateException("status is null.");
			}

			int errorStr;

			// SUCCEEDED shows the completion title, CONNECTION_ERROR a no-network message, and any
			// other status a try-again-later message; errorStr also holds the success text.
			switch (status) {
				case SUCCEEDED:
					errorStr = R.string.str_abuse_complete_title;
					break;
				case CONNECTION_ERROR:
					errorStr = R.string.str_error_general_nonetwork;
					break;
				default:
					errorStr = R.string.str_error_general_tryagainlater;
					break;
			}

			String errorMsg = mResource.getString(errorStr);
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// finish runs after any response, even when the catch rethrows.
			finish();
		}
	}

	/**
	 * True as soon as one reason is ticked; false when none is ticked or the list is empty.
	 */
	private boolean hasSelectedCheckBox() {
		boolean result;
		for (int index = 0; index < mAbuseViewDataList.size(); index++) {
			CheckBox checkBox = mAbuseViewDataList.get(index).mAbuseCheckBox;
			if (checkBox.isChecked()) {
				result = true;
				return result;
			}
		}

		result = false;
		return result;
	}

	private void updateReportingButtonState() {
		if (hasSelectedCheckBox()) {
			mReportingButton.setEnabled(true);
		} else {
			mReportingButton.setEnabled(false);
		}
	}

	/**
	 * Returns the text only for a ticked reason; an unticked reason, or a missing EditText, gives
	 * null. A ticked reason with an empty field gives an empty string, not null.
	 */
	@Nullable
	private String getAbuseReasonStr(AbuseViewData data) {
		String reason = null;
		CheckBox checkBox = data.mAbuseCheckBox;
		EditText editText = data.mDetailEditText;
		if (checkBox.isChecked()) {
			if (editText == null) {
				PmoLog.e(TAG, "editText is null");
			} else {
				reason = editText.getText().toString();
			}
		}

		return reason;
	}

	/**
	 * Does not change the checkbox itself; it shows the label and input when the box is ticked and
	 * sets them GONE when it is not, so hidden fields take no layout space.
	 */
	private void toggleAbuseReasonState(AbuseViewData data) {
		CheckBox checkBox = data.mAbuseCheckBox;
		TextView textView = data.mReasonTextView;
		EditText editText = data.mDetailEditText;

		if (checkBox.isChecked()) {
			textView.setVisibility(View.VISIBLE);
			editText.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
			editText.setVisibility(View.GONE);
		}
	}
}
