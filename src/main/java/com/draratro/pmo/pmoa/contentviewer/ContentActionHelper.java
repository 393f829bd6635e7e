/*
 * Static helpers that carry out per-item actions of the content viewer: share, edit title and
 * description, rotate, delete, remove from a collection, and download the original file. Each
 * action works on the item at a list index, found through a ContentListResolver. Most actions
 * follow one path: confirm with the user if needed, show a spinner or progress dialog, and ask the
 * resolver or downloader to do the work. When that work reports back, a callback shows a toast
 * chosen by the response status, dismisses the dialog and, only on success, notifies the caller's
 * listener. Editing takes two steps: editContentInformation launches the edit screen with the
 * index stored as user data, and the Intent overload of updateContentInformation reads that index
 * back from the result. Every public method catches its own exceptions and logs them instead of
 * throwing.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.common.CommonEditActivity;
import com.draratro.pmo.pmoa.common.CommonEditActivitySettings;
import com.draratro.pmo.pmoa.common.CommonEditDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.Sharer;
import com.draratro.pmo.pmoa.util.SpinnerDialogUtil;
import com.draratro.pmo.pmoa.util.download.FileDownloadCallback;
import com.draratro.pmo.pmoa.util.download.FileDownloadResultCode;
import com.draratro.pmo.pmoa.util.download.OriginalFileDownloader;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * コンテンツアクションヘルパー
 *
 */
class ContentActionHelper {

    private static final String TAG = "ContentActionHelper";

    /**
     * シェア
     *
     * @param activity アクティビティ
     * @param pmoWebImageCache Web画像キャッシュ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     */
    public static void shareContent(final Activity activity, final PmoWebImageCache pmoWebImageCache, final ContentListResolver contentListResolver, final int index) {
        PmoLog.d(TAG, "index: " + index);

        try {
            // The analytics start event is sent before the content lookup, so it is recorded even
            // when getContent fails and control jumps to the catch block.
            SiteCatalystHelper.sendEvent("ShareItemToOtherApp", "ShareItemToOtherApp", "Start");

            // On failure getContent has already shown an item-not-found toast before it throws, so
            // the catch below only needs to log.
            final ContentDto content = getContent(activity, contentListResolver, index);

            // The list type is read once here so that both share callbacks can report the same
            // view name when sharing ends, whether it was cancelled or finished.
            final int listType = contentListResolver.getContentListType();

            // Sharer works on a list of item ids; a one-element list shares just this item.
            final ArrayList<String> sharedItemIdList = new ArrayList<String>(1);
            sharedItemIdList.add(content.mId);

            final Sharer sharer = new Sharer();
            // Both listener methods do the same thing, so a cancelled share and a finished share
            // leave the analytics in the same state.
            sharer.shareFile(activity , pmoWebImageCache, sharedItemIdList, new Sharer.ShareStatusListener() {
                @Override
                public void onCancelled() {
                    SiteCatalystHelper.sendPageName(ContentViewNameHelper.getViewName(listType));
                }

                @Override
                public void onFinished() {
                    SiteCatalystHelper.sendPageName(ContentViewNameHelper.getViewName(listType));
                }
            });

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 情報編集
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     * @param requestCode リクエストコード
     */
    public static void editContentInformation(final PmoBaseActivity activity, final ContentListResolver contentListResolver, final int index, final int requestCode) {
        PmoLog.d(TAG, "index: " + index);

        try {
            final ContentDto content = getContent(activity, contentListResolver, index);

            final String dlgTitle = activity.getString(R.string.str_action_general_editdetails);
            final String btnLabelOk = activity.getString(R.string.str_btn_save);
            final String btnLabelCancel = activity.getString(R.string.str_btn_cancel);

            final CommonEditActivitySettings settings = new CommonEditActivitySettings();
            settings.mActivityUiSettings = new CommonEditActivitySettings.ActivityUiSettings();
            settings.mActivityUiSettings.mActivityTitle = dlgTitle;
            settings.mActivityUiSettings.mBtnLabelOk = btnLabelOk;
            settings.mActivityUiSettings.mBtnLabelCancel = btnLabelCancel;

            // The single-line field carries the title and the multi-line field carries the
            // description; both are marked blank-permitted so the user can clear them.
            settings.mEditTextSingle1 = new CommonEditActivitySettings.EditTextArea();
            final String hintSingleLineText = activity.getString(R.string.str_hint_mediafiles_titleoptional);
            settings.mEditTextSingle1.mHint = hintSingleLineText;
            settings.mEditTextSingle1.mText = content.mTitle;
            settings.mEditTextSingle1.mBlankPermitted = true;

            settings.mEditTextMulti = new CommonEditActivitySettings.EditTextArea();
            final String hintMultiLineText = activity.getString(R.string.str_hint_mediafiles_descriptionoptional);
            settings.mEditTextMulti.mHint = hintMultiLineText;
            settings.mEditTextMulti.mText = content.mDescription;
            settings.mEditTextMulti.mBlankPermitted = true;

            // The index makes a round trip through the edit screen as user data. The Intent
            // overload of updateContentInformation insists that it comes back as an Integer: for
            // example, index 3 is boxed here and unboxed to 3 there, so the same item gets
            // updated.
            settings.mUserData = Integer.valueOf(index);

            final Intent intent = new Intent(activity, CommonEditActivity.class);
            intent.putExtra("INTENT_KEY_COMMONEDIT_SETTINGS", settings);
            intent.putExtra("INTENT_KEY_VIEW_NAME", "UI-EDT-1ITEM_INFO");

            // The result arrives in the caller's onActivityResult under requestCode, and its data
            // Intent is what the Intent overload of updateContentInformation parses.
            activity.startActivityForResult(intent, requestCode);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 情報更新
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param intent データ
     * @param listener アイテム情報更新リスナー
     */
    public static void updateContentInformation(final Activity activity, final ContentListResolver contentListResolver, final Intent intent, final OnContentUpdateListener listener) {
        PmoLog.v(TAG);

        try {
            // Each validation failure throws into the catch below, so a missing or malformed
            // result is only logged: no toast appears and no update request is sent.
            if(intent == null) throw new IllegalStateException("intent == null");

            final Serializable serializable = intent.getSerializableExtra("INTENT_KEY_COMMONEDIT_RESULT");
            // The edit result is read under this key and must be a CommonEditDto.
            if(serializable == null || !(serializable instanceof CommonEditDto)) throw new IllegalStateException("invalid serializable");

            final CommonEditDto result = (CommonEditDto) serializable;

            final Object object = result.mUserData;
            // mUserData must be the Integer index that editContentInformation stored; anything
            // else aborts the update.
            if(object == null || !(object instanceof Integer)) throw new IllegalStateException("invalid object: " + object);

            final int index = (Integer) object;

            // Title and description must both be non-null but may be empty strings, matching the
            // blank-permitted edit fields.
            final String title = result.mEditTextSingle1;
            if(title == null) throw new IllegalStateException("title == null");

            final String description = result.mEditTextMulti;
            if(description == null) throw new IllegalStateException("description == null");

            updateContentInformation(activity, contentListResolver, index, title, description, listener);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 情報更新
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     * @param title タイトル
     * @param description 説明文
     * @param listener アイテム情報更新リスナー
     */
    public static void updateContentInformation(final Activity activity, final ContentListResolver contentListResolver, final int index, final String title, final String description, final OnContentUpdateListener listener) {
        PmoLog.d(TAG, "index: " + index);

        try {
            // The spinner is shown before the request and dismissed only inside the resolver
            // callback, after the toast and listener have run.
            final ProgressDialog dialog = SpinnerDialogUtil.show(activity, R.string.str_status_saving);
            contentListResolver.requestUpdateItemInformation(index, title, description, new ContentListResolver.OnContentInformationListener() {

                @Override
                public void onContentInformationUpdated(final int index, final String title, final String description, final WebRequestManager.ResponseStatus status) {
                    // The index passed on comes from the callback, not from the captured argument,
                    // so the listener receives whatever index the resolver reports.
                    ContentActionHelper.onContentInformationUpdated(activity, index, status, listener);
                    SpinnerDialogUtil.dismiss(dialog);
                }
            });
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 情報更新完了
     *
     * @param activity アクティビティ
     * @param index コンテンツインデックス
     * @param status レスポンスステータス
     * @param listener アイテム情報更新リスナー
     */
    private static void onContentInformationUpdated(final Activity activity, final int index, final WebRequestManager.ResponseStatus status, final OnContentUpdateListener listener) {
        PmoLog.d(TAG, "index: " + index + " status: " + status);

        // SUCCEEDED shows the saved message, CONNECTION_ERROR the no-network message, and any
        // other status a generic try-again message.
        switch(status) {
            case SUCCEEDED:
                showToast(activity, R.string.str_status_saved);
                break;

            case CONNECTION_ERROR:
                showToast(activity, R.string.str_error_general_nonetwork);
                break;

            default:
                showToast(activity, R.string.str_error_general_tryagainlater);
                break;
        }

        // The listener is notified only on success, after the toast, and a null listener is
        // allowed.
        if(status == WebRequestManager.ResponseStatus.SUCCEEDED) {
            if(listener != null) {
                listener.onUpdateItemCompleted(index);
            }
        }
    }

    /**
     * コンテンツの回転（向き更新）
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     * @param addOrientation 加算する回転量
     * @param listener アイテム情報更新リスナー
     */
    public static void editItemOrientation(final Activity activity, final ContentListResolver contentListResolver, final int index, final int addOrientation, final OnContentUpdateListener listener) {
        PmoLog.d(TAG, "index: " + index + " addOrientation: " + addOrientation);

        try {
            // addOrientation is handed to the resolver unchanged, and the resolver works out the
            // resulting orientation.
            final ProgressDialog dialog  = SpinnerDialogUtil.show(activity, R.string.str_status_saving);
            contentListResolver.requestUpdateItemOrientation(index, addOrientation, new ContentListResolver.OnContentOrientationListener() {

                @Override
                public void onContentOrientationUpdated(final int index, final int origOri, final int thumbOri, final WebRequestManager.ResponseStatus status) {
                    // The orientation values returned in the callback are not forwarded; only
                    // index and status reach the completion handler.
                    ContentActionHelper.onContentOrientationUpdated(activity, index, status, listener);
                    SpinnerDialogUtil.dismiss(dialog);
                }
            });
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * コンテンツの回転完了
     *
     * @param activity アクティビティ
     * @param index コンテンツインデックス
     * @param status レスポンスステータス
     * @param listener アイテム情報更新リスナー
     */
    private static void onContentOrientationUpdated(final Activity activity, final int index, final WebRequestManager.ResponseStatus status, final OnContentUpdateListener listener) {
        PmoLog.d(TAG, "index: " + index + " status: " + status);

        // The toast mapping here matches the information update: saved, no network, or try again.
        switch(status) {
            case SUCCEEDED:
                showToast(activity, R.string.str_status_saved);
                break;

            case CONNECTION_ERROR:
                showToast(activity, R.string.str_error_general_nonetwork);
                break;

            default:
                showToast(activity, R.string.str_error_general_tryagainlater);
                break;
        }

        if(status == WebRequestManager.ResponseStatus.SUCCEEDED) {
            if(listener != null) {
                listener.onUpdateItemCompleted(index);
            }
        }
    }

    /**
     * コンテンツ削除
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     * @param listener アイテム削除リスナー
     */
    public static void deleteContent(final Activity activity, final ContentListResolver contentListResolver, final int index, final OnContentDeleteListener listener) {
        PmoLog.d(TAG, "index: " + index);

        try {
            // Nothing is sent until the user presses the positive button; the negative button has
            // no listener, so it only closes the dialog.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.str_notetitle_general_deletemediafiles)
                    .setMessage(R.string.str_note_general_deletemediafile)
                    .setPositiveButton(R.string.str_btn_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The spinner is created inside the click handler, so it appears only
                            // after confirmation, and the resolver callback dismisses it.
                            final ProgressDialog progress = SpinnerDialogUtil.show(activity, R.string.str_status_deleting);
                            contentListResolver.requestDeleteItem(index, new ContentListResolver.OnContentDeleteListener() {

                                @Override
                                public void onContentDeleted(final int index, final ContentDto deletedContent, final WebRequestManager.ResponseStatus status) {
                                    ContentActionHelper.onContentDeleted(activity, deletedContent, index, status, listener);
                                    SpinnerDialogUtil.dismiss(progress);
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.str_btn_cancel, null);

            final AlertDialog dialog = builder.create();
            // The dialog can be cancelled with the back key but not by touching outside it, so a
            // stray tap doesn't dismiss the confirmation.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.show();
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * コンテンツ削除完了
     *
     * @param activity アクティビティ
     * @param deletedContent 削除されたコンテンツ
     * @param index コンテンツインデックス
     * @param status レスポンスステータス
     * @param listener アイテム削除リスナー
     */
    private static void onContentDeleted(final Activity activity, final ContentDto deletedContent, final int index, final WebRequestManager.ResponseStatus status, final OnContentDeleteListener listener) {
        PmoLog.d(TAG, "index: " + index + " status: " + status);

        // The delete result maps to a deleted, no-network or try-again toast in the same way as
        // the update handlers.
        switch(status) {
            case SUCCEEDED:
                showToast(activity, R.string.str_status_deleted);
                break;
            
            case CONNECTION_ERROR:
                showToast(activity, R.string.str_error_general_nonetwork);
                break;

            default:
                showToast(activity, R.string.str_error_general_tryagainlater);
                break;
        }
        
        // Upload-ignore registration and the listener call both happen only when the deletion
        // succeeded.
        if(status == WebRequestManager.ResponseStatus.SUCCEEDED) {

            // ステータスが 1 のアイテムのみ、削除したアイテムのハッシュをアップロード除外に登録する
            if(deletedContent != null && deletedContent.mStatus == 1) {
                // The helper takes a list of deleted hashes, so the single hash is wrapped in a
                // one-element list.
                final ArrayList<String> deletedHashList = new ArrayList<String>(1);
                deletedHashList.add(deletedContent.mHash);
                UploadModelHelper.addIgnoreItemsByDeletedItems(activity, deletedHashList);
            }

            // The listener still runs on success when deletedContent is null or its status isn't
            // 1; only the ignore registration is skipped.
            if(listener != null) {
                listener.onDeleteItemCompleted(index);
            }
        }
    }

    /**
     * マイコレクションから除去
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     * @param listener アイテム除去リスナー
     */
    public static void removeItemFromMyCollection(final Activity activity, final ContentListResolver contentListResolver, final int index, final OnContentRemoveListener listener) {
        PmoLog.d(TAG, "index: " + index);

        try {
            // Same confirm-then-request flow as deleteContent. The two remove variants differ only
            // in the confirmation message and in which resolver request they call, and both finish
            // in onContentRemoved.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.str_notetitle_general_removemediafiles)
                    .setMessage(R.string.str_note_general_removemediafile)
                    .setPositiveButton(R.string.str_btn_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final ProgressDialog progress = SpinnerDialogUtil.show(activity, R.string.str_status_removing);
                            contentListResolver.requestRemoveItemFromMyCollection(index, new ContentListResolver.OnContentRemoveFromMyCollectionListener() {

                                @Override
                                public void onContentRemovedFromMyCollection(final String albumId, final String itemId, final int index, final WebRequestManager.ResponseStatus status) {
                                    // itemId comes from the resolver callback and is forwarded so
                                    // the listener can identify the removed item by id as well as
                                    // by index; albumId is not passed on.
                                    ContentActionHelper.onContentRemoved(activity, index, itemId, status, listener);
                                    SpinnerDialogUtil.dismiss(progress);
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.str_btn_cancel, null);

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.show();
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * SS コレクションから除去
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     * @param listener アイテム除去リスナー
     */
    public static void removeItemFromSsCollection(final Activity activity, final ContentListResolver contentListResolver, final int index, final OnContentRemoveListener listener) {
        PmoLog.d(TAG, "index: " + index);

        try {
            // Only the confirmation message and the resolver request differ from
            // removeItemFromMyCollection.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.str_notetitle_general_removemediafiles)
                    .setMessage(R.string.str_note_ss_removemediafile)
                    .setPositiveButton(R.string.str_btn_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final ProgressDialog progress = SpinnerDialogUtil.show(activity, R.string.str_status_removing);
                            contentListResolver.requestRemoveItemFromSsCollection(index, new ContentListResolver.OnContentRemoveFromSsCollectionListener() {

                                @Override
                                public void onContentRemovedFromSsCollection(final String albumId, final String itemId, final int index, final WebRequestManager.ResponseStatus status) {
                                    ContentActionHelper.onContentRemoved(activity, index, itemId, status, listener);
                                    SpinnerDialogUtil.dismiss(progress);
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.str_btn_cancel, null);

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.show();
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * コンテンツ除去完了
     *
     * @param activity アクティビティ
     * @param index コンテンツインデックス
     * @param itemId アイテムID
     * @param status レスポンスステータス
     * @param listener アイテム除去リスナー
     */
    private static void onContentRemoved(final Activity activity, final int index, final String itemId, final WebRequestManager.ResponseStatus status, final OnContentRemoveListener listener) {
        PmoLog.d(TAG, "index: " + index + " status: " + status);

        switch(status) {
            case SUCCEEDED:
                showToast(activity, R.string.str_status_removed);
                break;

            case CONNECTION_ERROR:
                showToast(activity, R.string.str_error_general_nonetwork);
                break;

            default:
                showToast(activity, R.string.str_error_general_tryagainlater);
                break;
        }

        // On success the listener receives both the index and the item id; it is never called on
        // failure.
        if(status == WebRequestManager.ResponseStatus.SUCCEEDED) {
            if(listener != null) {
                listener.onRemoveItemCompleted(index, itemId);
            }
        }
    }

    /**
     * 端末にダウンロード（オリジナルファイルの保存）
     *
     * @param activity アクティビティ
     * @param pmoWebImageCache Web画像キャッシュ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     */
    public static void downloadFile(final Activity activity, final PmoWebImageCache pmoWebImageCache, final ContentListResolver contentListResolver, final int index) {
        PmoLog.d(TAG, "index: " + index);

        try {
            final Context appContext = activity.getApplicationContext();

            // If the lookup fails, getContent shows item-not-found and the catch below adds the
            // try-again toast, so the user sees both messages.
            final ContentDto content = getContent(activity, contentListResolver, index);
            if(content == null) throw new IllegalStateException("content == null");

            final String contentId = content.mId;
            if(TextUtils.isEmpty(contentId)) throw new IllegalStateException("contentId == empty");

            if(pmoWebImageCache == null) throw new IllegalStateException("pmoWebImageCache == null");

            final WebRequestManager requestManager = pmoWebImageCache.getRequestManager();
            if(requestManager == null) throw new IllegalStateException("requestManager == null");

            // The confirmation dialog keeps appearing until the user presses OK once. The flag is
            // stored just before that first download starts, and cancelling leaves it unset, so
            // the dialog shows again next time.
            final boolean isConfirmed = AppSettingStore.getInstance(appContext).hasDownloadConfirmDialogDisplayed();
            if(!isConfirmed) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.str_notetitle_general_downloadmediafiles)
                        .setMessage(R.string.str_note_general_downloadmediafiles)
                        .setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                //表示済みに設定
                                AppSettingStore.getInstance(appContext).setDownloadConfirmDialogDisplayed();
                                // The flag is written before the download starts, so it is
                                // recorded even if startDownloadFile then fails.
                                startDownloadFile(activity, requestManager, contentId);
                            }
                        })
                        .setNegativeButton(R.string.str_btn_cancel, null);

                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                dialog.show();
            }
            else {
                startDownloadFile(activity, requestManager, contentId);
            }
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
            // Any failure in the checks above is logged and also reported with the generic
            // try-again toast.
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Creates a horizontal progress dialog, starts the original-file download for contentId and
     * wires the dialog's Cancel button to the downloader; progress and completion arrive through
     * FileDownloadCallback.
     */
    private static void startDownloadFile(final Activity activity, final WebRequestManager requestManager, final String contentId) {
        try {
            if(requestManager == null) throw new IllegalStateException("requestManager == null");
            if(TextUtils.isEmpty(contentId)) throw new IllegalStateException("contentId == empty");

            // This local holder class gives the anonymous callback a reference to the dialog
            // through a final variable.
            class DownloadHolder {
                public ProgressDialog downloadDialog;
            }
            final DownloadHolder downloadHolder = new DownloadHolder();
            // The dialog object exists before the download starts, so progress callbacks have a
            // target; it is configured and shown only after startFileDownload returns.
            downloadHolder.downloadDialog = new ProgressDialog(activity);

            final OriginalFileDownloader downloader = new OriginalFileDownloader();
            downloader.startFileDownload(activity , contentId, new FileDownloadCallback() {
                @Override
                public void onProgress(final int percentage) {
                    // The percentage maps directly onto the bar because its max is set to 100
                    // below: 40 fills it to 40%.
                    if(downloadHolder.downloadDialog != null) {
                        downloadHolder.downloadDialog.setProgress(percentage);
                    }
                }

                @Override
                public void onFinished(final FileDownloadResultCode result, final String filePath) {
                    // The result toast is shown first, then the progress dialog is dismissed.
                    showFileDownloadResult(activity, result, filePath);

                    if(downloadHolder.downloadDialog != null) {
                        downloadHolder.downloadDialog.dismiss();
                    }
                }
            });

            final ProgressDialog downloadDialog = downloadHolder.downloadDialog;

            downloadDialog.setTitle(R.string.str_status_downloading);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setMax(100);
            downloadDialog.incrementProgressBy(0);
            // Back presses and outside taps are disabled, so the only way to stop is the Cancel
            // button, which asks the downloader to cancel.
            downloadDialog.setCancelable(false);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloader.cancelFileDownload();
                }
            });
            downloadDialog.show();
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    private static void showFileDownloadResult(final Activity activity, final FileDownloadResultCode result, final String filePath) {
        try {
            // -1 stands for no message. CANCELED leaves it unchanged, and since Android resource
            // ids are positive, the check below then shows no toast.
            int msgId = -1;
            if(result == null) throw new IllegalStateException("result == null");

            switch(result) {
                case SUCCEEDED:
                    // A reported success counts only when the path names an existing regular file;
                    // otherwise the throw turns it into the try-again toast.
                    if(TextUtils.isEmpty(filePath)) throw new IllegalStateException("filePath == empty");
                    if(!(new File(filePath).isFile())) throw new IllegalStateException("filePath: " + filePath);

                    msgId = R.string.str_status_downloaded;
                    break;

                case CANCELED:
                    break;

                // Each known failure code gets its own message: no storage, device full or no
                // network; any other code falls through to the generic message.
                case DISK_NOT_FOUND:
                    msgId = R.string.str_error_general_nosdcard;
                    break;

                case DISK_FULL:
                    msgId = R.string.str_error_general_devicelimit;
                    break;

                case CONNECTION_ERROR:
                    msgId = R.string.str_error_general_nonetwork;
                    break;

                default:
                    msgId = R.string.str_error_general_tryagainlater;
                    break;
            }

            if(msgId > 0) {
                showToast(activity, msgId);
            }
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * コンテンツ情報表示
     *
     * @param activity アクティビティ
     * @param contentListResolver コンテンツリストリゾルバ
     * @param index コンテンツインデックス
     */
    public static void showContentInfoDialog(final Activity activity, final ContentListResolver contentListResolver, final int index) {
        PmoLog.d(TAG, "index: " + index);

        try {
            throw new IllegalStateException("RELEASE");
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /* (not-Javadoc)
     *
     * 指定したインデックスのコンテンツを取得する
     */
    private static ContentDto getContent(final Activity activity, final ContentListResolver contentListResolver, final int index) throws IllegalStateException {
        // Any failure, whether a null resolver or an exception from the resolver's lookup, shows
        // the item-not-found toast. It is then rethrown as IllegalStateException with the original
        // message, so callers see one exception type.
        try {
            if(contentListResolver == null) throw new IllegalStateException("contentListResolver == null");

            // A null result is returned unchanged; downloadFile checks for null itself.
            final ContentDto content = contentListResolver.getContent(index);
            return content;
        }
        catch(Exception e) {
            PmoLog.e(TAG, e);
            showToast(activity, R.string.str_error_general_itemnotfound);

            throw new IllegalStateException(e.getMessage());
        }
    }

    /* (not-Javadoc)
     *
     * Toast を表示する（テキスト引数は resId）
     */
    private static void showToast(final Activity activity, final int resId) {
        // The activity serves as the toast context, and every message here uses the long duration.
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }

    /* (Javadoc)
     * リスナークラス
     */

    // 情報更新
    public interface OnContentUpdateListener {
        /**
         * Called only after an information or orientation update succeeds, with the index the
         * resolver reported.
         */
        void onUpdateItemCompleted(final int index);
    }

    // 削除
    public interface OnContentDeleteListener {
        /**
         * Called only after a successful delete, after any upload-ignore registration.
         */
        void onDeleteItemCompleted(final int index);
    }

    // 除去
    public interface OnContentRemoveListener {
        /**
         * Called only after a successful removal from either collection, with the index and the
         * item id from the resolver.
         */
        void onRemoveItemCompleted(final int index, final String itemId);
    }
}
