/*
 * Serializable snapshot of a user's account fields, built either from an API UserInfoResult or
 * from another AccountInfoDto. The fields are public and mutable, so the copy constructor builds
 * new instances and shares no mutable Date with its source. isEmpty treats the record as absent
 * whenever the user ID is null or empty, and AccountManager uses that test to decide whether a
 * held record is usable.
 */
package com.draratro.pmo.pmoa.application.account;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;

import java.io.Serializable;
import java.util.Date;

/**
 * ユーザのアカウント情報を保持するクラス。
 */
public class AccountInfoDto implements Serializable {
    private static final long serialVersionUID = 2716832872709771923L;
    
    /** ユーザID */
    public String mUserId;
    /** ユーザの名 */
    public String mFirstName;
    /** ユーザの姓 */
    public String mLastName;
    /** 国コード */
    public String mCountry;
    /** 言語コード */
    public String mLanguage;
    /** 使用済みストレージ容量 */
    public Long mUsedSpace;
    /** 最大ストレージ容量 */
    public Long mMaxStorage;
    /** アバター更新日時 */
    public Date mAvatarUpdatedDate;
    /** メールアドレス */
    public String mEmail;
    /** アカウントステータス */
    public String mAccountStatus;
    /** アカウント種別 */
    public String mAccountType;
    /** 画像コンテンツの閾値 */
    public Integer mImageContentThreshold;


    /**
     * Copies field by field from the API result by assigning references directly. Null fields stay
     * null, and the Date here is the same object as the one in the result.
     */
    public AccountInfoDto(UserInfoResult result) throws IllegalArgumentException {
        if (result == null) throw new IllegalArgumentException("result == null");
        this.mUserId = result.mUserId;
        this.mFirstName = result.mFirstName;
        this.mLastName = result.mLastName;
        this.mCountry = result.mCountry;
        this.mLanguage = result.mLanguage;
        this.mUsedSpace = result.mUsedSpace;
        this.mMaxStorage = result.mMaxStorage;
        this.mAvatarUpdatedDate = result.mAvatarUpdatedDate;
        this.mEmail = result.mEmail;
        this.mAccountStatus = result.mAccountStatus;
        this.mAccountType = result.mAccountType;
        this.mImageContentThreshold = result.mImageContentThreshold;
    }

    /**
     * The suppression silences the lint check that flags wrapper constructors such as new Long and
     * new Integer. This constructor calls them so the copy gets its own boxed instances.
     */
    @SuppressLint("UseValueOf")
    public AccountInfoDto(AccountInfoDto account) throws IllegalArgumentException {
        if (account == null) throw new IllegalArgumentException("account == null");
        // Only mUserId is required in the source. Every other field may be null and is copied
        // as null in that case.
        this.mUserId = new String(account.mUserId); 
        this.mFirstName = account.mFirstName != null ? new String(account.mFirstName) : null;
        this.mLastName = account.mLastName != null ? new String(account.mLastName) : null;
        this.mCountry = account.mCountry != null ? new String(account.mCountry) : null;
        this.mLanguage = account.mLanguage != null ? new String(account.mLanguage) : null;
        this.mUsedSpace = account.mUsedSpace != null ? new Long(account.mUsedSpace.longValue()) : null;
        this.mMaxStorage = account.mMaxStorage != null ? new Long(account.mMaxStorage.longValue()) : null;
        // Rebuilt from getTime, so a later setTime on either record's date leaves the other record
        // unchanged.
        this.mAvatarUpdatedDate = account.mAvatarUpdatedDate != null ? new Date(account.mAvatarUpdatedDate.getTime()) : null;
        this.mEmail = account.mEmail != null ? new String(account.mEmail) : null;
        this.mAccountStatus = account.mAccountStatus != null ? new String(account.mAccountStatus) : null;
        this.mAccountType = account.mAccountType != null ? new String(account.mAccountType) : null;
        this.mImageContentThreshold = account.mImageContentThreshold != null ? new Integer(account.mImageContentThreshold.intValue()) : null;
    }

    /**
     * Only the user ID decides emptiness, so a record with a name and email but an empty ID still
     * reports true.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(mUserId);
    }
}
