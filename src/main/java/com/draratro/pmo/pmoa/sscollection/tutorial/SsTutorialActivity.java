/*
 * Shows a three-page swipeable tutorial and closes itself with a success result when the start
 * button on its last page is pressed. onCreate builds the ViewPager with an SsTutorialPagerAdapter
 * and registers this activity both as the page-change listener and as the adapter's start-button
 * listener. Each page selection sends that page's name to SiteCatalystHelper and moves the
 * highlighted indicator to the selected page. Every onResume calls setSsTutorialDisplayed on the
 * shared AppSettingStore.
 */
package com.draratro.pmo.pmoa.sscollection.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsTutorialActivity extends PmoBaseActivity
                            implements ViewPager.OnPageChangeListener, SsTutorialPagerAdapter.OnStartButtonClickListener {

    private static final String TAG = "SsTutorialActivity";

    /**
     * Page names indexed by pager position; onPageSelected range-checks against this length, so it
     * needs one entry per adapter page.
     */
    private static final String[] sPageNameList = new String[] {
            "UI-OOBE_SS_STEP1",
            "UI-OOBE_SS_STEP2",
            "UI-OOBE_SS_STEP3"
    };

    private SsTutorialPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    /**
     * One indicator per page, filled in onCreate; onPageSelected indexes it by page position, so
     * its length must match the page count.
     */
    private ImageView[] mIndicator = new ImageView[3];

    public SsTutorialActivity() {
        super(null);
    }

    //------------------------
    //  (1) lifecycle
    //------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any setup exception is logged and not rethrown, so the activity keeps running after a
        // failed setup.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_tutorial_activity);

            // set up ViewPager & Adapter
            mPagerAdapter = new SsTutorialPagerAdapter(this, this);
            mViewPager = (ViewPager)this.findViewById(R.id.viewpager);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setOnPageChangeListener(this);

            // set indicators
            mIndicator[0] = (ImageView)this.findViewById(R.id.img_indicator_1);
            mIndicator[1] = (ImageView)this.findViewById(R.id.img_indicator_2);
            mIndicator[2] = (ImageView)this.findViewById(R.id.img_indicator_3);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, including returning to the activity, not only the first display.
        AppSettingStore.getInstance().setSsTutorialDisplayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //------------------------
    //  (2) OnPageChangeListener
    //------------------------

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        PmoLog.v(TAG, "index:" + index);

        // Example: index 2 passes because the length is 3, while index 3 or -1 is only logged as
        // illegal.
        if (0 <= index && sPageNameList.length > index) {
            // send page name to sitecatalyst
            SiteCatalystHelper.sendPageName(sPageNameList[index]);

            // change page indicator of pager
            for (int i = 0; i < mIndicator.length; i++) {
                // All indicators are reset first, then the selected one is marked. For index 1,
                // the first and third show the "others" icon and the second shows "current".
                mIndicator[i].setImageResource(R.drawable.img_icon_pageothers);
            }
            mIndicator[index].setImageResource(R.drawable.img_icon_pagecurrent);
        } else {
            PmoLog.e(TAG, "illegal index: " + index);
        }
    }

    //------------------------
    //  (3) start button in pager
    //------------------------

    @Override
    public void onStartButtonClicked() {
        // The adapter attaches this callback only to the button on the last page.
        finishActivity();
    }

    //
    //------------------------
    //      private methods
    //------------------------

    private void finishActivity() {
        // The intent carries no extras; the caller receives only RESULT_OK.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
