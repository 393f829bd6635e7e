/*
 * Runs automatic upload on an IntentService worker thread: startUploadService queues an intent and
 * onHandleIntent runs one full pass. A pass checks sign-in, has AutoUploadItemResolver record
 * server-reported items in the ignore list, lists local items, drops those whose hash is ignored,
 * and hands the rest to AutoUploadModel. It then loops over cloned items taken from the model,
 * uploading each, reporting results back to the model and sleeping when a retry or a busy server
 * needs it. checkExecAutoUploadStatusOrThrow runs between steps and throws a fatal exception when
 * a manual upload is running, the upload is canceled or settings forbid auto upload, which ends
 * the pass.
 */
package com.draratro.pmo.pmoa.upload.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.draratro.pmo.pmoa.application.account.AccountInfoDto;
import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.exception.UploadIntentServiceException;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService;
import com.draratro.pmo.pmoa.upload.model.AutoUploadModel;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AutoUploadIntentService extends IntentService {
    private final static String TAG = AutoUploadIntentService.class.getSimpleName();

    // リトライ回数の上限
    private final static int CONNECTION_ERROR_RETRY_COUNT = 3;
    // 各種画像のプロキシファイル
    private UploadProxyFileManager mProxyFileManager = null;

    /**
     * Auto Uploadスレッドを開始する.
     *
     * @param context Context
     */
    public static void startUploadService(@NonNull Context context) {
        Intent serviceIntent = new Intent(context, AutoUploadIntentService.class);
        // Each call queues another intent; IntentService handles queued intents one at a time on
        // its worker thread, so repeated starts give consecutive passes, not parallel ones.
        context.startService(serviceIntent);
    }

    /** コンストラクタ */
    public AutoUploadIntentService() {
        super(AutoUploadIntentService.class.getSimpleName());
        // When the proxy file manager cannot be created, the IOException is only logged and
        // mProxyFileManager stays null; that null is then passed on to the resize and proxy
        // cleanup helpers.
        try {
            mProxyFileManager = new UploadProxyFileManager();
        } catch (IOException e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 非同期で動作する.
     * startUploadService() からここへ来る.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PmoLog.d(TAG, "start");

        try {
            // Every exception ends here as log output, so a failed pass does not crash the
            // service.
            execAutoUpload();
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        } finally {
            PmoLog.d(TAG, "end");
        }
    }

    /**
     * Uploadを実行する.
     */
    private void execAutoUpload() throws IllegalStateException {
        // Auto Uploadモデルの参照を取得
        AutoUploadModel model = AutoUploadModel.getInstance(this);

        try {
            // サインイン状態の確認
            AccountInfoDto accountInfo = AccountManager.getMyAccountInfo(this);
            // Without a signed-in user ID the pass ends quietly; the finally block still marks the
            // upload status as ended.
            if ((accountInfo == null) || TextUtils.isEmpty(accountInfo.mUserId)) {
                PmoLog.e(TAG, "not sign in.");
                return;
            }
            String pmoUserId = accountInfo.mUserId;
            // First stop check, done before any server or database work starts.
            checkExecAutoUploadStatusOrThrow(model);

            PmoLog.d(TAG, "start auto upload");

            // --- アップロード対象とするアイテムを抽出する START ----------------------------
            AutoUploadItemResolver autoUploaditemResolver = model.getAutoUploadItemResolver(this);
            enumerateAutoUploadItems(model, autoUploaditemResolver, pmoUserId);
            // --- アップロード対象アイテム列挙 END ----------------------------

            // アップロード対象アイテムがなければ終了
            if (!model.hasUploadableItem()) {
                PmoLog.d(TAG, "Auto Upload Queue is empty.");
                // Even with nothing to upload, the success date and the last enumerated local item
                // info are saved, so an empty pass still counts as completed.
                saveAutoUploadInfo(autoUploaditemResolver, pmoUserId);
                return;
            }

            // --- アップロード本体 START ----------------------------
            // アップロードの実実行
            execAutoUploadCore(model, accountInfo, autoUploaditemResolver);
            // --- アップロード本体 END ----------------------------

            saveAutoUploadInfo(autoUploaditemResolver, pmoUserId);
        } catch(Exception e) {
            // Fatal stop conditions also land here and are only logged, skipping
            // saveAutoUploadInfo; the finally block marks the model's status as ended on every
            // path, including the early returns.
            PmoLog.e(TAG, e);
        } finally {
            // Upload状態を更新する ここから ------------
            model.updateUploadStatus_End();
            // Upload状態を更新する ここまで ------------
        }
    }

    /* -------------------------------------------------------------------------
     * ■アップロード対象とするアイテムを列挙（AutoUploadItemResolverから取得する） ここから
     * -------------------------------------------------------------------------
     */

    /**
     * アップロード対象とするアイテムを選別し，Modelに登録する.
     * ・AutoUploadItemResolverを使用してアップロード対象を抽出する．
     * ・選択されたアイテムはModelに登録される．
     *
     * @param model AutoUploadModel
     * @param autoUploadItemResolver AutoUploadItemResolver 結果を選別するクラスのインスタンス
     * @param pmoUserId PMOの利用者ID
     * @throws UploadIntentServiceException
     */
    private void enumerateAutoUploadItems(@NonNull AutoUploadModel model,
                                          @NonNull AutoUploadItemResolver autoUploadItemResolver,
                                          @NonNull String pmoUserId) throws UploadIntentServiceException {
        // 新しいpmoUserIdが来ていれば，autoUploadItemResolver内で保存されているpmoUserIdも更新する
        autoUploadItemResolver.setPmoUserId(this, pmoUserId);
        // Model enumeration starts only after the resolver holds the current user ID.
        model.startEnumAutoUploadItems();

        // --- 無視リストを取得する START ----------------------------
        ArrayList<UpdatedItem> updatedList = UploadServiceUtil.getUpdatedItemsList(this, pmoUserId, model);
        // A stop check follows each slow step, so a cancel or a manual upload stops enumeration
        // between steps instead of after all of them.
        checkExecAutoUploadStatusOrThrow(model);
        // --- 無視リスト取得 END ----------------------------

        // Ignore DBに登録する
        if (updatedList != null && updatedList.size() > 0) {
            // Server-reported items go into the ignore list before local items are filtered, so
            // they are already excluded in this same pass.
            autoUploadItemResolver.addIgnoreItemsByUpdatedList(this, updatedList);
        }
        checkExecAutoUploadStatusOrThrow(model);

        // --- ローカル端末のアイテムを取得する START ----------------------------
        List<UploadItemDto> localItems = autoUploadItemResolver.getLocalItemList(this, pmoUserId, model);
        checkExecAutoUploadStatusOrThrow(model);
        // --- ローカル端末のアイテム取得 END ----------------------------

        // --- 無視リストに含まれないアイテムを uploadItems に移す START ----------------------------
        List<UploadItemDto> uploadItems = removeIgnoreItem(localItems, autoUploadItemResolver);
        checkExecAutoUploadStatusOrThrow(model);
        // --- 無視リストに含まれないアイテムを uploadItems に移す END ----------------------------

        // 結果をModelに登録する
        model.addAutoUploadItems(uploadItems);
    }

    /**
     * List<UploadItemDto> srcList から Ignore DB に含まれるアイテムを除いたリストを作る．
     * 比較用のデータにハッシュ値を使用する．
     *
     * @param srcList アップロード処理待ちアイテムのリスト
     * @return  List<UploadItemDto> 処理後リスト
     */
    private List<UploadItemDto> removeIgnoreItem(@NonNull List<UploadItemDto> srcList, @NonNull AutoUploadItemResolver autoUploadItemResolver) throws UploadIntentServiceException {
        // Builds a new list; srcList itself is not changed.
        List<UploadItemDto> ignoreItemRemovedList = new ArrayList<>();

        // Null items and items without a source path are dropped with a log line and never reach
        // hashing.
        for (UploadItemDto item : srcList) {
            if (item == null) {
                PmoLog.e(TAG, "item is null.");
                continue;
            }

            if (TextUtils.isEmpty(item.mSrcPath)) {
                // ここには来ないはず
                PmoLog.e(TAG, "item path is invalid.");
                continue;
            }

            // Hashing comes first because the ignore check reads item.mHash and item.mHashVer; any
            // exception from either step drops only this item, and the loop goes on.
            try {
                // ハッシュを作成する
                UploadServiceUtil.generateHashValues(item);
                // 無視リストに含まれているか確認する．
                boolean isIgnoreItem = autoUploadItemResolver.isIgnoreItemByHash(item.mHash, item.mHashVer);
                // 含まれていない場合，ignoreItemRemovedList に追加する
                if (!isIgnoreItem) {
                    ignoreItemRemovedList.add(item);
                }

            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }
        return  ignoreItemRemovedList;
    }

    /* -------------------------------------------------------------------------
     * ■アップロード対象とするアイテムを列挙（AutoUploadItemResolverから取得する） ここまで
     * -------------------------------------------------------------------------
     */

    /* -------------------------------------------------------------------------
     * ■アップロード本体処理 ここから
     * -------------------------------------------------------------------------
     */

    /**
     * アップロードの実処理を行う.
     * ・AutoUploadModelに登録されたアップロード対象を順に処理してゆく
     *
     * @param model AutoUploadModel
     * @param accountInfo AccountInfoDto アップロードに使用するアカウント情報
     * @param autoUploadItemResolver AutoUploadItemResolver アップロード対象とするアイテムを管理するクラスのインスタンス
     * @throws UploadIntentServiceException
     */
    private void execAutoUploadCore(@NonNull AutoUploadModel model,
                                    @NonNull AccountInfoDto accountInfo,
                                    @NonNull AutoUploadItemResolver autoUploadItemResolver) throws UploadIntentServiceException {
        try {
            checkExecAutoUploadStatusOrThrow(model);

            // Upload状態を初期化する ここから ------------
            model.updateUploadStatus_Start();

            // Counts consecutive connection errors; any other result resets it to 0. With a limit
            // of 3, the fourth error in a row gives a count of 4, which is above 3 and throws a
            // fatal exception that ends the pass.
            int connectionErrorCount = 0;
            // アップロード対象がなくなるまでループで処理
            while (true) {
                checkExecAutoUploadStatusOrThrow(model);

                // -----------------------------------------------------
                // ここでサーバリクエスト実行できるかを確認する
                // -----------------------------------------------------
                if (!model.isDoingServerRequestInActivity()) {
                    // While server requests are not allowed, the loop waits 5000 ms and checks
                    // again without taking an item; the check at the top of the loop still lets a
                    // cancel end the wait cycle.
                    pauseThreadForRetry(model, 5000);
                    continue;
                }

                // -----------------------------------------------------
                // 次に処理するアイテムを取得する
                // -----------------------------------------------------
                UploadItemDto tmpUploadItem = model.cloneNextUploadItem();
                // A null item means the queue is empty, which is the only normal way out of the
                // loop, after the recall widget is told uploading finished.
                if (tmpUploadItem == null) {
                    PmoLog.d(TAG, "auto upload queue is empty.");
                    RecallWidgetControlService.sendActionUploadFinish(this);
                    return;
                }

                // -----------------------------------------------------
                // アイテム1つ処理
                // -----------------------------------------------------
                long retrySleepTimeMs = uploadOneItem(model, tmpUploadItem, accountInfo, autoUploadItemResolver);

                UploadItemResult uploadResult = tmpUploadItem.mResult;
                if ((uploadResult != null) && (uploadResult == UploadItemResult.CONNECTION_ERROR)) {
                    connectionErrorCount++;
                    if (connectionErrorCount > CONNECTION_ERROR_RETRY_COUNT) {
                        throw new UploadIntentServiceException("connectionErrorCount >= CONNECTION_ERROR_RETRY_COUNT.", true);
                    }

                } else {
                    // connectionErrorCount++ は、連続での CONNECTION_ERROR のみを判定対象としたい
                    connectionErrorCount = 0;
                }

                // -----------------------------------------------------
                // アップロード結果に応じて休む
                // -----------------------------------------------------
                if (0 < retrySleepTimeMs) {
                    PmoLog.e(TAG, "retry! uploadResult = " + uploadResult);
                    pauseThreadForRetry(model, retrySleepTimeMs);
                }
            }

        } catch(Exception e) {
            // 狙い撃ちで例外catchしたいので外に投げる
            throw e;
        }
    }

    /**
     * 1アイテムをアップロードする.
     *
     * @param tmpItem UploadItemDto 現在処理中の1アイテムのクローン
     *                              更新が必要な場合は mResult
     * @param accountInfo AccountInfoDto アップロードに使用するアカウント情報
     * @param autoUploadItemResolver AutoUploadItemResolver アップロード対象とするアイテムを管理しているクラスのインスタンス
     * @return リトライ前に休む時間[ms]．0以下の場合は休まない
     * @throws UploadIntentServiceException
     */
    private Long uploadOneItem(@NonNull AutoUploadModel model,
                                     @NonNull UploadItemDto tmpItem,
                                     @NonNull AccountInfoDto accountInfo,
                                     @NonNull AutoUploadItemResolver autoUploadItemResolver) throws UploadIntentServiceException {
        // -1 marks that no sleep has been decided; the finally block replaces it with 10000 ms
        // only while it is still -1, so a value from afterUploadOneItem, 0 or a server wait, takes
        // precedence.
        Long retrySleepTimeMs = -1L;
        try {
            model.updateUploadOneItemStatus_StartUpload(tmpItem.mSrcPath);
            checkExecAutoUploadStatusOrThrow(model);

            uploadOneItemCore(model, tmpItem, accountInfo, autoUploadItemResolver);
            checkExecAutoUploadStatusOrThrow(model);

            retrySleepTimeMs = afterUploadOneItem(model, tmpItem);

        } catch (UploadIntentServiceException e) {
            // Non-fatal exceptions, such as the ignore-list skip, are absorbed here: the item's
            // result is already set and the loop continues with the next item.
            PmoLog.v(TAG, "[Item Result] " + tmpItem.mResult + ", [File Path] " + tmpItem.mSrcPath);

            // 回復しようがない例外が起きたので外に投げる（∴致命的エラー時）
            if (e.mIsFatalError) {
                PmoLog.e(TAG, "mIsStopUploadProcess is true.");
                throw e;
            }
            // 回復可能な例外が起きたので何もしない（∴自動アップロード処理時）

        } catch (Exception e) {
            // Any other exception is logged and rethrown, ending the whole pass, though the
            // finally block reports the item's result first.
            PmoLog.e(TAG, "[Item Result] " + tmpItem.mResult + ", [File Path] " + tmpItem.mSrcPath);
            throw e;

        } finally {
            // -----------------------------------------------------
            // アップロード結果を反映する
            // -----------------------------------------------------
            boolean isNeedRetrySleep = model.updateUploadOneItemStatus_UploadFinished(tmpItem.mSrcPath, tmpItem.mResult, tmpItem.mPmoItemId, tmpItem.mWaitTime, tmpItem.mHash, tmpItem.mHashVer, this);
            // The finally block reports path, result, item ID, wait time and hashes to the model
            // on success and failure alike; e.g. an item skipped by the ignore list never reaches
            // afterUploadOneItem, so if the model asks for a retry the sleep becomes 10000 ms.
            if (isNeedRetrySleep && (retrySleepTimeMs == -1)) {
                retrySleepTimeMs = 10000L;
            }
        }
        return retrySleepTimeMs;
    }

    private void uploadOneItemCore(@NonNull AutoUploadModel model,
                                   @NonNull UploadItemDto tmpItem,
                                   @NonNull AccountInfoDto accountInfo,
                                   @NonNull AutoUploadItemResolver autoUploadItemResolver) throws UploadIntentServiceException {
        // Declared outside the try so the finally block can delete the resized proxy file even
        // when the upload throws.
        String resizedImagePath = null;

        try {
            // --- アップロード対象1つのハッシュ値を作成 ----------------------------
            UploadServiceUtil.generateHashValues(tmpItem);

            // A hash hit sets the result to SKIPPED_BY_IGNORE_DB and throws a non-fatal exception,
            // which uploadOneItem absorbs so the loop moves to the next item.
            if (autoUploadItemResolver.isIgnoreItemByHash(tmpItem.mHash, tmpItem.mHashVer)) {
                // ハッシュ値でアップロードが必要ないと判定された
                tmpItem.mResult = UploadItemResult.SKIPPED_BY_IGNORE_DB;
                throw new UploadIntentServiceException("SKIPPED_BY_IGNORE_DB");
            }
            checkExecAutoUploadStatusOrThrow(model);

            // --- アップロード対象1つをリサイズ ----------------------------
            resizedImagePath = UploadServiceUtil.resizeImageIfNeed(false, this, mProxyFileManager, accountInfo, tmpItem);

            // 使用するパス
            String uploadPath = TextUtils.isEmpty(resizedImagePath) ? tmpItem.mSrcPath : resizedImagePath;

            // uploadPath above falls back to the source path when no resized copy was made. A
            // non-null wait time is only logged here and then passed to the request unchanged.
            Long waitTime = tmpItem.mWaitTime;
            if (waitTime != null) {
                PmoLog.d(TAG, "already waited.");
            }

            // リクエストマネージャ取得
            WebRequestManager reqMgr = model.getRequestManager(this);
            // afterUploadOneItem and the finally block in uploadOneItem read tmpItem.mResult after
            // this call.
            UploadServiceUtil.uploadOneItemRequest(reqMgr, model, tmpItem, uploadPath, waitTime);

        } finally {
            // --- アップロード対象リサイズで生成されたものが存在する場合に削除する ----------------------------
            if (!TextUtils.isEmpty(resizedImagePath)) {
                UploadServiceUtil.clearProxyFile(mProxyFileManager, resizedImagePath);
            }
        }
    }

    private Long afterUploadOneItem(@NonNull AutoUploadModel model, @NonNull UploadItemDto tmpItem) throws UploadIntentServiceException {
        checkExecAutoUploadStatusOrThrow(model);

        // checkFatalErrorOrThrow may end the pass for a fatal result; otherwise
        // SKIPPED_BY_SERVER_BUSY returns the item's wait time as the sleep and every other result
        // returns 0, meaning no sleep.
        UploadServiceUtil.checkFatalErrorOrThrow(this, tmpItem.mResult);

        if (tmpItem.mResult == UploadItemResult.SKIPPED_BY_SERVER_BUSY) {
            return tmpItem.mWaitTime;
        }
        return 0L;
    }

    /* -------------------------------------------------------------------------
     * ■アップロード本体処理 ここまで
     * -------------------------------------------------------------------------
     */

    /**
     * 最終自動アップロード成功日時と，AutoUploadItemResolverが保持している最後に列挙したローカルアイテムの情報を保存する.
     *
     * @param autoUploadItemResolver AutoUploadItemResolver アップロード対象とするアイテムを管理するクラスのインスタンス
     * @param pmoUserId PMOの利用者ID
     */
    private void saveAutoUploadInfo(@NonNull AutoUploadItemResolver autoUploadItemResolver, @NonNull String pmoUserId) throws IllegalStateException {
        PmoLog.v(TAG);

        // The success date is written before the item info is checked, so it is saved even when
        // the resolver has no info.
        UploadServiceUtil.saveLastAutoUploadSucceededDate(this, pmoUserId, new Date());

        Pair<Long, Integer> info = autoUploadItemResolver.getLastEnumeratedLocalItemInfo();
        if (info != null) {
            boolean save = false;
            // Info is saved when either value is positive; e.g. (0, 5) is saved including its 0,
            // while (0, 0) or (null, null) is not saved.
            if ((info.first != null) && (0 < info.first)) {
                save = true;
            }
            if ((info.second != null) && (0 < info.second)) {
                save = true;
            }
            if (save) {
                UploadServiceUtil.saveLastCheckedInfo(this, pmoUserId, info.first, info.second);
            }
        } else {
            PmoLog.e(TAG, "invalid sequence.");
        }
    }

    /**
     * All three checks throw with the fatal flag set to true, so uploadOneItem rethrows them and
     * the whole pass ends instead of one item being skipped.
     */
    private void checkExecAutoUploadStatusOrThrow(@NonNull AutoUploadModel model) throws UploadIntentServiceException {
        if (UploadModelHelper.isManualUploading(this)) {
            throw new UploadIntentServiceException("Manual Upload is running.", true);
        }

        if (model.isUploadCanceled()) {
            PmoLog.e(TAG, "");
            throw new UploadIntentServiceException("Auto Upload is canceled.", true);
        }

        if (!model.canAutoUploadBySetting(this)) {
            // 設定上，自動アップロードできない状態になったら打ち止めする
            throw new UploadIntentServiceException("canAutoUploadBySetting() is false.", true);
        }
    }

    /**
     * スレッドをリトライのインターバル（retrySleepTimeMs）ミリ秒止める.
     *
     * @param retrySleepTimeMs long：リトライ間隔
     */
    private void pauseThreadForRetry(@NonNull AutoUploadModel model, long retrySleepTimeMs) {
        // Non-positive waits and an already canceled upload return at once without pausing,
        // leaving the upload status untouched.
        if (retrySleepTimeMs <= 0) {
            PmoLog.e(TAG, "retrySleepTimeMs <= 0");
            return;
        }

        if (model.isUploadCanceled()) {
            PmoLog.e(TAG, "canceled. not pause.");
            return;
        }
        // Status is paused for the sleep and set back to started in finally, even when the sleep
        // is interrupted.
        model.updateUploadStatus_Pause();

        try {
            PmoLog.i(TAG, "pause. " + retrySleepTimeMs + " [ms]");
            // Proxy cleanup runs before each pause, passing null instead of a specific file path.
            UploadServiceUtil.clearProxyFile(mProxyFileManager, null);
            Thread.sleep(retrySleepTimeMs);

        } catch(InterruptedException e) {
            // An interrupt only cuts the pause short; it is logged and the caller's loop carries
            // on.
            PmoLog.e(TAG, e);

        } finally {
            PmoLog.i(TAG, "resume.");
            model.updateUploadStatus_Start();
        }
    }
}
