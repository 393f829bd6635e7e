/*
 * Backs the shortcut's photo grid, where the user chooses among the listed local photos.
 * setPhotoList turns ListedPhoto entries into a photo list plus a selection map keyed by content
 * ID. getView binds a square thumbnail and a check mark for each cell. Tapping a thumbnail toggles
 * its map entry, refreshes the mark and reports the new count to the SelectedCountListener. The
 * owner reads the outcome through getSelectedItems or getSelectedCount.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.LongSparseArray;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageUtil;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.DisplayUtil;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

class SsShortcutLocalPhotoListAdapter extends BaseAdapter {

    private static final String TAG = SsShortcutLocalPhotoListAdapter.class.getSimpleName();

    private Context mContext;

    private ArrayList<LocalPhoto> mPhotoList;

    /**
     * Selected photos keyed by content ID; null whenever mPhotoList is null, and photos that share
     * a content ID share one entry.
     */
    private LongSparseArray<LocalPhoto> mSelectedItems;

    /**
     * Edge length of a thumbnail in pixels, computed once from the display's shorter side, so it
     * is the same in both orientations.
     */
    private int mPhotoSizePx;

    private LocalImageFetcher mImageFetcher;

    private SelectedCountListener mSelectedCountListener;

    public SsShortcutLocalPhotoListAdapter(
            final Context context, final LocalImageFetcher imageFetcher) {
        mContext = context;
        mImageFetcher = imageFetcher;
        mPhotoSizePx = computePhotoSizePx(context);
    }

    private static int computePhotoSizePx(final Context context) {

        final Resources res = context.getResources();

        final DisplayMetrics dispMetrics = DisplayUtil.getDisplayMetrics(context);
        final int shortWidthPx = Math.min(dispMetrics.widthPixels,
                dispMetrics.heightPixels);

        // Example: a 1080 px short side, 3 columns and an 8 px interval give (1080 - 8 * 4) / 3 =
        // 349 px, with integer division dropping the remainder.
        final int numOfColumns = res.getInteger(R.integer.ss_shortcut_grid_num_of_columns);
        final int gridIntervalPx = res.getDimensionPixelSize(
                R.dimen.ss_shortcut_grid_interval);

        // (画面短幅でのグリッド幅 - [スペース * (カラム数＋1)]) / カラム数
        return (shortWidthPx - (gridIntervalPx * (numOfColumns + 1))) / numOfColumns;
    }

    /**
     * 対象写真リストの設置
     *
     * @param photoList ローカル写真リスト
     */
    public void setPhotoList(final ArrayList<ListedPhoto> photoList) {
        // Null or empty input resets both the list and the selection, so getCount and
        // getSelectedCount both return 0.
        if (photoList == null || photoList.isEmpty()) {
            mPhotoList = null;
            mSelectedItems = null;
        } else {
            // 表示データとしては写真のリストのみ持つ
            mPhotoList = new ArrayList<LocalPhoto>(photoList.size());

            // 選択済み項目のリスト
            mSelectedItems = new LongSparseArray<LocalPhoto>(photoList.size());

            // Null entries and entries without a photo are skipped, so the grid can hold fewer
            // positions than the input has.
            for (final ListedPhoto listedPhoto : photoList) {
                if (listedPhoto == null) {
                    PmoLog.e(TAG, "listedPhoto == null");
                    continue;
                }
                final LocalPhoto photo = listedPhoto.mLocalPhoto;
                if (photo == null) {
                    PmoLog.e(TAG, "photo == null");
                    continue;
                }
                mPhotoList.add(photo);
                // ユーザーが「対象外」にしたもの以外は「選択済」リストに追加
                if (listedPhoto.mStauts != ListedPhoto.STATUS_NOT_SELECTED) {
                    // UNKNOWN counts as selected here, so newly found photos start checked.
                    mSelectedItems.put(photo.mContentId, photo);
                }
            }
        }
    }

    /**
     * 選択数の変更通知受付
     *
     * @param listener
     */
    public void setSelectedCountListener(final SelectedCountListener listener) {
        mSelectedCountListener = listener;
    }

    /**
     * Returns the live map, not a copy, so the caller's changes affect the check marks and the
     * count.
     */
    public LongSparseArray<LocalPhoto> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Returns 0 while no list is set, instead of failing on the null map.
     */
    public int getSelectedCount() {
        return (mSelectedItems == null) ? 0 : mSelectedItems.size();
    }

    // ******************************
    // ****** BaseAdapter Overrides ******
    // ******************************

    @Override
    public int getCount() {
        PmoLog.v(TAG);
        return (mPhotoList == null) ? 0 : mPhotoList.size();
    }

    @Override
    public LocalPhoto getItem(final int position) {
        LocalPhoto photo = null;
        if (mPhotoList != null) {
            if (mPhotoList.isEmpty()) {
                PmoLog.e(TAG, "mPhotoList == empty");
            } else if (position >= mPhotoList.size()) {
                PmoLog.e(TAG, "position == " + position);
            } else {
                photo = mPhotoList.get(position);
            }
        }
        return photo;
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the ID, so IDs change whenever setPhotoList reorders or replaces
        // the list.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        PmoLog.v(TAG, "pos: " + position);

        try {
            final LocalPhoto photo = getItem(position);
            if (photo == null) {
                throw new IllegalStateException("photo == null");
            }

            ViewHolder holder;
            // A new cell is inflated and its two image views are cached in a ViewHolder tag; a
            // recycled cell reuses that holder.
            if (view == null) {
                final LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.ss_shortcut_grid_item, parent, false);

                // findViewByIdを乱発しないためにホルダーを利用する
                holder = new ViewHolder();
                holder.photoImage = (ImageView) view.findViewById(R.id.img_photo);
                holder.checkImage = (ImageView) view.findViewById(R.id.img_check);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // サムネイルの初期化
            final ImageView photoImage = holder.photoImage;
            // A recycled cell can still show the previous photo, so its image and tag are cleared
            // before the new thumbnail request, and the check stays hidden until updateCheckBox
            // decides.
            photoImage.setImageDrawable(null);
            photoImage.setTag(null);

            // チェック図形の初期化
            final ImageView checkImage = holder.checkImage;
            checkImage.setVisibility(View.GONE);

            // サムネイル取得リクエスト発行
            LocalImageUtil.requestSquareThumbnail(
                    mContext, mImageFetcher, photo.mFilePath, mPhotoSizePx, photoImage);
            updateCheckBox(photo, checkImage);

            // サムネイルクリックで選択/選択解除
            photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new listener is set on every bind, so a recycled cell always toggles the
                    // photo it currently shows.
                    onClickThumbnail(photo, checkImage);
                }
            });
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }

        return view;
    }

    /**
     * サムネイルクリックのリスナ
     *
     * @param photo
     * @param checkImage
     */
    private void onClickThumbnail(final LocalPhoto photo, final ImageView checkImage) {
        // A key that is present is removed and a missing one is added; the listener then receives
        // the new size, for example 4 becomes 3 after a checked photo is tapped.
        final boolean isCurrentlySelected = (mSelectedItems.indexOfKey(photo.mContentId) >= 0);
        if (isCurrentlySelected) {
            mSelectedItems.remove(photo.mContentId);
        } else {
            mSelectedItems.put(photo.mContentId, photo);
        }

        // 選択数の変更を親アクティビティに通知
        if (mSelectedCountListener != null) {
            mSelectedCountListener.onSelectedCountChanged(mSelectedItems.size());
        }

        updateCheckBox(photo, checkImage);
    }

    /**
     * 写真のグリッドの右上に表示されるチェック
     *
     * @param photo
     * @param checkImage
     */
    private void updateCheckBox(final LocalPhoto photo, final ImageView checkImage) {
        // Visibility depends only on membership in the map, so the mark matches the selection
        // after both binding and a tap.
        final boolean isCurrentlySelected = (mSelectedItems.indexOfKey(photo.mContentId) >= 0);
        checkImage.setVisibility(isCurrentlySelected ? View.VISIBLE : View.GONE);
    }

    // ******************************
    // ***** Internal Interface *****
    // ******************************

    /**
     * 写真リストのViewHolder
     */
    private static class ViewHolder {
        public ImageView photoImage; // サムネイルビュー
        public ImageView checkImage; // チェック(レ点)表示
    }

    /**
     * 選択数が変更されたことを通知
     */
    public interface SelectedCountListener {

        /**
         * Receives the size of the selection after each tap.
         */
        public void onSelectedCountChanged(final int selectedCount);
    }

}
