/*
 * Runs the upload flow for files shared into the app: it reads an item list from a launch intent
 * that carries a specific upload action, then shows a chooser of four destinations and reacts to
 * each result in onResume. Each pick opens a follow-up screen through startActivityForResult with
 * its own request code. The result held in the inherited mActivityResult decides whether to start
 * an upload, go back to the chooser or finish. The item list is the state shared across these
 * steps, and it is kept in the saved instance state so it outlives recreation.
 */
package com.draratro.pmo.pmoa.startup.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.album.AlbumCreateMgrActivity;
import com.draratro.pmo.pmoa.album.AlbumDto;
import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.common.CommonListActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SharedFileControlActivity extends PmoBaseActivity {
    private static final String TAG = "SharedFileControlActivity";

    /**
     * Request codes passed to startActivityForResult; onResume switches on the returned code and
     * rejects any other value as unknown.
     */
    private static final int INTENT_REQUEST_SELECT_UPLOAD_DESTINATION = 0;
    private static final int INTENT_REQUEST_SELECT_MY_COLLECTION = 1;
    private static final int INTENT_REQUEST_CREATE_MY_COLLECTION_AND_UPLOAD = 2;
    private static final int INTENT_REQUEST_SELECT_SS_COLLECTION = 3;

    /**
     * Extra key under which the launching intent must carry the parcelable item list;
     * getSharedItemList reads it.
     */
    public static final String INTENT_KEY_SHARED_FILE_LIST = "INTENT_KEY_SHARED_ITEM_LIST";

    private static final String SAVED_SHARED_FILE_LIST = "SAVED_SHARED_FILE_LIST";

    @SuppressWarnings("unused")
    public SharedFileControlActivity() {
        super(null);
    }

    /**
     * Items to upload. They are filled once from the launch intent or restored from saved state,
     * then handed to each upload or create step.
     */
    private ArrayList<CommonItemDto> mSharedFileList;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the list lets a recreated activity still upload it after the launch intent has
        // been cleared.
        outState.putParcelableArrayList(SAVED_SHARED_FILE_LIST, mSharedFileList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSharedFileList = savedInstanceState.getParcelableArrayList(SAVED_SHARED_FILE_LIST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Start");

        // スプラッシュ画面を表示する
        setContentView(R.layout.splash_activity);

        // The launch intent is read only while no list is held, so an already filled list is kept.
        if (null == mSharedFileList || mSharedFileList.isEmpty()) {

            // Activityが開始された時に使用されたIntentを取得
            Intent intent = getIntent();

            // 取得したIntentを再利用しないようにクリアする
            setIntent(null);

            mSharedFileList = getSharedItemList(intent);
        }

        if (null == mSharedFileList || mSharedFileList.isEmpty()) {
            // 共有データ取得に失敗した場合は終了する
            finish();
        }
    }

    /**
     * Returns the item list from the intent, or null when the intent is null, its action is empty
     * or differs from the expected upload action, or the list extra is missing or empty. Each of
     * these cases is thrown, caught here, logged and turned into null, so onCreate can finish.
     */
    private ArrayList<CommonItemDto> getSharedItemList(Intent intent) {
        ArrayList<CommonItemDto> sharedItemList = null;

        try {
            if (null == intent) {
                throw new IllegalStateException("intent == null");
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                throw new IllegalStateException("action is empty");
            } else if (!action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_UPLOAD_SHARED_URIS")) {
                throw new IllegalStateException("action is invalid: " + action);
            }

            sharedItemList = intent.getParcelableArrayListExtra(INTENT_KEY_SHARED_FILE_LIST);
            if (null == sharedItemList || sharedItemList.isEmpty()) {
                throw new IllegalStateException("sharedItemList is empty");
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            sharedItemList = null;
        }

        return sharedItemList;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null == mActivityResult) {
            // 結果無し＝初回表示
            showSelectUploadDestinationActivity();
        } else {
            // Any exception below, such as an unknown position or request code or a missing
            // collection id, is logged and shown as a general error toast, and the activity ends
            // with RESULT_CANCELED.
            try {
                switch (mActivityResult.mRequestCode) {
                    case INTENT_REQUEST_SELECT_UPLOAD_DESTINATION:
                        if (mActivityResult.mResultCode == RESULT_OK) {
                            // The position indexes the label array built in
                            // showSelectUploadDestinationActivity, and the cases below follow that
                            // array's order, so both must change together.
                            int selectedPos = getSelectedPos(mActivityResult.mIntent);

                            switch (selectedPos) {
                                // Uploads right away without a collection, then finishes with
                                // RESULT_FINISH_REQUIRED, as every successful branch does.
                                case 0:
                                    UploadHelper.startUploadItems(this, mSharedFileList);
                                    setResult(ActivityResultDto.RESULT_FINISH_REQUIRED);
                                    finish();
                                    break;

                                case 1:
                                    showSelectMyCollectionActivity();
                                    break;

                                // The create screen receives the list itself; on its OK result
                                // this activity only finishes and starts no upload of its own.
                                case 2:
                                    showCreateMyCollectionActivity(mSharedFileList);
                                    break;

                                case 3:
                                    showSelectSsCollectionActivity();
                                    break;

                                default:
                                    throw new IllegalStateException("invalid position: " + selectedPos);
                            }

                        } else {
                            // Backing out of the chooser ends the whole flow, while backing out of
                            // any later screen returns to the chooser.
                            setResult(ActivityResultDto.RESULT_FINISH_REQUIRED);
                            finish();
                        }
                        break;

                    case INTENT_REQUEST_SELECT_MY_COLLECTION:
                        if (mActivityResult.mResultCode == RESULT_OK) {
                            // Uploads the whole list into the single collection id taken from the
                            // album screen's result.
                            UploadHelper.startUploadItemsToMyCollection(this, mSharedFileList, getMyCollectionId(mActivityResult.mIntent));

                            setResult(ActivityResultDto.RESULT_FINISH_REQUIRED);
                            finish();
                        } else {
                            showSelectUploadDestinationActivity();
                        }
                        break;

                    case INTENT_REQUEST_CREATE_MY_COLLECTION_AND_UPLOAD:
                        if (mActivityResult.mResultCode == RESULT_OK) {
                            setResult(ActivityResultDto.RESULT_FINISH_REQUIRED);
                            finish();
                        } else {
                            showSelectUploadDestinationActivity();
                        }
                        break;

                    case INTENT_REQUEST_SELECT_SS_COLLECTION:
                        if (mActivityResult.mResultCode == RESULT_OK) {
                            // Uploads the whole list into the first collection id returned by the
                            // collection list screen.
                            UploadHelper.startUploadItemsToSsCollection(this, mSharedFileList, getSsCollectionId(mActivityResult.mIntent));

                            setResult(ActivityResultDto.RESULT_FINISH_REQUIRED);
                            finish();
                        } else {
                            showSelectUploadDestinationActivity();
                        }
                        break;

                    default:
                        throw new IllegalStateException("unknown request code:" + mActivityResult.mRequestCode);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                showToast(R.string.str_error_general_withoutcode);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Throws when the result carried no intent; otherwise returns the chosen row, or -1 when the
     * extra is absent, which reaches the default branch in onResume and throws there.
     */
    private int getSelectedPos(final Intent intent) throws IllegalStateException {
        if (null == intent) {
            throw new IllegalStateException("intent == null");
        }

        return mActivityResult.mIntent.getIntExtra("INTENT_KEY_COMMONLIST_SELECTED_LIST_POS", -1);
    }

    /**
     * Returns the id of the first selected album. A missing or non-list extra, an empty list, a
     * first entry that is not an AlbumDto, or an empty id each throw, and onResume turns that into
     * the error exit. Only the first entry is used, matching the selectable count of 1 that
     * showSelectMyCollectionActivity requests.
     */
    private String getMyCollectionId(final Intent intent) throws IllegalStateException {
        if (null == intent) {
            throw new IllegalStateException("intent == null");
        }

        Serializable obj = intent.getSerializableExtra("INTENT_KEY_ALBUMLIST_SELECTED_ALBUMDTOS");
        if (null == obj || !(obj instanceof ArrayList)) {
            throw new IllegalStateException("invalid album list");
        }

        ArrayList<?> albumList = (ArrayList<?>) obj;
        if (albumList.isEmpty()) {
            throw new IllegalStateException("albumList == empty");
        }

        Object album = albumList.get(0);
        if (null == album || !(album instanceof AlbumDto)) {
            throw new IllegalStateException("invalid album");
        }

        AlbumDto albumDto = (AlbumDto) album;
        if (TextUtils.isEmpty(albumDto.mId)) {
            throw new IllegalStateException("albumDto is empty");
        }

        return albumDto.mId;
    }

    private String getSsCollectionId(@NonNull Intent intent) throws IllegalStateException {
        Serializable obj = intent.getSerializableExtra("com.draratro.pmo.pmoa.sscollection.list.INTENT_KEY_SELECTED_COLLECTION_IDS");
        // The instanceof test also rejects a null extra.
        if (!(obj instanceof ArrayList)) {
            throw new IllegalStateException("obj is invalid.");
        }

        // The element type is not checked; a non-String first entry fails with a
        // ClassCastException when it is assigned below, and onResume catches that too.
        @SuppressWarnings("unchecked")
        ArrayList<String> ssCollectionIds = (ArrayList<String>) obj;
        if (ssCollectionIds.isEmpty()) {
            throw new IllegalStateException("ssCollectionIds is empty.");
        }

        String collectionId = ssCollectionIds.get(0);
        if (TextUtils.isEmpty(collectionId)) {
            throw new IllegalStateException("collectionId is invalid.");
        }

        return collectionId;
    }

    /**
     * Shows the four-option destination chooser. It is called on the first resume and again
     * whenever a follow-up screen is cancelled.
     */
    private void showSelectUploadDestinationActivity() {

        Intent intent = new Intent(this, CommonListActivity.class);

        String[] labelList = {getString(R.string.str_action_upload_uploadtopmo),
                        getString(R.string.str_action_upload_add_to_my_collection),
                        getString(R.string.str_action_upload_add_to_new_my_collection),
                        getString(R.string.str_action_upload_add_to_group_collection)
        };

        intent.putExtra("INTENT_KEY_COMMONLIST_LIST_ITEMS", labelList);
        intent.putExtra("INTENT_KEY_VIEW_NAME", "UI-UL-ITEM_TO");

        startActivityForResult(intent, INTENT_REQUEST_SELECT_UPLOAD_DESTINATION);
    }

    private void showSelectMyCollectionActivity() {
        Intent intent = new Intent(this, AlbumListActivity.class);

        intent.putExtra("INTENT_KEY_START_FROM_ID", 7);
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_action_general_selectmylists);
        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1);
        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 1);

        startActivityForResult(intent, INTENT_REQUEST_SELECT_MY_COLLECTION);
    }

    private void showSelectSsCollectionActivity() {

        // Started with a dedicated action; the ids it returns are read by getSsCollectionId.
        Intent intent = new Intent(this, SsCollectionListActivity.class);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SELECT_SS_COOLECTION");

        startActivityForResult(intent, INTENT_REQUEST_SELECT_SS_COLLECTION);
    }

    /**
     * Sends a start event, then passes the shared items to the creation screen under its add-item
     * key.
     */
    private void showCreateMyCollectionActivity(ArrayList<CommonItemDto> sharedFiles) {
        SiteCatalystHelper.sendEvent("CreateCollection", "CreateCollection", "Start");

        Intent intent = new Intent(this, AlbumCreateMgrActivity.class);

        intent.putParcelableArrayListExtra("INTENT_KEY_ADD_ITEM_LIST", sharedFiles);
        intent.putExtra("INTENT_KEY_START_FROM_ID", 7);
        intent.putExtra("INTENT_KEY_SELECT_FROM_ID", 7);

        startActivityForResult(intent, INTENT_REQUEST_CREATE_MY_COLLECTION_AND_UPLOAD);
    }
}
