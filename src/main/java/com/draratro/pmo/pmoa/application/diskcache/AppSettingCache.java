/*
 * Holds the app's per-user settings as one serializable object whose public fields the settings
 * store reads and writes directly. A copy constructor produces an independent snapshot for saving.
 * It duplicates the two Date fields so that later edits to the live object do not reach a copy
 * already handed off. On deserialization, readObject fills in fields that older saved streams
 * lacked and stamps the object with the current version, so every restored instance reports
 * version 3.
 */
package com.draratro.pmo.pmoa.application.diskcache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;

public class AppSettingCache implements Serializable {

    /**
     * Kept fixed so that streams written before fields were added still deserialize; changing it
     * would make every existing settings file fail to load.
     */
    private static final long serialVersionUID = 3405395491299794920L;

    /** キャッシュの最新バージョン */
    private static final int CACHE_VERSION = 3;

    /** バージョン（下位互換性のためのもの。復元時に最新バージョンへ更新される） */
    private Integer mCacheVersion = CACHE_VERSION;

    /** ユーザーが最後に表示した初期設定のバージョン（nullの場合は未表示） */
    public String mLastDisplayedInitialSetupVersion = null;

    /** 自動バックアップの有効無効 */
    public boolean mIsAutoUploadEnabled = false;

    /** 自動バックアップをモバイルネットワーク時に有効無効にするかどうか */
    public boolean mCanAutoUploadByMobileNetwork = false;

    /** 自動バックアップをローミング時に有効無効にするかどうか */
    public boolean mCanAutoUploadByRoaming = false;

    /** 自動バックアップを充電中以外の時に有効無効にするかどうか */
    public boolean mCanAutoUploadIfNotCharging = true;

    /** 最後にチェックを実行した日時 */
    public String mLastUpdateCheckedDateForAutoUplod = null;

    /** 自動バックアップの対象として最後に追加されたアイテムの日時 */
    public Long mLastItemAdeedDateInDevice = null;

    /** カメラロールに登録されているコンテンツアイテムの数 */
    public Integer mLastItemCountInDevice = null;

    /** 最後に自動バックアップされたアイテムの日時 */
    public Date mLastAutoUploadedDate = null;

    /** 手動アップロードの時にオリジナル画像のアップロードが有効か */
    public boolean mIsOriginalUploadEnabledIfManual = false;

    /** 最後に表示した新着情報のバージョン（nullの場合は未表示） */
    public String mLastDisplayedNewInfoMsgVersion = null;

    /** 最後に表示したNFC注意事項のバージョン（nullの場合は未表示） */
    public String mLastDisplayedNfcNotesVersion = null;

    /** チュートリアルを表示済みかどうか */
    public boolean mHasSsTutorialDisplayed = false;

    /** SS機能を使用済みかどうか */
    public boolean mHasSsFunctionUsed = false;

    /** ダウンロードの確認ダイアログの表示非表示 */
    public boolean mHasDownloadConfirmDialogDisplayed = false;

    /** 共有の確認ダイアログの表示非表示 */
    public boolean mHasShareConfirmDialogDisplayed = false;

    /** 最近使用した共有先アカウントを暗号化したもの（Json Serialized） */
    public String mEncryptedRecipientList = null;

    /** リコール通知が有効か */
    public boolean mIsRecallNotificationEnabled = true;

    /** ダッシュボードが最後に表示された時間 */
    public Date mLastDashboardShownDate = null;

    /** イベント検知機能が有効か */
    public boolean mIsEventDetectionEnabled = true;

    /** PMMのUUID */
    public String mPmmUuid = null;

    /** Camera id last used by the collection camera (null: none yet) */
    public Integer mSsCameraId = null;

    /** The collection camera's flattened parameters (null: none saved) */
    public String mSsCameraParameters = null;

    /**
     * Field initializers supply the defaults only on this path, because deserialization does not
     * run them; that is why readObject has to restore defaults for absent fields itself.
     */
    public AppSettingCache() {}

    // コピーコンストラクタ
    // 内部変数にDateなど可変のフィールドが含まれるときは、ここで深いコピーを作成すること。
    // 浅いコピーのままだと元のクラスのインスタンスに対する変更が永続化に反映されてしまう。
    public AppSettingCache(AppSettingCache cache) {
        // The version is copied as it stands, so a copy of a restored cache carries CACHE_VERSION,
        // and so does a copy of a fresh one, since the initializer sets it.
        this.mCacheVersion = cache.getCacheVersion();
        this.mLastDisplayedInitialSetupVersion = cache.mLastDisplayedInitialSetupVersion;
        this.mIsAutoUploadEnabled = cache.mIsAutoUploadEnabled;
        this.mCanAutoUploadByMobileNetwork = cache.mCanAutoUploadByMobileNetwork;
        this.mCanAutoUploadByRoaming = cache.mCanAutoUploadByRoaming;
        this.mCanAutoUploadIfNotCharging = cache.mCanAutoUploadIfNotCharging;
        this.mLastUpdateCheckedDateForAutoUplod = cache.mLastUpdateCheckedDateForAutoUplod;
        this.mLastItemAdeedDateInDevice = cache.mLastItemAdeedDateInDevice;
        this.mLastItemCountInDevice = cache.mLastItemCountInDevice;
        // Dateフィールドのために深い方のコピーを作成する
        this.mLastAutoUploadedDate = cache.mLastAutoUploadedDate == null ? null : new Date(cache.mLastAutoUploadedDate.getTime());
        this.mIsOriginalUploadEnabledIfManual = cache.mIsOriginalUploadEnabledIfManual;
        this.mLastDisplayedNewInfoMsgVersion = cache.mLastDisplayedNewInfoMsgVersion;
        this.mLastDisplayedNfcNotesVersion = cache.mLastDisplayedNfcNotesVersion;
        this.mHasSsTutorialDisplayed = cache.mHasSsTutorialDisplayed;
        this.mHasSsFunctionUsed = cache.mHasSsFunctionUsed;
        this.mHasDownloadConfirmDialogDisplayed = cache.mHasDownloadConfirmDialogDisplayed;
        this.mHasShareConfirmDialogDisplayed = cache.mHasShareConfirmDialogDisplayed;
        // Stringは不変なので深いコピーは不要
        this.mEncryptedRecipientList = cache.mEncryptedRecipientList;
        // プリミティブ型のディープコピーは不要
        this.mIsRecallNotificationEnabled = cache.mIsRecallNotificationEnabled;
        // Dateフィールドのために深い方のコピーを作成する
        this.mLastDashboardShownDate = cache.mLastDashboardShownDate == null ? null : new Date(cache.mLastDashboardShownDate.getTime());
        // プリミティブ型のディープコピーは不要
        this.mIsEventDetectionEnabled = cache.mIsEventDetectionEnabled;
        // Stringは不変なので深いコピーは不要
        this.mPmmUuid = cache.mPmmUuid;
        // Integer and String are immutable, so sharing these references with the source is enough.
        this.mSsCameraId = cache.mSsCameraId;
        this.mSsCameraParameters = cache.mSsCameraParameters;
    }

    /**
     * Java serialization calls this in place of plain field reading, and fields missing from an
     * older stream arrive as null or false rather than their declared initial values.
     */
    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // 下位互換性のためのバージョンチェック。旧バージョンから復元した場合は追加されたフィールドを初期化する。
        final int version = mCacheVersion == null ? 0 : mCacheVersion.intValue();
        if (version <= 2) {
            // バージョン3で追加したフィールドなので、バージョン2以下は全てnullにしておく
            this.mPmmUuid = null;
        }
        if (version <= 1) {
            // バージョン2で追加したイベント検知機能が有効フラグ
            this.mIsEventDetectionEnabled = true;
        }
        // Only streams older than version 1 lack the recall flag, which would otherwise read back
        // as false instead of its default true.
        if (version <= 0) {
            this.mIsRecallNotificationEnabled = true;
        }
        // Stamped last so that the next save writes the current version and these upgrades are not
        // applied again to data that already has the new fields.
        mCacheVersion = CACHE_VERSION;
    }

    public Integer getCacheVersion() {
        return mCacheVersion;
    }
}
