/*
 * Turns a share intent's stream extra into upload-ready items and tallies the ones it rejects.
 * extractSharedFileList first collects Uri values from EXTRA_STREAM. It then converts each one to
 * an item and filters it by format and file size, returning the kept items and both reject counts
 * in a SharedFileInfo.
 */
package com.draratro.pmo.pmoa.startup.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.pmo.pmoa.application.constants.AppConst;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.util.FileUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SharedFileUtil {
    private static final String TAG = SharedFileUtil.class.getSimpleName();

    private SharedFileUtil() {
        // Do nothing.
    }

    /**
     * Returns null when the intent carries no usable Uri. Otherwise it returns a SharedFileInfo
     * whose list may still be empty if every Uri was rejected.
     */
    public static SharedFileInfo extractSharedFileList(Context context, Intent intent) {
        ArrayList<Uri> sharedUriList = extractSharedUriList(intent);
        if (null == sharedUriList || sharedUriList.isEmpty()) {
            return null;
        } else {
            return createSharedFileList(context, sharedUriList);
        }
    }

    /**
     * Accepts EXTRA_STREAM either as one Uri or as an ArrayList, keeping only the list's Uri
     * elements; returns null when there are no extras or the value is of another type. For
     * example, a list holding two Uris and one string yields a two-item list.
     */
    private static ArrayList<Uri> extractSharedUriList(final Intent intent) {
        ArrayList<Uri> sharedUriList = null;

        Bundle extras = intent.getExtras();
        if (null != extras) {
            Object obj = extras.get(Intent.EXTRA_STREAM);
            if (obj instanceof Uri) {
                sharedUriList = new ArrayList<Uri>(1);
                sharedUriList.add((Uri) obj);
            } else if (obj instanceof ArrayList) {
                ArrayList<?> uriList = (ArrayList<?>) obj;
                sharedUriList = new ArrayList<Uri>(uriList.size());
                for (Object uri : uriList) {
                    if (uri instanceof Uri) {
                        sharedUriList.add((Uri) uri);
                    }
                }
            }
        }

        return sharedUriList;
    }

    private static SharedFileInfo createSharedFileList(final Context context, final ArrayList<Uri> sharedUriList) {

        int numOfNotSupportedFormatItems = 0;
        int numOfExceededMaxFileSizeItems = 0;

        ArrayList<CommonItemDto> sharedItemList = new ArrayList<CommonItemDto>(sharedUriList.size());
        // Each Uri is counted in at most one counter, by the first check it fails. A Uri whose
        // handling throws is logged and counted in neither, so kept plus counted items may be
        // fewer than the input.
        for (Uri sharedUri : sharedUriList) {
            try {
                CommonItemDto sharedItem = CommonItemDto.createFromUri(context, sharedUri);
                if (null == sharedItem) {
                    // 取得できなかった場合
                    numOfNotSupportedFormatItems++;
                    continue;
                }

                String ext = FileUtil.getFileExt(sharedItem.mPath);
                // Lower-casing with a fixed locale makes an upper-case extension match the same
                // entry as its lower-case form on any device locale.
                String lowerFileExt = ext.toLowerCase(Locale.ENGLISH);
                if (AppConst.NOT_SUPPORTED_VIDEO_EXTS.contains(lowerFileExt)) {
                    // 非対応フォーマット
                    numOfNotSupportedFormatItems++;
                    continue;
                }

                File file = new File(sharedItem.mPath);
                // 209715200 is 200 × 1024 × 1024, so a file of exactly that size is kept and one
                // byte more is rejected.
                if (file.length() > 209715200L) {
                    // 容量オーバー（200MB）
                    numOfExceededMaxFileSizeItems++;
                    continue;
                }

                sharedItemList.add(sharedItem);

            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }

        SharedFileInfo sharedFileInfo = new SharedFileInfo(sharedItemList, numOfNotSupportedFormatItems, numOfExceededMaxFileSizeItems);

        return sharedFileInfo;
    }
}
