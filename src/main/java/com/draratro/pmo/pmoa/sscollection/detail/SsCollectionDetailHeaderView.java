/*
 * Builds the header of a collection detail screen: a cross-fading slideshow of item thumbnails,
 * the title, item count, created date and notification state, a host avatar with up to four guest
 * avatars, an add button and coachmarks. bindView stores the PmoSsConnect and click listeners, and
 * it must run before any update, because every image and list request goes through that
 * connection. updateView(collection, isUpdatedInOneHour) refreshes the info and avatars, then
 * requests an item list when the modified date has changed; the fetch callbacks store the list and
 * call resumeSlideShow. From there, goToNextSlide reschedules itself on mHandler through the
 * single SlideShowRunnable. onMeasure derives the slide size from the display, and slideshow steps
 * and placeholder images wait until that size is positive.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;
import com.draratro.pmo.pmoa.util.AnimationHelper;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.Date;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Implements both item-list listeners so that startSlideShow can pass this view as the callback
 * for either request.
 */
class SsCollectionDetailHeaderView
    extends RelativeLayout
    implements
        PmoSsConnect.SsRecentItemListListener,
        PmoSsConnect.SsHighScoreItemListListener
{
    private static final String TAG = "SsCollectionDetailHeaderView";

    /**
     * Delay in ms before retrying a slideshow step when the thumbnail is not cached yet or is
     * still loading.
     */
    public static final int SLIDE_SHOW_RETRY_INTERVAL = 500;
    /**
     * Cross-fade length in ms for slide and placeholder images; a successful step also adds it to
     * the wait before the next step.
     */
    public static final int SLIDE_ANIM_DURATION = 5000;
    /**
     * Fade length in ms for the no-items text, and the delay before a fading-out text is finally
     * hidden.
     */
    public static final int TEXT_ANIM_DURATION = 3000;
    /**
     * Base wait between steps; after a successful slide the wait is 3000 + 5000 = 8000 ms, and
     * after a failed item it stays 3000 ms.
     */
    public static final int SLIDE_SHOW_INTERVAL = 3000;

    /**
     * Callbacks fired by the click handlers installed in bindView; onSlideImageClicked receives
     * the mId of the slide currently visible.
     */
    public static interface OnClickListener {
        public void onAddFromCameraBtnClicked();
        public void onAddFromLocalBtnClicked();
        public void onSlideImageClicked(String itemId);
        public void onTitleClicked();
        public void onAvatarListClicked();
        public void onDescriptionClicked();
    }

    private PmoSsConnect mPmoSsConnect;
    private ArrayList<ContentDto> mSlideItemList;
    /**
     * Index of the item the next slideshow step will load; seekToNextIndex advances it and wraps
     * it to 0.
     */
    private int mSlideIndex;
    /**
     * Index of the item actually on screen, set half way through its cross-fade; the slide click
     * handler reads this one, not mSlideIndex.
     */
    private int mPlayingSlideIndex;
    /**
     * Gates the rescheduling at the end of goToNextSlide and is checked by the slide click
     * handler.
     */
    private boolean mIsPlayingSlideShow = false;
    /**
     * A single instance is reused so that removeCallbacks can cancel the pending step.
     */
    private SlideShowRunnable mSlideShowRunnable;
    /**
     * Slide size in px, set in onMeasure; it stays 0 until the first measure, and goToNextSlide
     * retries until it is positive.
     */
    private int mSlideWidth;
    private int mSlideHeight;
    /**
     * Modified date seen by the last updateView call; it starts at -1 so the first call, even with
     * a null date mapped to 0, counts as changed.
     */
    private long mLastModifiedDateInMillis = -1;
    private boolean mIsSelectMode = false;
    /**
     * Set by onConfigurationChanged and consumed in onMeasure once the new slide size is positive.
     */
    private boolean mIsOrientationChanged = false;

    private int mStatusBarHeight;
    private int mAvatarListHeight;
    private DisplayMetrics mDisplayMetrics;
    private ImageView mSlideImage;
    private TextView mTitleText;
    private View mCollectionInfoView;
    private TextView mNotificationText;
    private TextView mItemCountText;
    private TextView mCreatedDateText;
    private TextView mNoItemsText;
    private ImageView mAddButton;
    private boolean mHasCamera;
    private int mAddButtonXfromRight = 0;
    private int mAddButtonYfromBottom = 0;
    private LinearLayout mAvatarListView;
    private ImageView mHostAvatarImage;
    private ImageView[] mGuestAvatarImageList;
    private TextView mAvatarRemainText;
    private TextView mDescriptionText;
    /**
     * Tri-state: null means coachmarks were never requested, true means they are pending or
     * showing, and false means the user dismissed them. The show methods act only while it is
     * null, so coachmarks are requested once per view instance.
     */
    private Boolean mNeedToShowCoachmarks;
    /**
     * Flags handed to SsCollectionDetailCoachmarks: 3 by default and after dismissCoachmarks, 1
     * from showInviteCoachmark and 2 from showAddItemCoachmark.
     */
    private int mCoachmarkFlags = 3;
    private SsCollectionDetailCoachmarks mCoachmarks;
    private Handler mHandler;
    /**
     * The hide runnable currently waiting; the runnable compares itself with this field, so
     * clearing or replacing the field cancels the hide.
     */
    private Runnable mPendingTextHide;
    /**
     * Screen position of the host avatar when coachmarks were last built; showCoachmarks does
     * nothing while the position is unchanged.
     */
    private int[] mLastAnchorPos;
    /**
     * Its height is passed to the coachmarks, so it must be set before showCoachmarks runs.
     */
    private ActionBar mActionBar;

    public SsCollectionDetailHeaderView(Context context) {
        this(context, null);
    }

    public SsCollectionDetailHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the header layout and caches its child views. The add button is created in code
     * with the camera or local-file drawable, depending on whether the device has a camera. Any
     * exception is only logged, which can leave later fields null.
     */
    public SsCollectionDetailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            mDisplayMetrics = new DisplayMetrics();

            Resources r = context.getResources();
            mStatusBarHeight = r.getDimensionPixelSize(R.dimen.default_status_bar_height);
            mAvatarListHeight = r.getDimensionPixelSize(R.dimen.collection_detail_avatar_list_height);

            LayoutInflater inflater = LayoutInflater.from(context);
            final Resources resources = context.getResources();
            inflater.inflate(R.layout.ss_collection_detail_header, this, true);
            setBackgroundColor(resources.getColor(R.color.common_background));

            mSlideImage = (ImageView)findViewById(R.id.collection_image);
            mTitleText = (TextView)findViewById(R.id.collection_title);
            mCollectionInfoView = findViewById(R.id.collection_info);
            mNotificationText = (TextView)findViewById(R.id.collection_notification);
            mItemCountText = (TextView)findViewById(R.id.collection_items);
            mCreatedDateText = (TextView)findViewById(R.id.collection_created_date);
            mNoItemsText = (TextView)findViewById(R.id.collection_no_items);
            mNoItemsText.setVisibility(View.GONE);

            // The add button is a direct child of this RelativeLayout and is placed with setX/setY
            // in onMeasure rather than by layout rules.
            mAddButton = new ImageView(context);
            mAddButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mHasCamera = DeviceUtil.hasCamera(context);
            mAddButton.setImageResource(mHasCamera ?
                    R.drawable.ss_add_from_camera_button : R.drawable.ss_add_from_local_button);
            int size = resources.getDimensionPixelSize(R.dimen.collection_detail_add_button_size);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(size, size);
            addView(mAddButton, layoutParams);
            mAddButtonXfromRight =
                    resources.getDimensionPixelSize(R.dimen.collection_detail_add_button_x_from_right);
            mAddButtonYfromBottom =
                    resources.getDimensionPixelSize(R.dimen.collection_detail_add_button_y_from_bottom);

            mAvatarListView = (LinearLayout)findViewById(R.id.collection_avatar_list);
            mHostAvatarImage = (ImageView)findViewById(R.id.collection_avatar_host);
            mGuestAvatarImageList = new ImageView[] {
                    (ImageView)findViewById(R.id.collection_avatar_guest_1),
                    (ImageView)findViewById(R.id.collection_avatar_guest_2),
                    (ImageView)findViewById(R.id.collection_avatar_guest_3),
                    (ImageView)findViewById(R.id.collection_avatar_guest_4) };
            mAvatarRemainText = (TextView)findViewById(R.id.collection_avatars_remain);

            mDescriptionText = (TextView)findViewById(R.id.collection_description);

            // This Handler is bound to the constructing thread's looper and runs every slideshow
            // step and the delayed playing-index update.
            mHandler = new Handler();
            mSlideShowRunnable = new SlideShowRunnable();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public void setActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    /**
     * The slide size comes from the display metrics, not from the measure specs. In landscape the
     * slide fills the width, and its height is the screen height minus the status bar and avatar
     * list, for example 1920x1080 with 48 and 96 gives 1920x936. In portrait it is a square of the
     * screen width, for example 1080x1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        WindowManager windowManager
                = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(mDisplayMetrics);
        if (mDisplayMetrics.widthPixels >= mDisplayMetrics.heightPixels) {
            mSlideWidth = mDisplayMetrics.widthPixels;
            mSlideHeight = mDisplayMetrics.heightPixels - mStatusBarHeight - mAvatarListHeight;
        } else {
            mSlideWidth = mDisplayMetrics.widthPixels;
            mSlideHeight = mSlideWidth;
        }

        // The orientation work waits for a positive size, because the placeholder bitmap is scaled
        // to the new slide size.
        if (mIsOrientationChanged) {
            if (mSlideWidth > 0 && mSlideHeight > 0) {
                onOrientationChanged();
                mIsOrientationChanged = false;
            }
        }

        // The button is offset from the slide's bottom-right corner, for example a 1080-wide slide
        // with an x offset of 200 puts it at x = 880.
        if (mAddButton != null) {
            mAddButton.setX(mSlideWidth - mAddButtonXfromRight);
            mAddButton.setY(mSlideHeight - mAddButtonYfromBottom);
        }
    }

    /**
     * Stops the slideshow and drops the current bitmap, which was sized for the old orientation;
     * the reload is deferred to the next onMeasure through mIsOrientationChanged.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            pauseSlideShow();
            mSlideImage.clearAnimation();
            mSlideImage.setImageDrawable(null);
            mIsOrientationChanged = true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Picks the empty placeholder when the no-items text is visible and the loading image
     * otherwise, scaled to the new size. It then resumes the slideshow, which does nothing without
     * a list, and destroys any coachmarks built for the old layout.
     */
    private void onOrientationChanged() {
        try {
            Bitmap image;
            if (mNoItemsText.getVisibility() == View.VISIBLE) {
                image = mPmoSsConnect.getRectResourceImage(
                        getContext(), R.drawable.img_oobe_ssempty, mSlideWidth, mSlideHeight);
            } else {
                image = mPmoSsConnect.getRectResourceImage(
                        getContext(), R.drawable.img_gmenu_loading, mSlideWidth, mSlideHeight);
            }
            mSlideImage.setImageBitmap(image);

            resumeSlideShow();

            if (mCoachmarks != null) {
                mCoachmarks.destroy();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Gives the slide a parallax effect by moving it up at half the scroll speed. It returns a
     * 0..1 ratio of how far the info area still sits below the action bar and applies that ratio
     * as the alpha of the title, count and date. It returns 1.0 when a step throws.
     */
    public float onScrollChanged(int top, int parentHeight, int actionBarHeight) {
        float ratio = 1.0f;
        try {
            if (mSlideImage == null) throw new IllegalStateException("mSlideImage == null");
            if (mSlideHeight <= 0) throw new IllegalStateException("mSlideHeight == " + mSlideHeight);

            mSlideImage.setY((float)top * -1.0f / 2.0f);

            // Example: slide height 1080, info height 200, action bar 100 and parent 1800 give
            // distance 1080 - 100 - 200 = 780. With top 0, position is 880 and the ratio is (880 -
            // 100) / 780 = 1; top -390 gives 0.5, and top -780 or lower clamps to 0.
            int position = top + mSlideHeight - mCollectionInfoView.getHeight();
            int distance;
            // When the slide is taller than the parent, the fade distance is measured against the
            // parent height, so the fade ends within the visible area.
            if (mSlideHeight > parentHeight) {
                distance = parentHeight - actionBarHeight - mCollectionInfoView.getHeight();
            } else {
                distance = mSlideHeight - actionBarHeight - mCollectionInfoView.getHeight();
            }
            ratio = (float)(position - actionBarHeight) / (float)distance;
            if (ratio < 0.0f) {
                ratio = 0.0f;
            } else if (ratio > 1.0f) {
                ratio = 1.0f;
            }
            mTitleText.setAlpha(ratio);
            mItemCountText.setAlpha(ratio);
            mCreatedDateText.setAlpha(ratio);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return ratio;
    }

    /**
     * Select mode hides the add button and makes the avatar list non-clickable and transparent;
     * the click handlers also check mIsSelectMode, so title and description clicks are ignored
     * too.
     */
    public void setSelectMode(boolean isSelectMode) {
        try {
            mIsSelectMode = isSelectMode;
            if (mIsSelectMode) {
                mAddButton.setVisibility(View.GONE);
                mAvatarListView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                mAddButton.setVisibility(View.VISIBLE);
                mAvatarListView.setBackgroundResource(R.drawable.common_button_transparent);
            }
            mAvatarListView.setClickable(!mIsSelectMode);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Both listeners must be non-null or nothing is bound. The stored connection is used
     * afterwards by every list, avatar and thumbnail request.
     */
    public void bindView(
            PmoSsConnect pmoSsConnect,
            final OnClickListener clickListener,
            final PmoImageUtil.DataSetChangeListener changeListener)
    {
        try {
            if (clickListener == null) throw new IllegalStateException("listener == null");
            if (changeListener == null) throw new IllegalStateException("changeListener == null");

            mPmoSsConnect = pmoSsConnect;

            mSlideImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NotReadyException marks expected states, namely select mode, a paused
                    // slideshow or no list, and is dropped silently; other failures are logged.
                    // The item comes from mPlayingSlideIndex, so the click reports the slide on
                    // screen rather than the one being preloaded.
                    try {
                        try {
                            if (mIsSelectMode) throw new NotReadyException("mIsSelectMode");
                            if (!mIsPlayingSlideShow) throw new NotReadyException("!mIsPlayingSlideShow");
                            if (mSlideItemList == null || mSlideItemList.isEmpty())
                                throw new NotReadyException("mSlideItemList == empty");

                            if (mPlayingSlideIndex < 0 || mSlideItemList.size() <= mPlayingSlideIndex)
                                throw new IllegalStateException("mPlayingSlideIndex: " + mPlayingSlideIndex);
                            ContentDto item = mSlideItemList.get(mPlayingSlideIndex);
                            if (item == null) throw new IllegalStateException("item == null");
                            if (TextUtils.isEmpty(item.mId))
                                throw new IllegalStateException("item.mId == empty");
                            clickListener.onSlideImageClicked(item.mId);
                        } catch (NotReadyException e) {
                        }
                    } catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }
                }
            });
            // The handler is chosen once, matching the drawable picked in the constructor; both
            // variants send the same two analytics events before delegating.
            if (mHasCamera) {
                mAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SiteCatalystHelper.sendEvent("AddItemToSsCollection", "AddItemToSsCollection", "Start");
                        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Start");

                        clickListener.onAddFromCameraBtnClicked();
                    }
                });
            } else {
                mAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SiteCatalystHelper.sendEvent("AddItemToSsCollection", "AddItemToSsCollection", "Start");
                        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Start");

                        clickListener.onAddFromLocalBtnClicked();
                    }
                });
            }
            mCollectionInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsSelectMode) {
                        clickListener.onTitleClicked();
                    }
                }
            });
            mAvatarListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsSelectMode) {
                        clickListener.onAvatarListClicked();
                    }
                }
            });
            // updateCollectionInfo later sets this view's visibility from the description, so GONE
            // here only lasts until the first update.
            mDescriptionText.setVisibility(View.GONE); // TODO 当面は無効化
            mDescriptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsSelectMode) {
                        clickListener.onDescriptionClicked();
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Does nothing if coachmarks were already requested or dismissed; otherwise it selects flag
     * value 1 and starts the show loop.
     */
    public void showInviteCoachmark() {
        try {
            if (mNeedToShowCoachmarks == null) {
                mNeedToShowCoachmarks = true;
                mCoachmarkFlags = 1;
                showCoachmarksAfterDelay();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Same once-only rule as showInviteCoachmark, with flag value 2.
     */
    private void showAddItemCoachmark() {
        try {
            if (mNeedToShowCoachmarks == null) {
                mNeedToShowCoachmarks = true;
                mCoachmarkFlags = 2;
                showCoachmarksAfterDelay();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Picks a coachmark from the counts. One or no participant with items gives invite, for
     * example 1 and 5. Several participants with no items gives add-item, for example 3 and 0.
     * Neither case falls through, for example 3 and 5 shows nothing.
     */
    public void showCoachmarksIfEmpty(SsCollection collection) {
        try {
            // Either count may be null; each branch treats null participants as at most one, and
            // null items as none.
            Integer participantCount = collection.getParticipantCount();
            Integer itemCount = collection.getItemCount();

            if ((participantCount == null || participantCount < 2) && itemCount != null && itemCount > 0) {
                // 自分独り、他のメンバーがアイテムを登録している場合 -> Invite表示
                showInviteCoachmark();
            } else if (participantCount != null && participantCount > 1 && (itemCount == null || itemCount < 1)) {
                // 他のメンバーがいて自分のアイテムがない場合（他メンバーのアイテムの有無は問わない） -> Upload表示
                showAddItemCoachmark();
            } else {
                // 共通処理
                PmoSsVerifier.verifySsColleciton(collection);

                // The collection is verified before its type is read; only this branch verifies
                // it.
                int collectionType = collection.getCollectionType();
                if (collectionType == 1 // Hostのみ
                        && (participantCount == null || participantCount <= 1)
                        && (itemCount == null || itemCount <= 0)) {
                    // 自分のアイテムがなく、他のメンバーもおらず、参加メンバーのアイテムもない -> 空表示
                    if (mNeedToShowCoachmarks == null) {
                        // Uses whatever mCoachmarkFlags holds, which is 3 unless an earlier
                        // request changed it.
                        mNeedToShowCoachmarks = true;
                        showCoachmarksAfterDelay();
                    }
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Each focus change retries while coachmarks are pending; showCoachmarks skips the rebuild if
     * the avatar has not moved.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mNeedToShowCoachmarks != null && mNeedToShowCoachmarks) {
            showCoachmarksAfterDelay();
        }
    }

    /**
     * While the view is not shown, it re-posts itself to a new Handler on the current thread each
     * loop iteration until isShown() is true.
     */
    private void showCoachmarksAfterDelay() {
        try {
            if (isShown()) {
                showCoachmarks();
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        showCoachmarksAfterDelay();
                    }
                });
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Builds coachmarks anchored to the host avatar, using the slide width, the action bar height
     * and the info-area height. Earlier coachmarks are destroyed first, so only one instance is
     * live. The dismiss listener sets the tri-state to false, which stops later focus changes from
     * showing them again.
     */
    private void showCoachmarks() {
        if (mNeedToShowCoachmarks != null && mNeedToShowCoachmarks) {
            int[] anchorPos = new int[2];
            mHostAvatarImage.getLocationOnScreen(anchorPos);
            if (anchorPos != null && anchorPos.length == 2
                    && mLastAnchorPos != null && mLastAnchorPos.length == 2
                    && anchorPos[0] == mLastAnchorPos[0] && anchorPos[1] == mLastAnchorPos[1]) {
                // 位置が変わっていない場合は何もしない
            } else {
                mLastAnchorPos = anchorPos;
                if (mCoachmarks != null) {
                    mCoachmarks.destroy();
                }
                mCoachmarks = new SsCollectionDetailCoachmarks(
                        getContext(), mSlideWidth, mActionBar.getHeight(), mCollectionInfoView.getHeight(),
                        mCoachmarkFlags);
                mCoachmarks.setOnDismissListener(new SsCollectionDetailCoachmarks.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mNeedToShowCoachmarks = false;
                    }
                });
                mCoachmarks.show(mHostAvatarImage);
            }
        }
    }

    /**
     * Restores flag value 3 but leaves mNeedToShowCoachmarks unchanged.
     */
    public void dismissCoachmarks() {
        if (mCoachmarks != null) {
            mCoachmarks.dismiss();
        }
        mCoachmarkFlags = 3;
    }

    /**
     * Re-renders the info and the avatars from cached data. The image listener calls this method
     * again, so each avatar image that finishes loading redraws the header.
     */
    public void updateView(final SsCollection collection) {
        try {
            PmoSsVerifier.verifySsColleciton(collection);

            updateCollectionInfo(collection);

            updateAvatarList(collection, mPmoSsConnect, new PmoImageUtil.DataSetChangeListener() {
                @Override
                public void onDataSetChanged() {
                    updateView(collection);
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Same as updateView(collection), but it forces the participant list to be fetched again; the
     * avatars are rebuilt only when that fetch succeeds.
     */
    public void refreshView(final SsCollection collection) {
        try {
            PmoSsVerifier.verifySsColleciton(collection);

            updateCollectionInfo(collection);

            refreshAvatarList(collection, mPmoSsConnect, new PmoImageUtil.DataSetChangeListener() {
                @Override
                public void onDataSetChanged() {
                    updateView(collection);
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Fills the text fields and switches the slide between the empty placeholder, the loading
     * image or the running slideshow, based on the item count.
     */
    private void updateCollectionInfo(SsCollection collection) {
        try {
            PmoSsVerifier.verifySsColleciton(collection);

            Context context = getContext();

            // Collection Name
            mTitleText.setText(collection.getTitle());

            // Notification
            SsShortcutSettings settings = SsShortcutSettings.getInstance(context);
            boolean notificationEnabled = settings.isShortcutEnabled(collection.getCollectionId());
            if (notificationEnabled) {
                mNotificationText.setText(R.string.label_on);
            } else {
                mNotificationText.setText(R.string.label_off);
            }

            // アイテム数
            Integer itemCount = collection.getItemCount();

            // A null count is shown as 0, yet the empty test below requires exactly 0, so a null
            // count is handled as a non-empty collection.
            int count = itemCount == null ? 0 : itemCount;
            // The plural form follows count, and the number is formatted for the current locale.
            String itemCountStr = context.getResources().getQuantityString(R.plurals.str_format_plurals_items, count, LocaleUtil.formatIntString(context, count));
            mItemCountText.setText(itemCountStr);

            // 作成日時
            mCreatedDateText.setText(LocaleUtil.getYearMonthDayWithHyphenText(context, collection.getCreatedDate()));

            // 説明（アイテム数などの下に表示される）
            String description = collection.getDescription();
            // Both visibility and text come from the same value, so an empty description hides the
            // view.
            mDescriptionText.setVisibility(TextUtils.isEmpty(description)? View.GONE : View.VISIBLE);
            mDescriptionText.setText(description);

            // スライドショーの依存関係

            boolean isEmpty = itemCount != null && itemCount == 0;

            // An empty collection stops the slideshow and cross-fades to the empty image, but only
            // once the slide size is known.
            if (isEmpty) {
                pauseSlideShow();
                if (mSlideWidth > 0 && mSlideHeight > 0) {
                    Bitmap image = mPmoSsConnect.getRectResourceImage(
                            getContext(), R.drawable.img_oobe_ssempty, mSlideWidth, mSlideHeight);
                    AnimationHelper.replaceImageBitmapWithCrossFade(
                            getResources(), mSlideImage, image, SLIDE_ANIM_DURATION);
                }
            }

            // Uses the fade helper so a hide still in progress can be reversed by a later show.
            if (isEmpty) {
                // アイテムが存在しない場合（空）
                showTextFadeAnimation(mNoItemsText, View.VISIBLE);
            } else {
                // アイテムが存在する場合
                showTextFadeAnimation(mNoItemsText, View.GONE);
            }

            // A collection with items that is not playing yet shows the loading image until the
            // first thumbnail arrives.
            if (!isEmpty && !mIsPlayingSlideShow) {
                // アイテム存在して再生中じゃない
                if (mSlideWidth > 0 && mSlideHeight > 0) {
                    Bitmap image = mPmoSsConnect.getRectResourceImage(
                            getContext(), R.drawable.img_gmenu_loading, mSlideWidth, mSlideHeight);
                    AnimationHelper.replaceImageBitmapWithCrossFade(
                            getResources(), mSlideImage, image, SLIDE_ANIM_DURATION);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Showing starts a fade-in and sets visibility at once. Hiding starts a fade-out and sets
     * visibility only after TEXT_ANIM_DURATION, so the view stays VISIBLE while it fades. Example:
     * a hide at 0 ms followed by a show at 1000 ms clears mPendingTextHide and treats the old
     * state as GONE, so the fade-in restarts, and the runnable at 3000 ms finds itself stale and
     * does nothing.
     */
    private void showTextFadeAnimation(final TextView textView, final int newVisibility) {
        if (textView == null) throw new IllegalStateException("textView == null");

        int oldVisibility = textView.getVisibility();
        if (mPendingTextHide != null && newVisibility == View.VISIBLE) {
            mPendingTextHide = null;
            oldVisibility = View.GONE;
        }
        // Nothing happens when the visibility is already the target and no hide is pending.
        if (oldVisibility != newVisibility) {
            if (newVisibility == View.VISIBLE) {
                textView.setAnimation(AnimationHelper.getFadeInAnimation(TEXT_ANIM_DURATION, 0));
                textView.setVisibility(newVisibility);
            } else {
                textView.setAnimation(AnimationHelper.getFadeOutAnimation(TEXT_ANIM_DURATION, 0));
                mPendingTextHide = new Runnable() {
                    @Override
                    public void run() {
                        if (mPendingTextHide == this) {
                            mPendingTextHide = null;
                            textView.setVisibility(newVisibility);
                        }
                    }
                };
                new Handler().postDelayed(mPendingTextHide, TEXT_ANIM_DURATION);
            }
        }
    }

    /**
     * Refreshes the whole header, then requests a new slide list only when items exist and the
     * modified date differs from the last call. Example: two calls with the same date start the
     * list request once, and the running slideshow continues. The stored date is updated whether
     * or not a request was made.
     */
    public void updateView(SsCollection collection, boolean isUpdatedInOneHour) {
        try {
            PmoSsVerifier.verifySsColleciton(collection);

            refreshView(collection);

            Integer itemCount = collection.getItemCount();
            if (itemCount == null) {
                itemCount = 0;
            }
            Date date = collection.getModifiedDate();
            long dateInMillis = date != null ? date.getTime() : 0;
            // A null modified date is compared as 0.
            if (itemCount > 0 && dateInMillis != mLastModifiedDateInMillis) {
                startSlideShow(collection.getCollectionId(), mPmoSsConnect, isUpdatedInOneHour);
            }
            mLastModifiedDateInMillis = dateInMillis;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Clears the guest slots and reads the participant list through the collection. If the list is
     * not available yet, it loads the user's own image into the host slot for host collections and
     * stops; the fetch callback re-enters this method on success. The host is identified by
     * participant type 1.
     */
    private void updateAvatarList(
            final SsCollection collection,
            final PmoSsConnect pmoSsConnect,
            final PmoImageUtil.DataSetChangeListener listener)
    {
        try {
            try {
                Context context = getContext();
                int avatarSize = context.getResources()
                        .getDimensionPixelSize(R.dimen.collection_detail_avatar_size);

                // クリア
                for (ImageView imageView : mGuestAvatarImageList) {
                    imageView.setImageDrawable(null);
                }

                // アバター
                ArrayList<SsParticipant> participantList =
                        collection.getParticipantList(pmoSsConnect, collection.getModifiedDate(), new SsCollection.ParticipantListListener() {
                    @Override
                    public void onParticipantListFetched(WebRequestManager.ResponseStatus status) {
                        if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                            updateAvatarList(collection, pmoSsConnect, listener);
                        }
                    }
                });
                // The NotReadyException ends this pass without logging.
                if (participantList == null) {
                    if (collection.isHostCollection()) {
                        PmoImageUtil.getMyImage(context, pmoSsConnect, avatarSize, mHostAvatarImage, listener);
                    }
                    throw new NotReadyException();
                }

                // One participant is counted as the host. With exactly 5 guests, 3 avatars are
                // shown and the fourth slot is hidden, so the text reads "+2". With 6 guests, 4
                // are shown and the text reads "+2". With 4 guests, all 4 are shown and the count
                // text is hidden.
                int guestCount = participantList.size() - 1;
                boolean isAvatar4Gone = guestCount == 5;
                int maxAvatarCount = isAvatar4Gone ? 3 : 4;
                int remainGuestCount = guestCount - maxAvatarCount;
                int index = 0;
                // Null participants and empty user ids are skipped without using a slot, but they
                // are still counted in guestCount above.
                for (SsParticipant participant : participantList) {
                    if (participant == null) {
                        PmoLog.e(TAG, "participant == null");
                        continue;
                    }
                    if (TextUtils.isEmpty(participant.getUserId())) {
                        PmoLog.e(TAG, "userId == empty");
                        continue;
                    }
                    if (participant.getParticipantType() == 1) {
                        // Host
                        PmoImageUtil.getUserImage(
                                participant, pmoSsConnect, avatarSize, mHostAvatarImage, listener);
                    } else {
                        // Guest
                        if (index < maxAvatarCount) {
                            PmoImageUtil.getUserImage(
                                    participant, pmoSsConnect, avatarSize, mGuestAvatarImageList[index], listener);
                            ++index;
                        }
                    }
                }

                // The fourth guest slot is hidden only in the exactly-5-guests case.
                mGuestAvatarImageList[3].setVisibility(isAvatar4Gone ? View.GONE : View.VISIBLE);

                // アバター残数
                if (remainGuestCount > 0) {
                    // INVISIBLE in the other branch keeps the text's space in the row, unlike
                    // GONE.
                    mAvatarRemainText.setText("+" + remainGuestCount); // TODO StringFormat + NumberFormat
                    mAvatarRemainText.setVisibility(View.VISIBLE);
                } else {
                    // TODO ゲスト数が0の時に空白にするか動的に非表示にするか
                    mAvatarRemainText.setVisibility(View.INVISIBLE);
                }
            } catch (NotReadyException e) {
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Only starts the refresh; if it does not succeed, the current avatars stay as they are.
     */
    private void refreshAvatarList(
            final SsCollection collection,
            final PmoSsConnect pmoSsConnect,
            final PmoImageUtil.DataSetChangeListener listener)
    {
        try {
            collection.refreshParticipantList(pmoSsConnect, new SsCollection.ParticipantListListener() {
                @Override
                public void onParticipantListFetched(WebRequestManager.ResponseStatus status) {
                    if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
                        updateAvatarList(collection, pmoSsConnect, listener);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Chooses the slide source from the recency flag. The result arrives in
     * onSsRecentItemListFetched or onSsHighScoreItemListFetched on this view.
     */
    private void startSlideShow(
            final String collectionId, PmoSsConnect pmoSsConnect, boolean isUpdatedInOneHour)
    {
        try {
            PmoSsVerifier.verifyCollectionId(collectionId);
            PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
            if (isUpdatedInOneHour) {
                pmoSsConnect.requestSsRecentlyAddedItemList(collectionId, this); // 10件
                PmoLog.v(TAG, "最終更新日時から1時間以内であれば最新10件でスライドショー再生");
            } else {
                pmoSsConnect.requestSsHighScoreItemList(collectionId, this); // 30件
                PmoLog.v(TAG, "最終更新日時から1時間以降であればHigh Score 30件でスライドショー再生");

            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The recent list starts from its first item, because moveToLastIndex is false.
     */
    @Override
    public void onSsRecentItemListFetched(
            WebRequestManager.ResponseStatus status,
            String collectionId,
            ArrayList<ContentDto> itemList)
    {
        // A failed status throws before the list is touched, so the previous slides keep playing.
        try {
            PmoSsVerifier.verifyResponseStatus(status);
            setSlideItemList(itemList, false);
            resumeSlideShow();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The high-score list tries to continue from the item that was current before the swap.
     */
    @Override
    public void onSsHighScoreItemListFetched(
            WebRequestManager.ResponseStatus status,
            String collectionId,
            ArrayList<ContentDto> itemList)
    {
        try {
            PmoSsVerifier.verifyResponseStatus(status);
            setSlideItemList(itemList, true);
            resumeSlideShow();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * An empty or null list throws and keeps the old list. Otherwise it stores the new list and,
     * when asked, finds the id of the previously current item in it. Example: the old current id
     * is "a" and the new list is [b, a, c], so both indices become 1. Without a match, or when not
     * asked, both become 0.
     */
    private void setSlideItemList(ArrayList<ContentDto> itemList, boolean moveToLastIndex)
            throws IllegalStateException
    {
        if (itemList == null || itemList.isEmpty()) throw new IllegalStateException("itemList == empty");

        // 前回再生中のアイテム（入れ替え発生時に同一アイテムを捜す用）
        String lastContentDtoId = null;
        if (mSlideItemList != null && !mSlideItemList.isEmpty()) {
            // This is the item at mSlideIndex, meaning the next one to load, not the one on
            // screen.
            ContentDto item = getCurrentItem();
            if (item != null) {
                lastContentDtoId = item.mId;
            }
        }
        // 入れ替え
        mSlideItemList = itemList;
        // 一覧更新処理完了後はアイテムを入れ替える
        int index = 0;
        // Null items and items with empty ids in the new list are logged and passed over during
        // the search.
        if (moveToLastIndex && !TextUtils.isEmpty(lastContentDtoId)) {
            // コレクション詳細（スライドショー再生時）は当初の最終アイテムの位置へ移動させる
            for (int i = 0; i < mSlideItemList.size(); ++i) {
                ContentDto item = mSlideItemList.get(i);
                if (item == null) {
                    PmoLog.e(TAG, "item == null");
                } else if (TextUtils.isEmpty(item.mId)) {
                    PmoLog.e(TAG, "item.mId == empty");
                } else if (lastContentDtoId.equals(item.mId)) {
                    index = i;
                    break;
                }
            }
        }
        // Both indices are set together, so a click right after a swap refers to a valid position
        // in the new list.
        mSlideIndex = index;
        mPlayingSlideIndex = index;
    }

    /**
     * Does nothing without a list, leaving the flag false; otherwise it runs a step at once,
     * replacing any pending step.
     */
    public void resumeSlideShow() {
        if (mSlideItemList != null && !mSlideItemList.isEmpty()) {
            mIsPlayingSlideShow = true;
            goToNextSlideAfterDelay(0);
        }
    }

    /**
     * The list and indices are kept, so resumeSlideShow continues from mSlideIndex.
     */
    public void pauseSlideShow() {
        mIsPlayingSlideShow = false;
        if (mHandler != null && mSlideShowRunnable != null) {
            mHandler.removeCallbacks(mSlideShowRunnable);
        }
    }

    /**
     * Unlike pause, it drops the runnable and clears the image, so the displayed bitmap is
     * released.
     */
    public void destroySlideShow() {
        mIsPlayingSlideShow = false;
        if (mHandler != null && mSlideShowRunnable != null) {
            mHandler.removeCallbacks(mSlideShowRunnable);
        }
        mSlideShowRunnable = null;
        mSlideImage.clearAnimation();
        mSlideImage.setImageDrawable(null);
    }

    /**
     * Removing before posting keeps at most one step pending.
     */
    private void goToNextSlideAfterDelay(int millis) {
        mHandler.removeCallbacks(mSlideShowRunnable);
        mHandler.postDelayed(mSlideShowRunnable, millis);
    }

    /**
     * A named class, so the one instance kept in mSlideShowRunnable can be cancelled by
     * removeCallbacks.
     */
    private class SlideShowRunnable implements Runnable {
        @Override
        public void run() {
            goToNextSlide();
        }
    }

    /**
     * Runs one slideshow step for mSlideIndex at the current slide size. A cached thumbnail is
     * cross-faded in, the next item is preloaded, and the next step follows after 8000 ms. A
     * thumbnail that is not cached or still loading is retried after 500 ms without moving on. A
     * failed status, another exception or an Error skips to the next item and retries after 3000
     * ms.
     */
    private void goToNextSlide() {
        int delay = SLIDE_SHOW_INTERVAL;
        boolean gotoNextSlide = true;
        try {
            ImageView imageView = mSlideImage;
            int thumbnailWidth = mSlideWidth;
            int thumbnailHeight = mSlideHeight;

            if (thumbnailWidth <= 0 || thumbnailHeight <= 0) throw new NotReadyException();

            ContentDto content = getCurrentItem();
            // The index and list are captured so the delayed update can tell whether
            // setSlideItemList replaced the list in the meantime.
            final int currentIndex = mSlideIndex;
            final ArrayList<ContentDto> currentList = mSlideItemList;
            RectThumbnailRequest request = new RectThumbnailRequest(
                    content, thumbnailWidth, thumbnailHeight, null);
            final RectThumbnailResult result = mPmoSsConnect
                    .getCachedRectThumbnail(request, 28);
            if (result == null) throw new IllegalStateException("result == null");
            FetchFileResult.FetchStatus status = result.result;
            Bitmap image = result.image;
            switch (status) {
            case SUCCEEDED:
                if (image == null) throw new IllegalStateException("thumbnail == null");
                AnimationHelper.replaceImageBitmapWithCrossFade(
                        getResources(), imageView, image, SLIDE_ANIM_DURATION);
                // The visible index changes half way through the fade, 2500 ms in; if the list was
                // swapped meanwhile, the update is skipped, so the old index is not applied to the
                // new list.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSlideItemList == currentList) {
                            mPlayingSlideIndex = currentIndex;
                        }
                    }
                }, SLIDE_ANIM_DURATION / 2);
                // Advancing here means the preload and the next step both target the following
                // item.
                int nextSlideIndex = seekToNextIndex();
                // With a single item, the next index wraps back to the current one, because
                // verifyIndex(0 + 1) is 0, and the slideshow stops after showing it.
                if (nextSlideIndex == currentIndex && mSlideItemList.size() == 1) {
                    // 1コンテンツの場合 -> スライド再生を停止
                    gotoNextSlide = false;
                } else {
                    // 次回を読込
                    prepareNextItem(nextSlideIndex, thumbnailWidth, thumbnailHeight);
                    // The wait covers the cross-fade and then the display interval.
                    delay += SLIDE_ANIM_DURATION;
                }
                break;

            case NOT_CACHED:
                // Starts the fetch; the retry 500 ms later sees LOADING or SUCCEEDED for the same
                // index.
                mPmoSsConnect.postRectThumbnailRequest(request, null, 28);
                throw new NotReadyException("NOT_CACHED: " + mSlideIndex);

            case LOADING:
                throw new NotReadyException("LOADING: " + mSlideIndex);

            default:
                throw new IllegalStateException("FAILED: " + mSlideIndex + " status: " + status);
            }
        } catch (NotReadyException e) {
            PmoLog.d(TAG, e.getMessage());
            // The index is not advanced, so the same item is tried again.
            delay = SLIDE_SHOW_RETRY_INTERVAL;
        } catch (Exception e) {
            // Advances past the failing item; the delay stays at SLIDE_SHOW_INTERVAL.
            PmoLog.e(TAG, e);
            seekToNextIndex();
        } catch (Error e) {
            PmoLog.e(TAG, e); // TODO ここをピンポイントで対策する（ライブラリ中とか）
            seekToNextIndex();
        }
        // gotoNextSlide is false only in the single-item case; a pause also stops the chain here.
        if (mIsPlayingSlideShow && gotoNextSlide) {
            goToNextSlideAfterDelay(delay);
        }
    }

    /**
     * Requests the next thumbnail ahead of time, so that the next step can usually find it cached;
     * failures are only logged.
     */
    private void prepareNextItem(int nextIndex, int thumbnailWidth, int thumbnailHeight) {
        try {
            ContentDto content = mSlideItemList.get(verifyIndex(nextIndex));
            RectThumbnailRequest request
                    = new RectThumbnailRequest(content, thumbnailWidth, thumbnailHeight, null);
            mPmoSsConnect.requestRectThumbnailIfNotCached(request, 28);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * An out-of-range index falls back to item 0 instead of throwing; for example, a list that
     * shrank to 5 with index 7 returns item 0. It throws for a null list or a null element.
     */
    private ContentDto getCurrentItem() throws IllegalStateException {
        ArrayList<ContentDto> items = mSlideItemList;
        if (items == null) throw new IllegalStateException("items == null");
        ContentDto content = items.get(verifyIndex(mSlideIndex));
        if (content == null) throw new IllegalStateException("content == null");
        return content;
    }

    /**
     * Moves mSlideIndex forward with wrap-around and returns the new value.
     */
    private int seekToNextIndex() {
        mSlideIndex = getNextIndex(mSlideIndex);
        return mSlideIndex;
    }

    private int getNextIndex(int index) {
        return verifyIndex(index + 1);
    }

    /**
     * Any index outside the list becomes 0, for example index 3 in a 3-item list gives 0. The list
     * must be non-null.
     */
    private int verifyIndex(int index) {
        if (index < 0 || mSlideItemList.size() <= index) index = 0;
        return index;
    }

}
