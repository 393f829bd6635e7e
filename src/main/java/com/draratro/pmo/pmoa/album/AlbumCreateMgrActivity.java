/*
 * Runs album creation as a chain of sub-screens from a transparent activity with no controls of
 * its own. Every onResume passes the latest sub-screen result to decideNextAction, which updates
 * the fields. The fields are the title, description, item-source ID, chosen items and a
 * request-posted flag. doNextAction then opens the first step whose data is still missing: title
 * and description entry, item-source list, or item selection. When nothing is missing it posts the
 * create request. These fields are saved and restored across recreation so the chain resumes at
 * the right step. onCreateAlbumResponse either starts uploading the chosen items into the new
 * album or relies on their having been attached by path in the request, then finishes with
 * RESULT_OK or RESULT_CANCELED.
 */
package com.draratro.pmo.pmoa.album;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.common.CommonItemListDto;
import com.draratro.pmo.pmoa.common.CommonListActivity;
import com.draratro.pmo.pmoa.common.CommonSelectActivity;
import com.draratro.pmo.pmoa.pmolib.api.context.CreateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SystemUiUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Also serves as the CreateAlbumListener for its own request, so the response arrives in
 * onCreateAlbumResponse on this instance and drives the final finish.
 */
public class AlbumCreateMgrActivity extends PmoBaseActivity implements CreateAlbumListener
{
    /**
     * INTENT KEY
     */

    /**
     * 開始画面
     * 入力値：遷移元ID
     * 出力値：なし
     */
    public static final String INTENT_KEY_START_FROM_ID     = "INTENT_KEY_START_FROM_ID";

    /**
     * アイテムの選択元ID
     * 入力値：int
     */
    public static final String INTENT_KEY_SELECT_FROM_ID    = "INTENT_KEY_SELECT_FROM_ID";

    /**
     * 追加アイテム
     * 入力値：ArrayList<CommonItemDto>
     * 出力値：なし
     */
    public static final String INTENT_KEY_ADD_ITEM_LIST     = "INTENT_KEY_ADD_ITEM_LIST";

    /**
     * アルバムが無い場合に利用。
     * 入力値：boolean
     * 出力値：なし
     */
    public static final String INTENT_KEY_HAS_NO_ALBUM      = "INTENT_KEY_HAS_NO_ALBUM";

    private static final String TAG = AlbumCreateMgrActivity.class.getSimpleName();

    /**
     * Results of needUpload: -1 means the source ID is not recognised. 0 means the items are local
     * and must be uploaded after the album exists. 1 means the items are already in the cloud and
     * are attached by path in the create request.
     */
    private static final int    NEED_UPLOAD_ITEM_NULL       = -1;
    private static final int    NEED_UPLOAD_ITEM_YES        = 0;
    private static final int    NEED_UPLOAD_ITEM_NO         = 1; //Cloud上にあるアイテムを参照追加

    //次の画面遷移
    private enum NextAction
    {
        FINISH_ACTIVITY_BY_CANCELLED,   //OKボタンを押さなかった場合（キャンセルをクリック）-> 流れを途切れる為、キャンセル扱い
        INPUT_ALBUM_INFO,               //アルバムの作成へ
        SELECT_ITEM_FROM,               //追加元の選択へ
        SELECT_ITEMS,                   //アイテムの選択へ
        /**
         * Chosen only when title, source and items are all present and no request has been posted
         * yet.
         */
        START_ALBUM_CREATION,
        /**
         * Chosen when every piece of data is present and a request is already outstanding, for
         * example after a pause and resume; the activity then finishes as succeeded without
         * waiting for the response.
         */
        WAIT_FOR_CREATING_ALBUM
    }

    /**
     * アルバム作成用ダイアログ
     */
    private static final int    REQUESTCODE_ALBUM_INFOS         = 1;

    /**
     * アイテムの「追加元」選択ダイアログ
     */
    private static final int    REQUESTCODE_SELECT_ITEM_FROM    = 2;

    /**
     * 「アイテムの選択」画面
     */
    private static final int    REQUESTCODE_SELECT_FILES        = 3;


    //State/SavedInstance
    private static final String SAVED_ALBUM_TITLE               = "SAVED_ALBUM_TITLE";
    private static final String SAVED_ALBUM_DESCRIPTION         = "SAVED_ALBUM_DESCRIPTION";
    private static final String SAVED_IS_REQUEST_POSTED         = "SAVED_IS_REQUEST_POSTED";
    private static final String SAVED_START_FROM_ID             = "SAVED_START_FROM_ID";
    private static final String SAVED_SELECT_FROM_ID            = "SAVED_SELECT_FROM_ID";
    private static final String SAVED_ADD_ITEMS                 = "SAVED_ADD_ITEMS";


    //Intent
    private int     mStartFromId        = 0;     //Intent起動元
    /**
     * Numeric item-source ID; 0 means no source chosen yet, which makes decideNextAction send the
     * user to the source list.
     */
    private int     mSelectFromId       = 0;     //選択可能リスト選択状態

    //データ
    private String  mAlbumTitle;
    private String  mAlbumDescription;
    private ArrayList<CommonItemDto>    mAddItems;

    //アルバムの有無
    private boolean mHasNoAlbum         = false;

    //プログレス
    private ProgressDialog mProgressDialog;

    //リクエスト送信済み確認
    private boolean mIsRequestPosted    = false;

    /**
     * AlbumCreateMgrActivity
     */
    public AlbumCreateMgrActivity()
    {
        super(null);
    }

    /**
     * Retain
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves everything decideNextAction reads except mHasNoAlbum, so a recreated activity
        // resumes at the same step instead of restarting at title entry.
        super.onSaveInstanceState(outState);

        outState.putString(SAVED_ALBUM_TITLE, mAlbumTitle);
        outState.putString(SAVED_ALBUM_DESCRIPTION, mAlbumDescription);
        outState.putBoolean(SAVED_IS_REQUEST_POSTED, mIsRequestPosted);
        outState.putInt(SAVED_START_FROM_ID, mStartFromId);
        outState.putInt(SAVED_SELECT_FROM_ID, mSelectFromId);
        outState.putParcelableArrayList(SAVED_ADD_ITEMS, mAddItems);
    }

    /**
     * Restore
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        mAlbumTitle = savedInstanceState.getString(SAVED_ALBUM_TITLE);
        mAlbumDescription = savedInstanceState.getString(SAVED_ALBUM_DESCRIPTION);
        // Restoring the posted flag matters: if true and the other data is complete, the next
        // resume finishes the activity instead of posting a second create request.
        mIsRequestPosted = savedInstanceState.getBoolean(SAVED_IS_REQUEST_POSTED, false);
        mStartFromId = savedInstanceState.getInt(SAVED_START_FROM_ID);
        mSelectFromId = savedInstanceState.getInt(SAVED_SELECT_FROM_ID);
        // May be null if no items had been chosen; decideNextAction treats null and empty alike.
        mAddItems = savedInstanceState.getParcelableArrayList(SAVED_ADD_ITEMS);
    }

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        PmoLog.v(TAG);
        super.onCreate(savedInstanceState);

        try {
            SystemUiUtil.hideActionBarStep1(this);
            setContentView(R.layout.transparent_activity);
            SystemUiUtil.hideActionBarStep2(this);

            //////////////////////////////////////////////
            //Intentを取得する
            //////////////////////////////////////////////
            Intent intent = getIntent();
            // The launching intent is cleared after it is read, so from here on only the fields
            // and the saved state carry its extras.
            setIntent(null);
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            mStartFromId = intent.getIntExtra(INTENT_KEY_START_FROM_ID, 0);
            // A missing caller ID is only logged; the flow continues with 0, which
            // finishAlbumBySucceeded handles through its refresh-list default.
            if (mStartFromId == 0) {
                PmoLog.e(TAG, "INTENT_KEY_START_VIEW_ID == VIEW_ID_UNKNOWN");
            }

            mSelectFromId = intent.getIntExtra(INTENT_KEY_SELECT_FROM_ID, 0);
            // A caller may pre-supply items and a source. After the title step, the resume then
            // skips both selection screens and goes straight to START_ALBUM_CREATION.
            mAddItems = intent.getParcelableArrayListExtra(INTENT_KEY_ADD_ITEM_LIST);
            mHasNoAlbum = intent.getBooleanExtra(INTENT_KEY_HAS_NO_ALBUM, false);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }

    /**
     * onResume
     */
    @Override
    protected void onResume()
    {
        PmoLog.v(TAG);
        super.onResume();

        // Reads the inherited result once and nulls it, so a later resume that brings no new
        // sub-screen result recomputes the step from the fields alone instead of replaying the old
        // result.
        NextAction nextAction = decideNextAction(mActivityResult);
        mActivityResult = null;

        doNextAction(nextAction);
    }

    /**
     * onPause
     */
    @Override
    protected void onPause()
    {
        PmoLog.v(TAG);
        super.onPause();

        // The saving dialog is dropped on every pause. If the activity comes back while the
        // request is still posted, decideNextAction returns WAIT_FOR_CREATING_ALBUM and the
        // activity finishes.
        dismissSavingProgress();
    }

    /**
     * onStop
     */
    @Override
    protected void onStop()
    {
        PmoLog.v(TAG);
        super.onStop();
    }

    ///////////////////////////////////////////////////////////////////
    //Next ACTION
    ///////////////////////////////////////////////////////////////////
    /**
     * decide
     * @param result
     * @return
     */
    private NextAction decideNextAction(ActivityResultDto result)
    {
        PmoLog.v(TAG);
        // Any exception below, including the IllegalStateException thrown by getSelectFromId for
        // an unexpected list position, ends in this cancelled default.
        NextAction nextAction = NextAction.FINISH_ACTIVITY_BY_CANCELLED;

        try {
            if (result != null) {
                switch(result.mRequestCode)
                {
                    //「アルバムタイトル、説明の入力」画面のresultより、アルバムタイトルと説明を取得する
                    case REQUESTCODE_ALBUM_INFOS:
                        // Cancelling or returning no intent from the title screen aborts the whole
                        // flow, since there is no earlier step to return to.
                        if ((result.mResultCode == Activity.RESULT_OK) && (result.mIntent != null)) {
                            mAlbumTitle = result.mIntent.getStringExtra("INTENT_KEY_ALBUM_TITLE");
                            mAlbumDescription = result.mIntent.getStringExtra("INTENT_KEY_ALBUM_DESCRIPTION");
                        }
                        else {
                            return NextAction.FINISH_ACTIVITY_BY_CANCELLED;
                        }
                        break;

                    //「アルバムに追加するアイテムのソース（自分のクラウド or 自分の端末）」の選択が行われた場合、resultを元に、ソースIDを取得する
                    case REQUESTCODE_SELECT_ITEM_FROM:
                        // Backing out of the source list clears the source and returns to the
                        // title screen with the entered title and description.
                        if ((result.mResultCode == Activity.RESULT_OK) && (result.mIntent != null)) {
                            mSelectFromId = getSelectFromId(result.mIntent, mHasNoAlbum);
                        }
                        else {
                            mSelectFromId = 0;
                            return NextAction.INPUT_ALBUM_INFO;
                        }
                        break;

                    //「アルバムに追加するアイテムの選択」が行われた場合、resultを元に、アルバムの追加アイテムリストを取得する
                    case REQUESTCODE_SELECT_FILES:
                        // On OK, a result whose source ID reads as 0 comes back as the pair (0,
                        // null). The cascade below then reopens the source list. A nonzero source
                        // with no item list reopens item selection instead.
                        if (result.mResultCode == Activity.RESULT_OK) {
                            Pair<Integer, ArrayList<CommonItemDto>> selectedItems = getSelectedFilesFromResult(result.mIntent);
                            if (selectedItems != null && selectedItems.first != null) {
                                mSelectFromId = selectedItems.first;
                                mAddItems = selectedItems.second;
                            }
                        }
                        else {
                            // A cancelled item selection clears both source and items. Because the
                            // title is already set, the next step is the source list again.
                            mSelectFromId = 0;
                            mAddItems = null;
                        }
                        break;

                    default:
                        PmoLog.e(TAG, "unknown request code:" + result.mRequestCode);
                        break;
                }
            }

            // Cascade order defines the step order: title first, then source, then items, then the
            // request. The first missing piece wins.
            if (TextUtils.isEmpty(mAlbumTitle)) {
                //（特殊ケースによって）アルバムタイトルが空だった場合は、入力画面へ
                nextAction = NextAction.INPUT_ALBUM_INFO;
            }
            else if (mSelectFromId == 0) {
                //（アルバムタイトルは入力されているが）アイテムの追加ソースが空 → ソース選択画面へ
                nextAction = NextAction.SELECT_ITEM_FROM;
            }
            else if ((mAddItems == null) || (mAddItems.isEmpty())) {
                //（アルバムのアイテムの）追加アイテムが空だった場合は、アイテム選択画面へ
                nextAction = NextAction.SELECT_ITEMS;
            }
            else {
                if (mIsRequestPosted) {
                    nextAction = NextAction.WAIT_FOR_CREATING_ALBUM;
                }
                else {
                    nextAction = NextAction.START_ALBUM_CREATION;
                }
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            nextAction = NextAction.FINISH_ACTIVITY_BY_CANCELLED;
        }

        return nextAction;
    }

    /**
     * do
     * @param nextAction
     */
    private void doNextAction(NextAction nextAction)
    {
        PmoLog.v(TAG);
        try {
            switch (nextAction)
            {
                case FINISH_ACTIVITY_BY_CANCELLED:
                    finishActivityByCancelled();
                    break;
                case INPUT_ALBUM_INFO:
                    // Passes the current values back in, so returning from the source list shows
                    // the previously entered title and description.
                    showAlbumInfoEntryActivity(mAlbumTitle, mAlbumDescription, mSelectFromId);
                    break;
                case SELECT_ITEM_FROM:
                    startSelectItemFromActivity(mHasNoAlbum);
                    break;
                case SELECT_ITEMS:
                    startSelectItemsActivity(mHasNoAlbum, mStartFromId, mSelectFromId);
                    break;
                case START_ALBUM_CREATION:
                    // A false return means a check or the source lookup failed before posting; the
                    // flow then ends cancelled.
                    if (!startAlbumCreation(getRequestManager(), mAlbumTitle, mAlbumDescription, mAddItems, mSelectFromId)) {
                        finishActivityByCancelled();
                    }
                    break;
                case WAIT_FOR_CREATING_ALBUM:
                    // Reached only when a request is still outstanding; the result is reported as
                    // success before the server responds.
                    finishActivityBySucceeded();
                    break;
                default:
                    throw new IllegalStateException("invalid action:" + nextAction);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            finishActivityByCancelled();
        }
    }

    ///////////////////////////////////////////////////////////////////
    //アルバム作成（アルバムタイトル、アルバム説明）
    ///////////////////////////////////////////////////////////////////
    /**
     * アルバム情報入力画面の表示
     * @param itemSourceId
     */
    private void showAlbumInfoEntryActivity(String albumTitle, String albumDescription, int itemSourceId)
    {
        PmoLog.v(TAG);
        //中身空白の場合、当日の日付を自動生成
        if(TextUtils.isEmpty(albumTitle)){
            // An empty title is replaced by today's abbreviated date text as the pre-filled
            // suggestion; the user can still edit it.
            albumTitle = LocaleUtil.getAbbreviatedTodayText(this);
        }

        Intent intent = new Intent(this, AlbumEditActivity.class);
        // The same edit screen is used for new albums; the boolean extra marks this as creation,
        // and the result carries the title and description under the same key names.
        intent.putExtra("INTENT_KEY_NEW_ALBUM", true);
        intent.putExtra("INTENT_KEY_ALBUM_TITLE", albumTitle);
        intent.putExtra("INTENT_KEY_ALBUM_DESCRIPTION", albumDescription);
        intent.putExtra("INTENT_KEY_ITEM_SOURCE_ID", itemSourceId);
        startActivityForResult(intent, REQUESTCODE_ALBUM_INFOS);
    }

    ///////////////////////////////////////////////////////////////////
    //アルバムの追加アイテムのソース選択
    ///////////////////////////////////////////////////////////////////
    /**
     * 追加アイテムの選択元（選択状態を含む）を表示する
     * @param hasNoAlbum
     */
    private void startSelectItemFromActivity(boolean hasNoAlbum)
    {
        PmoLog.v(TAG);
        Intent intent = new Intent(this, CommonListActivity.class);
        // The list contents depend on mHasNoAlbum. The position returned as
        // INTENT_KEY_COMMONLIST_SELECTED_LIST_POS is mapped back to a source ID by
        // getSelectFromId.
        intent.putExtra("INTENT_KEY_COMMONLIST_ACTIVITY_TITLE", getString(R.string.str_action_general_selectmediafiles));
        intent.putExtra("INTENT_KEY_COMMONLIST_LIST_ITEMS", getSelectItemFromList(hasNoAlbum));
        intent.putExtra("INTENT_KEY_VIEW_NAME", "UI-NEW-ALB_ITEM_FROM");
        intent.putExtra("INTENT_KEY_COMMONLIST_CANCEL_BUTTON_LABEL", getString(R.string.str_btn_back));
        startActivityForResult(intent, REQUESTCODE_SELECT_ITEM_FROM);
    }

    //取得アイテムリスト
    //A. アルバム有り
    //  <all> <my collection> <phone> <take photo>
    //B. アルバム無し
    //  <all> <phone> <take photo>
    private String[] getSelectItemFromList(boolean hasNoAlbum) {
        // Order here must match the switch cases in getSelectFromId. The no-album list omits the
        // second entry, so every later index shifts down by one.
        return !hasNoAlbum ? new String[]{
                getString(R.string.str_menu_from_all),
                getString(R.string.str_menu_from_my_collection),
                getString(R.string.str_menu_from_phone),
                getString(R.string.str_menu_take_photo)
        } : new String[] {
                getString(R.string.str_menu_from_all),
                getString(R.string.str_menu_from_phone),
                getString(R.string.str_menu_take_photo)
        };
    }

    /**
     * 追加アイテムの選択元IDを取得
     * @param intent
     * @param hasNoAlbum
     * @return
     */
    private int getSelectFromId(Intent intent, boolean hasNoAlbum)
    {
        // Index 0 keeps this initial value; every other accepted index overwrites it.
        int selectFromId = 4;
        // A missing position reads as -1, which neither switch accepts, so it throws.
        int selectedIndex = intent.getIntExtra("INTENT_KEY_COMMONLIST_SELECTED_LIST_POS", -1);

        // Example: with albums present, index 1 gives 5 and needUpload(5) returns NO. Without
        // albums, index 1 gives 3, and needUpload(3) returns YES.
        if(!hasNoAlbum){
            //A. アルバムが有る場合
            //総合
            //Myコレクション
            //ケータイ
            //撮影
            switch (selectedIndex) {
                case 0:
                    break;
                case 1:
                    selectFromId = 5;
                    break;
                case 2:
                    selectFromId = 3;
                    break;
                case 3:
                    selectFromId = 1;
                    break;
                default:
                    throw new IllegalStateException("selectedIndex is invalid.");
            }
        }
        else {
            //B. アルバムが無い場合
            //総合
            //ケータイ
            //撮影
            switch(selectedIndex){
                case 0:
                    break;
                case 1:
                    selectFromId = 3;
                    break;
                case 2:
                    selectFromId = 1;
                    break;
                default:
                    throw new IllegalStateException("selectedIndex is invalid.");
            }
        }

        return selectFromId;
    }

    ///////////////////////////////////////////////////////////////////
    //追加するファイル一覧の表示
    ///////////////////////////////////////////////////////////////////
    /**
     * 追加対象になるアイテム、および選択状態の表示
     * @param hasNoAlbum
     * @param startFromId
     * @param selectFromId
     */
    private void startSelectItemsActivity(boolean hasNoAlbum, int startFromId, int selectFromId)
    {
        // actionId is 1 normally and 2 when the user has no album; it is forwarded unchanged to
        // CommonSelectActivity.
        int actionId = 1;
        //アルバムがない場合
        if(hasNoAlbum){
            actionId = 2;
        }

        //Site Catalyst
        switch(selectFromId){
            case 1:
            case 3:
                SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Start");
                break;
        }

        //遷移
        Intent intent = new Intent(this, CommonSelectActivity.class);
        intent.putExtra(CommonSelectActivity.INTENT_KEY_START_FROM_ID, startFromId);
        intent.putExtra(CommonSelectActivity.INTENT_KEY_SELECT_FROM_ID, selectFromId);
        intent.putExtra(CommonSelectActivity.INTENT_KEY_ACTION_ID, actionId);
        startActivityForResult(intent, REQUESTCODE_SELECT_FILES);
    }

    private static Pair<Integer, ArrayList<CommonItemDto>> getSelectedFilesFromResult(Intent result)
    {
        PmoLog.v(TAG);

        // Defaults double as the failure result. Any thrown check is caught, so the method always
        // returns a pair, with 0 or null for whatever could not be read.
        int                      uploadFromId = 0;
        ArrayList<CommonItemDto> items        = null;
        try {
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            uploadFromId = result.getIntExtra(CommonSelectActivity.INTENT_KEY_SELECT_FROM_ID, 0);
            if (uploadFromId == 0) {
                throw new IllegalStateException("uploadFromId == COMMONITEM_FROMID_NULL");
            }

            Serializable               ser      = result.getSerializableExtra("INTENT_KEY_SELECTED_ITEM_LIST");
            if (ser != null) {
                // An extra of any other Serializable type is ignored, leaving items null so the
                // flow asks for selection again.
                if (ser instanceof CommonItemListDto) {
                    CommonItemListDto itemListDto = (CommonItemListDto) ser;
                    items = itemListDto.mItemList;
                }
            }

        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return new Pair<Integer, ArrayList<CommonItemDto>>(uploadFromId, items);
    }

    ///////////////////////////////////////////////////////////////////
    //リクエスト処理
    ///////////////////////////////////////////////////////////////////
    /**
     * アルバム作成
     * @param requestManger
     * @param albumTitle
     * @param albumDescription
     * @param addItems
     * @param uploadFromId
     * @return
     */
    private boolean startAlbumCreation(WebRequestManager requestManger,
                                       String albumTitle,
                                       String albumDescription,
                                       ArrayList<CommonItemDto> addItems,
                                       int uploadFromId)
    {
        PmoLog.v(TAG);
        boolean bResult = true;
        String albumDescription_copy = null;

        // The event is sent on every creation attempt, before the checks below run.
        SiteCatalystHelper.sendEvent("CreateCollection", "CreateCollection", "Finish");
        try {
            if(requestManger==null){
                throw new IllegalStateException("requestManger == null");
            }
            if((addItems == null) || (addItems.isEmpty())) {
                throw new IllegalStateException("addItems == empty");
            }
            if (TextUtils.isEmpty(albumTitle)) {
                throw new IllegalStateException("albumTitle == empty");
            }
            // A null description is sent as an empty string; the title must be non-empty.
            albumDescription_copy = albumDescription == null ? "" : albumDescription;

            //リクエストを起動する
            int needUpload = needUpload(uploadFromId);
            switch (needUpload) {
                case NEED_UPLOAD_ITEM_YES:
                    //AlbumCreate
                    postCreateAlbumRequest(requestManger, albumTitle, albumDescription_copy, null);
                    break;
                case NEED_UPLOAD_ITEM_NO:
                    //AlbumCreate -> Item add
                    postCreateAlbumRequest(requestManger, albumTitle, albumDescription_copy, addItems);
                    break;
                case NEED_UPLOAD_ITEM_NULL:
                default:
                    // An unrecognised source ID throws, is caught below, and returns false so
                    // doNextAction finishes cancelled.
                    throw new IllegalStateException("invalid state:" + uploadFromId);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            bResult = false;
        }

        return bResult;
    }

    /**
     * POST
     * @param requestManger
     * @param albumTitle
     * @param albumDescription
     * @param addItems
     * @return
     */
    private boolean postCreateAlbumRequest(WebRequestManager requestManger,
                                           String albumTitle,
                                           String albumDescription,
                                           ArrayList<CommonItemDto> addItems)
    {
        PmoLog.v(TAG);
        ArrayList<String> addItemIds = null;
        if ((addItems != null) && (addItems.size() > 0)) {
            addItemIds = new ArrayList<String>();
            for (CommonItemDto item : addItems) {
                // Each item is identified to the server by its mPath, in list order.
                addItemIds.add(item.mPath);
            }
        }

        Object userData = null;
        requestManger.postCreateAlbumRequest(albumTitle, albumDescription, addItemIds, userData, this);
        // The flag is set right after posting, so a resume before the response arrives finishes
        // the activity instead of re-posting.
        mIsRequestPosted = true;
        //保存中プログレス表示
        showSavingProgress();
        return false;
    }

    // アルバム作成リクエストの応答処理
    @Override
    public void onCreateAlbumResponse(CreateAlbumContext context,
                                      WebRequestManager.ResponseStatus status,
                                      CreateAlbumResult result)
    {
        PmoLog.v(TAG, "ResponseStatus: " + status);
        // The outstanding-request state is cleared first, whatever the outcome.
        mIsRequestPosted = false;
        dismissSavingProgress();

        boolean bResult   = false;
        int     needUpload = NEED_UPLOAD_ITEM_NULL;

        try {
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            if(result==null){
                throw new IllegalStateException("result == null");
            }
            if ((TextUtils.isEmpty(result.mNewId))) {
                throw new IllegalStateException("result.mNewId == empty");
            }
            //albumが作成され、albumIdが取得された
            String newAlbumId = result.mNewId;

            //追加アイテムのソースによって、アップロード要否を判定する
            needUpload = needUpload(mSelectFromId);

            switch (needUpload)
            {
                case NEED_UPLOAD_ITEM_YES:
                    //アルバムにアイテムをアップロード
                    UploadHelper.startUploadItemsToMyCollection(this, mAddItems, newAlbumId);
                    Toast.makeText(this, getString(R.string.str_status_uploadstart), Toast.LENGTH_LONG).show();
                    bResult = true;
                    break;
                case NEED_UPLOAD_ITEM_NO:
                    //アイテムはアルバム作成時に追加済み
                    bResult = true;
                    break;
                case NEED_UPLOAD_ITEM_NULL:
                    //switch (needUpload)文に対して、不正な条件
                default:
                    // A source ID that maps to no upload mode lands here; it is treated as a
                    // failed creation.
                    throw new IllegalStateException("needUpload: " + needUpload);
            }

        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            bResult = false;
        }

        if (bResult) {
            finishActivityBySucceeded();
        }
        else {
            // New Album Creation Failed !!!
            int errorMessageResId = 0;
            // needUpload becomes YES only after the status and result checks pass. This message
            // therefore appears only when starting the upload or its toast threw, not for a failed
            // request.
            if (needUpload == NEED_UPLOAD_ITEM_YES) {
                errorMessageResId = R.string.str_error_upload_nonetwork;
            }
            else if (status == WebRequestManager.ResponseStatus.CONNECTION_ERROR) {
                errorMessageResId = R.string.str_error_general_nonetwork;
            }
            else {
                errorMessageResId = R.string.str_error_general_tryagainlater;
            }
            Toast.makeText(this, getString(errorMessageResId), Toast.LENGTH_LONG).show();
            finishActivityByCancelled();
        }

    }

    ///////////////////////////////////////////////////////////////////
    //Finish
    ///////////////////////////////////////////////////////////////////
    /**
     * 「完了」ボタン（フィニッシュ）以外「キャンセル」　（失敗扱い）
     */
    private void finishActivityByCancelled() {
        PmoLog.v(TAG);

        //戻り値
        setResult(Activity.RESULT_CANCELED);
        //Activityを終了
        finish();
    }

    /**
     * 「完了」ボタンのクリック時
     */
    private void finishActivityBySucceeded()
    {
        PmoLog.v(TAG);

        setResult(Activity.RESULT_OK);
        // Caller IDs 4 and 7 get a bare RESULT_OK. Every other caller, including an unknown 0,
        // also receives the extra asking the album list to refresh.
        switch(mStartFromId){
            case 4:
            case 7:
                finish();
                break;
            default:
                finishActivityAndRefreshAlbumList();    //アルバムを作成、アルバムリスト画面に戻る
                break;
        }
    }
    /**
     * インテントを渡して（更新ＯＫ）、アルバムリスト画面に戻る
     */
    private void finishActivityAndRefreshAlbumList()
    {
        PmoLog.v(TAG);
        Intent intent = new Intent();
        intent.putExtra("INTENT_KEY_ALBUMLIST_REFRESH_ALBUMLIST", true);
        // Replaces the result set in finishActivityBySucceeded with one carrying the refresh
        // extra.
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    ///////////////////////////////////////////////////////////////////
    //条件：Upload要否
    ///////////////////////////////////////////////////////////////////
    /**
     * Upload要否判定
     * @return NEED_UPLOAD_ITEM_YES  :<要>
     *         NEED_UPLOAD_ITEM_NO   :<不要> (クラウド上のアイテム参照)
     *         NEED_UPLOAD_ITEM_NULL :<未知数>
     */
    private int needUpload(int startViewId)
    {
        PmoLog.v(TAG);
        int bResult = NEED_UPLOAD_ITEM_NULL;

        // Source IDs 1, 2, 3 and 7 need an upload, 4 and 5 reference existing cloud items, and
        // anything else is logged and returns NULL so callers treat it as an error.
        switch(startViewId){
            case 1:
            case 2:
            case 3:
            case 7:
                bResult = NEED_UPLOAD_ITEM_YES;
                break;
            case 4:
            case 5:
                bResult = NEED_UPLOAD_ITEM_NO;
                break;
            default:
                PmoLog.e(TAG, "invalid startViewId: " + startViewId);
                bResult = NEED_UPLOAD_ITEM_NULL;
                break;
        }

        return bResult;
    }

    ///////////////////////////////////////////////////////////////////
    //Progress Dialog
    ///////////////////////////////////////////////////////////////////
    private void showSavingProgress()
    {
        PmoLog.v(TAG);
        // At most one dialog is kept. A second call while one is referenced only logs; it does not
        // show another dialog.
        if(mProgressDialog!=null){
            PmoLog.e(TAG, "mProgressDialog is not null.");
        }
        else{
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.str_status_saving));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    private void dismissSavingProgress()
    {
        PmoLog.v(TAG);
        // The reference is cleared only after a showing dialog is dismissed, which lets
        // showSavingProgress create a fresh one later.
        if((mProgressDialog != null) && (mProgressDialog.isShowing())){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
