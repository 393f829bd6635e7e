/*
 * Runs a three-page introduction carousel behind a splash view that stays visible until the
 * introduction images are ready. onCreate wires the ViewPager to an IntroductionPagerAdapter that
 * reports zero pages until told fetching has finished, plus three tappable page indicators and
 * back/next buttons. updatePageLayout relabels and retargets the buttons for the current page and
 * sends that page's name to analytics. onResume either waits on a fetch already running, starts a
 * fetch and waits, or proceeds at once; waiting happens on a worker thread and completion is
 * posted back to the main thread. Leaving through skip or the last page records that the
 * introduction was shown and returns RESULT_OK.
 */
package com.draratro.pmo.pmoa.startup.introdcution;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;
import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache;
import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgFetchController;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.tablet.PersonalSpace.R;

public class IntroductionActivity extends PmoBaseActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "IntroductionActivity";

    /**
     * Indexed by page position; its length of 3 matches the indicator array and the adapter's page
     * count.
     */
    private static final String[] sPageNameList = {
            "UI-OOBE-STEP1", "UI-OOBE-STEP2", "UI-OOBE-STEP3" };

    private IntroductionPagerAdapter mPagerAdapter = null;
    private ViewPager mViewPager = null;
    private ImageView[] mIndicator = new ImageView[3];
    private Button mBackButton;
    private Button mNextButton;
    private View mSplashView;
    private OobeImgCache mImageCache;

    public IntroductionActivity() {
        super(null);
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is only logged, so later methods null-check the fields this
        // block sets.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.introduction_activity);

            mImageCache = OobeImgCache.getInstance(this);
            mPagerAdapter = new IntroductionPagerAdapter(this, mImageCache);

            mViewPager = (ViewPager) findViewById(R.id.viewpager_introduction);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.addOnPageChangeListener(this);

            mIndicator[0] = (ImageView) findViewById(R.id.indicator_1);
            mIndicator[1] = (ImageView) findViewById(R.id.indicator_2);
            mIndicator[2] = (ImageView) findViewById(R.id.indicator_3);
            for (int i = 0; i < mIndicator.length; ++i) {
                // A final copy of the loop counter is captured, so each indicator jumps to its own
                // page.
                final int position = i;
                mIndicator[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(position);
                    }
                });
            }

            mBackButton = (Button) findViewById(R.id.btn_back);
            mNextButton = (Button) findViewById(R.id.btn_next);

            mSplashView = findViewById(R.id.view_splash);

            // Page 0 is laid out explicitly, because onPageSelected does not fire for the pager's
            // initial page.
            updatePageLayout(0);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

    }

    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }

    private void updatePageLayout(final int index) {
        PmoLog.v(TAG, "index:" + index);


        try {
            // An out-of-range index throws into the catch below, so the indicators and buttons
            // keep their previous state.
            if (index < 0 || sPageNameList.length <= index) {
                throw new IllegalStateException("illegal index: " + index);
            }

            // sitecatalyst
            SiteCatalystHelper.sendPageName(sPageNameList[index]);

            // Only the indicator whose position equals index is drawn as on; the rest are off.
            for (int i = 0; i < mIndicator.length; ++i) {
                if (i == index) {
                    mIndicator[i].setImageResource(R.drawable.img_oobe_indicator_on);
                } else {
                    mIndicator[i].setImageResource(R.drawable.img_oobe_indicator_off);
                }

                // Button roles by page: index 0 gives Skip (finish) and Next (to 1); index 2 gives
                // Back (to 1) and Next (finish); index 1 gives Back (to 0) and Next (to 2). The
                // listeners are replaced on every page change and capture index, so they always
                // target the neighbours of the page shown.
                if (index == 0) {
                    // [Skip] [Next]
                    mBackButton.setText(R.string.str_btn_skip);
                    mBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivity();
                        }
                    });

                    mNextButton.setText(R.string.str_btn_next);
                    mNextButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(index + 1);
                        }
                    });

                } else if (index == mIndicator.length - 1) {
                    // [Back] [Next], where next finishes
                    mBackButton.setText(R.string.str_btn_back);
                    mBackButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(index - 1);
                        }
                    });

                    mNextButton.setText(R.string.str_btn_next);
                    mNextButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finishActivity();
                        }
                    });

                } else {
                    // [Back] [Next]
                    mBackButton.setText(R.string.str_btn_back);
                    mBackButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(index - 1);
                        }
                    });

                    mNextButton.setText(R.string.str_btn_next);
                    mNextButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(index + 1);
                        }
                    });

                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final OobeImgFetchController fetchController = OobeImgFetchController.getInstance(this);

        // A fetch already running is waited on; with nothing cached a fetch is started and then
        // waited on; otherwise the pages are shown at once.
        if (fetchController.isRunning()) {
            // wait for prefetch if processing
            waitForPrefetch();
        } else if (!mImageCache.isIntroductionImageOnMemCache(this)) {
            // if empty in cache, fetch image
            fetchController.start(false);
            waitForPrefetch();
        } else {
            onPrefetchFinished();
        }
    }

    private void waitForPrefetch() {
        PmoLog.v(TAG);

        // Created on the main thread here, so the completion callback posted to it runs on the
        // main thread, where views may be touched.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newCachedThreadPool();

        final OobeImgFetchController fetchController = OobeImgFetchController.getInstance(this);
        // The blocking wait runs on a worker thread so the main thread stays responsive while the
        // splash is shown.
        executor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    // Checked again because the fetch may have ended between onResume's check and
                    // this point.
                    if (fetchController.isRunning()) {
                        fetchController.waitForFetch();
                    }
                } catch (InterruptedException e) {
                    PmoLog.e(TAG, e);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPrefetchFinished();

                        // ensure at the end of process
                        fetchController.release();
                    }
                });
            }
        });
    }

    private void onPrefetchFinished() {
        PmoLog.v(TAG);

        // Both fields may be null if onCreate failed partway.
        if (mPagerAdapter != null) {
            // This raises the adapter's page count from 0 to 3, and notifyDataSetChanged makes the
            // pager build the pages.
            mPagerAdapter.setFetchFinished();
            mPagerAdapter.notifyDataSetChanged();
        }
        if (mSplashView != null) {
            mSplashView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int index) {
        updatePageLayout(index);
    }

    private void finishActivity() {
        try {
            // A failure to store the shown flag is logged, and the activity still finishes with
            // RESULT_OK.
            PreferenceStore.setOobeDisplayed(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
