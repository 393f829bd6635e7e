/*
 * Runs a long-lived started service that decides when the manual and the auto upload intent
 * services are launched. Callers reach it through the static start methods, and a boolean extra on
 * the intent selects manual or auto; onStartCommand then launches the matching intent service only
 * when the upload model allows it. While the service is alive it owns the upload model, creating
 * it in onCreate and releasing it in onDestroy. It also observes the model, so a finished upload
 * triggers an auto check and a queue change triggers a manual check. Manual items enter through
 * addManualUploadItems, which converts them and posts them to the model.
 */
package com.draratro.pmo.pmoa.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.upload.core.AutoUploadIntentService;
import com.draratro.pmo.pmoa.upload.core.ManualUploadIntentService;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.upload.model.UploadModelObserver;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

/**
 *  アップロード管理のサービス
 */
public class UploadControlService extends Service implements UploadModelObserver {

    private static final String TAG = UploadControlService.class.getSimpleName();

    /**
     * Extra key whose presence and value tell onStartCommand which intent service to consider; an
     * intent without it starts no upload.
     */
    private static final String KEY_START_INTENT_SERVICE_IS_MANUAL =
            "com.draratro.pmo.pmoa.upload.KEY_START_INTENT_SERVICE_IS_MANUAL";

    public UploadControlService() {
        PmoLog.v(TAG);
    }

    // サービスの生成
    public static void createUploadControlService(@NonNull Context context) throws IllegalStateException {
        // No extra is put, so onStartCommand starts no upload; the call only makes sure onCreate
        // has run and the upload model exists.
        Intent intent = new Intent(context, UploadControlService.class);

        // サービスが既に生成されているなら、何もしない。
        // 生成されていないなら、生成する。
        context.startService(intent);
    }

    // 手動アップロード用サービスの起動
    public static void startUploadControlServiceForManual(@NonNull Context context)
            throws IllegalStateException {
        Intent intent = new Intent(context, UploadControlService.class);
        intent.putExtra(KEY_START_INTENT_SERVICE_IS_MANUAL, true); // is manual?

        context.startService(intent);
    }

    // 自動アップロード用サービスの起動
    public static void startUploadControlServiceForAuto(@NonNull Context context)
            throws IllegalStateException {
        Intent intent = new Intent(context, UploadControlService.class);
        intent.putExtra(KEY_START_INTENT_SERVICE_IS_MANUAL, false); // is manual?

        context.startService(intent);
    }

    // 手動アップロードアイテムの追加
    static void addManualUploadItems(@NonNull Context context,
            @NonNull List<CommonItemDto> commonItemList,
            @Nullable String myCollectionId,
            @Nullable String ssCollectionId)
            throws IllegalArgumentException {

        // Empty input throws IllegalArgumentException from the conversion. A non-empty list whose
        // entries are all null or have an empty mPath converts to an empty list and throws
        // IllegalStateException below, for example two items that both have an empty mPath.
        List<UploadItemDto> uploadItemList = convert2UploadItemDtoList(commonItemList, myCollectionId, ssCollectionId);

        if (uploadItemList == null || uploadItemList.size() == 0) {
            String message = "uploadItemDtoList is invalid.";
            throw new IllegalStateException(message);
        }

        UploadModelHelper.postAddManualUploadItems(context, uploadItemList);
    }

    @Override
    public void updatedModel(@NonNull ChangedStatus changedStatus) {
        switch (changedStatus) { // enum
            case UPLOAD_STARTED: {
                break;
            }
            case UPLOAD_FINISHED: {
                // Each finished upload re-enters onStartCommand through an auto intent, so the
                // next auto upload is checked without any outside call.
                startUploadControlServiceForAuto(this);
                break;
            }
            case UPLOAD_QUEUE_COUNT_CHANGED: {
                // A manual start is requested only when the model reports an uploadable manual
                // item, so queue changes with nothing manual pending do nothing.
                if (UploadModelHelper.hasUploadableManualItem(this)) {
                    startUploadControlServiceForManual(this);
                }
                break;
            }
            case UPLOAD_ONE_ITEM_STATE_CHANGED: {
                break;
            }
            default: {
                // Any status not listed here throws, so a new ChangedStatus value needs its own
                // case.
                throw new IllegalStateException("not impl.");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PmoLog.v(TAG);

        // The model is created before this service registers as its observer, because registering
        // needs the model instance.
        UploadModelHelper.createUploadModelInstance(this); // アップロードモデルを生成
        UploadModelHelper.addModelObserverForManual(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        PmoLog.v(TAG);

        // The observer is removed before the model is released, the reverse of the order in
        // onCreate.
        UploadModelHelper.removeModelObserverForManual(this, this);
        UploadModelHelper.releaseUploadModelInstance(); // アップロードモデルを破棄

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {

        // マニュアル、オートのスタート
        try {
            // START_STICKY lets the system restart the service after it is killed, and such a
            // restart delivers a null intent, which is only logged here.
            if (intent == null) {
                PmoLog.v(TAG, "intent is null.");
            } else if (intent.hasExtra(KEY_START_INTENT_SERVICE_IS_MANUAL)) {
                boolean isManual = intent.getBooleanExtra(KEY_START_INTENT_SERVICE_IS_MANUAL, false);
                PmoLog.v(TAG, "isManual = " + isManual);

                if (isManual) {
                    startManualUploadIntentServiceIfNeeded();
                } else {
                    startAutoUploadIntentServiceIfNeeded();
                }
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed, so the service still returns START_STICKY and
            // keeps running.
            PmoLog.e(TAG, e);
        }

        return START_STICKY;
    }

    private void startManualUploadIntentServiceIfNeeded() {

        if (UploadModelHelper.canStartManualUploadIntentService(this)) {
            ManualUploadIntentService.startUploadService(this);
        }
    }

    private void startAutoUploadIntentServiceIfNeeded() {

        if (UploadModelHelper.canStartAutoUploadIntentService(this)) {
            AutoUploadIntentService.startUploadService(this);
        } else {
            PmoLog.d(TAG, "canStartAutoUploadIntentService() is false.");
        }
    }

    @NonNull
    private static List<UploadItemDto> convert2UploadItemDtoList(@NonNull List<CommonItemDto> srcList,
            @Nullable String myCollectionId,
            @Nullable String ssCollectionId)
            throws IllegalArgumentException {

        // An empty source list is rejected first; after that, at most one of the two collection
        // IDs may be non-empty, and both null means a plain upload with no collection.
        if(srcList.isEmpty()){
            throw new IllegalArgumentException("srcList is invalid..");
        }

        if(!TextUtils.isEmpty(myCollectionId) && !TextUtils.isEmpty(ssCollectionId)){
            throw new IllegalArgumentException("invalid arg.");
        }

        List<UploadItemDto> destList = new ArrayList<>();

        for (CommonItemDto commonItem : srcList) {

            if (commonItem == null) {
                PmoLog.e(TAG, "commonItem is null.");
                continue;
            }

            if (TextUtils.isEmpty(commonItem.mPath)) {
                PmoLog.e(TAG, "commonItem.mPath is empty.");
                continue;
            }

            // Both collection IDs are copied unchanged into every item, so all items from one call
            // share the same target. For example, three entries, one null and one with an empty
            // mPath, yield a one-item list.
            UploadItemDto uploadItem = new UploadItemDto(commonItem.mPath, commonItem.mDateCreated,
                    commonItem.mContentType, commonItem.mIsSoundPhoto, myCollectionId, ssCollectionId);
            destList.add(uploadItem);
        }

        return destList;
    }
}
