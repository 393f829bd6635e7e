/*
 * Builds and fills the row views of an album list: one album per row in portrait, and up to three
 * album boxes side by side per row in landscape. createNewHolder inflates the layout for the
 * current orientation, caches the child views in a new holder, and returns the holder together
 * with the row view. updateItemSize then sizes images and boxes as percentages of a
 * caller-supplied base width, and updateItemHolder binds AlbumDto data into them. Thumbnails,
 * avatars and names are fetched synchronously through the listener, and taps report the album id
 * stored as a view tag. Binding requests thumbnails at the sizes held in the layout params, so
 * updateItemSize normally runs before updateItemHolder.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoFriendInfo;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Date;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Instances come only from createNewHolder, because the constructor is private. A portrait holder
 * fills the single-view fields and leaves the box list empty. A landscape holder fills only the
 * box list and leaves those fields null.
 */
public class AlbumListItemHolder {
    /**
     * Number of album boxes in one landscape row. createNewHolderLandscape inflates this many
     * boxes, and updateItemHolder fills this many slots, hiding any slot without an album.
     */
    public static final int  LANDSCAPE_ALBUMLIST_COUNT = 3;
    private static final String TAG = "AlbumListItemHolder";
    /**
     * Resource id used as the key for View.setTag(int, Object), so the album id travels on the
     * touch view and is read back in its click listener.
     */
    private static final int TAG_ALBUM_ID = R.id.tag_album_list_album_id;


    /**
     * Percentage of a landscape box's padded height that the gradation overlay image is given.
     */
    private static final int SIZE_ASPECT_RATIO = 65;

    /**
     * Percentages of the base size, computed with integer division. A base of 1000 gives a 300 px
     * box width and 10 px paddings. A base under 100 truncates the 1 percent paddings to 0 px.
     */
    private static final int SIZE_PERCENT_ALBUM_BOX_WIDTH = 30;
    private static final int SIZE_PERCENT_ALBUM_BOX_TOP_PADDING = 1;
    private static final int SIZE_PERCENT_ALBUM_BOX_BOTTOM_PADDING = 1;
    private static final int SIZE_PERCENT_ALBUM_BOX_SIDE_PADDING = 1;
    /**
     * Top image height as a percentage: of the base width in portrait, and of the box width in
     * landscape.
     */
    private static final int SIZE_PERCENT_TOP_IMG_HEIGHT = 52;
    /**
     * Left and right padding of the whole landscape row, applied once in createNewHolderLandscape.
     */
    private static final int SIZE_PERCENT_ALBUM_LINE_SIDE_PADDING = 2;

    /**
     * View ids inside a landscape box, in the order top image, gradation, avatar. clearHolder
     * reads them by index 0 to 2.
     */
    private static final int VIEW_ID_LANDSCAPE[] = {
            R.id.albumList_item_topImg_land,
            R.id.albumList_item_topImg_gradation_land,
            R.id.albumList_item_shared_info_avator_land,
    };

    /**
     * Portrait counterparts of VIEW_ID_LANDSCAPE, in the same index order.
     */
    private static final int VIEW_ID_PORTRAIT[] = {
            R.id.albumList_item_topImg,
            R.id.albumList_item_topImg_gradation,
            R.id.albumList_item_shared_info_avator,
    };

    /* リスナーインターフェース */
    public interface AlbumListItemHolderListener {
        /**
         * Called synchronously while binding. The holder passes the target image size as the
         * sample size and 0 for both frame sizes, then shows whatever bitmap the result carries.
         */
        ResultAlbumListHolderRequest onFromHolderGetAlbumThumbBitmap(String mId, Date BEModifiedDate, int sampleWidth, int sampleHeight, int frameWidth, int frameHeight);
        /**
         * sampleSize is the avatar width dimension in pixels. The returned bitmap is shown only
         * when mGotTrueImage is set; otherwise a placeholder avatar is used.
         */
        ResultAlbumListHolderRequest onFromHolderGetFriendInfo(String mId, String mOwnerId, int sampleSize);
        /**
         * Receives the album id read from the tapped touch view's tag.
         */
        void onAlbumClicked(String mId);
    }

    /* リスナー */
    AlbumListItemHolderListener mListener = null;

    /**
     * Reply object that the listener fills. Its private constructor means implementations obtain
     * instances through createGetAlbumThumbBitmapResult.
     */
    public static class ResultAlbumListHolderRequest {
        /**
         * Consulted only for avatars; thumbnails are shown whatever this flag says.
         */
        public boolean mGotTrueImage = false;
        public Bitmap mBitmap = null;
        /**
         * When null, the friend name and date views are left unchanged.
         */
        public AlbumCacheDtoFriendInfo mUserInfo = null;

        private ResultAlbumListHolderRequest(){};

    }

    /**
     * Returns an empty result with mGotTrueImage false and both references null, for the listener
     * to fill.
     */
    public static ResultAlbumListHolderRequest createGetAlbumThumbBitmapResult(){
        return new ResultAlbumListHolderRequest();
    }

    /**
     * Base width in pixels, set at creation and replaced by each positive updateItemSize call.
     */
    private int mBaseSize = 0;
    /**
     * Orientation the layout was inflated for. Any orientation other than landscape is recorded as
     * portrait.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Portrait cover view that takes taps. It is sized like the top image, so the whole thumbnail
     * area reaches its click listener.
     */
    private View mIvTouchImg;
    private ImageView mIvTopImg = null;
    private ImageView mIvTopImgGradation = null;
    private RelativeLayout mLayoutSharedInfoBase = null;
    private ImageView mIvSharedAvator = null;
    private TextView mTvSharedName = null;
    private TextView mTvSharedDate = null;
    private TextView mTvAlbumTitle = null;
    private TextView mTvCountAllItem = null;
    private TextView mTvCountShare = null;
    /**
     * Landscape boxes in left-to-right order, since left margins accumulate in list order. The
     * list stays empty for portrait holders.
     */
    private ArrayList<RelativeLayout> mLandscapeAlbumBoxList = new ArrayList<RelativeLayout>();

    /**
     * clearHolder replaces this with one of the static id arrays, chosen by mOrientation.
     */
    int[] mViewID = new int[LANDSCAPE_ALBUMLIST_COUNT]; // ＋- Landscape / Portrait用



    private AlbumListItemHolder() {
        // do nothing
    }

    /**
     * Reads the orientation from the context's current configuration; undefined or square
     * orientations fall back to the portrait layout. bShowFriendinfo is applied once here as the
     * shared-info area's visibility. The bind methods later test that visibility rather than take
     * the flag again.
     */
    public static Pair<AlbumListItemHolder, View> createNewHolder(Context context, LayoutInflater inflater, int baseSize, boolean bShowFriendinfo, ViewGroup parent, AlbumListItemHolderListener listener) {
        AlbumListItemHolder holder = new AlbumListItemHolder();
        Pair<AlbumListItemHolder, View> holderAndView = null;

        // Without a context or inflater no view can be made, so the caller gets null instead of a
        // pair.
        if (context == null || inflater == null) {
            // 引数が不正な場合
            PmoLog.e(TAG, "context or inflater is null.");
        }
        else {
            Configuration config = context.getResources().getConfiguration();
            View inflateView = null;

            switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // 横モード
                inflateView = inflater.inflate(R.layout.album_list_item_landscape_oneitem, parent, false);
                // The one-item landscape layout serves as the row container, and the three real
                // boxes are inflated again and added inside it.
                createNewHolderLandscape(inflater, inflateView, holder, baseSize, bShowFriendinfo, parent);
                holder.mOrientation = Configuration.ORIENTATION_LANDSCAPE;
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                // 縦モード
                inflateView = inflater.inflate(R.layout.album_list_item, parent, false);
                createNewHolderPortrait(inflateView, holder, bShowFriendinfo);
                holder.mOrientation = Configuration.ORIENTATION_PORTRAIT;
                break;

            default:
                PmoLog.e(TAG, "config.orientation = " + config.orientation);
                PmoLog.e(TAG, "not impl. set portraitMode!! ");
                inflateView = inflater.inflate(R.layout.album_list_item, parent, false);
                createNewHolderPortrait(inflateView, holder, bShowFriendinfo);
                holder.mOrientation = Configuration.ORIENTATION_PORTRAIT;
                break;
            }
            // The listener and base size are stored on every orientation branch.
            holder.mListener = listener;
            holder.mBaseSize = baseSize;
            holderAndView = new Pair<AlbumListItemHolder, View>(holder, inflateView);
        }
        return holderAndView;
    }

    /**
     * Caches the portrait child views. The shared-info visibility set here is what
     * updateHolderInfoPortrait checks before requesting friend info.
     */
    private static void createNewHolderPortrait(View view, AlbumListItemHolder holder, boolean bShowFriendInfo) {

        holder.mIvTopImg = (ImageView) view.findViewById(R.id.albumList_item_topImg);
        holder.mIvTopImgGradation = (ImageView) view.findViewById(R.id.albumList_item_topImg_gradation);

        holder.mIvTouchImg = (View) view.findViewById(R.id.albumList_item_cover);

        holder.mLayoutSharedInfoBase = (RelativeLayout) view.findViewById(R.id.albumList_item_shared_info_base);
        holder.mIvSharedAvator = (ImageView) view.findViewById(R.id.albumList_item_shared_info_avator);
        holder.mTvSharedName = (TextView) view.findViewById(R.id.albumList_item_shared_info_friend_name);
        holder.mTvSharedDate = (TextView) view.findViewById(R.id.albumList_item_shared_info_date);

        if(bShowFriendInfo) {
            holder.mLayoutSharedInfoBase.setVisibility(View.VISIBLE);
        } else {
            holder.mLayoutSharedInfoBase.setVisibility(View.GONE);
        }

        holder.mTvAlbumTitle = (TextView) view.findViewById(R.id.albumList_item_albumName_port);
        holder.mTvCountAllItem = (TextView) view.findViewById(R.id.albumList_item_count_allItem_port);
        holder.mTvCountShare = (TextView) view.findViewById(R.id.albumList_item_count_share_port);
    }

    /**
     * Adds each inflated box to the row view, which must be a RelativeLayout so left margins can
     * place the boxes side by side. If it is not, the method logs and returns during the first
     * pass. The box list is then left empty and no row padding is set.
     */
    private static void createNewHolderLandscape(LayoutInflater inflater, View view, AlbumListItemHolder holder, int baseSize, boolean bShowFriendInfo, ViewGroup parent) {
        for (int albumId = 0; albumId < LANDSCAPE_ALBUMLIST_COUNT; albumId++) {  // LANDスケープモード
            RelativeLayout albumBox = (RelativeLayout) inflater.inflate(R.layout.album_list_item_landscape_oneitem, parent, false);
            RelativeLayout SharedInfoLayout = (RelativeLayout) albumBox.findViewById(R.id.albumList_item_shared_info_base_land);

            if (!(view instanceof RelativeLayout)) {
                PmoLog.e(TAG, "view is invalid ");
                return;
            }
            RelativeLayout baseLayout = (RelativeLayout) view;
            baseLayout.addView(albumBox);
            baseLayout.setFocusable(true);

            if (bShowFriendInfo) {
                SharedInfoLayout.setVisibility(View.VISIBLE);
            } else {
                SharedInfoLayout.setVisibility(View.GONE);
            }
            holder.mLandscapeAlbumBoxList.add(albumBox);
        }
        // With base 1000 the row gets 20 px on each side. Together with three 320 px boxes from
        // changeItemSizeLandscape, that fills exactly 1000 px.
        int lineSidePadding = baseSize * SIZE_PERCENT_ALBUM_LINE_SIDE_PADDING / 100;
        view.setPadding(lineSidePadding, 0, lineSidePadding, 0);
    }

    public int getHolderBaseSize() {
        return mBaseSize;
    }
    public int getHolderOrientation() {
        return mOrientation;
    }

    /**
     * Drops image drawables so the image views stop holding earlier bitmaps. Null checks skip the
     * portrait fields, which are absent in a landscape holder.
     */
    public void clearHolder() {
        if (mIvTopImg != null) {
            mIvTopImg.setImageDrawable(null);
        }

        if (mIvTopImgGradation != null) {
            mIvTopImgGradation.setImageDrawable(null);
        }

        if (mIvSharedAvator != null) {
            mIvSharedAvator.setImageDrawable(null);
        }

        if (mLandscapeAlbumBoxList != null) {
            // The box list is filled only for landscape holders, so the loop below runs only with
            // the landscape ids.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                mViewID = VIEW_ID_PORTRAIT;
            } else {
                mViewID = VIEW_ID_LANDSCAPE;
            }

            for (int ii = 0; ii < mLandscapeAlbumBoxList.size(); ii++) {
                RelativeLayout box = mLandscapeAlbumBoxList.get(ii);

                ImageView topImg = (ImageView) box.findViewById(mViewID[0]);
                topImg.setImageDrawable(null);

                ImageView gradationImg = (ImageView) box.findViewById(mViewID[1]);
                gradationImg.setImageDrawable(null);

                ImageView avatarImg = (ImageView) box.findViewById(mViewID[2]);
                avatarImg.setImageDrawable(null);
            }
        }
    }

    /* config変更時 */
    public void updateItemSize(int baseSize, Resources res) {
        // Non-positive sizes are rejected so that no layout param gets a zero or negative size;
        // mBaseSize then keeps its old value. The branch follows the orientation in res, not
        // mOrientation.
        if (baseSize <= 0) {
            PmoLog.e(TAG, "updateItemSize() : baseSize is invalid.");
        } else {
            mBaseSize = baseSize;
            Configuration config = res.getConfiguration();
            switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                changeItemSizeLandscape(baseSize, res);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                changeItemSizePortrait(baseSize, res);
                break;

            default:
                PmoLog.e(TAG, "updateItemSize() : config.orientation = " + config.orientation);
                PmoLog.e(TAG, "updateItemSize() : not impl. set portraitMode!! ");
                changeItemSizePortrait(baseSize, res);
                break;
            }
        }
    }

    /* アイテムの横幅サイズ変更(縦モード用) */
    private void changeItemSizePortrait(int BASE_SIZE, Resources res) {
        // Configration縦時の処理

        int topImgH = BASE_SIZE * SIZE_PERCENT_TOP_IMG_HEIGHT / 100;

        // The portrait top image takes the full base width and 52 percent of it as height; base
        // 1000 gives 1000 x 520 px. The touch cover gets the same size, so taps anywhere on the
        // thumbnail reach it.
        FrameLayout.LayoutParams lpTopImg = (FrameLayout.LayoutParams) mIvTopImg.getLayoutParams();
        lpTopImg.width = BASE_SIZE;
        lpTopImg.height = topImgH;
        mIvTopImg.setLayoutParams(lpTopImg);

        FrameLayout.LayoutParams lpTouchImg = (FrameLayout.LayoutParams) mIvTouchImg.getLayoutParams();
        lpTouchImg.width = BASE_SIZE;
        lpTouchImg.height = topImgH;
        mIvTouchImg.setLayoutParams(lpTouchImg);

        // The members icon is scaled to a square the size of the share-count text.
        // setCompoundDrawables draws with the drawable's own bounds, so those bounds must be set
        // first.
        int shareCountSize = res.getDimensionPixelSize(R.dimen.albumList_item_textSize_count_share);

        Drawable dAvator = res.getDrawable(R.drawable.img_icon_members_dark);
        dAvator.setBounds(0, 0, shareCountSize, shareCountSize);
        mTvCountShare.setCompoundDrawables(dAvator, null, null, null);
    }

    /* アイテムの横幅サイズ変更(横モード用) */
    private void changeItemSizeLandscape(int BASE_SIZE, Resources res) {
        // Configration横時の処理
        // 共通項目
        int sumWidth = 0;
        // Worked example with base 1000: 10 px padding on every side, and a 300 x 156 px image (52
        // percent of 300). Each box is therefore 320 x 176 px with padding.
        int sidePadding = BASE_SIZE * SIZE_PERCENT_ALBUM_BOX_SIDE_PADDING / 100;
        int topPadding = BASE_SIZE * SIZE_PERCENT_ALBUM_BOX_TOP_PADDING / 100;
        int bottomPadding = BASE_SIZE * SIZE_PERCENT_ALBUM_BOX_BOTTOM_PADDING / 100;
        int albumBoxW = BASE_SIZE * SIZE_PERCENT_ALBUM_BOX_WIDTH / 100;
        int albumBoxH = albumBoxW * SIZE_PERCENT_TOP_IMG_HEIGHT / 100;

        // sumWidth places the boxes left to right, giving left margins of 0, 320 and 640 for base
        // 1000. Hidden boxes still add their width, so visible boxes keep their column positions.
        for (RelativeLayout box : mLandscapeAlbumBoxList) {
            // 横幅の設定はローカル変数を使えば問題ない
            RelativeLayout.LayoutParams lpBox = (RelativeLayout.LayoutParams) box.getLayoutParams();
            box.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
            lpBox.width = sidePadding * 2 + albumBoxW; // 両脇のパディング分を追加
            lpBox.height = albumBoxH + topPadding + bottomPadding; // 上下のパディング分+を追加
            lpBox.leftMargin = sumWidth;

            // The other margins are zeroed so that only leftMargin positions the box inside the
            // row.
            lpBox.topMargin = 0;
            lpBox.rightMargin = 0;
            lpBox.bottomMargin = 0;
            box.setLayoutParams(lpBox);

            sumWidth += lpBox.width;

            // 画像のサイズ設定
            ImageView topImg = (ImageView) box.findViewById(R.id.albumList_item_topImg_land);
            // The top image and the touch cover both take the unpadded box size, so the cover
            // spans the whole thumbnail.
            FrameLayout.LayoutParams lpTopImg = (FrameLayout.LayoutParams) topImg.getLayoutParams();
            lpTopImg.width = albumBoxW;
            lpTopImg.height = albumBoxH;
            topImg.setLayoutParams(lpTopImg);

            // 全画像のタッチイメージ設定
            View touchView = box.findViewById(R.id.albumList_item_cover_land);
            FrameLayout.LayoutParams lpTouchView = (FrameLayout.LayoutParams) touchView.getLayoutParams();
            lpTouchView.width = albumBoxW;
            lpTouchView.height = albumBoxH;
            touchView.setLayoutParams(lpTouchView);
            // 表示のレイアウトだけを設定する

            if (box.getVisibility() == View.VISIBLE) {
                // グラデーション用画像
                ImageView ivTopImgGradation = (ImageView) box.findViewById(R.id.albumList_item_topImg_gradation_land);
                // Only visible boxes get their gradation resized, so a box hidden at this moment
                // keeps its previous gradation size.
                FrameLayout.LayoutParams lpTopImgGrad = (FrameLayout.LayoutParams) ivTopImgGradation.getLayoutParams();
                lpTopImgGrad.width = albumBoxW;

                // Gradation height is 65 percent of the box's padded height; with base 1000 that
                // is 176 * 65 / 100 = 114 px.
                lpTopImgGrad.height = lpBox.height * SIZE_ASPECT_RATIO / 100;

                ivTopImgGradation.setLayoutParams(lpTopImgGrad);

            } else {
                // do nothing
            }
            // Same square icon sizing as the portrait share count, repeated for each box.
            TextView shareCount = (TextView) box.findViewById(R.id.albumList_item_landscape_count_share_land);
            int shareCountSize = res.getDimensionPixelSize(R.dimen.albumList_item_textSize_count_share);
            Drawable dAvator = res.getDrawable(R.drawable.img_icon_members_dark);
            dAvator.setBounds(0, 0, shareCountSize, shareCountSize);
            shareCount.setCompoundDrawables(dAvator, null, null, null);
        }
    }

    /**
     * alList holds the albums for one row: up to three in landscape, exactly one in portrait. A
     * null or empty list only logs, and the views keep their earlier contents.
     */
    public void updateItemHolder(ArrayList<AlbumDto> alList, Context context) {
        if (alList != null && alList.size() > 0) {
            Configuration config = context.getResources().getConfiguration();

            switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                int alListCount = alList.size();

                // Slots past the end of alList get a null album, which hides that box. With two
                // albums, for example, the third box is set to GONE.
                for (int ii = 0; ii < LANDSCAPE_ALBUMLIST_COUNT; ii++) {
                    AlbumDto alData = null;
                    if (ii < alListCount) {
                        alData = alList.get(ii);
                    }

                    // Only logs when there are fewer inflated boxes than slots.
                    if (mLandscapeAlbumBoxList.size() <= ii) {
                        PmoLog.e(TAG, "mLandscapeAlbumBoxList.size()\u3000is invalid");
                    }

                    updateHolderInfoLandscape(alData, mLandscapeAlbumBoxList.get(ii), context);
                }
            }
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                // A portrait row shows one album, so any other list size is logged and the row is
                // left unbound.
                if(1 == alList.size()) {
                    updateHolderInfoPortrait(alList.get(0), context);
                } else {
                    PmoLog.e(TAG, "alList is invalid ");
                }
                break;

            default:
                PmoLog.e(TAG, "updateItemSize() : config.orientation = " + config.orientation);
                PmoLog.e(TAG, "updateItemSize() : not impl. set portraitMode!! ");

                // Unknown orientations bind the first album into the portrait views, matching the
                // portrait fallback used at creation.
                updateHolderInfoPortrait(alList.get(0), context);
                break;
            }

        } else {
            PmoLog.e(TAG, "getAlbumThumbImage() : alData is null.");
        }
    }

    /**
     * Only logs if the album is null, its id is null or empty, or the touch view was not found.
     */
    private void updateHolderInfoPortrait(AlbumDto alData, Context context) {
        if(alData == null) {
            PmoLog.e(TAG, "alData is invalid.");
        } else {
            String albumId = alData.mId;
            if (albumId == null || albumId.equals("")) {
                PmoLog.e(TAG, "albumId is invalid.");
            } else {
                if (mIvTouchImg != null) {
                    // The click listener reads the id from this tag at tap time instead of
                    // capturing alData. The id reported is whatever the view was last bound with.
                    mIvTouchImg.setTag(TAG_ALBUM_ID, albumId);

                    mIvTouchImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v == null) {
                                PmoLog.e(TAG, "v is null.");
                            } else {
                                Object obj = v.getTag(TAG_ALBUM_ID);
                                if (obj == null) {
                                    PmoLog.e(TAG, "obj is invalid.");
                                } else {
                                    String clickedAlbumId = (String)obj;
                                    mListener.onAlbumClicked(clickedAlbumId);
                                }
                            }
                        }

                    });

                    /* アルバムサムネイル画像の設定 */
                    FrameLayout.LayoutParams lpTopImg = (FrameLayout.LayoutParams) mIvTopImg.getLayoutParams();
                    // The thumbnail is requested at the size updateItemSize put into the layout
                    // params. updateAlbumThumbImage skips the request while those sizes are not
                    // positive.
                    if (lpTopImg != null) {
                        updateAlbumThumbImage(alData, mIvTopImg, lpTopImg.width, lpTopImg.height);
                    }

                    /* 共有アルバムで，共有情報を出すべき時は，それらを設定する */
                    if(mLayoutSharedInfoBase != null && mLayoutSharedInfoBase.getVisibility() == View.VISIBLE) {
                        // Friend info is requested only when the shared-info area was made visible
                        // at creation.
                        updateFriendInfo(alData, context, mIvSharedAvator, mTvSharedName, mTvSharedDate);
                    }

                    /* アルバム名 */
                    mTvAlbumTitle.setText(alData.mTitle);

                    /* 全アイテム数 */
                    String allItemCount = context.getResources().getQuantityString(
                            R.plurals.str_format_plurals_items, alData.mTotalItems,
                            LocaleUtil.formatIntString(context, alData.mTotalItems));
                    // getQuantityString picks the plural form by the raw mTotalItems and inserts
                    // the locale-formatted number.
                    mTvCountAllItem.setText(allItemCount);

                    /* 共有者数 */
                    if (alData.mTotalRecipients > 0) {
                        // The share count is shown only when there is at least one recipient. Zero
                        // or a negative count hides the view entirely.
                        mTvCountShare.setVisibility(View.VISIBLE);
                        mTvCountShare.setText(LocaleUtil.formatIntString(context, alData.mTotalRecipients));
                    } else {
                        mTvCountShare.setVisibility(View.GONE);
                    }
                } else {
                    PmoLog.e(TAG, "mIvTouchImg is null.");
                }
            }
        }
    }

    /**
     * A null album hides the box and a non-null one makes it visible again, so a recycled row can
     * switch a slot between shown and hidden. Child views are looked up in the box on every call
     * instead of being cached.
     */
    private void updateHolderInfoLandscape(AlbumDto alData, RelativeLayout albumBox, Context context) {
        if (albumBox == null || context == null) {
            PmoLog.e(TAG, "alData or base or context is invalid.");
        } else {
            if (alData == null) {
                    albumBox.setVisibility(View.GONE);
            } else {
                    albumBox.setVisibility(View.VISIBLE);
                    ImageView bgImg =        (ImageView)        albumBox.findViewById(R.id.albumList_item_topImg_land);
                    // Uses the image size set by changeItemSizeLandscape, e.g. 300 x 156 px for
                    // base 1000.
                    FrameLayout.LayoutParams lpBgImg = (FrameLayout.LayoutParams) bgImg.getLayoutParams();

                    /** サムネイル画像の表示 */
                    updateAlbumThumbImage(alData, bgImg, lpBgImg.width, lpBgImg.height);

                    /** タッチカバー画像の設定 */
                    View touchView = albumBox.findViewById(R.id.albumList_item_cover_land);

                    // As in portrait, friend info is fetched only when this box's shared-info area
                    // was made visible at creation.
                    RelativeLayout sharedInfoLayout = (RelativeLayout) albumBox.findViewById(R.id.albumList_item_shared_info_base_land);
                    /* 共有アルバムで，共有情報を出すべき時は，それらを設定する */
                    if(sharedInfoLayout != null && sharedInfoLayout.getVisibility() == View.VISIBLE){
                        ImageView SharedAvator = (ImageView) albumBox.findViewById(R.id.albumList_item_shared_info_avator_land);
                        TextView SharedName = (TextView) albumBox.findViewById(R.id.albumList_item_landscape_shared_info_friend_name_land);
                        TextView SharedDate = (TextView) albumBox.findViewById(R.id.albumList_item_shared_info_date_land);
                        updateFriendInfo(alData, context, SharedAvator, SharedName, SharedDate);
                    }

                    /** 共有数 */
                    TextView SharedCount = (TextView) albumBox.findViewById(R.id.albumList_item_landscape_count_share_land);
                    // Same rule as portrait: the count is visible only for one or more recipients.
                    if (alData.mTotalRecipients > 0) {
                        SharedCount.setVisibility(View.VISIBLE);
                        SharedCount.setText(LocaleUtil.formatIntString(context, alData.mTotalRecipients));
                    } else {
                        SharedCount.setVisibility(View.GONE);
                    }

                    /* アルバム名と全アイテム数 */
                    TextView albumTitle = (TextView) albumBox.findViewById(R.id.albumList_item_albumName_land);
                    albumTitle.setText(alData.mTitle);

                    TextView itemCount = (TextView) albumBox.findViewById(R.id.albumList_item_count_allItem_land);
                    String allItemCount = context.getResources().getQuantityString(R.plurals.str_format_plurals_items, alData.mTotalItems, LocaleUtil.formatIntString(context, alData.mTotalItems));
                    itemCount.setText(allItemCount);

                    /** クリック設定 */
                    String albumId = alData.mId;
                    // Without an id the box is still shown, but the touch view gets no new click
                    // listener or tag on this binding.
                    if(albumId == null || albumId.equals("")) {
                        PmoLog.e(TAG, "albumId is invalid.");
                    } else {
                        touchView.setClickable(true);
                        touchView.setTag(TAG_ALBUM_ID, albumId);
                        touchView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if(v == null) {
                                    PmoLog.e(TAG, "v is null.");
                                } else {
                                    Object obj = v.getTag(TAG_ALBUM_ID);
                                    // The instanceof check protects the cast in case the tag holds
                                    // a non-String value.
                                    if(obj == null || ! (obj instanceof String)) {
                                        PmoLog.e(TAG, "obj is invalid.");
                                    } else {
                                        String clickedAlbumId = (String)obj;
                                        mListener.onAlbumClicked(clickedAlbumId);
                                    }
                                }
                            }
                        });
                    }
            }
        }
    }
    /**
     * Requests the owner's avatar and user info through the listener, at the avatar dimension's
     * pixel size, and fills the three given views. A null listener or a null result leaves all
     * three unchanged.
     */
    private void updateFriendInfo(AlbumDto alData, Context context, ImageView ivSharedAvator, TextView tvSharedName, TextView tvSharedDate){
        // List上でユーザ情報を要求するサイズを決める
        int avatorSize = 0;
        if(mListener==null) {
            PmoLog.e(TAG, "updateFriendInfo() : listener is null.");
        } else {
            avatorSize = context.getResources().getDimensionPixelSize(R.dimen.albumList_item_shared_info_avator_width);
            ResultAlbumListHolderRequest result = mListener.onFromHolderGetFriendInfo(alData.mId, alData.mOwnerId, avatorSize);
            if(result == null) {
                PmoLog.e(TAG, "updateFriendInfo() : result is null.");
            } else {
                // A real avatar needs both a bitmap and mGotTrueImage. Otherwise the placeholder
                // avatar is shown, bounded to the same square size.
                if((null != result.mBitmap) && result.mGotTrueImage) {
                    ivSharedAvator.setImageBitmap(result.mBitmap);
                } else {
                    PmoLog.d(TAG, "updateFriendInfo() : null != result.bitmap && result.mGotTrueImage");
                    Drawable dAvator = context.getResources().getDrawable(R.drawable.img_thm_avater);
                    dAvator.setBounds(0, 0, avatorSize, avatorSize);
                    ivSharedAvator.setImageDrawable(dAvator);
                }
                // Name and date are set together, and only when user info came back. The date
                // shown is the album's modified date, not a date from the user info.
                if(result.mUserInfo != null) {
                    String fullName = LocaleUtil.getFullName(context, result.mUserInfo.mFirstName, result.mUserInfo.mLastName);
                    tvSharedName.setText(fullName);
                    String shareDate = LocaleUtil.getYearMonthDayText(context, alData.mModifiedDate);
                    tvSharedDate.setText(shareDate);
                } else {
                    PmoLog.d(TAG, "updateFriendInfo() : result is null.");
                }
            }
        }
    }

    /**
     * Requests the album thumbnail for the given view size, with 0 for both frame sizes, and puts
     * the result in ivTop.
     */
    private void updateAlbumThumbImage(AlbumDto alData, ImageView ivTop, int topW, int topH) {
        // List上ではフレームは表示しない

        if(topW <= 0 || topH <= 0) {
            // A zero size, or layout params still holding MATCH_PARENT (-1) or WRAP_CONTENT (-2),
            // ends here with no request.
            PmoLog.e(TAG, "updateAlbumThumbImage() : size is invalid. ");
        } else {
            ResultAlbumListHolderRequest result = null;
            if (mListener != null) {
                int frameSize = 0;
                result = mListener.onFromHolderGetAlbumThumbBitmap(alData.mId, alData.mModifiedDate, topW, topH, frameSize, frameSize);
            }

            // A null result, which includes the case of no listener, leaves the current image in
            // place.
            if (result == null) {
                PmoLog.d(TAG, "updateAlbumThumbImage() : result is null.");
            } else {
                Bitmap bm = result.mBitmap;
                if (bm == null) {
                    PmoLog.w(TAG, "updateAlbumThumbImage() : bm is null.");
                }
                // A non-null result with a null bitmap still clears the image view.
                ivTop.setImageBitmap(bm);
            }
        }
    }
}
