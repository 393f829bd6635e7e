/*
 * Static entry point for the rest of the app to reach the two upload models without holding them.
 * Every call fetches ManualUploadModel or AutoUploadModel through getInstance(context) and
 * forwards to it; several calls fan out to both, manual first. The canStart checks decide whether
 * an upload intent service may be launched, with manual upload taking precedence: auto upload is
 * refused while the manual model is busy. createUploadModelInstance and releaseUploadModelInstance
 * fetch and release both singletons together.
 */
package com.draratro.pmo.pmoa.upload.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static; the class keeps no state besides its log tag.
 */
public class UploadModelHelper {

    /**
     * クラス名
     */
    private static final String TAG = UploadModelHelper.class.getSimpleName();

    /**
     *  Modelのインスタンスの生成を行う
     */
    public static void createUploadModelInstance(@NonNull final Context context) {
        // Touches both singletons through getInstance, discarding the results.
        getManualModel(context);
        getAutoModel(context);
    }

    /**
     *  Modelのインスタンスのリリースを行う
     */
    public static void releaseUploadModelInstance() {
        // Manual is released before auto; later calls here fetch instances again through
        // getInstance.
        ManualUploadModel.releaseInstance();
        AutoUploadModel.releaseInstance();
    }

    /**
     * 登録
     */
    public static void addModelObserverForManual(@NonNull final Context context, @NonNull final UploadModelObserver observer) {
        // Observers are per model: registering here brings notifications from the manual model
        // only.
        getManualModel(context).addObserver(observer);
    }

    /**
     * 登録削除
     */
    public static void removeModelObserverForManual(@NonNull final Context context, @NonNull final UploadModelObserver observer) {
        getManualModel(context).removeObserver(observer);
    }

    /**
     * 登録
     */
    public static void addModelObserverForAuto(@NonNull final Context context, @NonNull final UploadModelObserver observer) {
        getAutoModel(context).addObserver(observer);
    }

    /**
     * 登録削除
     */
    public static void removeModelObserverForAuto(@NonNull final Context context, @NonNull final UploadModelObserver observer) {
        getAutoModel(context).removeObserver(observer);
    }

    /**
     * アカウント切替
     */
    public static void resetPmoAccountInfo(@NonNull final Context context) {
        // Both models reload the access token, save the last checked user and dismiss the upload
        // notification.
        getManualModel(context).resetPmoAccountInfo(context);
        getAutoModel(context).resetPmoAccountInfo(context);
    }

    /**
     * 条件を満たすかどうか
     *
     * @return Intentサービスを開始してよければtrue
     */
    public static boolean canStartManualUploadIntentService(@NonNull final Context context) {
        boolean result = false;

        final ManualUploadModel manualModel = getManualModel(context);
        // A missing manual model yields false here, whereas the auto check throws.
        if (manualModel == null) {
            PmoLog.e(TAG, "manualModel is null.");
            return result;
        }

        // Checks run in the order canceled, nothing to upload, already uploading; the first that
        // applies returns false, so a second service is not started for a listing or paused model.
        if (manualModel.isUploadCanceled()) {
            // 中断されてるなら何もしない。
            PmoLog.i(TAG, "Manual Upload is canceled.");
            return result;
        }

        if (!manualModel.hasUploadableItem()) {
            // アップ対象が無いなら何もしない。
            PmoLog.d(TAG, "not have enable item.");
            return result;
        }

        // Only the manual model's state is consulted in this check; the auto model's state does
        // not affect it.
        if (manualModel.isUploading()) {
            // 手動アップロードしてるなら何もしない。起動している可能性が有る。
            PmoLog.d(TAG, "already uploading.");
            result = false;
            return result;
        }

        result = true;

        return result;
    }

    /**
     * 条件を満たすかどうか
     *
     * @return Intentサービスを開始してよければtrue
     */
    public static boolean canStartAutoUploadIntentService(@NonNull final Context context) {
        boolean result = false;

        final ManualUploadModel manualModel = getManualModel(context);
        final AutoUploadModel autoModel = getAutoModel(context);

        // A missing model is treated as an invalid state and throws IllegalStateException.
        if (manualModel == null || autoModel == null) {
            throw new IllegalStateException("manualModel or autoModel is null.");
        }

        if (autoModel.isUploadCanceled()) {
            // 中断されてるなら何もしない。
            PmoLog.e(TAG, "Auto Upload is canceled.");
            return result;
        }

        // Manual upload takes priority: auto upload is not started while the manual model is
        // listing, uploading or paused.
        if (manualModel.isUploading()) {
            // 手動アップロードしてるなら何もしない。起動している可能性が有る。
            PmoLog.d(TAG, "doing Manual Upload.");
            return result;
        }

        if (autoModel.isUploading()) {
            // 自動アップロードしてるなら何もしない。
            PmoLog.e(TAG, "doing Auto Upload.");
            return result;
        }

        // The settings check runs only after every state check has passed, and is decided by the
        // auto model.
        if (!canAutoUploadBySetting(context)) {
            // 自動アップロードするための設定が無いならUploadServiceIntentServiceを呼び出さない。
            PmoLog.e(TAG, "canAutoUploadBySetting() is false.");
            return result;
        }

        result = true;
        return result;
    }

    /**
     * 手動アップロードを開始しているかどうか
     *
     * @return 手動アップロードしていればtrue
     */
    public static boolean isManualUploading(@NonNull final Context context) {
        return getManualModel(context).isUploading();
    }

    /**
     * 自動アップロードを開始しているかどうか
     *
     * @return 自動アップロードしていればtrue
     */
    public static boolean isAutoUploading(@NonNull final Context context) {
        return getAutoModel(context).isUploading();
    }

    /**
     * 開始してよければtrue
     *
     * @return アップできればtrue
     */
    public static boolean canAutoUploadBySetting(@NonNull final Context context) {
        return getAutoModel(context).canAutoUploadBySetting(context);
    }

    /**
     * アップロード対象のアイテムが存在しているか。<br>
     */
    public static boolean hasUploadableItem(@NonNull final Context context) {

        // Both models are queried before combining, so each check runs even when the first already
        // found an item.
        final boolean hasEnableManualItem = getManualModel(context).hasUploadableItem();
        final boolean hasEnableAutoItem = getAutoModel(context).hasUploadableItem();

        return hasEnableManualItem || hasEnableAutoItem;
    }

    /**
     * 手動アップロードのアップロードするアイテムが存在しているか。
     *
     * @param context コンテキスト
     * @return trueなら、アップロードするアイテムが存在する
     */
    public static boolean hasUploadableManualItem(@NonNull final Context context) {

        return getManualModel(context).hasUploadableItem();
    }

    /**
     * 手動アップロード時にエラーのアイテムが存在しているか。
     *
     * @param context コンテキスト
     * @return trueなら、エラーのアイテムが存在する
     */
    public static boolean hasErrorManualUploadItem(@NonNull final Context context) {

        return getManualModel(context).hasErrorUploadItem();
    }

    /**
     * アップロードを一時中断させる。
     */
    public static void stopUploadAll(@NonNull final Context context) {
        // Manual is stopped before auto.
        stopManualUpload(context);
        stopAutoUpload(context);
    }

    /**
     * アップロードを一時中断させる。
     */
    private static void stopManualUpload(@NonNull final Context context) {
        getManualModel(context).stopUpload();
    }

    /**
     * アップロードを一時中断させる。
     */
    public static void stopAutoUpload(@NonNull final Context context) {
        getAutoModel(context).stopUpload();
    }

    /**
     * 手動アップロードのアイテムの登録
     *
     * @param uploadItemList 登録対象のリスト
     */
    public static void postAddManualUploadItems(@NonNull final Context context, @NonNull final List<UploadItemDto> uploadItemList) {

        getManualModel(context).postAddManualUploadItems(uploadItemList);
    }

    /**
     * 自動アップロードモデルのサーバーリクエストを開始する
     */
    public static void beginServerRequestInActivity(@NonNull final Context context) {

        getAutoModel(context).beginServerRequestInActivity();
    }

    /**
     * 指定されたアップロードアイテムをキャンセルする。
     */
    public static void cancelManualUploadOneItemByUser(@NonNull final Context context, @NonNull final String canceledItemFilePath) {

        getManualModel(context).cancelManualUploadOneItemByUser(canceledItemFilePath);
    }

    /**
     * 指定されたアップロードアイテムをリトライする。
     */
    public static void retryManualUploadOneItemByUser(@NonNull final Context context, @NonNull final String filePath) {

        getManualModel(context).retryManualUploadOneItemByUser(filePath);
    }

    /**
     * アップロードリスト（手動、自動）のアイテム数のペアを取得
     * @return 手動、自動アップロードアイテムの数のペア。<手動アップロード数, 自動アップロード数>
     */
    public static Pair<Integer, Integer> getUploadItemCount(@NonNull final Context context) {
        // First of the pair is the manual count, second the auto count; either call throws
        // IllegalStateException if that model's queue is null.
        int manualUploadItemCount = getManualModel(context).getUploadItemCount();
        int autoUploadItemCount = getAutoModel(context).getUploadItemCount();

        return new Pair<>(manualUploadItemCount, autoUploadItemCount);
    }

    /**
     * リストをクリアする
     * @param context AndroidComponent の Context を指定する
     */
    public static void refreshUploadQueue(@NonNull final Context context) {
        // Each model's own no-argument refreshUploadQueue is used, manual first.
        getManualModel(context).refreshUploadQueue();
        getAutoModel(context).refreshUploadQueue();
    }

    /**
     * 指定したindexのUploadItemDtoを取得
     * @param context コンテキスト
     * @param index アップロードリストのインデックス
     * @return アップロードリストのアイテム。
     */
    public static UploadItemDto getManualUploadItemByIndex(@NonNull final Context context, final int index) {

        // Range rules come from UploadModelBase.getUploadItemByIndex: a negative or too-large
        // index throws IllegalArgumentException.
        return getManualModel(context).getUploadItemByIndex(index);
    }

    /**
     * 指定したindexのUploadItemDtoを取得
     * @param context コンテキスト
     * @param index アップロードリストのインデックス
     * @return アップロードリストのアイテム
     */
    public static UploadItemDto getAutoUploadItemByIndex(@NonNull final Context context, final int index) {

        return getAutoModel(context).getUploadItemByIndex(index);
    }

    /**
     * 削除アイテムを元に、無視アイテムの追加を行う
     *
     * @param context コンテキスト
     * @param hashList 削除アイテムのハッシュのリスト
     */
    public static void addIgnoreItemsByDeletedItems(@NonNull final Context context, @NonNull final ArrayList<String> hashList) {
        // Only the auto model takes ignore items; deleted items are passed as their hashes.
        getAutoModel(context).addIgnoreItemsByItemDeleted(context, hashList);
    }

    /**
     * シェアアイテムを無視アイテム対象として追加する
     * @param context Context
     * @param sharedItemList シェアアイテムリスト
     */
    public static void addIgnoreItemsBySharer(final Context context, final ArrayList<String> sharedItemList) {
        getAutoModel(context).addIgnoreItemsBySharer(context, sharedItemList);
    }

    /**
     *
     * @param context コンテキスト
     * @return 手動アップロードモデル
     */
    private static ManualUploadModel getManualModel(@NonNull final Context context) {
        // Nothing is cached here: each call asks the model class for its instance again.
        return ManualUploadModel.getInstance(context);
    }

    /**
     *
     * @param context コンテキスト
     * @return 自動アップロードモデル
     */
    private static AutoUploadModel getAutoModel(@NonNull final Context context) {
        return AutoUploadModel.getInstance(context);
    }
}
