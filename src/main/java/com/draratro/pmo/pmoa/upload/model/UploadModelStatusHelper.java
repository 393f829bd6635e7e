/*
 * Encodes the allowed transitions of UploadModelBase.UploadState, returning normally when a move
 * is allowed and throwing IllegalStateException for every other pair. From NONE an upload begins
 * with LISTING or goes straight to UPLOADING; LISTING may proceed to UPLOADING, end in NONE or be
 * CANCELED. UPLOADING may pause, cancel or finish; PENDING may only resume or cancel; CANCELED may
 * only return to NONE.
 */
package com.draratro.pmo.pmoa.upload.model;

import android.support.annotation.NonNull;

class UploadModelStatusHelper {

    private UploadModelStatusHelper() {
        // 呼び出し禁止のプライベートコンストラクタ
    }

    /**
     * 状態遷移の整合性確認
     *
     * @param currentStatus 現在の状態
     * @param changingStatus 変更する状態
     */
    public static void checkChangingState(@NonNull final UploadModelBase.UploadState currentStatus, @NonNull final UploadModelBase.UploadState changingStatus)
            throws IllegalStateException {
        // Moving to the same state is rejected for every state, so a transition must not be
        // repeated.
        switch (currentStatus) {
            case NONE:
                // 自動、手動アップロードのスタート。
                switch (changingStatus) {
                    case LISTING:
                    case UPLOADING:
                        // OK
                        break;
                    case NONE:
                    case CANCELED:
                    case PENDING:
                        throw new IllegalStateException("changingStatus = " + changingStatus);
                    default:
                        throw new IllegalStateException("unknown status.");
                }
                break;
            case LISTING:
                // アップロードしたいアイテムのリストアップ。
                // アップ対象が無い場合はNONE。
                switch (changingStatus) {
                    case UPLOADING:
                    case NONE:
                    case CANCELED:
                        // OK
                        break;
                    case LISTING:
                    case PENDING:
                        throw new IllegalStateException("changingStatus = " + changingStatus);
                    default:
                        throw new IllegalStateException("unknown status.");
                }
                break;
            case UPLOADING:
                switch (changingStatus) {
                    case NONE:
                    case CANCELED:
                    case PENDING:
                        // OK
                        break;
                    case LISTING:
                    case UPLOADING:
                        throw new IllegalStateException("changingStatus = " + changingStatus);
                    default:
                        throw new IllegalStateException("unknown status.");
                }
                break;
            // CANCELED is left only through NONE, so a canceled model must be reset before a new
            // LISTING or UPLOADING.
            case CANCELED:
                switch (changingStatus) {
                    case NONE:
                        // OK
                        break;
                    case LISTING:
                    case UPLOADING:
                    case CANCELED:
                    case PENDING:
                        throw new IllegalStateException("changingStatus = " + changingStatus);
                    default:
                        throw new IllegalStateException("unknown status.");
                }
                break;
            // A paused upload cannot end directly: it must resume to UPLOADING or pass through
            // CANCELED before reaching NONE.
            case PENDING:
                switch (changingStatus) {
                    case UPLOADING:
                    case CANCELED:
                        // OK
                        break;
                    case LISTING:
                    case NONE:
                    case PENDING:
                        throw new IllegalStateException("changingStatus = " + changingStatus);
                    default:
                        throw new IllegalStateException("unknown status.");
                }
                break;
            // The default branches are reached only by an UploadState value not listed in these
            // switches, such as one added later, which is then rejected.
            default:
                throw new IllegalStateException("unknown status.");
        }
    }
}
