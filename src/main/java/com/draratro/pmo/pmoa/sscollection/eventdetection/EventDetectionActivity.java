/*
 * Screen reached from the event notice or the home badge that introduces building a photo album
 * from photos taken since the detected event began. onCreate marks creation as started in
 * EventStatus, sets up a two-page auto-scrolling pager with tap-able indicators and a dated title,
 * and starts a loader for local photos between the event start time and now. When loading
 * finishes, up to three thumbnails are requested and the splash view is hidden; an empty result
 * ends the screen. Next starts EventCreateCollectionActivity for a result, and an OK result seen
 * in onResume marks creation finished, opens the collection detail and closes this screen. A
 * Handler posts PageScrollRunnable five seconds after each page change; onPause cancels that post
 * and stops the image fetcher.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageUtil;
import com.draratro.pmo.pmoa.localphoto.LocalPhoto;
import com.draratro.pmo.pmoa.localphoto.LocalPhotoAsyncTaskLoader;
import com.draratro.pmo.pmoa.notification.Notification;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.startup.StartupActivity;
import com.draratro.pmo.pmoa.util.Badge.BadgeUtil;
import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.view.SlowAutoScrollViewPager;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class EventDetectionActivity extends PmoBaseActivity implements
        ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<ArrayList<LocalPhoto>> {

    private final static String TAG = EventDetectionActivity.class.getSimpleName();

    /**
     * Length in milliseconds of the page-slide animation, passed to setScrollDuration.
     */
    private static final int AUTO_SCROLL_DURATION_MILLIS = 500;
    /**
     * Idle time before the pager advances by itself; it restarts on every page change.
     */
    private static final long AUTO_SCROLL_DELAY_MILLIS = 5000;
    /**
     * Request code that onResume matches to recognise the collection-creation result.
     */
    private static final int INTENT_REQUEST_CREATE_COLLECTION = 1;

    public EventDetectionActivity() {
        // Initial view name. onCreate overrides it when the screen is opened from the badge.
        super("UI-NEW_EVENT_STEP1");
    }

    private SlowAutoScrollViewPager mViewPager;
    private EventDetectionPagerAdapter mPagerAdapter;
    /**
     * One indicator per pager page; getNextPageIndex only toggles between indexes 0 and 1.
     */
    private ImageView[] mIndicator = new ImageView[2];

    private Handler mHandler;
    private PageScrollRunnable mPageScrollRunnable;

    /**
     * Stays null until the loader delivers a non-empty list. onResume uses it to request the
     * thumbnails again after the screen returns to the foreground.
     */
    private ArrayList<LocalPhoto> mPhotoList;
    private LocalImageFetcher mImageFetcher;
    /**
     * Side length of each square thumbnail, computed once in onCreate.
     */
    private int mPhotoSizePx;

    /**
     * Slots filled in order by requestPhotoImages; fewer than three photos leaves the later slots
     * untouched.
     */
    private ImageView[] mPhotoImages = new ImageView[3]; // photo 0 - photo 2
    private View mSplashView;

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity baseActivity) {
        return null;
    }

    // =========================================================================
    // activity lifecycle
    // =========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_introduction_activity);

        EventStatus eventStatus;
        String action = null;
        boolean isFromBadge = false;

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }
        // Only the badge action changes behaviour. Any other action, or none, is treated as a
        // launch from the notice.
        if ("jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION_FROM_BADGE".equals(action)) {
            isFromBadge = true;
            setViewName("UI-NEW_EVENT_STEP2_BY_BADGE");
        }

        eventStatus = EventStatus.getInstance(this);
        // Marked before the UI is set up; only a successful result in onResume marks it finished.
        eventStatus.setCreatingEventCollectionStarted(); // イベント創作中

        mPagerAdapter = new EventDetectionPagerAdapter(this);
        mViewPager = (SlowAutoScrollViewPager) findViewById(R.id.viewpager_introduction);
        mViewPager.setScrollDuration(AUTO_SCROLL_DURATION_MILLIS);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        mHandler = new Handler();
        mPageScrollRunnable = new PageScrollRunnable(mViewPager);

        mIndicator[0] = (ImageView) findViewById(R.id.indicator_1);
        mIndicator[1] = (ImageView) findViewById(R.id.indicator_2);
        for (int i = 0; i < mIndicator.length; i++) {
            // Final copy so each click listener captures its own index.
            final int position = i;
            mIndicator[position].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(position);
                }
            });
        }

        // ヒントの文言に下線を付ける
        TextView txtHint = (TextView) findViewById(R.id.txt_hint);
        CharSequence text = txtHint.getText();
        SpannableStringBuilder spannableMsgBuilder = new SpannableStringBuilder(text);
        // Underlines the whole hint text by spanning from 0 to its length.
        spannableMsgBuilder
                .setSpan(new UnderlineSpan(), 0, text.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtHint.setText(spannableMsgBuilder);

        // ヒントページへ遷移
        View viewHint = findViewById(R.id.view_hint);
        viewHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEventDetectionHint();
            }
        });

        // フォトアルバムのタイトル作成
        long time = eventStatus.getEventStartedTime(); // イベントの開始時刻を使う
        // The title date is the event start time rather than today's date, matching the start of
        // the loader's time window.
        TextView txtTitle = (TextView) findViewById(R.id.txt_photo_album_title);
        String displayDate = LocaleUtil.getYearMonthDayText(this, time);
        txtTitle.setText(getString(R.string.str_label_photo_album_title, displayDate));

        // 表示する写真 3枚
        mPhotoImages[0] = (ImageView) findViewById(R.id.img_photo_1);
        mPhotoImages[1] = (ImageView) findViewById(R.id.img_photo_2);
        mPhotoImages[2] = (ImageView) findViewById(R.id.img_photo_3);

        // 写真サイズ
        Resources res = getResources();
        // Screen width minus two side margins and two photo margins, split into three and rounded
        // down by integer division. For example, 1080 px width with a 32 px side margin and an 8
        // px photo margin gives (1080 - 64 - 16) / 3 = 333 px.
        mPhotoSizePx = (DisplayUtil.getDisplayMetrics(this).widthPixels
                - res.getDimensionPixelSize(R.dimen.event_detection_side_margin) * 2
                - res.getDimensionPixelSize(R.dimen.event_detection_photo_margin) * 2)
                / 3 /* 余白を除いて 3等分 */;

        final Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button nextButton = (Button) findViewById(R.id.btn_next);
        // The launch action is forwarded to EventCreateCollectionActivity, so the next screen also
        // knows whether the flow began from the badge.
        final String startAction = action;
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPhotoAlbumCreation(startAction);
            }
        });

        mSplashView = findViewById(R.id.view_splash);
        mImageFetcher = new LocalImageFetcher(this);

        // Thumbnails appear later, in onLoadFinished, once the loader delivers.
        startLoadLocalPhotos(); // 非同期でロードするだけで、Viewへの画像設定はこのタイミングでは設定されない

        // Highlights the first indicator to match the pager's initial page.
        updatePageLayout(0);

        // From the badge, a Cancel button is offered and the badge analytics are sent. From the
        // notice, Cancel is hidden and the tap is reported with the stored notice type.
        if (isFromBadge) {
            cancelButton.setVisibility(View.VISIBLE);

            setViewName("UI-NEW_EVENT_STEP1_BY_BADGE");
            SsSiteCatalystHelper.sendStartCreationByEventDetectedFromBadge();
        }
        else {
            cancelButton.setVisibility(View.GONE);

            SsSiteCatalystHelper.sendEventDetectionTapped(eventStatus.getShownNotificationType(), EventDetectionHelper.getLastCharOfUserId(this));
            SsSiteCatalystHelper.sendStartCreationByEventDetected(eventStatus.getShownNotificationType());
        }

        // ホームのバッジと通知を消す
        BadgeUtil.disableHomeBadge(this);
        // The notice is dismissed here because the user has already reached this screen.
        Notification.dismiss(this, Notification.ID_EVENT_DETECTION);
    }

    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }

    private void updatePageLayout(int index) {
        PmoLog.v(TAG, "index:" + index);
        try {
            for (int i = 0; i < mIndicator.length; i++) {
                if (i == index) {
                    mIndicator[i].setImageResource(R.drawable.img_oobe_indicator_on);
                } else {
                    mIndicator[i].setImageResource(R.drawable.img_oobe_indicator_off);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A finish request is handled first, and the return skips restarting the fetcher and the
        // auto-scroll.
        if (mActivityResult != null) {
            if (mActivityResult.mResultCode == ActivityResultDto.RESULT_FINISH_REQUIRED) {
                finish();
                return;
            }

            // On a successful creation result, the collection ID from the returned intent is
            // forwarded to the detail screen before this one closes.
            if ((mActivityResult.mRequestCode == INTENT_REQUEST_CREATE_COLLECTION)
                    && (mActivityResult.mResultCode == RESULT_OK)) {
                EventStatus eventStatus;
                eventStatus = EventStatus.getInstance(this);
                eventStatus.setCreatingEventCollectionFinished(); // イベント創作完了

                showSsCollectionDetail(mActivityResult.mIntent);
                finish();
                return;
            }
        }

        // Paired with stop in onPause, so thumbnail requests run only while the screen is visible.
        mImageFetcher.start();

        startAutoScrollAfterDelay();

        // The list is non-null only after a load has finished, so on a later resume the splash is
        // hidden and the thumbnails are re-requested.
        if (mPhotoList != null) {
            mSplashView.setVisibility(View.GONE);
            requestPhotoImages(mPhotoList);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mImageFetcher.stop();

        cancelAutoScroll();
    }

    // =========================================================================
    // start load local photos
    // =========================================================================

    private void startLoadLocalPhotos() {
        LoaderManager loaderMgr = getLoaderManager();
        loaderMgr.initLoader(0, null, this);
    }

    // =========================================================================
    // impl LoaderCallbacks< ArrayList< LocalPhoto >>
    // =========================================================================

    @Override
    public Loader<ArrayList<LocalPhoto>> onCreateLoader(int id, Bundle args) {
        // The query covers the event start time up to the moment the loader is created.
        EventStatus eventStatus = EventStatus.getInstance(this);
        long startTime = eventStatus.getEventStartedTime();
        long endTime = System.currentTimeMillis();

        Loader<ArrayList<LocalPhoto>> loader = new LocalPhotoAsyncTaskLoader(this, startTime, endTime);
        // forceLoad starts the query right away instead of waiting for the LoaderManager to start
        // it.
        loader.forceLoad();

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LocalPhoto>> loader, ArrayList<LocalPhoto> photoList) {
        // An empty result leaves nothing to show, so the user sees a general error and the screen
        // closes. As a result, requestPhotoImages never gets an empty list from here.
        if ((photoList == null) || photoList.isEmpty()) {
            showToast(R.string.str_error_general_withoutcode);
            finish();
            return;
        }
        mPhotoList = photoList;
        requestPhotoImages(mPhotoList);
        mSplashView.setVisibility(View.GONE);

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LocalPhoto>> loader) {
        // 何もしない
    }

    // =========================================================================
    // load local photos to view
    // =========================================================================

    private void requestPhotoImages(ArrayList<LocalPhoto> photoList) {
        try {
            LocalPhoto[] photoListArray;
            // One or two photos are shown as they are. Three or more are reduced to the first,
            // middle and last: size 7 picks indexes 0, 3 and 6, and size 4 picks 0, 1 and 3.
            int size = photoList.size();
            if (size == 1) {
                photoListArray = photoList.toArray(new LocalPhoto[0]);
            } else if (size == 2) {
                photoListArray = photoList.toArray(new LocalPhoto[0]);
            } else {
                photoListArray = new LocalPhoto[] {
                        photoList.get(0),               // first
                        photoList.get((size - 1) / 2),  // center
                        photoList.get(size - 1)         // last
                };
            }

            // The array never holds more than three photos, so each one maps to one of the three
            // image slots.
            for (int i = 0; i < photoListArray.length; i++) {
                LocalPhoto photo = photoListArray[i];
                ImageView imageView = mPhotoImages[i];
                LocalImageUtil.requestSquareThumbnail(this, mImageFetcher, photo.mFilePath, mPhotoSizePx, imageView);
            }
        } catch (Exception e) {
            // A failed thumbnail request is only logged, and the remaining slots keep whatever
            // they already show.
            PmoLog.e(TAG, e);
        }
    }

    // =========================================================================
    // impl OnPageChangeListener to control scrolling
    // =========================================================================

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do
    }

    @Override
    public void onPageSelected(int index) {
        // Resetting the timer here means the five-second delay counts from the last page change,
        // whether a swipe, an indicator tap or an auto-scroll.
        updatePageLayout(index);

        // reset timer
        cancelAutoScroll();
        startAutoScrollAfterDelay();
    }

    private void cancelAutoScroll() {
        if (mPageScrollRunnable != null) {
            // Removes any pending post, so at most one scroll is queued at a time.
            mHandler.removeCallbacks(mPageScrollRunnable);
        }
    }

    private int getNextPageIndex(int currentPageIndex) {
        // Toggles between the two pages: 0 becomes 1, and any other index becomes 0.
        return (currentPageIndex == 0) ?
                1 : 0;
    }

    private void startAutoScrollAfterDelay() {
        try {
            if (mHandler == null) {
                throw new IllegalStateException("mHandler == null");
            }
            if (mPageScrollRunnable == null) {
                throw new IllegalStateException("mPageScrollRunnable == null");
            }

            // The target page is fixed when the post is made; the runnable checks it again when it
            // runs.
            int currentPageIndex = mViewPager.getCurrentItem();
            int nextPageIndex = getNextPageIndex(currentPageIndex);
            mPageScrollRunnable.setNextPageIndex(nextPageIndex);
            mHandler.postDelayed(mPageScrollRunnable, AUTO_SCROLL_DELAY_MILLIS);
        } catch (Exception e) {
            PmoLog.e(TAG, e); // catchで済ませる
        }
    }

    /**
     * A static nested class holds only the pager, not the activity, so a queued post does not keep
     * the activity itself referenced.
     */
    private static class PageScrollRunnable implements Runnable {

        private ViewPager mViewPager;
        private int mNextPageIndex = 0;

        public PageScrollRunnable(ViewPager viewPager) {
            mViewPager = viewPager;
        }

        public void setNextPageIndex(int index) {
            mNextPageIndex = index;
        }

        @Override
        public void run() {
            // 表示中のインデックスが次のインデックスと異なる場合のみ切り替える
            int currentPageIndex = mViewPager.getCurrentItem();
            // If the user has already moved to the target page, nothing happens.
            if (currentPageIndex != mNextPageIndex) {
                mViewPager.setCurrentItem(mNextPageIndex);
            }
        }
    }

    // =========================================================================
    // jump page for the link
    // =========================================================================

    private void showEventDetectionHint() {
        try {
            // The hint page opens in a separate viewing app; a failure such as no app to handle it
            // shows a retry-later toast.
            Uri uri = Uri.parse(LocaleUtil.getEventDetectionHintUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void startPhotoAlbumCreation(String action) {
        Intent intent = new Intent(this, EventCreateCollectionActivity.class);
        intent.setAction(action);
        // The returned result reaches onResume through mActivityResult, where it is matched by
        // this request code.
        startActivityForResult(intent, INTENT_REQUEST_CREATE_COLLECTION);
    }

    private void showSsCollectionDetail(Intent result) {
        // Passes on the ID created by EventCreateCollectionActivity, together with a source marker
        // of 1, to StartupActivity, which shows the detail screen.
        String collectionId = result.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
        Intent intent = new Intent(this, StartupActivity.class)
                .setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL")
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId)
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_FROM", 1)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
