/*
 * Keeps the first nine photos of the given list, which the fetcher loads oldest first, and rejects
 * null, empty or shorter lists with IllegalArgumentException.
 */
package com.draratro.pmo.pmoa.startup.oobeimage;

import java.util.ArrayList;

class PhotosForOobeRediscover {
    
    public static final int LOAD_PHOTO_COUNT = 9;
    
    public static final int OLD_PHOTO_COUNT_MIN = 9; 
    
    public ArrayList<LocalPhotoDto> oldestPhotoList;

    private PhotosForOobeRediscover(ArrayList<LocalPhotoDto> oldestPhotoList) {

        this.oldestPhotoList = oldestPhotoList;
    }

    public static PhotosForOobeRediscover create(ArrayList<LocalPhotoDto> oldPhotoList)
            throws IllegalArgumentException {

        if (oldPhotoList == null || oldPhotoList.isEmpty()) {
            throw new IllegalArgumentException("oldPhotoList == empty");
        }

        if (oldPhotoList.size() < OLD_PHOTO_COUNT_MIN) {
            throw new IllegalArgumentException("oldPhotoList.size() == " + oldPhotoList.size());
        }

        // subList is only a view, so it is copied into a new list that stays independent of the
        // caller's list.
        ArrayList<LocalPhotoDto> oldestPhotoList = new ArrayList<LocalPhotoDto>(
                oldPhotoList.subList(0, OLD_PHOTO_COUNT_MIN));

        return new PhotosForOobeRediscover(oldestPhotoList);
    }
}
