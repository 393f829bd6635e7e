/*
 * Adapter for the album list screen that lays albums out one per row, or three per row in
 * landscape, and binds them through AlbumListItemHolder views. While binding, each holder calls
 * back into this adapter for album thumbnails and friend info. The adapter answers from its
 * top-item and user-info maps or with placeholder images, and sends requests through
 * AlbumListPmoWebConnect. The response callbacks fill those maps and call notifyDataSetChanged, so
 * getView runs again and the holders pick up the cached data. setBasicSize must get a positive
 * size before anything shows, and clearAllData resets the maps and request keys so everything is
 * fetched again.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoFriendInfo;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * アルバム一覧画面-アダプタのクラス
 */

public class AlbumListAdapter extends BaseAdapter implements AlbumListItemHolder.AlbumListItemHolderListener, AlbumListPmoWebConnect.AlbumListPmoWebConnectListenerForAdapter {

    private static final String TAG = "AlbumListAdapter";

    /**
     * Format strings for the keys kept in mRequestedSet; album "a1" gives "topItem_a1" and friend
     * "f1" gives "userInfo_f1", so album and friend IDs can share one set without colliding.
     */
    public static final String FORMAT_REQUESTED_KEY_SET_TOPITEM = "topItem_%s";
    public static final String FORMAT_REQUESTED_KEY_SET_USERINFO = "userInfo_%s";

    /**
     * Set as mId of a placeholder ContentDto stored in mAlbumTopItemMap while an album's top item
     * is being fetched; the thumbnail callback shows the loading image for it and onAlbumClicked
     * never hands it to the activity.
     */
    public static final String DUMMY_LOADING_ALBUM_TOP_INFO_ALBUM_ID = "id_dummy";

    private Context mContext;
    private LayoutInflater mInflater;

    // 画面に表示するAlbumのリスト
    private ArrayList<AlbumDto> mAlbums;

    // 画面に表示するアルバムの合計(アルバム総枚数)
    private int mTotalAlbumCount = -1;
    // 基準サイズ
    private int mBaseSize = 0;

    /**
     * Album IDs toggled by onSelectAlbum; since a second selection removes the ID, the list holds
     * no duplicates and keeps selection order.
     */
    private ArrayList<String> mSelectedAlbums;


    // ＤＬキャッシュ用;
    private AlbumListPmoWebConnect mWebConnect;
    /**
     * A key mapped to null means the friend's info has been requested but no response has been
     * stored yet.
     */
    private TreeMap<String, AlbumCacheDtoFriendInfo> mUserInfoMap; // ユーザ情報取得用のマップ(key:friendID, value: AlbumCacheDtoFriendInfo )
    /**
     * A key mapped to null means a response said the album has no top item, which makes the
     * thumbnail callback return the broken image.
     */
    private TreeMap<String, ContentDto> mAlbumTopItemMap;  // アルバムのTopItemキャッシュ用マップ(key:アルバムID, value:ContentDto)
    private HashSet<String> mRequestedSet;    // リクエスト済みAlbumIDのステートKey管理
    /**
     * Passed into every AvatarImageRequest; refreshAvatarDate and clearAllData replace it with the
     * current time so later avatar requests carry a new date.
     */
    private Date mRequestAvatarDate;        // SDKのアバター管理キー

    // ActivityのAlbum表示切替用のListener
    private AlbumListAdapterListenerForActivity mListenerForActivity;
    // ActivityのAlbum表示切替用のListener
    public interface AlbumListAdapterListenerForActivity {
        void onAlbumClicked(AlbumDto albumData, ContentDto topItemData);
    }

    // 自分のアルバムか、みんなのアルバムかの判定
    private boolean mUseFriendInfo = false;

    /**
     * コンストラクタ
     *
     * @param context 呼び出し元のコンテキスト
     * @param textViewResourceId リソースID(未使用)
     * @param albums 画面に表示する、アルバムの情報
     * @param totalAlbumCount 画面に表示するアルバムの合計
     * @param useFriendInfo  みんなのアルバムか
     */
    public AlbumListAdapter(Context context, int textViewResourceId, ArrayList<AlbumDto> albums, int totalAlbumCount,
                            AlbumListPmoWebConnect connect, boolean useFriendInfo,
                            AlbumListAdapterListenerForActivity listener) {
        mContext = context;
        // The caller's list is kept by reference, so addAlbumDatas and clearAllData change the
        // caller's list too; it must be non-null for addAlbumDatas and getItemByPosition.
        mAlbums = albums;
        this.mTotalAlbumCount = totalAlbumCount;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedAlbums = new ArrayList<String>();  // 選択済のアルバム
        // パラメータの初期化
        if (null != connect) {
            mWebConnect = connect;
        } else {
            // With no connection, mWebConnect stays null and both holder callbacks return null
            // instead of a result.
            PmoLog.e(TAG, "connect == null");
        }
        this.mUseFriendInfo = useFriendInfo;
        this.mUserInfoMap = new TreeMap<String, AlbumCacheDtoFriendInfo>(); // アバター情報取得用のマップ
        this.mAlbumTopItemMap = new TreeMap<String, ContentDto>();

        this.mRequestedSet = new HashSet<String>();                            // リクエスト済みAlbumIDのマップ
        this.mRequestAvatarDate = new Date(System.currentTimeMillis());     // SDKのアバター管理キーの管理
        this.mListenerForActivity = listener;
    }

    /**
     * リストに表示するアルバム総数
     */
    @Override
    public int getCount() {
        // No rows are reported until setBasicSize has stored a positive size, because holders are
        // sized from mBaseSize.
        if (0 >= mBaseSize) {
            PmoLog.d(TAG, "mBaseSize is invalid.");
            return 0;
        }
        if (null == mAlbums) {
            PmoLog.e(TAG, "null == mAlbums");
            return 0;
        }

        int count = mAlbums.size();
        if (0 >= count) {
            return 0;
        }

        Configuration config = mContext.getResources().getConfiguration();
        if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
            // In landscape, albums are grouped three to a row, so the row count rounds up: 7
            // albums give ((7 - 1) / 3) + 1 = 3 rows. Other orientations show one per row.
            count = ((count - 1) / 3) + 1;
        }

        return count;
    }

    /**
     * Rows are not backed by single items, so getItem and getItemId return fixed values; getView
     * finds the albums of a row through getDisplayItemByListPos.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * リストに表示する子要素を返す
     */
    @Override
    public View getView(int listPos, View convertView, ViewGroup parent) {

        AlbumListItemHolder holder;

        // A recycled view is reused only when its holder matches the current orientation and base
        // size; otherwise a new view and holder are inflated.
        if ( ! checkConvertViewCondition(convertView)) {
            // 新規生成
            Pair<AlbumListItemHolder, View> pairResult = AlbumListItemHolder.createNewHolder(mContext, mInflater, mBaseSize, mUseFriendInfo, parent, this);

            // On any failure to create a holder the incoming convertView, which may be null, is
            // returned unchanged and nothing is bound.
            if (null == pairResult) {
                PmoLog.e(TAG, "pairResult is null.");
                return convertView;
            }

            holder = pairResult.first;
            if (null == holder) {
                PmoLog.e(TAG, "holder is null.");
                return convertView;
            }

            convertView = pairResult.second;
            if (null == convertView) {
                PmoLog.e(TAG, "convertView is null.");
                return convertView;
            }

            // A new holder is sized from mBaseSize before being tagged, so
            // checkConvertViewCondition can later compare its base size with the current one.
            holder.updateItemSize(mBaseSize, mContext.getResources());

            convertView.setTag(holder);
        }
        else {
            // 使いまわし
            holder = (AlbumListItemHolder) convertView.getTag();
        }

        // The holder is cleared before every bind so a recycled row does not keep images or text
        // from the albums it showed before.
        if (null == holder) {
            PmoLog.e(TAG, "!!!! null == holder");
        }
        else {
            // クリア
            holder.clearHolder();

            // 表示するアルバム群を取得
            ArrayList<AlbumDto> alList = getDisplayItemByListPos(listPos);
            if ((null == alList) || (0 >= alList.size())) {
                PmoLog.e(TAG, "getView() : null == alData ");
            }
            else {
                // Holderを更新
                holder.updateItemHolder(alList, mContext);
            }
        }

        return convertView;
    }

    /**
     * ConvertViewが有効な場合、使いまわして、倍率の計算は行わない
     * @param convertView　使いまわしのパラメータ
     * @return 再利用可能か
     */
    private boolean checkConvertViewCondition(View convertView) {

        // Reuse needs three things: a holder in the tag, the same orientation as now, and the same
        // base size. For example, after rotating to landscape a portrait holder fails the
        // orientation check and a three-album row is inflated instead. When the context or its
        // resources are null, the orientation check is skipped.
        boolean ret = false;
        if (null != convertView) {
            AlbumListItemHolder holder = (AlbumListItemHolder) convertView.getTag();
            if (null != holder) {

                // 現在の画面の縦横表示がHolderの縦横表示と一致しているか
                if ((null != mContext) && (null != mContext.getResources())) {

                    Configuration config = mContext.getResources().getConfiguration();
                    // 0 is Configuration.ORIENTATION_UNDEFINED, used when no configuration is
                    // available.
                    int orientation = 0;
                    if (null != config) {
                        orientation = config.orientation;
                    }

                    if (holder.getHolderOrientation() != orientation) {
                        return ret;
                    }
                }
                // 基準サイズが今回のサイズと一致しているか
                if (mBaseSize == holder.getHolderBaseSize()) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Maps a list row to the albums it shows. In landscape, row 2 reads indices 6, 7 and 8, and
     * indices past the end are skipped, so the last row can hold one or two albums. A negative row
     * returns null.
     */
    private ArrayList<AlbumDto> getDisplayItemByListPos(int listPos) {

        if (0 > listPos) {
            PmoLog.e(TAG, "invalid listPos: " + listPos);
            return null;
        }

        ArrayList<AlbumDto> alList = new ArrayList<AlbumDto>();

        AlbumDto alData;
        int tempIndex;
        Configuration config = mContext.getResources().getConfiguration();
        switch (config.orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                // 横表示
                tempIndex = listPos * 3;
                for (int i = 0; i < 3; i++){
                    alData = getItemByPosition(tempIndex + i);
                    if (null != alData) {
                        alList.add(alData);
                    }
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // 縦表示
                alList.add(getItemByPosition(listPos));
                break;
            // Any orientation other than landscape or portrait is laid out like portrait, one
            // album per row.
            default:
                PmoLog.e(TAG, "config.orientation: " + config.orientation);
                alList.add(getItemByPosition(listPos));
                break;
        }

        return alList;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AlbumListItemHolderListener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * アルバムの画像を取得
     * @param albumId ダウンロードするアルバムID
     * @param itemSizeW 画像サイズW
     * @param itemSizeH 画像サイズH
     * @param frameSize フレームサイズ
     * @param shadowSize 影のサイズ
     * @return 画像とステート
     */
    @Override
    public AlbumListItemHolder.ResultAlbumListHolderRequest onFromHolderGetAlbumThumbBitmap(String albumId, Date modifiedDate,
                                                                        int itemSizeW, int itemSizeH,
                                                                        int frameSize, int shadowSize) {
        // The holder calls this when it needs an album thumbnail. With no map entry, it stores a
        // loading dummy, requests the album's top-item info and returns the loading image.
        // Otherwise the entry decides the image: null gives the broken image, an empty ID the
        // unknown image, the dummy the loading image, and a real item a thumbnail request whose
        // result comes from mWebConnect.
        AlbumListItemHolder.ResultAlbumListHolderRequest resultListHolder = null;

        if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId == empty");
            return resultListHolder;
        }

        if (null == mWebConnect) {
            PmoLog.e(TAG, "null == mWebConnect");
            return resultListHolder;
        }

        // The result object is created only after validation, so a null return means an empty
        // album ID or no connection.
        resultListHolder = AlbumListItemHolder.createGetAlbumThumbBitmapResult();

        if ( mAlbumTopItemMap.containsKey(albumId)) {

            ContentDto topItem = mAlbumTopItemMap.get(albumId);
            if (null == topItem) {
                // topItemないので、entryに対するbitmapがない
                resultListHolder.mBitmap =  mWebConnect.getRectBrokenImage(itemSizeW, itemSizeH);
            }
            else if ((null == topItem.mId) || (topItem.mId.isEmpty()) ) {
                // IDが無い場合は不明画像
                resultListHolder.mGotTrueImage = false;
                resultListHolder.mBitmap =  mWebConnect.getRectUnknownImage(itemSizeW, itemSizeH);
            }
            else if (DUMMY_LOADING_ALBUM_TOP_INFO_ALBUM_ID.equals(topItem.mId) ) {
                //　読込中
                resultListHolder.mGotTrueImage = false;
                resultListHolder.mBitmap =  mWebConnect.getRectLoadingImage(itemSizeW, itemSizeH);
            }
            else {
                // 画像を取得するリクエストを生成

                Object userData = null;
                RectThumbnailRequest req = new RectThumbnailRequest(topItem, itemSizeW, itemSizeH, userData);

                // request
                resultListHolder = mWebConnect.requestAlbumThumbnail(req, resultListHolder);
            }

            // albumtopitemInfoId で dictionaryを作るかチェックする仕組み
            String str = String.format(FORMAT_REQUESTED_KEY_SET_TOPITEM, albumId);
            if (!mRequestedSet.contains(str) ) {
                mRequestedSet.add(str);
                mWebConnect.requestAlbumPictureInfo(albumId);
            }
        }
        else {
            // albumid からtopitemにアクセスする方法はないので
            // 読込中のダミーを登録してTopItemInfoをリクエスト

            ContentDto tempDto = new ContentDto();
            tempDto.mId = DUMMY_LOADING_ALBUM_TOP_INFO_ALBUM_ID;
            mAlbumTopItemMap.put(albumId, tempDto);
            mWebConnect.requestAlbumPictureInfo(albumId);

            // dummy bitmap
            resultListHolder.mGotTrueImage = false;
            resultListHolder.mBitmap =  mWebConnect.getRectLoadingImage(itemSizeW, itemSizeH);
        }

        return resultListHolder;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AlbumListPmoWebConnectListenerForAdapter
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * アルバムの最上位の画像IDを取得できた
     * @param albumId アルバムID
     * @param topItemInfo 最上位の画像情報
     */
    @Override
    public void onResponseAlbumPictureInfo(String albumId, LibraryItem topItemInfo) {

        // Stores the top item delivered for an album and redraws. A null response does not
        // overwrite a real top item already stored; it is stored only when the album has no entry,
        // a null entry, or the loading dummy. For example, a refresh that returns null after a
        // real item keeps the real item.
        if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId == empty");
            return;
        }

        if (null == topItemInfo) {

            PmoLog.d(TAG, "topItemInfo == null");

            if (mAlbumTopItemMap.containsKey(albumId)) { // アルバムにtopItemがない場合は、何もしない
                ContentDto dto = mAlbumTopItemMap.get(albumId);
                if ((null != dto) && (!DUMMY_LOADING_ALBUM_TOP_INFO_ALBUM_ID.equals(dto.mId))) {
                    // 取得済みしかも null
                    return;
                }
            }
        }

        ContentDto dto = null;
        if (null != topItemInfo) {
            dto = new ContentDto(topItemInfo);
        }
        // A stored null marks the album as having no top item, so the thumbnail callback shows the
        // broken image and does not create a new loading dummy.
        mAlbumTopItemMap.put(albumId, dto);

        // データに変更があったことを通知する
        this.notifyDataSetChanged();
        return;
    }

    /**
     * アルバムのサムネイル画像を取得できた
     */
    @Override
    public void onResponseAlbumThumbnail() {
        // The thumbnail itself is cached by the connection, so a redraw is enough for the holder's
        // next request to get it.
        this.notifyDataSetChanged();
    }

    /**
     * ユーザ情報を取得するメソッド
     * @param albumId リクエストアルバムID(requestID)
     * @param friendId フレンドID
     * @param thumbSize アバターサイズ
     * @return ユーザ情報
     */
    @Override
    public AlbumListItemHolder.ResultAlbumListHolderRequest onFromHolderGetFriendInfo(String albumId, String friendId, int thumbSize) {
        // The holder calls this for an album's friend info and avatar. If the friend is not yet in
        // mUserInfoMap, a null entry is stored and info is requested; if it is, the stored value,
        // possibly still null, is returned and one refresh request is sent, guarded by
        // mRequestedSet. The avatar step then runs only for a positive thumbSize, even when
        // friendId is empty.
        AlbumListItemHolder.ResultAlbumListHolderRequest resultListHolder = AlbumListItemHolder.createGetAlbumThumbBitmapResult();

        if (null == mWebConnect) {
            PmoLog.e(TAG, "null == mWebConnect");
            return null;
        }

        if (TextUtils.isEmpty(friendId)) {
            PmoLog.e(TAG, "friendId == empty");
        }
        else {
            // ユーザ情報取得
            if (mUserInfoMap.containsKey(friendId)) {
                resultListHolder.mUserInfo =  mUserInfoMap.get(friendId);
                String str = String.format(FORMAT_REQUESTED_KEY_SET_USERINFO, friendId);
                if ( ! mRequestedSet.contains(str) ) {
                    mRequestedSet.add(str);
                    mWebConnect.requestFriendUserInfo(albumId, friendId);
                }
            }
            else {
                // 無い場合はnullで生成
                mUserInfoMap.put(friendId, null);
                mWebConnect.requestFriendUserInfo(albumId, friendId);
            }
        }
        // アバターサイズが有効なら処理する
        if (thumbSize > 0) {
            AvatarImageResult result = null;
            AvatarImageRequest reqAvator = new AvatarImageRequest(friendId, thumbSize, mRequestAvatarDate, true, null);

            // The avatar cache is read first. SUCCEEDED marks the image as real. FAILED, LOADING
            // and PENDING keep whatever bitmap the result carries without marking it real.
            // NOT_CACHED starts a download, and the download's outcome comes back through
            // onResponseUserAvator.
            result =  mWebConnect.getCachedAvatarImage(reqAvator);
            if (null == result) {
                PmoLog.e(TAG, "result == null");
                resultListHolder.mGotTrueImage = false;
                resultListHolder.mBitmap =  mWebConnect.getSquareBrokenImage(thumbSize);
            }
            else {
                resultListHolder.mBitmap = result.avatar;

                switch (result.result){
                    case SUCCEEDED:
                        resultListHolder.mGotTrueImage = true;
                        break;
                    case FAILED:
                    case LOADING:
                    case PENDING:
                        break;
                    case NOT_CACHED:
                        // 本物を取得
                        mWebConnect.requestFriendUserAvator(reqAvator, albumId, friendId);
                        break;
                    default:
                        PmoLog.e(TAG, "unsupported result: " + result.result);
                        break;
                }
            }
        }

        return resultListHolder;
    }

    /**
     * アバター情報を取得できたかどうか
     * @param userData アルバムIDとユーザデータ
     */
    @Override
    public void onResponseUserInfo(AlbumListPmoWebConnect.UserDataFriendAlbumInfo userData) {

        if (null == userData) {
            PmoLog.e(TAG, "userData == null");
            return;
        }

        // A response for an album that is no longer in the list, for example after clearAllData,
        // is dropped without storing the user info.
        AlbumDto alData = getDataByAlbumId(userData.mAlbumId);
        if (null == alData) {
            PmoLog.e(TAG, "alData == null");
            return;
        }

        if (null == userData.mUserInfo) {
            PmoLog.e(TAG, "userData.mUserInfo == null");
            return;
        }

        AlbumCacheDtoFriendInfo cacheDtoFriendInfo = new AlbumCacheDtoFriendInfo(userData.mUserInfo);
        // The map key is the user ID from the response, not the friend ID that was requested, so
        // lookups in onFromHolderGetFriendInfo hit only when the two are equal.
        mUserInfoMap.put(userData.mUserInfo.mUserId, cacheDtoFriendInfo);

        this.notifyDataSetChanged();
    }

    /**
     * アバターイメージを取得できたかどうか
     * @param bSuccess 取得できたかどうか
     */
    @Override
    public void onResponseUserAvator(boolean bSuccess) {
        // A failed avatar download does not trigger a redraw, so the holder keeps its current
        // bitmap until the next bind.
        if (bSuccess) {
            this.notifyDataSetChanged();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // アルバムクリックリスナ
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // アルバムがクリックされた後の処理
    @Override
    public void onAlbumClicked(String clickedAlbumId) {

        // Passes the clicked album and its top item to the activity. The top item is looked up by
        // the album's ID, and the loading dummy is replaced by null, compared case-insensitively.
        // The listener passed to the constructor is called without a null check.
        AlbumDto albumdto = getDataByAlbumId(clickedAlbumId);
        if (null == albumdto) {
            PmoLog.e(TAG, "albumdto == null");
            return;
        }

        ContentDto topItemDto = null;
        if ( ! TextUtils.isEmpty(albumdto.mId)) {
            if (null != mAlbumTopItemMap) {
                topItemDto = mAlbumTopItemMap.get(albumdto.mId);
            }
            // 読込中のダミーは渡さない
            if ((null != topItemDto) && ( ! TextUtils.isEmpty(topItemDto.mId)) && (0 == topItemDto.mId.compareToIgnoreCase(DUMMY_LOADING_ALBUM_TOP_INFO_ALBUM_ID) )) {
                topItemDto = null;
            }
        }
        mListenerForActivity.onAlbumClicked(albumdto, topItemDto);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity側から呼ばれるメソッドなど
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 画面に表示するアルバム情報追加
    public void addAlbumDatas(ArrayList<AlbumDto> albumsData, int totalAlbumCount) {
        // Appends albums whose ID is not already listed, comparing IDs by a linear scan of the
        // current list. totalAlbumCount is lowered by one for each null or ID-less entry; a total
        // of 10 with one such entry stores 9. Duplicates do not lower the total. No redraw is
        // triggered here, so the caller must call notifyDataSetChanged.
        if (null == albumsData) {
            PmoLog.e(TAG, "albumdata == null");
            return;
        }

        for (AlbumDto addingDto : albumsData) {
            if ((null == addingDto) || (TextUtils.isEmpty(addingDto.mId))) {
                PmoLog.e(TAG, "invalid addingDto");
                totalAlbumCount -- ;
                continue;
            }

            boolean find = false;

            for (AlbumDto addedDto : mAlbums) {
                if ((null == addedDto) || (TextUtils.isEmpty(addedDto.mId))) {
                    PmoLog.e(TAG, "invalid addedDto");
                    continue;
                }

                if (addingDto.mId.equals(addedDto.mId)) {
                    find = true;
                    break;
                }
            }

            if ( ! find) {
                mAlbums.add(addingDto);
            }
        }

        this.mTotalAlbumCount = totalAlbumCount;
    }

    // 画面に表示しているアルバム情報の取得
    public ArrayList<AlbumDto> getAlbumDatas() {
        // Returns the adapter's own list, so changes made through it affect what the adapter
        // shows.
        return this.mAlbums;
    }

    // アルバムアダプタに保持しているAlbumの数を返すメソッド
    public int getAlbumDataCount(){
        return (null == mAlbums) ? 0 : mAlbums.size() ;
    }

    // 基準サイズ(アダプタ)の設定
    public void setBasicSize(int size) {
        // A non-positive size is ignored and the previous size stays, so getCount keeps returning
        // 0 if no valid size was ever set.
        if (size <= 0) {
            PmoLog.e(TAG, "invalid size: " + size);
            return;
        }
        this.mBaseSize = size;
    }

    // 基準サイズ(アダプタ)の取得
    public int getBasicSize(){
        return this.mBaseSize;
    }

    /**
     * アルバムIDからListの位置を取得
     */
    public int getPositionByAlbumId(String albumId) {
        // Returns the index in the album list, not the list row: in landscape the row is this
        // index divided by 3. Returns -1 for an empty ID, an empty list or an ID that is not
        // found.
        if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId == empty");
            return -1;
        }

        if (null == mAlbums) {
            return -1;
        }
        else if (mAlbums.isEmpty()) {
            return -1;
        }

        int ret = 0;
        Iterator<AlbumDto> iter = mAlbums.iterator();
        AlbumDto album = null;
        while (iter.hasNext()) {
            album = iter.next();
            if ((null != album) && (albumId.equals(album.mId)) ) {
                return ret;
            }
            ret++;
        }
        // 見つからなかった
        return -1;
    }

    /**
     * アルバムIDからDtoを返すメソッド
     * @param albumId アルバムID
     * @return albumId がnullの時　null
     */
    public AlbumDto getDataByAlbumId(String albumId) {

        AlbumDto dto = null;
        if (null == mAlbums) {
            PmoLog.e(TAG, "mAlbums == null");
        }
        else {
            // Albumの位置取得
            int pos = getPositionByAlbumId(albumId);

            // getPositionByAlbumId returns -1 when the ID is missing, so any negative position
            // here means the album is not in the list.
            if ((0 > pos) || (pos >= mAlbums.size())) {
                PmoLog.e(TAG, "invalid pos: " + pos);
            } else {
                dto = getItemByPosition(pos);
            }
        }
        return dto;
    }

    /**
     * リストの位置からDtoを返すメソッド
     */
    public AlbumDto getItemByPosition(int position) {
        AlbumDto dto = null;
        // Out-of-range positions return null, which getDisplayItemByListPos relies on to skip
        // missing slots in a landscape row.
        if ((0 <= position) && (mAlbums.size() > position)) {
            dto = mAlbums.get(position);
        } else {
            PmoLog.e(TAG, "position < 0 || mAlbums.size() <= position");
        }
        return dto;
    }

    /**
     * 選択したアルバムIDのリストを取得
     */
    public ArrayList<String> getSelectedAlbums() {
        // Returns the live selection list, so clearSelectedAlbums and onSelectAlbum change what
        // callers hold.
        return mSelectedAlbums;
    }

    /**
     * -1 after construction with -1 or after clearAllData.
     */
    public int getTotalAlbumCount() {
        return mTotalAlbumCount;
    }

    /**
     * アルバム選択時の処理
     *
     * @param clickedAlbumId 選択されたアルバムID
     * @return 選択した場合1、選択を解除した場合-1、IDが空の場合0
     */
    public int onSelectAlbum(String clickedAlbumId) {
        if (TextUtils.isEmpty(clickedAlbumId)) {
            PmoLog.e(TAG, "albumId == empty");
            return 0;
        }

        // The redraw after toggling lets rows show the new selection state; the return value tells
        // the caller which way the toggle went.
        int ret = 0;
        if (mSelectedAlbums.contains(clickedAlbumId)) {
            mSelectedAlbums.remove(clickedAlbumId);
            ret = -1;
        } else {
            mSelectedAlbums.add(clickedAlbumId);
            ret = 1;
        }

        this.notifyDataSetChanged();

        return ret;
    }

    /**
     * Clears selections without a separate redraw, then empties the albums, both caches and the
     * request keys so every top item and friend info is fetched again. It also gives avatar
     * requests a new date, resets the total to -1 and redraws once.
     */
    public void clearAllData() {
        clearSelectedAlbums(false);

        if (null != mAlbums) {
            mAlbums.clear();
        }
        if (null != mUserInfoMap) {
            mUserInfoMap.clear();
        }
        if (null != mAlbumTopItemMap) {
            mAlbumTopItemMap.clear();
        }
        if (null != mRequestedSet) {
            mRequestedSet.clear();
        }
        if (null != mRequestAvatarDate) {
            mRequestAvatarDate = new Date(System.currentTimeMillis());
        }
        mTotalAlbumCount = -1;

        this.notifyDataSetChanged();
    }

    /**
     * Pass false when another redraw follows anyway, as clearAllData does.
     */
    public void clearSelectedAlbums(boolean bRefresh) {
        mSelectedAlbums.clear();
        if (bRefresh) {
            this.notifyDataSetChanged();
        }
    }

    /*
     アルバムのTopItemキャッシュ呼び出し側のメソッド
    */
    public void setAlbumTopItemInfoMap(TreeMap<String, ContentDto> albumInfoMap) {
        // Merges a cached top-item map into the current one, with incoming entries replacing ones
        // under the same album ID, then redraws. A null or empty map is ignored and does not
        // redraw.
        if ((null == albumInfoMap) || (albumInfoMap.isEmpty())) {
            PmoLog.e(TAG, "albumInfoMap is invalid.");
            return;
        }

        if ((null != mAlbumTopItemMap)) {
            mAlbumTopItemMap.putAll(albumInfoMap);
        } else {
            mAlbumTopItemMap = albumInfoMap;
        }

        this.notifyDataSetChanged();
    }

    /**
     * Returns the live map, which can contain loading dummies and null entries as well as real top
     * items.
     */
    public TreeMap<String, ContentDto> getAlbumTopItemInfoMap() {
        return mAlbumTopItemMap;
    }

    /**
     * アバター情報キャッシュ用のメソッド アルバムユーザIDのキャッシュ情報
     */
    public void setFriendUserInfoMap(TreeMap<String, AlbumCacheDtoFriendInfo> userInfoMap) {

        // Merges cached friend info into the current map, replacing entries with the same friend
        // ID, then redraws. A null or empty map is ignored.
        if ((null == userInfoMap) || (userInfoMap.isEmpty())) {
            PmoLog.i(TAG, "userInfoMap is invalid.");
            return;
        }

        if ((null != mUserInfoMap)) {
            mUserInfoMap.putAll(userInfoMap);
        } else {
            mUserInfoMap = userInfoMap;
        }

        this.notifyDataSetChanged();
    }

    /**
     * Returns the live map, in which a null value means the info was requested but not yet
     * received.
     */
    public TreeMap<String, AlbumCacheDtoFriendInfo> getFriendUserInfoMap(){
        return mUserInfoMap;
    }


    /**
     * アバター情報 DLキャッシュ管理キー更新
     */
    public void refreshAvatarDate() {
        // Only avatar requests made after this call use the new date; the maps and request keys
        // are left as they are.
        this.mRequestAvatarDate = new Date(System.currentTimeMillis());
    }
}
