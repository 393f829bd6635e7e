/*
 * Shows a three-page introduction in a ViewPager fed by SsIntroductionPagerAdapter, with three
 * indicator images and back/next buttons. Each page change reaches updatePageLayout through
 * onPageSelected. That method sends the page name to SiteCatalystHelper, highlights the matching
 * indicator and rewires the buttons for that position. The last page's button finishes the
 * activity with RESULT_OK. The tutorial is marked as displayed as soon as onCreate completes, not
 * when the user reaches the end.
 */
package com.draratro.pmo.pmoa.sscollection.introduction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsIntroductionActivity extends PmoBaseActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "SsIntroductionActivity";

    /**
     * Indexed by page position; its length, the three indicators and the adapter's page count must
     * stay equal, because updatePageLayout rejects any index past this list.
     */
    private static final String[] sPageNameList = new String[] {
        "UI-OOBE_SS_STEP1",
        "UI-OOBE_SS_STEP2",
        "UI-OOBE_SS_STEP3"
    };

    private SsIntroductionPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private ImageView[] mIndicator = new ImageView[3];

    private Button mBackButton;
    private Button mNextButton;

    public SsIntroductionActivity() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and swallowed, leaving the activity on screen
        // possibly only partly set up.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ss_introduction_activity);

            mPagerAdapter = new SsIntroductionPagerAdapter(SsIntroductionActivity.this);
            mViewPager = (ViewPager) findViewById(R.id.ss_introduction_viewpager);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.addOnPageChangeListener(this);

            mIndicator[0] = (ImageView) findViewById(R.id.ss_introduction_indicator_1);
            mIndicator[1] = (ImageView) findViewById(R.id.ss_introduction_indicator_2);
            mIndicator[2] = (ImageView) findViewById(R.id.ss_introduction_indicator_3);
            // Each indicator captures its own index, so tapping the second one jumps to page 1.
            for (int i = 0; i < mIndicator.length; i++) {
                final int index = i;
                mIndicator[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(index);
                    }
                });
            }

            mBackButton = (Button) findViewById(R.id.btn_back);
            mNextButton = (Button) findViewById(R.id.btn_next);

            // The first page is laid out directly here, since onPageSelected only reports later
            // page changes.
            updatePageLayout(0);

            // Written only if every setup step above succeeded, since an exception skips this
            // line.
            AppSettingStore.getInstance(this).setSsTutorialDisplayed();

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void updateStatusBarColorIfLollipop() {
        setStatusBarColorIfLollipop(R.color.status_bar_white);
    }

    /**
     * An index outside 0..2 throws before any view changes, so the layout stays as it was and the
     * error is only logged. Buttons get fresh listeners that capture index. For 0, back is hidden
     * and next goes to 1. For 2, back goes to 1 and next, labelled get started, finishes. For 1,
     * back goes to 0 and next goes to 2.
     */
    private void updatePageLayout(final int index) {
        PmoLog.v(TAG, "index:" + index);

        try {
            if (0 <= index && index < sPageNameList.length) {
                SiteCatalystHelper.sendPageName(sPageNameList[index]);
            } else {
                throw new IllegalStateException("illegal index: " + index);
            }

            for (int i = 0; i < mIndicator.length; i++) {
                if (i == index) {
                    mIndicator[i].setImageResource(R.drawable.img_icon_pagecurrent);
                } else {
                    mIndicator[i].setImageResource(R.drawable.img_icon_pageothers);
                }

                if (index == 0) {
                    mBackButton.setVisibility(View.INVISIBLE);
                    mNextButton.setVisibility(View.VISIBLE);
                    mNextButton.setText(R.string.str_btn_next);
                    mNextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(index + 1);
                        }
                    });

                } else if (index == mIndicator.length - 1) {
                    mBackButton.setVisibility(View.VISIBLE);
                    mBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(index - 1);
                        }
                    });

                    mNextButton.setVisibility(View.VISIBLE);
                    mNextButton.setText(R.string.str_btn_getstarted);
                    mNextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivity();
                        }
                    });

                } else {
                    mBackButton.setVisibility(View.VISIBLE);
                    mBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(index - 1);
                        }
                    });

                    mNextButton.setVisibility(View.VISIBLE);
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
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Called for swipes and for the setCurrentItem calls made by indicators and buttons, so every
     * path updates the layout and page tracking.
     */
    @Override
    public void onPageSelected(int position) {
        updatePageLayout(position);
    }

    /**
     * The result carries an empty intent; the caller learns the user reached the end from
     * RESULT_OK.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

}
