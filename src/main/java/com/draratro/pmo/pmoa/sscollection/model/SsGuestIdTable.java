/*
 * Maps each member ID to the list of guest IDs tied to it, and records the modified date at which
 * that mapping was last checked. needToBeUpdated compares a new modified date against that record.
 * setMemberIdToGuestIdTable rebuilds the whole map from server relation items and then records the
 * new date. The second constructor and getGuestIdTable share the same map object with the caller.
 */
package com.draratro.pmo.pmoa.sscollection.model;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * メンバIDに紐づくゲストIDマップ.
 */
public class SsGuestIdTable {

    private static final String TAG = "SsGuestIdTable";

    //-----------
    // メンバ
    //-----------
    /** ゲストID更新確認用日時 */
    private Date mLastCheckedModifiedDate;

    /** メンバID - ゲストID リスト */
    private HashMap<String, ArrayList<String>> mMemberIdToGuestId;

    //----------------
    // コンストラクタ
    //----------------
    public SsGuestIdTable(Date checkedModifiedDate, List<SsUserRelationItem> memberIdToGuestId) {
        // The checks and the build are those of setMemberIdToGuestIdTable, so null arguments throw
        // here as well.
        setMemberIdToGuestIdTable(checkedModifiedDate, memberIdToGuestId);
    }

    /**
     * The map is stored as given, with no checks, so a null date here makes the first
     * needToBeUpdated call return true.
     */
    public SsGuestIdTable(Date lastCheckedModifiedDate, HashMap<String, ArrayList<String>> memberIdToGuestId) {
        mLastCheckedModifiedDate = lastCheckedModifiedDate;
        mMemberIdToGuestId = memberIdToGuestId;
    }

    //----------
    // 取得
    //----------
    public Date getLastCheckedModifiedDate() {
        return mLastCheckedModifiedDate;
    }

    public HashMap<String, ArrayList<String>> getGuestIdTable() {
        return mMemberIdToGuestId;
    }

    //----------
    // 設定
    //----------
    public boolean needToBeUpdated(Date modifiedDate) {

        // 検査：引数
        if (modifiedDate == null) {
            throw new IllegalArgumentException("modifiedDate == null");
        }

        boolean needToBeUpdated;
        // Compares exact millisecond values, not order, so an older date also counts as a change.
        // Example: last 1000 and given 1000 gives false. Given 900 or 1100 gives true.
        if (mLastCheckedModifiedDate == null ||
                modifiedDate.getTime() != mLastCheckedModifiedDate.getTime()) {
            // 前回の更新確認から変更あり
            needToBeUpdated = true;
        } else {
            // 変更なし
            needToBeUpdated = false;
        }

        return needToBeUpdated;
    }

    public void setMemberIdToGuestIdTable(Date checkedModifiedDate, List<SsUserRelationItem> memberIdToGuestId) {

        // 検査：引数
        if (checkedModifiedDate == null) {
            throw new IllegalArgumentException("checkedModifiedDate == null");
        }
        if (memberIdToGuestId == null) {
            throw new IllegalArgumentException("memberIdToGuestId == null");
        }

        // The old map is replaced, not merged. Null items and items with an empty member ID are
        // skipped. If two items share a member ID, the later one overwrites the earlier one.
        mMemberIdToGuestId = new HashMap<String, ArrayList<String>>(memberIdToGuestId.size());
        for (SsUserRelationItem item : memberIdToGuestId) {

            if (item == null) {
                PmoLog.e(TAG, "item == null");
                continue;
            }

            String memberId = item.mUserId;
            if (TextUtils.isEmpty(memberId) == true) {
                PmoLog.e(TAG, "memberId == empty");
                continue;
            }

            // Empty guest IDs are dropped. A member whose guest IDs are all empty is still stored,
            // with an empty list.
            ArrayList<String> guestIdList = new ArrayList<String>(item.mGuestUserIds.size());
            for (String guestId : item.mGuestUserIds) {

                if (TextUtils.isEmpty(guestId) == true) {
                    PmoLog.e(TAG, "guestId == empty");
                    continue;
                }

                guestIdList.add(guestId);
            }

            mMemberIdToGuestId.put(memberId, guestIdList);
        }

        // 日時の更新
        mLastCheckedModifiedDate = checkedModifiedDate;
    }
}
