/*
 * Mediates between a single-album screen's view, its grid adapter, an info fetcher and the hosting
 * activity. It implements the callback interfaces of the first three and reports upward through
 * AlbumOneActivityControllerListener. Most paths end in refreshAlbumOneViewInternal, which can
 * restart a full load, always pushes the fetcher's current album, top item and friend data into
 * the view, and can append newly fetched items to the adapter. mSelectableCount decides what a tap
 * does: zero opens the content viewer, -1 allows unlimited selection, and a positive value caps
 * the selection. After a full web fetch, the shown data is compared with the web result, and if
 * they differ a tap-to-refresh bar appears that either rewrites the cache or reloads everything.
 */
package com.draratro.pmo.pmoa.album;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.common.CollectionNotFoundDialog;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.UpdateNotficationUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.Date;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AlbumOneActivityController implements AlbumOneView.AlbumOneViewListener,
		AlbumOneInfoFetcher.AlbumOneItemFetcherListener, AlbumOneAdapter.AlbumOneAdapterListener {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor

    public AlbumOneActivityController(Activity activity, Context context, AlbumOnePmoWebConnect webConnectBase,
            ActionBar actionBar, AlbumOneView albumOneView, AlbumOneIntentSetDto itDto, AlbumOneActivityControllerListener listener) {
        mContext = context;
        mWebConnect = webConnectBase;
        mActionBar = actionBar;

		// Is my album?
		if (itDto.mSharedAlbumOwnerId != null) {
			mIsMyAlbum = false;
		} else {
			mIsMyAlbum = true;
		}

        // The adapter starts with an empty nested list; items reach it later through addItems in
        // refreshAlbumOneViewInternal.
        ArrayList<ArrayList<ContentDto>> items = new ArrayList<ArrayList<ContentDto>>();
        mAdapter = new AlbumOneAdapter(mContext, R.layout.album_one_activity_view_item, items, webConnectBase, this);

        mAlbumOneView = albumOneView;
        // The view gets this controller as its listener, so its window-size and button events
        // arrive in the onFromAlbumOneView methods below.
        mAlbumOneView.setInitInstance(actionBar, webConnectBase, mAdapter, this);

        mListener = listener;

		// The fetcher reports back through this controller's onFromAlbumFetcher callbacks.
		mInfoFetcher = new AlbumOneInfoFetcher(context, webConnectBase, itDto.mAlbumData, this);

        // The bar is attached to the activity but kept hidden until
        // onFromAlbumFetcherFetchedAllWebList finds the shown album out of date.
        mTapToRefresh = UpdateNotficationUtil.addNotificationView(activity);

        mTapToRefresh.setVisibility(View.GONE);
        mTapToRefresh.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        onClickTaptoRefresh();
		    }
		});
    }

    public void onResume() {
        if (mAlbumOneView != null) {
            mAlbumOneView.onResume();
        }
    }

    /**
     * The dialog object is kept after dismissal, so a later not-found event reuses it.
     */
    public void release() {
        if (mAdapter != null) {
            mAdapter.release();
        }

        if (mCollectionNotFoundDialog != null) {
        	mCollectionNotFoundDialog.dismiss();
        }
    }

    public void setAlbumOneInfo(AlbumOneIntentSetDto setDto) {
        if (setDto == null) {
            PmoLog.e(TAG, "setDto is null.");
            return;
        }

        if (mAlbumOneView == null) {
            PmoLog.e(TAG, "mAlbumOneView is null.");
            return;
        }
        
		// Values below -1 are ignored and the previous count kept; for example -2 leaves it
		// unchanged. mIsDynamicSelectMode is not touched here, unlike in setSelectableCount.
		if (-1 <= setDto.mSelectableCount) {
		    mSelectableCount = setDto.mSelectableCount;
		}

		// Only the fetcher's data changes; nothing is refreshed here, so the view shows it on the
		// next refreshAlbumOneViewInternal call.
		mInfoFetcher.updateAlbumInfo(setDto.mAlbumData, setDto.mTopItemDto);

		// A false result is only logged; the fetcher update above has already taken effect.
		boolean ret = mAlbumOneView.setBtnsResId(setDto.mBackBtnResId, setDto.mNextBtnResId);
		if (ret == false) {
			PmoLog.e(TAG, "mAlbumOneView.setAlbumOneViewInfo()  is false");
			return;
		}
    }

	/**
	 * Returns null when no fetcher exists; otherwise whatever album the fetcher currently
	 * displays, which may itself be null.
	 */
	public AlbumDto getAlbumData() {
		AlbumDto recentAlbumDto = null;

		if (mInfoFetcher == null) {
			PmoLog.e(TAG, "mItemFetcher is null.");
		} else {
			recentAlbumDto = mInfoFetcher.getDisplayAlbumInfo();
		}

		return recentAlbumDto;
    }

	public ContentDto getTopItemData() {
		ContentDto recentTopDto = null;

		if (mInfoFetcher == null) {
			PmoLog.e(TAG, "mItemFetcher is null.");
		} else {
			recentTopDto = mInfoFetcher.getDisplayTopItemInfo();
		}

		return recentTopDto;
    }

    public boolean isMyAlbum() {
        return mIsMyAlbum;
    }

    public boolean isDynamicSelectMode() {
    	return mIsDynamicSelectMode;
    }

    /**
     * The cache is saved under the own-album flag; onAlbumDeleted and deleteAlbumInfoCache remove
     * it using the same flag.
     */
    public void onPause() {
        if (mInfoFetcher == null) {
            PmoLog.e(TAG, "mItemFetcher is null.");
        } else {
            mInfoFetcher.saveAlbumCacheInfo(isMyAlbum());
        }
    }

    public void onAlbumDeleted() {
    	if (mInfoFetcher == null) {
            PmoLog.e(TAG, "mItemFetcher is null.");
        } else {
            mInfoFetcher.deleteAlbumCacheInfo(isMyAlbum());
        }
    }

    public int getSelectableCount() {
		return mSelectableCount;
	}

    /**
     * Zero leaves selection mode, clears the selected items and reports the normal page name. Any
     * other value, including -1, enters dynamic selection mode. bRefresh is passed as the
     * reload-all flag, so true also restarts a full load.
     */
    public void setSelectableCount(int selectableCount, boolean bRefresh) {
        mSelectableCount = selectableCount;

        if (0 == mSelectableCount) {
            mIsDynamicSelectMode = false;

            if (mAdapter != null) {
                mAdapter.clearSelectedItemList();
            }

            SiteCatalystHelper.sendPageName("UI-VIEW-1ALB");
        } else {
            mIsDynamicSelectMode = true;

        	SiteCatalystHelper.sendPageName("UI-VIEW-1ALB_SELECT");
        }

        boolean bChangeList     = false;
        boolean bUseCache		= true;
        refreshAlbumOneViewInternal(bRefresh, bChangeList, bUseCache);
    }

	/**
	 * Returns null only when the adapter is missing; otherwise the adapter's selected ids.
	 */
	public ArrayList<String> getSelectedItems() {
        ArrayList<String> selectedIds = null;

        if (mAdapter == null) {
            PmoLog.e(TAG, "mGrid is null.");
            return null;
        } else {
            selectedIds = mAdapter.getSelectedIds();
        }

        return selectedIds;
    }

	public void refreshAlbumOneView(boolean bReloadAllInfo) {
        boolean bChangeList     = false;
        boolean bUseCache		= true;
        refreshAlbumOneViewInternal(bReloadAllInfo, bChangeList, bUseCache);
    }

	/**
	 * Requests the remaining items starting at the count already loaded. With 50 of 120 loaded,
	 * the request starts at offset 50; with all 120 loaded nothing is requested. The spinner and
	 * the start notice appear only if the fetcher accepts the request.
	 */
	public void resumeRefreshAlbumItems() {
        if (mInfoFetcher == null) {
            PmoLog.e(TAG, "mInfoFetcher is null.");
            return;
        }

        AlbumDto albumDto = mInfoFetcher.getDisplayAlbumInfo();
        if (albumDto == null) {
            PmoLog.e(TAG, "albumDto is null.");
            return;
        }

        ArrayList<ContentDto> loadedList = mInfoFetcher.getDisplayAlbumItems();
        int loadedCnt = 0;

        if (loadedList != null) {
            loadedCnt = loadedList.size();
        }

        int totalCnt = albumDto.getTotalItemCount();

        if (loadedCnt < totalCnt) {
            boolean breq = mInfoFetcher.requestAlbumItems(albumDto.mId, loadedCnt,
                    null);
            if (breq == true) {
                if (mAlbumOneView != null) {
                    mAlbumOneView.showCenterSpinProgress(true);
                }

                if (mListener != null) {
				    mListener.onFromCtrlerLoadItemsStarted();
                }
            }
        }

        // The refresh runs even without a new request, so items the fetcher already holds but the
        // adapter lacks are appended.
        boolean bReloadAllInfo  = false;
        boolean bChangeList     = true;
        boolean bUseCache		= true;
		refreshAlbumOneViewInternal(bReloadAllInfo, bChangeList, bUseCache);
    }

    public boolean isVisibleTapToRefreshView() {
        return mTapToRefresh.getVisibility() == View.VISIBLE;
    }

	public void deleteAlbumInfoCache() {
		if (mInfoFetcher != null) {
			mInfoFetcher.deleteAlbumCacheInfo(isMyAlbum());
		}
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // callback from AlbumOneView

    @Override
    public void onFromAlbumOneViewWindowSizeChanged() {
        // A size change only re-applies view info; no reload and no list change.
        boolean bReloadAllInfo  = false;
        boolean bChangeList     = false;
        boolean bUseCache		= true;
        refreshAlbumOneViewInternal(bReloadAllInfo, bChangeList, bUseCache);
    }

    @Override
    public void onFromAlbumOneViewClickedBackBtn() {
    	// Back finishes the activity as cancelled, while Next finishes it as OK.
    	if (null != mListener) {
    		mListener.onFromCtrlerFinishActivityWithCancel();
    	}
    }

    @Override
    public void onFromAlbumOneViewClickedNextBtn() {
    	if (null != mListener) {
    		mListener.onFromCtrlerFinishActivityWithOk();
    	}
    }

    @Override
	public void onFromAlbumOneViewClickedTitle() {
        if (null != mListener) {
            mListener.onFromCtrlerClickedAlbumTitle();
        }
    }

	@Override
	public void onFromAlbumOneViewReplaceOptionsMenu(int menuResId) {
		if (null != mListener) {
			mListener.onFromCtrlerReplaceOptionsMenu(menuResId);
		}
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // callback from AlbumOneAdapter

    @Override
    public void onFromAdapterItemClicked(String itemId, View coverView) {
        // Each failed check throws an IllegalStateException that the catch below only logs, so a
        // tap in a bad state does nothing.
        try {
            if (TextUtils.isEmpty(itemId)) {
                throw new IllegalStateException("itemId == empty");
            }

            if (mAdapter == null) {
                throw new IllegalStateException("mAdapter == null");
            }

            if (mAlbumOneView == null) {
                throw new IllegalStateException("mAlbumOneView == null");
            }

            if (mInfoFetcher == null) {
                throw new IllegalStateException("mInfoFetcher == null");
            }

            // In normal mode a tap opens the content viewer. A non-empty selection here would mean
            // the selection was not cleared when the count returned to 0.
            if (mSelectableCount == 0) {
                if (mAdapter.getSelectedIdSize() != 0) {
                    throw new IllegalStateException("mAdapter.getSelectedIdSize() == 0");
                }

                if (mListener != null) {
            		mListener.onFromCtrlerStartContentViewActivity(itemId);
                }
            } else {
                // In selection mode a tap toggles the item: a selected item is removed, an
                // unselected one added.
                boolean isSelected = mAdapter.containSelectedId(itemId);
                if (isSelected == true) {
                    mAdapter.removeSelectedId(itemId);
                } else {
                    // The cap applies only to positive counts. With a cap of 3 and 3 already
                    // selected, a fourth tap shows the limit toast and returns without a refresh;
                    // with -1 there is no cap.
                    if (0 < mSelectableCount
                            && mSelectableCount <= mAdapter.getSelectedIdSize()) {
                        Toast.makeText(mContext, R.string.str_error_general_selectionlimit, Toast.LENGTH_LONG).show();
                        return;
                    }
                    mAdapter.addSelectedId(itemId);
                }

                // Refreshes the view so it reflects the new selection; the list itself is
                // unchanged.
                boolean bReloadAllInfo  = false;
                boolean bChangeList     = false;
                boolean bUseCache		= true;
                refreshAlbumOneViewInternal(bReloadAllInfo, bChangeList, bUseCache);
            }
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
    }

	@Override
	public boolean onFromAdapterItemLongClicked() {
		boolean isChanged = false;

		try {
			if (mAdapter == null) {
				throw new IllegalStateException("mAdapter == null");
			}
			if (mAlbumOneView == null) {
				throw new IllegalStateException("mAlbumOneView == null");
			}
			if (mInfoFetcher == null) {
				throw new IllegalStateException("mInfoFetcher == null");
			}
			if (mContext == null) {
				throw new IllegalStateException("mContext == null");
			}

			// Only own albums react to a long press; shared albums return false without vibrating.
			if (true == isMyAlbum()) {
                Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);

				// Selection is entered only from normal mode, with -1 meaning unlimited and no
				// reload. If already selecting, the count is left as it is and false is returned.
				if (0 == mSelectableCount) {
				    boolean bRefresh = false;
				    setSelectableCount(-1, bRefresh);
					isChanged = true;
				}
			}
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return isChanged;
	}

	@Override
	public void onFromAdapterUpdatingFirstLineView() {
        // Only the header image is redrawn from the fetcher's current data; the list is not
        // touched.
        if (mAlbumOneView == null) {
            PmoLog.e(TAG, "mAlbumOneView is null.");
            return;
        }

        if (mInfoFetcher == null) {
            PmoLog.e(TAG, "mInfoFetcher is null.");
            return;
        }

        mAlbumOneView.updateHeaderViewOnlyImage(mInfoFetcher.getDisplayAlbumInfo(),
                mInfoFetcher.getDisplayTopItemInfo(), mInfoFetcher.getDisplayFriendInfo(), mWebConnect, isMyAlbum());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // callback from AlbumOneItemFetcher

    @Override
	public void onFromAlbumFetcherReqRefresh(boolean callFinish, boolean updateList) {
        // The spinner is hidden only when the call finished and the list changed. A finish without
        // a list change keeps it, and an unfinished call does nothing at all.
        if ((callFinish == true) && (updateList == true)) {
            if (mAlbumOneView != null) {
                mAlbumOneView.showCenterSpinProgress(false);
            }
        }

        if (callFinish == true) {
            boolean bReloadAllInfo = false;
            boolean bChangeList = updateList;
            boolean bUseCache		= true;
            refreshAlbumOneViewInternal(bReloadAllInfo, bChangeList, bUseCache);
        }
    }

	@Override
	public void onFromAlbumFetcherAlbumNotFound() {
		// The cache entry is removed before the dialog appears. Pressing the dialog button tells
		// the host that the items changed and finishes with OK.
		if (mInfoFetcher != null) {
            mInfoFetcher.deleteAlbumCacheInfo(isMyAlbum());
        }

		if (mCollectionNotFoundDialog == null) {
			mCollectionNotFoundDialog = new CollectionNotFoundDialog();
		}

		mCollectionNotFoundDialog.show(mContext, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onFromCtrlerChangedAlbumItems();
                    mListener.onFromCtrlerFinishActivityWithOk();
                }
            }
        });
	}

	@Override
	public void onFromAlbumFetcherFetchedListItem() {
		if (mAlbumOneView != null) {
			mAlbumOneView.showCenterSpinProgress(false);
		}

		boolean bReloadAllInfo  = false;
		boolean bChangeList     = true;
		boolean bUseCache		= true;
		refreshAlbumOneViewInternal(bReloadAllInfo, bChangeList, bUseCache);
	}

    @Override
    public void onFromAlbumFetcherFetchedAllWebList(boolean isSuccess, AlbumDto webAlbumDto) {
        // The spinner is hidden and the host told the result before any of the checks below, so
        // both happen even when they fail.
        if (mAlbumOneView != null) {
            mAlbumOneView.showCenterSpinProgress(false);
        }

		if (mListener != null) {
			mListener.onFromCtrlerLoadItemsFinished(isSuccess);
		}

		if (mAdapter == null) {
            PmoLog.e(TAG, "mAdapter is null.");
            return;            
        }

		if (mInfoFetcher == null) {
            PmoLog.e(TAG, "mInfoFetcher is null.");
            return;
        }

        if (webAlbumDto == null) {
            PmoLog.e(TAG, "webAlbumDto is null.");
            return;
        }

        // A failed web fetch never shows the bar.
        if (isSuccess == true) {
            // Compares the album the fetcher displays and the adapter's item list against the web
            // album and its items.
            boolean isNeedTapToRefresh = isNeedTapToRefresh(mInfoFetcher.getDisplayAlbumInfo(), mAdapter.getItemList(), webAlbumDto, webAlbumDto.mAlbumItems);
            if (isNeedTapToRefresh == true) {
                if (mListener != null) {
                    mListener.onFromCtrlerChangedAlbumItems();
                }
                
                mTapToRefresh.setVisibility(View.VISIBLE);
                // The cast requires the bar's parent to be a RelativeLayout; the top margin set to
                // the action bar height places the bar just below it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mTapToRefresh.getLayoutParams();
                params.topMargin = mActionBar.getHeight();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods

    private void refreshAlbumOneViewInternal(boolean bReloadAllInfo, boolean bChangeList, boolean bUseCache) {
        // bReloadAllInfo clears the adapter and view and restarts a load, bUseCache is passed to
        // that load, and bChangeList appends new items. A missing fetcher, view or adapter only
        // logs and returns.
        if (mInfoFetcher == null) {
            PmoLog.e(TAG, "mItemFetcher is null.");
            return;
        }

        if (mAlbumOneView == null) {
            PmoLog.e(TAG, "mAlbumOneView is null.");
            return;
        }

        if (mAdapter == null) {
            PmoLog.e(TAG, "mAdapter is null.");
            return;
        }

        if (bReloadAllInfo == true) {
            mTapToRefresh.setVisibility(View.GONE);

            boolean bClearSelectedItems;
            // The selection is kept in selection mode so a reload keeps the user's picks; in
            // normal mode it is cleared.
            if (getSelectableCount() == 0) {
                bClearSelectedItems = true;
            } else {
                bClearSelectedItems = false;
            }

            mAdapter.initAllData(bClearSelectedItems);

            mAlbumOneView.clearAlbumOneViewInfo();

	        AlbumDto albumDto = mInfoFetcher.getDisplayAlbumInfo();
            // Returning here skips updateViewInfo, so the view stays cleared.
            if (albumDto == null) {
                PmoLog.e(TAG, "albumDto is null.");
                return;
            }

	        boolean bReqest = mInfoFetcher.reLoadAllInfo(bUseCache, albumDto.mId, albumDto.mOwnerId, isMyAlbum());
	        if (bReqest == true) {
	            mAlbumOneView.showCenterSpinProgress(true);

	            if (mListener != null) {
	                mListener.onFromCtrlerLoadItemsStarted();
	            }
	        }
        }

        // Runs on every call that passes the checks, pushing the current header data and selection
        // state to the view.
        mAlbumOneView.updateViewInfo(mInfoFetcher.getDisplayAlbumInfo(), mInfoFetcher.getDisplayTopItemInfo(),
                mInfoFetcher.getDisplayFriendInfo(), mWebConnect, mSelectableCount, mIsDynamicSelectMode, isMyAlbum());

        if (bChangeList == true) {
            ArrayList<ContentDto> adapterList = mAdapter.getItemList();
            ArrayList<ContentDto> fetchedlist = mInfoFetcher.getDisplayAlbumItems();

            int adapterCount = 0;
            if (adapterList != null) {
                adapterCount = adapterList.size();
            }

            int fetchedCount = 0;
            if (fetchedlist != null) {
                fetchedCount = fetchedlist.size();
            }

            // Append-only. With 20 items in the adapter and 35 fetched, items 20 to 34 (15 items)
            // are added. If the fetched count is equal or smaller, nothing happens; items are
            // never removed here, only by initAllData.
            if (adapterCount < fetchedCount) {
                ArrayList<ContentDto> addingList = new ArrayList<ContentDto>();
                for (int i = adapterCount; i < fetchedCount; i++) {
                    ContentDto addingDto = fetchedlist.get(i);
                    addingList.add(addingDto);
                }

                if ((addingList != null) && (0 < addingList.size())) {
                    mAdapter.addItems(addingList);
                }
            }
        }
    }

    /**
     * Checks run in order, and the first decisive one returns: album id, album modified date, item
     * counts, then each item pair.
     */
    private boolean isNeedTapToRefresh(AlbumDto oldAlbumDto, ArrayList<ContentDto> oldList, AlbumDto newAlbumDto, ArrayList<ContentDto> newList) {
        boolean isNeedTapToRefresh = false;
        // With no album on either side there is nothing to compare, so the result is false.
        if ((null == oldAlbumDto) && (null == newAlbumDto)) {
            PmoLog.e(TAG, "null == oldAlbumDto && null == newAlbumDto");
            isNeedTapToRefresh = false;
            return isNeedTapToRefresh;
        }

        String oldAlbumId = null;
        if (null != oldAlbumDto) {
            oldAlbumId = oldAlbumDto.mId;
        }

        String newAlbumId = null;
        if (null != newAlbumDto) {
            newAlbumId = newAlbumDto.mId;
        }

        // A missing or empty new id gives false even when the old album exists.
        if (TextUtils.isEmpty(newAlbumId) == true) {
            PmoLog.e(TAG, "newAlbumId is invalid.");
            isNeedTapToRefresh = false;
            return isNeedTapToRefresh;
        }

        // Ids differing case-insensitively give true; an old album with a null id against a valid
        // new id also gives true.
        if (newAlbumId.equalsIgnoreCase(oldAlbumId) != true) {
            PmoLog.e(TAG, "newAlbumId.equalsIgnoreCase(oldAlbumId)");
            isNeedTapToRefresh = true;
            return isNeedTapToRefresh;
        }

        Date oldAlbumModifiedDate = null;
        if (null != oldAlbumDto) {
            oldAlbumModifiedDate = oldAlbumDto.mModifiedDate;
        }

        Date newAlbumModifiedDate = null;
        if (null != newAlbumDto) {
            newAlbumModifiedDate = newAlbumDto.mModifiedDate;
        }

        if (null == newAlbumModifiedDate) {
            PmoLog.e(TAG, "null == newAlbumModifiedDate");
            isNeedTapToRefresh = false;
            return isNeedTapToRefresh;
        }

        // A missing old date counts as changed. For example, old null and new set gives 1 and so
        // true. Any difference, earlier or later, gives true.
        int dateCompare = (null == oldAlbumModifiedDate) ? 1 : newAlbumModifiedDate.compareTo(oldAlbumModifiedDate);
        if (0 != dateCompare) {
            isNeedTapToRefresh = true;
            return isNeedTapToRefresh;
        }

        if ((null == oldList) && (null == newList)) {
            PmoLog.e(TAG, "null == oldList && null == newList");
            isNeedTapToRefresh = false;
            return isNeedTapToRefresh;
        }

        // -1 marks a missing list. A missing old list against 5 new items gives -1 ≠ 5 and so
        // true; a missing new list gives false below.
        int oldCount = -1;
        if (null != oldList) {
            oldCount = oldList.size();
        }

        int newCount = -1;
        if (null != newList) {
            newCount = newList.size();
        }

        if (newCount < 0) {
            PmoLog.e(TAG, "newCount < 0");
            isNeedTapToRefresh = false;
            return isNeedTapToRefresh;
        }

        // Two empty lists give false, and differing counts give true.
        if ((0 == oldCount) && (0 == newCount)) {
            isNeedTapToRefresh = false;
            return isNeedTapToRefresh;
        }

        if (oldCount != newCount) {
            isNeedTapToRefresh = true;
            return isNeedTapToRefresh;
        }

        // The counts are equal here. The first invalid pair (null item, empty id, or null date)
        // breaks the loop with a false result, leaving the remaining items unchecked.
        for (int i = 0; i < oldCount; i++) {
            ContentDto oldItemDto = null;
            if (i < oldCount) {
                oldItemDto = oldList.get(i);
            }
            ContentDto newItemDto = null;
            if (i < newCount) {
                newItemDto = newList.get(i);
            }

            if ((null == oldItemDto) || (null == newItemDto) ||
            (TextUtils.isEmpty(oldItemDto.mId) == true) ||
            (TextUtils.isEmpty(newItemDto.mId) == true) ||
            (null == oldItemDto.mModifiedDate) ||
            (null == newItemDto.mModifiedDate) ||
            (null == oldItemDto.mMetaModifiedDate) ||
            (null == newItemDto.mMetaModifiedDate)) {
                PmoLog.e(TAG, "oldDto or newDto are invalid." );
                break;
            }

            if (oldItemDto.mId.equalsIgnoreCase(newItemDto.mId) != true) {
                isNeedTapToRefresh = true;
                return isNeedTapToRefresh;
            }

            if (oldItemDto.mModifiedDate.compareTo(newItemDto.mModifiedDate) != 0) {
                isNeedTapToRefresh = true;
                return isNeedTapToRefresh;
            }

            if (oldItemDto.mMetaModifiedDate.compareTo(newItemDto.mMetaModifiedDate) != 0) {
                isNeedTapToRefresh = true;
                return isNeedTapToRefresh;
            }

            // A sound status change counts only when the old status is 0; changes from a non-zero
            // value are ignored.
            if (oldItemDto.mSoundPhotoStatus == 0 && oldItemDto.mSoundPhotoStatus != newItemDto.mSoundPhotoStatus) {
                isNeedTapToRefresh = true;
                return isNeedTapToRefresh;
            }
        }

        isNeedTapToRefresh = false;
        return isNeedTapToRefresh;
    }

    public void onClickTaptoRefresh() {
        // The bar is hidden first, even when the checks below abort.
        mTapToRefresh.setVisibility(View.GONE);

        if (mInfoFetcher == null) {
            PmoLog.e(TAG, "mInfoFetcher is null.");
            return;
        }

        if (mAdapter == null) {
            PmoLog.e(TAG, "mAdapter is null.");
            return;
        }

        // If the fetcher can rewrite its cache from the web data, the adapter is emptied, keeping
        // the selection in selection mode, and then the cache is rewritten. Otherwise a full
        // reload runs.
        if (mInfoFetcher.canRewriteCacheByWebInfo(isMyAlbum()) == true) {
            boolean bClearSelectedItems;
            if (getSelectableCount() == 0) {
                bClearSelectedItems = true;
            } else {
                bClearSelectedItems = false;
            }

            mAdapter.initAllData(bClearSelectedItems);

            mInfoFetcher.rewriteCacheByWebInfo(isMyAlbum());

            boolean bReloadAllInfo  = false;
            // Since the adapter was emptied, bChangeList appends every fetched item starting from
            // index 0.
            boolean bChangeList     = true;
            boolean bUseCache		= false;
            refreshAlbumOneViewInternal(bReloadAllInfo, bChangeList, bUseCache);
        } else {
            PmoLog.e(TAG, "false == mInfoFetcher.canRewriteCacheByWebInfo(isMyAlbum())");
            boolean bReloadAllInfo	= true;
            refreshAlbumOneView(bReloadAllInfo);
        }
    }

	/**
	 * Restarts a full load from the cache without clearing the adapter, view or bar, unlike the
	 * reload branch of refreshAlbumOneViewInternal, and does not update the view itself.
	 */
	public void refreshAlbumOneViewReLoadAllInfo() {
		if (mInfoFetcher == null) {
			PmoLog.e(TAG, "mItemFetcher is null.");
			return;
		}

		if (mAlbumOneView == null) {
			PmoLog.e(TAG, "mAlbumOneView is null.");
			return;
		}

		AlbumDto albumDto = mInfoFetcher.getDisplayAlbumInfo();
		if (albumDto == null) {
			PmoLog.e(TAG, "albumDto is null.");
			return;
		}

		boolean bReqest = mInfoFetcher.reLoadAllInfo(true, albumDto.mId, albumDto.mOwnerId, isMyAlbum());
		if (bReqest == true) {
			mAlbumOneView.showCenterSpinProgress(true);

			if (mListener != null) {
				mListener.onFromCtrlerLoadItemsStarted();
			}
		}
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Listener

	public interface AlbumOneActivityControllerListener {
		void onFromCtrlerClickedAlbumTitle();
		void onFromCtrlerFinishActivityWithOk();
		void onFromCtrlerFinishActivityWithCancel();
		void onFromCtrlerStartContentViewActivity(String tappedItemId);
		void onFromCtrlerReplaceOptionsMenu(int menuResId);
		/**
		 * Started is sent whenever a load request is accepted; Finished only after a full web list
		 * fetch.
		 */
		void onFromCtrlerLoadItemsStarted();
		void onFromCtrlerLoadItemsFinished(boolean isSuccess);
		/**
		 * Sent when the tap-to-refresh bar is shown and when the not-found dialog is confirmed.
		 */
		void onFromCtrlerChangedAlbumItems();
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Members

    private static final String TAG = "AlbumOneActivityHelper";

    private AlbumOneView mAlbumOneView;

    private AlbumOneActivityControllerListener mListener;

    private Context mContext;

    private AlbumOnePmoWebConnect mWebConnect;

    private AlbumOneAdapter mAdapter;

    /**
     * 0 means normal browsing, -1 unlimited selection, and a positive value a cap. The mode flag
     * follows setSelectableCount, but setAlbumOneInfo can change the count alone.
     */
    private int mSelectableCount = 0;
    private boolean mIsDynamicSelectMode = false;

    /**
     * Fixed in the constructor; true when the intent carries no shared-album owner id.
     */
    private boolean mIsMyAlbum = false;
    private AlbumOneInfoFetcher mInfoFetcher = null;

    /**
     * Set in the constructor and used afterwards without null checks.
     */
    private View mTapToRefresh = null;
    private ActionBar mActionBar;

	/**
	 * Created lazily on the first not-found event.
	 */
	private CollectionNotFoundDialog mCollectionNotFoundDialog;

}
