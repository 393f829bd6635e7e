/*
 * Groups the callback interfaces that receive fetch results, one interface per result type. A
 * caller implements only the interface that matches its request.
 */
package com.draratro.pmo.pmoa.pmowebimagecache;

import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.OriginalBinaryResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.OriginalFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileResult;

public class FetchImageListener {

    public interface OnFetchRectThumbnailListener {
        public abstract void onRectThumbnailFetched(RectThumbnailResult result);
    }

    public interface OnFetchAvatarImageListener {
        public abstract void onAvatarImageFetched(AvatarImageResult result);
    }

    public interface OnFetchOriginalFileListener {
        public abstract void onOriginalFileFetched(OriginalFileResult result);

        /**
         * Of these listeners, only the original-file one also receives progress updates, given as
         * an int.
         */
        public abstract void onFetchProgress(int progress);
    }

    public interface OnFetchOriginalBinaryListener {
        public abstract void onOriginalBinaryFetched(OriginalBinaryResult result);
    }

    public interface OnFetchSoundFileListener {
        public abstract void onSoundFileFetched(SoundFileResult result);
    }
}
