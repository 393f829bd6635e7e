/*
 * Chooses the photos for the organize image from a newest-first list. It takes the first month
 * whose count reaches five while scanning, up to five of that month's photos, and the first photo
 * after them from another month. Lists shorter than six are rejected with
 * IllegalArgumentException.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import android.util.SparseIntArray;

import java.util.ArrayList;

class PhotosForOobeOrganize {

    /**
     * Number of newest photos the fetcher asks the loader for when building this selection.
     */
    public static final int LOAD_PHOTO_COUNT = 100;

    /**
     * Smallest list that create accepts.
     */
    public static final int NEW_PHOTO_COUNT_MIN = 6;

    private static final int NEW_PHOTO_COUNT_IN_MONTH = 5;

    public ArrayList<LocalPhotoDto> newestMonthPhotoList;

    public LocalPhotoDto nextMonthPhoto;

    private PhotosForOobeOrganize(ArrayList<LocalPhotoDto> newestMonthPhotoList,
            LocalPhotoDto nextMonthPhoto) {
        this.newestMonthPhotoList = newestMonthPhotoList;
        this.nextMonthPhoto = nextMonthPhoto;
    }

    public static PhotosForOobeOrganize create(ArrayList<LocalPhotoDto> newPhotoList)
            throws IllegalArgumentException {

        if (newPhotoList == null || newPhotoList.isEmpty()) {
            throw new IllegalArgumentException("newPhotoList == empty");
        }

        if (newPhotoList.size() < NEW_PHOTO_COUNT_MIN) {
            throw new IllegalArgumentException("newPhotoList.size() == " + newPhotoList.size());
        }

        // 撮影月ごとカウントして新しい方から[NEW_PHOTO_COUNT_IN_MONTH]枚以上のある月を取得
        int newestYearMonth = -1;
        // SparseIntArray.get returns 0 for an unseen month, so the first photo of a month gives a
        // count of 1.
        SparseIntArray yearMonthToCountMap = new SparseIntArray();
        for (int i = 0; i < newPhotoList.size(); i++) {
            LocalPhotoDto photo = newPhotoList.get(i);
            final int count = yearMonthToCountMap.get(photo.recordedYearMonth) + 1;
            // Example: months A, A, B, B, B, B, B, C in list order give counts A1, A2, then B1 to
            // B5, and the loop stops at the fifth B with B chosen.
            if (count >= NEW_PHOTO_COUNT_IN_MONTH) {
                newestYearMonth = photo.recordedYearMonth;
                break;
            }
            yearMonthToCountMap.put(photo.recordedYearMonth, count);
        }

        // When no month reaches five, the month of the first photo is used, so the kept list may
        // hold fewer than five photos.
        if (newestYearMonth < 0) {
            newestYearMonth = newPhotoList.get(0).recordedYearMonth;
        }

        // 最新写真に次の月の写真を追加して返す

        ArrayList<LocalPhotoDto> newestMonthPhotoList = new ArrayList<LocalPhotoDto>(
                NEW_PHOTO_COUNT_IN_MONTH);

        boolean newestFound = false;
        LocalPhotoDto nextMonthPhoto = null;
        // In the example, the five B photos are kept and the first C becomes nextMonthPhoto. If
        // the chosen month runs to the end of the list, nextMonthPhoto stays null.
        for (LocalPhotoDto photo : newPhotoList) {
            if (newestYearMonth == photo.recordedYearMonth) {
                if (newestMonthPhotoList.size() < NEW_PHOTO_COUNT_IN_MONTH) {
                    newestMonthPhotoList.add(photo);
                }
                newestFound = true;
            }
            else if (newestFound) {
                nextMonthPhoto = photo;
                break;
            }
        }
        return new PhotosForOobeOrganize(newestMonthPhotoList, nextMonthPhoto);
    }
}
