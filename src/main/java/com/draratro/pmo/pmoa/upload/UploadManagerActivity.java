/*
 * Runs an invisible activity that lets the user pick items and then queues them for upload. On its
 * first resume it reads two view IDs from the launching intent and opens CommonSelectActivity for
 * a result. On the resume after that result, which is held in the base class field
 * mActivityResult, it queues the selected items through UploadHelper, opens the calendar and
 * finishes. Any exception in either step shows a general error toast and finishes with
 * RESULT_CANCELED.
 */
package com.draratro.pmo.pmoa.upload;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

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

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * アップロード管理Activity
 * アップロードアイテム選択画面遷移およびアップロード実施を
 * 行う
 */
public class UploadManagerActivity extends PmoBaseActivity {

    private static final String TAG = UploadManagerActivity.class.getSimpleName();

    public UploadManagerActivity() {
        super(null);
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity act_cls) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PmoLog.d(TAG);

        super.onCreate(savedInstanceState);

        SystemUiUtil.hideActionBarStep1(this);
        // A transparent layout keeps the activity invisible between the selection screen and
        // finishing.
        setContentView(R.layout.transparent_activity);
        SystemUiUtil.hideActionBarStep2(this);
    }

    static final private int REQUEST_CODE_SELECT_CONTENTS = 1;

    @Override
    protected void onResume() {
        PmoLog.d(TAG);
        super.onResume();

        try {
            // A stored result means the selection screen has returned; otherwise this is the first
            // resume.
            if (mActivityResult != null) {

                switch (mActivityResult.mRequestCode) {

                    case REQUEST_CODE_SELECT_CONTENTS:
                        if (mActivityResult.mResultCode == RESULT_OK) {
                            if (mActivityResult.mIntent == null) {
                                throw new IllegalStateException("mActivityResult.mIntent == null");
                            }
                            // Items are queued before the calendar opens, so a queueing failure
                            // jumps to the catch block and skips both the calendar and RESULT_OK.
                            startUploadItems(mActivityResult.mIntent);
                            startCalendarActivity();
                            setResult(RESULT_OK);
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                        // Clearing the stored result keeps a later resume from handling the same
                        // result twice.
                        mActivityResult = null;
                        break;
                    default:
                        throw new IllegalStateException("invalid request code: " + mActivityResult.mRequestCode);
                }

            } else {

                Intent intent = getIntent();
                if (intent == null) {
                    throw new IllegalStateException("intent == null");
                }
                // The intent is cleared after it is read, so a resume with neither an intent nor a
                // result throws and finishes with an error toast instead of opening the selection
                // screen again.
                setIntent(null);

                // 0 は不明なビューID
                int startFromId = intent.getIntExtra("INTENT_KEY_START_FROM_ID", 0);
                // 0 is also the default for a missing extra, so an absent ID and the unknown view
                // ID both throw.
                if (startFromId == 0) {
                    throw new IllegalStateException("startFromId == CommonViewId.VIEW_ID_UNKNOWN");
                }

                int selectFromId = intent.getIntExtra("INTENT_KEY_SELECT_FROM_ID", 0);
                if (selectFromId == 0) {
                    throw new IllegalStateException("selectFromId == CommonViewId.VIEW_ID_UNKNOWN");
                }

                startCommonSelectItemFromActivity(startFromId, selectFromId);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showInternalErrorToast();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startCommonSelectItemFromActivity(int startFromId, int selectFromId) {

        Intent intent = new Intent(this, CommonSelectActivity.class);

        // The two IDs are passed on unchanged so the selection screen receives the same start and
        // select views.
        intent.putExtra("INTENT_KEY_START_FROM_ID", startFromId);
        intent.putExtra("INTENT_KEY_SELECT_FROM_ID", selectFromId);
        intent.putExtra("INTENT_KEY_ACTION_ID", 4);

        startActivityForResult(intent, REQUEST_CODE_SELECT_CONTENTS);
    }

    private void startCalendarActivity() {

        Intent intent = new Intent(this, CalendarActivity.class);

        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR_WITH_NO_UPDATE");
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing calendar instance and finishes the
        // activities above it in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    private void startUploadItems(Intent intent) throws IllegalStateException {

        // The selection screen's result must be a CommonItemListDto with a non-empty mItemList;
        // every other case throws and is reported by onResume.
        Serializable object = intent.getSerializableExtra("INTENT_KEY_SELECTED_ITEM_LIST");

        if (object == null) {
            throw new IllegalStateException("object == null");
        }
        if (!(object instanceof CommonItemListDto)) {
            throw new IllegalStateException("object ! instanceof CommonItemListDto");
        }

        CommonItemListDto listDto = (CommonItemListDto) object;
        ArrayList<CommonItemDto> items = listDto.mItemList;

        if (items == null || items.isEmpty()) {
            throw new IllegalStateException("items == empty");
        }

        UploadHelper.startUploadItems(this, items);

        // The toast follows queueing, so it appears only when the items were accepted.
        Toast.makeText(this, getString(R.string.str_status_uploadstart), Toast.LENGTH_LONG).show();
    }

    private void showInternalErrorToast() {
        Toast.makeText(this, getString(R.string.str_error_general_withoutcode), Toast.LENGTH_LONG).show();
    }
}
