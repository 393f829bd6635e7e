/*
 * Builds, on a background thread, the photos offered by the shortcut: JPEGs taken between the
 * stored selection start time and now, newest first. It merges them with the listing saved last
 * time, keyed by content ID. Uploaded photos are dropped, photos seen before keep their earlier
 * entry and status, and new ones enter as UNKNOWN.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.localphoto.LocalPhotoLoader;
import com.draratro.pmo.pmoa.localphoto.RecordedDateDescComparator;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ListedPhotoAsyncTaskLoader extends AsyncTaskLoader<ArrayList<ListedPhoto>> {

    private static final String TAG = ListedPhotoAsyncTaskLoader.class.getSimpleName();

    public ListedPhotoAsyncTaskLoader(final Context context) {
        super(context);
    }

    @Override
    public ArrayList<ListedPhoto> loadInBackground() {
        ArrayList<ListedPhoto> resultList = null;
        try {
            // 検出〜登録UIのOPEN日時
            final SsShortcutSettings settings = SsShortcutSettings.getInstance(getContext());
            final long startTime = settings.getSelectionStartTimeMillis();

            // 写真の期間を取得
            final ArrayList<LocalPhoto> photoList = LocalPhotoLoader.listJpegFilesInTerm(
                    getContext(), startTime, System.currentTimeMillis());
            // An empty term also clears the saved listing and makes the result null rather than an
            // empty list.
            if (photoList == null || photoList.isEmpty()) {
                // candicate0枚
                settings.setLastListedPhotos(null);
                return null;
            }

            // 截影日時の降順にソート
            Collections.sort(photoList, new RecordedDateDescComparator());

            // Example: saved {10: SELECTED, 11: UPLOADED} and current photos 12, 11, 10 give [12
            // as UNKNOWN, 10 as SELECTED]. Only new entries have loadSpf called; reused ones keep
            // their earlier LocalPhoto object. Saved photos that fall outside the term are left
            // out.
            final HashMap<Long, ListedPhoto> lastListedPhotoList = settings.getLastListedPhotos();
            resultList = new ArrayList<ListedPhoto>(photoList.size());
            for (final LocalPhoto photo : photoList) {
                if (photo == null) {
                    PmoLog.e(TAG, "photo == null");
                    continue;
                }
                if (lastListedPhotoList == null) {
                    // 初回なので全件追加
                    photo.loadSpf();
                    resultList.add(new ListedPhoto(photo, ListedPhoto.STATUS_UNKNOWN));
                } else {
                    final ListedPhoto lastListedPhoto = lastListedPhotoList.get(photo.mContentId);
                    if (lastListedPhoto == null) {
                        // 新しく保存された写真なので追加
                        photo.loadSpf();
                        resultList.add(new ListedPhoto(photo, ListedPhoto.STATUS_UNKNOWN));
                    } else if (lastListedPhoto.mStauts != ListedPhoto.STATUS_UPLOADED) {
                        // アップロード済みでないので追加
                        resultList.add(lastListedPhoto);
                    }
                }
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
        // Null if an exception occurred before the list was created; after that point the entries
        // added so far are returned. The merged list is not saved back to settings here.
        return resultList;
    }

}
