/*
 * Queues files for upload on the shared UploadService through static entry points. Public methods
 * check the target collection id, send an analytics event and pass to startUpload or
 * startUploadPhotos. Those look up the service, refresh its queue, turn each non-null entry into
 * an UploadServiceItem carrying the target ids, add the batch and wake the service thread. Null
 * entries are logged and skipped, so they do not fail the batch.
 */
package com.draratro.pmo.pmoa.uploader;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.pmolib.util.ContentTypes;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadHelper {

    private static final String TAG = "UploadHelper";

    /**
     * Both collection ids are null here, and unlike the other entry points no analytics event is
     * sent.
     */
    public static void startUploadItems(ArrayList<CommonItemDto> items) throws Exception {
        startUpload(items, null, null);
    }

    /**
     * Only myCollecitonId is set on the items, and the ss id is passed as null.
     */
    public static void startUploadItemsToMyCollection(ArrayList<CommonItemDto> itemList, String myCollecitonId) throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(myCollecitonId)) {
            throw new IllegalArgumentException("myCollecitonId == empty");
        }
        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Finish");

        String ssCollectionId = null;
        UploadHelper.startUpload(itemList, myCollecitonId, ssCollectionId);
    }

    public static void startUploadItemsToSsCollection(ArrayList<CommonItemDto> itemList, String ssCollectionId) throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }
        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Finish");

        String myCollecitonId = null;
        UploadHelper.startUpload(itemList, myCollecitonId, ssCollectionId);
    }

    /**
     * Works like startUploadItemsToSsCollection, but for LocalPhoto entries, which go through
     * startUploadPhotos.
     */
    public static void startUploadPhotosToSsCollection(String ssCollectionId, ArrayList<LocalPhoto> photoList) throws IllegalArgumentException, IllegalStateException {
        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }
        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Finish");

        String myCollecitonId = null;
        UploadHelper.startUploadPhotos(photoList, myCollecitonId, ssCollectionId);
    }

    /**
     * If the service is not connected, this throws before anything is queued. refreshQueue runs
     * before the batch is added, and wakeupThread runs only after addUploadItems.
     */
    private static void startUpload(ArrayList<CommonItemDto> items, String myCollectionId, String ssCollectionId) throws IllegalArgumentException, IllegalStateException {
        UploadService uploadService = UploadServiceConnector.getUploadService();
        if (uploadService == null) {
            throw new IllegalStateException("uploadService == null");
        }

        uploadService.refreshQueue();
        // The list is sized to the input, but skipped nulls can leave it shorter.
        List<UploadServiceItem> uploadItemList = new ArrayList<UploadServiceItem>(items.size());
        for (CommonItemDto item : items) {
            if (item == null) {
                PmoLog.e(TAG, "item == null");
                continue;
            }

            // Path, content type, creation date, sound-photo flag and MIME type come from the DTO,
            // and the same two collection ids go on every item.
            UploadServiceItem uploadItem = new UploadServiceItem(item.mPath, item.mContentType, item.mDateCreated, myCollectionId, ssCollectionId, item.mIsSoundPhoto, false, item.mMimeType);
            uploadItemList.add(uploadItem);
        }

        uploadService.addUploadItems(uploadItemList);
        uploadService.wakeupThread();
    }

    private static void startUploadPhotos(ArrayList<LocalPhoto> photoList, String myCollectionId, String ssCollectionId) throws IllegalArgumentException, IllegalStateException {
        UploadService uploadService = UploadServiceConnector.getUploadService();
        if (uploadService == null) {
            throw new IllegalStateException("uploadService == null");
        }

        uploadService.refreshQueue();
        List<UploadServiceItem> uploadItemList = new ArrayList<UploadServiceItem>(photoList.size());
        for (LocalPhoto photo : photoList) {
            if (photo == null) {
                PmoLog.e(TAG, "photo == null");
                continue;
            }

            // コンテンツタイプは写真 (1) 固定
            UploadServiceItem uploadItem = new UploadServiceItem(photo.mFilePath, 1, photo.mRecordedDate, myCollectionId, ssCollectionId, photo.mIsSoundPhoto, false, ContentTypes.getMimeType(photo.mFilePath));
            uploadItemList.add(uploadItem);
        }

        uploadService.addUploadItems(uploadItemList);
        uploadService.wakeupThread();
    }
}
