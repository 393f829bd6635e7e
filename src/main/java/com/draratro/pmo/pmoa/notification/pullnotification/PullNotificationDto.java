/*
 * Holds one alarm record, the time an alarm was set and its retry count, in Serializable form,
 * with a static check that rejects a null record or values out of range.
 */
package com.draratro.pmo.pmoa.notification.pullnotification;

import java.io.Serializable;

/**
 * 端末内に保存できるようにするためのデータ構造のクラス。
 */
public class PullNotificationDto implements Serializable {
    /**
     * Fixed so that stored instances still deserialize after compatible edits to the class.
     */
    private static final long serialVersionUID = 4919020839199467135L;
    /** アラームを設定した時間 */
    public long mAlermSetTime = 0;
    /** リトライ回数 */
    public int mRetriedCount = 0;

    public PullNotificationDto(final long alermSetTime, final int retriedCount) {
        this.mAlermSetTime = alermSetTime;
        this.mRetriedCount = retriedCount;
    }

    /**
     * このクラスの中身が正しい値かどうかをチェックする。
     */
    public static void validate(final PullNotificationDto dto) throws IllegalStateException {
        if (dto == null) {
            throw new IllegalStateException("dto is null.");
        }
        // Zero, the field's default, counts as invalid, so a set time must be positive.
        if (dto.mAlermSetTime <= 0) {
            throw new IllegalStateException("dto.mAlermSetTime <= 0");
        }
        if (dto.mRetriedCount < 0) {
            throw new IllegalStateException("dto.mRetriedCount < 0");
        }
    }
}
