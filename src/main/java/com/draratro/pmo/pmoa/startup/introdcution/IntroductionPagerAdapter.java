/*
 * Supplies the three introduction pages to a ViewPager, each with an image from OobeImgCache, a
 * title and a description. The page count stays 0 until setFetchFinished is called, so the pager
 * builds no pages before the images are ready. When a page is built, it asks the cache for its
 * image: a bitmap in the immediate response is shown at once, and a later result arriving through
 * the listener is set on that page's image view.
 */
package com.draratro.pmo.pmoa.startup.introdcution;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgCache;
import com.draratro.pmo.pmoa.startup.oobeimage.OobeImgResponse;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

public class IntroductionPagerAdapter extends PagerAdapter {

    private static final String TAG = "IntroductionPagerAdapter";

    /**
     * Must match the length of sOobeKinds, sTitleResources and sDescResources, which are all
     * indexed by page position.
     */
    private static final int NUM_OF_PAGES = 3;

    private static final OobeImgCache.OobeKind[] sOobeKinds = {
            OobeImgCache.OobeKind.OOBE_ORGANIZE,
            OobeImgCache.OobeKind.OOBE_REDISCOVER,
            OobeImgCache.OobeKind.OOBE_MULTI_CLIENT
    };

    private static final int[] sTitleResources = {
        R.string.str_oobe_step1_title,
        R.string.str_oobe_step2_title,
        R.string.str_oobe_step3_title
    };

    /**
     * The third page has no description and shows the empty string resource.
     */
    private static final int[] sDescResources = {
        R.string.str_oobe_step1_description,
        R.string.str_oobe_step2_description,
        R.string.empty
    };

    private Context mAppContext;
    private LayoutInflater mInflater;

    private OobeImgCache mImageCache;

    /**
     * Number of page views. (this value is determined by image fetching)
     */
    private int mPageCount;


    public IntroductionPagerAdapter(Context context, OobeImgCache imageCache) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        // The application context, not the passed context, is what image requests receive.
        mAppContext = context.getApplicationContext();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (imageCache == null) {
            throw new IllegalArgumentException("imageCache == null");
        }
        mImageCache = imageCache;

        // Zero pages until setFetchFinished is called, so a pager attached early shows nothing.
        mPageCount = 0;
    }

    /**
     * Prefetch process is finished. Update number of page count.
     */
    public void setFetchFinished() {
        mPageCount = NUM_OF_PAGES;
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int index) {

        PmoLog.d(TAG, "index: " + index + " / " + mPageCount);

        View baseLayout = null;
        try {
            // Positions outside 0 to 2 throw into the catch, and this method then returns null for
            // that page.
            if (index < 0 || NUM_OF_PAGES <= index) {
                throw new IllegalStateException("invalid index: " + index);
            }

            baseLayout = mInflater.inflate(R.layout.introduction_page_view, container, false);

            final ImageView imageView = (ImageView) baseLayout
                    .findViewById(R.id.img_introduction);

            // The listener captures this page's index and image view, so a late fetch result lands
            // on the view it was requested for.
            OobeImgResponse response = mImageCache.requestOobeImage(mAppContext,
                    sOobeKinds[index], new OobeImgCache.OnFetchOobeImageListener() {
                        @Override
                        public void onOobeImageFetched(OobeImgResponse response) {
                            onImageFetched(index, imageView, response);
                        }
                    });
            // A response without a bitmap leaves the image view empty until the listener fires.
            if (response != null && response.oobeImage != null) {
                imageView.setImageBitmap(response.oobeImage);
            }

            TextView textTitle = (TextView)baseLayout.findViewById(R.id.txt_introduction_title);
            textTitle.setText(sTitleResources[index]);

            TextView textDescription = (TextView)baseLayout.findViewById(R.id.txt_introduction_despcription);
            textDescription.setText(sDescResources[index]);

            // The view is added to the container and also returned as the page key, which
            // isViewFromObject relies on.
            container.addView(baseLayout);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            baseLayout = null;
        }

        return baseLayout;
    }

    private void onImageFetched(int index, ImageView imageView, OobeImgResponse response) {
        PmoLog.e(TAG, "index:" + index + " status: " + response.status);

        try {
            // postInvalidate asks for a redraw and may be called from a thread other than the UI
            // thread.
            imageView.setImageBitmap(response.oobeImage);
            imageView.postInvalidate();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int index, Object obj) {
        // obj is the view returned by instantiateItem, so removing it undoes the addView done
        // there.
        container.removeView((View) (obj));
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // Each page's key object is its own root view, so a view matches only its own key.
        return v.equals(obj);
    }
}
