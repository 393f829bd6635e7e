/*
 * Supplies the three tutorial pages to a ViewPager. Each page is inflated from one layout and
 * filled from parallel resource arrays using the page index. Only the last page shows a start
 * button, whose clicks go to the listener passed to the constructor. Pages are added to the
 * container when the pager asks for them and removed when it destroys them, and the page view
 * itself is the key that identifies each page.
 */
package com.draratro.pmo.pmoa.sscollection.tutorial;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * pager adapter for sscollection tutorial.
 *
 */
public class SsTutorialPagerAdapter extends PagerAdapter {

    private static final String TAG = "SsTutorialPagerAdapter";

    /**
     * Bounds the valid index range in instantiateItem; each resource array below must have at
     * least this many entries.
     */
    private static final int NUM_OF_PAGES = 3;

    private static final int[] sImageResources = new int[] {
            R.drawable.img_oobe_ssintroduction_step1,
            R.drawable.img_oobe_ssintroduction_step2,
            R.drawable.img_oobe_ssintroduction_step3,
    };

    /**
     * All three pages use the same title string; only the images and descriptions change per page.
     */
    private static final int[] sTitleResources = new int[] {
            R.string.str_oobe_ss_steps_title,
            R.string.str_oobe_ss_steps_title,
            R.string.str_oobe_ss_steps_title,
    };

    private static final int[] sDescResources = new int[] {
            R.string.str_oobe_ss_step1_description,
            R.string.str_oobe_ss_step2_description,
            R.string.str_oobe_ss_step3_description,
    };

    //
    //------------------------
    // members
    //------------------------

    private LayoutInflater mInflater;
    /**
     * The constructor's checks mean this is never null once the adapter is built.
     */
    private OnStartButtonClickListener mListener;

    //
    //------------------------
    // constructor
    //------------------------

    public SsTutorialPagerAdapter(Context context, OnStartButtonClickListener listener)
            throws IllegalArgumentException {

        // Both arguments are checked before use, so the inflater lookup and every button click
        // have a non-null source.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
    }

    //
    //------------------------
    // implemented interfaces
    //------------------------

    @Override
    public int getCount() {
        // Fixed count; it does not depend on the lengths of the resource arrays.
        return NUM_OF_PAGES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int index) {
        PmoLog.d(TAG, "index:" + index);

        RelativeLayout layout = null;

        // An out-of-range index throws inside this block and is only logged, so that call returns
        // null with nothing added to the container.
        try {
            // index validation check
            if (0 <= index  && NUM_OF_PAGES > index) {
                // inflate base-layout
                layout = (RelativeLayout)mInflater.inflate(R.layout.ss_tutorial_page_view, layout);

                // set image
                ImageView img = (ImageView)layout.findViewById(R.id.img_tutorial);
                img.setImageResource(sImageResources[index]);

                // set title
                TextView title = (TextView)layout.findViewById(R.id.txt_tutorial_title);
                title.setText(sTitleResources[index]);

                // set description
                TextView desc = (TextView)layout.findViewById(R.id.txt_tutorial_despcription);
                desc.setText(sDescResources[index]);

                // For three pages this is true only at index 2, so earlier pages keep the button
                // in whatever visibility the layout gives it.
                if (index == NUM_OF_PAGES - 1) {
                    // set and show start button
                    Button btn = (Button)layout.findViewById(R.id.btn_start);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onStartButtonClicked();
                            }
                        }
                    });
                }

            } else {
                throw new IllegalStateException("invalid index: " + index);
            }

            container.addView(layout);
        } catch (Exception e) {
            PmoLog.e(TAG);
        }

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the page view that instantiateItem returned for this position.
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object layout) {
        // Pages are keyed by their own view, so a page matches only the exact layout instance
        // created for it.
        return (view == (RelativeLayout)layout);
    }

    //
    //------------------------
    // interfaces and subclasses
    //------------------------

    public interface OnStartButtonClickListener {
        void onStartButtonClicked();
    }
}
