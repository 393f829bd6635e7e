/*
 * Callback contract for upload model changes: UploadModelBase.notifyObservers calls updatedModel
 * with one ChangedStatus on the notifying thread, reporting start, finish, a queue size change or
 * one item's change.
 */
package com.draratro.pmo.pmoa.upload.model;

public interface UploadModelObserver {
    /**
     * アップロードキューの通知State。<br>
     */
    enum ChangedStatus {
        /**
         * アップロード開始
         */
        UPLOAD_STARTED,
        /**
         * アップロード終了
         */
        UPLOAD_FINISHED,
        /**
         * アップロード中のアイテム数が変更
         */
        UPLOAD_QUEUE_COUNT_CHANGED,
        /**
         * アップロード中の個別の状態が変更
         */
        UPLOAD_ONE_ITEM_STATE_CHANGED
    }

    /**
     * UploadModelのリスナー
     *
     * @param changedStatus 変更した状態
     */
    void updatedModel(UploadModelObserver.ChangedStatus changedStatus);
}
