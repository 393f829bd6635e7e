/*
 * Static helpers that carry out a collection detail screen's actions. Each one starts another
 * screen, turns a screen's result Intent into an upload or add-items request, or asks for
 * confirmation and then sends a remove, delete or leave request. Screen starters take a request
 * code, and the caller is expected to hand the returned Intent to the matching add method, which
 * reads the extras named here. Server requests show a spinner that a wrapping listener closes
 * before forwarding the status. Most failures end in a logged error and a toast, and page names
 * and events go to SiteCatalystHelper along the way.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.exception.ItemNotSelectedException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.camera.CameraActivity;
import com.draratro.pmo.pmoa.common.AddPhotoDialog;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.common.CommonItemListDto;
import com.draratro.pmo.pmoa.common.CommonSelectActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryActivity;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryRequestIntentDto;
import com.draratro.pmo.pmoa.localgallery.LocalGalleryResultIntentDto;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.sscollection.member.SsCollectionInfoActivity;
import com.draratro.pmo.pmoa.sscollection.member.SsInviteGuestsActivity;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutNotification;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SpinnerDialogUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Package-private and holding no state besides the log tag, so every method is static and can be
 * called from any screen of this package without setup.
 */
class SsActionHelper {

    /**
     * Tag passed to PmoLog for each error logged in this helper.
     */
    private static final String TAG = "SsActionHelper";

    /**
     * <P>コレクション情報画面へ遷移</P>
     * 
     * @param activity
     * @param collectionId
     */
    public static void showSsCollectionInfo(PmoBaseActivity activity, String collectionId) {
        // Passes the collection id as a string extra under the key that inviteGuests and
        // showMembers also use; an empty or null id is not checked here and goes through as is.
        Intent intent = new Intent(activity, SsCollectionInfoActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId);
        activity.startActivity(intent);
    }

    /**
     * <P>カメラアプリを起動</P>
     * 
     * @param activity
     * @param requestCode
     */
    public static void startCameraActivity(PmoBaseActivity activity, int requestCode) {
        // Started for a result: the Intent returned under requestCode is the one
        // addPhotoToSsCollection reads, expecting a CommonItemDto under
        // INTENT_KEY_CAMERA_SELECTED_LOCAL_ITEM. The video-capture flag is false and the next
        // button gets the add label resource.
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("INTENT_KEY_CAMERA_IS_VIDEO_CAPTURE", false);
        intent.putExtra("INTENT_KEY_CAMERA_NEXT_BTN_RES_ID", R.string.str_btn_add);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * <P>「ゲストを招待」画面へ遷移</P>
     * 
     * @param activity
     * @param collectionId
     */
    public static void inviteGuests(PmoBaseActivity activity, String collectionId) {
        Intent intent = new Intent(activity, SsInviteGuestsActivity.class);
        // Unlike the info screen, this screen gets an action string as well as the collection id
        // on the same Intent.
        intent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_INVITE_TO_EXISTING_SS_COLLECTION");
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId);
        activity.startActivity(intent);
    }

    /**
     * <P>コレクションメンバー画面へ遷移</P>
     * 
     * @param activity
     * @param collectionId
     */
    public static void showMembers(PmoBaseActivity activity, String collectionId) {
        Intent intent = new Intent(activity, SsCollectionInfoActivity.class);
        intent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId);
        activity.startActivity(intent);
    }

    /**
     * <P>選択共有ヘルプ画面へ遷移</P>
     * 
     * @param activity
     */
    public static void openSsHelpPage(PmoBaseActivity activity) {
        // The URL comes from LocaleUtil given the activity and is opened by whichever app handles
        // ACTION_VIEW; if none does, startActivity throws ActivityNotFoundException, which nothing
        // here catches.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocaleUtil.getSsHelpUrl(activity)));
        // setFlags replaces any existing flags rather than adding to them; NEW_TASK lets the
        // viewer run in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * <P>設定画面へ遷移</P>
     * 
     * @param activity
     */
    public static void showSettings(PmoBaseActivity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * <P>「ファイルを追加」画面へ遷移</P>
     * 
     * @param activity
     * @param requestCode
     */
    public static void selectFilesFromGallery(PmoBaseActivity activity, int requestCode) {
        // Sends a freshly constructed request DTO, with cancel and add labels for the back and
        // next buttons; the result for requestCode is meant for addFilesToSsCollection, which
        // reads INTENT_KEY_LOCAL_GALLERY_RESULT.
        Intent intent = new Intent(activity, LocalGalleryActivity.class);
        intent.putExtra("INTENT_KEY_LOCAL_GALLERY_DATA", new LocalGalleryRequestIntentDto());
        intent.putExtra("INTENT_KEY_LOCAL_GALLERY_BACK_BTN_RES_ID", R.string.str_btn_cancel);
        intent.putExtra("INTENT_KEY_LOCAL_GALLERY_NEXT_BTN_RES_ID", R.string.str_btn_add);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * <P>選択ファイルをコレクションに追加</P>
     * 
     * @param activity
     * @param data
     * @param collectionId
     */
    public static void addFilesToSsCollection(PmoBaseActivity activity, Intent data, String collectionId) {
        // Every check below throws inside the try, so an empty id, a null data Intent
        // (NullPointerException), a wrong parcelable type or an empty selection all end the same
        // way: logged, the generic try-again toast shown, and no upload started.
        try {
            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalStateException("collectionId == empty");
            }
            Parcelable parcelable = data.getParcelableExtra("INTENT_KEY_LOCAL_GALLERY_RESULT");
            if (parcelable == null || !(parcelable instanceof LocalGalleryResultIntentDto)) {
                throw new IllegalStateException("parcelable == null");
            }
            LocalGalleryResultIntentDto result = (LocalGalleryResultIntentDto) parcelable;
            ArrayList<CommonItemDto> itemList = result.mSelectedItemList;
            if (itemList == null || itemList.isEmpty()) {
                throw new IllegalStateException("itemList == empty");
            }

            // The three events are sent before the upload starts, so they are recorded even if
            // startUploadItemsToSsCollection then throws; the count is the list size, e.g. "3" for
            // three selected items.
            SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom", "AddItemFrom", "Gallery");
            SiteCatalystHelper.sendEvent("AddItemCountToSsCollection", "AddCount", Integer.toString(itemList.size()));
            SiteCatalystHelper.sendEvent("AddItemToSsCollection", "AddItemToSsCollection", "Finish");

            // アップロード開始
            UploadHelper.startUploadItemsToSsCollection(activity, itemList, collectionId);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * <P>カメラアプリで撮影した写真をコレクションに追加。<br>
     * アップロードを開始。</P>
     * 
     * @param activity
     * @param data
     * @param collectionId
     */
    public static void addPhotoToSsCollection(PmoBaseActivity activity, Intent data, String collectionId) {
        try {
            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalStateException("collectionId == empty");
            }
            // The single taken photo is wrapped in a one-element list so the same list-based
            // upload call as the gallery path can be used.
            ArrayList<CommonItemDto> takenPhoto = new ArrayList<CommonItemDto>(1);
            // The extra must be a CommonItemDto; a missing or other object throws and ends in the
            // generic toast, like the empty-id case. Unlike the gallery path, no SiteCatalyst
            // events are sent here.
            Serializable obj = data.getSerializableExtra("INTENT_KEY_CAMERA_SELECTED_LOCAL_ITEM");
            if (obj == null || !(obj instanceof CommonItemDto)) {
                throw new IllegalStateException("invalid serializable");
            }
            takenPhoto.add((CommonItemDto) obj);
            // アップロード開始
            UploadHelper.startUploadItemsToSsCollection(activity, takenPhoto, collectionId);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * <P>「アイテムを追加」ダイアログを表示。<br>
     * ダイアログ表示後のイベントは各リスナーの処理に丸投げ。</P>
     * 
     * @param activity
     * @param collection
     * @param activityRequestCode
     * @return
     */
    public static AddPhotoDialog addItemsFromOtherToSsCollection(final PmoBaseActivity activity,
            final SsCollection collection, final int activityRequestCode) {
        // スクリーン計測開始
        SiteCatalystHelper.sendPageName("UI-EDT-1ALB_ITEM_FROM");
        // The dialog is returned so the caller can keep a reference to it; nothing in this helper
        // dismisses it.
        AddPhotoDialog dialog = new AddPhotoDialog();
        dialog.show(activity, 5, new AddPhotoDialog.OnClickMenuListener() {
            @Override
            public void onMenuItemClick(int id) {
                // Only menu ids 3 and 1 send the manual upload start event, but every id, these
                // included, is passed on unchanged to selectItemsFromOtherActivity.
                if (id == 3 || id == 1) {
                    SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Start");
                }

                selectItemsFromOtherActivity(activity, id, activityRequestCode);
            }

            @Override
            public void onCancelButtonClick() {
                // スクリーン計測（選択キャンセル）
                if (collection != null) {
                    // Reports the non-select page name when the dialog is cancelled; sendPageName
                    // throws IllegalStateException for a collection type other than 1 or 2, and
                    // nothing in this listener catches it.
                    sendPageName(false, collection);
                }
            }
        });
        return dialog;
    }

    /**
     * <P>「アイテムを追加」ダイアログからの選択肢選択時の処理</P>
     * 
     * @param activity
     * @param id
     * @param activityRequestCode
     */
    public static void selectItemsFromOtherActivity(PmoBaseActivity activity, int id, int activityRequestCode) {
        // The chosen menu id travels under INTENT_KEY_SELECT_FROM_ID, the same key
        // addItemsToSsCollection reads from its data Intent to pick a branch; the start-from and
        // action ids are fixed values, and the result comes back under activityRequestCode.
        Intent i = new Intent(activity, CommonSelectActivity.class);
        i.putExtra("INTENT_KEY_START_FROM_ID", 9);
        i.putExtra("INTENT_KEY_SELECT_FROM_ID", id);
        i.putExtra("INTENT_KEY_ACTION_ID", 5);
        activity.startActivityForResult(i, activityRequestCode);
    }

    /**
     * <P>各アクションから選択されたアイテムのリストをもとに、<br>
     * 始点ごとに異なる処理を追加アップロード。</P>
     * 
     * @param activity
     * @param data
     * @param collectionId
     * @param pmoSsConnect
     * @param listener
     */
    public static void addItemsToSsCollection(PmoBaseActivity activity, Intent data, String collectionId,
            PmoSsConnect pmoSsConnect, PmoSsConnect.SsAddItemsListener listener) {
        try {
            // Both verifier calls run inside the try, so anything they throw also ends in the
            // generic toast instead of reaching the caller.
            PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
            PmoSsVerifier.verifySsListener(listener);

            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalStateException("collectionId == empty");
            }
            Serializable object = data.getSerializableExtra("INTENT_KEY_SELECTED_ITEM_LIST");
            if (object == null || !(object instanceof CommonItemListDto)) {
                throw new IllegalStateException("INTENT_KEY_SELECTED_ITEM_LIST == empty");
            }

            ArrayList<CommonItemDto> itemList = ((CommonItemListDto) object).mItemList;
            if (itemList == null || itemList.isEmpty()) {
                throw new IllegalStateException("itemList == empty");
            }
            // A missing extra yields 0, which falls to the default branch and throws, so no upload
            // or request starts and the generic toast is shown.
            int fromId = data.getIntExtra("INTENT_KEY_SELECT_FROM_ID", 0);
            // Ids 1, 2 and 3 upload the items through UploadHelper, while 4 and 5 ask the server
            // through pmoSsConnect to add them; within each group the branches differ only in the
            // AddItemFrom label sent.
            switch (fromId) {
            case 1:
            case 2:
                // システムカメラで撮影／システムカメラロールから選択
                SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom", "AddItemFrom", "TakePhoto");
                UploadHelper.startUploadItemsToSsCollection(activity, itemList, collectionId);
                break;
            case 3:
                // ファイルから選択
                SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom", "AddItemFrom", "LocalStorage");
                UploadHelper.startUploadItemsToSsCollection(activity, itemList, collectionId);
                break;
            case 4:
                // 選択共有アイテム選択から選択
                SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom", "AddItemFrom", "All");
                requestToAddItemsToSsCollection(activity, collectionId, itemList, pmoSsConnect, listener);
                break;
            case 5:
                // コレクション詳細画面から選択
                SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom", "AddItemFrom", "Collection");
                requestToAddItemsToSsCollection(activity, collectionId, itemList, pmoSsConnect, listener);
                break;
            default:
                throw new IllegalStateException("unsupported fromId: " + fromId);
            }
            // For ids 4 and 5 these events are sent once the request has been issued, not when its
            // listener reports back, so they do not reflect whether the server accepted the items.
            SiteCatalystHelper.sendEvent("AddItemCountToSsCollection", "AddCount", Integer.toString(itemList.size()));
            SiteCatalystHelper.sendEvent("AddItemToSsCollection", "AddItemToSsCollection", "Finish");
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * <P>選択されたアイテムを既存コレクションへ追加リクエスト</P>
     * 
     * @param activity
     * @param collectionId
     * @param itemList
     * @param pmoSsConnect
     * @param listener
     */
    private static void requestToAddItemsToSsCollection(PmoBaseActivity activity, String collectionId,
            ArrayList<CommonItemDto> itemList, PmoSsConnect pmoSsConnect,
            final PmoSsConnect.SsAddItemsListener listener) {

        // The spinner opens before the request is issued and is closed either by the wrapping
        // listener when the response arrives or by the catch block if issuing throws.
        final ProgressDialog dialog = SpinnerDialogUtil.show(activity, R.string.str_status_saving);

        try {
            // Wraps the caller's listener so the spinner is dismissed first, then the status,
            // collection id and succeeded id list are forwarded unchanged; the null check lets a
            // null listener be passed without failing.
            pmoSsConnect.requestToAddItemsToSsCollection(collectionId, itemList,
                    new PmoSsConnect.SsAddItemsListener() {
                @Override
                public void onSsItemsAdded(WebRequestManager.ResponseStatus status, String collectionId,
                        List<String> succeededIdList) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onSsItemsAdded(status, collectionId, succeededIdList);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // If issuing the request throws, the spinner is closed, the error logged and passed on
            // to the caller, which shows the toast and skips its count and finish events.
            dialog.dismiss();
            throw new IllegalStateException(e);
        }
    }

    /**
     * <P>選択アイテムの削除確認ダイアログ</P>
     * 
     * @param activity
     * @param collection
     * @param selectedItems
     * @param pmoSsConnect
     * @param listener
     */
    public static void removeSelectedItems(final PmoBaseActivity activity, final SsCollection collection,
            final HashMap<String, InlineItem> selectedItems, final PmoSsConnect pmoSsConnect,
            final SsCollection.RemoveItemListener listener) {
        // A null or empty map throws ItemNotSelectedException and shows the no-selection toast;
        // only the map's keys are used as item ids, and the InlineItem values are never read.
        try {
            PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
            PmoSsVerifier.verifySsListener(listener);

            if (selectedItems == null || selectedItems.isEmpty()) {
                throw new ItemNotSelectedException();
            }
            final ArrayList<String> itemIdList = new ArrayList<String>(selectedItems.size());
            for (String key : selectedItems.keySet()) {
                // Null or empty keys are logged and skipped rather than failing the whole call;
                // e.g. keys {"a", ""} give ["a"], while a map whose only key is empty leaves the
                // list empty and leads to the item-not-found toast.
                if (TextUtils.isEmpty(key)) {
                    PmoLog.e(TAG, "itemId == empty");
                } else {
                    itemIdList.add(key);
                }
            }
            if (itemIdList.isEmpty()) {
                throw new ItemNotFoundException();
            }
            // The id list is final so the positive-button listener can capture it; nothing is
            // removed until the user presses the remove button.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.str_notetitle_general_removemediafiles)
                    .setMessage(R.string.str_note_ss_removemediafiles)
                    .setPositiveButton(R.string.str_btn_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            requestToRemoveItems(activity, collection, itemIdList, pmoSsConnect, listener);
                        }
                    }).setNegativeButton(R.string.str_btn_cancel, null);
            AlertDialog dialog = builder.create();
            // With both calls, neither an outside tap nor the back key closes the dialog, so it
            // ends only through one of its two buttons; cancel has no listener and just closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } catch (ItemNotSelectedException e) {
            showToast(activity, R.string.str_error_general_noselection);
        } catch (ItemNotFoundException e) {
            showToast(activity, R.string.str_error_general_itemnotfound);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * <P>選択アイテムの削除リクエスト</P>
     * 
     * @param activity
     * @param collection
     * @param itemIdList
     * @param pmoSsConnect
     * @param listener
     */
    private static void requestToRemoveItems(PmoBaseActivity activity, SsCollection collection,
            ArrayList<String> itemIdList, PmoSsConnect pmoSsConnect, final SsCollection.RemoveItemListener listener) {
        // Opened before the request; each path closes it: the wrapper when a response arrives, and
        // both catch blocks after showing their toast.
        final ProgressDialog dialog = SpinnerDialogUtil.show(activity, R.string.str_status_removing);
        try {
            // removeItemsById on the collection issues the request; the wrapping listener
            // dismisses the spinner before forwarding the status to the caller's listener.
            collection.removeItemsById(itemIdList, pmoSsConnect, new SsCollection.RemoveItemListener() {
                @Override
                public void onItemRemoved(WebRequestManager.ResponseStatus status) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onItemRemoved(status);
                    }
                }
            });
        } catch (ItemNotFoundException e) {
            // ItemNotFoundException from removeItemsById gets its own toast, and any other
            // exception is logged and shown as try-again. Neither is rethrown, so the caller's
            // listener is not called on these paths.
            showToast(activity, R.string.str_error_general_itemnotfound);
            dialog.dismiss();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
            dialog.dismiss();
        }
    }

    /**
     * <P>コレクション削除確認ダイアログ</P>
     * 
     * @param activity
     * @param collectionId
     * @param selectiveShare
     * @param pmoSsConnect
     * @param listener
     */
    public static void deleteSsCollection(final PmoBaseActivity activity, final String collectionId,
            final SelectiveShare selectiveShare, PmoSsConnect pmoSsConnect,
            final SsList.DeleteSsCollectionListener listener) {
        // These checks run outside any try, so whatever they throw reaches the caller before any
        // dialog is shown.
        PmoSsVerifier.verifyCollectionId(collectionId);
        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        // The parameter is not final, so this final copy is what the anonymous click listener
        // captures.
        final PmoSsConnect finalConnect = pmoSsConnect;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.str_notetitle_ss_delete)
                .setMessage(R.string.str_note_ss_delete)
                .setPositiveButton(R.string.str_btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The confirmation dialog is closed before the request so that only the
                        // deleting spinner stays on screen.
                        dialog.dismiss();
                        requestToDeleteSsCollection(activity, collectionId, selectiveShare, finalConnect, listener);
                    }
                }).setNegativeButton(R.string.str_btn_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * <P>コレクション削除リクエスト</P>
     * 
     * @param activity
     * @param collectionId
     * @param selectiveShare
     * @param pmoSsConnect
     * @param listener
     */
    private static void requestToDeleteSsCollection(final PmoBaseActivity activity, final String collectionId,
            final SelectiveShare selectiveShare, PmoSsConnect pmoSsConnect,
            final SsList.DeleteSsCollectionListener listener) {
        final ProgressDialog dialog = SpinnerDialogUtil.show(activity, R.string.str_status_deleting);

        try {
            // Issues the delete and wraps the listener so the spinner closes before the status is
            // forwarded.
            selectiveShare.deleteSsCollection(collectionId, pmoSsConnect, new SsList.DeleteSsCollectionListener() {
                @Override
                public void onSsCollectionDeleted(WebRequestManager.ResponseStatus status) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onSsCollectionDeleted(status);
                    }
                }
            });

            // These two calls run as soon as the request has been issued, before any response, so
            // the shortcut event and notification clearing happen whatever status later reaches
            // the listener.
            SsSiteCatalystHelper.sendSsShortcutDisabledAutomatically(activity);
            SsShortcutNotification.clearAndStartDetectionIfNeeded(activity, collectionId);
        } catch (Exception e) {
            // On failure the error is only logged and the spinner closed; no toast is shown and
            // the listener is not called, so the caller gets no signal.
            PmoLog.e(TAG, e);
            dialog.dismiss();
        }
    }

    /**
     * <P>コレクションから退会確認ダイアログ</P>
     * 
     * @param activity
     * @param collectionId
     * @param selectiveShare
     * @param pmoSsConnect
     * @param listener
     */
    public static void leaveSsCollection(final PmoBaseActivity activity, final String collectionId,
            final SelectiveShare selectiveShare, PmoSsConnect pmoSsConnect,
            final SsList.LeaveSsCollectionListener listener) {
        // Same order as deleteSsCollection: verify outside any try, then confirm; anything a
        // verifier throws reaches the caller.
        PmoSsVerifier.verifyCollectionId(collectionId);
        PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
        PmoSsVerifier.verifySsListener(listener);

        // Final copy for the click listener to capture, as in deleteSsCollection.
        final PmoSsConnect finalConnect = pmoSsConnect;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.str_title_leave_collction)
                .setMessage(R.string.str_note_leave_collection)
                .setPositiveButton(R.string.str_btn_leave_collection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        requestToLeaveSsCollection(activity, collectionId, selectiveShare, finalConnect, listener);
                    }
                }).setNegativeButton(R.string.str_btn_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * <P>コレクションから退会リクエスト</P>
     * 
     * @param activity
     * @param collectionId
     * @param selectiveShare
     * @param pmoSsConnect
     * @param listener
     */
    private static void requestToLeaveSsCollection(final PmoBaseActivity activity, final String collectionId,
            final SelectiveShare selectiveShare, PmoSsConnect pmoSsConnect,
            final SsList.LeaveSsCollectionListener listener) {
        // Uses the loading label; the wrapping listener and the catch block are the only places
        // that close it.
        final ProgressDialog dialog = SpinnerDialogUtil.show(activity, R.string.str_status_loading);

        try {
            selectiveShare.leaveSsCollection(collectionId, pmoSsConnect, new SsList.LeaveSsCollectionListener() {
                @Override
                public void onSsCollectionLeft(WebRequestManager.ResponseStatus status) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onSsCollectionLeft(status);
                    }
                }
            });

            // As in the delete path, these run right after the request is issued rather than in
            // the listener.
            SsSiteCatalystHelper.sendSsShortcutDisabledAutomatically(activity);
            SsShortcutNotification.clearAndStartDetectionIfNeeded(activity, collectionId);
        } catch (Exception e) {
            // Only logged: no toast and no listener call.
            PmoLog.e(TAG, e);
            dialog.dismiss();
        }
    }

    /**
     * <P>スクリーン計測</P>
     * 
     * @param isSelectMode
     * @param collection
     * @throws IllegalStateException
     */
    public static void sendPageName(boolean isSelectMode, SsCollection collection) throws IllegalStateException {
        // A null collection throws at once; callers must catch IllegalStateException themselves.
        if (collection == null) {
            throw new IllegalStateException("collection == null");
        }

        // Only types 1 and 2 are mapped; any other type throws in either mode.
        int collectionType = collection.getCollectionType();

        if (isSelectMode) {
            // 選択モード
            switch (collectionType) {
            case 1:
                SiteCatalystHelper.sendPageName("UI-VIEW-1SS_HOST_SELECT");
                break;
            case 2:
                SiteCatalystHelper.sendPageName("UI-VIEW-1SS_GUEST_SELECT");
                break;
            default:
                throw new IllegalStateException("invalid colleciton type: " + collectionType);
            }
        } else {
            // 非選択モード
            Integer itemCount = collection.getItemCount();
            // A null item count counts as not empty: e.g. type 1 with count 0 sends
            // UI-VIEW-1SS_HOST_NO, while count null or 4 sends UI-VIEW-1SS_HOST. Select mode never
            // reads the count.
            boolean isNoItem = (itemCount != null && itemCount.intValue() == 0) ? true : false;

            switch (collectionType) {
            case 1:
                SiteCatalystHelper.sendPageName(isNoItem ? "UI-VIEW-1SS_HOST_NO" : "UI-VIEW-1SS_HOST");
                break;
            case 2:
                SiteCatalystHelper.sendPageName(isNoItem ? "UI-VIEW-1SS_GUEST_NO" : "UI-VIEW-1SS_GUEST");
                break;
            default:
                throw new IllegalStateException("invalid colleciton type: " + collectionType);
            }
        }
    }

    /**
     * <P>SS APIレスポンス失敗時のトースト表示</P>
     * <P>レスポンス成功の場合はfalseを返す。</P>
     * 
     * @param activity
     * @param status
     * @return
     */
    public static boolean showResponseErrorToast(Activity activity, WebRequestManager.ResponseStatus status) {
        // Starts as failed so every status other than SUCCEEDED returns true: e.g.
        // CONNECTION_ERROR shows the no-network toast and returns true, while SUCCEEDED shows
        // nothing and returns false. A null status makes the enum switch throw
        // NullPointerException.
        boolean isResponseFailed = true;
        switch (status) {
        case SUCCEEDED:
            isResponseFailed = false;
            break;
        case CONNECTION_ERROR:
            showToast(activity, R.string.str_error_general_nonetwork);
            break;
        default:
            showToast(activity, R.string.str_error_general_tryagainlater);
            break;
        }
        return isResponseFailed;
    }

    private static void showToast(Activity activity, int stringResId) {
        // Every toast from this helper is long and takes a string resource id, so the text comes
        // from the app's resources.
        Toast.makeText(activity, stringResId, Toast.LENGTH_LONG).show();
    }

}
