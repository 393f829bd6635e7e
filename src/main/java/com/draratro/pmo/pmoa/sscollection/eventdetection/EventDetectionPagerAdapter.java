/*
 * Supplies a two-page introduction pager in which each page is inflated from one layout. Each page
 * gets the image and the text at its index in two parallel resource arrays. instantiateItem adds
 * the inflated view to the container and returns that same view as the page key. isViewFromObject
 * compares that key by equality, and destroyItem removes it again.
 */
package com.draratro.pmo.pmoa.sscollection.eventdetection;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

public class EventDetectionPagerAdapter extends PagerAdapter {

    private static final String TAG = "EventIntroductionPagerAdapter";
    /**
     * Must match the length of both resource arrays, since instantiateItem indexes them with any
     * position below this count.
     */
    private static final int NUM_OF_PAGES = 2;

    private static final int[] sImageResources = {
        R.drawable.img_event_detection_oobe_1,
        R.drawable.img_event_detection_oobe_2
    };

    private static final int[] sDescResources = {
            R.string.str_message_lets_gather_photos,
            R.string.str_message_join_by_browser
    };

    private LayoutInflater mInflater;

    /**
     * Fails fast on a null context because every later instantiateItem call needs the inflater
     * obtained here.
     */
    public EventDetectionPagerAdapter(Context context) throws NullPointerException {

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return NUM_OF_PAGES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int index) {

        PmoLog.d(TAG, "index: " + index + " / " + NUM_OF_PAGES);

        View baseLayout = null;

        try {

            // An out-of-range index is thrown here and caught below, so the method logs it and
            // returns null instead of a page.
            if (index < 0 || index >= NUM_OF_PAGES) {
                throw new IllegalStateException("invalid index: " + index);
            }

            baseLayout = mInflater.inflate(R.layout.event_introduction_page_view, container, false);

            ImageView imageView = (ImageView) baseLayout.findViewById(R.id.img_introduction);
            imageView.setImageResource(sImageResources[index]);

            TextView textDescription = (TextView) baseLayout.findViewById(R.id.txt_description);
            textDescription.setText(sDescResources[index]);

            container.addView(baseLayout);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            baseLayout = null;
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
