/*
 * Immutable value holding one ignore-list entry: content hash, hash version, item ID and reason.
 * The constructor validates at once, so a created instance always has a non-empty hash and version
 * and a reason, while the item ID may be null or empty. validateDto is public so
 * AutoUploadIgnoreDbHelper can re-check an item before inserting it.
 */
package com.draratro.pmo.pmoa.upload.core;

class AutoUploadIgnoreItemDto {
    public final String mSqHash;
    public final String mSqHashVer;
    public final String mPmoItemId;
    public final AutoUploadIgnoreDbHelper.IgnoreReason mIgnoreReason;

    public AutoUploadIgnoreItemDto(String hash, String hashVer, String pmoItemId, AutoUploadIgnoreDbHelper.IgnoreReason ignoreReason) throws IllegalStateException {
        super();

        mSqHash = hash;
        mSqHashVer = hashVer;
        mPmoItemId = pmoItemId;
        mIgnoreReason = ignoreReason;

        validateDto();
    }

    /**
     * 各フィールドに対する，nullまたは空文字列のvalidate
     * 以下のフィールドに対してはvalidation実施しない
     *  ・mPmoItemId
     *
     * @throws IllegalStateException : validateエラー
     */
    public void validateDto() throws IllegalStateException {
        if ((mSqHash == null) || mSqHash.isEmpty()) {
            throw new IllegalStateException("mSqHash is invalid.");
        }
        if ((mSqHashVer == null) || mSqHashVer.isEmpty()) {
            throw new IllegalStateException("mSqHashVer is invalid.");
        }
        if (mIgnoreReason == null) {
            throw new IllegalStateException("mIgnoreReason is invalid.");
        }
    }
}
