package com.draratro.pmo.pmoa.upload.model;

/**
 * アップロードアイテムステータス
 */
public enum UploadItemStatus {
    // Pending
    NONE,
    // Now, Uploading
    UPLOADING,
    // Upload Finished. All result, (success/ fail)
    FINISHED}
