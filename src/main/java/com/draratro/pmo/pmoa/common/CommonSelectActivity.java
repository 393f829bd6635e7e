package com.draratro.pmo.pmoa.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.album.AlbumDto;
import com.draratro.pmo.pmoa.album.AlbumItemDtoList;
import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.album.AlbumOneActivity;
import com.draratro.pmo.pmoa.album.AlbumOneIntentSetDto;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.calendar.CalendarActivity;
import com.draratro.pmo.pmoa.camera.CameraActivity;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryRequestIntentDto;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryResultIntentDto;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SystemUiUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Transparent activity which lets the user select an album or items from a sub-activity
 * (camera, local gallery, calendar or album) and returns the selection to the caller.
 */
public class CommonSelectActivity extends ActionBarActivity {

    private static final String TAG = "CommonSelectActivity";

    /** Intent Keys [KIND_ACTION_ID] */
    public static final String INTENT_KEY_ACTION_ID = "INTENT_KEY_ACTION_ID";
    /** Intent Keys [START_FROM_ID] */
    public static final String INTENT_KEY_START_FROM_ID = "INTENT_KEY_START_FROM_ID";
    /** Intent Keys [SELECT_FROM_ID] */
    public static final String INTENT_KEY_SELECT_FROM_ID = "INTENT_KEY_SELECT_FROM_ID";
    /** Intent Result Keys [SELECTED_ALBUM] */
    public static final String INTENT_KEY_SELECTED_ALBUM = "INTENT_KEY_SELECTED_ALBUM";
    /** Intent Result Keys [SELECTED_ITEM_LIST] */
    public static final String INTENT_KEY_SELECTED_ITEM_LIST = "INTENT_KEY_SELECTED_ITEM_LIST";

    /** Request Code [SELECT_ALBUM_FROM_ALBUM_LIST] */
    private static final int REQUEST_SELECT_ALBUM_FROM_ALBUM_LIST = 1;
    /** Request Code [SELECT_ITEMS_FROM_ALBUM] */
    private static final int REQUEST_SELECT_ITEMS_FROM_ALBUM = 2;
    /** Request Code [SELECT_ITEMS_FROM_CALENDAR] */
    private static final int REQUEST_SELECT_ITEMS_FROM_CALENDAR = 3;
    /** Request Code [SELECT_ITEMS_FROM_GALLERY] */
    private static final int REQUEST_SELECT_ITEMS_FROM_GALLERY = 4;
    /** Request Code [TAKE_A_PHOTO] */
    private static final int REQUEST_TAKE_A_PHOTO = 5;

    /** Instance State Key [SAVED_INSTANCESTATE_ACTIVITY_MODE] */
    private static final String SAVED_INSTANCESTATE_ACTIVITY_MODE = "SAVED_INSTANCESTATE_ACTIVITY_MODE";
    /** Instance State Key [SAVED_INSTANCESTATE_START_FROM_ID] */
    private static final String SAVED_INSTANCESTATE_START_FROM_ID = "SAVED_INSTANCESTATE_START_FROM_ID";
    /** Instance State Key [SAVED_INSTANCESTATE_SELECT_FROM_ID] */
    private static final String SAVED_INSTANCESTATE_SELECT_FROM_ID = "SAVED_INSTANCESTATE_SELECT_FROM_ID";
    /** Instance State Key [SAVED_INSTANCESTATE_SELECTED_ALBUMDTO] */
    private static final String SAVED_INSTANCESTATE_SELECTED_ALBUMDTO = "SAVED_INSTANCESTATE_SELECTED_ALBUMDTO";

    /**
     * Action kind from the caller; the switches below treat 1 and 2 alike, and 3 and 5 alike. 0
     * means unset.
     */
    private int mActionId = 0;
    private int mStartFromId = 0;
    /** For sub-activities selecting items */
    private int mSelectFromId = 0;

    /**
     * Album picked in the album-list step. It is saved in the instance state so the album-screen
     * result can still return it after recreation.
     */
    private AlbumDto mSelectedAlbumDto = null;

    public CommonSelectActivity() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PmoLog.d(TAG);
        try {
            // Step1 runs before super.onCreate() and Step2 after setContentView(). Keep this split
            // order when moving either call.
            SystemUiUtil.hideActionBarStep1(this);

            /*
             * Base
             */
            super.onCreate(savedInstanceState);

            /*
             * Contents
             */
            setContentView(R.layout.transparent_activity);

            SystemUiUtil.hideActionBarStep2(this);

            /* Retrieves the starting intent */
            Intent intent = getIntent();
            if (null == intent) {
                throw new IllegalStateException("intent == null");
            }
            /* Clears the intent before getting value for onResume() invocation */
            this.setIntent(null);

            /* Retrieves and checks ActionKind (It's required, and checked IllegalStateException.) */
            mActionId = intent.getIntExtra(INTENT_KEY_ACTION_ID, 0);
            // getIntExtra() returns 0 when the extra is absent, so a missing value and an explicit
            // 0 are both rejected.
            if (mActionId == 0) {
                throw new IllegalStateException("mActionId == ACTION_KIND_UNKNOWN");
            }

            /* Retrieves and checks START_FROM_ID (It's required, and checked IllegalStateException.) */
            mStartFromId = intent.getIntExtra(INTENT_KEY_START_FROM_ID, 0);
            if (mStartFromId == 0) {
                throw new IllegalStateException("mStartFromId == CommonItemFromId.COMMONITEM_FROMID_NULL");
            }

            /* Retrieves and checks SELECT_FROM_ID (It's required, and checked IllegalStateException.)  */
            mSelectFromId = intent.getIntExtra(INTENT_KEY_SELECT_FROM_ID, 0);
            if (mSelectFromId == 0) {
                throw new IllegalStateException("mSelectFromId == CommonItemFromId.COMMONITEM_FROMID_NULL");
            }
        } catch (Exception e) {
            // Any failure here, including a missing or zero id, ends the activity with
            // RESULT_CANCELED instead of propagating.
            PmoLog.e(TAG, e);
            finishActivityByCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The pending result is taken and cleared before dispatch, so it is consumed once even
            // if its handler throws. With no pending result, the selection screen for
            // mSelectFromId is started.
            if (mActivityResult != null) {
                /*
                 * On-receiving result from sub-activities
                 */
                final ActivityResultDto result = mActivityResult;
                mActivityResult = null;
                // A result without an intent cancels the whole selection, even for the calendar,
                // whose handler does not read it.
                if (result.mIntent == null) {
                    throw new IllegalStateException("result.mIntent == null");
                }
                switch (result.mRequestCode) {
                    case REQUEST_SELECT_ALBUM_FROM_ALBUM_LIST:
                        onAlbumSelected(mActionId, result.mResultCode, result.mIntent);
                        break;
                    case REQUEST_SELECT_ITEMS_FROM_ALBUM:
                        onItemsSelectedFromAlbum(mActionId, result.mResultCode, result.mIntent);
                        break;
                    case REQUEST_SELECT_ITEMS_FROM_CALENDAR:
                        onItemsSelectedFromCalendar(result.mResultCode);
                        break;
                    case REQUEST_SELECT_ITEMS_FROM_GALLERY:
                        onItemsSelectedFromGallery(result.mResultCode, result.mIntent);
                        break;
                    case REQUEST_TAKE_A_PHOTO:
                        onPhotoTakenByCamera(result.mResultCode, result.mIntent);
                        break;
                    // Unknown request codes end in the catch below, which cancels.
                    default:
                        throw new IllegalStateException("invalid request code: " + result.mRequestCode);
                }
            } else {
                /*
                 * On-start to select items from sub-activities
                 */
                selectItemsFromActivity(mActionId, mSelectFromId);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finishActivityByCancel();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        PmoLog.d(TAG);
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate(), so the saved values override those just read from the
        // intent. mSelectedAlbumDto is restored for onItemsSelectedFromAlbum().
        mActionId = savedInstanceState.getInt(SAVED_INSTANCESTATE_ACTIVITY_MODE);
        mStartFromId = savedInstanceState.getInt(SAVED_INSTANCESTATE_START_FROM_ID);
        mSelectFromId = savedInstanceState.getInt(SAVED_INSTANCESTATE_SELECT_FROM_ID);
        mSelectedAlbumDto = (AlbumDto) savedInstanceState.getSerializable(SAVED_INSTANCESTATE_SELECTED_ALBUMDTO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PmoLog.d(TAG);
        super.onSaveInstanceState(outState);

        outState.putInt(SAVED_INSTANCESTATE_ACTIVITY_MODE, mActionId);
        outState.putInt(SAVED_INSTANCESTATE_START_FROM_ID, mStartFromId);
        outState.putInt(SAVED_INSTANCESTATE_SELECT_FROM_ID, mSelectFromId);
        outState.putSerializable(SAVED_INSTANCESTATE_SELECTED_ALBUMDTO, mSelectedAlbumDto);
    }

    /**
     * Selects items from sub-activities.
     *
     * @param actionId This is the input value in this object.
     * @param fromId The source to select items from.
     * @throws java.lang.IllegalStateException fromId is invalid value.
     */
    private void selectItemsFromActivity(int actionId, int fromId) throws IllegalStateException {
        PmoLog.d(TAG, "actionId: " + actionId + " fromId:" + fromId);

        // Codes follow CommonViewId: 1 camera picture, 3 gallery, 4 calendar, 5 album. Others,
        // including 2 (video), throw, and the caller cancels.
        switch (fromId) {
            case 1: /* camera */
                takePhoto(actionId);
                break;
            case 3: /* gallery */
                selectItemsFromGallery(actionId);
                break;
            case 5: /* album */
                selectAlbumFromAlbumList(actionId);
                break;
            case 4: /* calendar */
                selectItemsFromCalendar(actionId);
                break;
            default:
                throw new IllegalStateException("unknown fromId: " + mSelectFromId);
        }
    }

    /**
     * Allows user to use Local Gallery screen for selecting items.
     *
     * @param actionId This is the input value in this object.
     */
    @SuppressWarnings("ResourceType")
    private void selectItemsFromGallery(int actionId) {
        /* Sets button labels by ActionKind */
        final Intent intent = new Intent(this, LocalGalleryActivity.class);

        intent.putExtra("INTENT_KEY_LOCAL_GALLERY_DATA", new LocalGalleryRequestIntentDto());

        // Labels by action: 1 and 2 give Back/Create, 3 and 5 give Cancel/Add, and any other gives
        // Cancel/Upload. The calendar uses Next instead of Upload.
        int backBtnResId;
        int nextBtnResId;
        switch (actionId) {
            case 1:
            case 2:
                backBtnResId = R.string.str_btn_back;
                nextBtnResId = R.string.str_btn_create;
                break;
            case 3:
            case 5:
                backBtnResId = R.string.str_btn_cancel;
                nextBtnResId = R.string.str_btn_add;
                break;
            default:
                backBtnResId = R.string.str_btn_cancel;
                nextBtnResId = R.string.str_btn_upload;
                break;
        }

        intent.putExtra("INTENT_KEY_LOCAL_GALLERY_BACK_BTN_RES_ID", backBtnResId);
        intent.putExtra("INTENT_KEY_LOCAL_GALLERY_NEXT_BTN_RES_ID", nextBtnResId);
        startActivityForResult(intent, REQUEST_SELECT_ITEMS_FROM_GALLERY);
    }

    /**
     * Allows user to use Calendar screen for selecting items.
     *
     * @param actionId This is the input value in this object.
     */
    @SuppressWarnings("ResourceType")
    private void selectItemsFromCalendar(int actionId) {
        /* Sets button labels by ActionKind */
        final Intent intent = new Intent(this, CalendarActivity.class);
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SELECT_ITEMS_FROM_CALENDAR");

        // Same table as the gallery except that the default next label is Next.
        int backBtnResId = 0;
        int nextBtnResId = 0;
        switch (actionId) {
            case 1:
            case 2:
                backBtnResId = R.string.str_btn_back;
                nextBtnResId = R.string.str_btn_create;
                break;
            case 3:
            case 5:
                backBtnResId = R.string.str_btn_cancel;
                nextBtnResId = R.string.str_btn_add;
                break;
            default:
                backBtnResId = R.string.str_btn_cancel;
                nextBtnResId = R.string.str_btn_next;
                break;
        }

        intent.putExtra("INTENT_BACK_BTN_RES_ID", backBtnResId);
        intent.putExtra("INTENT_NEXT_BTN_RES_ID", nextBtnResId);
        startActivityForResult(intent, REQUEST_SELECT_ITEMS_FROM_CALENDAR);
    }

    /**
     * Allows user to use Camera screen for taking photo.
     *
     * @param actionId This is the input field in this object.
     * @return Whether started to use Camera
     */
    private boolean takePhoto(int actionId) {
        // If external storage is not mounted, only a toast is shown and false is returned. No
        // sub-activity starts, and the back key is what ends this activity.
        boolean startedCameraIntent = false;

        /* Checks SD card and notifies to user by Toast */
        String extStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state string and is
        // treated as no SD card.
        if (!extStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, getString(R.string.str_error_general_nosdcard), Toast.LENGTH_LONG).show();
        } else {
            // Camera labels: 1 and 2 give Create, 4 gives Upload, and anything else gives Add.
            int nextBtnResId;
            switch (actionId) {
                case 1:
                case 2:
                    nextBtnResId = R.string.str_btn_create;
                    break;
                case 4:
                    nextBtnResId = R.string.str_btn_upload;
                    break;
                default:
                    nextBtnResId = R.string.str_btn_add;
                    break;
            }

            /* Invokes capture of picture by Camera Activity in this application */
            final Intent intent = new Intent(this, CameraActivity.class);
            // Still capture only; video capture is never requested from here.
            intent.putExtra("INTENT_KEY_CAMERA_IS_VIDEO_CAPTURE", false);
            intent.putExtra("INTENT_KEY_CAMERA_NEXT_BTN_RES_ID", nextBtnResId);
            startActivityForResult(intent, REQUEST_TAKE_A_PHOTO);
            startedCameraIntent = true;
        }
        return startedCameraIntent;
    }

    /**
     * Allows user to use Album-list screen for selecting an album.
     *
     * @param actionId This is the input value in this object.
     * @throws java.lang.IllegalStateException
     *            on an action-kind which does not allow selecting an album.
     * @see CommonSelectActivity#INTENT_KEY_ACTION_ID
     * @see CommonSelectActivity#INTENT_KEY_START_FROM_ID
     */
    private void selectAlbumFromAlbumList(int actionId) throws IllegalStateException {
        PmoLog.d(TAG);

        /* Sets button label by ActionKind */
        mSelectedAlbumDto = null;
        // The album from an earlier pass is dropped first, so a restarted selection never returns
        // a stale album.
        final Intent intent = new Intent(this, AlbumListActivity.class);
        int backBtnResId = 0;
        // Only actions 1, 2, 3 and 5 may pick an album; any other throws and the selection is
        // cancelled.
        switch (actionId) {
            case 1:
            case 2:
                backBtnResId = R.string.str_btn_back;
                break;
            case 3:
            case 5:
                backBtnResId = R.string.str_btn_cancel;
                break;
            default:
                throw new IllegalStateException("invalid actionId: " + actionId);
        }

        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1);
        // A single album may be chosen; onAlbumSelected() reads only the first entry.
        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 1);
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_action_general_selectmediafiles);
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_BUTTON_RESID", backBtnResId);
        // The caller's start-from id is passed through unchanged, as it is for the album screen.
        intent.putExtra(INTENT_KEY_START_FROM_ID, mStartFromId);
        startActivityForResult(intent, REQUEST_SELECT_ALBUM_FROM_ALBUM_LIST);
    }

    /**
     * Allows user to know event-of selected-album from Album List screen.
     *
     * @param actionId This is the input field in this object.
     * @param resultCode On-called from onActivityResult(), which might be RESULT_OK or RESULT_CANCELED.
     * @param intent Object of Intent, which is received in result of request for selecting album.
     * @throws java.lang.IllegalStateException the result is not OK, or the album-information in intent-data is invalid.
     */
    private void onAlbumSelected(int actionId, int resultCode, Intent intent) throws IllegalStateException {
        // Cancelling in the album list cancels the whole selection. This differs from the album
        // screen, which returns to the list.
        if (resultCode != RESULT_OK) {
            throw new IllegalStateException("resultCode != RESULT_OK");
        }

        /* Retrieves selected AlbumDto object */
        ArrayList<AlbumDto> albumDtoList = null;
        Serializable serializable = intent.getSerializableExtra("INTENT_KEY_ALBUMLIST_SELECTED_ALBUMDTOS");
        if (null == serializable || !(serializable instanceof ArrayList)) {
            throw new IllegalStateException("invalid serializable");
        }
        // The element type is not checked here. A non-AlbumDto element fails with
        // ClassCastException on get(0) below, and onResume() turns that into a cancel.
        albumDtoList = (ArrayList<AlbumDto>) serializable;
        if (albumDtoList.isEmpty()) {
            throw new IllegalStateException("albumDtoList == empty");
        }

        mSelectedAlbumDto = albumDtoList.get(0);
        if (mSelectedAlbumDto == null) {
            throw new IllegalStateException("mSelectedAlbumDto == empty");
        }
        selectItemsFromAlbum(actionId, mSelectedAlbumDto);
    }

    /**
     * Allows user to use Album screen for selecting items.
     *
     * @param actionId This is the input value in this object.
     * @param album Object of AlbumDto, which is the information of selected album.
     * @throws java.lang.IllegalStateException actionId does not allow selecting items from an album.
     * @see AlbumOneIntentSetDto
     */
    private void selectItemsFromAlbum(int actionId, AlbumDto album) throws IllegalStateException {
        final Intent intent = new Intent(this, AlbumOneActivity.class);
        AlbumOneIntentSetDto setDto =
                new AlbumOneIntentSetDto(album, -1, false, null);
        // setDto is changed after putExtra(). The extra is written out only when the intent is
        // sent, so its button fields must be set before startActivityForResult().
        intent.putExtra("INTENT_KEY_ALBUMONE_SETDTO", setDto);
        intent.putExtra(INTENT_KEY_START_FROM_ID, mStartFromId);

        // Back is always Back on the album screen. Action 2 cannot pick items from an existing
        // album and is cancelled.
        switch (actionId) {
            case 1:
                setDto.mBackBtnResId = R.string.str_btn_back;
                setDto.mNextBtnResId = R.string.str_btn_create;
                break;
            case 2:
                throw new IllegalStateException("ACTION_KIND_ADD_TO_NEW_ALBUM_WITHOUT_ALBUM");
            case 3:
            case 5:
                setDto.mBackBtnResId = R.string.str_btn_back;
                setDto.mNextBtnResId = R.string.str_btn_add;
                break;
            default:
                setDto.mBackBtnResId = R.string.str_btn_back;
                setDto.mNextBtnResId = R.string.str_btn_next;
                break;
        }
        startActivityForResult(intent, REQUEST_SELECT_ITEMS_FROM_ALBUM);
    }

    /**
     * Allows user to know event-of selected-items from Local Gallery screen.
     *
     * @param resultCode On-called from onActivityResult(), which might be RESULT_OK or RESULT_CANCELED.
     * @param intent Object of Intent, which is received in result of request for selecting local item.
     */
    private void onItemsSelectedFromGallery(int resultCode, Intent intent) throws IllegalStateException {
        if (resultCode != RESULT_OK) {
            throw new IllegalStateException("resultCode != RESULT_OK");
        }
        Parcelable parcelable = intent.getParcelableExtra("INTENT_KEY_LOCAL_GALLERY_RESULT");
        if (null == parcelable || !(parcelable instanceof LocalGalleryResultIntentDto)) {
            throw new IllegalStateException("invalid parcelable");
        }
        final LocalGalleryResultIntentDto result = (LocalGalleryResultIntentDto) parcelable;
        // The source id comes from the gallery's own result rather than a fixed gallery id.
        int selectedItemFrom = result.mSelectedItemFrom;
        ArrayList<CommonItemDto> selectedItemList = result.mSelectedItemList;

        finishActivityWithResult(Activity.RESULT_OK, selectedItemFrom, selectedItemList);
    }

    /**
     * Allows user to know event-of selected-items from Calendar screen.
     *
     * @param resultCode On-called from onActivityResult(), which might be RESULT_OK or RESULT_CANCELED.
     */
    private void onItemsSelectedFromCalendar(int resultCode) {
        // The calendar hands its selection over through PmoApplication, not the result intent. The
        // map is taken and cleared before the result code is checked, so it is cleared on cancel
        // too.
        HashMap<String, ContentDto> selectedItemMap = PmoApplication.getPmoApplication().getSelectedItemMap();
        PmoApplication.getPmoApplication().setSelectedItemMap(null);

        if (resultCode != RESULT_OK) {
            PmoLog.e(TAG, "resultCode != RESULT_OK");
            finishActivityByCancel();
        } else {
            /* Sets selected Date's item-list */
            ArrayList<CommonItemDto> listDto = new ArrayList<CommonItemDto>(selectedItemMap.size());
            Set<Map.Entry<String, ContentDto>> set = selectedItemMap.entrySet();
            // Null entries and null contents are skipped. HashMap iteration order is unspecified,
            // so the returned item order is too.
            for (Map.Entry<String, ContentDto> e : set) {
                if (e == null) {
                    PmoLog.e(TAG, "entry is null.");
                    continue;
                }

                ContentDto content = e.getValue();
                if (content == null) {
                    PmoLog.e(TAG, "content is null.");
                    continue;
                }

                listDto.add(CommonItemDto.createFromItemId(content.mId, content.mType, content.isSoundPhoto()));
            }

            /* Returns the selected items as selected from calendar */
            finishActivityWithResult(Activity.RESULT_OK, 4, listDto);
        }
    }

    /**
     * Allows user to request event-of selected-items from Album screen.
     *
     * @param actionId This is the input value in this object.
     * @param resultCode On-called from onActivityResult(), which might be RESULT_OK or RESULT_CANCELED.
     * @param intent Object of Intent, which is received in result of request for selecting item.
     * @throws IllegalStateException mSelectedAlbumDto is null, mId in it is invalid,
     *                               or returned serializable from the other activity is invalid.
     */
    private void onItemsSelectedFromAlbum(int actionId, int resultCode, Intent intent) throws IllegalStateException {
        /*
         * Not OK: goes back to the album list
         */
        if (resultCode != RESULT_OK) {
            // Not OK goes back to the album list, which also clears mSelectedAlbumDto, instead of
            // cancelling.
            selectAlbumFromAlbumList(actionId);
        } else {
            if (mSelectedAlbumDto == null) {
                throw new IllegalStateException("mSelectedAlbumDto == null");
            }
            if (TextUtils.isEmpty(mSelectedAlbumDto.mId)) {
                throw new IllegalStateException("mSelectedAlbumDto.mId == empty");
            }

            Serializable serializable = intent.getSerializableExtra("INTENT_KEY_ALBUMONE_SELECTED_IDS");
            if (null == serializable || !(serializable instanceof AlbumItemDtoList)) {
                throw new IllegalStateException("invalid serializable:" + serializable);
            }

            AlbumItemDtoList albumItemData = (AlbumItemDtoList) serializable;
            // This can be null when the album list is absent or empty; that null is passed on as
            // the selected list.
            ArrayList<CommonItemDto> listDto = convertCommonItemListDtoFrom(albumItemData);
            // 5 is CommonViewId.VIEW_ID_ALBUM; finishActivityWithResult() attaches
            // mSelectedAlbumDto for this id.
            finishActivityWithResult(Activity.RESULT_OK, 5, listDto);
        }
    }

    /**
     * Allows user to know the item of photo taken by Camera screen.
     *
     * @param resultCode On-called from onActivityResult(), which might be RESULT_OK or RESULT_CANCELED.
     * @param intent Object of Intent, which is received in result of request for selecting local item.
     * @throws IllegalStateException Failed to get CommonItemDto object.
     */
    private void onPhotoTakenByCamera(int resultCode, Intent intent) throws IllegalStateException {
        if (resultCode != RESULT_OK) {
            throw new IllegalStateException("resultCode != RESULT_OK");
        }
        if (null == intent) {
            throw new IllegalStateException("result.mIntent == null");
        }

        /* Retrieves and checks CommonItemDto from Intent */
        final ArrayList<CommonItemDto> itemList = new ArrayList<CommonItemDto>(1);
        {
            /* Retrieves CommonItemDto of captured image */
            Serializable obj = intent.getSerializableExtra("INTENT_KEY_CAMERA_SELECTED_LOCAL_ITEM");
            if (obj == null || !(obj instanceof CommonItemDto)) {
                throw new IllegalStateException("invalid serializable");
            }
            itemList.add((CommonItemDto) obj);
        }

        // 1 is CommonViewId.VIEW_ID_CAMERA_PICTURE; the list always holds exactly one item.
        finishActivityWithResult(Activity.RESULT_OK, 1, itemList);
    }


    /******************************
     * Get source data from
     ******************************/

    private ArrayList<CommonItemDto> convertCommonItemListDtoFrom(AlbumItemDtoList albumItemDataList) {
        // Returns null, not an empty list, when the input is null, has size 0, or has a null
        // mItemList. Items with a null or empty id are skipped. The type comes from the MIME type,
        // unlike the calendar path, which uses mType.
        ArrayList<CommonItemDto> toList = null;

        if (albumItemDataList != null && albumItemDataList.getAlbumItemDataListSize() > 0) {
            final ArrayList<ContentDto> fromList = albumItemDataList.mItemList;
            if (null == fromList) {
                PmoLog.e(TAG, "fromList is empty.");
            } else {
                toList = new ArrayList<CommonItemDto>();
                for (ContentDto data : fromList) {
                    if (data == null || data.mId == null || data.mId.equals("")) {
                        PmoLog.e(TAG, "data is invalid.");
                        continue;
                    }

                    int type = MimeTypeUtil.getContentType(data.mMimeType);
                    toList.add(CommonItemDto.createFromItemId(data.mId, type, data.isSoundPhoto()));
                }
            }
        } else {
            PmoLog.e(TAG, "albumItemDataList is empty.");
        }

        return toList;
    }


    /******************************
     * 	Event handler
     ******************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back always cancels the whole selection, whichever sub-screen was last shown.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishActivityByCancel();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    /******************************
     *  Internal Access Methods
     ******************************/

    /**
     * Finishes this activity by cancel.
     *
     */
    protected void finishActivityByCancel() {
        // The canceled result carries an empty intent rather than null data.
        final Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Finishes activity by resultCode.
     *
     * @param resultCode One of either Activity.RESULT_OK or Activity.RESULT_CANCELED.
     * @param selectedFromId Id of the source which items are selected from.
     * @param selectedItems List of selected CommonItemDto.
     * @see #convertCommonItemListDtoFrom(AlbumItemDtoList)
     */
    private void finishActivityWithResult(int resultCode, int selectedFromId, ArrayList<CommonItemDto> selectedItems) {
        // On a non-OK code the intent carries no extras. The album is attached only when the items
        // came from an album (id 5).
        final Intent intent = new Intent();
        if (resultCode == RESULT_OK) {
            intent.putExtra(INTENT_KEY_SELECT_FROM_ID, selectedFromId);
            intent.putExtra(INTENT_KEY_SELECTED_ITEM_LIST, new CommonItemListDto(selectedItems));
            if (selectedFromId == 5) {
                if (mSelectedAlbumDto != null) {
                    intent.putExtra(INTENT_KEY_SELECTED_ALBUM, mSelectedAlbumDto);
                } else {
                    PmoLog.e(TAG, "mSelectedAlbumDto == null");
                }
            }
        }
        setResult(resultCode, intent);
        finish();
    }

}
