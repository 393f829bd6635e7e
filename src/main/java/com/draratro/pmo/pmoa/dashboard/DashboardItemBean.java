/*
 * Serializable holder for one dashboard item: its section id plus the id, modified date and
 * thumbnail orientation of the content it shows, copied from a LibraryItem or a ContentDto.
 * Equality and hashing use only the section id, the content id and the modified date. Two beans
 * for the same content at the same modification time therefore compare equal, while orientation
 * and the content object are ignored.
 */
package com.draratro.pmo.pmoa.dashboard;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;

import java.io.Serializable;
import java.util.Date;

public class DashboardItemBean implements Serializable {

    private static final long serialVersionUID = 7097691021396627065L;

    private int mDashboardId = -1;      // DashboardItemのタイプ

    private String  mId                 = null; // コンテンツID
    private Date    mModifiedDate       = null; // 更新日時
    private int     mOrientation        = 1;    // サムネイルの向き (デフォルト: 1)

    private ContentDto mContent         = null; // ContentDto

    // コンストラクタ
    public DashboardItemBean(int dashboardId) {
        mDashboardId = dashboardId;
    }

    public DashboardItemBean(int dashboardId, LibraryItem item) {
        mDashboardId = dashboardId;

        if (item != null) {
            mId            = item.mId;
            mModifiedDate  = item.mModifiedDate;
            // A missing orientation in the library item falls back to 1, the same default the
            // field starts with.
            mOrientation   = (item.mThumbnailOrientation != null) ? item.mThumbnailOrientation : 1;

            // ContentDto
            mContent = new ContentDto(item);
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true; // 適正
        }

        if (!(o instanceof DashboardItemBean)) {
            return false; // このオブジェクトと型が一致しない
        }

        DashboardItemBean bean = (DashboardItemBean) o;

        // dashboardId が異なる場合は不適正
        if (mDashboardId != bean.mDashboardId) {
            return false;
        }

        // A bean with no id or no date equals no other bean, not even another empty one. Only the
        // same instance passes, through the identity check above.
        if (mId == null || bean.mId == null) {
            return false;
        }

        // mId が異なる場合は不適正
        if (!mId.equals(bean.mId)) {
            return false;
        }

        if (mModifiedDate == null || bean.mModifiedDate == null) {
            return false;
        }

        // mModifiedDate が異なる場合は不適正
        if (!mModifiedDate.equals(bean.mModifiedDate)) {
            return false;
        }

        // すべて等しい場合は「適正」
        return true;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, and beans that are equal share all three fields, so they get the
        // same hash. For example, section id 2 with a null id and null date gives
        // ((17*31+2)*31+0)*31+0 = 508369.
        int result = 17;

        result = 31 * result + mDashboardId;

        result = 31 * result + ((mId == null) ? 0 : mId.hashCode());
        result = 31 * result + ((mModifiedDate != null) ? mModifiedDate.hashCode() : 0);

        return result;
    }

    public void setDashboardId(int id) {
        mDashboardId = id;
    }

    public int getDashboardId() {
        return mDashboardId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setModifiedDate(Date date) {
        mModifiedDate = date;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Does nothing for null. Otherwise it overwrites the id, date and orientation from the DTO, so
     * the equality fields follow the new content. The orientation has no fallback to 1 here.
     */
    public void setContent(ContentDto content) {
        if (content != null) {
            mId            = content.mId;
            mModifiedDate  = content.mModifiedDate;
            mOrientation   = content.mThumbnailOrientation;

            mContent = content;
        }
    }

    public ContentDto getContent() {
        return mContent;
    }

    /**
     * True only when the id is non-null and non-empty. The date and the content object are not
     * checked.
     */
    public boolean hasContents() {
        return !TextUtils.isEmpty(mId);
    }

}
