/*
 * Shows on-device media as a list whose rows each hold several thumbnails, and lets the user
 * select some of them. startLoadingLocalContents clears all state and starts LocalGalleryLoader
 * with this adapter as its listener. Each loaded batch is appended to mItemList, and
 * InlineTableCreator rebuilds the row table from a snapshot of it; its callback swaps in the new
 * table and refreshes the list. getView binds one row, shows any thumbnail the fetcher already has
 * and posts requests for the rest; onThumbnailImageFetched later finds the target ImageView by a
 * path-plus-size tag. LoadingCounter is raised once per load and once per posted request, and
 * lowered when the load finishes and on each fetch callback. Clicks on the item covers check the
 * file, then toggle its path in mSelectedItems.
 */
package com.draratro.pmo.pmoa.localgallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.constants.AppConst;
import com.draratro.pmo.pmoa.application.exception.LimitReachedException;
import com.draratro.pmo.pmoa.application.exception.NotSupportedException;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.ThumbnailImageRequest;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.ThumbnailImageResult;
import com.draratro.pmo.pmoa.pmolib.util.ContentTypes;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.FileUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * The same instance is registered with the loader, the image fetcher, the list's scroll events and
 * every item cover's clicks, so all of these callbacks share the fields below.
 */
public class LocalGalleryAdapter
extends
    BaseAdapter
implements
    LocalGalleryLoader.LocalGalleryLoadListener,
    View.OnClickListener,
    AbsListView.OnScrollListener,
    LocalImageFetcher.OnFetchThumbnailImageListener {
    private static final String TAG = "LocalGalleryAdapter";
    /**
     * View-tag key under which each item cover keeps the InlineItem it covers, so onClick can get
     * back to the item from the clicked view.
     */
    private static final int TAG_INLINE_LAYOUT_ITEM =
        R.id.tag_inline_layout_item;
    /**
     * View-tag key under which each item cover keeps its check-mark ImageView, so a click can show
     * or hide the mark without rebinding the row.
     */
    private static final int TAG_INLINE_LAYOUT_CHECK =
        R.id.tag_inline_layout_check;
    private Context mContext;
    /**
     * Zero makes onClick reject every click and one turns on single selection; no other value
     * limits the selection count in this class.
     */
    private int mSelectableCount;
    private LocalImageFetcher mImageFetcher;
    private LocalGalleryListView mLocalGalleryListView;
    private ArrayList<LocalGalleryItemDto> mItemList;
    /**
     * One entry per list row, and getCount returns its size; the whole list is replaced each time
     * InlineTableCreator reports a finished table.
     */
    private ArrayList<InlineItemList> mInlineItemTable;
    private LocalGallerySize mSizeCal;
    /**
     * Keyed by file path; while binding, a key here gives the item's cover the selection colour
     * and shows its check mark.
     */
    private HashMap<String, InlineItem> mSelectedItems;
    private LocalGalleryLoader mLocalGalleryLoader;
    private LoadStateListener mLoadStateListener;
    private SelectedItemCountListener mSelectedItemCountChangeListener;
    private InlineTableCreator mInlineTableCreator;
    /**
     * Last count and cancel flag reported by the loader; they are passed to every later
     * LoadingCounter.release, including releases from thumbnail callbacks.
     */
    private int mTotalItemCount;
    private boolean mLoadCanceled;
    private Bitmap mCheckIconBmp;                           // 選択済みアイコン(リサイクルしない)
    /**
     * Raised by startLoadingLocalContents and by each posted thumbnail request, lowered by
     * onLoadFinished and by each onThumbnailImageFetched.
     */
    private LoadingCounter mLoadingCounter;                 // 読み込み中リクエスト数
    private Handler mHandler;
    private boolean mIsScrolling = false;                   // スクロール中フラグ
    /**
     * Starts at 0; the row table is rebuilt only when a new width spec differs from this one.
     */
    private int mLastWidthMeasureSpec;
    /**
     * Non-null only when the adapter is built with the avatar filter; it holds loaded paths that
     * ContentTypes does not accept as avatar files, and onClick refuses those paths.
     */
    private ArrayList<String> mFailedItemListByContentTypeForAvator;

    public interface LoadStateListener {
        public void onLoadStarted();
        public void onLoadFinished(int totalItemCount, boolean canceled);
        public void onLoadUpdated();
    }

    public interface SelectedItemCountListener {
        public void onSelectedItemCountChanged(int selectedCount);
    }

    /**
     * Views of one row. The three lists grow together, so index i holds the thumbnail, the cover
     * and the check mark for the row's i-th item; baseWidth is the view width the holder was built
     * for.
     */
    private static class InlineViewHolder {
        FrameLayout baseLayout = null;
        ArrayList<ImageView> thumbnails = null;
        ArrayList<ImageView> checkIcons = null;
        ArrayList<FrameLayout> itemCovers = null;
        int baseWidth = 0;
    }

    /**
     * Takes its starting size from the screen's widthPixels and heightPixels until setViewSize
     * supplies real measure specs.
     */
    public LocalGalleryAdapter(
        Context context,
        int selectableCount,
        LocalImageFetcher imageFetcher,
        LocalGalleryListView listView,
        DisplayMetrics metrics,
        LoadStateListener loadStateListener,
        SelectedItemCountListener selectedItemCountChangedListener,
        boolean isFilterForAvatararUpload
        ) {
        mContext = context;
        mSelectableCount = selectableCount;
        mImageFetcher = imageFetcher;
        mLocalGalleryListView = listView;
        mLocalGalleryLoader = new LocalGalleryLoader();
        mLoadStateListener = loadStateListener;
        mSelectedItemCountChangeListener = selectedItemCountChangedListener;
        mInlineTableCreator = new InlineTableCreator();
        mItemList = new ArrayList<LocalGalleryItemDto>();
        mInlineItemTable = new ArrayList<InlineItemList>();
        mSelectedItems = new HashMap<String, InlineItem> ();
        mSizeCal = new LocalGallerySize(
            metrics,
            metrics.widthPixels,
            metrics.heightPixels);
        mLoadingCounter = new LoadingCounter(mLoadStateListener);
        // new Handler() binds to the Looper of the constructing thread, so the table-creator
        // callbacks and the load-finished Runnable run on that thread.
        mHandler = new Handler();
        if(isFilterForAvatararUpload) {
            mFailedItemListByContentTypeForAvator = new ArrayList<String>();
        }
    }

    /**
     * Meant to be called on each measure pass. Any width spec other than the previous one,
     * including the first nonzero spec after construction, resets the table creator and regroups
     * every loaded item into rows for the new width.
     */
    public void setViewSize(DisplayMetrics metrics, int widthMeasureSpec, int heightMeasureSpec) {
        mSizeCal.setViewMeasureSpec(
            metrics,
            widthMeasureSpec,
            heightMeasureSpec);
        if (widthMeasureSpec != mLastWidthMeasureSpec) {
            mInlineTableCreator.reset();
            updateInlineLayoutTable(mItemList);
        }
        mLastWidthMeasureSpec = widthMeasureSpec;
    }

    public void release() {
        if (mCheckIconBmp != null) {
            mCheckIconBmp = null;
        }
        if (mLocalGalleryLoader != null) {
            mLocalGalleryLoader.stopLoading();
        }
        // With the context gone, createViewHolder logs and returns null, so this adapter can no
        // longer build new rows.
        mContext = null;
        mSelectedItemCountChangeListener = null;
        mItemList.clear();
        mInlineItemTable.clear();
        mSelectedItems.clear();
        if(mFailedItemListByContentTypeForAvator != null) {
            mFailedItemListByContentTypeForAvator.clear();
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later toggles and their own changes
     * alter the selection.
     */
    public HashMap<String, InlineItem> getSelectedItems() {
        return mSelectedItems;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Counts rows, not media items; one row can hold several items.
        return mInlineItemTable.size();
    }

    /**
     * A recycled row is kept only if it was built for the current view width. Either way every
     * child view is removed and the row's items are added again, so a row may change how many
     * items it shows. Exceptions are logged, not thrown.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InlineViewHolder holder = null;
        try {
            int reuseBaseWidth = mSizeCal.getViewWidth();
            if (convertView != null) {
                holder = (InlineViewHolder) convertView.getTag();
                // The base layout's width was fixed when the holder was created, so after a width
                // change (for example a rotation) the holder is thrown away and rebuilt.
                if (holder.baseWidth != reuseBaseWidth) {
                    holder = null;
                }
            }
            if (holder == null) {
                holder = createViewHolder(mContext, reuseBaseWidth, mSizeCal);
                if(holder == null) {
                    throw new IllegalStateException("holder == null");
                }
                convertView = holder.baseLayout;
                convertView.setTag(holder);
            }
            // Clearing drawables keeps a recycled row from briefly showing the previous row's
            // pictures. Removing all children lets arrangeInlineLayout add exactly the current
            // items back.
            resetViewHolder(holder);
            if(position < 0 ||  mInlineItemTable.size() <= position) {
                throw new IllegalArgumentException("invalid position: " + position);
            }
            InlineItemList itemList= mInlineItemTable.get(position);
            arrangeInlineLayout(mContext, holder, itemList);
            // 描画更新を通知
            if (mLoadStateListener != null) {
                // Fires on every bind, not only when a load changes.
                mLoadStateListener.onLoadUpdated();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return convertView;
    }

    /**
     * Returns null when there is no context. The check-mark bitmap is decoded once, on the first
     * holder, and is then shared by every check view.
     */
    private InlineViewHolder createViewHolder(
        Context context,
        int reuseBaseWidth,
        LocalGallerySize sizeCal
        ) {
        InlineViewHolder holder = null;
        if(context == null) {
            PmoLog.e(TAG, "context == null");
            return holder;
        }
        holder = new InlineViewHolder();
        holder.baseLayout = new FrameLayout(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(sizeCal.getPixelSize(LocalGallerySize.INLINE_TABLE_WIDTH), ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.baseLayout.setLayoutParams(params);
        holder.baseLayout.setBackgroundColor(mContext.getResources().getColor(R.color.common_background));
        if (mCheckIconBmp == null) {
            Resources res = context.getApplicationContext().getResources();
            mCheckIconBmp = BitmapUtil.decodeResource(res, R.drawable.img_thm_selected);
        }
        holder.thumbnails = new ArrayList<ImageView>();
        holder.itemCovers = new ArrayList<FrameLayout>();
        holder.checkIcons = new ArrayList<ImageView>();
        holder.baseWidth = reuseBaseWidth;
        return holder;
    }

    private void resetViewHolder(InlineViewHolder holder) {
        int size = holder.thumbnails.size();
        for(int i = 0; i < size; i++) {
            ImageView view = holder.thumbnails.get(i);
            if(view != null){
                view.setImageDrawable(null);
            }
        }
        if (holder.baseLayout != null) {
            holder.baseLayout.removeAllViews();
        }
    }

    /**
     * For each item, asks the fetcher for a finished thumbnail at the item's adapted size. If
     * there is none (a null result, a status other than 1, or no bitmap), it posts an async
     * request and counts it. Whatever bitmap exists, possibly null, is shown now, and the fetch
     * callback fills it in later. Items sit side by side: with widths 200 and 150 and right
     * intervals of 4, they start at 0 and 204, and a third would start at 358.
     */
    private void arrangeInlineLayout(Context context, InlineViewHolder holder, InlineItemList itemList) {
        try {
            int basePadding = mSizeCal.getPixelSize(LocalGallerySize.INLINE_INTERVAL);
            int baseTop = mSizeCal.getPixelSize(LocalGallerySize.INLINE_INTERVAL);
            int iconSize = mSizeCal.getPixelSize(LocalGallerySize.CHECK_ICON_SIZE);
            int iconPadding = mSizeCal.getPixelSize(LocalGallerySize.CHECK_ICON_PADDING);
            int baseLeft = 0;
            ArrayList<InlineItem> list = itemList.mInlineItems;
            for (int i = 0, size = list.size(); i < size; i++) {
                InlineItem item = list.get(i);
                // sizeCalculatorで調整したサイズをセット
                String imageFilePath = item.mFilePath;
                int baseWidth = item.mAdaptedWidth;
                int baseHeight = item.mAdaptedHeight;
                ThumbnailImageRequest request =
                    new ThumbnailImageRequest(
                        imageFilePath,
                        baseWidth,
                        baseHeight,
                        item.mContentType,
                        item.mIsSoundPhoto,
                        null
                        );
                Bitmap bitmap = null;
                ThumbnailImageResult result = null;
                result = mImageFetcher.getRequestStatus(mContext, request);
                if (result == null || result.status != 1 || result.thumbnail == null) {
                    // A result with a status other than 1 still lends its bitmap, if it has one,
                    // as a placeholder until the new request finishes.
                    mImageFetcher.postRectThumbnailImageRequest(request, this, mContext);
                    mLoadingCounter.addRef();
                }
                if (result != null) {
                    bitmap = result.thumbnail;
                }
                // 不足分のビューを追加
                while (i >= holder.thumbnails.size()) {
                    addThumbnailView(context, holder, mCheckIconBmp, this);
                }
                // add to inline item layout
                setThumbnailImage(holder, i, baseLeft, baseTop, item, bitmap,
                    iconSize, iconPadding);
                baseLeft += item.mRightInterval + baseWidth;                    // 画像幅+右間隔だけbaseLeftを移動
            } // ~for image
            // adjust itemHeight
            ViewGroup.LayoutParams params = holder.baseLayout.getLayoutParams();
            AbsListView.LayoutParams listParams = (AbsListView.LayoutParams) params;
            listParams.height = baseTop - basePadding;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Each call appends one thumbnail, one cover and one check view, keeping the three lists the
     * same length. Only the cover gets the click listener, because it lies on top of the
     * thumbnail.
     */
    private static void addThumbnailView(Context context, InlineViewHolder holder, Bitmap checkIconBmp, View.OnClickListener listener) {
        ImageView thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnailView.setBackgroundColor(Color.TRANSPARENT);
        holder.thumbnails.add(thumbnailView);
        FrameLayout itemCoverView = new FrameLayout(context);
        itemCoverView.setOnClickListener(listener);
        holder.itemCovers.add(itemCoverView);
        ImageView checkView = new ImageView(context);
        checkView.setImageBitmap(checkIconBmp);
        checkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.checkIcons.add(checkView);
    }

    /**
     * Adds the thumbnail, then its cover, then its check mark at the same position. That order
     * draws the cover over the image and the mark over both, and the cover receives the touches.
     */
    private void setThumbnailImage(
        InlineViewHolder holder,
        int index,
        int left,
        int top,
        InlineItem item,
        Bitmap bitmap,
        int iconSize,
        int iconPadding) {
        try {
            String imageFilePath = item.mFilePath;
            int baseWidth = item.mAdaptedWidth;
            int baseHeight = item.mAdaptedHeight;
            //--------------------------------
            // 画像
            //--------------------------------
            ImageView thumbnailView = holder.thumbnails.get(index);
            if (thumbnailView == null) {
                throw new IllegalStateException("imageView == null");
            }
            // レイアウトパラメータ再セット
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(baseWidth, baseHeight);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            thumbnailView.setLayoutParams(layoutParams);
            // サムネイル取得完了時の検索用タグ
            thumbnailView.setTag(imageFilePath + baseWidth + baseHeight);
            thumbnailView.setImageBitmap(bitmap);
            holder.baseLayout.addView(thumbnailView);
            //--------------------------------
            // 選択状況カバー
            //--------------------------------
            FrameLayout itemCoverView = holder.itemCovers.get(index);
            if (itemCoverView == null) {
                throw new IllegalStateException("itemCoverView == null");
            }
            FrameLayout.LayoutParams paramsCover = new FrameLayout.LayoutParams(
                baseWidth,
                baseHeight);
            paramsCover.gravity = Gravity.LEFT | Gravity.TOP;
            paramsCover.leftMargin = left;
            paramsCover.topMargin = top;
            itemCoverView.setLayoutParams(paramsCover);
            // ARGB 0 is fully transparent, so covers of unselected items are invisible but still
            // clickable.
            int color = 0;
            if (mSelectedItems.containsKey(imageFilePath)) {
                color = mContext.getResources().getColor(R.color.calendar_check_cover);
            }
            itemCoverView.setBackgroundColor(color);
            holder.baseLayout.addView(itemCoverView);
            itemCoverView.setTag(TAG_INLINE_LAYOUT_ITEM, item);
            //--------------------------------
            // 選択済みアイコン
            //--------------------------------
            ImageView checkView = holder.checkIcons.get(index);
            if (checkView == null) {
                throw new IllegalStateException("checkIconView == null");
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                iconSize,
                iconSize);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            // Puts the mark in the bottom-right corner, inset by twice the padding. With left 0,
            // width 200, icon 40 and padding 8, the left margin is 200 - 40 - 16 = 144.
            lp.leftMargin = left + baseWidth - iconSize - iconPadding * 2;
            lp.topMargin = top + baseHeight - iconSize - iconPadding * 2;
            checkView.setLayoutParams(lp);
            int visibility = View.GONE;
            if (mSelectedItems.containsKey(imageFilePath)) {
                visibility = View.VISIBLE;
            }
            checkView.setVisibility(visibility);
            holder.baseLayout.addView(checkView);
            itemCoverView.setTag(TAG_INLINE_LAYOUT_CHECK, checkView);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Hands a copy to the creator, so grouping works on a fixed snapshot while later batches keep
     * growing mItemList. mInlineItemTable is swapped only when the creator's callback fires.
     */
    private void updateInlineLayoutTable(ArrayList<LocalGalleryItemDto> allItems) {
        try {
            if(allItems == null) {
                throw new IllegalArgumentException("allItems == null");
            }
            if(mInlineTableCreator == null) {
                throw new IllegalStateException("mInlineTableCreator == null");
            }
            ArrayList<LocalGalleryItemDto> copy = new ArrayList<LocalGalleryItemDto>(allItems);
            mInlineTableCreator.execute(copy, mSizeCal, mHandler, new InlineTableCreator.CreateInlineTableListener() {
                @Override
                public void onCreateTableFinished(ArrayList<InlineItemList> inlineItemTable) {
                    mInlineItemTable = inlineItemTable;
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    //--------------------------------
    // local gallery loader
    //--------------------------------
    public void startLoadingLocalContents(Context context, int queryContentTypeFilter) {
        mTotalItemCount = 0;
        mLoadCanceled = false;
        mItemList.clear();
        mInlineItemTable.clear();
        mInlineTableCreator.reset();
        mLocalGalleryLoader.startLoading(context, queryContentTypeFilter, this);
        mLoadingCounter.reset();
        mLoadingCounter.addRef();
        if(mFailedItemListByContentTypeForAvator != null) {
            mFailedItemListByContentTypeForAvator.clear();
        }
    }

    public void stopLoadingLocalContents() {
        if (mLocalGalleryLoader != null) {
            mLocalGalleryLoader.stopLoading();
        }
    }

    //--------------------------------
    // local gallery LOADING CALLBACK
    //--------------------------------
    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoadUpdated(ArrayList<LocalGalleryItemDto> items) {
        mItemList.addAll(items);
        updateInlineLayoutTable(mItemList);
        if(mFailedItemListByContentTypeForAvator != null && items != null) {
            for (LocalGalleryItemDto item : items) {
                if(item == null) {
                    PmoLog.e(TAG, "item is null.");
                    continue;
                }
                String path = item.mFilePath;
                if (TextUtils.isEmpty(path)) {
                    PmoLog.e(TAG, "path is invalid.");
                    continue;
                }
                if(ContentTypes.isSupportedAvatarFileType(path) == false) {
                    mFailedItemListByContentTypeForAvator.add(path);
                }
            }
        }
    }

    // メインスレッドで読み込み終了の結果を通知(コールバック)
    @Override
    public void onLoadFinished(int count, boolean canceled) {
        mTotalItemCount = count;
        mLoadCanceled = canceled;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingCounter == null) {
                        PmoLog.e(TAG, "mLoadingCounter == null");
                    } else {
                        mLoadingCounter.release(mTotalItemCount, mLoadCanceled);
                    }
                }
            });
        } else {
            PmoLog.e(TAG, "mHandler == null");
        }
    }


    //--------------------------------
    // click
    //--------------------------------
    @Override
    public void onClick(View view) {
        try {
            if (mSelectableCount == 0) {
                throw new IllegalStateException("mSelectableCount == 0");
            }
            // view + tagの存在確認
            if (null == view
                || !(view instanceof FrameLayout)
                ) {
                throw new IllegalStateException("illegal view: " + view);
            }
            Object tag = view.getTag(TAG_INLINE_LAYOUT_ITEM);
            if (tag == null
                || !(tag instanceof InlineItem)
                ) {
                throw new IllegalStateException("illegal tag: " + tag);
            }
            InlineItem item = (InlineItem) tag;
            if (null == item
                || null == item.mContent
                ) {
                throw new IllegalStateException("illegal item: " + item);
            }
            //--------------------------
            // 選択可能なファイルか確認
            //--------------------------
            if( item.mContent.mSize == null || item.mContent.mSize <= 0 ) {
                throw new NotSupportedException("illegal file size: " + item.mContent.mSize);
            }
            if ( (long) item.mContent.mSize > 209715200L ) {
                throw new LimitReachedException();
            }
            if ( TextUtils.isEmpty(item.mFilePath) ) {
                throw new NotSupportedException("illegal file path: " + item.mFilePath);
            }
            String lowercaseExt;
            String orgExt = FileUtil.getFileExt(item.mFilePath);
            if ( !TextUtils.isEmpty(orgExt) ) {
                // Lower-cased with Locale.ENGLISH so that the comparison does not depend on the
                // device locale.
                lowercaseExt = orgExt.toLowerCase(Locale.ENGLISH);
                if (AppConst.NOT_SUPPORTED_VIDEO_EXTS.contains(lowercaseExt)) {
                    throw new NotSupportedException("not supported file: " + item.mFilePath);
                }
            }
            if(mFailedItemListByContentTypeForAvator != null) {
                if(mFailedItemListByContentTypeForAvator.contains(item.mFilePath)){
                    throw new NotSupportedException("not supported file: " + item.mFilePath);
                }
            }
            //--------------------------
            // 選択状態の切り替え
            //--------------------------
            boolean alreadySelected = mSelectedItems.containsKey(item.mFilePath);
            boolean toSelectMode = alreadySelected == false;
            // チェックマーク変更
            setImageViewSelected(mContext, view, toSelectMode);
            boolean doUpdate = false;
            // In single-select mode every other key is dropped. Keys equal to the clicked path
            // apart from letter case are kept. If A is selected and B is clicked, A is removed, B
            // is added, the count becomes 1, and notifyDataSetChanged redraws A's row, which still
            // shows its mark.
            if (mSelectableCount == 1) {
                // 単独チェックの場合は他の選択を削除する
                String[] keys = mSelectedItems.keySet().toArray(
                    new String[mSelectedItems.keySet().size()]);
                for (String key : keys) {
                    if (!key.equalsIgnoreCase(item.mFilePath)) {
                        mSelectedItems.remove(key);
                        doUpdate = true;
                    }
                }
            }
            // The toggle uses the state read before the single-select sweep, so clicking the
            // already selected item deselects it and leaves the map empty.
            if (alreadySelected) {
                // 削除
                mSelectedItems.remove(item.mFilePath);
            } else {
                // 登録
                mSelectedItems.put(item.mFilePath, item);
            }
            // 選択数をコールバック
            if (mSelectedItemCountChangeListener != null) {
                mSelectedItemCountChangeListener.onSelectedItemCountChanged(mSelectedItems.size());
            }
            if (doUpdate) {
                notifyDataSetChanged();
            }
        } catch (LimitReachedException e) {
            // ファイルサイズ制限エラー
            PmoLog.e(TAG, e);
            String limit = mContext.getString(
                R.string.str_error_upload_mediafilesizelimit,
                200, // 200MB
                mContext.getString(R.string.str_unit_mb));
            Toast.makeText(mContext, limit, Toast.LENGTH_LONG).show();
        } catch (NotSupportedException e) {
            PmoLog.e(TAG, e);
            Toast.makeText(mContext, R.string.str_error_upload_mediafileformatinvalid, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            Toast.makeText(mContext, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the cover colour and check-mark visibility directly on the clicked view without
     * rebinding. The mark is found through the tag that setThumbnailImage stored on the cover.
     */
    private static void setImageViewSelected(Context context, View view, boolean selected) {
        if( view == null
            || !(view instanceof FrameLayout)) {
            PmoLog.e(TAG, "invalid view");
            return;
        }
        view.setBackgroundColor(selected ? context.getResources().getColor(R.color.calendar_check_cover) : Color.TRANSPARENT);
        Object tag = view.getTag(TAG_INLINE_LAYOUT_CHECK);
        if (tag != null
            && tag instanceof ImageView) {
            ImageView checkView = (ImageView) tag;
            int visibility = selected == true ? View.VISIBLE : View.GONE;
            checkView.setVisibility(visibility);
        }
    }

    @Override
    public void onThumbnailImageFetched(ThumbnailImageResult result) {
        // 画像フェッチ完了のコールバック
        mLoadingCounter.release(mTotalItemCount, mLoadCanceled);
        try {
            if (result == null || result.request == null ) {
                throw new IllegalStateException("result == null");
            }
            if (result.status != 1 ) {
                throw new IllegalStateException("result: " + result.status);
            }
            if (TextUtils.isEmpty(result.request.srcFilePath)) {
                throw new IllegalStateException("file path is empty");
            }
            if (result.thumbnail == null) {
                throw new IllegalStateException("invalid bitmap");
            }
            if (mLocalGalleryListView == null) {
                throw new IllegalStateException("mLocalGalleryListView == null");
            }
            // Searches the whole list for the tag built in setThumbnailImage. If no visible row
            // shows that path at that size, nothing is updated.
            View view = mLocalGalleryListView.findViewWithTag(
                result.request.srcFilePath + result.request.widthPixelSize + result.request.heightPixelSize);
            if (view != null && view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // 古い画像をクリア
                imageView.setImageDrawable(null);
                imageView.setImageBitmap(result.thumbnail);
            }
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
    }

    //--------------------------------
    // onScroll, onScrollStateChanged
    //--------------------------------
    @Override
    public void onScroll(AbsListView view
        , int firstVisibleItem
                     , int visibleItemCount
                     , int totalItemCount) {
    }

    /**
     * When scrolling stops, all visible rows are redrawn.
     */
    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // スクロール停止後に再描画
            mLocalGalleryListView.invalidateViews();
            mIsScrolling = false;

            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            // タッチ操作中のスクロール
            mIsScrolling = true;
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            // スクロール中
            mIsScrolling = true;
            break;
        }
    }
}
