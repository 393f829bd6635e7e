/*
 * Keeps the signed-in user's shared collections in two lists, one for collections the user hosts
 * and one for those joined as a guest, plus a map from collection id to collection for lookups. A
 * first read restores both lists from SsCacheController, or fetches them through PmoSsConnect, and
 * reports to a SsCollectionListListener once both halves have answered. After a restore,
 * SsListUpdateChecker looks for server changes and holds any newer lists until
 * refreshSsCollectionList applies them. Single fetches, deletes and leaves go through PmoSsConnect
 * and edit the lists and map in place; callbacks and Handler posts share these fields without
 * locking.
 */
package com.draratro.pmo.pmoa.sscollection.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.account.AccountManager;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem.SsShareStatus;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.cache.SsCacheController;
import com.draratro.pmo.pmoa.sscollection.cache.SsCacheController.DeleteAllParticipantListCacheListener;
import com.draratro.pmo.pmoa.sscollection.cache.SsCacheController.RestoreCollectionListListener;
import com.draratro.pmo.pmoa.sscollection.model.SsListUpdateChecker.SsListUpdateCheckListener;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SsList {

	/**
	 * Type codes handed to SsCollection and the cache controller; every branch here treats any
	 * value other than HOST_SS as guest.
	 */
	private static final int GUEST_SS = 2;
	private static final int HOST_SS = 1;
	private static final String TAG = "SsList";

	/**
	 * Current lists; null until first set from cache, server or an applied update, and
	 * getSsCollectionList(int) returns null while both are null.
	 */
	private ArrayList<SsCollection> mHostCollectionList;
	private ArrayList<SsCollection> mGuestCollectionList;

	/**
	 * Lists built by notifyUpdateFound from an update check; already saved to cache, they wait
	 * here until refreshSsCollectionList swaps them in and clearNewCollectionList nulls them.
	 */
	private ArrayList<SsCollection> mNewHostCollectionList;
	private ArrayList<SsCollection> mNewGuestCollectionList;

	/**
	 * リストが未設定の間に単体取得したコレクションは、まず内部のここに保存した後に、
	 * 次回のリスト設定時に、Host/Guest種別が合う方にマージする。
	 */
	private ArrayList<SsCollection> mNotAddedHostCollectionList;
	/**
	 * Guest counterpart of the pending host list, merged by setGuestSsCollectionList.
	 */
	private ArrayList<SsCollection> mNotAddedGuestCollectionList;

	/**
	 * Id lookup for getSsCollection, filled from every list that is set and from
	 * addCollectionToList; entries leave only through removeSsCollection, so ids missing from a
	 * replacing list stay reachable here.
	 */
	private HashMap<String, SsCollection> mCollectionPool;

	private SsCacheController mCacheController;

	/**
	 * Only the pending lists and the pool start non-null; current and new lists stay null until
	 * data arrives.
	 */
	public SsList() {
		PmoLog.v(TAG);
		mCollectionPool = new HashMap<String, SsCollection>();
		mUpdateChecker = new SsListUpdateChecker();
		mCacheController = SsCacheController.getInstance();

		mNotAddedHostCollectionList = new ArrayList<SsCollection>();
		mNotAddedGuestCollectionList = new ArrayList<SsCollection>();
	}

	/**
	 * Writes the current lists to cache, but skips a side whose new list is pending, because
	 * notifyUpdateFound already cached that newer list and saving the older one would overwrite
	 * it.
	 */
	public void release() {
		if (mHostCollectionList != null && mNewHostCollectionList == null) {
			mCacheController.startToSaveCollectionList(
					HOST_SS,
					mHostCollectionList,
					null);
		}

		if (mGuestCollectionList != null && mNewGuestCollectionList == null) {
			mCacheController.startToSaveCollectionList(
					GUEST_SS,
					mGuestCollectionList,
					null);
		}
	}

	// ====================================================================
	// コレクションリスト
	// ====================================================================

	// ------------------------------------------------------------
	// HOST
	// ------------------------------------------------------------

	private int setHostSsCollectionList(ArrayList<SsCollection> collectionList) throws IllegalArgumentException {
		// Takes the given list as the host list without copying, merges in collections fetched
		// singly before any list existed, then registers every entry in the pool; e.g. 3 restored
		// plus 1 pending with a new id returns 4.
		PmoLog.v(TAG);
		if (collectionList == null) {
			throw new IllegalArgumentException("collectionList == null");
		}

		mHostCollectionList = collectionList;

		if (mNotAddedHostCollectionList.isEmpty() == false) {
			mergeSsCollctionList(mHostCollectionList, mNotAddedHostCollectionList);
			mNotAddedHostCollectionList.clear();
		}

		updateCollecitonPool(mHostCollectionList);

		return mHostCollectionList.size();
	}

	public ArrayList<SsCollection> getHostSsCollectionList() {
		return mHostCollectionList;
	}

	// ------------------------------------------------------------
	// GUEST
	// ------------------------------------------------------------

	private int setGuestSsCollectionList(ArrayList<SsCollection> collectionList) throws IllegalArgumentException {
		// Same steps as setHostSsCollectionList, for the guest side.
		PmoLog.v(TAG);
		if (collectionList == null) {
			throw new IllegalArgumentException("collectionList == null");
		}

		mGuestCollectionList = collectionList;

		if (mNotAddedGuestCollectionList.isEmpty() == false) {
			mergeSsCollctionList(mGuestCollectionList, mNotAddedGuestCollectionList);
			mNotAddedGuestCollectionList.clear();
		}

		updateCollecitonPool(mGuestCollectionList);

		return mGuestCollectionList.size();
	}

	public ArrayList<SsCollection> getGuestSsCollectionList() {
		return mGuestCollectionList;
	}

	// ------------------------------------------------------------
	// PRIVATE
	// ------------------------------------------------------------

	private static ArrayList<SsCollection> createSsCollectionList(
			int collectionType, List<SsCollectionItem> collectionItemList)
					throws IllegalArgumentException {
		// Wraps each server item in an SsCollection of the given type, keeping order; one null
		// item aborts the whole build with IllegalArgumentException, so callers never receive a
		// partial list.
		if (collectionItemList == null) {
			throw new IllegalArgumentException("collectionItemList == null");
		}

		ArrayList<SsCollection> collecitonList = new ArrayList<SsCollection>(collectionItemList.size());

		for (SsCollectionItem collectionItem : collectionItemList) {
			if (collectionItem == null) {
				throw new IllegalArgumentException("collectionItem == null");
			}

			SsCollection collection = new SsCollection(collectionItem, collectionType);
			collecitonList.add(collection);
		}

		return collecitonList;
	}

	/**
	 * For each pending collection a linear search by id takes the first match; an older existing
	 * entry receives the pending data via setCollection, so the same object stays in the list,
	 * while an unmatched one is appended. Example: existing A modified at 100 and pending A at 200
	 * updates A; pending A at 50 is dropped; pending B is added.
	 */
	private static void mergeSsCollctionList(
			ArrayList<SsCollection> collectionList, ArrayList<SsCollection> notAddedCollectionList) {
		for (SsCollection notAddedCollection : notAddedCollectionList) {
			SsCollection existingCollection = null;

			for (SsCollection collection : collectionList) {
				if (collection == null) {
					PmoLog.e(TAG, "collection == null");
					continue;
				}

				if (collection.getCollectionId().equals(notAddedCollection.getCollectionId())) {
					existingCollection = collection;
					break;
				}
			}

			if (existingCollection != null) {
				// データがある場合は modifiedDate で新旧を確認
				if (existingCollection.getModifiedDate().getTime()
						< notAddedCollection.getModifiedDate().getTime()) {
					existingCollection.setCollection(notAddedCollection);
				}
			} else {
				collectionList.add(notAddedCollection);
			}
		}
	}

	/**
	 * Puts each entry under its id, replacing any earlier object with that id; a null entry throws
	 * partway, leaving the entries before it already added.
	 */
	private void updateCollecitonPool(ArrayList<SsCollection> collectionList) {
		if (collectionList == null) {
			throw new IllegalArgumentException("collectionList == null");
		}

		for (SsCollection collection : collectionList) {
			if (collection == null) {
				throw new IllegalArgumentException("collection == null");
			}

			mCollectionPool.put(collection.getCollectionId(), collection);
		}
	}

	// ====================================================================
	// コレクション取得
	// ====================================================================

	public interface SsCollectionListListener extends PmoSsConnect.SsListener {
		void onCollectionListFetched(ResponseStatus response, int count);
		void onCollectionListRestored(ResponseStatus response, int count);
		void onCollectionListUpdateFound();
		void onErrorOccurred(ResponseStatus response);
	}

	/**
	 * Returns the merged list sorted by created date, or null when no list is loaded; in the null
	 * case it starts a cache restore and, unless both sides are cached, a server fetch, with
	 * results arriving later through the listener. The returned value is taken before those loads
	 * and does not reflect them.
	 */
	public ArrayList<SsCollection> getSsCollectionList(
			final PmoSsConnect pmoSsConnect, final SsCollectionListListener listener)
					throws IllegalArgumentException {
		PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);

		ArrayList<SsCollection> collectionList = getSsCollectionList();
		if (collectionList == null) {
			// restoreCollectionList returns true while a restore is already running, so a repeat
			// call in that window neither restores nor fetches; if only one side is cached, that
			// side's restore runs alongside a full server fetch.
			boolean isCached = restoreCollectionList(pmoSsConnect, listener);
			if (isCached == false) {
				refreshSsCollectionList(pmoSsConnect, listener);
			}
		}

		return collectionList;
	}

	/**
	 * Guard for one restore round, cleared in notifyCollectionListRestored after both sides
	 * report.
	 */
	boolean mRestoringList = false;

	/**
	 * Runs the per-type restore for host then guest with shared statusList and countList, so the
	 * round completes when the second entry lands in statusList.
	 */
	private boolean restoreCollectionList(
			final PmoSsConnect pmoSsConnect, final SsCollectionListListener listener) {
		boolean result = true;

		if (mRestoringList == false) {
			mRestoringList = true;

			final ArrayList<ResponseStatus> statusList = new ArrayList<ResponseStatus>(2);
			final ArrayList<Integer> countList = new ArrayList<Integer>(2);

			boolean isHostListCached = this.restoreCollectionList(
					pmoSsConnect, HOST_SS, statusList, countList, listener);

			boolean isGuestListCached = this.restoreCollectionList(
					pmoSsConnect, GUEST_SS, statusList, countList, listener);

			result = (isHostListCached && isGuestListCached);
		}

		return result;
	}

	/**
	 * A cached side adds SUCCEEDED and its count when the cache controller restores it; an
	 * uncached side adds NOT_FOUND through a Handler post, so completion is asynchronous and
	 * reported once, by whichever callback brings statusList to size 2. Example: host cached with
	 * 4 and guest uncached give statusList holding SUCCEEDED and NOT_FOUND in either order and
	 * countList [4].
	 */
	private boolean restoreCollectionList(
			final PmoSsConnect pmoSsConnect, final int collectionType,
			final ArrayList<ResponseStatus> statusList,
			final ArrayList<Integer> countList,
			final SsCollectionListListener listener) {
		boolean isCached = mCacheController.isCollectionListCached(collectionType);

		if (isCached) {
			mCacheController.startToRestoreCollectionList(
					collectionType,
					new RestoreCollectionListListener() {

						@Override
						public void onCollectionListRestored(
								int collectionType, ArrayList<SsCollection> collectionList) {
							try {
								// The status goes in before the list is set, so an exception there
								// still counts toward the two answers but adds no count.
								statusList.add(ResponseStatus.SUCCEEDED);

								int count;
								if (collectionType == HOST_SS) {
									count = setHostSsCollectionList(collectionList);
								} else {
									count = setGuestSsCollectionList(collectionList);
								}
								countList.add(count);
							} catch (Exception e) {
								PmoLog.e(TAG);
							}

							if (statusList.size() == 2) {
								notifyCollectionListRestored(pmoSsConnect, countList, listener);
							}
						}
					});

		} else {
			// new Handler() binds to the calling thread's Looper, so this path needs a thread that
			// has one.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					statusList.add(ResponseStatus.NOT_FOUND);

					if (statusList.size() == 2) {
						notifyCollectionListRestored(pmoSsConnect, countList, listener);
					}
				}
			});
		}

		return isCached;
	}

	/**
	 * Reports NOT_FOUND when no side produced a count, else SUCCEEDED with the sum; e.g. counts
	 * [4, 2] give SUCCEEDED and 6. It then starts the update check, and clears mRestoringList
	 * after the try so a failed notification still allows a later restore.
	 */
	private void notifyCollectionListRestored(
			final PmoSsConnect pmoSsConnect,
			final ArrayList<Integer> countList, final SsCollectionListListener listener) {
		try {
			if (listener == null) {
				throw new IllegalStateException("listener == null");
			}

			if (countList == null) {
				throw new IllegalStateException("countList == null");
			}

			ResponseStatus status = ResponseStatus.UNKNOWN;

			if (countList.isEmpty()) {
				status = ResponseStatus.NOT_FOUND;
			} else {
				status = ResponseStatus.SUCCEEDED;
			}

			int totalCount = 0;
			for (int i = 0; i < countList.size(); i++) {
				totalCount += countList.get(i);
			}

			listener.onCollectionListRestored(status, totalCount);

			// update check
			startToUpdateCheck(pmoSsConnect, listener);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		mRestoringList = false;
	}

	/**
	 * Compares loaded counts and newest entries with the server; this one instance is reused for
	 * every check.
	 */
	private SsListUpdateChecker mUpdateChecker;

	/**
	 * Needs both lists set: if either is null it logs and returns without checking, as after a
	 * restore where one side was not cached. Each list is sorted in place by modified date so
	 * index 0 is the most recently modified, and that entry with the list size goes to the
	 * checker; an empty side passes null.
	 */
	private void startToUpdateCheck(
			final PmoSsConnect pmoSsConnect, final SsCollectionListListener listener)
					throws IllegalArgumentException {
		PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);

		try {
			WebRequestManager requestManager = pmoSsConnect.getRequestManager();
			if (requestManager == null) {
				throw new IllegalStateException("requestManager == null");
			}

			if (listener == null) {
				throw new IllegalStateException("listener == null");
			}

			ArrayList<SsCollection> hostCollectionList = getHostSsCollectionList();
			if (hostCollectionList == null) {
				throw new NotReadyException("hostCollectionList == null");
			}

			int totalHostCollectionCount = hostCollectionList.size();
			SsCollection lastModifiedHostCollection = null;

			if (hostCollectionList.isEmpty() == false) {
				// Sorting here reorders the stored list itself, not a copy.
				Collections.sort(hostCollectionList, new SsCollectionComparatorModifiedDateDesc());
				lastModifiedHostCollection = hostCollectionList.get(0);
			}

			ArrayList<SsCollection> guestCollectionList = getGuestSsCollectionList();
			if (guestCollectionList == null) {
				throw new NotReadyException("guestCollectionList == null");
			}

			int totalGuestCollectionCount = guestCollectionList.size();
			SsCollection lastModifiedGuestCollection = null;

			if (guestCollectionList.isEmpty() == false) {
				Collections.sort(guestCollectionList, new SsCollectionComparatorModifiedDateDesc());
				lastModifiedGuestCollection = guestCollectionList.get(0);
			}

			mUpdateChecker.start(
					requestManager,
					totalHostCollectionCount, lastModifiedHostCollection,
					totalGuestCollectionCount, lastModifiedGuestCollection,
					new SsListUpdateCheckListener() {

						// The checker's result becomes pending new lists; its errors go straight
						// to the caller's listener.
						@Override
						public void onUpdateFound(
								List<SsCollectionItem> hostCollectionList,
								List<SsCollectionItem> guestCollectionList) {
							notifyUpdateFound(hostCollectionList, guestCollectionList, listener);
						}

						@Override
						public void onErrorOccurred(ResponseStatus response) {
							if (listener != null) {
								listener.onErrorOccurred(response);
							}
						}
					});

		} catch (NotReadyException e) {
			PmoLog.e(TAG, e.getMessage());
		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * Builds pending lists for the non-null sides, tells the listener, then caches them in the
	 * background; current lists and pool stay unchanged until refreshSsCollectionList. A build
	 * that throws skips the notification and the saves after it.
	 */
	public void notifyUpdateFound(
			List<SsCollectionItem> hostCollectionList,
			List<SsCollectionItem> guestCollectionList,
			SsCollectionListListener listener) {
		try {
			if (hostCollectionList != null) {
				mNewHostCollectionList = createSsCollectionList(HOST_SS, hostCollectionList);
			}

			if (guestCollectionList != null) {
				mNewGuestCollectionList = createSsCollectionList(GUEST_SS, guestCollectionList);
			}

			if (listener != null) {
				listener.onCollectionListUpdateFound();
			}

			// NOTE 得られた新リストをキャッシュ (バックグランドで)
			if (mNewHostCollectionList != null) {
				mCacheController.startToSaveCollectionList(
						HOST_SS,
						mNewHostCollectionList,
						null);
			}

			if (mNewGuestCollectionList != null) {
				mCacheController.startToSaveCollectionList(
						GUEST_SS,
						mNewGuestCollectionList,
						null);
			}

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	/**
	 * With a pending update it installs the new lists at once, keeping the current list for a side
	 * that has none, and reports synchronously through notifyCollectionListFetched; otherwise it
	 * clears all participant list cache and, once that finishes, requests both lists from the
	 * server.
	 */
	public void refreshSsCollectionList(
			final PmoSsConnect pmoSsConnect, final SsCollectionListListener listener)
					throws IllegalArgumentException {
		PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);

		if (mNewHostCollectionList != null || mNewGuestCollectionList != null) {
			final ArrayList<ResponseStatus> statusList = new ArrayList<ResponseStatus>(2);
			final ArrayList<Integer> countList = new ArrayList<Integer>(2);

			try {
				// Each side adds its status before its count; if a side throws, later steps are
				// skipped, yet the pending lists are still cleared and the listener gets SUCCEEDED
				// with the counts gathered so far.
				statusList.add(ResponseStatus.SUCCEEDED);

				int hostSsCount;
				if (mNewHostCollectionList != null) {
					hostSsCount = setHostSsCollectionList(mNewHostCollectionList);
				} else {
					hostSsCount = mHostCollectionList.size();
				}
				countList.add(hostSsCount);

				statusList.add(ResponseStatus.SUCCEEDED);

				int guestSsCount;
				if (mNewGuestCollectionList != null) {
					guestSsCount = setGuestSsCollectionList(mNewGuestCollectionList);
				} else {
					guestSsCount = mGuestCollectionList.size();
				}
				countList.add(guestSsCount);
			} catch (Exception e) {
				PmoLog.e(TAG, e);
			}

			// Cleared even after a failure, so the same pending lists are not applied twice.
			clearNewCollectionList();

			notifyCollectionListFetched(statusList, countList, listener);

		} else {
			// NOTE まず参加者リストのキャッシュを全削除
			mCacheController.startToDeleteAllParticipantListCache(
					new DeleteAllParticipantListCacheListener() {
						@Override
						public void onAllParticipantListCacheDeleted() {
							requestSsCollectionList(pmoSsConnect, listener);
						}
					});
		}
	}

	/**
	 * Only the fields are nulled; lists already saved by notifyUpdateFound remain in cache.
	 */
	public void clearNewCollectionList() {
		mNewHostCollectionList = null;
		mNewGuestCollectionList = null;
	}

	/**
	 * Sends both requests at once; each callback records its status first, then builds, stores and
	 * caches its side, and the callback that brings statusList to 2 reports the combined result.
	 */
	private void requestSsCollectionList(
			PmoSsConnect pmoSsConnect, final SsCollectionListListener listener)
					throws IllegalArgumentException {
		final ArrayList<ResponseStatus> statusList = new ArrayList<ResponseStatus>(2);
		final ArrayList<Integer> countList = new ArrayList<Integer>(2);

		// collection
		pmoSsConnect.requestSsHostCollectionList(new PmoSsConnect.SsHostCollectionListListener() {
			@Override
			public void onSsHostCollectionListFetched(ResponseStatus status, List<SsCollectionItem> collectionItemList) {
				try {
					statusList.add(status);

					int count = setCollectionList(HOST_SS, status, collectionItemList);
					countList.add(count);

				} catch (Exception e) {
					PmoLog.e(TAG, e);
				}

				if (statusList.size() == 2) {
					notifyCollectionListFetched(statusList, countList, listener);
				}
			}
		});

		// participating collection
		pmoSsConnect.requestSsGuestCollectionList(new PmoSsConnect.SsGuestCollectionListListener() {
			@Override
			public void onSsGuestCollectionListFetched(ResponseStatus status, List<SsCollectionItem> collectionItemList) {
				try {
					statusList.add(status);

					int count = setCollectionList(GUEST_SS, status, collectionItemList);
					countList.add(count);

				} catch (Exception e) {
					PmoLog.e(TAG, e);
				}

				if (statusList.size() == 2) {
					notifyCollectionListFetched(statusList, countList, listener);
				}
			}
		});
	}

	/**
	 * verifyResponseStatus runs first, so a rejected status throws before anything is replaced or
	 * cached and the caller records no count for that side.
	 */
	private int setCollectionList(
			final int collectionType, ResponseStatus status, List<SsCollectionItem> collectionItemList)
					throws IllegalStateException {
		PmoSsVerifier.verifyResponseStatus(status);

		ArrayList<SsCollection> collectionList = createSsCollectionList(collectionType, collectionItemList);

		int count;
		if (collectionType == HOST_SS) {
			count = setHostSsCollectionList(collectionList);
		} else {
			count = setGuestSsCollectionList(collectionList);
		}

		// NOTE HOST/GUEST のリストが別々で一篇に取得されるので、個別にキャッシュする
		mCacheController.startToSaveCollectionList(collectionType, collectionList, null);

		return count;
	}

	/**
	 * The result is the first SUCCEEDED in statusList, or the last status if none succeeded; e.g.
	 * [NOT_FOUND, SUCCEEDED] gives SUCCEEDED and [NOT_FOUND, UNKNOWN] gives UNKNOWN. Counts are
	 * summed, so one failed side still reports the other side's count; an empty statusList reports
	 * UNKNOWN with 0, then throws into the log.
	 */
	private void notifyCollectionListFetched(
			ArrayList<ResponseStatus> statusList, ArrayList<Integer> countList, SsCollectionListListener listener) {
		try {
			if (listener == null) {
				throw new IllegalStateException("listener == null");
			}

			if (statusList == null || statusList.isEmpty()) {
				listener.onCollectionListFetched(ResponseStatus.UNKNOWN, 0);
				throw new IllegalStateException("statusList == empty");
			}

			ResponseStatus result = ResponseStatus.UNKNOWN;
			for (int i = 0; i < statusList.size(); i++) {
				result = statusList.get(i);
				if (result == ResponseStatus.SUCCEEDED) {
					break;
				}
			}

			int totalCount = 0;
			for (int i = 0; i < countList.size(); i++) {
				totalCount += countList.get(i);
			}

			listener.onCollectionListFetched(result, totalCount);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}
	}

	// ====================================================================
	// ソート
	// ====================================================================

	public ArrayList<SsCollection> getSsCollectionList() {
		// 作成日の降順
		return getSsCollectionList(2);
	}

	/**
	 * Concatenates host then guest into a fresh list, so sorting leaves the stored lists' order
	 * alone, and returns null only when neither side is loaded. Codes 1 and 2 pick the
	 * created-date comparators, 5 and 6 the modified-date ones, 11 and 12 the joined-date ones;
	 * any other code throws, but only once a list is loaded.
	 */
	public ArrayList<SsCollection> getSsCollectionList(int sortOrder) throws IllegalArgumentException {
		ArrayList<SsCollection> collectionList = null;

		if (mHostCollectionList != null || mGuestCollectionList != null) {
			collectionList = new ArrayList<SsCollection>();

			if (mHostCollectionList != null) {
				collectionList.addAll(mHostCollectionList);
			}

			if (mGuestCollectionList != null) {
				collectionList.addAll(mGuestCollectionList);
			}

			Comparator<SsCollection> comparator;

			switch (sortOrder) {
			case 1:
				comparator = new SsCollectionComparatorCreatedDate();
				break;
			case 2:
				comparator = new SsCollectionComparatorCreatedDateDesc();
				break;
			case 5:
				comparator = new SsCollectionComparatorModifiedDate();
				break;
			case 6:
				comparator = new SsCollectionComparatorModifiedDateDesc();
				break;
			case 11:
				comparator = new SsCollectionComparatorJoinedDate();
				break;
			case 12:
				comparator = new SsCollectionComparatorJoinedDateDesc();
				break;
			default:
				throw new IllegalArgumentException("unknown sortOrder: " + sortOrder);
			}

			Collections.sort(collectionList, comparator);
		}

		return collectionList;
	}

	// ====================================================================
	// カバー画像
	// ====================================================================

	public void setCoverItem(String collectionId, LibraryItem coverItem)
			throws IllegalArgumentException, IllegalStateException {
		// Looks the collection up in the pool only, so an id not yet loaded throws
		// IllegalStateException; the item is wrapped in a new ContentDto before being set.
		PmoLog.v(TAG);
		if (coverItem == null) {
			throw new IllegalArgumentException("coverItem == null");
		}

		SsCollection colleciton = getSsCollection(collectionId);
		if (colleciton == null) {
			throw new IllegalStateException("colleciton == null");
		}

		colleciton.setCoverItem(new ContentDto(coverItem));
	}

	// ====================================================================
	// コレクション
	// ====================================================================

	public SsCollection getSsCollection(String collectionId) throws IllegalArgumentException {
		// Pool lookup only; null means the id is not loaded here, not that the server lacks it.
		if (TextUtils.isEmpty(collectionId)) {
			throw new IllegalArgumentException("collectionId == empty");
		}

		return mCollectionPool.get(collectionId);
	}

	public interface SsCollectionInfoListener extends PmoSsConnect.SsListener {
		void onSsCollectionInfoFetched(ResponseStatus response);
	}

	/**
	 * Returns the pooled collection or null. On a miss it fetches the collection and adds it
	 * through notifyCollectionInfoFetched; on a hit it still answers SUCCEEDED via a Handler post,
	 * so the listener runs after this method returns rather than inside it.
	 */
	public SsCollection getSsCollection(
			final Context context, final String collectionId,
			final PmoSsConnect pmoSsConnect, final SsCollectionInfoListener listener)
					throws IllegalArgumentException {
		SsCollection collection = getSsCollection(collectionId);

		if (collection == null) {
			requestSsCollectionInfo(context, collectionId, pmoSsConnect, listener);
		} else {
			if (listener != null) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						listener.onSsCollectionInfoFetched(ResponseStatus.SUCCEEDED);
					}
				});
			}
		}

		return collection;
	}

	// ====================================================================
	// コレクションの作成
	// ====================================================================

	public interface CreateSsCollectionListener extends PmoSsConnect.SsListener {
		void onSsCollectionCreated(ResponseStatus response, String collectionId, String title);
	}

	/**
	 * Only calls the server; the new collection is not added to any list here. The listener gets
	 * the server status unless verifyResponseStatus throws on a SUCCEEDED status, in which case
	 * UNKNOWN is sent, and the given title is echoed back.
	 */
	public void createSsCollection(
			final String title, String description, final PmoSsConnect pmoSsConnect, final CreateSsCollectionListener listener)
					throws IllegalStateException {
		PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);

		pmoSsConnect.requestToCreateSsCollection(
				title, description, new PmoSsConnect.SsCollecitonCreateListener() {
					@Override
					public void onSsCollectionCreated(ResponseStatus status, String collectionId) {
						ResponseStatus response = status;
						try {
							PmoSsVerifier.verifyResponseStatus(status);
						} catch (Exception e) {
							PmoLog.e(TAG, e);
							if (status != ResponseStatus.SUCCEEDED) {
								response = status;
							} else {
								response = ResponseStatus.UNKNOWN;
							}
						}

						if (listener != null) {
							listener.onSsCollectionCreated(response, collectionId, title);
						}
					}
				});
	}

	// ====================================================================
	// コレクションの削除
	// ====================================================================

	public interface DeleteSsCollectionListener extends PmoSsConnect.SsListener {
		void onSsCollectionDeleted(ResponseStatus response);
	}

	/**
	 * After the server reports success the collection is removed locally; if the check or the
	 * removal throws, SUCCEEDED is reported as UNKNOWN and any other status passes through
	 * unchanged.
	 */
	public void deleteSsCollection(
			final String collectionId,
			final PmoSsConnect pmoSsConnect, final DeleteSsCollectionListener listener)
					throws IllegalStateException {
		PmoSsVerifier.verifyCollectionId(collectionId);
		PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);

		pmoSsConnect.requestToDeleteSsCollection(
				collectionId, new PmoSsConnect.SsCollecitonDeleteListener() {
					@Override
					public void onSsCollectionDeleted(ResponseStatus status) {
						ResponseStatus response = status;
						try {
							PmoSsVerifier.verifyResponseStatus(status);
							removeSsCollection(collectionId);
						} catch (Exception e) {
							PmoLog.e(TAG, e);
							if (status != ResponseStatus.SUCCEEDED) {
								response = status;
							} else {
								response = ResponseStatus.UNKNOWN;
							}
						}

						if (listener != null) {
							listener.onSsCollectionDeleted(response);
						}
					}
				});
	}

	// ====================================================================
	// コレクションを抜ける
	// ====================================================================

	public interface LeaveSsCollectionListener extends PmoSsConnect.SsListener {
		void onSsCollectionLeft(ResponseStatus response);
	}

	/**
	 * Same flow as deleteSsCollection through the leave request, including the local removal.
	 */
	public void leaveSsCollection(
			final String collectionId,
			final PmoSsConnect pmoSsConnect, final LeaveSsCollectionListener listener)
					throws IllegalStateException {
		PmoSsVerifier.verifyCollectionId(collectionId);
		PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);

		pmoSsConnect.requestToLeaveSsCollection(
				collectionId, new PmoSsConnect.SsCollecitonLeaveListener() {
					@Override
					public void onSsCollectionLeft(ResponseStatus status) {
						ResponseStatus response = status;
						try {
							PmoSsVerifier.verifyResponseStatus(status);
							removeSsCollection(collectionId);
						} catch (Exception e) {
							PmoLog.e(TAG, e);
							if (status != ResponseStatus.SUCCEEDED) {
								response = status;
							} else {
								response = ResponseStatus.UNKNOWN;
							}
						}

						if (listener != null) {
							listener.onSsCollectionLeft(response);
						}
					}
				});
	}

	// ====================================================================
	// コレクション削除/参加退出 後処理
	// ====================================================================

	public void removeSsCollection(String collectionId) throws IllegalArgumentException {
		// Removes the id from the pool and from the current and pending lists;
		// mNewHostCollectionList and mNewGuestCollectionList are not touched.
		PmoSsVerifier.verifyCollectionId(collectionId);

		mCollectionPool.remove(collectionId);

		removeCollectionFromList(mHostCollectionList, collectionId);
		removeCollectionFromList(mGuestCollectionList, collectionId);

		removeCollectionFromList(mNotAddedHostCollectionList, collectionId);
		removeCollectionFromList(mNotAddedGuestCollectionList, collectionId);
	}

	/**
	 * Removes only the first entry with the id, through the iterator so removal during the loop is
	 * allowed; a null list is ignored and null entries are skipped.
	 */
	private static void removeCollectionFromList(ArrayList<SsCollection> collectionList, String collectionId) {
		if (collectionList != null) {
			Iterator<SsCollection> i = collectionList.iterator();
			while (i.hasNext()) {
				SsCollection colleciton = i.next();
				if (colleciton == null) {
					PmoLog.e(TAG, "colleciton == null");
					continue;
				}

				if (collectionId.equals(colleciton.getCollectionId())) {
					i.remove();
					break;
				}
			}
		}
	}

	// ====================================================================
	// コレクションを単体取得
	// ====================================================================

	private void requestSsCollectionInfo(
			final Context context, final String collectionId,
			PmoSsConnect pmoSsConnect, final SsCollectionInfoListener listener)
					throws IllegalStateException {
		// Validates before sending; the reply goes to notifyCollectionInfoFetched with the id the
		// server returned.
		PmoSsVerifier.verifyCollectionId(collectionId);
		PmoSsVerifier.verifyPmoSsConnect(pmoSsConnect);
		PmoSsVerifier.verifySsListener(listener);

		pmoSsConnect.requestSsCollectionInfo(collectionId, new PmoSsConnect.SsCollecitonInfoListener() {
			@Override
			public void onSsCollectionInfoFetched(
					ResponseStatus status, String collectionId, SsCollectionItem collectionItem) {
				notifyCollectionInfoFetched(context, status, collectionId, collectionItem, listener);
			}
		});
	}

	/**
	 * An owner id equal to the current user's id makes the collection host whatever its share
	 * state; otherwise only a HOST share state does. Any failure turns SUCCEEDED into UNKNOWN, and
	 * a non-null listener is told even when nothing was added.
	 */
	private void notifyCollectionInfoFetched(
			Context context, ResponseStatus response,
			String collectionId, SsCollectionItem collectionItem, SsCollectionInfoListener listener) {
		try {
			PmoSsVerifier.verifyResponseStatus(response);
			PmoSsVerifier.verifyCollectionId(collectionId);
			PmoSsVerifier.verifySsCollecitonItem(collectionItem);

			SsShareStatus shareStatus = collectionItem.mShareState;

			String myUserId = AccountManager.getMyUserId(context);
			if (myUserId != null && myUserId.equals(collectionItem.mOwnerId)) {
				shareStatus = SsShareStatus.HOST;
			}

			int collectionType;
			if (shareStatus == SsShareStatus.HOST) {
				collectionType = HOST_SS;
			} else {
				collectionType = GUEST_SS;
			}

			addCollectionToList(collectionType, collectionItem);

		} catch (Exception e) {
			PmoLog.e(TAG, e);
			if (response == ResponseStatus.SUCCEEDED) {
				response = ResponseStatus.UNKNOWN;
			}
		}

		if (listener != null) {
			listener.onSsCollectionInfoFetched(response);
		}
	}

	/**
	 * When the matching current list is not loaded, the item goes to the pending list that the
	 * next set call merges. An existing entry with the same id is updated in place; otherwise a
	 * new one is put in the pool and appended. Example: before any load, a guest item lands in
	 * mNotAddedGuestCollectionList and in the pool, so getSsCollection finds it at once.
	 */
	private void addCollectionToList(int collectionType, SsCollectionItem collectionItem)
			throws IllegalStateException {
		PmoSsVerifier.verifySsCollecitonItem(collectionItem);

		String collectionId = collectionItem.mSsCollectionId;
		PmoSsVerifier.verifyCollectionId(collectionId);

		ArrayList<SsCollection> collectionList;
		if (collectionType == HOST_SS) {
			collectionList = mHostCollectionList;
		} else {
			collectionList = mGuestCollectionList;
		}

		// リストがない場合は、対応する Not 側のリストに追加
		if (collectionList == null) {
			if (collectionType == HOST_SS) {
				collectionList = mNotAddedHostCollectionList;
			} else {
				collectionList = mNotAddedGuestCollectionList;
			}
		}

		SsCollection newCollection = null;

		for (SsCollection colleciton : collectionList) {
			if (colleciton == null) {
				PmoLog.e(TAG, "collection == null");
				continue;
			}

			if (collectionId.equals(colleciton.getCollectionId())) {
				newCollection = colleciton;
				break;
			}
		}

		if (newCollection != null) {
			// 同じものがある場合は上書き
			newCollection.setCollection(collectionItem);

		} else {
			// なければ新規追加
			newCollection = new SsCollection(collectionItem, collectionType);
			mCollectionPool.put(collectionId, newCollection);
			collectionList.add(newCollection);
		}
	}
}
