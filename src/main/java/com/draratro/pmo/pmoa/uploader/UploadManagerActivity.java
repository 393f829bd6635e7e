/*
 * Runs a transparent screen with no action bar that turns an upload request into a
 * content-selection step and then an upload. On the first resume it reads two nonzero "from" ids
 * from its launch intent and opens CommonSelectActivity for a result. On the resume that carries
 * that result, it takes out the selected item list, hands it to UploadHelper, shows a toast, opens
 * the calendar and finishes. Any exception on either path is logged, an error toast is shown, the
 * result is set to cancelled and the activity finishes.
 */
package com.draratro.pmo.pmoa.uploader;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.draratro.pmo.pmoa.R;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.calendar.CalendarActivity;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.common.CommonItemListDto;
import com.draratro.pmo.pmoa.common.CommonSelectActivity;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SystemUiUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class UploadManagerActivity extends PmoBaseActivity {

    private static final int REQUESTCODE_SELECT_CONTENTS = 1;
    private static final String TAG = "UploadManagerActivity";

    @Override
    protected PmoWebConnect createPmoWebConnect(final PmoBaseActivity activity) {
        // Supplies no PmoWebConnect, because this screen only starts other activities and the
        // upload.
        return null;
    }

    public UploadManagerActivity() {
        super(null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        PmoLog.d(TAG);
        super.onCreate(savedInstanceState);

        // The two action-bar steps run on either side of setContentView, in this order.
        SystemUiUtil.hideActionBarStep1(this);

        this.setContentView(R.layout.transparent_activity);

        SystemUiUtil.hideActionBarStep2(this);
    }

    @Override
    protected void onResume() {
        PmoLog.d(TAG);
        super.onResume();

        try {
            // A non-null mActivityResult carries the request code, result code and intent of a
            // returned activity; null means the launch intent still has to be handled.
            if (mActivityResult != null) {
                switch (mActivityResult.mRequestCode) {
                    case REQUESTCODE_SELECT_CONTENTS:
                        if (mActivityResult.mResultCode == RESULT_OK) {
                            if (mActivityResult.mIntent == null) { throw new IllegalStateException("mActivityResult.mIntent == null"); }

                            // The upload starts before the calendar opens, so if the selected list
                            // is missing or empty, startUploadItems throws, the catch cancels the
                            // result and the calendar never opens.
                            startUploadItems(mActivityResult.mIntent);

                            // 次画面への遷移
                            startCalendarActivity();

                            setResult(RESULT_OK);
                        } else {
                            setResult(RESULT_CANCELED);
                        }

                        // The screen finishes after both an OK and a cancelled selection result.
                        finish();

                        // Clearing the stored result keeps a later resume from handling the same
                        // selection twice.
                        mActivityResult = null;

                        break;

                    default:
                        // This screen only ever requests REQUESTCODE_SELECT_CONTENTS, so any other
                        // code ends in the error path.
                        throw new IllegalStateException("invalid request code: " + mActivityResult.mRequestCode);
                }
            } else {
                final Intent receivedIntent = getIntent();
                if (receivedIntent == null) { throw new IllegalStateException("intent == null"); }

                // Clearing the intent makes it one-shot: a later resume with no stored result gets
                // null from getIntent and goes to the error path, instead of opening the selection
                // screen again.
                setIntent(null);

                // 0 means no "from" id was given
                final int startFromId = receivedIntent.getIntExtra("INTENT_KEY_START_FROM_ID", 0);
                // getIntExtra returns the default 0 when the extra is absent, so a missing id and
                // a zero id both abort with the error toast.
                if (startFromId == 0) { throw new IllegalStateException("startFromId == CommonItemFromId.COMMONITEM_FROMID_NULL"); }

                final int selectFromId = receivedIntent.getIntExtra("INTENT_KEY_SELECT_FROM_ID",
                        0);
                if (selectFromId == 0) { throw new IllegalStateException("selectFromId == CommonItemFromId.COMMONITEM_FROMID_NULL"); }

                // Upload -----------
                startCommonSelectItemFromActivity(startFromId, selectFromId);
                // ------------------
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showInternalErrorToast();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    //region Start Activity

    private void startCommonSelectItemFromActivity(final int startFromId, final int selectFromId) {
        final Intent intent = new Intent(this, CommonSelectActivity.class);
        intent.putExtra("INTENT_KEY_START_FROM_ID", startFromId);
        intent.putExtra("INTENT_KEY_SELECT_FROM_ID", selectFromId);
        // action id 4: upload manager
        intent.putExtra("INTENT_KEY_ACTION_ID", 4);
        // onResume's switch matches this request code when the selection screen returns.
        startActivityForResult(intent, REQUESTCODE_SELECT_CONTENTS);
    }

    private void startCalendarActivity() {
        final Intent intent = new Intent(this, CalendarActivity.class);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR_WITH_NO_UPDATE");
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing calendar instance in
        // the task instead of stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Expects the returned intent to hold a CommonItemListDto under
     * "INTENT_KEY_SELECTED_ITEM_LIST" with a non-empty mItemList. A null extra, a different type,
     * or a null or empty list throws IllegalStateException, which onResume turns into a cancelled
     * result.
     */
    private void startUploadItems(final Intent data) throws Exception {
        // SelectActivity から拾う
        final Serializable object = data.getSerializableExtra("INTENT_KEY_SELECTED_ITEM_LIST");
        if (object == null) { throw new IllegalStateException("object == null"); }
        // Checking the type first turns a wrong extra into an IllegalStateException instead of a
        // ClassCastException at the cast.
        if (object instanceof CommonItemListDto == false) { throw new IllegalStateException("object ! instanceof CommonItemListDto"); }
        final CommonItemListDto listDto = (CommonItemListDto) object;
        final ArrayList<CommonItemDto> items = listDto.mItemList;
        if (items == null || items.isEmpty()) { throw new IllegalStateException("items == empty"); }

        // 選択したアイテムのアップロード開始
        UploadHelper.startUploadItems(items);

        // Toast
        final String message = getString(R.string.str_status_uploadstart);
        // This toast appears only after UploadHelper returns; a throw there skips it and the error
        // toast shows instead.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    //endregion

    private void showInternalErrorToast() {
        Toast.makeText(this, getString(R.string.str_error_general_withoutcode), Toast.LENGTH_LONG).show();
    }

}
