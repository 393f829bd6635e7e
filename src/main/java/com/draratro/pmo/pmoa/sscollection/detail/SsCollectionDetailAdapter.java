/*
 * Feeds a ListView in which each row is a strip of thumbnails, for one collection of
 * selective-share content. Items come from an SsCollection fetched lazily by id through
 * SelectiveShare. An InlineTableCreator groups them into rows (InlineItemList) using the sizes in
 * SsCollectionDetailSize, and hands the finished table back through a listener that stores it and
 * refreshes the list. getView lays out one row inside a reusable FrameLayout, placing a thumbnail,
 * a clickable cover and a check icon for each item at absolute margins. Clicks either report the
 * content id to the screen or, in select mode, toggle the item in a map keyed by content id.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.util.BitmapUtil;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * SsCollection詳細
 */
class SsCollectionDetailAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener, PmoImageUtil.DataSetChangeListener {
    private static final String TAG = "SsCollectionListAdapter";
    // タグ
    private static final int TAG_CHECK_ICON = R.id.tag_inline_layout_check;
    /**
     * Both keys are resource ids, as View.setTag(int, Object) requires. They let a cover view
     * carry its InlineItem and its check icon without using the plain tag.
     */
    private static final int TAG_ITEM_INFO = R.id.tag_inline_layout_item;
    /**
     * Read by layoutThumbnailView and onClick; changed only through setSelectMode.
     */
    private boolean mIsSelectMode = false;
    private int mLastWidthMeasureSpec;  // インラインリスト構造を再構築するかどうかを判定する際に使用
    private Context mContext;
    private PmoSsConnect mPmoSsConnect;
    private SelectiveShare mSelectiveShare;
    private String mSsCollecitonId;
    private ItemClickListener mItemClickListener;
    private SsList.SsCollectionInfoListener mSsCollectionInfoListener;
    private SelectedItemCountListener mSelectedItemCountChangeListener;
    private ArrayList<ContentDto> mItemList;   // アイテムリスト
    private SsCollection mSsCollection;
    /**
     * Keyed by ContentDto.mId, so selecting the same content twice keeps one entry. It is emptied
     * whenever the select mode changes.
     */
    private HashMap<String, InlineItem> mSelectedItems;  // チェックされたアイテム
    private SsCollectionDetailSize mSizeCal;
    private Handler mHandler;
    private Bitmap mCheckIconBmp;
    private InlineTableCreator mInlineTableCreator; // ListView用のインラインリスト構造の作成オブジェクト
    private ArrayList<InlineItemList> mInlineItemTable;  // ListView用のインラインリスト構造

    /**
     * Every argument except dm is checked, and the first null (or an empty id) stops construction
     * with IllegalArgumentException. dm seeds the size calculator with the screen's pixel width
     * and height until setViewSize supplies the real measure specs.
     */
    public SsCollectionDetailAdapter(
            Context context,
            PmoSsConnect pmoSsCollection,
            SelectiveShare selectiveShare,
            String ssCollecitonId,
            DisplayMetrics dm,
            SsList.SsCollectionInfoListener listener,
            ItemClickListener itemClickListener,
            SelectedItemCountListener selectedItemCountListener) throws IllegalArgumentException {

        if (context == null)            throw new IllegalArgumentException("context == null");
        if (pmoSsCollection == null)    throw new IllegalArgumentException("pmoSsCollection == null");
        if (selectiveShare == null)     throw new IllegalArgumentException("selectiveShare == null");
        if (TextUtils.isEmpty(ssCollecitonId)) throw new IllegalArgumentException("collectionId == empty");
        if (listener == null)           throw new IllegalArgumentException("ssCollectionInfoListener == null");
        if (itemClickListener == null)  throw new IllegalArgumentException("itemClickListener == null");
        if (selectedItemCountListener == null)  throw new IllegalArgumentException("selectedItemCountListener == null");

        mContext = context;
        mPmoSsConnect = pmoSsCollection;
        mSelectiveShare = selectiveShare;
        mSsCollecitonId = ssCollecitonId;
        mItemClickListener = itemClickListener;
        mSsCollectionInfoListener = listener;
        mSelectedItemCountChangeListener = selectedItemCountListener;
        mInlineTableCreator = new InlineTableCreator();
        mItemList = new ArrayList<>();
        mSelectedItems = new HashMap<>();
        mSizeCal = new SsCollectionDetailSize(dm, dm.widthPixels, dm.heightPixels);
        mHandler = new Handler();
        mCheckIconBmp = BitmapUtil.decodeResource(mContext.getResources(), R.drawable.img_thm_selected);
    }

    /**
     * Drops the context and the count listener and empties the lists. mInlineItemTable becomes
     * null, so getCount returns 0 and no rows are drawn after this.
     */
    public void release() {
        if (mCheckIconBmp != null)  {
            mCheckIconBmp = null;
        }
        mContext = null;
        mSelectedItemCountChangeListener = null;
        if (mItemList != null)      mItemList.clear();
        if (mSelectedItems != null) mSelectedItems.clear();
        if (mInlineItemTable != null) {
            mInlineItemTable.clear();
            mInlineItemTable = null;
        }
    }

    /**
     * ViewのMeasureSpecをセットする
     *
     * @param dm 画面解像度情報
     * @param widthMeasureSpec      View.onMeasure()で渡されるMeasureSpec(Width)
     * @param heightMeasureSpec     View.onMeasure()で渡されるMeasureSpec(Height)
     */
    public void setViewSize(DisplayMetrics dm, int widthMeasureSpec, int heightMeasureSpec) {
        // The size calculator is updated first, so a table rebuilt below already uses the new
        // width.
        mSizeCal.setViewMeasureSpec(dm, widthMeasureSpec, heightMeasureSpec);

        // The row table is rebuilt only when the width spec differs from the last one.
        // mLastWidthMeasureSpec starts at 0, so the first non-zero spec always triggers a build,
        // and a height-only change never does.
        if (widthMeasureSpec != mLastWidthMeasureSpec) {
            // widthが変わった場合はアイテム配置が変わる可能性があるのでインラインリスト定義配列を再構築
            mInlineTableCreator.reset();
            updateInlineLayoutTable(mItemList);
        }
        mLastWidthMeasureSpec = widthMeasureSpec;
    }

    /**
     * SsCollection表示モードを選択モードに切り替える
     *
     * @param isSelectMode      選択モードならtrue、参照モードならfalse
     */
    public void setSelectMode(boolean isSelectMode) {
        // Selection is cleared only on a real mode change, so calling with the current mode keeps
        // the checked items. The refresh redraws covers and check icons for the new state.
        if (mIsSelectMode != isSelectMode) {
            mSelectedItems.clear();
            notifyDataSetChanged();
        }
        mIsSelectMode = isSelectMode;
    }

    /**
     * 選択後の戻り値を取得する
     */
    public HashMap<String, InlineItem> getSelectedItems() {
        // Returns the live map, not a copy; it is cleared on the next mode change or release.
        return mSelectedItems;
    }

    /**
     * 任意のタイミングでレイアウトを更新する
     */
    public void updateItemLayout() {
        // Lazily fetches the collection on first use, then rebuilds the row table from its current
        // item list. Any failure is only logged, leaving the previous table in place.
        try {
            if (mSsCollection == null) {
                mSsCollection = mSelectiveShare.getSsCollection(mContext, mSsCollecitonId, mPmoSsConnect, mSsCollectionInfoListener);
            }
            if (mSsCollection != null) {
                // A null list leaves the table untouched; updateInlineLayoutTable would ignore it
                // anyway.
                mItemList = mSsCollection.getItemList();
                if (mItemList != null) {
                    updateInlineLayoutTable(mItemList);
                }
            }
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 任意のタイミングでアイテムリストを更新する
     */
    public void updateItemList(SsCollection.ItemListListener listener) {
        // Asks the collection for its item list through the connection, passing the caller's
        // listener. This only stores the list and refreshes the view; the row table is not rebuilt
        // here but in updateItemLayout or on a width change in setViewSize.
        PmoLog.v(TAG);
        try {
            if (mSsCollection == null) {
                mSsCollection = mSelectiveShare.getSsCollection(mContext, mSsCollecitonId, mPmoSsConnect,mSsCollectionInfoListener);
            }
            if (mSsCollection != null) {
                mItemList = mSsCollection.getItemList(mPmoSsConnect, listener);
            }

            notifyDataSetChanged();

        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Empties the held items and discards the row table before asking the collection to refresh.
     * getCount therefore reports 0 until a new table is built. Resetting the creator makes the
     * next build start over.
     */
    public void refreshItemList(SsCollection.ItemListListener listener) {
        if(mItemList != null) {
            mItemList.clear();
        }
        mInlineItemTable = null;
        if (mInlineTableCreator != null) {
            mInlineTableCreator.reset();
        }
        if (mSsCollection == null) {
            mSsCollection = mSelectiveShare.getSsCollection(mContext, mSsCollecitonId, mPmoSsConnect, mSsCollectionInfoListener);
        }
        if (mSsCollection != null) {
            mSsCollection.refreshItemList(mPmoSsConnect, listener);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One list row per InlineItemList, not per content item; 0 until a table has been
        // delivered.
        return (mInlineItemTable != null) ? mInlineItemTable.size() : 0 ;
    }

    @Override
    public SsCollection getItem(int position) { return null; }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InlineViewHolder holder;

        try {
            int baseWidth = mSizeCal.getViewWidth();
            // A recycled view is reused only if it was built for the current view width. Otherwise
            // a new holder is made, because the base layout's width was fixed when it was created.
            if (convertView == null
                    || ((InlineViewHolder) convertView.getTag()).baseWidth != baseWidth) {
                // convertViewがnullか、View幅が変化した
                holder = createViewHolder(mContext, baseWidth, mSizeCal);
                if (holder == null) {
                    throw new IllegalStateException("holder == null");
                }
                convertView = holder.baseLayout;
                convertView.setTag(holder);
            } else {
                holder = (InlineViewHolder) convertView.getTag();
            }

            // Cleared before the table check, so a row shown while the table is missing comes out
            // empty rather than showing stale thumbnails.
            resetViewHolder(holder);

            // A missing table just means the rows are not built yet; NotReadyException is
            // swallowed below and the blank view is returned.
            if (mInlineItemTable == null) {
                throw new NotReadyException("mInlineItemTable == null");
            }
            if (position < 0 || position >= mInlineItemTable.size()) {
                throw new IllegalArgumentException("invalid position: " + position);
            }

            // Passing this as the listener makes thumbnail results come back through
            // onDataSetChanged.
            arrangeInlineLayout(mContext, holder, mInlineItemTable.get(position), this);
        } catch(NotReadyException ignore) {
            // インラインリスト構造の作成待ち
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }

        return convertView;
    }

    /**
     * ViewHolderを作成する
     *
     * @param context 作成元のコンテキスト
     * @param baseWidth             項目表示領域のwidth
     * @param sizeCal               表示サイズ計算されたオブジェクト
     * @return ViewHolder
     */
    private InlineViewHolder createViewHolder(Context context, int baseWidth, SsCollectionDetailSize sizeCal) {
        // Returns null when the context is gone, for example after release. getView turns that
        // into an exception that is logged.
        InlineViewHolder holder = null;

        if (context == null) {
            PmoLog.e(TAG, "context == null");

        } else {
            holder = new InlineViewHolder();

            holder.baseLayout = new FrameLayout(context);

            // Viewの高さは仮に指定。getView()内で再計算する
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    sizeCal.getPixelSize(SsCollectionDetailSize.INLINE_TABLE_WIDTH), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The width comes from INLINE_TABLE_WIDTH; arrangeInlineLayout later overwrites the
            // height on these same params.
            holder.baseLayout.setLayoutParams(layoutParams);

            // 背景色を設定する
            holder.baseLayout.setBackgroundColor(context.getResources().getColor(R.color.common_background));
            // The three lists start empty and grow in step in addThumbnailView, so one index names
            // the thumbnail, cover and check icon of the same slot.
            holder.thumbnails = new ArrayList<>();
            holder.itemCovers = new ArrayList<>();
            holder.checkIcons = new ArrayList<>();

            // ViewHolderを作成時のVIew幅を設定
            holder.baseWidth = baseWidth;
        }

        return holder;
    }

    /**
     * VIewHolder内容をクリアする
     * 
     * @param holder                クリアするVIewHolderオブジェクト
     */
    private void resetViewHolder(InlineViewHolder holder) {
        // アイコンを消す
        int thumbnailCount = holder.thumbnails.size();
        // Clearing the drawable and tag keeps a recycled slot from showing or matching the
        // previous row's content.
        for (int i = 0; i < thumbnailCount; i++) {
            ImageView thumbnail = holder.thumbnails.get(i);
            if (thumbnail != null) {
                thumbnail.setImageDrawable(null);
                thumbnail.setTag(null);
            }
        }

        // Layout内のItemをクリアする
        if (holder.baseLayout != null) {
            // Detaches every child; layoutThumbnailView re-adds only the slots this row needs, and
            // extra slots stay unattached for later rows.
            holder.baseLayout.removeAllViews();
        }
    }

    /**
     * １行のインラインアイテムを配置する
     *
     * @param context 作成元のコンテキスト
     * @param holder ViewHolderオブジェクト
     * @param inlineItemList １行のインラインリストを定義したオブジェクト
     * @param listener PmoImageUtilクラスが使用する、サムネイル取得結果を通知するリスナー
     */
    private void arrangeInlineLayout(Context context, InlineViewHolder holder, InlineItemList inlineItemList, PmoImageUtil.DataSetChangeListener listener) {
        try {
            // 座標関連を取得
            int baseItemInterval = mSizeCal.getPixelSize(SsCollectionDetailSize.INLINE_INTERVAL);
            int topMargin = mSizeCal.getPixelSize(SsCollectionDetailSize.INLINE_INTERVAL);
            int checkIconSize = mSizeCal.getPixelSize(SsCollectionDetailSize.CHECK_ICON_SIZE);
            int checkIconPadding = mSizeCal.getPixelSize(SsCollectionDetailSize.CHECK_ICON_PADDING);

            // 各JPGの配置処理
            int leftMargin = 0;
            // Items are placed left to right in table order; only leftMargin moves, so all items
            // in a row share the same top.
            ArrayList<InlineItem> inlineItems = inlineItemList.mInlineItems;
            int itemCount = inlineItems.size();
            for (int i = 0; i < itemCount; i++) {
                InlineItem inlineItem = inlineItems.get(i);
                int thumbWidth = inlineItem.mAdaptedWidth;
                int thumbHeight = inlineItem.mAdaptedHeight;

                // 画像が足りなければ作成
                while (i >= holder.thumbnails.size()) {
                    // Slots are created on demand, so a holder grows to the widest row it has
                    // shown and never shrinks.
                    addThumbnailView(context, holder, mCheckIconBmp, this, this);
                }

                ImageView imageView = layoutThumbnailView(holder, i, leftMargin, topMargin, inlineItem, checkIconSize, checkIconPadding);

                // The requested size is the item's adapted size, which matches the layout params
                // set just above.
                PmoImageUtil.getThumbnailImage(inlineItem.mContent, mPmoSsConnect, thumbWidth, thumbHeight, imageView, listener);

                // Next item's left edge. For example, widths 200 and 150 with right intervals of
                // 10 give left margins 0, 210 and 370.
                leftMargin += inlineItem.mRightInterval + thumbWidth;
            }

            // このViewのheightを再設定する
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) holder.baseLayout.getLayoutParams();
            layoutParams.height = topMargin - baseItemInterval;
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * サムネイルの入れ物を作成する
     *
     * @param context 作成元のコンテキスト
     * @param holder list
     * @param checkIconBmp チェックアイコン画像
     * @param clickListener 配置済みボタン用リスナー
     * @param onLongClickListener 配置済みボタン用リスナー
     */
    private static void addThumbnailView(Context context, InlineViewHolder holder, Bitmap checkIconBmp, View.OnClickListener clickListener, View.OnLongClickListener onLongClickListener) {
        // 1つのサムネイルに対して「サムネイル」「サムネイルを覆うボタン」「チェックアイコン」の3つを保持する。
        ImageView itemImage = new ImageView(context);
        // CENTER_CROP fills the adapted box even when the image's aspect ratio differs.
        itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        itemImage.setBackgroundColor(Color.TRANSPARENT);
        holder.thumbnails.add(itemImage);

        FrameLayout itemCover = new FrameLayout(context);
        // Every cover routes clicks and long clicks to the adapter; the item itself is found later
        // from the cover's TAG_ITEM_INFO tag.
        itemCover.setOnClickListener(clickListener);
        itemCover.setOnLongClickListener(onLongClickListener);
        holder.itemCovers.add(itemCover);

        ImageView checkIcon = new ImageView(context);
        // All check icons share the one bitmap decoded in the constructor.
        checkIcon.setImageBitmap(checkIconBmp);
        checkIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.checkIcons.add(checkIcon);
    }

    /**
     * サムネイルを配置する。
     *
     * @param holder ViewHolder
     * @param index 追加するインデックス
     * @param leftMargin 左マージン
     * @param topMargin 上マージン
     * @param inlineItem 追加データ
     * @param checkIconSize チェックアイコンのサイズ
     * @param checkIconPadding チェックアイコン右と下のmargin
     */
    @SuppressLint("RtlHardcoded")
    private ImageView layoutThumbnailView(InlineViewHolder holder, int index, int leftMargin, int topMargin, InlineItem inlineItem, int checkIconSize, int checkIconPadding) {
        ImageView imageView = null;
        try {
            // The content id is used both for the image tag and for the selection lookups below.
            String contentId = inlineItem.mContent.mId;
            int thumbWidth = inlineItem.mAdaptedWidth;
            int thumbHeight = inlineItem.mAdaptedHeight;

            // Imageの親Viewに追加
            imageView = holder.thumbnails.get(index);
            if (imageView == null) {
                throw new IllegalStateException("imageView == null");
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
            imageView.setLayoutParams(layoutParams);

            // String concatenation, so id "abc" at 200x150 gives "abc200150", marking which
            // content and size the view currently holds.
            imageView.setTag(contentId + thumbWidth + thumbHeight);
            // Children are added in the order image, cover, check icon. FrameLayout draws later
            // children on top, so the cover lies over the image and takes its touches, and the
            // icon sits above both.
            holder.baseLayout.addView(imageView);

            // ボタンの配置
            FrameLayout itemCoverView = holder.itemCovers.get(index);
            if (itemCoverView == null) {
                throw new IllegalStateException("itemCoverView == null");
            }
            FrameLayout.LayoutParams coverLayoutParams = new FrameLayout.LayoutParams(thumbWidth, thumbHeight);
            coverLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            coverLayoutParams.leftMargin = leftMargin;
            coverLayoutParams.topMargin = topMargin;
            itemCoverView.setLayoutParams(coverLayoutParams);
            // In select mode the cover is tinted only for selected items; in normal mode it gets
            // the button drawable instead.
            if (mIsSelectMode) {
                itemCoverView.setBackgroundColor(mSelectedItems.containsKey(inlineItem.mContent.mId) ? mContext.getResources().getColor(R.color.calendar_check_cover) : Color.TRANSPARENT);
            } else {
                itemCoverView.setBackgroundResource(R.drawable.calendar_item_button);
            }
            holder.baseLayout.addView(itemCoverView);
            // Tags are set on every layout pass because covers are reused across rows and must
            // point at the item now shown.
            itemCoverView.setTag(TAG_ITEM_INFO, inlineItem);

            // Check iconの親Viewに追加
            ImageView checkIconView = holder.checkIcons.get(index);
            if (checkIconView == null) {
                throw new IllegalStateException("checkIconView == null");
            }
            FrameLayout.LayoutParams checkIconLayoutParams = new FrameLayout.LayoutParams(checkIconSize, checkIconSize);
            checkIconLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // The icon sits inside the thumbnail's bottom-right corner, inset by twice the
            // padding. For example, left 210, width 200, icon 40 and padding 8 give 210+200-40-16
            // = 354.
            checkIconLayoutParams.leftMargin = leftMargin + thumbWidth - checkIconSize - (checkIconPadding * 2);
            checkIconLayoutParams.topMargin = topMargin + thumbHeight - checkIconSize - (checkIconPadding * 2);

            checkIconView.setLayoutParams(checkIconLayoutParams);
            // Shown only for items selected in select mode, so leaving select mode hides every
            // icon.
            checkIconView.setVisibility((mIsSelectMode && mSelectedItems.containsKey(inlineItem.mContent.mId)) ? ImageView.VISIBLE : ImageView.GONE );

            holder.baseLayout.addView(checkIconView);
            // onClick's selection toggle finds this icon through the cover's tag.
            itemCoverView.setTag(TAG_CHECK_ICON, checkIconView);

        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }

        return imageView;
    }

    /**
     * ListViewに適用するインラインリスト定義配列を再構築する
     *
     * @param allItems アイテムリスト
     */
    private void updateInlineLayoutTable(ArrayList<ContentDto> allItems) {
        try {
            // A null list counts as not ready yet and is ignored silently.
            if (allItems == null) {
                throw new NotReadyException("allItems == null");
            }
            if (mInlineTableCreator == null) {
                throw new IllegalStateException("mInlineTableCreator == null");
            }

            // A copy is passed, so clearing or replacing mItemList later (as refreshItemList does)
            // does not change the list the creator is working on.
            mInlineTableCreator.execute(new ArrayList<>(allItems), mSizeCal, mHandler, new InlineTableCreator.CreateInlineTableListener() {
                @Override
                public void onCreateTableFinished(ArrayList<InlineItemList> inlineItemTable) {
                    // The new table replaces the old one whole, and the refresh makes getCount and
                    // getView use it.
                    mInlineItemTable = inlineItemTable;
                    notifyDataSetChanged();
                }
            });
        } catch(NotReadyException ignore) {
            // アイテムリストが未取得
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Only cover FrameLayouts have this adapter as their click listener, so anything else
            // is logged as an error.
            if (view == null || !(view instanceof FrameLayout)) {
                throw new IllegalStateException("invalid view: " + view);
            }

            Object tag = view.getTag(TAG_ITEM_INFO);
            if (tag == null || (!(tag instanceof InlineItem))) {
                throw new IllegalStateException("invalid tag: " + tag);
            }

            InlineItem inlineItem = (InlineItem) tag;

            if (inlineItem == null
                    || inlineItem.mContent == null
                    || TextUtils.isEmpty(inlineItem.mContent.mId)) {
                throw new IllegalStateException("invalid item: " + inlineItem);
            }

            String itemId = inlineItem.mContent.mId;

            if (mIsSelectMode) {
                // 選択モード時

                // 選択状態切替
                boolean currentFlag = mSelectedItems.containsKey(itemId);
                // The cover and icon are updated directly instead of redrawing the list; the new
                // state is the inverse of the map's current entry.
                setImageViewSelected(mContext, view, !currentFlag);

                // A selected id is removed and an unselected one is added with its InlineItem,
                // keeping the map in step with what is drawn.
                if (currentFlag) {
                    mSelectedItems.remove(itemId);
                } else {
                    mSelectedItems.put(itemId, inlineItem);
                }

                if (mSelectedItemCountChangeListener != null) {
                    // Reports the size after the toggle, for example 3 becomes 2 when a selected
                    // item is tapped again.
                    mSelectedItemCountChangeListener.onSelectedItemCountChanged(mSelectedItems.size());
                }
            } else {
                // アイテムがクリックされたことをSsCollectionDetailスクリーンに通知する
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClicked(itemId);
                }
            }
        } catch(Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean consumed = false;

        try {
            // Without a click listener nothing happens and false is returned, so the long press is
            // not consumed.
            if (mItemClickListener == null) {
                throw new IllegalStateException("mItemClickListener == null");
            }

            // アイテムが長押しされたことをSsCollectionDetailスクリーンに通知する
            mItemClickListener.onItemLongClicked();

            // A long press also acts as a normal click: in select mode it toggles the item,
            // otherwise it reports the item id.
            onClick(view);
            // Set only after both calls return, so an exception leaves the event unconsumed.
            consumed = true;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return consumed;
    }

    /**
     * 選択状態を画面表示する
     *
     * @param context コンテキスト
     * @param view クリックされたView
     * @param isSelected 選択状態
     */
    private static void setImageViewSelected(Context context, View view, boolean isSelected) {
        // Non-cover views are only logged and left unchanged.
        if (view != null && view instanceof FrameLayout) {
            // Uses the same color as layoutThumbnailView, so a toggled cover looks the same as one
            // drawn as selected.
            view.setBackgroundColor(isSelected ? context.getResources().getColor(R.color.calendar_check_cover) : Color.TRANSPARENT);
            Object tag = view.getTag(TAG_CHECK_ICON);
            if (tag != null && tag instanceof ImageView) {
                ImageView imageView = (ImageView) tag;
                imageView.setVisibility(isSelected ? ImageView.VISIBLE : ImageView.GONE);
            }
        } else {
            PmoLog.e(TAG, "invalid coverView");
        }
    }

    @Override
    public void onDataSetChanged() {
        // Called back by PmoImageUtil as thumbnail loads report in; refreshing redraws the visible
        // rows.
        notifyDataSetChanged();
    }

    /**
     * ViewHolder
     */
    private static class InlineViewHolder {
        /**
         * Root of the row; its children are rebuilt from the three slot lists on every getView.
         */
        FrameLayout baseLayout = null;
        ArrayList<ImageView> thumbnails = null; // サムネイル画像格納ImageView
        ArrayList<ImageView> checkIcons = null; // チェックアイコンImageView
        ArrayList<FrameLayout> itemCovers = null; // サムネイルを覆うボタン
        /**
         * Compared with the current view width in getView to decide whether this holder can be
         * reused.
         */
        int baseWidth = 0;  // このViewHolder作成時点のViewの幅
    }

    /**
     * サムネイル選択リスナインターフェース。
     */
    public interface SelectedItemCountListener {
        /**
         * Receives the number of selected items after each toggle in onClick.
         */
        void onSelectedItemCountChanged(int count);
    }

    /**
     * サムネイルのアプリへの通知受信リスナー。
     */
    public interface ItemClickListener {
        /**
         * Called in normal mode with the clicked item's content id.
         */
        void onItemClicked(String contentId);
        /**
         * Called first on every long press, before the click handling runs; the returned value is
         * not used here.
         */
        boolean onItemLongClicked();
    }
}
