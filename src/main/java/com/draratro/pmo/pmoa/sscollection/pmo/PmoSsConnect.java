/*
 * Gives callers one entry point for the shared-collection web operations. Each request method
 * passes this instance, its arguments and a listener to a dedicated command object held in a
 * field. That command issues the web request and later reports the outcome through the matching
 * nested listener interface, always with a ResponseStatus. Every command receives this instance,
 * so it can get the request manager from it and forward begin, end and token-expired callbacks
 * back to it. The command objects live as long as this instance and are reused across calls.
 * stop() runs the superclass stop and then empties each command's request set.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

import android.content.Context;

import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;

import java.util.ArrayList;
import java.util.List;

public class PmoSsConnect extends PmoWebImageCache {

	//	--------------------------------------------------------------------------
	//	private: members
	//	--------------------------------------------------------------------------

	private SsGetInvitationUrl			mSsGetInvitationUrl			= new SsGetInvitationUrl();
	/**
	 * There is one command object per operation, built when this instance is built and reused for
	 * every call. Each command therefore keeps its own request set and the PmoSsConnect last
	 * handed to it until stop() clears the set.
	 */
	private SsSendInvitationMail		mSsSendInvitationMail		= new SsSendInvitationMail();

	private SsGetHostCollectionList		mSsGetHostCollectionList	= new SsGetHostCollectionList();
	private SsGetGuestCollectionList	mSsGetGuestCollectionList	= new SsGetGuestCollectionList();
	private SsGetParticipantList		mSsGetParticipantList		= new SsGetParticipantList();
	private SsGetGuestIdList			mSsGetGuestIdList			= new SsGetGuestIdList();
	private SsGetCoverItem				mSsGetCoverItem				= new SsGetCoverItem();
	private SsRefreshCoverItem			mSsRefreshCoverItem			= new SsRefreshCoverItem();
	private SsGetCollectionInfo			mSsGetCollectionInfo		= new SsGetCollectionInfo();
	private SsUpdateCollectionInfo		mSsUpdateCollectionInfo		= new SsUpdateCollectionInfo();
	private SsCreateCollection			mSsCreateCollection			= new SsCreateCollection();
	private SsDeleteCollection			mSsDeleteCollection			= new SsDeleteCollection();
	private SsLeaveCollection			mSsLeaveCollection			= new SsLeaveCollection();

	private SsAddItemsToCollection		mSsAddItemsToCollection		= new SsAddItemsToCollection();
	private SsDeleteItems				mSsDeleteItems				= new SsDeleteItems();
	private SsGetItemList				mSsGetItemList				= new SsGetItemList();
	private SsGetRecentlyAddedItemList	mSsGetRecentlyAddedItemList	= new SsGetRecentlyAddedItemList();
	private SsGetHighScoreItemList		mSsGetHighScoreItemList		= new SsGetHighScoreItemList();
	private SsGetLastModifiedItem		mSsGetLastModifiedItem		= new SsGetLastModifiedItem();

	/**
	 * This participant-deletion command backs requestToExpelSsGuest, so expelling a guest goes
	 * through it.
	 */
	private SsDeleteParticipant			mSsDeleteParticipant		= new SsDeleteParticipant();

	//	--------------------------------------------------------------------------
	//	public: methods
	//	--------------------------------------------------------------------------

	public PmoSsConnect( PmoBaseActivity pmoBaseActivity ) {
		// The activity goes to the image-cache superclass, and the command fields are initialised
		// right after this call returns.
		super( pmoBaseActivity );
	}

	//	----------------------------------------------------
	//	public: methods
	//	----------------------------------------------------

	@Override
	public void stop() {
		// The superclass stop runs first. clear() then empties only each command's request set and
		// leaves its cached PmoSsConnect in place, so begin and end callbacks that arrive later
		// are still forwarded here.
		super.stop();

		// All twenty command fields are cleared here, so any new command field needs its own
		// clear() line in this list.
		mSsGetInvitationUrl.clear();
		mSsSendInvitationMail.clear();
		mSsGetHostCollectionList.clear();
		mSsGetGuestCollectionList.clear();
		mSsGetParticipantList.clear();
		mSsGetGuestIdList.clear();
		mSsGetCoverItem.clear();
		mSsRefreshCoverItem.clear();
		mSsGetCollectionInfo.clear();
		mSsUpdateCollectionInfo.clear();
		mSsCreateCollection.clear();
		mSsDeleteCollection.clear();
		mSsLeaveCollection.clear();
		mSsDeleteItems.clear();
		mSsAddItemsToCollection.clear();
		mSsGetItemList.clear();
		mSsGetRecentlyAddedItemList.clear();
		mSsGetHighScoreItemList.clear();
		mSsGetLastModifiedItem.clear();
		mSsDeleteParticipant.clear();
	}
	
	//	--------------------------------------------------------------------------
	//	public: methods
	//	--------------------------------------------------------------------------

	//	----------------------------------------------------
	//	actual request (SS: start)
	//	----------------------------------------------------

	//	------------------------------------------------------------
	//	招待URL取得 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestSsInvitationUrl( Context context, String ssCollectionId, SsInvitationUrlListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// This is the only request that takes a Context, which it forwards to the command along
		// with this instance.
		mSsGetInvitationUrl.requestSsInvitationUrl( context, this, ssCollectionId, listener );
	}

	//=== cache
	public void removeCachedSsInvitationUrl( String ssCollectionId ) throws IllegalStateException {
		// Goes straight to the static SsInvitationUrlStore instead of through mSsGetInvitationUrl,
		// so no web request is made and no listener is called.
		SsInvitationUrlStore.removeCachedSsInvitationUrl( ssCollectionId );
	}

	//	------------------------------------------------------------
	//	招待メール送付 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestToSendSsInvitationMail( String ssCollectionId,
											   ArrayList<String> mailAddressList,
											   SsSendInvitationMailListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// The address list is passed through as given, and the listener later receives the
		// addresses split into succeeded and failed lists.
		mSsSendInvitationMail.requestToSendSsInvitationMail( this, ssCollectionId, mailAddressList, listener );
	}

	//	------------------------------------------------------------
	//	コレクション一覧取得 (host, guest) (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestSsHostCollectionList( SsHostCollectionListListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// Host and guest lists use separate commands and listener types, although both callbacks
		// deliver a List of SsCollectionItem.
		mSsGetHostCollectionList.requestSsHostCollectionList( this, listener );
	}

	public void requestSsGuestCollectionList( SsGuestCollectionListListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		mSsGetGuestCollectionList.requestSsGuestCollectionList( this, listener );
	}

	//	------------------------------------------------------------
	//	参加者情報一覧取得 (SS)
	//	------------------------------------------------------------

	//=== request 
	public void requestSsParticipantList( String targetSsCollectionId, SsParticipantListListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		mSsGetParticipantList.requestSsParticipantList( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	ゲストIDリスト取得 (SS)
	//	------------------------------------------------------------

	//=== request 
	public void requestSsGuestIdList( String targetSsCollectionId, ArrayList<String> guestIdList, SsGuestIdListListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// The caller's guestIdList is handed to the command unchanged, and results come back as
		// SsUserRelationItem entries for the same collection id.
		mSsGetGuestIdList.requestSsGuestIdList( this, targetSsCollectionId, guestIdList, listener );
	}

	//	------------------------------------------------------------
	//	コレクションの代表アイテム更新指示 (SS)
	//	------------------------------------------------------------

	//=== request (void)
	public void requestToRefreshSsCoverItem( String targetSsCollectionId, SsRefreshCoverItemListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// The refresh reports only the status and the collection id; the cover item itself is
		// fetched with requestSsCoverItemInfo.
		mSsRefreshCoverItem.requestToRefreshSsCoverItem( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	SS代表アイテム情報取得 (SS)
	//	------------------------------------------------------------

	//=== request (library api)
	public void requestSsCoverItemInfo( String targetSsCollectionId, String coverItemId, SsCoverItemListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// The coverItemId goes out with the request and comes back in the callback beside the
		// LibraryItem describing it.
		mSsGetCoverItem.requestSsCoverItemInfo( this, targetSsCollectionId, coverItemId, listener );
	}

	//	------------------------------------------------------------
	//	コレクション情報取得 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestSsCollectionInfo( String targetSsCollectionId, SsCollecitonInfoListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		mSsGetCollectionInfo.requestSsCollectionInfo( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	コレクション情報変更 (SS)
	//	------------------------------------------------------------

	//=== request (void)
	public void requestToUpdateSsCollectionInfo( String targetSsCollectionId,
												 String ssCollectionTitle,
												 String ssCollectionComment,
												 String ssCoverItemId,
												 SsCollecitonInfoUpdateListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// Title, comment and cover id are passed as given, and the update callback reports only
		// the status and the collection id.
		mSsUpdateCollectionInfo.requestToUpdateCollectionInfo( this, targetSsCollectionId, ssCollectionTitle, ssCollectionComment, ssCoverItemId, listener );
	}

	//	------------------------------------------------------------
	//	コレクション作成 (SS)
	//	------------------------------------------------------------

	//=== request (ss api)
	public void requestToCreateSsCollection( String ssCollectionTitle, String ssCollectionComment, SsCollecitonCreateListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// No collection id is supplied here; the id of the new collection arrives in
		// onSsCollectionCreated.
		mSsCreateCollection.requestToCreateSsCollection( this, ssCollectionTitle, ssCollectionComment, listener );
	}

	//	------------------------------------------------------------
	//	コレクション消去 (SS)
	//	------------------------------------------------------------

	//=== request (void)
	public void requestToDeleteSsCollection( String targetSsCollectionId, SsCollecitonDeleteListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// The delete callback carries only a status, so a caller with several deletions in flight
		// has to keep its own mapping from listener to collection id.
		mSsDeleteCollection.requestToDeleteSsCollection( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	コレクション脱退 (SS)
	//	------------------------------------------------------------

	//=== request (void)
	public void requestToLeaveSsCollection( String targetSsCollectionId, SsCollecitonLeaveListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// Like deletion, the leave callback carries only a status and no collection id.
		mSsLeaveCollection.requestToLeaveSsCollection( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	追加 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestToAddItemsToSsCollection( String targetSsCollectionId, ArrayList<CommonItemDto> commonItemList, SsAddItemsListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// The command keeps only the non-empty mPath of each non-null item. For example, three
		// items of which one is null and one has an empty path send a single id. The listener
		// travels as the request's user data. It is called back with the server's succeeded ids,
		// which are null on any failure, and a SUCCEEDED status that failed a later check arrives
		// as UNKNOWN.
		mSsAddItemsToCollection.requestToAddItemsToSsCollection( this, targetSsCollectionId, commonItemList, listener );
	}

	//	------------------------------------------------------------
	//	削除 (SS)
	//	------------------------------------------------------------

	//=== request (void) library api
	public void requestToRemoveItemsFromSsCollection( String targetSsCollectionId, ArrayList<String> ssItemIdList, SsRemoveItemListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// Unlike the add request, which takes CommonItemDto items, removal takes item id strings
		// directly.
		mSsDeleteItems.requestToDeleteSsItems( this, targetSsCollectionId, ssItemIdList, listener );
	}

	//	------------------------------------------------------------
	//	アイテムリスト取得 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestSsItemList( String targetSsCollectionId, int sortOrder, SsItemListListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// sortOrder is passed through as an int. PmoSsSortOrder.toString accepts the codes 1 to 14
		// and throws IllegalArgumentException for any other value.
		mSsGetItemList.requestSsItemList( this, targetSsCollectionId, sortOrder, listener );
	}

	//	------------------------------------------------------------
	//	最近追加されたアイテムリスト取得 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestSsRecentlyAddedItemList( String targetSsCollectionId, SsRecentItemListListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		// Recently added and high-score results arrive as ArrayList of ContentDto, whereas the
		// full item list and the last-modified item arrive as LibraryItem.
		mSsGetRecentlyAddedItemList.requestSsRecentlyAddedItemList( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	ハイライトアイテムリスト取得 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestSsHighScoreItemList( String targetSsCollectionId, SsHighScoreItemListListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		mSsGetHighScoreItemList.requestSsHighScoreItemList( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	最終更新アイテム情報取得 (SS)
	//	------------------------------------------------------------

	//=== request
	public void requestSsLastModifiedItem( String targetSsCollectionId, SsLastModifiedItemListener listener )
																			throws IllegalArgumentException, IllegalStateException {
		mSsGetLastModifiedItem.requestSsLastModifiedItem( this, targetSsCollectionId, listener );
	}

	//	------------------------------------------------------------
	//	ゲスト除名 (SS)
	//	------------------------------------------------------------

	//=== request (void)
	public void requestToExpelSsGuest( String targetSsCollectionId, String userId, SsExpelGuestListener listener ) throws IllegalArgumentException, IllegalStateException {
		// The expelled userId is echoed back in onSsGuestExpelled, so one listener can tell
		// several expulsions apart.
		mSsDeleteParticipant.requestToExpelSsGuest( this, targetSsCollectionId, userId, listener );
	}

	//	--------------------------------------------------------------------------
	//	public: interfaces
	//	--------------------------------------------------------------------------

	//	----------------------------------------------------
	//	listener interface (SS)
	//	----------------------------------------------------

	public interface SsListener {
	}

		/**
		 * SsListener declares no methods. Every listener here extends it, so
		 * PmoSsVerifier.verifySsListener can null-check any of them with one signature.
		 */
		public interface SsInvitationUrlListener extends SsListener {
			public void onSsInvitationUrlFetched( ResponseStatus status, String ssCollectionId, String invitationUrl );
		}

		public interface SsSendInvitationMailListener extends SsListener {
			public void onSsInvitationMailSent( ResponseStatus status, String ssCollectionId, ArrayList<String> successMailAddressList, ArrayList<String> failedMailAddressList );
		}

		public interface SsHostCollectionListListener extends SsListener {
			public void onSsHostCollectionListFetched( ResponseStatus status, List<SsCollectionItem> ssCollectionItemlist );
		}

		public interface SsGuestCollectionListListener extends SsListener {
			public void onSsGuestCollectionListFetched( ResponseStatus status, List<SsCollectionItem> ssCollectionItemlist );
		}

		public interface SsParticipantListListener extends SsListener {
			public void onSsParticipantListFetched( ResponseStatus status, String ssCollectionId, List<SsParticipantItem> ssParticipantItemList );
		}

		public interface SsGuestIdListListener extends SsListener {
			public void onSsGuestIdListFetched( ResponseStatus status, String ssCollectionId, List<SsUserRelationItem> ssGuestIdList );
		}

		public interface SsRefreshCoverItemListener extends SsListener {
			public void onSsCoverItemRefreshed( ResponseStatus status, String ssCollectionId );
		}

		public interface SsCoverItemListener extends SsListener {
			public void onSsCoverItemFetched( ResponseStatus status, String ssCollectionId, String coverItemId, LibraryItem ssCoverItemInfo );
		}

		public interface SsCollecitonInfoListener extends SsListener {
			public void onSsCollectionInfoFetched( ResponseStatus status, String ssCollectionId, SsCollectionItem ssCollectionItem );
		}

		public interface SsCollecitonInfoUpdateListener extends SsListener {
			public void onSsCollectionInfoUpdated( ResponseStatus status, String ssCollectionId );
		}

		public interface SsCollecitonCreateListener extends SsListener {
			public void onSsCollectionCreated( ResponseStatus status, String ssCollectionId );
		}

		public interface SsCollecitonDeleteListener extends SsListener {
			public void onSsCollectionDeleted( ResponseStatus status );
		}

		public interface SsCollecitonLeaveListener extends SsListener {
			public void onSsCollectionLeft( ResponseStatus status );
		}

		public interface SsAddItemsListener extends SsListener {
			public void onSsItemsAdded( ResponseStatus status, String targetSsCollectionId, List<String> succeededItemIdList );
		}

		public interface SsRemoveItemListener extends SsListener {
			public void onSsItemsRemoved( ResponseStatus status, String targetSsCollectionId, List<String> succeededItemIdList );
		}

		public interface SsItemListListener extends SsListener {
			public void onSsItemListFetched( ResponseStatus status, String ssCollectionId, List<LibraryItem> ssItemList );
			/**
			 * Implementers must supply both the fetched and the updated handler, which take the
			 * same arguments.
			 */
			public void onSsItemListUpdated( ResponseStatus status, String ssCollectionId, List<LibraryItem> ssItemList );
		}

		public interface SsRecentItemListListener extends SsListener {
			public void onSsRecentItemListFetched( ResponseStatus status, String ssCollectionId, ArrayList<ContentDto> recentlyAddedContentList );
		}

		public interface SsHighScoreItemListListener extends SsListener {
			public void onSsHighScoreItemListFetched( ResponseStatus status, String ssCollectionId, ArrayList<ContentDto> highScoreItemList );
		}

		public interface SsLastModifiedItemListener extends SsListener {
			public void onSsLastModifiedItemFetched( ResponseStatus status, String ssCollectionId, LibraryItem lastModifiedItem );
		}

		public interface SsExpelGuestListener extends SsListener {
			public void onSsGuestExpelled( ResponseStatus status, String userId );
		}
}
