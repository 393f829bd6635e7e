/*
 * Lays out a list of ContentDto thumbnails as full-width rows, where each adapter row is one line
 * of images. setWindowSize must run before addItems, because the ideal image height and line width
 * it sets drive how addItems packs items into lines. getView reuses a row's ViewHolder,
 * resetHolder grows its view pools, and updateListItemHolder scales the line so its images fill
 * the width. updateListItemHolder then stacks a thumbnail, a cover and a checkbox for each item in
 * one FrameLayout. Selection is a list of id strings checked at bind time, and taps on covers
 * reach the listener through view tags.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.LayoutHelper;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AlbumOneAdapter extends ArrayAdapter<ArrayList<ContentDto>> implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "AlbumOneAdapter";

    /**
     * Both constants are per-mille of the line width: a 1000px window gives a 200px ideal height
     * and a 4px interval.
     */
    private static final int IDEAL_HEIGHT_DELTA = 200;
    private static final int IMAGE_MARGIN_DELTA = 4;

    /**
     * Tag keys: the cover view carries its item id and thumbnail view, and the row view carries
     * its ViewHolder.
     */
    private static final int TAG_ITEM_ID = R.id.tag_album_detail_item_id;
    private static final int TAG_THUMBNAIL = R.id.tag_album_detail_thumbnail;
    private static final int TAG_VIEW_HOLDER = R.id.tag_album_detail_view_holder;

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private AlbumOnePmoWebConnect mWebConnect = null;
    private AlbumOneAdapterListener mListener = null;
    private ArrayList<ArrayList<ContentDto>> mItemsLists = null;
    private ArrayList<String> mSelectedIdList = null;
    private int mLastWndWidth = 0;
    private int mLineWidth = 0;
    private int mIdealHeight = 0;
    private int mImageInterval = 0;
    /**
     * Running width of the last line while addItems packs items, so later calls continue filling
     * that line.
     */
    private int mTotalWidth = 0;
    /**
     * Height of the line before the last one, recorded in getView; 0 means none is known yet.
     */
    private int mLastLineHeight = 0;
    private Bitmap mCheckBoxBmp = null;
    private int mCheckBoxSize = 0;
    private int mCheckBoxMargin = 0;

    /**
     * The three lists are parallel: index i in each belongs to item i of the bound line. They only
     * grow, so a reused row keeps enough views for its widest line so far.
     */
    private static class ViewHolder {
        public FrameLayout mBase = null;
        public ArrayList<ImageView> mThumbnailList = new ArrayList<ImageView>();
        public ArrayList<FrameLayout> mCoverList = new ArrayList<FrameLayout>();
        public ArrayList<ImageView> mCheckboxList = new ArrayList<ImageView>();
    }

    public interface AlbumOneAdapterListener {
        void onFromAdapterUpdatingFirstLineView();

        void onFromAdapterItemClicked(String id, View view);

        boolean onFromAdapterItemLongClicked();
    }

    public AlbumOneAdapter(Context context, int textViewResourceId,
                           ArrayList<ArrayList<ContentDto>> items, AlbumOnePmoWebConnect webConnect,
                           AlbumOneAdapterListener listener) {
        super(context, textViewResourceId, items);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWebConnect = webConnect;
        mListener = listener;
        // Also creates the selection list, so the selection methods never see null after
        // construction.
        initAllData(true);
        final Resources resources = context.getApplicationContext().getResources();
        mCheckBoxSize = resources.getDimensionPixelSize(R.dimen.checkbox_image_size);
        mCheckBoxMargin = resources.getDimensionPixelSize(R.dimen.checkbox_image_margin);
    }

    public void setWindowSize(final int wndWidth) {
        if (wndWidth <= 0) {
            PmoLog.e(TAG, "invalid wndWidth: " + wndWidth);
            return;
        }

        // A new width invalidates the running line width and the last-line cap, but lines already
        // built are not repacked here.
        if (mLastWndWidth != wndWidth) {
            mTotalWidth = 0;
            mLastLineHeight = 0;
        }
        mLastWndWidth = wndWidth;

        mLineWidth = wndWidth;
        // Example: width 1080 gives ideal height 216 and interval 4320/1000 = 4.
        mIdealHeight = (mLineWidth * IDEAL_HEIGHT_DELTA) / 1000;
        mImageInterval = (mLineWidth * IMAGE_MARGIN_DELTA) / 1000;
    }

    /**
     * Greedy packing by ideal width at mIdealHeight. With line width 1000 and widths 400, 400,
     * 300: the first two share a line (total 800), and the third makes 1100 > 1000, so it starts a
     * new line and the total becomes 300. Gaps between images are not counted here. Null or empty
     * input logs, returns false and still notifies.
     */
    public boolean addItems(final ArrayList<ContentDto> addItemList) {
        boolean bSuccessful = false;
        try {
            if (addItemList == null || addItemList.isEmpty()) {
                throw new Exception("addItemList == empty");
            }

            for (ContentDto content : addItemList) {
                final Pair<Integer, Integer> size = LayoutHelper.getIdealImageSize(content, mIdealHeight);
                final int imageWidth = size.first.intValue();

                int addListPos = 0;
                mTotalWidth += imageWidth;
                if (mItemsLists.isEmpty()) {
                    mItemsLists.add(new ArrayList<ContentDto>());
                    addListPos = 0;
                } else {
                    // An item that alone is wider than the line still gets a line of its own, and
                    // the next item then starts another line.
                    if (mTotalWidth > mLineWidth) {
                        mItemsLists.add(new ArrayList<ContentDto>());
                        mTotalWidth = imageWidth;
                    }
                    addListPos = mItemsLists.size() - 1;
                }

                mItemsLists.get(addListPos).add(content);
            }

            bSuccessful = true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        notifyDataSetChanged();
        return bSuccessful;
    }

    /**
     * Returns a new flat list of all items in display order, line by line.
     */
    public ArrayList<ContentDto> getItemList() {
        ArrayList<ContentDto> ret = new ArrayList<ContentDto>();
        if (mItemsLists != null) {
            for (ArrayList<ContentDto> e : mItemsLists) {
                ret.addAll(e);
            }
        }
        return ret;
    }

    /**
     * Replaces the line list instead of clearing it; passing false keeps the current selection.
     */
    public void initAllData(final boolean bClearSelectedItems) {
        mItemsLists = new ArrayList<ArrayList<ContentDto>>();
        mTotalWidth = 0;
        mLastLineHeight = 0;

        if (bClearSelectedItems) {
            clearSelectedItemList();
        }

        notifyDataSetChanged();
    }

    /**
     * Only drops the cached checkbox bitmap; fetchCheckboxImage decodes it again when next needed.
     */
    public void release() {
        mCheckBoxBmp = null;
    }

    private Bitmap fetchCheckboxImage() {
        if (mCheckBoxBmp == null) {
            final Resources res = mContext.getApplicationContext().getResources();
            mCheckBoxBmp = BitmapUtil.decodeResource(res, R.drawable.img_thm_selected);
        }
        return mCheckBoxBmp;
    }

    public void clearSelectedItemList() {
        mSelectedIdList = new ArrayList<String>();
    }

    /**
     * Duplicates are not checked, so one id can be stored twice; removeSelectedId then removes one
     * copy per call.
     */
    public void addSelectedId(String id) {
        if ((id == null) || (id.equals(""))) {
            PmoLog.e(TAG, "invalid arg.");
            return;
        }

        mSelectedIdList.add(id);
    }

    public void removeSelectedId(String id) {
        if (!containSelectedId(id)) {
            PmoLog.e(TAG, "not contain. id = " + id);
            return;
        }

        mSelectedIdList.remove(id);
    }

    /**
     * Returns the adapter's own list, so changes by the caller change the selection.
     */
    public ArrayList<String> getSelectedIds() {
        return mSelectedIdList;
    }

    public int getSelectedIdSize() {
        int size = 0;
        if (mSelectedIdList == null) {
            PmoLog.e(TAG, "mSelectedIdList == null");
        } else {
            size = mSelectedIdList.size();
        }
        return size;
    }

    public boolean containSelectedId(final String id) {
        boolean contains = false;
        if (TextUtils.isEmpty(id)) {
            PmoLog.e(TAG, "id == empty");
        } else if (mSelectedIdList == null) {
            PmoLog.e(TAG, "mSelectedIdList == null");
        } else {
            contains = mSelectedIdList.contains(id);
        }

        return contains;
    }

    @Override
    public int getCount() {
        return (mItemsLists == null) ? 0 : mItemsLists.size();
    }

    @Override
    public View getView(int listPos, View convertView, ViewGroup parent) {
        try {
            // Fires each time row 0 is bound, including rebinds of a recycled view.
            if ((listPos == 0) && (mListener != null)) {
                mListener.onFromAdapterUpdatingFirstLineView();
            }

            ViewHolder holder = null;
            if (convertView != null) {
                // retrieve holder from convert view
                holder = (ViewHolder) convertView.getTag(TAG_VIEW_HOLDER);
            }

            // create view and its holder if holder get failed
            if (holder == null) {
                convertView = mInflater.inflate(R.layout.album_one_activity_view_item, parent, false);
                holder = new ViewHolder();
                holder.mBase = (FrameLayout) convertView.findViewById(R.id.albumOneView_item_base);
                convertView.setTag(TAG_VIEW_HOLDER, holder);
            }

            // reinit holder
            final ArrayList<ContentDto> itemList = getItemsByListPos(mItemsLists, listPos);
            // Position past the end: the view is returned without being filled.
            if (itemList == null) {
                PmoLog.e(TAG, "itemList == null");
                return convertView;
            }

            resetHolder(holder, itemList, listPos);
            final int lastLineIndex = mItemsLists.size() - 1;
            final boolean isLastLine = (listPos == lastLineIndex);

            // fill item view for each item in one line
            final int lineHeight = updateListItemHolder(holder, itemList, listPos, isLastLine);

            // remember the height of the line before the last one; it caps the last line's height
            if (listPos == (lastLineIndex - 1)) {
                // getView's call order decides this value: the last line only gets this cap if the
                // line before it was bound earlier.
                mLastLineHeight = lineHeight;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return convertView;
        }

        return convertView;
    }

    private void resetHolder(final ViewHolder holder, final ArrayList<ContentDto> itemList, final int parentPos) {
        // detach all views from the base layout
        holder.mBase.removeAllViews();

        // initialize all thumbnail images
        for (ImageView view : holder.mThumbnailList) {
            // Clears old bitmaps so a recycled row doesn't show the previous line's images while
            // new ones load.
            view.setImageDrawable(null);
        }

        // create views in the holder for reuse until there are enough for the line
        final int itemCount = itemList.size();
        // The loop stops only once the pool is larger than itemCount, so one spare set always
        // remains: 3 items on an empty pool create 4 sets.
        while (itemCount >= holder.mThumbnailList.size()) {
            // create view for displaying thumbnail
            ImageView thumbnailView = new ImageView(mContext);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailView.setBackgroundColor(Color.TRANSPARENT);
            holder.mThumbnailList.add(thumbnailView);

            // create view for cover
            FrameLayout coverView = new FrameLayout(mContext);
            coverView.setClickable(true);
            coverView.setOnClickListener(this);
            coverView.setOnLongClickListener(this);
            holder.mCoverList.add(coverView);

            // create view for displaying checkbox
            final ImageView checkBoxView = new ImageView(mContext);
            // Every checkbox shares the one cached bitmap.
            checkBoxView.setImageBitmap(fetchCheckboxImage());
            checkBoxView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.mCheckboxList.add(checkBoxView);
        }
    }

    private static ArrayList<ContentDto> getItemsByListPos(final ArrayList<ArrayList<ContentDto>> itemsLists,
                                                           final int listPos) {
        ArrayList<ContentDto> list = null;
        if (itemsLists == null) {
            PmoLog.e(TAG, "itemsLists == null");
        } else if (itemsLists.size() <= listPos) {
            PmoLog.e(TAG, "invalid listPos: " + listPos + " Size: " + itemsLists.size());
        } else {
            list = itemsLists.get(listPos);
        }
        return list;
    }

    private int updateListItemHolder(final ViewHolder holder, final ArrayList<ContentDto> itemList,
                                     final int parentPos, final boolean lastLine) {

        // Returns the line height used. With line width 1000, interval 4 and ideal widths 300,
        // 300, 400, availableWidth is 1000 - 8 = 992. lineWidth is 1000, so the height is 200 *
        // 992 / 1000 = 198.
        final int itemCount = itemList.size();
        if (itemCount <= 0) {
            PmoLog.e(TAG, "invalid itemCount: " + itemCount);
            return mIdealHeight;
        }

        final int intervalCount = itemCount - 1;
        final int availableWidth = mLineWidth - (mImageInterval * intervalCount);

        // calculate line width and line height
        int lineWidth = 0;
        for (ContentDto content : itemList) {
            // calculate ideal image size
            final Pair<Integer, Integer> size = LayoutHelper.getIdealImageSize(content, mIdealHeight);
            final int width = size.first.intValue();
            lineWidth += width;
        }
        int lineHeight = (mIdealHeight * availableWidth) / lineWidth;

        // calculate height
        if (lastLine) {
            if (mLastLineHeight == 0) {
                mLastLineHeight = mIdealHeight;
            }
            lineHeight = Math.min(lineHeight, mLastLineHeight);
        }

        // calculate interval
        int baseInterval = 0;
        int remainIterval = 0;
        // A last line that doesn't fill the width is left-aligned with the standard gap instead of
        // being spread out.
        if (lastLine && (lineWidth < availableWidth)) {
            baseInterval = mImageInterval;
        } else {
            // calculate empty space when items have the same height
            int totalInterval = mLineWidth;
            for (ContentDto content : itemList) {
                final Pair<Integer, Integer> size = LayoutHelper.getIdealImageSize(content, lineHeight);
                final int width = size.first.intValue();
                totalInterval -= width;
            }

            // Leftover width after resizing is shared among the gaps, one extra pixel each to the
            // first gaps. For example, 11px over 2 gaps gives gaps of 6 and 5.
            if ((intervalCount > 0) && (totalInterval > 0)) {
                baseInterval = totalInterval / intervalCount;
                remainIterval = totalInterval - (baseInterval * intervalCount);
            } else {
                baseInterval = mImageInterval;
            }
        }

        int leftMargin = 0;
        for (int i = 0; i < itemCount; i++) {
            final ContentDto content = itemList.get(i);
            // calculate ideal image size
            final Pair<Integer, Integer> size = LayoutHelper.getIdealImageSize(content, lineHeight);
            final int width = size.first.intValue();
            final int height = size.second.intValue();

            // create layout params
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Every image sits one interval below the row top, which spaces the lines vertically.
            lp.topMargin = mImageInterval;
            lp.leftMargin = leftMargin;

            // update left margin
            leftMargin += baseInterval + width;

            // update left margin for remain iterval
            if (remainIterval > 0) {
                leftMargin++;
                remainIterval--;
            }

            final ImageView thumbnailView = holder.mThumbnailList.get(i);
            final View coverView = holder.mCoverList.get(i);
            // checkbox image view
            final ImageView checkboxView = holder.mCheckboxList.get(i);

            thumbnailView.setLayoutParams(lp);
            // Thumbnail first, then cover and checkbox in updateSelectedItem, so the cover lies
            // over the image and the checkbox on top.
            holder.mBase.addView(thumbnailView, lp);
            updateViewHelper(thumbnailView, coverView, checkboxView, content, lp, parentPos, holder);
        }

        return lineHeight;
    }

    /**
     * The bitmap is whatever requestItemThumbnail returns at bind time; with null content, the id
     * stays null and the image is cleared.
     */
    private void updateViewHelper(final ImageView thumbnailView, final View coverView,
                                  final ImageView checkboxView, final ContentDto content,
                                  final FrameLayout.LayoutParams lp, final int parentPos,
                                  final ViewHolder holder) {
        String itemId = null;
        Bitmap bitmap = null;
        if (content != null) {
            itemId = content.mId;
            if (mWebConnect != null) {
                bitmap = mWebConnect.requestItemThumbnail(content, lp.width, lp.height);
            }
        }

        thumbnailView.setImageBitmap(bitmap);

        // check whether is selected item
        boolean bSelected = this.containSelectedId(itemId);
        this.updateSelectedItem(bSelected, coverView, checkboxView, lp, holder.mBase);

        // onClick reads these two tags back from the cover.
        coverView.setTag(TAG_ITEM_ID, itemId);
        coverView.setTag(TAG_THUMBNAIL, thumbnailView);
    }

    private void updateSelectedItem(boolean bSelected, View coverView, ImageView checkboxView,
                                    FrameLayout.LayoutParams imagelp, FrameLayout baselayout) {
        if (bSelected) {
            coverView.setBackgroundColor(mContext.getResources().getColor(R.color.common_bg_white_alpha_30));
        } else {
            coverView.setBackgroundResource(R.drawable.common_item_button);
        }
        // The cover uses the thumbnail's layout params, so it covers the image exactly and takes
        // its taps.
        baselayout.addView(coverView, imagelp);

        // create layout params for checkbox image
        FrameLayout.LayoutParams checkboxlp = new FrameLayout.LayoutParams(mCheckBoxSize, mCheckBoxSize);
        final int imageWidth = imagelp.width;
        final int imageHeight = imagelp.height;
        // Bottom-right corner, inset by the margin. Example: image at left 100, top 4, 300x200,
        // with checkbox 40 and margin 8, gives top 4 + 200 - 40 - 8 = 156 and left 100 + 300 - 40
        // - 8 = 352.
        checkboxlp.topMargin = imagelp.topMargin + imageHeight - mCheckBoxSize - mCheckBoxMargin;
        checkboxlp.leftMargin = imagelp.leftMargin + imageWidth - mCheckBoxSize - mCheckBoxMargin;
        checkboxlp.gravity = Gravity.TOP | Gravity.LEFT;

        // display or hide check box image view
        checkboxView.setVisibility(bSelected ? View.VISIBLE : View.GONE);
        checkboxView.setLayoutParams(checkboxlp);
        // The checkbox does not take taps, so taps in its corner reach the cover under it.
        checkboxView.setClickable(false);
        baselayout.addView(checkboxView, checkboxlp);
    }

    @Override
    public void onClick(View view) {
        // A cover whose id tag is null (null content) throws and is only logged, so no click
        // reaches the listener.
        try {
            Object object = view.getTag(TAG_THUMBNAIL);
            if ((object == null) || (!(object instanceof ImageView))) {
                throw new IllegalStateException("invalid object: " + object);
            }

            final ImageView thumbnailView = (ImageView) object;
            object = view.getTag(TAG_ITEM_ID);
            if ((object == null) || (!(object instanceof String))) {
                throw new IllegalStateException("invalid object: " + object);
            }

            final String itemId = (String) object;
            if (mListener != null) {
                mListener.onFromAdapterItemClicked(itemId, thumbnailView);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The listener's return value is ignored. The long press is then passed on as a click, and
        // returning true consumes it so no second click fires on release.
        if (mListener != null) {
            mListener.onFromAdapterItemLongClicked();
        }
        onClick(v);
        return true;
    }

}
