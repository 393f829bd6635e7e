/*
 * Feeds a list view of recall thumbnails in which each row shows one or two groups of content
 * items. Items given to addItem are appended in order into groups whose capacity alternates 4, 6,
 * 4, 6. Each group is kept in mItemsTree for display, and each item is also indexed by id in
 * mItemsMap for counting. The current screen orientation decides the row shape: in portrait a row
 * holds one group, and in landscape a row holds two consecutive groups, so getCount and getView
 * must read the same configuration. Rows are drawn by a RecallPlaybackListItemHolder kept in the
 * view tag, which calls back here for clicks and thumbnails; thumbnails not yet cached are
 * requested from PmoWebImageCache, and its completion callback refreshes the list.
 */
package com.draratro.pmo.pmoa.recallplayback;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.TreeMap;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Serves both as the listener of every holder it creates and as the listener of thumbnail fetches,
 * so clicks and finished downloads both come back to this adapter.
 */
public class RecallPlaybackAdapter extends ArrayAdapter<RecallPlaybackListItemDto> implements RecallPlaybackListItemHolder.RecallPlaybackListItemHolderListener,
        FetchImageListener.OnFetchRectThumbnailListener {

    private static final String TAG = "RecallPlaybackAdapter";

    private Context mContext = null;
    private PmoWebImageCache mPmoWebImage = null;
    private RecallPlaybackAdapterListenerForActivity mListenerForActivity = null;

    /**
     * Base unit size handed to each holder. While it is 0, its initial value, getViewHelper
     * returns convertView unchanged, so setBaseSize must be called with a positive value before
     * rows can render.
     */
    private int mBaseSize = 0;
    /**
     * Display groups in insertion order. Each added ContentDto is placed in one group, and only
     * the last group ever receives new items.
     */
    private ArrayList<RecallPlaybackListItemDto> mItemsTree = null;
    /**
     * Id-keyed index of added items. A repeated id replaces the earlier entry, so
     * getRecallItemCount can be smaller than the number of items placed in groups.
     */
    private TreeMap<String, ContentDto> mItemsMap = null;

    // ---------------------------------------------------
    // イベントリスナー
    public interface RecallPlaybackAdapterListenerForActivity {
        /**
         * Receives the id of the clicked item, forwarded unchanged from the holder.
         */
        void onRecallItemClicked(String clickedItemId);
    }

    // ---------------------------------------------------
    // コンストラクタ
    public RecallPlaybackAdapter(Context context, ArrayList<RecallPlaybackListItemDto> contentDtos,
            PmoWebImageCache pmoWebImageCache, RecallPlaybackAdapterListenerForActivity listner) {
        // The list given to the superclass is not what the overridden getCount and getView read;
        // rows come from mItemsTree, which clearAllData starts empty.
        super(context, R.layout.recall_playback_listview_item, contentDtos);
        mContext = context;
        mPmoWebImage = pmoWebImageCache;
        mListenerForActivity = listner;
        // Creates an empty group list and an empty id map, then notifies observers, so the adapter
        // starts with zero rows.
        clearAllData();
    }

    // ---------------------------------------------------
    // ArrayAdapterのOverride

    // 表示処理 getCountで数を数える時の、画面の向きはconfig.orientationを使う
    @Override
    public int getCount() {
        int count = 0;

        // With no groups yet, the list reports zero rows.
        if (mItemsTree == null) {
            PmoLog.e(TAG, "mItemsTree is invalid.");
            return count;
        } else
            if (mItemsTree.size() == 0) {
                PmoLog.e(TAG, "mItemsTree is invalid.");
                return count;
            }

        Configuration config = mContext.getResources().getConfiguration();
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                count = mItemsTree.size();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Two groups share one landscape row, rounding up: 5 groups give (5+1)/2 = 3 rows,
                // and the last row holds a single group.
                count = (mItemsTree.size() + 1) / 2;
                break;
            // Any other orientation is counted as portrait, matching the fallback in
            // getDisplayItemsByListPos.
            default:
                count = mItemsTree.size();
                break;
        }
        return count;
    }

    // 表示処理 画面の向きはconfigurationを使う
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Configuration config = null;

        // The configuration stays null if resources are unavailable, and getViewHelper then
        // returns convertView as it came in.
        Resources res = mContext.getResources();
        if (res != null) {
            config = res.getConfiguration();
        }

        View viewHelper = getViewHelper(position, convertView, parent, config);
        // A null view is only logged and is still returned to the list.
        if (viewHelper == null) {
            PmoLog.e(TAG, "getViewHelper is failed.");
        }
        return viewHelper;
    }

    // ---------------------------------------------------
    // パブリック関数

    // 初期化、サイズ確定時にset。baseWidthは、基準となる単位値
    public void setBaseSize(int baseWidth) {
        // Non-positive widths are ignored, so the previous base size stays in effect.
        if (baseWidth <= 0) {
            PmoLog.e(TAG, "baseWidth is invalid.");
        } else {
            mBaseSize = baseWidth;
        }
    }

    public int getBaseSize() {
        return mBaseSize;
    }

    // リストの追加
    public boolean addItem(ArrayList<ContentDto> addingItems) {
        // Null or empty input adds nothing and returns false.
        if (addingItems == null || addingItems.size() <= 0) {
            PmoLog.e(TAG, "invalid arg.");
            return false;
        }
        boolean bAddSuccess = addItemHelper(addingItems);
        if (bAddSuccess == false) {
            PmoLog.e(TAG, "addItemHelper() is false.");
        }
        return bAddSuccess;
    }

    // 追加済みのアイテム数を返す
    public int getRecallItemCount() {
        int rCount = 0;
        if (mItemsMap == null) {
            PmoLog.e(TAG, "mItemsMap is null");
        } else {
            // Counts distinct ids rather than group members.
            rCount = mItemsMap.size();
        }
        return rCount;
    }

    // ---------------------------------------------------
    // RecallPlaybackListItemHolderのOverride

    @Override
    public void onFromHolderItemClicked(String clickedItemId) {
        // Clicks are dropped when no activity listener was given.
        if (mListenerForActivity != null) {
            mListenerForActivity.onRecallItemClicked(clickedItemId);
        }
    }

    // キャッシュ済みのサムネイルを返す。未キャッシュの場合は取得要求を出す
    @Override
    public Bitmap onFromHolderGetRecallItemThumbBmp(ContentDto contentDto, int itemSizeW, int itemSizeH) {
        Bitmap bitmap = null;

        // Without a cache nothing can be drawn, so null is returned.
        if (mPmoWebImage == null) {
            PmoLog.e(TAG, "mPmoWebImage is null.");
            return bitmap;
        } else
            if (contentDto == null || contentDto.mId == null || contentDto.mId.isEmpty()) {
                // An item without an id gets the cache's broken-image placeholder at the requested
                // size.
                PmoLog.e(TAG, "contentDto is invalid.");
                bitmap = mPmoWebImage.getRectBrokenImage(itemSizeW, itemSizeH);
            } else {

                RectThumbnailRequest request = new RectThumbnailRequest(contentDto, itemSizeW, itemSizeH, null);
                // The same option value goes to the cache lookup and to the fetch posted below.
                final int reqOption = 18;
                RectThumbnailResult r = mPmoWebImage.getCachedRectThumbnail(request, reqOption);
                // A missing result also falls back to the broken-image placeholder.
                if (r == null) {
                    PmoLog.e(TAG, "");
                    bitmap = mPmoWebImage.getRectBrokenImage(itemSizeW, itemSizeH);
                } else {
                    // Starts from whatever image the result carries; only the UNKNOWN and
                    // unmatched cases clear it to null.
                    bitmap = r.image;// Bitmap
                    String contentId = contentDto.mId;
                    String logTag = null;
                    switch (r.result) {
                        // Only a NOT_CACHED status posts a fetch, with this adapter as listener;
                        // when it completes, onRectThumbnailFetched redraws the rows.
                        case NOT_CACHED:
                            logTag = String.format("%s : FETCH_STATUS_NOT_CACHED", contentId);
                            mPmoWebImage.postRectThumbnailRequest(request, this, reqOption);
                            break;
                        case SUCCEEDED:
                            logTag = String.format("%s : FETCH_STATUS_SUCCEEDED", contentId);
                            break;
                        case FAILED:
                            logTag = String.format("%s : FETCH_STATUS_FAILED", contentId);
                            break;
                        // PENDING and LOADING share one log text, and neither posts another fetch
                        // from here.
                        case PENDING:
                            logTag = String.format("%s : FETCH_STATUS_LOADING", contentId);
                            break;
                        case LOADING:
                            logTag = String.format("%s : FETCH_STATUS_LOADING", contentId);
                            break;
                        case CANCELED:
                            logTag = String.format("%s : FETCH_STATUS_CANCELED", contentId);
                            break;
                        case UNKNOWN:
                            logTag = String.format("%s : FETCH_STATUS_UNKNOWN", contentId);
                            PmoLog.e(TAG, "requestItemThumbnail() : FETCH_STATUS_UNKNOWN.");
                            bitmap = null;
                            break;
                        default:
                            logTag = String.format("%s : default", contentId);
                            PmoLog.e(TAG, "requestItemThumbnail() : not impl.");
                            bitmap = null;
                            break;
                    }
                    PmoLog.d(TAG, logTag);
                }
            }
        return bitmap;
    }

    // ---------------------------------------------------
    // FetchImageListener用コールバック

    @Override
    public void onRectThumbnailFetched(RectThumbnailResult response) {
        // Ignores which image arrived and refreshes the whole list, so the list view calls getView
        // again for its visible rows.
        notifyDataSetChanged();
    }

    // ---------------------------------------------------
    // private関数

    // itemsのデータ(itemsMap)と、表示用のデータ(itemsTree)とデータを保持している
    // 表示用データはitemsTreeのみ。
    private boolean addItemHelper(ArrayList<ContentDto> addingItems) {
        // Items are placed one at a time, so a group that fills up mid-batch makes the next item
        // open a new group. Starting with an empty tree, six items go 4 into group 0 and 2 into
        // group 1.
        for (int i = 0; i < addingItems.size(); i++) {
            ContentDto addingItem = addingItems.get(i);

            // itemsTreeには表示用のデータ
            int addingListPos = getAddingListPos(mItemsTree); // 表示時、何処にaddingGridを入れるかを算出
            int listsCount = mItemsTree.size();
            // A failure returns false but leaves any earlier items of the same batch already
            // stored.
            if (addingListPos < 0 || listsCount <= addingListPos) {
                PmoLog.e(TAG, "invalid addingListPos.");
                return false;
            }

            // データの格納
            mItemsTree.get(addingListPos).mItemList.add(addingItem);
            // A repeated id overwrites the map entry while the item still stays in its group.
            mItemsMap.put(addingItem.mId, addingItem);
        }
        // Reaching this line means every item was placed; the size test is true for the non-empty
        // lists that addItem passes.
        return (addingItems.size() > 0) ? true : false;
    }

    // 追加するリストの位置を算出
    // 末尾のリストが最大要素数に達していれば、新しい配置パターンのリストを末尾に作成する
    private int getAddingListPos(ArrayList<RecallPlaybackListItemDto> itemsTree) {
        int totalLists = 0;
        // The first group is sized 4, matching position 0 in getListitemMaxCountByListPos.
        if (itemsTree.isEmpty()) {
            // 4, 6, 4, 6...の順で追加していく
            // 1つ目のリストは4つ分の場所をもとめるとして進める
            int maxcount = 4;
            itemsTree.add(RecallPlaybackListItemDto.createListItemDto(maxcount));
            totalLists = 0;
        } else {
            totalLists = itemsTree.size() - 1; // 今の最新のリスト要素位置
            RecallPlaybackListItemDto currentItems = itemsTree.get(totalLists); // 今のリストの中身
            // 今の場所の最大要素数
            int currentItemMaxCount = getListitemMaxCountByListPos(totalLists);

            // A full last group causes a new one sized for the next position: after the 6-slot
            // group at index 1 is full, index 2 is created with 4 slots.
            if (currentItemMaxCount <= currentItems.mItemList.size()) {
                // 次のリストビューを作る
                int nextItemMaxCount = getListitemMaxCountByListPos(totalLists + 1);
                itemsTree.add(RecallPlaybackListItemDto.createListItemDto(nextItemMaxCount));
                totalLists = itemsTree.size() - 1;
            }
        }
        // Always the last index, so earlier groups never receive more items.
        return totalLists;
    }

    // リスト位置ごとの最大要素数を返します。
    // 偶数位置は4つ、奇数位置は6つ
    private int getListitemMaxCountByListPos(int listPos) {
        int num = 0;
        boolean isEven = (listPos % 2 == 0) ? true : false;
        num = isEven ? 4 : 6;
        return num;
    }

    /**
     * listPos is the row index from getView, not a group index; in landscape one row covers two
     * groups.
     */
    private View getViewHelper(int listPos, View convertView, ViewGroup parent,
            Configuration config) {
        // Before setBaseSize has been called, and without a configuration, the recycled view
        // (possibly null) is returned untouched.
        if (mBaseSize <= 0) {
            PmoLog.d(TAG, "mBaseSize <= 0");
            return convertView;
        }
        if (config == null) {
            PmoLog.e(TAG, "config is null.");
            return convertView;
        }

        // convertViewとviewtypeが一致せずholderが作成されていないときは作成
        // また、baseSizeが変更されている場合も再作成
        RecallPlaybackListItemHolder holder = getHolderFromConvertView(config, convertView, parent);
        if (holder == null) {
            PmoLog.e(TAG, "get holder error.");
        } else {
            // サイズ更新
            holder.updateHolderSize(mBaseSize);

            // itemsからListPosに対応するデータを取得
            Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>> displayInfo = null;
            displayInfo = getDisplayItemsByListPos(config, listPos);
            if (displayInfo == null) {
                PmoLog.e(TAG, "displayInfo is null.");
            } else {

                ArrayList<RecallPlaybackListItemDto> dispItemsTree = displayInfo.first;
                ArrayList<Integer> dispItemsTreePosList = displayInfo.second;
                if (dispItemsTree == null || dispItemsTree.size() <= 0
                        || dispItemsTreePosList == null || dispItemsTreePosList.size() <= 0) {
                    PmoLog.e(TAG, "dispItemsTree or dispItemsTreePosList is invalid.");
                } else {
                    // データを渡して更新
                    holder.updateHolder(dispItemsTree, dispItemsTreePosList);
                    // Returns the holder's own view, which differs from the passed convertView
                    // whenever a new holder was built.
                    convertView = holder.getInflatedView();
                }
            }
        }
        // On any failure above, convertView comes back unchanged.
        return convertView;
    }

    private RecallPlaybackListItemHolder getHolderFromConvertView(Configuration config,
            View convertView, ViewGroup parent) {

        if (mContext == null) {
            PmoLog.e(TAG, "mContext is null.");
            return null;
        }
        if (config == null) {
            PmoLog.e(TAG, "config is null.");
            return null;
        }

        RecallPlaybackListItemHolder holder = null;

        // まずは作成が必要かを確認
        boolean needCreate = false;
        // A fresh holder is inflated when there is no recycled view, when the view has no holder
        // tag, or when the holder reports a different base size or orientation.
        if (convertView == null) {
            // ブランク状態からのHolder作成
            needCreate = true;
        } else {
            holder = (RecallPlaybackListItemHolder) convertView.getTag();
            if (holder == null) {
                // そもそも作られていない、作っていたけどtagにセットされていなかった場合
                needCreate = true;
            } else
                if (holder.checkHolderConfig(mBaseSize, config.orientation) == false) {
                    // コンフィグの変更を検知
                    // 再生成
                    needCreate = true;
                }
        }

        // 作成が必要な場合のみholderを新規に作成する
        if (needCreate) {
            LayoutInflater li = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = RecallPlaybackListItemHolder
                    .createHolder(mContext, li, parent, this);
            if (holder == null) {
                PmoLog.e(TAG, "holder is null.");
            } else {
                // holderをviewのtagに保持しておく
                View inflatedView = holder.getInflatedView();
                if (inflatedView == null) {
                    PmoLog.e(TAG, "holder.getInflatedView() is null.");
                    // A holder without a view is discarded, so callers never bind to it.
                    holder = null;
                } else {
                    // Storing the holder in the tag lets the next recycled view reuse it.
                    inflatedView.setTag(holder);
                }
            }
        }
        return holder;
    }

    private Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>> getDisplayItemsByListPos(
            Configuration config, int listPos) {
        Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>> retTempPair = null;

        if (mItemsTree == null) {
            PmoLog.e(TAG, "itemsTree is null.");
            return retTempPair;
        }
        if (config == null) {
            PmoLog.e(TAG, "config is null.");
            return retTempPair;
        }

        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                retTempPair = getDisplayItemsByListPosPortlate(mItemsTree, listPos);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // The row count is computed the same way as in getCount.
                int totalItemsCount = (mItemsTree.size() + 1) / 2; // 横は2リストで1行
                if (totalItemsCount < listPos) {
                    PmoLog.e(TAG, "listPos is invalid.");
                    break;
                }
                retTempPair = getDisplayItemsByListPosLandscape(mItemsTree, listPos);
                break;
            default:
                PmoLog.e(TAG, "updateItemSize() : config.orientation = "
                        + config.orientation);
                PmoLog.e(TAG, "updateItemSize() : not impl. set portraitMode!! ");
                // Unknown orientations fall back to portrait, with one group per row.
                retTempPair = getDisplayItemsByListPosPortlate(mItemsTree, listPos);
                break;
        }
        return retTempPair;
    }

    // 縦用の処理。指定ListPos位置のデータのみを返す。
    private Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>> getDisplayItemsByListPosPortlate(
            ArrayList<RecallPlaybackListItemDto> itemsTree, int listPos) {
        Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>> retTempPair = null;
        // In portrait the row index equals the group index, and an out-of-range row yields null.
        if (listPos < 0 || itemsTree.size() <= listPos) {
            PmoLog.e(TAG, "listPos is invalid.");
            return retTempPair;
        }
        ArrayList<RecallPlaybackListItemDto> leftTempTree = new ArrayList<RecallPlaybackListItemDto>();
        RecallPlaybackListItemDto addingDto = itemsTree.get(listPos);
        leftTempTree.add(addingDto);
        ArrayList<Integer> leftTempPosList = new ArrayList<Integer>();
        leftTempPosList.add(listPos);
        // Returns one group and its index as parallel single-element lists.
        retTempPair = new Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>>(leftTempTree,
                leftTempPosList);

        return retTempPair;
    }

    // 横用の処理。listPos*2の位置と、その次の位置の２つ分のデータを返す。
    private Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>> getDisplayItemsByListPosLandscape(
            ArrayList<RecallPlaybackListItemDto> itemsTree, int listPos) {
        Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>> retTempPair = null;
        if (listPos < 0 || itemsTree.size() < listPos) {
            PmoLog.e(TAG, "listPos is invalid.");
            return retTempPair;
        }

        ArrayList<RecallPlaybackListItemDto> leftTempTree = new ArrayList<RecallPlaybackListItemDto>();
        ArrayList<Integer> leftTempPosList = new ArrayList<Integer>();
        // Row r covers groups 2r and 2r+1; for example, row 2 shows groups 4 and 5.
        int tempIndex = listPos * 2;
        int itemsTreeCount = itemsTree.size();

        for (int i = 0; i < 2; i++) {
            int addingDtoPos = tempIndex + i;
            RecallPlaybackListItemDto addingDto = null;
            // A missing second group is passed as null with its index still listed, so both lists
            // always have two entries.
            if (itemsTreeCount <= addingDtoPos) {
                addingDto = null; // 範囲外はnull
            } else {
                addingDto = itemsTree.get(addingDtoPos);
            }
            leftTempTree.add(addingDto);
            leftTempPosList.add(addingDtoPos);
        }
        retTempPair = new Pair<ArrayList<RecallPlaybackListItemDto>, ArrayList<Integer>>(leftTempTree,
                leftTempPosList);

        return retTempPair;
    }

    private void clearAllData() {

        // Existing collections are cleared before being replaced, and then observers are told the
        // list is empty.
        if (mItemsTree != null) {
            mItemsTree.clear();
        }
        mItemsTree = new ArrayList<RecallPlaybackListItemDto>();

        if (mItemsMap != null) {
            mItemsMap.clear();
        }
        mItemsMap = new TreeMap<String, ContentDto>();

        notifyDataSetChanged();
    }

}
