/*
 * Feeds the SelectiveShare collection list to a ListView as SsCollectionListItemView rows. The
 * activity drives it: updateSsList pulls the current list from SelectiveShare, and refreshSsList
 * drops it and starts a refetch whose results reach the given listener. mLoadedCollectionSet
 * records which collection IDs have been bound since the last clear, and getView passes that to
 * bindView as hasLoaded. getView reads mDisplayMetrics, so setDisplayMetrics has to be called
 * before the list draws.
 */
package com.draratro.pmo.pmoa.sscollection.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;

import java.util.ArrayList;
import java.util.HashSet;

public class SsCollectionListAdapter extends BaseAdapter {
    
    private static final String TAG = "SsCollectionListAdapter";

    private Context mContext;
    private SelectiveShare mSelectiveShare;
    private ArrayList<SsCollection> mSsList;
    private PmoSsConnect mPmoSsConnect;
    private DisplayMetrics mDisplayMetrics;
    private SsCollectionListItemView.OnSelectCollecitonListener mTapListener;
    /**
     * IDs of collections bound at least once since the last clear; emptied by refreshSsList and
     * clearLoadedStatus.
     */
    private HashSet<String> mLoadedCollectionSet = new HashSet<String>();

    /**
     * Null arguments are rejected at once; display metrics and the connection are supplied later
     * through their setters.
     */
    public SsCollectionListAdapter(Context context, SelectiveShare selectiveShare,
            SsCollectionListItemView.OnSelectCollecitonListener tapListener)
        throws IllegalArgumentException
    {
        super();

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        if (selectiveShare == null) {
            throw new IllegalArgumentException("selectiveShare == null");
        }

        if (tapListener == null) {
            throw new IllegalArgumentException("tapListener == null");
        }

        mContext = context;
        mSelectiveShare = selectiveShare;
        mTapListener = tapListener;
    }

    /*
     *   Public methods
     */

    public void setDisplayMetrics(DisplayMetrics displayMetrics) throws IllegalArgumentException {
        if (displayMetrics == null) {
            throw new IllegalArgumentException("displayMetrics == null");
        }

        mDisplayMetrics = displayMetrics;
    }

    public void setPmoSsConnect(PmoSsConnect pmoSsConnect) {
        mPmoSsConnect = pmoSsConnect;
    }

    public void refreshSsList(SsList.SsCollectionListListener listener) {
        try {
            // Setting the list to null makes getCount return 0, so the ListView shows no rows
            // until the fetch result arrives through the listener.
            mSsList = null;
            mLoadedCollectionSet.clear();
            mSelectiveShare.refreshSsCollectionList(mPmoSsConnect, listener);
            notifyDataSetChanged();
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }

    public void clearLoadedStatus() {
        mLoadedCollectionSet.clear();
    }

    public void clearNewCollectionList() {
        mSelectiveShare.clearNewSsCollectionList();
    }

    /**
     * Returns the list size, for example 3 for three collections, or null when SelectiveShare has
     * no list yet or the call threw, which is different from an empty list's 0.
     */
    public Integer updateSsList(SsList.SsCollectionListListener listener) {
        Integer listCount = null;
        try {
            mSsList = mSelectiveShare.getSsCollectionList(mPmoSsConnect, listener);
            if (mSsList != null) {
                listCount = mSsList.size();
            }
            notifyDataSetChanged();
        }
        catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }

        return listCount;
    }


    /*
     *   Inherited methods
     */

    @Override
    public int getCount() {
        // A missing list shows as an empty list rather than failing.
        return (mSsList == null) ? 0 : mSsList.size();
    }

    @Override
    public SsCollection getItem(int position) {
        SsCollection colleciton = null;

        // A missing list or an out-of-range position is logged and null is returned.
        try {
            if (mSsList == null) {
                throw new IllegalStateException("mSsList == null");
            }

            if ((position < 0) || (mSsList.size() <= position)) {
                throw new IllegalStateException("illegal position: " + position);
            }

            colleciton = mSsList.get(position);
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
        
        return colleciton;
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SsCollectionListItemView view = null;
        
        try {
            // A recycled row is reused only if it was built for the current screen width; after a
            // width change, for example on rotation, new rows are created.
            if (convertView != null) {
                if (convertView instanceof SsCollectionListItemView) {
                    int width = ((SsCollectionListItemView) convertView).getBaseWidth();
                    if (mDisplayMetrics.widthPixels == width) {
                        view = (SsCollectionListItemView) convertView;
                    }
                }
            }

            if (view == null) {
                view = new SsCollectionListItemView(mContext);
                AbsListView.LayoutParams layoutParams =
                        new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(layoutParams);
            }

            // If getItem returns null, the next call throws; the exception is logged and the view
            // is returned without new data bound.
            SsCollection collection = getItem(position);
            
            String collectionId = collection.getCollectionId();
            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalStateException("collectionId");
            }
            
            boolean hasLoaded = mLoadedCollectionSet.contains(collectionId);
            
            int displayWidth = mDisplayMetrics.widthPixels;
            view.bindView(collection, displayWidth, hasLoaded, mPmoSsConnect, mTapListener,
                    new PmoImageUtil.DataSetChangeListener() {
                        @Override
                        public void onDataSetChanged() {
                            notifyDataSetChanged();
                        }
                    });

            // Marked after the first bind, so every later bind of the same collection passes
            // hasLoaded as true.
            mLoadedCollectionSet.add(collectionId);
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
        
        return view;
    }

}
