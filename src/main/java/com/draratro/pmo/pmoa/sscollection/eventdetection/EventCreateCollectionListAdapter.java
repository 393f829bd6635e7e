/*
 * Shows the loaded photos as rows of three square thumbnails and keeps track of which ones are
 * selected, using a LongSparseArray keyed by content id. setPhotoList swaps in a new list and
 * resets the selection so that every photo is selected. getCount and getItem map each row position
 * to a slice of up to three photos. getView binds a slice and attaches click handlers that toggle
 * the selection, update the check icon and report the new count to the listener.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageUtil;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/* package */ class EventCreateCollectionListAdapter extends BaseAdapter {

    private static final String TAG = EventCreateCollectionListAdapter.class.getSimpleName();

    /**
     * The view holder arrays and the three photo and check view ids in the row layout are fixed at
     * this count.
     */
    private static final int COLUMN_COUNT = 3;

    private Context                mContext;
    private LocalImageFetcher      mImageFetcher;
    private int                    mPhotoSizePx;
    private ArrayList<LocalPhoto> mPhotoList;
    /**
     * Null until setPhotoList is called; getSelectedCount treats null as 0, and taps can only
     * happen on rows drawn after a list has been set.
     */
    private LongSparseArray<LocalPhoto> mSelectedPhotos;
    private SelectedCountListener mSelectedCountListener;

    public interface SelectedCountListener {
        void onSelectedCountChanged(int selectedCount);
    }

    public EventCreateCollectionListAdapter(final Context context,
                                            final LocalImageFetcher imageFetcher,
                                            final int photoSizePx) {
        mContext = context;
        mImageFetcher = imageFetcher;
        mPhotoSizePx = photoSizePx;
    }

    public void setPhotoList(final ArrayList<LocalPhoto> photoList) {
        mPhotoList = photoList;
        // Every photo starts out selected and any earlier selection is dropped; photos that share
        // a content id collapse into one entry.
        mSelectedPhotos = new LongSparseArray<LocalPhoto>(mPhotoList.size());
        for (LocalPhoto photo : mPhotoList) {
            mSelectedPhotos.put(photo.mContentId, photo);
        }
    }

    public void setSelectedCountListener(SelectedCountListener l) {
        mSelectedCountListener = l;
    }

    /**
     * Returns the live array rather than a copy, so the activity sees later toggles and any change
     * it makes reaches this adapter.
     */
    public LongSparseArray<LocalPhoto> getSelectedItems() {
        return mSelectedPhotos;
    }

    public int getSelectedCount() {
        return mSelectedPhotos == null ? 0 : mSelectedPhotos.size();
    }

    @Override
    public int getCount() {
        PmoLog.v(TAG);

        if (mPhotoList == null) {
            return 0;
        }

        int photoCount = mPhotoList.size();
        // Rounds up so that a partly filled last row is counted; for example 7 photos gives 7 / 3
        // = 2 rows, plus 1 for the remainder, which makes 3.
        int listCount = photoCount / COLUMN_COUNT;
        if ((photoCount % COLUMN_COUNT) > 0) {
            listCount++;        // for leftovers
        }
        return listCount;
    }

    @Override
    public ArrayList<LocalPhoto> getItem(int position) {
        ArrayList<LocalPhoto> photoList = new ArrayList<LocalPhoto>(COLUMN_COUNT);

        try {
            if (mPhotoList == null) {
                throw new IllegalStateException("mPhotoList == null");
            }

            // Row position p covers indices 3p up to but not including 3p + 3, cut off at the list
            // size; for 7 photos, row 2 covers 6 up to min(9, 7) = 7, which is one photo.
            int beginIndex = COLUMN_COUNT * position;
            int endIndex = Math.min(beginIndex + COLUMN_COUNT, mPhotoList.size());

            for (int i = beginIndex; i < endIndex; i++) {
                photoList.add(mPhotoList.get(i));
            }

        } catch (Exception e) {
            // Errors are only logged, so the caller gets whatever photos were collected, possibly
            // none.
            PmoLog.e(TAG, e);
        }
        return photoList;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just their positions.
        return position;
    }

    /**
     * Caches the three thumbnail views and three check views of a row so that recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public ImageView[] photoImages = new ImageView[COLUMN_COUNT];
        public ImageView[] checkImages = new ImageView[COLUMN_COUNT];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PmoLog.v(TAG, "pos: " + position);

        final ArrayList<LocalPhoto> photoList;

        try {
            photoList = getItem(position);
            // An empty row is treated as an error; it is logged and the view passed in is returned
            // unchanged.
            if (photoList == null || photoList.isEmpty()) {
                throw new IllegalStateException("photoList == empty");
            }

            final ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.event_create_collection_list_item,
                        parent,
                        false);

                holder = new ViewHolder();

                holder.photoImages[0] = (ImageView) convertView.findViewById(R.id.img_photo_1);
                holder.photoImages[1] = (ImageView) convertView.findViewById(R.id.img_photo_2);
                holder.photoImages[2] = (ImageView) convertView.findViewById(R.id.img_photo_3);

                holder.checkImages[0] = (ImageView) convertView.findViewById(R.id.img_check_1);
                holder.checkImages[1] = (ImageView) convertView.findViewById(R.id.img_check_2);
                holder.checkImages[2] = (ImageView) convertView.findViewById(R.id.img_check_3);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // initialize
            for (int i = 0; i < COLUMN_COUNT; i++) {
                // Recycled rows can still show another row's photos, so all three cells are
                // cleared first; in a short last row the unused cells stay blank.
                ImageView photoImages = holder.photoImages[i];
                photoImages.setImageDrawable(null);
                photoImages.setTag(null);

                holder.checkImages[i].setVisibility(View.GONE);
            }

            // draw
            for (int i = 0; i < photoList.size(); i++) {
                final LocalPhoto photo = photoList.get(i);

                // get current photo UI
                final ImageView imageView = holder.photoImages[i];
                // Each thumbnail is requested at the square size the activity computed from the
                // screen width.
                LocalImageUtil.requestSquareThumbnail(
                        mContext,
                        mImageFetcher,
                        photo.mFilePath,
                        mPhotoSizePx,
                        imageView);

                final ImageView checkImage = holder.checkImages[i];
                updateCheckBox(photo, checkImage);

                // thumbnail->check onClick
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each bind sets a new listener, so a recycled cell acts on the photo it
                        // is currently showing.
                        onClickThumbnail(photo, checkImage);
                    }
                });
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return convertView;
    }

    private void onClickThumbnail(LocalPhoto photo, ImageView checkImage) {
        // select/unselect
        final boolean isSelected = (mSelectedPhotos.indexOfKey(photo.mContentId) >= 0);
        if (isSelected) {
            mSelectedPhotos.remove(photo.mContentId);
        } else {
            mSelectedPhotos.put(photo.mContentId, photo);
        }

        // update callback
        if (mSelectedCountListener != null) {
            mSelectedCountListener.onSelectedCountChanged(mSelectedPhotos.size());
        }

        //show/hide check
        updateCheckBox(photo, checkImage);
    }

    private void updateCheckBox(LocalPhoto photo, ImageView checkImage) {
        // set CheckBox
        final boolean isSelected = (mSelectedPhotos.indexOfKey(photo.mContentId) >= 0);
        checkImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

} // end of EventCreateCollectionListAdapter.java
