/*
 * Runs the screen for one album. It builds an AlbumOneActivityController from the layout's
 * AlbumOneView and the AlbumOneIntentSetDto in the launch intent, then turns menu picks, the back
 * key and controller callbacks into actions. Server actions go through the post... methods on
 * AlbumOnePmoWebConnect, which show a progress dialog when a request is accepted; the matching
 * onFromWebConnect... callbacks close it and apply the outcome. Results from launched screens
 * arrive in mActivityResult and are handled in onResume. onPause writes the album state back into
 * the intent. The flag mChangedAlbumData collects every change and is reported to the caller on
 * finish.
 */
package com.draratro.pmo.pmoa.album;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.common.AddPhotoDialog;
import com.draratro.pmo.pmoa.common.CommonEditActivity;
import com.draratro.pmo.pmoa.common.CommonEditActivitySettings;
import com.draratro.pmo.pmoa.common.CommonEditDto;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.common.CommonItemListDto;
import com.draratro.pmo.pmoa.common.CommonSelectActivity;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.contentviewer.ContentViewerActivity;
import com.draratro.pmo.pmoa.pmolib.api.result.data.AlbumItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.RecipientItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.upload.UploadHelper;
import com.draratro.pmo.pmoa.util.Keyboard;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.Sharer;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Plays two listener roles: one for the web connect's responses and one for the controller's
 * events. Both sets of callbacks feed the same shared fields below.
 */
public class AlbumOneActivity extends ActionBarActivity
    implements AlbumOnePmoWebConnect.AlbumOnePmoWebConnectListenerForActivity, 
		                AlbumOneActivityController.AlbumOneActivityControllerListener {

    private final String TAG = "OneAlbumActivity";
    
	/**
	 * Stays null when the layout view or the intent DTO is missing, so nearly every use checks it
	 * first and otherwise only logs.
	 */
	private AlbumOneActivityController mActCtrler = null;
	/**
	 * Assigned only in createPmoWebConnect, which also registers this activity as the listener for
	 * its responses.
	 */
	private AlbumOnePmoWebConnect        mWebConnect = null;
    
	/**
	 * Set by any change to the album or its items, even a failed delete.
	 * finishActivityWithResultCode turns it into the refresh extra for the caller and then clears
	 * it.
	 */
	private boolean mChangedAlbumData = false; 
    
    /**
     * Request codes for startActivityForResult; onResume dispatches the stored result on these
     * values.
     */
    private static final int REQUESTCODE_EDIT_ALBUMINFO          = 10;
    private static final int REQUESTCODE_CONTENT_VIEWER          = 20;
    private static final int REQUESTCODE_ADD_ITEM_FROM              = 30;
    private static final int REQUESTCODE_SHARE_ALBUM                = 40;

    /**
     * Carries the AlbumOneIntentSetDto both in the launch intent and in result intents from
     * screens started here. onPause rewrites it with the current album state.
     */
    public static final String INTENT_KEY_ALBUMONE_SETDTO         = "INTENT_KEY_ALBUMONE_SETDTO";
    /**
     * On RESULT_OK, carries the selected items back to the caller as an AlbumItemDtoList.
     */
    public static final String INTENT_KEY_ALBUMONE_SELECTED_IDS   = "INTENT_KEY_ALBUMONE_SELECTED_IDS";
    /**
     * Read into mStartViewId at creation (0 when absent). Also sent with the value 5 to
     * CommonSelectActivity when adding items.
     */
    public static final String INTENT_KEY_START_FROM_ID           = "INTENT_KEY_START_FROM_ID";

    /**
     * True until the first onResume ends. It forces a full reload on that resume and keeps
     * resumeRefreshAlbumItems from running then.
     */
    private boolean mIsFirstLoad = true;

    public AlbumOneActivity() {
        super(null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
        setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);

    	super.onCreate(savedInstanceState);
        
        initAlbumOneActivity();
        
    }

    /**
     * Any failure here only logs and leaves mActCtrler null. onResume then returns early and most
     * menu actions do nothing.
     */
    private void initAlbumOneActivity() {
        setContentView(R.layout.album_one_activity);
        
        AlbumOneView albumOneView = (AlbumOneView)findViewById(R.id.albumOne_activity_base);
        if (null == albumOneView) {
        	PmoLog.e(TAG, "albumOneView is null.");
        } else {
	        Intent it = getIntent();
	        AlbumOneIntentSetDto itDto = this.getAlbumOneIntentSetDto(it);
	        if(null == itDto) {
	        	PmoLog.e(TAG, "itDto is null.");
	        } else {
	            mActCtrler = new AlbumOneActivityController(this, this,  
	                    mWebConnect, mActionBar, albumOneView, itDto, this);

	        	if(null != itDto) {
	                // Copied once at creation; getViewName reads this copy, not the controller's
	                // live selectable count.
	                mSelectableCount = itDto.mSelectableCount;
	        	}
	            if (null != it) {
	                // Missing extra yields 0. getViewName treats 0, like every value other than 5,
	                // as its default case.
	                mStartViewId = it.getIntExtra(INTENT_KEY_START_FROM_ID, 0);
	            }
	        }
        }
    }

    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	PmoLog.d(TAG, "hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Without a controller, no page name is sent and no refresh happens.
    	if (null == mActCtrler) {
    		PmoLog.e(TAG, "mActCtrler is null.");
    		return;
    	}
    	mActCtrler.onResume();
    	
        
        // The first resume reloads everything. Later resumes reload fully only when a stored
        // result asks for it.
        boolean bReloadItem = mIsFirstLoad;

        // handle a pending activity result.
        if ( null != mActivityResult) {
	    	ActivityResultDto result = mActivityResult;

    		// Cleared before dispatch so the same result is not handled again on a later resume.
    		mActivityResult = null;

    		switch (result.mRequestCode) {
	    	case REQUESTCODE_EDIT_ALBUMINFO:
                onActivityResultEditAlbumInfo(result.mResultCode, result.mIntent);
	    		break;
	    	case REQUESTCODE_CONTENT_VIEWER:
	    		// Nothing to do.
	    		break;
	    	case REQUESTCODE_ADD_ITEM_FROM: 
	    		onActivityResultAddItemFrom(result.mResultCode, result.mIntent);
	    		break;
	    	case REQUESTCODE_SHARE_ALBUM: 
	    		onActivityResultShareAlbum(result.mResultCode, result.mIntent);
	    		break;
	    	default:
	    		PmoLog.e(TAG, "invalid request code:" + result.mRequestCode);
	    	}
            
            // The result intent may carry its own AlbumOneIntentSetDto. If its mRefreshView is
            // true, this resume reloads all info and the caller will be told the album changed.
            AlbumOneIntentSetDto itDto = getAlbumOneIntentSetDto(result.mIntent);
            
            if (null != itDto && itDto.mRefreshView) {
                bReloadItem = true;
                mChangedAlbumData = true;
            }            
        }
        
        
        // The launch intent holds the state saved by onPause, so the controller is given the
        // latest album data, top item and selectable count.
        AlbumOneIntentSetDto itDto = getAlbumOneIntentSetDto(getIntent());
        
        if(null == itDto) {
        	PmoLog.e(TAG, "intentDto is null.");
        } else {
        	mActCtrler.setAlbumOneInfo(itDto);
        }
        
        // for SiteCatalyst
        SiteCatalystHelper.sendPageName(getViewName());
        
        // refresh Activity
        refreshActivity(bReloadItem);
        
    	// For example, on the second resume with no refreshing result, bReloadItem is false.
    	// refreshActivity(false) runs and then resumeRefreshAlbumItems. On a resume that reloads,
    	// the extra resume call is skipped.
    	if (!mIsFirstLoad) {
    		if (!bReloadItem) {
    			mActCtrler.resumeRefreshAlbumItems();
    		}
    	}

    	mIsFirstLoad = false;
    }

    
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
    	// Created once; later calls return the same instance with its listener already set.
    	if (null == mWebConnect) {
    		
    		mWebConnect = new AlbumOnePmoWebConnect(activity);
    		
    		if (null != mWebConnect) {
	    		mWebConnect.setListenerForActivity(this);
	    	}
    	}
    	
    	return mWebConnect;
    }


    // This method is called when going to the back.
    @Override
    protected void onPause() {
        // Saves the controller's current album data and top item, plus the selectable count in
        // dynamic select mode, into the intent DTO. setIntent stores it so the next onResume
        // restores this state.
        if (null != mActCtrler) {
            Intent it = getIntent();
            AlbumOneIntentSetDto itAlbumOne = getAlbumOneIntentSetDto(it);
            
            if (null != it && null != itAlbumOne) {
                if (mActCtrler.isDynamicSelectMode()) {
                    itAlbumOne.mSelectableCount = mActCtrler.getSelectableCount();    
                }
                itAlbumOne.mAlbumData = getAlbumData();
                itAlbumOne.mTopItemDto = mActCtrler.getTopItemData();
                
                it.putExtra(INTENT_KEY_ALBUMONE_SETDTO, itAlbumOne);
                setIntent(it);
            }
        }
        
        // Any progress dialog is closed before the activity pauses, whatever request it belonged
        // to.
        closeProgressDialog();
        
    	super.onPause();
    	
    	if (null != mActCtrler) {
    		// The controller is paused only after the base class has paused.
    		mActCtrler.onPause();
    	}
    }

    
    // This method is called when this Activity is destroyed.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mActCtrler) {
            // Lets the controller release what it holds once the activity is gone.
            mActCtrler.release();
        }
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only redraws for the new configuration; album info is not reloaded.
        refreshActivity(false);
    }

    
    // Event handler of onActivityResult
    private void onActivityResultEditAlbumInfo(int resultCode, Intent intent) {
        do {
            if (RESULT_OK != resultCode) {
                break;
            }
            if (null == intent) {
                PmoLog.e(TAG, "intent is null.");
                break;
            }
        	try {
                String  title = intent.getStringExtra("INTENT_KEY_ALBUM_TITLE");
                String  desc = intent.getStringExtra("INTENT_KEY_ALBUM_DESCRIPTION");
            	
                if (TextUtils.isEmpty(title)) {
            		throw new IllegalStateException("title == null");
            	}
            	
            	updateAlbumInfo(title, desc);
            } catch (Exception e) {
            	PmoLog.e(TAG, e);
            	showToast(R.string.str_error_general_tryagainlater);
            	break;
            }
        } while (false);
    }

    
    /**
     * Handles the items picked in CommonSelectActivity. A source id of 0 is only logged here and
     * later rejected in postAddAlbumItems. Source 5 must also come with a selected album whose id
     * is non-empty, or nothing is posted. Only a non-empty CommonItemListDto list is sent on. For
     * example, source 2 with three items reaches postAddAlbumItems and starts an upload.
     */
    private void onActivityResultAddItemFrom(int resultCode, Intent intent) {
        if (RESULT_OK == resultCode) {

            int fromId = intent.getIntExtra("INTENT_KEY_SELECT_FROM_ID", 0);
            if (0 == fromId) {
                PmoLog.d(TAG, "from id is SELECTITEM_FROMID_NULL.");
            }
            
            if (5 == fromId) {
                // this source also needs a valid selected album
                AlbumDto addToAlbumDto = (AlbumDto)intent.getSerializableExtra("INTENT_KEY_SELECTED_ALBUM");
                if (null == addToAlbumDto ||
                	null == addToAlbumDto.mId ||
                	addToAlbumDto.mId.equals("")) {
                	PmoLog.e(TAG, "addToAlbumId is empty.");
                	return;
                }
            }

            ArrayList<CommonItemDto> selectedIds = null;
            Serializable obj = intent.getSerializableExtra("INTENT_KEY_SELECTED_ITEM_LIST");
            // Any other serializable type or a missing extra leaves selectedIds null, so nothing
            // is posted.
            if (null != obj && obj instanceof CommonItemListDto) {
                CommonItemListDto listDto = (CommonItemListDto)obj;
            	if (null != listDto) {
            		selectedIds = listDto.mItemList;
            	}
            } else {
            	PmoLog.e(TAG, "obj is empty.");
            }

            if (null != selectedIds && selectedIds.size() > 0) {
                postAddAlbumItems(fromId, selectedIds);
            } else {
                PmoLog.e(TAG, "selectedIds is empty");
            }
        } else {
            PmoLog.d(TAG, "resultCode is not RESULT_OK.");
        }
    }

    
    /**
     * Handles the result of the recipient editor. The recipient list was filled by the paged fetch
     * before the editor opened. It is cleared on cancel or a missing result so the next share
     * starts from empty. On OK the edited addresses are sent as an update.
     */
    private void onActivityResultShareAlbum(int resultCode, Intent intent) {
        do {
            if (null == intent) {
                PmoLog.d(TAG, "intent == null");
                break;
            }
            
	    	AlbumDto albumData = getAlbumData();
	    	if (null == albumData) {
                PmoLog.e(TAG, "albumData == null");
	            break;
	        }
            
	    	if (null == albumData.mRecipients) {
	    		albumData.mRecipients = new ArrayList<RecipientItem>();
	    	}

	    	if (RESULT_OK == resultCode) {
		        // A null result on RESULT_OK is treated like a cancel: the list is cleared and
		        // nothing is sent.
		        CommonEditDto result = (CommonEditDto)intent.getSerializableExtra("INTENT_KEY_COMMONEDIT_RESULT");
		        if (null == result) {
		            PmoLog.d(TAG, "result == null");
		            albumData.mRecipients.clear();
		            break;
		        }
		        
                SiteCatalystHelper.sendEvent("ShareCollection", "ShareCollection", "Finish");

		        postUpdateAlbumRecipientsRequest(albumData, result.mAddresses);
	    	} else {
	    		PmoLog.d(TAG, "invalid resultCode: " + resultCode);
	            albumData.mRecipients.clear();
                break;
	    	}
	    	
    	} while (false);
    }


    // Event handler of onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated here; the controller can later swap it through
        // onFromCtrlerReplaceOptionsMenu.
        getMenuInflater().inflate(R.menu.album_one, menu);
    	return super.onCreateOptionsMenu(menu);
    }

    
    // Event handler of onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Starts as true so every menu item handled in the switch reports the event as consumed.
    	boolean rst = true;
    	
    	do {
    		if (null == mActCtrler) {
    			PmoLog.e(TAG, "onOptionsItemSelected");
    			rst = super.onOptionsItemSelected(item);
    			break;
    		}
    		
	        switch (item.getItemId()) {
		        // The home icon depends on the mode. In dynamic select mode it leaves that mode.
		        // With a selectable count of 0 it acts like back. Any other nonzero count goes to
		        // the base class.
		        case R.id.actionbar_main_icon:
		        	boolean isDynamicSelectMode = mActCtrler.isDynamicSelectMode();
	                if (isDynamicSelectMode) {
	                    mActCtrler.setSelectableCount(0, false);
	                } else if (0 == mActCtrler.getSelectableCount()) {
	                	onBackKey();
	                } else {
	                	rst = super.onOptionsItemSelected(item);
	                }
	                break;	    
		        case R.id.menu_refresh:
		            onOptionsItemRefresh();	
		            break;
		        case R.id.menu_add_items_to_album:
		            onOptionsItemAddItem();
		            break;
				case R.id.menu_delete_album:
		            onOptionsItemDeleteAlbum();
					break;
				case R.id.menu_select_items_in_album:
		            onOptionsItemSelectItemsInAlbum();
					break;
				case R.id.menu_share_album_via_email:
				    SiteCatalystHelper.sendEvent("ShareCollection", "ShareCollection", "Start");
				    onOptionsItemShareAlbumViaEmail(getAlbumData());
					break;
				case R.id.menu_remove_items_from_album:
		            onOptionsItemRemoveItem();
		            break;
				case R.id.menu_remove_album_from_album_list:
		            onOptionsItemRemoveSharedAlbum();
					break;
				case R.id.menu_delete_items:
					onOptionsItemDelteItems();
					break;
				case R.id.menu_edit_album_info:
		            onOptionsItemEditAlbumInfo(getAlbumData());
					break;
				case R.id.menu_share_items_via_fb:
					SiteCatalystHelper.sendEvent("ShareItemToOtherApp", "ShareItemToOtherApp", "Start");
		            onOptionsItemShareItemViaFb();
					break;
				// Clears the memory cache and finishes directly. No result intent is set here, so
				// mChangedAlbumData is not reported.
				case R.id.menu_evict_all_entries_and_back:
			        mWebConnect.evictAllFromMemCache();
			        finish();
			        break;
				case R.id.menu_go_friends_collection_info:
					onOptionsGoFcInfo();
					break;
	        default: 
	            rst = super.onOptionsItemSelected(item);
	        }

    	} while (false);
        
        return rst;
    }

    
    /**
     * If the controller is showing its tap-to-refresh view, the tap action runs. Otherwise the
     * cached album info is dropped first, so the full reload fetches it again.
     */
    private void onOptionsItemRefresh() {
        if (null == mActCtrler) {
        	PmoLog.e(TAG, "mActCtrler is null.");
        } else if (mActCtrler.isVisibleTapToRefreshView()) {
            mActCtrler.onClickTaptoRefresh();
        } else {
            mActCtrler.deleteAlbumInfoCache();
            refreshActivity(true);
        }
    }

    
    /**
     * Both are set once in initAlbumOneActivity and used only to choose the analytics page name.
     */
    private int mSelectableCount = 0;
    private int mStartViewId = 0;

    
    /**
     * Opens the source picker only if no earlier one is still visible, so repeated taps do not
     * stack dialogs. A chosen source id starts the selection screen. Cancel sends this screen's
     * page name again, replacing the picker's page name sent just before.
     */
    private void onOptionsItemAddItem() {
        PmoLog.d(TAG);
        if (null == mGuidanceDialog || !mGuidanceDialog.isVisible()) {
            
            SiteCatalystHelper.sendPageName("UI-EDT-1ALB_ITEM_FROM");
            
            mGuidanceDialog = new AddPhotoDialog();
            mGuidanceDialog.show(this, 3, new AddPhotoDialog.OnClickMenuListener() {
                @Override
                public void onMenuItemClick(int sourceId) {
                    startAddItemsToAlbum(sourceId);
                }
                @Override
                public void onCancelButtonClick() {
                    SiteCatalystHelper.sendPageName(getViewName());
                }
            });
        }        
    }
    
    
    /**
     * The result comes back under REQUESTCODE_ADD_ITEM_FROM and is handled in onResume through
     * onActivityResultAddItemFrom. That method reads the same INTENT_KEY_SELECT_FROM_ID key back.
     */
    private void startAddItemsToAlbum(int fromId) {
        Intent intent = new Intent(this, CommonSelectActivity.class);
        intent.putExtra(INTENT_KEY_START_FROM_ID, 5);
        intent.putExtra("INTENT_KEY_SELECT_FROM_ID", fromId);
        intent.putExtra("INTENT_KEY_ACTION_ID", 3);
        startActivityForResult(intent, REQUESTCODE_ADD_ITEM_FROM);        
    }
    
    
    /**
     * The recipient list is cleared before fetching. postAlbumRecipientsRequest derives the page
     * index from its size, so the first request starts at 0.
     */
    private void onOptionsItemShareAlbumViaEmail(AlbumDto albumData) {
    	if (null == albumData) {
    		PmoLog.e(TAG, "onOptionsItemShareAlbumViaEmail() : albumData is null.");
    		return;
    	}
    	
    	PmoLog.d(TAG, "onOptionsItemShareAlbumViaEmail()");

    	if (null != albumData.mRecipients) {
    		albumData.mRecipients.clear();
    	}

        postAlbumRecipientsRequest(albumData);
    }
    
    
    /**
     * The confirm dialog ignores touches outside it but can be closed with back. Only the Delete
     * button posts the request.
     */
    private void onOptionsItemDeleteAlbum() {
        PmoLog.d(TAG);
    	
       	AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.str_notetitle_mylists_delete)
            .setMessage(R.string.str_note_mylists_delete)
            .setPositiveButton(R.string.str_btn_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    postDeleteAlbum();
                }
            })
            .setNegativeButton(R.string.str_btn_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }
    
    
    /**
     * Enters item selection by passing -1 to the controller. Ending selection elsewhere passes 0.
     */
    private void onOptionsItemSelectItemsInAlbum() {
        mActCtrler.setSelectableCount(-1, false);
    }

    
    /**
     * Same flow as deleting an album, with remove wording; both end in postDeleteAlbum. That
     * method picks its progress text by whether the album is the user's own.
     */
    private void onOptionsItemRemoveSharedAlbum() {
   	
       	AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.str_notetitle_friends_remove)
            .setMessage(R.string.str_note_friends_remove)
            .setPositiveButton(R.string.str_btn_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    postDeleteAlbum();
                }
            })
            .setNegativeButton(R.string.str_btn_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }
    
    
    /**
     * Sends the current title and description to AlbumEditActivity. A missing album is thrown into
     * the catch and shown as the generic error toast.
     */
    private void onOptionsItemEditAlbumInfo(AlbumDto album) {
    	try {
	    	if (null == album) {
	    		throw new IllegalStateException("album == null");
	    	}
	    	
	        Intent intent = new Intent(this, AlbumEditActivity.class);
	        intent.putExtra("INTENT_KEY_ALBUM_TITLE", album.mTitle);
	        intent.putExtra("INTENT_KEY_ALBUM_DESCRIPTION", album.mDescription);
	        startActivityForResult(intent, REQUESTCODE_EDIT_ALBUMINFO);

    	} catch (Exception e) {
    		PmoLog.e(TAG, e);
    		showToast(R.string.str_error_general_tryagainlater);
    	}
    }
    

    /**
     * The album DTO from the controller is passed as is; it can be null when there is no
     * controller.
     */
    private void onOptionsGoFcInfo() {

        Intent intent = new Intent(this, FriendsAlbumInfoActivity.class);
        intent.putExtra("INTENT_KEY_ALBUM_DTO_FROM_ALBUM_ONE_TO_FRIEND_ALBUM_INFO", getAlbumData());
        startActivity(intent);
    }

    
    /**
     * Builds a new AlbumDto from an AlbumItem carrying only id, owner id, title and description.
     * Throws NullPointerException when there is no album data.
     */
    @SuppressWarnings("unused")
    private AlbumDto createAlbumDtoNeedFcInfo() {
    	AlbumItem item = new AlbumItem();
        AlbumDto srcDto = getAlbumData();

        if(null == srcDto) {
        	throw new NullPointerException("srcDto == null");
        }

    	item.mId = srcDto.mId;
    	item.mOwnerId = srcDto.mOwnerId;
    	item.mTitle = srcDto.mTitle;
    	item.mDescription = srcDto.mDescription;
    	
    	return new AlbumDto(item);
    }


    /**
     * Shares the selected item ids through Sharer, passing a copy of the list. Both finish and
     * cancel end selection by setting the selectable count to 0. An empty selection stops at the
     * toast in isNoItemSelected.
     */
    private void onOptionsItemShareItemViaFb() {
        if (null == mActCtrler) {
            PmoLog.e(TAG, "mActHelper is null.");
            return;
        }
        ArrayList<String> selectedIds = mActCtrler.getSelectedItems();

        if (isNoItemSelected(selectedIds)) {
            return;
        }
        
        Sharer sharer = new Sharer();
        sharer.shareFile(this, mWebConnect, new ArrayList<String>(selectedIds), new Sharer.ShareStatusListener() {
            @Override
            public void onFinished() {
                mActCtrler.setSelectableCount(0, false);
            }
            @Override
            public void onCancelled() {
                mActCtrler.setSelectableCount(0, false); 
            }
        });
    }

    
    private void onOptionsItemDelteItems() {

        PmoLog.e(TAG, "onOptionsItemDelteItems() : function drop.");
    }

    
    /**
     * The checks run in order: non-empty selection, the user's own album, dynamic select mode.
     * Only then does the confirm dialog appear, whose Remove button posts the removal. An empty
     * selection shows a toast; the other failed checks only log.
     */
    private void onOptionsItemRemoveItem() {
        do {
            if (null == mActCtrler) {
                PmoLog.e(TAG, "mActHelper is null.");
                break;
            }

            ArrayList<String> selectedIds = mActCtrler.getSelectedItems();

            if (isNoItemSelected(selectedIds)) {
                break;
            }
            
            if (!mActCtrler.isMyAlbum()) {
                PmoLog.e(TAG, "illegal operation.");
                break;
            }
            
            if (!mActCtrler.isDynamicSelectMode()) {
                PmoLog.e(TAG, "mIsDynamicSelectMode is false.");
                break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.str_notetitle_general_removemediafiles)
                    .setMessage(R.string.str_note_general_removemediafiles)
                    .setPositiveButton(R.string.str_btn_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postRemoveAlbumItems();
                        }
                    })
                    .setNegativeButton(R.string.str_btn_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialog.show();
        } while (false);
    }

    
    /**
     * Reacts to a finished upload. It reloads all info only when the upload's target album id
     * equals this album's id and no selection is in progress. For example, an upload to album "A"
     * while album "B" is open is ignored.
     */
    @Override
    protected void onItemUploadedToMyCollection(String newId, String albumId) {
        if (null == mActCtrler) {
            PmoLog.e(TAG, "onUploadedItem() : mActHelper is null.");
            return;
        }

        AlbumDto albumData = getAlbumData();
        if (null == albumData || null == albumData.mId || albumData.mId.isEmpty()) {
            PmoLog.e(TAG, "onUploadedItem() : mAlbumData or mAlbumData.mId is invalid.");
            return;
        }

        // reload only for this album and only while not selecting items
        if (albumData.mId.equals(albumId) && 0 == mActCtrler.getSelectableCount()) {
            mChangedAlbumData = true;
            mActCtrler.refreshAlbumOneViewReLoadAllInfo();
        }
    }

    
    /**
     * Released once per load end or Cancel press. A tap that arrives during a load waits on it in
     * a background task before the viewer can open.
     */
    private CountDownLatch mLoadWaitLatch;
    /**
     * Outcome of the last finished load. It is reset to false when a new load starts.
     */
    private boolean mLoadSuccessful;
    /**
     * True only between the load-started and load-finished callbacks. A tap with no load running
     * and no successful load is dropped.
     */
    private boolean mLoadInProgress;
    /**
     * Shown only while a tap waits for a load. Its Cancel button is the only way to close it
     * early.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Set by the loading dialog's Cancel button. The waiting task then neither dismisses the
     * dialog nor opens the viewer.
     */
    private boolean mLoadCanceled;
    
    
    @Override
    public void onFromCtrlerLoadItemsStarted() {
        // A new latch is created for a load unless one is still pending, and the success flag is
        // reset. A tap that arrives during the load then waits on this latch.
        if (null == mLoadWaitLatch || 0 == mLoadWaitLatch.getCount()) {
            mLoadWaitLatch = new CountDownLatch(1);
        }
        // A tap made during this load now takes the waiting path instead of opening the viewer
        // with the previous load's items.
        mLoadSuccessful = false;
        mLoadInProgress = true;
    }

    
    @Override
    public void onFromCtrlerLoadItemsFinished(boolean isSuccessful) {
        mLoadInProgress = false;
        if (null != mLoadWaitLatch) {
            // Counting down wakes any task waiting in onFromCtrlerStartContentViewActivity. Its
            // onPostExecute then reads mLoadSuccessful to decide whether to open the viewer.
            mLoadWaitLatch.countDown();
        }
        mLoadSuccessful = isSuccessful;
    }

    
    @Override
    public void onFromCtrlerStartContentViewActivity(final String startItemId) {
        // mLoadSuccessful stays true until the next load starts, so taps between loads open the
        // viewer at once.
        if (mLoadSuccessful) {
            startContentViewActivity(startItemId);
            return;
        }

        // With no load in progress there is nothing to wait for. Only onFromCtrlerLoadItemsFinished
        // or the Cancel button on the loading dialog can count the latch down, so the task below
        // waits until one of them runs. A latch already released by Cancel while the load still
        // runs is replaced, so that the load's end releases this tap.
        if (!mLoadInProgress) {
            return;
        }
        if (null == mLoadWaitLatch || 0 == mLoadWaitLatch.getCount()) {
            mLoadWaitLatch = new CountDownLatch(1);
        }
        // Captured in a final local so onPostExecute can tell whether the field still holds the
        // latch it waited on.
        final CountDownLatch latch = mLoadWaitLatch;
        // Reset so that a Cancel pressed during an earlier wait does not suppress this tap.
        mLoadCanceled = false;
        showLoadingDialog();

        // wait for the item load to finish before opening the viewer
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (null != latch) {
                        try {
                            // Blocks until the load finishes or Cancel is pressed. An interrupt is
                            // logged and still leads on to onPostExecute.
                            latch.await();
                        } catch (InterruptedException e) {
                            PmoLog.e(TAG, e);
                        }
                    }
                } catch (Exception e) {
                    PmoLog.e(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // After a Cancel, the dialog was already dismissed by the button handler and the
                // viewer is not opened.
                if (!mLoadCanceled) {
                    dismissLoadingDialog();
                    // A failed load closes the dialog without opening the viewer.
                    if (mLoadSuccessful) {
                        startContentViewActivity(startItemId);
                    }
                }
                // The field is cleared only if it still holds this task's latch, so a newer latch
                // created by a later load is kept.
                if (mLoadWaitLatch == latch) {
                    mLoadWaitLatch = null;
                }
            }
        }.execute();
    }

    
    @Override
    public void onFromCtrlerReplaceOptionsMenu(int menuResId) {
        replaceOptionsMenu(menuResId);
    }

    
    @Override
    public void onFromCtrlerFinishActivityWithCancel() {
    	// Finishes without returning selected items; changed-album data is still reported.
    	finishActivityWithResultCode(RESULT_CANCELED);    	
    }

    
    @Override
    public void onFromCtrlerFinishActivityWithOk() {
    	// Finishes with RESULT_OK, so the current selection is returned to the caller.
    	finishActivityWithResultCode(RESULT_OK);    	
    }


    @Override
    public void onFromCtrlerChangedAlbumItems() {
    	mChangedAlbumData = true;
    }

    
    @Override
    public void onFromCtrlerClickedAlbumTitle() {
        // For the user's own album the title opens an editable rename dialog; for other albums it
        // opens a read-only title dialog.
        if (null == mActCtrler) {
        	PmoLog.e(TAG, "mActCtrler is null.");
        }
        
        AlbumDto albumData = getAlbumData();
        
        if (null == albumData) {
        	PmoLog.e(TAG, "albumData is null.");
        } else if (mActCtrler.isMyAlbum()) {
            showEditTitleDialog(this, albumData.mTitle, albumData.mDescription);
        } else {
            showTitleDialog(this, albumData.mTitle);
        }
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean rst = false;
    	
        // The back key is always consumed here; onBackKey decides between leaving select mode and
        // finishing.
        if (KeyEvent.KEYCODE_BACK == keyCode) { 
            onBackKey(); 
            rst = true; 
        } else { 
            rst = super.onKeyDown(keyCode, event); 
        } 
	    
        return rst;
    }

    /**
     * In dynamic select mode, back only leaves that mode. Otherwise the activity finishes with
     * RESULT_CANCELED, which still reports changes through mChangedAlbumData.
     */
    private void onBackKey() {
        if (null != mActCtrler) {
            if (mActCtrler.isDynamicSelectMode()) {
                // in dynamic select mode
                mActCtrler.setSelectableCount(0, false);
                return;
            }
        } else {
            PmoLog.e(TAG, "mActHelper is null.");
        }
        finishActivityWithResultCode(RESULT_CANCELED); 
    }

    // call WebApi
    private void postDeleteAlbum() {
    	// The progress dialog appears only when the web connect accepts the request. It reads
    	// deleting for the user's own album and removing for others.
    	do {
	    	if (null == mWebConnect) {
	    		PmoLog.e(TAG, "postDeleteAlbum() : mPmoWebConnect is null.");
	    		break;
	    	}
	        
	    	AlbumDto albumData = getAlbumData();
	    	if (null == albumData) {
	    		PmoLog.e(TAG, "postDeleteAlbum() : albumData is null.");
	    		break;
	    	}
	    	
	        boolean ret = mWebConnect.requestDeleteAlbum(albumData.mId);
	        if (ret && null != mActCtrler) {
	            if (mActCtrler.isMyAlbum()) {
	                showProgressDialog(R.string.str_status_deleting, false);
	            } else {
	                showProgressDialog(R.string.str_status_removing, false); 
	            }
	        } 
    	} while (false);
    }

    // receive event from WebApi response
    @Override
    public void onFromWebConnectDeletedAlbum(WebRequestManager.ResponseStatus status) {
        // The dialog is closed and the album marked changed before the status is checked. Even a
        // failed attempt makes the caller refresh on a later finish.
        closeProgressDialog();
        mChangedAlbumData = true;
        
        do {
            // A connection error shows the no-network toast, any other failure the generic retry
            // toast. The activity stays open.
            if (WebRequestManager.ResponseStatus.SUCCEEDED != status) {
                int resId = R.string.str_error_general_tryagainlater;
                if (WebRequestManager.ResponseStatus.CONNECTION_ERROR == status) {
                    resId = R.string.str_error_general_nonetwork;
                }
                showToast(resId);
                break;
            }
            
            if (null != mActCtrler) {
            	// On success the controller is told first, then the activity finishes with
            	// RESULT_OK.
            	mActCtrler.onAlbumDeleted();
            }
            finishActivityWithResultCode(RESULT_OK);

        } while (false);
    }

    // call WebApi
    private void postAddAlbumItems(int fromId, ArrayList<CommonItemDto> items) {
    	// Sources 1 to 3 start an upload through UploadHelper and leave ret false, so no progress
    	// dialog shows; finished uploads come back through onItemUploadedToMyCollection. Sources 4
    	// and 5 ask the server to add the items. For example, source 4 with two items calls
    	// requestAddAlbumItemsAtServerItem and shows the saving dialog if the request is accepted.
    	do {
	        if (null == mWebConnect) {
                PmoLog.e(TAG, "postAddAlbumItems(): null == mPmoWebConnect");
	            break;
	        }
	    	
	    	AlbumDto albumData = getAlbumData();
	    	if (null == albumData) {
	    		PmoLog.e(TAG, "postAddAlbumItems() : albumData is null.");
	    		break;
	    	}

	        boolean ret = false;
	        
	        switch (fromId) {
            // Source 0 reaches here when the picker returned no source id. It is logged and
            // nothing is sent.
            case 0:
                PmoLog.e(TAG, "postAddAlbumItems() : invalid arg.");
                break;
		    case 1:
	        case 2:
	    	case 3:
                UploadHelper.startUploadItemsToMyCollection(this, items, albumData.mId);
	    		break;
	    	case 4:
	    	case 5:
                ret = mWebConnect.requestAddAlbumItemsAtServerItem(albumData.mId, items);
	            break;
            // Any id above 5 or below 0 is only logged.
            default:
                PmoLog.e(TAG, "postAddAlbumItems() : not impl.");
                break;
	        }
	        
            if (ret) {
                showProgressDialog(R.string.str_status_saving, false);
            }
    		
    	} while (false);
    }

    // call WebApi
    private void postRemoveAlbumItems() {
        do {
            if (null == mWebConnect) {
                PmoLog.e(TAG, "postRemoveAlbumItems() : mPmoWebConnect is null.");
                break;
            }
            
            AlbumDto albumData = getAlbumData();
            if (null == albumData) {
                PmoLog.e(TAG, "postRemoveAlbumItems() : mAlbumData is null.");
                break;
            }
            
            if (null == mActCtrler) {
                PmoLog.e(TAG, "postRemoveAlbumItems() : mActHelper is null.");
                break;
            }
            
            ArrayList<String> removeItems = mActCtrler.getSelectedItems();

            boolean ret = mWebConnect.requestRemoveAlbumItems(albumData.mId, removeItems);
            if (ret) {
                showProgressDialog(R.string.str_status_removing, false);
            }
            
        } while (false);
    }

    // receive event from WebApi response
    @Override
    public void onFromWebConnectChangedAlbumItems() {
        // Closes the dialog, marks the album changed and ends selection. This is the only call
        // here that passes true as the second argument to setSelectableCount.
        closeProgressDialog();
        mChangedAlbumData = true;    
        
        mActCtrler.setSelectableCount(0, true);
    }

    // call WebApi
    private void postAlbumRecipientsRequest(AlbumDto albumData) {
    	do {
	        if (null == mWebConnect) {
	            PmoLog.e(TAG, "postAlbumRecipientsRequest(): null == mPmoWebConnect");
	            break;
	        }
	        
	        if (null == albumData) {
	            PmoLog.e(TAG, "postAlbumRecipientsRequest(): null == mAlbumData");
	            break;
	        }

	        if (null == albumData.mRecipients) {
	        	albumData.mRecipients = new ArrayList<RecipientItem>();
	        }
	        
	        int index = albumData.mRecipients.size();
	        
	        boolean ret = mWebConnect.requestAlbumRecipients(albumData, index);
	        if (ret) {
	            showProgressDialog(R.string.str_status_loading, true);
	        }
    	} while (false);
    }

    
    /**
     * Each response ends one of three ways: failure, load complete, or a request for the next
     * page. NOT_FOUND counts as a complete load with no recipients, so the editor opens with an
     * empty list. A null list or a total of -1 counts as failure.
     */
    @Override
	public void onFromWebConnectGetAlbumRecipients(WebRequestManager.ResponseStatus status,
			List<RecipientItem> recipients, int totalRecipientsCount) {
        boolean bLoadComplete = false;
        boolean bFailed = false;
        AlbumDto albumData = getAlbumData();
        
        do {
        	if (null == albumData || null == albumData.mRecipients) {
        		PmoLog.e(TAG, "onFromWebConnectAlbumRecipients() : mAlbumData or mAlbumData.mRecipients is null.");
        		bFailed = true;
        		break;
        	}
        	
            // case of 404
        	if (WebRequestManager.ResponseStatus.NOT_FOUND == status) {
        		bFailed = false;
        		bLoadComplete = true;
        		albumData.mRecipients.clear();
        		break;
        	}
        	
            if (null == recipients || -1 == totalRecipientsCount) {
                PmoLog.e(TAG, "onFromWebConnectAlbumRecipients() : invalid arg.");
                bFailed = true;
                break;
            }

        	// A null recipient or one with an empty email fails the whole load. The break leaves
        	// only this loop, so the bFailed check below ends the do block.
        	for (RecipientItem recipient: recipients) {
        		if (null == recipient) {
                    PmoLog.e(TAG, "onFromWebConnectAlbumRecipients() : recipient is null.");
        			bFailed = true;
                    break;
        		}
        		
            	String email = recipient.mEmail;
            	if (null == email || email.isEmpty()) {
                    PmoLog.e(TAG, "onFromWebConnectAlbumRecipients() : email is invalid.");
        			bFailed = true;
                    break;
            	}
        		
        		albumData.mRecipients.add(recipient);
        	}
        	
        	if (bFailed) {
        		break;
        	}
        	
        	// Loading is complete when the accumulated list size reaches the server's total, or
        	// when a page comes back empty. For example, with a total of 25 and pages of 10 items,
        	// the sizes go 10, 20, 25, and the third response completes.
        	if (recipients.isEmpty() || totalRecipientsCount <= albumData.mRecipients.size()) {
        	    bLoadComplete = true;
        	}
        	
        } while (false);

    	// On failure, a toast appears only when the status itself was not SUCCEEDED. Bad data
    	// under a success status closes the dialog silently. Recipients gathered so far are
    	// discarded.
    	if (bFailed) {
	    	closeProgressDialog();
	        PmoLog.e(TAG, "onFromWebConnectAlbumRecipients() : bFailed.");

	        if (WebRequestManager.ResponseStatus.SUCCEEDED != status) {
                int resId = R.string.str_error_general_tryagainlater;
                if (WebRequestManager.ResponseStatus.CONNECTION_ERROR == status) {
                    resId = R.string.str_error_general_nonetwork;
                }
                Toast.makeText(this, getText(resId), Toast.LENGTH_LONG).show();
	        }

	        if (null != albumData && null != albumData.mRecipients) {
	        	albumData.mRecipients.clear();
	        }
	        
	    } else if (bLoadComplete) {
	    	// Complete: the dialog closes and the collected recipients open in the editor.
	    	closeProgressDialog();
	        startRecipientsListActivity(albumData.mRecipients);
            
	    } else {
	    	// request the next page of recipients
	    	postAlbumRecipientsRequest(albumData);
	    }
    }


    // call WebApi
    private void postUpdateAlbumRecipientsRequest(AlbumDto albumData, String[] emails) {
        if (null == mWebConnect) {
            PmoLog.e(TAG, "postUpdateAlbumRecipientsRequest(): null == mPmoWebConnect");
            return;
        }
        
        boolean ret = mWebConnect.requestUpdateAlbumRecipients(albumData, emails);
        if (ret) {
            showProgressDialog(R.string.str_status_saving, false);
        }
    }

    
    @Override
	public void onFromWebConnectChangedAlbumRecipient(WebRequestManager.ResponseStatus status, 
			ArrayList<String> changedEmails) {
        // On failure, it shows a no-network or retry toast and clears the recipient list. On
        // success, it shows the saved toast, marks the album changed and reloads all info.
        closeProgressDialog();

        AlbumDto albumData = getAlbumData();
        
        do {
	        if (null == albumData) {
	        	PmoLog.e(TAG, "onFromWebConnectChangedAlbumRecipient() : albumData is null.");
	            break;
	        }

	        int resId = R.string.str_status_saved;
	        if (WebRequestManager.ResponseStatus.SUCCEEDED != status) {
                resId = R.string.str_error_general_tryagainlater;
                if (WebRequestManager.ResponseStatus.CONNECTION_ERROR == status) {
                    resId = R.string.str_error_general_nonetwork;
                }
                Toast.makeText(this, getText(resId), Toast.LENGTH_LONG).show();
                
                if (null != albumData.mRecipients) {
                	albumData.mRecipients.clear();
                }
                
	        } else {
                Toast.makeText(this, getText(resId), Toast.LENGTH_LONG).show();
                mChangedAlbumData = true;
                refreshActivity(true);
	        }
        } while (false);
    }


    /**
     * Sends a new AlbumDto holding only the id, the new title and the description, with a null
     * description sent as an empty string. mChangedAlbumData is set only when the request is
     * accepted. A missing web connect or album id is thrown and ends as the generic toast.
     */
    private void updateAlbumInfo(String title, String desc) {
    	try {
	    	if (null == mWebConnect) {
	    		throw new IllegalStateException("mWebConnect == null");
	    	}
	    	AlbumDto album = getAlbumData();
	    	if (null == album || TextUtils.isEmpty(album.mId)) {
	    		throw new IllegalStateException("album == null");
	    	}
	        
	    	AlbumDto newAlbum = new AlbumDto();
	    	newAlbum.mId = album.mId;
	    	newAlbum.mTitle = title;
	    	newAlbum.mDescription = (desc == null) ? "" : desc;
	    	
	        boolean ret = mWebConnect.requestUpdateAlbumInfo(newAlbum);
	        if (ret) {
	        	showProgressDialog(R.string.str_status_saving, false);
	            mChangedAlbumData = true;
	        }
	        
    	} catch (Exception e) {
    		PmoLog.e(TAG, e);
    		showToast(R.string.str_error_general_tryagainlater);
    	}
    }

    // receive event from WebApi response    
    @Override
    public void onFromWebConnectUpdateAlbumResponse(AlbumDto changedAlbumData) {
        closeProgressDialog();
        
        do {
            if (null == changedAlbumData) {
                PmoLog.e(TAG, "onFromWebConnectUpdateAlbumResponse() : changedAlbumData is null.");
                break;
            }
            if (null == changedAlbumData.mTitle || changedAlbumData.mTitle.isEmpty()) {
                PmoLog.e(TAG, "updateIntentInfo() : invalid arg.");
                break;
            }
            
            AlbumDto albumData = getAlbumData();
            if (null == albumData) {
                PmoLog.e(TAG, "onFromWebConnectUpdateAlbumResponse() : albumData is null.");
                break;
            }

            albumData.mTitle = changedAlbumData.mTitle;
            albumData.mDescription = changedAlbumData.mDescription;
                     
            if (null != mActCtrler) {
                AlbumOneIntentSetDto setDto = new AlbumOneIntentSetDto(albumData, -2, mChangedAlbumData, null);
                mActCtrler.setAlbumOneInfo(setDto);
            }

            // refresh Activity
            refreshActivity(false);

        } while (false);
    }


    /**
     * Creates the dialog only if none is showing. It can't be closed by back or by touching
     * outside, so the waiting task ends only when the load finishes or Cancel is pressed.
     */
    private void showLoadingDialog() {
        if (null == mLoadingDialog || !mLoadingDialog.isShowing()) {
            String msgText = getString(R.string.str_status_loading);
            String btnLabel = getString(R.string.str_btn_cancel);
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set before the latch is released, so the task's onPostExecute
                    // sees it and skips the viewer.
                    mLoadCanceled = true;
                    mLoadWaitLatch.countDown();
                    dismissLoadingDialog();
                }
            };
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setMessage(msgText);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnLabel, cancelListener);
            mLoadingDialog.show();
        }
    }

    
    /**
     * The field is nulled so the next showLoadingDialog builds a fresh dialog.
     */
    private void dismissLoadingDialog() {
        if (null != mLoadingDialog) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }


    /**
     * Returns the DTO only when the extra is an AlbumOneIntentSetDto. A null intent, a missing
     * extra or another type gives null after a log line.
     */
    private AlbumOneIntentSetDto getAlbumOneIntentSetDto(Intent it) {
    	AlbumOneIntentSetDto itDto = null;
    	
        do {
	        if(null == it) {
                PmoLog.e(TAG, "getAlbumOneIntentSetDto() : it is null.");
	            break;
	        }
        
        
	        Serializable obj = it.getSerializableExtra(INTENT_KEY_ALBUMONE_SETDTO);
	        if (null != obj && obj instanceof AlbumOneIntentSetDto) {
	        	itDto =  (AlbumOneIntentSetDto)obj;
	        }
        
	        if (null == itDto) {
                PmoLog.e(TAG, "getAlbumOneIntentSetDto() : intentDto is null.");
	            break;
	        }
        
        } while(false);
        
        return itDto;
    }

    /**
     * Picks the analytics page name: "UI-VIEW-1ALB" for the user's own album, otherwise
     * "UI-VIEW-1FRD", which is also used when there is no controller. A nonzero selectable count
     * with start id 5 switches to the add-item name; any other start id keeps the base name and
     * logs. For example, the user's own album with count 0 gives "UI-VIEW-1ALB".
     */
    private String getViewName() {
        String viewName;
        if ((null != mActCtrler) && mActCtrler.isMyAlbum()) {
            viewName = "UI-VIEW-1ALB";
        } else {
            viewName = "UI-VIEW-1FRD"; 
        }
        
        if (0 != mSelectableCount) {
            switch (mStartViewId) {
            case 5:
                viewName = "UI-ADD-ITEM_FROM1ALB";
                break;
                
            default: 
                PmoLog.e(TAG, "invalid mStartViewId: " + mStartViewId);
                break;
            }
            
        }
        
        return viewName;
    }
    
    /**
     * true makes the controller reload all album info; false only redraws from the data it holds.
     */
    private void refreshActivity(boolean bReloadAllInfo) {

        PmoLog.d(TAG, "refreshActivity()");
        
        if (null == mActCtrler) {
        	PmoLog.e(TAG, "mActHelper is null.");
        } else {

        	mActCtrler.refreshAlbumOneView(bReloadAllInfo);
        }
    }
    
    /**
     * Shows the no-selection toast and returns true for a null or empty list, so callers can
     * return at once.
     */
    private boolean isNoItemSelected(ArrayList<String> selecteditems) {
        if (null == selecteditems || selecteditems.isEmpty()) {
            // If without selected items error notice is shown
            Toast.makeText(this, getResources().getString(R.string.str_error_general_noselection), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }
    
    /**
     * Maps ids to the album's ContentDto entries, keeping the order of idList and taking the first
     * match for each id. Empty ids and ids not found are skipped. For example, ids ["b","a"] over
     * items [a,b,c] give [b,a]. Returns null when the album, its items or the id list is missing
     * or empty. It can return an empty list when no id matches.
     */
    private AlbumItemDtoList getAlbumItemDataListByItemId(ArrayList<String> idList) {
    	AlbumItemDtoList ret = null;
    	
    	do {
        	AlbumDto albumData = getAlbumData();
        	if (null == albumData) {
        		PmoLog.e(TAG, "getAlbumItemDataListByItemId() : albumData is null.");
        		break;
        	} else if (null == albumData || null == albumData.mAlbumItems ||
        			(0 >= albumData.mAlbumItems.size())) {
        		PmoLog.e(TAG, "getAlbumItemDataByItemId() : mAlbumData or mAlbumData.mAlbumItems is null.");
        		break;
        	} else if (null == idList || (0 >= idList.size())) {
        		PmoLog.e(TAG, "getAlbumItemDataByItemId() : idList is invalid.");
        		break;
        	}
        	
    		ret = new AlbumItemDtoList();

        	for (String id: idList) {
        		if (null == id || id.equals("")) {
            		PmoLog.e(TAG, "getAlbumItemDataListByItemId() : id is invalid.");
            		continue;
        		}
        		
    	        for (ContentDto data: albumData.mAlbumItems) {
                	if (null == data || data.mId.equals("")) {
                		PmoLog.e(TAG, "getAlbumItemDataListByItemId() : data is invalid.");
                		continue;
                	}

                	if (id.equals(data.mId)) {
                		ret.addAlbumItemData(data);
                		break;
                	}
    	        }
        	}
	        
    	} while (false);
        
        return ret;
    }

    /**
     * Opens the viewer on the album's items. The list goes to the viewer through PmoApplication's
     * shared content list, while the intent carries only the list type. The album must have items,
     * an id, a clicked id and a controller.
     */
    private void startContentViewActivity(String clickedId) { 
    	AlbumDto albumData = getAlbumData();
    	if (null == albumData || (0 == albumData.getTotalItemCount())) { 
            PmoLog.e(TAG, "albumData == empty"); 
            return;
    	}
        
        String albumId = albumData.mId;
        
        if (TextUtils.isEmpty(albumId)) { 
            PmoLog.e(TAG, "albumId == empty"); 
            return;
        }
        
        if (TextUtils.isEmpty(clickedId)) { 
            PmoLog.e(TAG, "clickedId == empty"); 
            return;
        }
        
        if (null == albumData.mAlbumItems) {
        	PmoLog.e(TAG, "albumData.mAlbumItems is null.");
        	return;
        }
        
        if (null == mActCtrler) {
            PmoLog.e(TAG, "mActHelper == null");
            return;
        }
        
    	// find the index of the clicked item
        int albumFirstHitIndex = 0; 
    	int count = albumData.getAlbumItemCount(); 
    	// The match ignores case and the loop does not stop at a hit, so the last matching index
    	// wins; no match leaves 0. For example, items [x,Y,z] with "y" clicked give index 1.
    	for(int i=0; i<count; i++) { 
    		ContentDto item = albumData.mAlbumItems.get(i); 
    		
    		if(null == item) { 
                PmoLog.e(TAG, "item == null");
                continue;
    		}
    		
    		if (clickedId.equalsIgnoreCase(item.mId)) { 
    			albumFirstHitIndex = i; 
    		} 
    	} 


    	String documentId = null;
    	int listTypeId = 2;
     	// The user's own album uses list type 2 with no document id; another user's album uses
     	// type 3 with the owner's id.
     	if (mActCtrler.isMyAlbum()) {
     		listTypeId = 2;
     	} else {
     		documentId = albumData.mOwnerId;
     		listTypeId = 3;
     	}
    	ContentListDto contentList = new ContentListDto(albumData.mAlbumItems, albumData.mTitle, albumId, listTypeId, documentId, albumFirstHitIndex);
        
        PmoApplication.getPmoApplication().setContentList(contentList); 

        Intent intent = new Intent(this, ContentViewerActivity.class); 
        intent.putExtra("content_list", listTypeId); 
        startActivityForResult(intent, REQUESTCODE_CONTENT_VIEWER); 
} 

    /**
     * Always sets a result and finishes. RESULT_OK with a selection adds the matching
     * AlbumItemDtoList. A pending change drops the controller's album cache and adds the
     * album-list refresh extra, and the flag is then cleared.
     */
    private void finishActivityWithResultCode(int resultCode) {
        Intent it = new Intent();
        if (RESULT_OK == resultCode && null != mActCtrler) {
            // return the selected items to the caller.
            ArrayList<String> selectedIds = mActCtrler.getSelectedItems();

            if (null == selectedIds || 0 >= selectedIds.size()) {
                PmoLog.d(TAG, "finishActivityWithResultCode() : selectedIds is empty.");
            } else {
                AlbumItemDtoList dto = getAlbumItemDataListByItemId(selectedIds);        
                it.putExtra(INTENT_KEY_ALBUMONE_SELECTED_IDS, dto);
            }
        }
        if (mChangedAlbumData) {
            if (null != mActCtrler) {
                mActCtrler.deleteAlbumInfoCache();
            }
            
            it.putExtra("INTENT_KEY_ALBUMLIST_REFRESH_ALBUMLIST", true);
            mChangedAlbumData = false;
        }
        
        this.setResult(resultCode, it);
        this.finish();
    }
    
    /**
     * Only the title can be edited; the description given here is sent back unchanged on Save. The
     * analytics page name is sent before the dialog is built.
     */
    private void showEditTitleDialog(Context context, String title, final String desc) {
        // for SiteCatalyst
        SiteCatalystHelper.sendPageName("UI-VIEW-1ALB_dialog-rename");
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.title_edit_dialog_body, mBaseLayout, false);
        
        final EditText editText = (EditText)view.findViewById(R.id.edit_title);
        editText.setText(title);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.str_action_mylists_rename)
            .setView(view)
            .setNegativeButton(R.string.str_btn_cancel, null)
            .setPositiveButton(R.string.str_btn_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateAlbumInfo(editText.getText().toString(), desc);
                }
            });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // When the dialog appears, the cursor moves to the end of the title and the
                // keyboard opens for the field.
                editText.setSelection(editText.getText().length());
                Keyboard.show(AlbumOneActivity.this, editText);
            }
        });
        dialog.show();
        // Fetched after show(), once the dialog's buttons exist. The watcher then enables Save
        // only while the field holds text.
        final Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                saveButton.setEnabled(!TextUtils.isEmpty(s));
            }
            @Override
            public void afterTextChanged(Editable s) {
                saveButton.setEnabled(!TextUtils.isEmpty(s));
            }
        });
    }

    
    /**
     * Read-only title view for another user's album; touching outside closes it.
     */
    private void showTitleDialog(Context context, String title) {
        SiteCatalystHelper.sendPageName("UI-VIEW-1FRD_dialog-name");
        
       	LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.title_view_dialog_body, mBaseLayout, false);
        
        TextView textView = (TextView)view.findViewById(R.id.view_title);
        textView.setText(title);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.str_action_general_collectionname)
            .setView(view)
            .setPositiveButton(R.string.str_btn_ok, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Opens CommonEditActivity with the fetched recipients as its default entries, each shown by
     * the name LocaleUtil builds from first and last name. The edited list returns under
     * REQUESTCODE_SHARE_ALBUM and is handled in onActivityResultShareAlbum.
     */
    private void startRecipientsListActivity(List<RecipientItem> emailAddresses) {
    	if (null == emailAddresses) {
            PmoLog.e(TAG, "startRecipientsListActivity() : invalid arg.");
            return;
    	}
        
        CommonEditActivitySettings settings = new CommonEditActivitySettings();
        settings.mActivityUiSettings = new CommonEditActivitySettings.ActivityUiSettings();
        settings.mActivityUiSettings.mActivityTitle = getString(R.string.str_action_mylists_share);
        settings.mAddressSelection = new CommonEditActivitySettings.AddressSelectionArea();
        settings.mAddressSelection.mTitleOfAddRecipientActivity = getString(R.string.str_action_general_addsharingmembers);
        settings.mAddressSelection.mShowNoteAboutShare = true;
        settings.mAddressSelection.mBlankPermitted = true;
        ArrayList<CommonEditActivitySettings.AddressInfo> addressInfos;
        addressInfos = new ArrayList<CommonEditActivitySettings.AddressInfo>();
        for (RecipientItem recipi: emailAddresses) {
            CommonEditActivitySettings.AddressInfo addressInfo = new CommonEditActivitySettings.AddressInfo();
            addressInfo.mDisplayName = LocaleUtil.getFullName(this, recipi.mFirstName, recipi.mLastName);
            addressInfo.mEmailAddress = recipi.mEmail;
            addressInfos.add(addressInfo);
        }
        settings.mAddressSelection.mDefaultRecipients = addressInfos.toArray(new CommonEditActivitySettings.AddressInfo[0]);
        settings.mActivityUiSettings.mBtnLabelOk = getString(R.string.str_btn_save);
        settings.mActivityUiSettings.mBtnLabelCancel = getString(R.string.str_btn_cancel);

        Intent intent = new Intent(this, CommonEditActivity.class);
        intent.putExtra("INTENT_KEY_COMMONEDIT_SETTINGS", settings);
        intent.putExtra("INTENT_KEY_VIEW_NAME", "UI-EDT-1ALB_SHARE");
        
        startActivityForResult(intent, REQUESTCODE_SHARE_ALBUM);
    }
    
    /**
     * Held so onOptionsItemAddItem can tell whether a picker is already visible.
     */
    private AddPhotoDialog mGuidanceDialog;
    
    
    /**
     * The album data lives in the controller; null when there is no controller.
     */
    private AlbumDto getAlbumData() {
        AlbumDto dto = null;
        if (null == mActCtrler) {
            PmoLog.e(TAG, "mActHelper is null.");
        } else {
            dto = mActCtrler.getAlbumData();
        }
        return dto;
    }
    
    
    /**
     * One progress dialog at a time for the web requests; closeProgressDialog dismisses it without
     * clearing the field.
     */
    private ProgressDialog mProgressDialog = null;

    
    /**
     * A resource id of zero or less is rejected. If a dialog is already showing, it stays with its
     * message and this call returns. The cancelable flag covers both the back key and outside
     * touches.
     */
    public void showProgressDialog(int resId, boolean cancelable) { 
        if (resId <= 0) {
            PmoLog.e(TAG, "invalid arg.");
            return;
        }
        
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            PmoLog.e(TAG, "mProgressDialog.isShowing()");
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getText(resId).toString());
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(cancelable);
        mProgressDialog.show();
    }

    
    /**
     * Only dismisses; the next showProgressDialog builds a new dialog anyway.
     */
    public void closeProgressDialog() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
