/*
 * Fetches an SS collection's info or a library item's info synchronously through the web request
 * API. Each method builds its own WebRequestManager, posts the request, waits on the returned
 * future and unwraps the payload. Every failure, including a timeout or a missing payload, is
 * logged and comes back as null.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.content.Context;

import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.PmoHelper;

import java.util.concurrent.TimeUnit;

public class SsCollectionHelper {

    private static final String TAG = SsShortcutStartIntentService.class.getSimpleName();

    // WebRequestのタイムアウト
    private static final int WEB_REQUEST_TIMEOUT_SECONDS = 30;

    /**
     * Returns the collection info or null; the two null arguments go to
     * postSsCollectionInfoRequest as they are.
     */
    public static SsCollectionItem fetchSsCollectionInfo(final Context context, final String ssCollectionId) {
        SsCollectionItem ssCollectionItem = null;
        try {
            // 引数からSSコレクションの情報を取得
            final WebRequestManager mgr = PmoHelper.genWebRequestManager(context);
            final WebRequestFuture<SsCollectionInfoResult> future =
                    mgr.postSsCollectionInfoRequest(ssCollectionId, null, null);
            // Blocks the calling thread for up to 30 seconds while waiting for the response.
            final SsCollectionInfoResult result =
                    future.getResult(WEB_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // A null result and a result without collection info are both turned into exceptions,
            // so they reach the same log call and leave the return value null.
            if (result == null) {
                throw new IllegalStateException("result == null");
            }
            if (result.mSsCollectionInfo == null) {
                throw new IllegalStateException("result.mSsCollectionInfo == null");
            }

            ssCollectionItem = result.mSsCollectionInfo;
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
        return ssCollectionItem;
    }

    /**
     * Follows the same pattern for a single library item; a null return does not tell the caller
     * whether the request timed out, failed or returned no item.
     */
    public static LibraryItem fetchItemInfo(final Context context, final String itemId) {
        LibraryItem libraryItem = null;
        try {
            // 引数からアイテムの情報を取得
            final WebRequestManager mgr = PmoHelper.genWebRequestManager(context);
            final WebRequestFuture<LibraryItemResult> future =
                    mgr.postLibraryItemRequest(itemId, null, null, null);
            final LibraryItemResult result =
                    future.getResult(WEB_REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (result == null) {
                throw new IllegalStateException("result == null");
            }
            if (result.mItem == null) {
                throw new IllegalStateException("result.mItem == null");
            }

            libraryItem = result.mItem;
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
        return libraryItem;
    }

}
