/*
 * A ListView that keeps its AlbumListAdapter's basic size equal to the width it is measured at.
 * After each measure pass it compares the width spec's size with the adapter's stored size, and on
 * a mismatch it updates the adapter and asks it to refresh its rows.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draratro.pmo.pmoa.util.PmoLog;

/**
 * {@link ListView} that manages album list.
 */
public class AlbumListView extends ListView {

    private static final String TAG = "AlbumListView";

    /**
     * The last AlbumListAdapter installed; null until one is set.
     */
    private AlbumListAdapter mAdapter = null;

    public AlbumListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        if ( adapter instanceof AlbumListAdapter) {
            mAdapter = (AlbumListAdapter)adapter;
        } else {
            PmoLog.e(TAG, "setAdapter() : adapter instanceof AlbumListAdapter");
            // don't change mAdapter
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs after the normal measurement, so the width has already been settled for this pass.
        changingWindowSize(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns true only when the adapter was given a new size.
     */
    private Boolean changingWindowSize(int widthMeasureSpec, int heightMeasureSpec) {
        Boolean bChanged = false;

        if ( null == mAdapter ) {
            PmoLog.d(TAG, "changingWindowSize() : mAdapter is null.");
        } else {
            int oldBasicWndSize = mAdapter.getBasicSize();
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            // For example, a stored size of 720 and a spec size of 1080 set 1080 and refresh the
            // rows. The next pass at 1080 matches, so the adapter is not refreshed again.
            if (oldBasicWndSize != size) {
                mAdapter.setBasicSize(size);
                mAdapter.notifyDataSetChanged();
                bChanged = true;
            }
        }

        return bChanged;
    }
}
