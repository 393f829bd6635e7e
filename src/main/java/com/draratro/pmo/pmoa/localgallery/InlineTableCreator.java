/*
 * Builds the row table on a background thread and hands it to a listener on the given handler's
 * thread. execute reads the pixel sizes from LocalGallerySize on the caller's thread, then queues
 * the InlineLayoutHelper build. A request is skipped when its item count equals that of the last
 * accepted request.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.os.Handler;

import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class InlineTableCreator {

    private static final String TAG = "InlineTableCreator";
    private ExecutorService mExecutor;
    private int mLastItemCount;

    public InlineTableCreator() {
        // One build at a time, so tables arrive in the order they were requested and an older one
        // (say, from a layout pass before the items loaded) can't replace a newer one.
        mExecutor = Executors.newSingleThreadExecutor();
        reset();
    }

    /**
     * Synchronized with execute, because the worker thread calls it after a failed build.
     */
    public synchronized void reset() {
        mLastItemCount = -1;
    }

    public synchronized void execute(final ArrayList<LocalGalleryItemDto> itemList, final LocalGallerySize sizeCal,
                    final android.os.Handler handler,
                    final CreateInlineTableListener listener) {
        // Example: two calls with 120 items build once; a later call with 121 builds again. A list
        // whose items change but whose count stays the same is not rebuilt until reset is called.
        if (mLastItemCount != itemList.size()) {
            mLastItemCount = itemList.size();

            final int contentsWidth = sizeCal.getPixelSize(LocalGallerySize.INLINE_TABLE_AVAILABLE_WIDTH);
            final int contentsMargin = sizeCal.getPixelSize(LocalGallerySize.INLINE_INTERVAL);
            final int contentsHeight = sizeCal.getPixelSize(LocalGallerySize.INLINE_IDEAL_HEIGHT);
            final int defaultItemHeight = sizeCal.getPixelSize(LocalGallerySize.INLINE_BROKEN_ITEM_HEIGHT);
            final int defaultItemWidth = sizeCal.getPixelSize(LocalGallerySize.INLINE_BROKEN_ITEM_WIDTH);

            // The list is captured by reference, so the build reads it as it is when the task
            // runs.
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // A failed build forgets the count, so the next execute builds again.
                    if (!createInlineTable(handler, listener, contentsWidth, contentsMargin, contentsHeight, defaultItemHeight, defaultItemWidth, itemList)) {
                        reset();
                    }
                }
            });
        }
    }

    private static boolean createInlineTable(Handler handler, CreateInlineTableListener listener,
                                       int lineWidth, int idealIntervalWidth, int idealHeight,
                                       int itemDefaultHeight, int itemDefaultWidth,
                                       ArrayList<LocalGalleryItemDto> contents) {
        try {
            ArrayList<InlineItemList> inlineItemTable =
                    InlineLayoutHelper.createInlineLayoutTable(lineWidth, idealIntervalWidth, idealHeight, itemDefaultHeight, itemDefaultWidth, contents);
            notifyCreateTableFinished(handler, listener, inlineItemTable);
            return true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return false;
        }
    }

    private static void notifyCreateTableFinished(Handler handler, final CreateInlineTableListener listener, final ArrayList<InlineItemList> inlineItemTable) {
        // Without a handler or a listener, the table is built and then dropped.
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCreateTableFinished(inlineItemTable);
                }
            });
        }
    }

    public interface CreateInlineTableListener {
        public void onCreateTableFinished(ArrayList<InlineItemList> inlineItemTable);
    }
}
