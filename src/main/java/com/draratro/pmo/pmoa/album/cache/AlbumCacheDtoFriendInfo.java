/*
 * Copies a friend's user ID, avatar update date, names and email out of a user-info response, so
 * they can be stored as part of an album cache entry.
 */
package com.draratro.pmo.pmoa.album.cache;

import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.Serializable;
import java.util.Date;

/**
 * アルバムキャッシュの構成要素(Element) DTO。
 * フレンド情報
 *
 */
public class AlbumCacheDtoFriendInfo implements Serializable {

    private static final long serialVersionUID = 5766440867461170478L;

    /**
     * Log tag
     **/
    private static final String TAG = "AlbumCacheDtoFriendInfo";

    /**
     * フレンドユーザーID
     */
    public String mUserId = null;

    /**
     * アバター更新日時
     */
    public Date mAvatarUpdatedDate = null;

    /**
     * 名
     */
    public String mFirstName = null;
    /**
     * 姓
     */
    public String mLastName = null;

    /**
     * メールアドレス
     */
    public String mEmail = null;

    /**
     * コンストラクタ
     *
     * @param userInfo: ユーザ情報取得のレスポンス
     */
    public AlbumCacheDtoFriendInfo(UserInfoResult userInfo) {
        // A null response is only logged, so the object is still created, with all five fields
        // null, and callers see no error.
        if (null == userInfo) {
            PmoLog.e(TAG, "userInfo is null.");
        } else {
            mUserId = userInfo.mUserId;
            mAvatarUpdatedDate = userInfo.mAvatarUpdatedDate;
            mFirstName = userInfo.mFirstName;
            mLastName = userInfo.mLastName;
            mEmail = userInfo.mEmail;
        }
    }

    // このクラスのデータはvalidateチェックしない

}
