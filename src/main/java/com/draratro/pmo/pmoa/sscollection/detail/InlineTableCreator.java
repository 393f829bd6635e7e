/*
 * Runs the row layout on a single background thread and hands the finished table back through a
 * Handler. execute skips the work when the item count equals that of the previous call. Otherwise
 * it reads all pixel sizes on the calling thread, then submits a task that builds the table with
 * InlineLayoutHelper and posts the listener callback. mLastItemCount is shared between the caller
 * and the worker: reset sets it to -1 so the next execute always builds, and the worker calls
 * reset when a build fails so that a later call with the same count retries.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.os.Handler;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * インライン用のレイアウトテーブル作成を行う.
 */
class InlineTableCreator {
    private static final String TAG = "InlineTableCreator";
    /**
     * A single thread means submitted builds run one at a time in submission order.
     */
    private ExecutorService mExecutor;
    private int mLastItemCount;

    public InlineTableCreator() {
        mExecutor = Executors.newFixedThreadPool(1);
        reset();
    }

    /**
     * 前回のアイテム数をクリアし、次回のexecuteで必ず作成されるようにする.
     */
    public synchronized void reset() {
        // -1 can never equal a list size, so the next comparison always differs.
        mLastItemCount = -1;
    }

    /**
     * 想定する横幅に対してのレイアウトテーブル作成.
     * アイテム数が前回と同じ場合は何もしない.
     * @param itemList インライン表示するコンテンツリスト.
     */
    public synchronized void execute(final ArrayList<ContentDto> itemList,
            final SsCollectionDetailSize sizeCal, final Handler handler,
            final CreateInlineTableListener listener) {
        // Only the count is compared, so a list holding the same number of different items is not
        // rebuilt unless reset is called first.
        if (mLastItemCount != itemList.size()) {
            mLastItemCount = itemList.size();

            // ワーカースレッドで使用するサイズを事前に取得
            final int availableLineWidth = sizeCal.getPixelSize(SsCollectionDetailSize.INLINE_TABLE_AVAILABLE_WIDTH);
            // All sizes are read before submitting, so the worker uses plain values taken on the
            // calling thread.
            final int baseInterval = sizeCal.getPixelSize(SsCollectionDetailSize.INLINE_INTERVAL);
            final int idealHeight = sizeCal.getPixelSize(SsCollectionDetailSize.INLINE_IDEAL_HEIGHT);
            final int brokenItemHeight = sizeCal.getPixelSize(SsCollectionDetailSize.INLINE_BROKEN_ITEM_HEIGHT);
            final int brokenItemWidth = sizeCal.getPixelSize(SsCollectionDetailSize.INLINE_BROKEN_ITEM_WIDTH);

            // 処理・ノティファイすべてをTaskで実行
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        InlineTableCreator.createInlineTable(handler, listener,
                            availableLineWidth, baseInterval, idealHeight, brokenItemHeight,
                            brokenItemWidth, itemList);
                    } catch (RuntimeException e) {
                        // reset is synchronized, so it waits for any execute in progress before
                        // clearing the count.
                        reset();
                    }
                }
            };
            // タスクを登録
            mExecutor.submit(task);
        }
    }

    /**
     * レイアウトテーブル作成.
     * @param handler UIスレッドで動かすためのHandler.
     * @param listener 作成完了時のリスナー.
     * @param availableLineWidth 1行の最大横幅.
     * @param baseInterval Item間のinterval幅デフォルト値.
     * @param idealHeight 最大のItem高さ.
     * @param brokenItemHeight 不正なItem高さ.
     * @param brokenItemWidth 不正なItem幅.
     * @param allItemList インライン表示するItemリスト.
     */
    private static void createInlineTable(final Handler handler,
            final CreateInlineTableListener listener,
            final int availableLineWidth, final int baseInterval, final int idealHeight,
            final int brokenItemHeight, final int brokenItemWidth,
            final ArrayList<ContentDto> allItemList) {
        // Any exception while building is logged and passed on, and the listener is then not called.
        try {
            // Works on the same list object that the caller passed to execute.
            ArrayList<InlineItemList> inlineTable = InlineLayoutHelper.createInlineLayoutTable(
                    availableLineWidth, baseInterval, idealHeight,
                    brokenItemHeight, brokenItemWidth, allItemList);
            notifyCreateTableFinished(handler, listener, inlineTable);
        } catch (Exception e) {PmoLog.e(TAG, e); throw new RuntimeException(e);}
    }

    /**
     * レイアウト調整が行われたことを通知.
     * @param handler UIスレッドで動かすためのHandler.
     * @param listener 作成完了時のリスナー.
     * @param inlineTable インライン表示用のレイアウトテーブル.
     */
    private static void notifyCreateTableFinished(final Handler handler,
             final CreateInlineTableListener listener, final ArrayList<InlineItemList> inlineTable) {
        // Handler経由でリスナーに通知する
        if(listener != null && handler != null) {
            // The callback runs on the Handler's thread, and nothing is posted when either the
            // handler or the listener is null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCreateTableFinished(inlineTable);
                }
            });
        }
    }

    /**
     * レイアウト調整時のリスナー.
     */
    public interface CreateInlineTableListener {
        /**
         * インライン表示用のレイアウトテーブル作成時に呼ばれる.
         * @param inlineTable インライン表示用のレイアウトテーブル.
         */
        void onCreateTableFinished(ArrayList<InlineItemList> inlineTable);
    }

}
