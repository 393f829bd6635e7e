/*
 * Binds a square thumbnail of an image file to an ImageView. It first asks the fetcher
 * synchronously for a cached result and posts an asynchronous request only when none is ready. The
 * view's tag holds the most recent path, so a late result for a view since reused for another file
 * is ignored.
 */
package com.draratro.pmo.pmoa.localgallery.imagefetcher;

import android.content.Context;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

public class LocalImageUtil {

    private static final String TAG = "LocalImageUtil";

    public static void requestSquareThumbnail(final Context context,
            final LocalImageFetcher imageFetcher, final String filePath,
            final int imageSizePx, final ImageView imageView) {
        // Bad arguments throw straight to the caller, unlike the fetcher, which only logs.
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath == empty");
        }

        if (imageSizePx <= 0) {
            throw new IllegalArgumentException("imageSizePx == " + imageSizePx);
        }

        if (imageView == null) {
            throw new NullPointerException("imageView == null");
        }

        // The tag is set before any request, so the callback can tell whether this view still
        // wants this file.
        imageView.setTag(filePath);

        // Width and height are both imageSizePx. userData is null, so createThumbnail uses content
        // id -1.
        ThumbnailImageRequest request = new ThumbnailImageRequest(filePath, imageSizePx,
                imageSizePx, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, false, null);
        ThumbnailImageResult cacheStatus = imageFetcher.getRequestStatus(context, request);

        // Only a ready bitmap is shown at once. The placeholder carried by a non-success result is
        // not applied, so the view keeps its current image until the callback.
        if (cacheStatus != null && cacheStatus.status == LocalImageFetcher.STATUS_SUCCEEDED) {
            imageView.setImageBitmap(cacheStatus.thumbnail);
        } else {
            imageFetcher.postSquareThumbnailImageRequest(request, new LocalImageFetcher.OnFetchThumbnailImageListener() {

                @Override
                public void onThumbnailImageFetched(ThumbnailImageResult result) {

                    if (result == null) {
                        PmoLog.e(TAG, "result == null");
                        return;
                    }

                    String tag = (String) (imageView.getTag());
                    // The comparison ignores case. A FAILED result carries a null bitmap, which
                    // clears the view.
                    if (filePath.equalsIgnoreCase(tag)) {
                        imageView.setImageBitmap(result.thumbnail);
                        imageView.postInvalidate();
                    }

                }
            }, context);
        }
    }
}
