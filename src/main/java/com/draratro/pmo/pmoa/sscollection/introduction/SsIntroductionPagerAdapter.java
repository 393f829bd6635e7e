/*
 * Supplies the three introduction pages to a ViewPager, each built from one layout filled with the
 * image and two strings at the same index of the resource arrays. The page view itself serves as
 * the key object. instantiateItem adds and returns it, isViewFromObject matches a view against it,
 * and destroyItem removes it from the container.
 */
package com.draratro.pmo.pmoa.sscollection.introduction;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsIntroductionPagerAdapter extends PagerAdapter {

    private static final String TAG = "SsIntroductionPagerAdapter";

    /**
     * Must match the length of the three resource arrays and the activity's indicator count;
     * indices at or past it are rejected.
     */
    private static final int NUM_OF_PAGES = 3;

    private static final int[] sImageResources = new int[] {
        R.drawable.img_oobe_ss_introduction_step1,
        R.drawable.img_oobe_ss_introduction_step2,
        R.drawable.img_oobe_ss_introduction_step3
    };

    private static final int[] sDesc1Resources = new int[] {
        R.string.str_oobe_ss_step1_description1,
        R.string.str_oobe_ss_step2_description1,
        R.string.str_oobe_ss_step3_description1
    };

    private static final int[] sDesc2Resources = new int[] {
        R.string.str_oobe_ss_step1_description2,
        R.string.str_oobe_ss_step2_description2,
        R.string.str_oobe_ss_step3_description2
    };

    private LayoutInflater mInflater;

    /**
     * A null context throws IllegalArgumentException here rather than failing later when pages are
     * inflated.
     */
    public SsIntroductionPagerAdapter(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return NUM_OF_PAGES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int index) {
        PmoLog.d(TAG, "index:" + index);
        View baseLayout = null;
        try {
            if (index < 0 || index >= NUM_OF_PAGES) {
                throw new IllegalStateException("invalid index: " + index);
            }

            baseLayout = mInflater.inflate(R.layout.ss_introduction_page_view, container, false);
            {
                ImageView introductionImage = (ImageView) baseLayout.findViewById(R.id.ss_introduction_image);
                introductionImage.setImageResource(sImageResources[index]);

                TextView introductionDesc1 = (TextView) baseLayout.findViewById(R.id.ss_introduction_description1);
                introductionDesc1.setText(sDesc1Resources[index]);

                TextView introductionDesc2 = (TextView) baseLayout.findViewById(R.id.ss_introduction_despcription2);
                introductionDesc2.setText(sDesc2Resources[index]);
            }
            container.addView(baseLayout);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return baseLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

}
