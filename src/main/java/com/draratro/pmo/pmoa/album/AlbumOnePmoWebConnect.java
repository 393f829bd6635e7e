/*
 * Connects a single-album screen to the web API and the image cache. Each request method checks
 * its arguments and the inherited mRequestManager, then posts an asynchronous request with this
 * object as the callback, or returns false without posting. The matching response handler turns
 * the status and result into plain values and forwards them to one of three listener fields: view,
 * item fetcher or activity. A handler whose listener is unset drops its notification, so set the
 * listeners before posting requests. Per-request state, such as retry budgets, the album being
 * edited or an avatar size, travels as user data on the request context and comes back to the
 * handler.
 */
package com.draratro.pmo.pmoa.album;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumPictureItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DeleteAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumPictureItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumPictureItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.RecipientItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Extends the image cache so cached thumbnail and avatar lookups and fetch posts are inherited. It
 * implements every response listener, so this one object is passed as the callback for each
 * request it posts.
 */
public class AlbumOnePmoWebConnect extends PmoWebImageCache 
                                   implements AlbumPictureItemListener,
                                              AlbumItemsListener,
                                              FetchImageListener.OnFetchRectThumbnailListener,
                                              DeleteAlbumListener,
                                              AddAlbumItemsListener, 
                                              RemoveAlbumItemsListener,
                                              AlbumRecipientsListener,
                                              UpdateAlbumRecipientsListener,
                                              UpdateAlbumListener,
                                              UserInfoListener,
                                              FetchImageListener.OnFetchAvatarImageListener,
                                              UserAlbumListener {
    private static final String TAG = "AlbumOnePmoWebConnect";
    
    // View 向けコールバック
    public interface AlbumOnePmoWebConnectListenerForView {
        /**
         * Fired for item thumbnail fetches, meaning requests whose userData is null. It carries no
         * bitmap, so a receiver that wants the image reads it again through requestItemThumbnail.
         */
        void onFromWebConnectThumbImageResponse();
        /**
         * Receives the fetched top image for thumbnail requests whose userData is an Integer.
         */
        void onFromWebConnectTopImage(Bitmap image);
        /**
         * Receives the fetched avatar or, when none came back but the request size is readable, a
         * broken placeholder of that size. Without either it receives null.
         */
        void onFromWebConnectFriendAvatorImg(Bitmap image);
    } 
    
    // ItemFetcher 向けコールバック
    public interface AlbumOnePmoWebConnectListenerForItemFetcher {
        /**
         * Receives the server item on success and an empty LibraryItem when the status is
         * NOT_FOUND. It receives null for any other status or a null result.
         */
        void onFromWebConnectTopImageItemInfo(LibraryItem item);
        /**
         * albumInfo is null unless the status was SUCCEEDED with a result. isMyAlbum echoes the
         * flag given to requestAlbumInfo, or false when the context or its user data could not be
         * read.
         */
        void onFromWebConnectAlbumInfoResponse(boolean isMyAlbum, AlbumDto albumInfo, WebRequestManager.ResponseStatus status);
        /**
         * On success, itemList holds the converted items and totalItemsCount the server total. On
         * failure, itemList is null and the count is -1, while bRetry and retryUserData say
         * whether to call requestAlbumItems again with that user data.
         */
        void onFromWebConnectAlbumItemsResponse(WebRequestManager.ResponseStatus status, boolean bRetry, AlbumRequestMgrUserData retryUserData, ArrayList<ContentDto> itemList, int totalItemsCount);
        /**
         * Called only when the status is SUCCEEDED and the result is not null. Failures produce no
         * callback.
         */
        void onFromWebConnectResponseUserInfo(UserInfoResult userInfo);
    }
    // Activity 向けコールバック
    public interface AlbumOnePmoWebConnectListenerForActivity {
    	/**
    	 * Called on every delete response with the raw status, whether the delete succeeded or
    	 * failed.
    	 */
    	void onFromWebConnectDeletedAlbum(WebRequestManager.ResponseStatus status);
        /**
         * Called after both add and remove responses, whatever the status, so the receiver can
         * reload either way. Failures have already shown a toast by then.
         */
        void onFromWebConnectChangedAlbumItems();
        /**
         * changedRecipients is the server's added list on success and null on failure.
         */
        void onFromWebConnectChangedAlbumRecipient(WebRequestManager.ResponseStatus status, ArrayList<String> changedRecipients);
        /**
         * recipients is null and total is -1 unless the status is SUCCEEDED with a recipient list.
         * The status passes through unchanged.
         */
        void onFromWebConnectGetAlbumRecipients (WebRequestManager.ResponseStatus status, List<RecipientItem> recipients, int total);
        /**
         * changedAlbum is the same AlbumDto that was passed to requestUpdateAlbumInfo when the
         * update succeeds, and null on any failure.
         */
        void onFromWebConnectUpdateAlbumResponse(AlbumDto changedAlbum);
    } 
    
    /**
     * Sort key sent with every album item page request.
     */
    private static final String REQPARAM_ALBUMONE_GET_ALBUMLIST_ORDER = "recorded_date";
    /**
     * Retry budget given to a fresh AlbumRequestMgrUserData when requestAlbumItems is called
     * without one.
     */
    private static final int REQPARAM_ALBUMONE_RETRY_COUNT = 0;
    /**
     * Maximum number of items asked for per requestAlbumItems call. Albums larger than this need
     * further calls with a higher startIndex.
     */
    private static final int REQPARAM_ALBUMONE_GETLABUMLIST_LIMIT = 100;
    /**
     * Maximum number of recipients asked for per requestAlbumRecipients call. The caller pages
     * with startIndex.
     */
    private static final int REQPARAM_ALBUMONE_GETRECIPIENTS_LIMIT = 100;
    
    /**
     * These listeners start null. Each response handler checks its listener and silently skips or
     * logs the notification when the listener is unset.
     */
    private AlbumOnePmoWebConnectListenerForItemFetcher mListenerForItemFetcher = null;
    private AlbumOnePmoWebConnectListenerForView mListenerForView = null;
    private AlbumOnePmoWebConnectListenerForActivity mListenerForActivity = null;
    
    /**
     * Unlike the other two setters, this one accepts null, which clears the listener and stops
     * item fetcher notifications.
     */
    public void setListenerForItemFetcher(AlbumOnePmoWebConnectListenerForItemFetcher listener) {
    	mListenerForItemFetcher = listener;
    }
    
    /**
     * The superclass receives the activity and supplies mRequestManager and mAppContext, which the
     * methods below use.
     */
    public AlbumOnePmoWebConnect(PmoBaseActivity activity) {
        super(activity);
    }

    /**
     * A null listener is logged and ignored, so any listener set earlier stays in place.
     */
    public void setListenerForView(AlbumOnePmoWebConnectListenerForView listener) {
        if (listener == null) {
            PmoLog.e(TAG, "setListenerForView()");
            return;
        }
        
        mListenerForView = listener;
    }
    
    public void setListenerForActivity(AlbumOnePmoWebConnectListenerForActivity listener) {
        if (listener == null) {
            PmoLog.e(TAG, "setListenerForActivity");
            return;
        }
        
        mListenerForActivity = listener;
    }
    
    /**
     * Returns false without posting when albumId is empty or no request manager exists. The retry
     * count and ownership flag are wrapped in AlbumInfoUserData so onUserAlbumResponse can retry
     * and report them.
     */
    public boolean requestAlbumInfo(String albumId, int retryCount, boolean isMyAlbum) {
    	boolean isRequested = false;
    	
        if (TextUtils.isEmpty(albumId)) {
            PmoLog.e(TAG, "albumId is empty.");
            return isRequested;
        }
        
        // null チェック
        if (mRequestManager == null) {
            PmoLog.e(TAG, "mRequestManager is null.");
            return isRequested;
        }
        
		// コンテキストに渡すオブジェクトの設定
        Object userData = new AlbumInfoUserData(retryCount, isMyAlbum);
        // Posting with this object as the listener routes the reply to onUserAlbumResponse.
        mRequestManager.postUserAlbumRequest(albumId, userData, this);
        isRequested = true;
        return isRequested;
    }
    
    /**
     * Per-request state carried as context user data. mRetryCount is decremented in place on each
     * retry, and the same instance is reposted, so the budget shrinks across attempts.
     */
    private class AlbumInfoUserData{
        AlbumInfoUserData(int retryCount, Boolean isMyAlbum) {
            mRetryCount = retryCount;
            mIsMyAlbum = isMyAlbum;
        }
		public int mRetryCount;
		public final boolean mIsMyAlbum;
    };
    
	// アルバムインフォ取得API
    @Override
    public void onUserAlbumResponse(UserAlbumContext context, ResponseStatus status, UserAlbumResult result) {
        // Every failure is turned into an exception and caught below. Every path except a reposted
        // retry therefore reaches a single listener notification at the end, with albumInfo still
        // null unless the request succeeded.
        AlbumDto albumInfo = null;
        AlbumInfoUserData userData = null;
        
        try {
        	// Context null チェック
            if (context == null) {
            	throw new IllegalStateException("context is null");
            } 

            // コンテキストから設定された UserData 取得
            Object obj = context.getUserData();
            // Missing or foreign user data means the reply cannot be tied to requestAlbumInfo.
            // userData then stays null and isMyAlbum is reported as false.
            if (!(obj instanceof AlbumInfoUserData)) {
                throw new IllegalStateException("!(obj instanceof AlbumInfoUserData)");
            }
            userData = (AlbumInfoUserData)obj;
            
        	if (status == null) {
        		throw new IllegalStateException("status is null.");
        	}
        	
            if (status == ResponseStatus.SUCCEEDED) {
        	    // 成功
        		if (result == null) {
        			throw new IllegalStateException("result is null.");
        		}
        		albumInfo = new AlbumDto(result.mAlbum);
            } else if (status == ResponseStatus.NOT_FOUND) {
                // NOT_FOUND is reported without a retry, unlike other non-success statuses.
                throw new IllegalStateException("ResponseStatus.NOT_FOUND");
            } else {
            	// This is a post-decrement. Starting at 2, the check sees 2 and stores 1, then
            	// sees 1 and stores 0, then sees 0 and fails, so the request is reposted twice. A
            	// start of 0 never retries.
            	if (userData.mRetryCount-- > 0) {
            		// リトライ
                    if (mRequestManager != null) {
            		    // Reposting the same userData keeps the decremented count. The early
            		    // return means the listener hears only the final attempt. If
            		    // mRequestManager has become null, no retry is posted and the failure is
            		    // reported below.
            		    mRequestManager.postUserAlbumRequest(context.getId(), userData, this);
            		    return;
            		}
            	} else {
            		PmoLog.e(TAG, "retry error.");
            	}
            } 
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        
        if (mListenerForItemFetcher != null) {
            boolean isMyAlbum = false;
            if (userData != null) {
                isMyAlbum = userData.mIsMyAlbum;
            }
        	mListenerForItemFetcher.onFromWebConnectAlbumInfoResponse(isMyAlbum, albumInfo, status);
        }
    }
    
	// アルバムトップイメージ取得API
    public boolean requestAlbumTopImageItemInfo(String albumId) {
    	// Returns false without posting when albumId is empty, the manager is missing or no view
    	// listener is set, although the reply goes to the item fetcher listener.
    	boolean isRequested = false;
        if (albumId == null || albumId.isEmpty()) {
            PmoLog.e(TAG, "requestAlbumTopImageInfo() : albumId is invalid.");
            return isRequested;
        }
        
        if (mRequestManager == null) {
            PmoLog.e(TAG, "requestAlbumTopImageInfo() : mRequestManager is null.");
            return isRequested;
        }
        
        if (mListenerForView == null) {
            PmoLog.e(TAG, "requestAlbumTopImageInfo() : mRequestManager is null.");
            return isRequested;
        }
        
        // 取得する項目の ID
        int[] fields = {144, 68, 143, 141, 221, 64, 155};

        Object userData = null;
        // The fixed field list decides which item attributes the server returns. No user data is
        // attached, so every reply to this request looks the same to its handler.
        mRequestManager.postAlbumPictureItemRequest(albumId, fields, userData, this);
        isRequested = true;
        return isRequested;
    }
    
    @Override
    public void onAlbumPictureItemResponse(AlbumPictureItemContext context, ResponseStatus status, AlbumPictureItemResult result) {
        
        // Every outcome of this reply is reported only to the item fetcher listener, so without it
        // the reply is dropped.
        if (mListenerForItemFetcher == null) {
            PmoLog.e(TAG, "mListenerForView == null");
            return;
        }
        
        if (context == null) {
            PmoLog.e(TAG, "context == null");
            return;
        }
        
        // 失敗時の対応
        if (ResponseStatus.NOT_FOUND == status) {
            PmoLog.d(TAG, "status: " + status);
            mListenerForItemFetcher.onFromWebConnectTopImageItemInfo(new LibraryItem());
            return;
        } else if (ResponseStatus.SUCCEEDED != status || result == null) {
            // Any status other than SUCCEEDED or NOT_FOUND, or a success with no result, is
            // reported as null so the receiver can tell it apart from an empty album.
            PmoLog.e(TAG, "status: " + status);
            mListenerForItemFetcher.onFromWebConnectTopImageItemInfo(null);
            return;
        }
        
        mListenerForItemFetcher.onFromWebConnectTopImageItemInfo(result.mItem);
    }

	// アルバムトップイメージ取得API
    public Bitmap requestAlbumTopImage(RectThumbnailRequest req) {
        // Reads synchronously from the cache, and the post below uses the same second argument,
        // 26. The caller's req.userData decides how onRectThumbnailFetched routes the completion:
        // an Integer is treated as the top image and null as an item thumbnail. A null cache
        // result returns a broken placeholder at the requested size.
        RectThumbnailResult result = getCachedRectThumbnail(req, 26);
        Bitmap ret;
        if (result == null) {
            PmoLog.e(TAG, "onFromHolderGetAlbumThumbBitmap() : result is null.");
            ret = getRectBrokenImage(req.dstWidth, req.dstHeight);
        } else {
            ret = result.image;
            switch (result.result) {
                // These states return whatever image the cache result holds and start no new
                // fetch.
                case SUCCEEDED:
                case FAILED:
                case LOADING:
                case PENDING:
                    break;
                case NOT_CACHED:
                    // Only NOT_CACHED starts a fetch. Its completion arrives later in
                    // onRectThumbnailFetched.
                    postRectThumbnailRequest(req, this, 26);
                    break;
                default:
                    PmoLog.e(TAG, "getAlbumThumbImage() : not impl.");
                    // Any unhandled state returns null rather than the cached image.
                    ret = null;
                    break;
            }
        }
        
        return ret;
	}
    
	// アルバムリスト取得API
	public boolean requestAlbumItems(String id, int startIndex, AlbumRequestMgrUserData userData){
		// Posts one page starting at startIndex, sorted by the fixed order key. A non-null
		// userData marks a retry and reuses the state handed back through onAlbumItemsResponse.
		// Without one, a fresh object with the default retry count is created. Returns false
		// without posting when id is empty or the manager is missing.
		boolean isRequested = false;
		
		if ( (id == null) || (id.isEmpty()) ){
			PmoLog.e(TAG, "requestAlbumItems() : invalid arg.");
			return isRequested;
		}
		
		// null チェック
		if (mRequestManager == null) {
			PmoLog.e(TAG, "requestAlbumItems() : mRequestManager is null.");
			return isRequested;
		}

	    // コンテキストに渡すオブジェクトの設定(オブジェクトが設定されている場合はリトライからの復帰時)
        if (userData == null) {
            userData = new AlbumRequestMgrUserData(REQPARAM_ALBUMONE_RETRY_COUNT);
        }
        
        mRequestManager.postAlbumItemsRequest(id, 
									         startIndex, 
									         REQPARAM_ALBUMONE_GETLABUMLIST_LIMIT, 
									         REQPARAM_ALBUMONE_GET_ALBUMLIST_ORDER, 
									         userData, 
				                             this);
        isRequested = true;
        return isRequested;
	}
	
	// アルバムリスト取得Response
	@Override
	public void onAlbumItemsResponse(AlbumItemsContext context, ResponseStatus status, AlbumItemsResult result) {
		// bPostFailed starts true and clears only for SUCCEEDED with a non-null item list, so
		// every other case goes through the retry check below.
		boolean			bRetry			= false;
		AlbumRequestMgrUserData reTryUserData	= null;
        ArrayList<ContentDto> itemList = null;
		int				totalItemsCount	= -1;
		boolean			bPostFailed		= true;
		// requestサーバーResponseチェック
		if (ResponseStatus.SUCCEEDED != status) {
			PmoLog.d(TAG, "onAlbumItemsResponse() : request failed.");
		} else {
			if ( (result == null) || (result.mItemList == null) ) {
				PmoLog.d(TAG, "onAlbumItemsResponse() : ");
			} else {
				bPostFailed = false;
			}
		}
			
		if ( bPostFailed ) {
			// AlbumRequestMgrUserData decides from the context and status whether to retry. When
			// it does, its user data is taken from the context and handed to the listener so it
			// can be passed back into requestAlbumItems.
			bRetry = AlbumRequestMgrUserData.checkRetryRequest(context, status);
			if ( bRetry ) {
				//　電波・アクセスエラーを総合的に判断して、リトライ処理
				PmoLog.d(TAG, "onAlbumItemsResponse() : retry!!");
				reTryUserData = AlbumRequestMgrUserData.getUserData(context);
			} else {
				PmoLog.e(TAG, "onAlbumItemsResponse() : request failed.");
			}
		} else {
			// 成功
			totalItemsCount = result.mTotalItems;
			// Null items and items whose converted id is empty are skipped while totalItemsCount
			// keeps the server figure. For example, a page of 100 with 2 null entries yields 98
			// list entries and an unchanged total.
			itemList = new ArrayList<ContentDto>();

			for (int i = 0; i < result.mItemList.size(); i++) {
				LibraryItem item = result.mItemList.get(i);
				
				if (item == null) {
					PmoLog.e(TAG, "convertFromAlbumItemsResult() : null == item.");
					continue;
				}
				
				// 取得データを生成
				ContentDto itemData = new ContentDto(item);
				
				String id = itemData.mId;
				
				// IDチェック
				if (id == null || id.isEmpty() ) {
					PmoLog.e(TAG, "convertFromAlbumItemsResult(): null == albumId || albumId is empty");
					continue;
				}
					
				// リストに追加
				itemList.add(itemData);
			}
		}
		
		
        if (mListenerForItemFetcher != null) {
        	mListenerForItemFetcher.onFromWebConnectAlbumItemsResponse(status, bRetry, reTryUserData, itemList, totalItemsCount);
        }
	}
	
	/**
	 * アルバムリストのサムネイルを取得
	 * 
	 * @param content サムネイルリクエストデータ
	 * @param width	取得サイズ
	 * @param height  取得サイズ
	 * @return サムネイルデータ
	 */
	public Bitmap requestItemThumbnail(ContentDto content, int width, int height) {
		// Returns null without touching the cache when the content has no id or either size is not
		// positive.
		if (content == null || content.mId == null || content.mId.isEmpty()) {
			PmoLog.e(TAG, "requestItemThumbnail() : content is invalid.");
			return null;
		}
		
		if (width <= 0 || height <= 0) {
			PmoLog.e(TAG, "requestItemThumbnail() : size is invalid.");
			return null;
		}
		
		Bitmap ret = null;
		// userData is null, so onRectThumbnailFetched routes the finished fetch as an item
		// thumbnail rather than the top image.
		RectThumbnailRequest req = new RectThumbnailRequest(content, width, height, null);
		// The same second argument, 18, is used for the lookup and for the post below.
		RectThumbnailResult result = getCachedRectThumbnail(req, 18);
		if (result == null) {
			PmoLog.e(TAG, "requestItemThumbnail() : result is null.");
		} else {
			ret = result.image;
			// Compared with requestAlbumTopImage, CANCELED also returns the cached image and
			// UNKNOWN returns null. A null cache result returns null instead of a broken
			// placeholder.
			switch (result.result) {
			case SUCCEEDED:
			case FAILED:
			case LOADING:
			case PENDING:
			case CANCELED:
				break;
			case NOT_CACHED:
				postRectThumbnailRequest(req, this, 18);
				break;
			case UNKNOWN:
                PmoLog.e(TAG, "requestItemThumbnail() : FETCH_STATUS_UNKNOWN.");
			    ret = null;
			    break;
			default:
                PmoLog.e(TAG, "requestItemThumbnail() : not impl.");
				ret = null;
				break;
			}
		}
		
		return ret;
	}
	
	
	@Override
	public void onRectThumbnailFetched(RectThumbnailResult result) {
		// A result without its request cannot be routed, because routing reads request.userData.
		if(result == null || result.request == null){
            PmoLog.e(TAG, "onRectThumbnailFetched() : result is invalid.");
			return;
		}
		
		if (mListenerForView == null) {
            PmoLog.e(TAG, "onRectThumbnailFetched() : mListenerForView is null.");
			return;
		}
		
		// Routing depends only on the request's userData: null means an item thumbnail and an
		// Integer means the top image. Any other type is logged and dropped.
		Object userData = result.request.userData;
		if (userData == null) {
			// UserData が null の場合は ItemThumbnail
			mListenerForView.onFromWebConnectThumbImageResponse();
			return;
		}
		
		if (!(userData instanceof Integer)) {
            PmoLog.e(TAG, "onRectThumbnailFetched() : invalid sequence.");
            return;
        }
        
        // UserData が Integer の場合は TopImage
		mListenerForView.onFromWebConnectTopImage(result.image);
	}
	
	
	/**
     * フレンドユーザー情報（アバター情報を除く）
     * 
     * @param userId フレンドのユーザID
     */
    public boolean requestFriendUserInfo(String userId) {
        // Returns false without posting when the manager is missing or userId is empty. No user
        // data is attached.
        boolean isRequested = false;
        
        if (mRequestManager == null) {
            PmoLog.e(TAG, "requestFriendAlbumInfo() : mRequestManager");
            return isRequested;
        }
        
        if(TextUtils.isEmpty(userId)) {
            PmoLog.e(TAG, "userId is null.");
            return isRequested;
        }
        
        Object userData = null;
        mRequestManager.postUserInfoRequest(userId, userData, this);
        isRequested = true;
        return isRequested;
    }

    @Override
    public void onUserInfoResponse(UserInfoContext context, ResponseStatus status, UserInfoResult result) {
        // Failures are only logged. The item fetcher listener gets no failure callback, so a
        // caller waiting on user info hears nothing.
        if ( result == null || ResponseStatus.SUCCEEDED != status) {
            PmoLog.e(TAG, "status: " + status);
            return;
        }
        
        if (mListenerForItemFetcher != null) {
            mListenerForItemFetcher.onFromWebConnectResponseUserInfo(result);
        } else {
            PmoLog.e(TAG, "mListenerForView == null");
            return;
        }
    }
    
    /**
     * アルバムを削除
     * @param id 削除対象のアルバムのID
     * @return true 送信成功、false 送信失敗
     */
    public boolean requestDeleteAlbum(String id) {
        // Returns false without posting for an empty id or a missing manager. Otherwise the
        // request always sends bDeleteFromLibrary as false.
        boolean isRequested = false;
        
        // null チェック
        if (id == null || id.isEmpty() ) {
            PmoLog.e(TAG, "requestDeleteAlbum() : id is invalid.");
            return isRequested;
        }
        
        if (mRequestManager == null) {
            PmoLog.e(TAG, "requestDeleteAlbum() : mRequestManager is null.");
            return isRequested;
        }
        // コンテキストに渡すオブジェクトの設定
        boolean bDeleteFromLibrary = false;
        Object userData = null;
        mRequestManager.postDeleteAlbumRequest(id, bDeleteFromLibrary, userData, this);
        isRequested = true;
        return isRequested;
    }
    
    @Override
    public void onDeleteAlbumResponse(DeleteAlbumContext context, ResponseStatus status, DeleteAlbumResult result) {
        // request サーバーのResponseチェック
        if (ResponseStatus.SUCCEEDED != status) {
            // The failed id is logged only when a result came back with the failure.
            String err = "onDeleteAlbumResponse() : request failed.";
            if (result != null) {
                PmoLog.e(TAG, err + " id = " + result.mDeletedId);
            }
        }

        // The activity hears the status in every case, so it decides for itself how to handle
        // failures.
        if (mListenerForActivity != null) {
            // Activity に通知
        	mListenerForActivity.onFromWebConnectDeletedAlbum(status);
        }
    }
    
    /**
     * LibraryItem のアルバムリスト追加（サーバー管理）
     * 
     * @param albumId アルバムID
     * @param itemsList 追加アイテムリスト
     */
    public boolean requestAddAlbumItemsAtServerItem(String albumId, ArrayList<CommonItemDto> itemsList) {
        // Returns false when albumId or the list is empty or the manager is missing. Each item's
        // mPath is what gets sent, and null items or empty paths are skipped. The posted list can
        // therefore be empty even when the input list was not.
        boolean isRequested = false;
        // null チェック
        if (albumId == null || albumId.isEmpty() ) {
            PmoLog.e(TAG, "requestAddAlbumItemsAtServerItem() : id is invalid.");
            return isRequested;
        }
        
        if (itemsList == null || itemsList.size() <= 0) {
            PmoLog.e(TAG, "requestAddAlbumItemsAtServerItem() : itemIds is empty.");
            return isRequested;
        }
        
        if (mRequestManager == null) {
            PmoLog.e(TAG, "requestAddAlbumItemsAtServerItem() : mRequestManager is null.");
            return isRequested;
        }
        
        PmoLog.d(TAG, "requestAddAlbumItemsAtServerItem()");
        
        // ID取り出し
        ArrayList<String> ids = new ArrayList<String>();
        for (CommonItemDto item : itemsList) {
            if (item == null) {
                PmoLog.e(TAG, "requestAddAlbumItemsAtServerItem() : item is null.");
                continue;
            }
            String path = item.mPath;
            if (path == null || path.equals("")) {
                PmoLog.e(TAG, "requestAddAlbumItemsAtServerItem() : path is invalid.");
                continue;
            }
            ids.add(path);
        }
        
        // Context に渡すUserData
        Object userData = null;
        mRequestManager.postAddAlbumItemsRequest(albumId, ids, userData, this);
        isRequested = true;
        return isRequested;
    }

    @Override
    public void onAddAlbumItemsResponse(AddAlbumItemsContext context, ResponseStatus status, AddAlbumItemsResult result) {
        // request サーバーのResponseチェック
        if (ResponseStatus.SUCCEEDED != status) {
            PmoLog.e(TAG, "onAddAlbumItemsResponse() : status is not SUCCEEDED");
            // 成功しなかった場合はトースト表示
            int resId = R.string.str_error_general_tryagainlater;
            // CONNECTION_ERROR selects the no-network message, and every other failure shows the
            // generic try-again message. The toast uses the application context from the
            // superclass.
            if (ResponseStatus.CONNECTION_ERROR == status) {
                resId = R.string.str_error_general_nonetwork;
            }
            Toast.makeText(mAppContext, mAppContext.getText(resId), Toast.LENGTH_LONG).show();
        }

        // The activity is notified even after a failure, so it refreshes in both cases.
        if (mListenerForActivity != null) {
            // Activity に通知
        	mListenerForActivity.onFromWebConnectChangedAlbumItems();
        }
    }
    
    /**
     * アルバム項目削除（サーバー管理用）
     * @param albumId アルバムID
     * @param removeItems 削除アイテムリスト
     * @return true 送信成功、false 送信失敗
     */
    public boolean requestRemoveAlbumItems(String albumId, ArrayList<String> removeItems) {
        // The manager is checked before the arguments, the reverse order from the add request.
        // removeItems are passed through as given, with no per-entry checks.
        boolean isRequested = false;
        if (mRequestManager == null) {
            PmoLog.e(TAG, "requestRemoveAlbumItems() : mRequestManager is null.");
            return isRequested;
        }
        // null チェック 
        if ( albumId == null || albumId.isEmpty()) {
            PmoLog.e(TAG, "requestRemoveAlbumItems() : albumId is invalid.");
            return isRequested;
        }
        // null チェック 
        if ( removeItems == null || removeItems.isEmpty()) {
            PmoLog.e(TAG, "requestRemoveAlbumItems() : removeItems is invalid.");
            return isRequested;
        }
        
        // Context に渡すUserData
        Object userData = null;
        mRequestManager.postRemoveAlbumItemsRequest(albumId, removeItems, userData, this);
        isRequested = true;
        return isRequested;
    }

    @Override
    public void onRemoveItemsResponse(RemoveAlbumItemsContext context, ResponseStatus status, RemoveAlbumItemsResult result) {
        // request サーバーのResponseチェック
        if (ResponseStatus.SUCCEEDED != status) {
            PmoLog.e(TAG, "onRemoveItemsResponse() : status is not SUCCEEDED");
            
            // 成功しなかった場合はトースト表示
            int resId = R.string.str_error_general_tryagainlater;
            if (ResponseStatus.CONNECTION_ERROR == status) {
                resId = R.string.str_error_general_nonetwork;
            }
            Toast.makeText(mAppContext, mAppContext.getText(resId), Toast.LENGTH_LONG).show();
        }
        // As with adding items, the activity is notified whether or not the removal succeeded.
        if (mListenerForActivity != null) {
            // Activity に通知
        	mListenerForActivity.onFromWebConnectChangedAlbumItems();
        }
    }
    
    /**
	 * アルバム情報更新
	 * 
	 * @param changingAlbumData 更新後のアルバムデータ
	 * @return true=リクエスト送信成功 false=リクエスト送信失敗
	 */
	public boolean requestUpdateAlbumInfo(AlbumDto changingAlbumData) {
		// Checks the id and title, then posts with the caller's AlbumDto as user data so
		// onUpdateAlbumResponse can return the same object on success.
		boolean isRequested = false;
		
		WebRequestManager requestManager = getRequestManager();
		
		// null チェック
		if (mRequestManager == null) {
	        PmoLog.e(TAG, "postUpdateAlbumInfo() : mRequestManager is null.");
		    return isRequested;
		}
		
		if (changingAlbumData == null) {
			PmoLog.e(TAG, "postUpdateAlbumInfo() : changingData is invalid.");
			return isRequested;
		}
		
		// アルバムID チェック
		if(changingAlbumData.mId == null || changingAlbumData.mId.equals("") ) {
			PmoLog.e(TAG, "postUpdateAlbumInfo() : mAlbumId is invalid.");
			return isRequested;
		}
		
		// アルバムタイトルチェック
		if (changingAlbumData.mTitle == null || changingAlbumData.mTitle.equals("") ) {
			PmoLog.e(TAG, "postUpdateAlbumInfo() : mAlbumName is invalid.");
			return isRequested;
		}
		
		if (changingAlbumData.mDescription == null || changingAlbumData.mDescription.equals("") ) {
		    // 説明が無い場合は空文字を設定
            PmoLog.d(TAG, "postUpdateAlbumInfo() : mAlbumDescription is null. so delete description");
		    // This mutates the caller's AlbumDto, so its description reads as empty from now on
		    // even if the update fails.
		    changingAlbumData.mDescription = "";
		}
		
		// コンテキストに渡すオブジェクトの設定
		// 更新後のアルバムデータを ContextにUserDataとして渡す
        Object userData = changingAlbumData;
		// The object posted as user data is the caller's own, including the description normalized
		// above.
		requestManager.postUpdateAlbumRequest(changingAlbumData.mId,  //  アルバムID  
												changingAlbumData.mTitle,	//  アルバムタイトル
					  							changingAlbumData.mDescription, //  アルバム詳細
					  							userData,
					  							this);
		isRequested = true;
		return isRequested;
	}
	
	@Override
    public void onUpdateAlbumResponse(UpdateAlbumContext context, ResponseStatus status, UpdateAlbumResult result) {
        // changedAlbumData stays null on a failed status, a missing context or user data that is
        // not an AlbumDto. The activity then receives null.
        AlbumDto changedAlbumData = null;
        
        // request サーバーのResponseチェック
        if (ResponseStatus.SUCCEEDED != status) {
            PmoLog.e(TAG, "onRemoveItemsResponse() : status is not SUCCEEDED");
            
            // 成功しなかった場合はトースト表示
            int resId = R.string.str_error_general_tryagainlater;
            if (ResponseStatus.CONNECTION_ERROR == status) {
                resId = R.string.str_error_general_nonetwork;
            }
            Toast.makeText(mAppContext, mAppContext.getText(resId), Toast.LENGTH_LONG).show();
        } else if (context == null) {
            PmoLog.e(TAG, "onRemoveItemsResponse() : context is null.");
        } else {
            // ユーザーデータ取り出し
            Object userData = context.getUserData();
            if (userData == null || !(userData instanceof AlbumDto)) {
                PmoLog.e(TAG, "onRemoveItemsResponse() : userData is invalid.");
            } else {
                changedAlbumData = (AlbumDto)userData;
            }
        }
        
        if (mListenerForActivity != null) {
            // Activity に通知
        	mListenerForActivity.onFromWebConnectUpdateAlbumResponse(changedAlbumData);
        }
    }
	
	/** アルバムの共有先リストを取得 */
    public boolean requestAlbumRecipients(AlbumDto albumData, int startIndex) {
		// Returns false when the manager or albumData is missing. Otherwise it requests up to 100
		// recipients from startIndex, with albumData attached as user data.
		boolean isRequested = false;
        
    	if(this.mRequestManager == null) {
            PmoLog.e(TAG, "requestRecipients(): null == mRequestManager");
    		return isRequested;
    	}
    	
    	if (albumData == null) {
            PmoLog.e(TAG, "requestRecipients(): null == albumData");
    		return isRequested;
    	}
    	
    	Object userData = albumData;
    	mRequestManager.postAlbumRecipientsRequest(albumData.mId, startIndex, REQPARAM_ALBUMONE_GETRECIPIENTS_LIMIT, userData, this);
		isRequested = true;
		
		return isRequested;
	}
    
    @Override
	public void onAlbumRecipientsResponse (AlbumRecipientsContext context, ResponseStatus status,
			AlbumRecipientsResult result) {
        // NOT_FOUND and other failures are logged separately but report the same null list and -1
        // total. The status is passed through, so the activity can tell them apart.
        ArrayList<RecipientItem> recipients = null ;
        int total = -1;
        
        // request サーバーのResponseチェック
        if (ResponseStatus.NOT_FOUND == status) {
            PmoLog.e(TAG, "onAlbumRecipientsResponse() : status is NOT_FOUND.");
        } else if (ResponseStatus.SUCCEEDED != status) {
			PmoLog.e(TAG, "onAlbumRecipientsResponse() : status is not SUCCEEDED");
		} else if (null == result || null == result.mRecipients) {
            PmoLog.e(TAG, "onAlbumRecipientsResponse() : result is invalid.");
		} else {
    		recipients = (ArrayList<RecipientItem>)result.mRecipients;
    		total = result.mTotalRecipients;
    	}
        
    	if (mListenerForActivity != null) {
        	mListenerForActivity.onFromWebConnectGetAlbumRecipients(status, recipients, total);
        }
	}
    
    /**
     * Returns null when the size is not positive or userId is empty. The request carries the size
     * as an Integer userData, which onAvatarImageFetched reads back to size a broken placeholder.
     * A null cache result returns a square broken image immediately.
     */
    public Bitmap getFriendAvatorBitmap(int avatorSize, String userId, Date requestAvatarDate) {
        Bitmap avatorBm = null;
        
        if (avatorSize <= 0) {
            PmoLog.e(TAG, "getFriendAvatorBitmap() : avatorSize is invalid.");
            return avatorBm;
        }
        
        if (userId == null || userId.isEmpty()) {
            PmoLog.e(TAG, "getFriendAvatorBitmap() : friendId is invalid.");
            return avatorBm;
        }
        
        Integer userData = Integer.valueOf(avatorSize);
        AvatarImageRequest reqAvator = new AvatarImageRequest(userId, avatorSize, requestAvatarDate, true, userData);
        
        AvatarImageResult avatarResult = getCachedAvatarImage(reqAvator);
        if (avatarResult == null) {
            PmoLog.e(TAG, "onFromHolderGetAlbumThumbBitmap() : result is null.");
            avatorBm = getSquareBrokenImage(avatorSize);
            return avatorBm;
        }
        avatorBm = avatarResult.avatar;
        // Every state returns the cached avatar as it stands. Only NOT_CACHED also starts a fetch,
        // whose completion arrives in onAvatarImageFetched.
        switch (avatarResult.result) {
        case SUCCEEDED:
        case FAILED:
        case LOADING:
        case PENDING:
            break;
        case NOT_CACHED:
            postAvatarImageRequest(reqAvator, this);
            break;
        // Unlike the thumbnail methods, an unhandled state here still returns the cached avatar
        // rather than null.
        default:
            PmoLog.e(TAG, "getAlbumThumbImage() : not impl.");
            break;
        }
        return avatorBm;
    }

    @Override
    public void onAvatarImageFetched(AvatarImageResult result) {
        Bitmap avatorBm = null;
        Integer avatorSize = null;
        
        if (result == null) {
            PmoLog.e(TAG, "onAvatarImageFetched() : result is invalid.");
        } else {
            if (result.request != null) {
                // The size comes back from the Integer userData set in getFriendAvatorBitmap.
                avatorSize = (Integer)result.request.userData;
            } else {
                PmoLog.e(TAG, "result.request is null.");
            }
            
            if (result.avatar == null) {
                PmoLog.e(TAG, "onAvatarImageFetched() : result avator is null.");
            } else {
                avatorBm = result.avatar;
            }
        }
        
        // アバター画像が取得できなかった場合はブロークン画像を表示
        if (avatorBm == null && avatorSize != null) {
            // For example, a 48 px request with no avatar yields a 48 by 48 broken image. Without
            // a readable size, the listener receives null.
            avatorBm = getRectBrokenImage(avatorSize, avatorSize);
        }
        
        if (mListenerForView != null) {
            mListenerForView.onFromWebConnectFriendAvatorImg(avatorBm);
        }
    }
    
    /**
     * Returns false when the manager or albumData is missing. A null or empty emails array becomes
     * an empty array, so the request is still posted with no addresses instead of being rejected.
     */
    public boolean requestUpdateAlbumRecipients(AlbumDto albumData, String[] emails) {
        boolean isRequested = false;
        
		if(mRequestManager == null) {
            PmoLog.e(TAG, "requestAddAlbumRecipients() : mRequestManager is null.");
			return isRequested;
		}

		if (albumData == null) {
            PmoLog.d(TAG, "requestAddAlbumRecipients() : albumData is null.");
			return isRequested;
		}

		if(emails == null || emails.length <= 0) {
            PmoLog.d(TAG, "requestAddAlbumRecipients() : emails is empty.");
			emails = new String[0];
		}
        
		
        Object userData = albumData;
        // Arrays.asList returns a fixed-size list backed by the emails array.
        List<String> recipientsArray = Arrays.asList(emails);
		mRequestManager.postUpdateAlbumRecipientsRequest(albumData.mId, recipientsArray, userData, this);

		isRequested = true;
		return isRequested;
	}

	@Override
	public void onUpdateAlbumRecipientsResponse (UpdateAlbumRecipientsContext context, ResponseStatus status,
			UpdateAlbumRecipientsResult result) {
        // Stays null on a failed status or a null result. Otherwise it is whatever added list the
        // server returned.
        ArrayList<String> recipients = null;
        
        // request サーバーのResponseチェック
        if (ResponseStatus.SUCCEEDED != status) {
    		PmoLog.e(TAG, "onUpdateAlbumRecipientsResponse() : status is not SUCCEEDED");
        } else {
            if (null == result) {
                PmoLog.e(TAG, "onUpdateAlbumRecipientsResponse() : result is null.");
            } else {
            	recipients = (ArrayList<String>) result.mAddedRecipients;
            }
        }

		if (mListenerForActivity != null) {
            // Activity に通知
        	mListenerForActivity.onFromWebConnectChangedAlbumRecipient(status, recipients);
        }
	}
}
