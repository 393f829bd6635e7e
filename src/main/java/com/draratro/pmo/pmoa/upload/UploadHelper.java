/*
 * Gives callers outside the upload package their entry points for queueing manual uploads, since
 * the service's addManualUploadItems is package-private. Each public method checks its collection
 * ID where it takes one and builds a CommonItemDto list where needed. Everything then passes
 * through startUpload to UploadControlService with at most one collection ID set. The collection
 * variants that take a context send the same analytics event before queueing.
 */
package com.draratro.pmo.pmoa.upload;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadHelper {

    private static final String TAG = UploadHelper.class.getSimpleName();

    public UploadHelper() {
    }

    public static void startUploadItems(@NonNull Context context, @NonNull List<CommonItemDto> itemList)
            throws IllegalArgumentException {
        // Both collection IDs are null, so the items are queued without a target collection.
        startUpload(context, itemList, null, null);
    }

    public static void startUploadItemsToMyCollection(@NonNull Context context,
                                                      @NonNull ArrayList<CommonItemDto> itemList,
                                                      @NonNull String myCollectionId)
            throws IllegalArgumentException, IllegalStateException {

        // An empty ID throws IllegalStateException here, while the ss variants throw
        // IllegalArgumentException for the same case.
        if (TextUtils.isEmpty(myCollectionId)) {
            throw new IllegalStateException("myCollectionId == empty");
        }

        // The event is sent before the upload is queued, so it is recorded even if queueing then
        // throws.
        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Finish");
        startUpload(context, itemList, myCollectionId, null);
    }

    public static void startUploadItemsToSsCollection(@NonNull Context context, @NonNull List<CommonItemDto> itemList,
            @NonNull String ssCollectionId) throws IllegalArgumentException, IllegalStateException {

        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }

        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Finish");
        startUpload(context, itemList, null, ssCollectionId);
    }

    /**
     * One item, queued with the application context (the collection camera calls this without a
     * context). The caller sends the analytics events itself.
     */
    public static void startUploadItemToSsCollection(@NonNull CommonItemDto item, @NonNull String ssCollectionId)
            throws IllegalArgumentException, IllegalStateException {

        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }

        // A one-element list lets the single item go through the same conversion as the list
        // variants.
        List<CommonItemDto> itemList = new ArrayList<>(1);
        itemList.add(item);
        startUpload(PmoApplication.getAppContext(), itemList, null, ssCollectionId);
    }

    public static void startUploadPhotosToSsCollection(@NonNull Context context, @NonNull String ssCollectionId,
            @NonNull List<LocalPhoto> photoList) throws IllegalArgumentException, IllegalStateException {

        if (TextUtils.isEmpty(ssCollectionId)) {
            throw new IllegalArgumentException("ssCollectionId == empty");
        }

        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Finish");
        List<CommonItemDto> uploadItemList = new ArrayList<>(photoList.size());

        for (LocalPhoto photo : photoList) {

            // Null photos are skipped with a log entry; if every photo is null, the resulting
            // empty list makes the conversion throw IllegalArgumentException.
            if (photo == null) {
                PmoLog.e(TAG, "photo == null");
                continue;
            }

            CommonItemDto uploadItem = CommonItemDto.createFromFilePath(photo.mFilePath, 1, photo.mIsSoundPhoto, photo.mRecordedDate);
            uploadItemList.add(uploadItem);
        }

        startUpload(context, uploadItemList, null, ssCollectionId);
    }

    private static void startUpload(@NonNull Context context, @NonNull List<CommonItemDto> itemList,
            @Nullable String myCollectionId, @Nullable String ssCollectionId)
            throws IllegalArgumentException, IllegalStateException {
        // Exceptions from validation and conversion propagate to the caller unchanged.
        UploadControlService.addManualUploadItems(context, itemList, myCollectionId, ssCollectionId);
    }
}
