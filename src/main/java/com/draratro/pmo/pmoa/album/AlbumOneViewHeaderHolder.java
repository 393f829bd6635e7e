/*
 * Builds and drives the header of an album list: the constructor inflates a layout, adds it as the
 * ListView's header and wires touch handlers, updateHeaderView fills it from an AlbumDto, and
 * onScrollChanged shifts the cover image and fades the text as the list scrolls. Cover and avatar
 * bitmaps come from AlbumOnePmoWebConnect at sizes read from the current layout params, so the
 * size set by setSize decides the requested bitmap size. The description is held in two TextViews,
 * one capped at two lines and one full, and mIsExpandable chooses which is shown. resetHolder
 * returns everything to the empty, collapsed state for reuse.
 */
package com.draratro.pmo.pmoa.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoFriendInfo;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.Date;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AlbumOneViewHeaderHolder {
    public static String TAG = "AlbumOneViewHeaderHolder";
    /**
     * Cover image height as a fraction of its width in setSize; at 1.0 the image is square, e.g.
     * baseSize 720 gives 720 by 720.
     */
    private static final float SIZE_PERCENT_TOP_IMG_HEIGHT = 1.0f;
    /**
     * Retry count handed to each RectThumbnailRequest for the cover thumbnail.
     */
    private static final int REQUEST_COUNT_ALBUM_TOP_IMAGE = 3;
    /**
     * Maximum lines of the collapsed description; a text longer than this makes the expand button
     * appear.
     */
    private static final int DESCRIPTION_LINE_COUNT = 2;

    private LinearLayout mBaseView;
    private LinearLayout mFriendInfoBase;
    private ImageView mTopImageIv;
    private ImageView mFriendAvatorIv;
    private TextView mFriendNameTex;
    private TextView mFriendDate;
    private TextView mTitleTex;
    private TextView mItemCountTex;
    private TextView mShareCountTex;
    private View mAlbumInfoBase;
    private View.OnClickListener mTitleClickListener;
    private TextView mDescriptionTexClose;
    private TextView mDescriptionTexExpand;
    private ImageView mExpandableBtn;
    /**
     * True while the full description is shown; only updateExpandableDescriptionText flips it, and
     * resetHolder clears it.
     */
    private boolean mIsExpandable;

    /**
     * Timestamp passed with every friend avatar request; renewed by the constructor, resetHolder
     * and setSize.
     */
    private Date mRequestAvatarDate;

    @SuppressLint("ClickableViewAccessibility")
    public AlbumOneViewHeaderHolder(LayoutInflater inflater, ListView parentView, Drawable dAvator, int shareCountSize, View.OnClickListener titleClickListener) {
        // Each of these three checks logs and returns before inflating, leaving every view field
        // null, a state resetHolder checks for field by field.
        if (inflater == null) {
            PmoLog.e(TAG, "AlbumOneHeaderHolder() : inflater is null.");
            return;
        }
        if (parentView == null) {
            PmoLog.e(TAG, "parentView is null.");
            return;
        }
        if (titleClickListener == null) {
            PmoLog.e(TAG, "titleClickListener is null.");
            return;
        }

        // Inflated with attachToRoot false so that addHeaderView can attach it as the list's
        // header row.
        mBaseView = (LinearLayout) inflater.inflate(R.layout.album_one_activity_view_header, parentView, false);
        parentView.addHeaderView(mBaseView);

        updateRequestAvatarDate();

        mFriendInfoBase = (LinearLayout) mBaseView.findViewById(R.id.albumOne_header_friend_info_base);
        mTopImageIv = (ImageView) mBaseView.findViewById(R.id.albumOne_header_top_img);
        mFriendAvatorIv = (ImageView) mBaseView.findViewById(R.id.albumOne_header_friend_avator);
        mFriendNameTex = (TextView) mBaseView.findViewById(R.id.albumOne_header_friend_name);
        mFriendDate = (TextView) mBaseView.findViewById(R.id.albumOne_header_friend_date);
        mTitleTex = (TextView) mBaseView.findViewById(R.id.albumOne_header_albumTitle);
        mItemCountTex = (TextView) mBaseView.findViewById(R.id.albumOne_header_albumItemCount);
        mShareCountTex = (TextView) mBaseView.findViewById(R.id.albumOne_header_albumShareCount);

        mIsExpandable = false;
        mAlbumInfoBase = mBaseView.findViewById(R.id.albumOne_header_albumInfo);
        mTitleClickListener = titleClickListener;
        // Fires the title listener on ACTION_DOWN rather than on a full click, and returns true to
        // consume the gesture; if the listener is null the touch falls through unhandled.
        mTitleTex.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(mTitleClickListener != null) {
                            mTitleClickListener.onClick(v);
                            return true;
                        }
                }
                return false;
            }
        });

        LinearLayout descriptionBase = (LinearLayout) mBaseView.findViewById(R.id.albumOne_header_descriiption_base);
        // Touching anywhere on the description area toggles expansion, the same as the arrow
        // button below.
        descriptionBase.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updateExpandableDescriptionText(true);
                        return true;
                }
                return false;
            }
        });
        mDescriptionTexClose = (TextView) mBaseView.findViewById(R.id.albumOne_header_descriiption_close);
        // The collapsed view is capped at two lines and shown by default; the expanded view's
        // visibility is left to updateExpandableDescriptionText.
        mDescriptionTexClose.setMaxLines(DESCRIPTION_LINE_COUNT);
        mDescriptionTexClose.setVisibility(View.VISIBLE);
        mDescriptionTexExpand = (TextView) mBaseView.findViewById(R.id.albumOne_header_descriiption_expand);
        mExpandableBtn = (ImageView) mBaseView.findViewById(R.id.albumOne_header_description_expandableBtn);
        mExpandableBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updateExpandableDescriptionText(true);
                        return true;
                }
                return false;
            }
        });

        // setCompoundDrawables draws with the drawable's own bounds, so the icon is given a square
        // of shareCountSize pixels before it is placed left of the share count; a null drawable
        // leaves no icon.
        if (dAvator != null) {
            dAvator.setBounds(0, 0, shareCountSize, shareCountSize);
        } else {
            PmoLog.e(TAG, "AlbumOneHeaderHolder() : dAvator is null.");
        }
        mShareCountTex.setCompoundDrawables(dAvator, null, null, null);
    }

    /**
     * Returns the header to its initial state: a new avatar request date, no bitmaps, empty texts,
     * and a collapsed description with the down arrow.
     */
    public void resetHolder() {
        updateRequestAvatarDate();
        if (mTopImageIv != null) {
            mTopImageIv.setImageBitmap(null);
        }
        if (mFriendAvatorIv != null) {
            mFriendAvatorIv.setImageBitmap(null);
        }

        if (mFriendNameTex != null) {
            mFriendNameTex.setText("");
        }
        if (mFriendDate != null) {
            mFriendDate.setText("");
        }

        if (mTitleTex != null) {
            mTitleTex.setText("");
        }

        if (mItemCountTex != null) {
            mItemCountTex.setText("");
        }

        if (mShareCountTex != null) {
            mShareCountTex.setText("");
        }

        if (mDescriptionTexClose != null) {
            mDescriptionTexClose.setText("");
            mDescriptionTexClose.setVisibility(View.VISIBLE);
        }
        if (mDescriptionTexExpand != null) {
            mDescriptionTexExpand.setText("");
            mDescriptionTexExpand.setVisibility(View.GONE);
        }
        if (mExpandableBtn != null) {
            mExpandableBtn.setImageResource(R.drawable.img_btn_expand_down);
        }
        mIsExpandable = false;
    }

    /**
     * Rejects non-positive sizes. The layout params are changed in place, and getTopImgSize later
     * reads these same params to size the cover request; fractions are truncated, so 719.8 becomes
     * 719.
     */
    public void setSize(float baseSize, float scale) {
        if ((baseSize <= 0) || (scale <= 0)) {
            PmoLog.e(TAG, "updateSize() : baseSize is invalid.");
            return;
        }

        updateRequestAvatarDate();

        FrameLayout.LayoutParams lpTopImg = (FrameLayout.LayoutParams) mTopImageIv.getLayoutParams();
        lpTopImg.width = (int) baseSize;
        lpTopImg.height = (int) (baseSize * SIZE_PERCENT_TOP_IMG_HEIGHT);
    }

    public void updateRequestAvatarDate() {
        mRequestAvatarDate = new Date(System.currentTimeMillis());
    }

    /**
     * Requires a non-empty album id and a connection; draws the cover, then for shared albums
     * fetches the owner avatar at the avatar view's width and shows the owner name, falling back
     * to the email when the localized full name is empty, and finally fills title, counts and
     * description.
     */
    public void updateHeaderView(Context context, AlbumOnePmoWebConnect webConnect, AlbumDto albumDto, ContentDto topItemDto, boolean isSharedAlbum, AlbumCacheDtoFriendInfo friendInfo) {
        if ((albumDto == null) || TextUtils.isEmpty(albumDto.mId)) {
            PmoLog.e(TAG, "albumDto is invalid.");
            return;
        }

        if (webConnect == null) {
            PmoLog.e(TAG, "webConnect is null.");
            return;
        }

        // アルバムのトップ画像を表示する。
        updateTopItemImage(topItemDto, webConnect, albumDto.mId);

        if (isSharedAlbum) {
            // オーナーのアバターを取得する。
            Bitmap friendAvatorBm = webConnect.getFriendAvatorBitmap(getFriendAvatorSize(), albumDto.mOwnerId, mRequestAvatarDate);
            setFriendAvator(friendAvatorBm);

            // オーナーの名前を表示する。
            if (friendInfo != null) {
                String friendDispName = LocaleUtil.getFullName(context, friendInfo.mFirstName, friendInfo.mLastName);
                if (TextUtils.isEmpty(friendDispName) && !TextUtils.isEmpty(friendInfo.mEmail)) {
                    // 名前が無いばあいはメールアドレスを表示する。
                    friendDispName = friendInfo.mEmail;
                }
                setFriendName(friendDispName);
            }
        }

        // ヘッダに情報を表示する。
        updateInfo(context, isSharedAlbum, albumDto);
    }

    /**
     * Refreshes only the bitmaps, the cover and, for friend albums, the owner avatar, leaving all
     * texts untouched; albumDto, and webConnect for friend albums, must be non-null here.
     */
    public void updateHeaderViewOnlyImage(Context context, AlbumOnePmoWebConnect webConnect, AlbumDto albumDto, ContentDto topItemDto, boolean isFriendAlbum) {
        // アルバムのトップ画像を表示する。
        updateTopItemImage(topItemDto, webConnect, albumDto.mId);

        if (isFriendAlbum) {
            // オーナーのアバターを取得する。
            Bitmap friendAvatorBm = webConnect.getFriendAvatorBitmap(getFriendAvatorSize(), albumDto.mOwnerId, mRequestAvatarDate);
            setFriendAvator(friendAvatorBm);
        }
    }

    public void setTopItemBitmap(Bitmap topImgBm) {
        mTopImageIv.setImageBitmap(topImgBm);
    }

    public void setFriendAvator(Bitmap friendAvatorBm) {
        mFriendAvatorIv.setImageBitmap(friendAvatorBm);
    }

    public void setFriendName(String friendDisplayName) {
        mFriendNameTex.setText(friendDisplayName);
    }

    /**
     * Parallax and fade for scroll offset y: the cover moves by half of -y, and the text fades by
     * how much of the span is left. Example with image height 600, baseViewHeight 800, action bar
     * 100 and info block 100: y = -200 gives setY(100), title alpha (-200+400)/400 = 0.5 and owner
     * alpha (-200+500)/500 = 0.6. The returned value is the title alpha.
     */
    public float onScrollChanged(int y, int baseViewHeight, int actionBarHeight) {
        float alpha = 1.0f;
        try {
            if (mTopImageIv == null) {
                throw new IllegalStateException("mTopImageIv == null");
            }
            // Before the first layout the height is 0; the throw is caught below, so nothing moves
            // and 1.0 is returned.
            int imageSize = mTopImageIv.getHeight();
            if (imageSize <= 0) {
                throw new IllegalStateException("imageSize == " + imageSize);
            }

            // 画像移動処理
            mTopImageIv.setY((-y) / 2);

            // タイトル +α の情報の移動処理
            int baseYPos = (y + imageSize - mAlbumInfoBase.getHeight()) - actionBarHeight;
            // The fade spans the smaller of image height and list height, minus action bar and
            // info block; alpha reaches 0 once y falls to actionBarHeight + info height -
            // imageSize.
            int baseSize = (imageSize > baseViewHeight) ? (baseViewHeight - actionBarHeight - mAlbumInfoBase.getHeight()) : (imageSize - actionBarHeight - mAlbumInfoBase.getHeight());
            alpha = (float) baseYPos / baseSize;
            // Clamped to 0..1, so scrolling past either end keeps the views fully hidden or fully
            // shown.
            if (alpha < 0) {
                alpha = 0f;
            } else if (alpha > 1) {
                alpha = 1f;
            }
            mTitleTex.setAlpha(alpha);
            mItemCountTex.setAlpha(alpha);
            mFriendDate.setAlpha(alpha);
            mShareCountTex.setAlpha(alpha);

            // （共有アルバムの場合）オーナー名/オーナーアバターの透明度移動処理
            baseYPos = (y + imageSize) - actionBarHeight;
            // Owner name and avatar fade over a span that leaves out the info block height, so
            // they reach 0 later, at y = actionBarHeight - imageSize.
            baseSize = (imageSize > baseViewHeight) ? (baseViewHeight - actionBarHeight) : (imageSize - actionBarHeight);
            float friendAlpha = (float) baseYPos / baseSize;
            if (friendAlpha < 0) {
                friendAlpha = 0f;
            } else if (friendAlpha > 1) {
                friendAlpha = 1f;
            }
            mFriendNameTex.setAlpha(friendAlpha);
            mFriendAvatorIv.setAlpha(friendAlpha);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return alpha;
    }

    /**
     * Picks the cover bitmap from the state of topItem, all at the size from getTopImgSize: a null
     * id gives the unknown image, an empty id the broken image, no item the loading image, and any
     * other id a thumbnail request.
     */
    private void updateTopItemImage(ContentDto topItem, AlbumOnePmoWebConnect webConnect, String albumId) {
        if (webConnect == null) {
            PmoLog.e(TAG, "webConnect is null.");
            return;
        }

        Bitmap topImgBm = null;
        Pair<Integer, Integer> topImgSize = getTopImgSize();
        int topImgSizeW = topImgSize.first.intValue();
        int topImgSizeH = topImgSize.second.intValue();

        // Order matters: the null-id and empty-id cases must be tested before the loading case,
        // whose condition would also match them.
        if ((topItem != null) && (topItem.mId == null)) {
            // 不明の場合
            topImgBm = webConnect.getRectUnknownImage(topImgSizeW, topImgSizeH);
        } else if ((topItem != null) && (topItem.mId.equals(""))) {
            // 壊れている場合
            topImgBm = webConnect.getRectBrokenImage(topImgSizeW, topImgSizeH);
        } else if ((topItem == null) || (topItem.mId == null) || (topItem.mId.isEmpty())) {
            // loading画像を表示
            topImgBm = webConnect.getRectLoadingImage(topImgSizeW, topImgSizeH);
        } else {
            RectThumbnailRequest reqTopImage = new RectThumbnailRequest(topItem, topImgSizeW, topImgSizeH, (Integer) REQUEST_COUNT_ALBUM_TOP_IMAGE);
            topImgBm = webConnect.requestAlbumTopImage(reqTopImage);
        }

        // thumbnail取得に失敗した場合の対応
        if (topImgBm == null) {
            // A null result from any branch, including a failed thumbnail request, falls back to
            // the broken image.
            topImgBm = webConnect.getRectBrokenImage(topImgSizeW, topImgSizeH);
        }
        setTopItemBitmap(topImgBm);
    }

    @SuppressLint("DefaultLocale")
    private void updateInfo(Context context, boolean isFriendAlbum, AlbumDto albumDto) {
        if (albumDto == null) {
            PmoLog.e(TAG, "updateInfo() : albumDto is null.");
            return;
        } else if (context == null) {
            PmoLog.e(TAG, "updateInfo() : context is null.");
            return;
        }

        Resources res = context.getResources();
        if (res == null) {
            PmoLog.e(TAG, "updateInfo() : res is null.");
            return;
        }

        // 詳細データをセットする。
        if (isFriendAlbum) {
            // The owner row and modified date appear only for friend albums; a null modified date
            // leaves the date text empty.
            mFriendInfoBase.setVisibility(View.VISIBLE);
            String modifiedDateText = "";
            if (albumDto.mModifiedDate != null) {
                modifiedDateText = LocaleUtil.getYearMonthDayText(context, albumDto.mModifiedDate);
            }
            mFriendDate.setText(modifiedDateText);
        } else {
            mFriendInfoBase.setVisibility(View.GONE);
        }

        mTitleTex.setText(albumDto.mTitle);

        // The plural form is chosen from the raw count while the shown number is locale formatted,
        // e.g. 1 selects the singular string and 1200 may appear with a grouping separator.
        String allItemCount = res.getQuantityString(R.plurals.str_format_plurals_items, albumDto.mTotalItems, LocaleUtil.formatIntString(context, albumDto.mTotalItems));
        mItemCountTex.setText(allItemCount);

        if (albumDto.mTotalRecipients > 0) {
            mShareCountTex.setVisibility(View.VISIBLE);
            String shareCount = LocaleUtil.formatIntString(context, albumDto.mTotalRecipients);
            mShareCountTex.setText(shareCount);
        } else {
            mShareCountTex.setVisibility(View.GONE);
        }

        LinearLayout descriptionBase = (LinearLayout) mBaseView.findViewById(R.id.albumOne_header_descriiption_base);
        // An empty description hides the whole description area; otherwise the capped and the full
        // view get the same text.
        if (albumDto.mDescription.equals("")) {
            descriptionBase.setVisibility(View.GONE);
        } else {
            descriptionBase.setVisibility(View.VISIBLE);
            mDescriptionTexClose.setText(albumDto.mDescription);
            mDescriptionTexExpand.setText(albumDto.mDescription);
        }
        // Called with false so the current expansion state is re-applied rather than toggled;
        // TextView.getLineCount returns 0 before layout, in which case the button stays hidden.
        updateExpandableDescriptionText(false);
    }

    /**
     * Reads the cover's layout params; non-positive values such as MATCH_PARENT or WRAP_CONTENT
     * become 0.
     */
    private Pair<Integer, Integer> getTopImgSize() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTopImageIv.getLayoutParams();
        int topImgSizeW = (lp.width > 0) ? lp.width : 0;
        int topImgSizeH = (lp.height > 0) ? lp.height : 0;

        return new Pair<Integer, Integer>(topImgSizeW, topImgSizeH);
    }

    /**
     * Avatar request size is the avatar view's layout width, or 0 when that width is not a fixed
     * positive value.
     */
    private int getFriendAvatorSize() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFriendAvatorIv.getLayoutParams();
        int friendAvatorSize = (lp.width > 0) ? lp.width : 0;
        return friendAvatorSize;
    }

    /**
     * Compares the capped view's line count to DESCRIPTION_LINE_COUNT: at or below, the button is
     * hidden and nothing else changes; above, the button shows, mIsExpandable flips when
     * bChangeExpand is true, and exactly one of the two text views is made visible with the
     * matching arrow, so a five-line text toggled once shows the full view and the up arrow.
     */
    private void updateExpandableDescriptionText(boolean bChangeExpand) {
        int lineCount = mDescriptionTexClose.getLineCount();
        if (lineCount <= DESCRIPTION_LINE_COUNT) {
            mExpandableBtn.setVisibility(View.GONE);
        } else {
            mExpandableBtn.setVisibility(View.VISIBLE);
            if (lineCount > 0) {
                if (bChangeExpand)
                    mIsExpandable = mIsExpandable ? false : true;

                if (mIsExpandable) {
                    mDescriptionTexClose.setVisibility(View.GONE);
                    mDescriptionTexExpand.setVisibility(View.VISIBLE);
                    mExpandableBtn.setImageResource(R.drawable.img_btn_expand_up);
                } else {
                    mDescriptionTexClose.setVisibility(View.VISIBLE);
                    mDescriptionTexExpand.setVisibility(View.GONE);
                    mExpandableBtn.setImageResource(R.drawable.img_btn_expand_down);
                }
            }
        }
    }
}
