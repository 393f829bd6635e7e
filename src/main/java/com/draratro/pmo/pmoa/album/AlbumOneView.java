/*
 * Builds an album screen from a list with a header holder and a progress footer, a pair of
 * select-mode buttons and a customised action bar. The constructors inflate the layout and build
 * the header and footer. setInitInstance then wires in the action bar, web connect, adapter and
 * owner listener. onMeasure records the width, passes it to the header and adapter, and tells the
 * owner. updateViewInfo does nothing until that width is nonzero. Web connect callbacks pass
 * images to the header or refresh the adapter, and list scrolling sets the action bar title alpha
 * through the header's onScrollChanged.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoFriendInfo;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Implements both listener interfaces, so web connect results and list scroll events arrive here
 * and are forwarded to the header holder, adapter and action bar.
 */
public class AlbumOneView extends LinearLayout 
	implements 
		AlbumOnePmoWebConnect.AlbumOnePmoWebConnectListenerForView,
		AbsListView.OnScrollListener {
    private static final String TAG = "AlbumOneView"; 
	
    /**
     * Callbacks from AlbumOneView to its owner.
     */
	public interface AlbumOneViewListener {
		/**
		 * Called when the measured window width has changed.
		 */
		public void onFromAlbumOneViewWindowSizeChanged();
        /**
         * Called when the next button is clicked.
         */
         public void onFromAlbumOneViewClickedNextBtn();
         /**
          * Called when the back button is clicked.
          */
         public void onFromAlbumOneViewClickedBackBtn();
         /**
          * Requests replacing the options menu.
          * @param resId menu resource id
          */
         public void onFromAlbumOneViewReplaceOptionsMenu(int resId);
         /**
          * Called when the header title is clicked.
          */
         public void onFromAlbumOneViewClickedTitle();
	}
	
	/**
	 * Stays null until setInitInstance succeeds, so every use checks it first and silently drops
	 * the event otherwise.
	 */
	private AlbumOneViewListener mAlbumOneViewListener = null;
	
	private Context mContext = null;
    private ActionBar mActionBar = null;
    private ListView mListView = null;
    private AlbumOneAdapter mAdapter = null;
    private AlbumOneViewHeaderHolder mHeaderHolder = null;
    /**
     * Inflated with the list as parent but not attached, so it gets list layout params; it is
     * added to the list only by showCenterSpinProgress.
     */
    private FrameLayout mFooterHolder = null;
    
    // select mode buttons
    Button mBtnBack = null;
    /**
     * Found lazily on the first update that shows select mode, so the click listeners are attached
     * only once.
     */
    Button mBtnNext = null;
    
    // text resource ids of the select mode buttons
	private int mBackBtnResId = R.string.str_btn_back;
	/**
	 * Read only when a button is first found, so changing these after the buttons exist does not
	 * change their text.
	 */
	private int mNextBtnResId = R.string.str_btn_next;    	    
    
    // last measured width of this view
    private int mWindowSize = 0;
 
    public AlbumOneView(Context context) {
        super(context);
        this.initialize(context);
    }
 
	public AlbumOneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context);
	}
	
	/**
	 * On a null context or inflater this returns early and leaves the list, header and footer
	 * null.
	 */
	private void initialize(Context context) {
        if(context == null) {
        	PmoLog.e(TAG, "invalid arg.");
        	return;
        }
        
        mContext = context;
        
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater == null) {
			PmoLog.e(TAG, "inflater is null.");
			return;
		}		
		
        // Inflating with this view as root attaches the layout's children directly to this
        // LinearLayout, so the returned root is this view itself.
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.album_one_activity_view, this);
        mListView = (ListView)rootView.findViewById(R.id.albumOneView_gridView);
        mListView.setDivider(null);
        
        // scroll events drive the action bar title alpha
        mListView.setOnScrollListener(this);
        
        Resources resources = context.getResources();
        // The header gets its text size in pixels from the common_text_M dimension, despite the
        // variable name.
        int fontsize_S = resources.getDimensionPixelSize(R.dimen.common_text_M);
        Drawable memberIcon = resources.getDrawable(R.drawable.img_icon_members);
        
        // header
        mHeaderHolder = new AlbumOneViewHeaderHolder(inflater, mListView, 
        		memberIcon, fontsize_S, 
	        	new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mAlbumOneViewListener != null) {
							mAlbumOneViewListener.onFromAlbumOneViewClickedTitle();
						}else{
							PmoLog.e(TAG, "mAlbumOneViewListener is null.");
						}
					}
	        	});
        // footer  
        mFooterHolder = (FrameLayout)inflater.inflate(R.layout.album_one_activity_view_footer, mListView, false);
	}
	
    /**
     * Lets the header refresh its avatar request date each time the screen resumes.
     */
    public void onResume() {
        if(mHeaderHolder != null) {
            mHeaderHolder.updateRequestAvatarDate();
        }
    }
	
	/**
	 * Any null argument aborts before anything is assigned, so either all four references are
	 * stored or none are; the owner listener is assigned last.
	 */
	public void setInitInstance(ActionBar actionBar, AlbumOnePmoWebConnect webConnect, 
			AlbumOneAdapter adapter, AlbumOneViewListener listener) {
		
		if(actionBar == null) {
			PmoLog.e(TAG, "actionBar is null.");
			return;
		}
		
		if(webConnect == null) {
			PmoLog.e(TAG, "webConnect is null.");			
			return;
		}
		
		if(adapter == null) {
			PmoLog.e(TAG, "adapter is null.");
			return;
		}
		
		if(listener == null) {
			PmoLog.e(TAG, "listener is null.");
			return;
		}
		
        // ActionBar
		mActionBar = actionBar;
  
        // receive web connect results in this view
        webConnect.setListenerForView(this);
        
        // adapter
        mAdapter = adapter;
        mListView.setAdapter(mAdapter);
        
        mAlbumOneViewListener = listener;
   }
	
	/**
	 * Sets the text resource ids of the back and next buttons.
	 * @param backBtnResId
	 * @param nextBtnResId
	 */
	public boolean setBtnsResId(int backBtnResId, int nextBtnResId) {
		
		// Fails when initialize aborted early; on success the ids only affect buttons not yet
		// found.
		if(mHeaderHolder == null) {
			PmoLog.e(TAG, "mHeaderHolder is null.");
			return false;
		}
		
		mBackBtnResId = backBtnResId;
		mNextBtnResId = nextBtnResId;
		
		return true;
	}
	
	/**
	 * @return number of selected items, 0 without adapter
	 */
	private int getSelectedItemCount() {
		
	    // Counts selected ids in the adapter, or returns 0 without an adapter.
	    int selectedItemCount = 0;
	     
	    if(mAdapter == null) {
	    	PmoLog.e(TAG, "mAdapter is null.");
	    }else{
		    selectedItemCount = mAdapter.getSelectedIdSize();	    	
	    }
	    
	    return selectedItemCount;
	} 
	
	/**
	 * Resets the header holder, leaving the list and action bar as they are.
	 */
	public void clearAlbumOneViewInfo() {
        if(mHeaderHolder != null) {
            mHeaderHolder.resetHolder();
        }
	}
	
	/** 
	 * Updates header, select mode buttons and action bar; skipped until the view has been measured.
	 */
	public void updateViewInfo(AlbumDto myAlbumData, ContentDto topContentDto, 
	        AlbumCacheDtoFriendInfo friendCacheInfo, AlbumOnePmoWebConnect webConnect,
	        int selectableCount, boolean isDynamicSelectMode, boolean isMyAlbum) {
		
	    // mWindowSize is set only in onMeasure, so calls before the first measure are dropped; the
	    // owner learns of the first width through onFromAlbumOneViewWindowSizeChanged.
	    if(mWindowSize <= 0) {
            PmoLog.d(TAG, "mWindowSize is invalid.");
        	return;
	    }
	    
        if(mHeaderHolder != null) {
        	// The header receives the negated isMyAlbum flag together with the cached friend info.
        	mHeaderHolder.updateHeaderView(mContext, webConnect, myAlbumData, topContentDto, !isMyAlbum, friendCacheInfo);
        }
	    
        // The buttons are updated before the action bar, which then picks its menu from the same
        // selectable count and dynamic flag.
        updateSelectModeBtn(selectableCount, isDynamicSelectMode);
  
        customizeActionBar(myAlbumData, selectableCount, isDynamicSelectMode, isMyAlbum);
        
        if(mAdapter != null) {
        	// Rebinds the rows so they reflect the latest selection and sizes.
        	mAdapter.notifyDataSetChanged();        	
        }
	}
	
	/**
	 * Updates only the header images.
	 */
	public void updateHeaderViewOnlyImage(AlbumDto myAlbumData, ContentDto topContentDto, 
	        AlbumCacheDtoFriendInfo friendCacheInfo, 
	        AlbumOnePmoWebConnect webConnect, boolean isMyAlbum) {
		
		if(mHeaderHolder != null) {
	        // Unlike updateViewInfo, this does not wait for a measured width.
	        mHeaderHolder.updateHeaderViewOnlyImage(mContext, webConnect, myAlbumData, topContentDto, !isMyAlbum);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
	    // Measuring is left to the superclass; the width used below comes from the measure spec,
	    // not from the measured result.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
        // The owner is notified only when the width differs from the last one seen, so repeated
        // measure passes at the same size cause no callback.
        boolean bChanged = changingWindowSize(widthMeasureSpec, heightMeasureSpec);
        if(bChanged) {
            if(this.mAlbumOneViewListener != null) {
                this.mAlbumOneViewListener.onFromAlbumOneViewWindowSizeChanged();
            }
        }
	}
	
	/**
	 * Stores the new width and passes it to header and adapter.
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 * @return true if the width has changed
	 */
    private boolean changingWindowSize(int widthMeasureSpec, int heightMeasureSpec) {
        int oldItemWidth = mWindowSize;
        // For example, a first pass with spec size 1080 differs from the initial 0, so 1080 is
        // stored and passed on; a second pass at 1080 returns false.
        boolean isSizeChanged =(oldItemWidth != View.MeasureSpec.getSize(widthMeasureSpec));
        
        if(isSizeChanged) {
            mWindowSize = View.MeasureSpec.getSize(widthMeasureSpec);
            
            if(mHeaderHolder != null) {
                // The header also needs the display density to turn the pixel width into its own
                // sizes.
                float density = getContext().getResources().getDisplayMetrics().density;
            
                mHeaderHolder.setSize(mWindowSize, density);
            }else{
                PmoLog.e(TAG, "mHeaderHolder is null.");            	
            }
 
            if(mAdapter != null) {
                // The adapter gets the same width so its rows are sized to match the header.
                mAdapter.setWindowSize(mWindowSize);
            }else{
            	PmoLog.e(TAG, "mAdapter is null.");
            }
        }
        return isSizeChanged;
    }
    
	/**
	 * Sets the top image received from the server.
	 * @param topImgBm
	 */
	@Override
	public void onFromWebConnectTopImage(Bitmap topImgBm) {
	    if(mHeaderHolder != null) {
	    	// The bitmap is passed straight to the header; the list is not refreshed here.
	    	mHeaderHolder.setTopItemBitmap(topImgBm);
	    }else{
	    	PmoLog.e(TAG, "mHeaderHolder is null.");
	    }
	}
	
	/**
	 * Sets the friend avatar received from the server.
	 * @param avatorBm
	 */
	@Override
	public void onFromWebConnectFriendAvatorImg(Bitmap avatorBm) {
	    if(mHeaderHolder == null) {
	    	PmoLog.e(TAG, "mHeaderHolder is null.");
	    }else{
	    	// The friend avatar goes only to the header holder.
	    	mHeaderHolder.setFriendAvator(avatorBm);
	    }
	}

	/**
	 * Refreshes the list when a thumbnail arrives.
	 */
	@Override
	public void onFromWebConnectThumbImageResponse() {
		if(mAdapter != null) {
			// Thumbnails are drawn by the adapter's rows, so a full rebind is enough to show a
			// newly arrived image.
			mAdapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Shows the back/next buttons only when items are selectable and not in dynamic select mode.
     */
    private void updateSelectModeBtn(int selectableCount, boolean isDynamicSelectMode) {
    	// Examples: selectableCount 3 and not dynamic gives VISIBLE; selectableCount 0, or dynamic
    	// select mode, gives GONE.
    	int visibility = View.GONE;
    	if(selectableCount != 0 && !isDynamicSelectMode) {
    		visibility = View.VISIBLE;
    		
			if(mBtnBack == null) {
		        // find
		        mBtnBack = (Button)findViewById(R.id.albumOneView_btn_left);
		        if(mBtnBack == null) {
		        	PmoLog.e(TAG, "mBtnBack is null.");
		        	// Returning here also skips the btnbase visibility update below.
		        	return;
		        }
		        mBtnBack.setText(mBackBtnResId);
				mBtnBack.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if(mAlbumOneViewListener != null) {
							mAlbumOneViewListener.onFromAlbumOneViewClickedBackBtn();
						}
					}
				});
			}
			if(mBtnNext == null) {
				// find
		        mBtnNext = (Button)findViewById(R.id.albumOneView_btn_right);
		        if(mBtnNext == null) {
		        	PmoLog.e(TAG, "mBtnNext is null.");
		        	return;
		        }
		        
		        mBtnNext.setText(mNextBtnResId);
				mBtnNext.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if(mAlbumOneViewListener != null) {
							mAlbumOneViewListener.onFromAlbumOneViewClickedNextBtn();
						}
					}
				});
			}

			// next is enabled only while something is selected
			boolean enable = false;
			if(mAdapter != null) {
			    // Next is enabled only while at least one item is selected; without an adapter it
			    // stays disabled.
			    enable = (mAdapter.getSelectedIdSize() == 0) ? false: true;
			}
			// mBtnNext cannot be null here, because a failed lookup returned above.
			mBtnNext.setEnabled(enable);
    	}

    	View btnbase = findViewById(R.id.albumOneView_btnbase);
    	if(btnbase == null) {
    		PmoLog.e(TAG, "view is null.");
    	}else{
    		btnbase.setVisibility(visibility);
    	}
    }
	
	/**
	 * Sets action bar title, icon and background and requests the matching options menu.
	 * @param albumData 
	 */
	private void customizeActionBar(AlbumDto albumData, int selectableCount, boolean isDynamicSelectMode, boolean isMyAlbum) {
		// Without album data the title falls back to an empty string.
		String title = "";
		if(albumData != null) {
		    title = albumData.mTitle;
		}else{
			PmoLog.e(TAG, "mAlbumData is null.");
		}
		
		int res_menu;
		
		// Chooses the menu. For my album with selectableCount 0 and not dynamic, it uses
		// album_one. With dynamic select mode and 0 or 1 items selected, it uses the one-item
		// menu, and with more it uses the some-items menu. With selectableCount 2 and not dynamic,
		// it uses select_from_other_activity. A shared album always uses album_one_shared.
		if(isMyAlbum) {
			if(selectableCount == 0 && !isDynamicSelectMode) {
				// normal mode
				res_menu = R.menu.album_one;
				// mActionBar is used without a check, so this path relies on setInitInstance
				// having run first.
				mActionBar.setBackgroundTranslucent();
                mActionBar.setMainTitleAndIcon(title,
                        getResources().getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                        ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
				
				if(mListView != null && mHeaderHolder != null) {
					
					// Reapplies the scroll-based title alpha right away. For example, alpha_r 0.25
					// gives 255 * 0.75 = 191.25, cast to 191. A first child of zero height leaves
					// the alpha unchanged.
					int headerHeight = 0;
					View firstItemView = mListView.getChildAt(0);
					if(firstItemView != null) {
						headerHeight =  firstItemView.getHeight();		
					}
					if(headerHeight > 0) {
						
						int firstViewTop = firstItemView.getTop();
						float alpha_r = mHeaderHolder.onScrollChanged(firstViewTop, getHeight(), mActionBar.getHeight());
						mActionBar.setMainTitleAlpha((int)((float)255 * (1-alpha_r)));
					}
				}
				
			}else{
				// select mode
				String selectedString = LocaleUtil.formatIntString(getContext(), getSelectedItemCount());
				
				// The outer branch already ensures selectableCount is nonzero or dynamic is set,
				// so this test is true exactly when dynamic select mode is on.
				if(selectableCount == 0 || isDynamicSelectMode) {
					// The count is computed again here; 0 selected also falls into the one-item
					// menu, since 1 >= 0.
					if(1 >= getSelectedItemCount()){
						res_menu = R.menu.album_one_dynamic_select_one_item;
					}else{
						res_menu = R.menu.album_one_dynamic_select_some_items;
					}
					mActionBar.setMainTitleAndIcon(
								getResources().getString(R.string.str_format_selected, selectedString),
								getResources().getDrawable(R.drawable.img_action_done),
                                ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
				}else{
					res_menu = R.menu.album_one_select_from_other_activity;
					mActionBar.setMainTitleAndIcon(
								getResources().getString(R.string.str_format_selected, selectedString),
								getResources().getDrawable(R.drawable.img_appicon_actionbar_noindicator),
	                            ActionBar.IconAction.ICON_ACTION_SELECT);
				}
				// In select mode the title shows the selection count, so it is forced fully opaque
				// and not faded by scrolling.
				mActionBar.setMainTitleAlpha(255);
                mActionBar.setBackgroundSelectMode();
			}
			
		}else{
			// shared album
			res_menu = R.menu.album_one_shared;
			mActionBar.setBackgroundTranslucent();
            mActionBar.setMainTitleAndIcon(title,
                    getResources().getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
		}
		
		if(mAlbumOneViewListener != null) {
			// The owner swaps the options menu to res_menu, which every branch above has assigned.
			mAlbumOneViewListener.onFromAlbumOneViewReplaceOptionsMenu(res_menu);
		}
	}	
	
	/**
	 * Shows or hides the progress footer of the list.
	 * @param isVisible
	 */
	public void showCenterSpinProgress(boolean isVisible) {
		
		// Picks between adding and removing the single footer instance.
		if(isVisible) {
			this.showCenterSpinProgress();
		}else{
			this.closeCenterSpinProgress();
		}
	}

	private void showCenterSpinProgress() {
		if(mListView != null){
			// The count check keeps the same footer from being added twice.
			if(mListView.getFooterViewsCount() == 0){
				mListView.addFooterView(mFooterHolder);
			}
		}    		
	}
	
	private void closeCenterSpinProgress() {
		if(mListView != null){
			// Removes the footer only if one is present, so closing repeatedly is harmless.
			if(mListView.getFooterViewsCount() > 0){
				mListView.removeFooterView(mFooterHolder);
			}
		}
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // no-op
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // fade the action bar title in while the header scrolls out
        if(mActionBar != null) {
            // Once the first list position has scrolled off screen, the title is fully opaque.
            if(firstVisibleItem >= 1) {
                mActionBar.setMainTitleAlpha(255);
            }else{
                int topItemHeight = 0;
                View firstVisibleView = view.getChildAt(0);
                if(firstVisibleView != null) {
                    topItemHeight = firstVisibleView.getHeight();
                }

                // A zero-height first child, as before layout, hides the title entirely.
                if(topItemHeight <= 0) {
                    mActionBar.setMainTitleAlpha(0);
                }else{

                    if(mHeaderHolder != null) {
                        float alpha_r = mHeaderHolder.onScrollChanged(firstVisibleView.getTop(), getHeight(), mActionBar.getHeight());
                        // Select mode keeps the title opaque; otherwise the header ratio fades it,
                        // with ratio r giving alpha 255 * (1 - r).
                        if(mActionBar.getActionBarMode() == ActionBar.ActionBarMode.ACTIONBAR_MODE_SELECT) {
                            // select mode
                            mActionBar.setMainTitleAlpha(255);
                        }else{
                            mActionBar.setMainTitleAlpha((int)((float)255 * (1-alpha_r)));
                        }
                    }
                }
            }
        }
    }
}
