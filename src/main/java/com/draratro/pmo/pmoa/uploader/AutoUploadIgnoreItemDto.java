/*
 * Immutable record for one row of the ignore table. The constructor runs validateDto and throws
 * IllegalArgumentException, without a message, when it fails, and the helper validates again
 * before inserting.
 */
package com.draratro.pmo.pmoa.uploader;

import com.draratro.pmo.pmoa.util.PmoLog;

/**
 * 無視対象DBレコードに対応するDTO（Data Transfer Object）
 */
public class AutoUploadIgnoreItemDto {

	private static final String LogTag = "AutoUploadIgnoreItemDto";

	/**
	 * These fields are public and final, and AutoUploadIgnoreDbHelper reads them directly.
	 */
	public final String mSqHash;
	public final String mSqHashVer;
	public final String mPmoItemId;
	public final AutoUploadIgnoreDbHelper.IgnoreReason mIgnoreReason;

	/**
	 * コンストラクタ
	 * 
	 * @param hash ﾒﾃﾞｨｱID
	 * @param hashver ﾊﾞｰｼﾞｮﾝ
	 * @param pmoitemid PMOｱｲﾃﾑID
	 * @param ignorereason 対象区分
	 * @throws IllegalArgumentException
	 */
	public AutoUploadIgnoreItemDto(final String hash, final String hashver,
			final String pmoitemid,
			final AutoUploadIgnoreDbHelper.IgnoreReason ignorereason)
			throws IllegalArgumentException {

		this.mSqHash = hash;
		this.mSqHashVer = hashver;
		this.mPmoItemId = pmoitemid;
		this.mIgnoreReason = ignorereason;

		if (false == validateDto()) {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Valid only when the hash and hash version are non-empty and a reason is set; an empty item
	 * id just logs a warning. For example, (h, 1, null, ADDED) passes, while (h, empty, id, ADDED)
	 * fails.
	 */
	public boolean validateDto() {
		boolean result = false;

		if (this.mSqHash == null || this.mSqHash.isEmpty() == true) {
			PmoLog.e(LogTag, "validateDto() : mSqHash is invalid.");		
		} else if (this.mSqHashVer == null || this.mSqHashVer.isEmpty() == true) {
			PmoLog.e(LogTag, "validateDto() : mSqHashVer is invalid.");
		} else {
			// PMOアイテムIDは未設定でも警告のみ
			if (this.mPmoItemId == null || this.mPmoItemId.isEmpty() == true) {
				PmoLog.w(LogTag, "validateDto() : mPmoItemId is invalid.");
			}
			if (this.mIgnoreReason == null) {
				PmoLog.e(LogTag, "validateDto() : mIgnoreReason is invalid.");
			} else {
				result = true;
			}
		}

		return result;
	}
}
