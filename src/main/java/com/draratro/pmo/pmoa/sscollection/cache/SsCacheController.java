/*
 * Runs saves, restores and deletes of the collection caches off the calling thread, and reports
 * each result back through a Handler. Each start method checks its arguments and the executor on
 * the caller's thread, so bad input throws at once and nothing is queued. It then submits one task
 * to a shared six-thread pool; that task calls SsCacheStore and posts the listener callback to the
 * Handler. The per-id restoring sets are the only state the pool threads share, and each is
 * guarded by its own monitor. The is...Cached methods call SsCacheStore directly on the caller's
 * thread.
 */
package com.draratro.pmo.pmoa.sscollection.cache;

import android.os.Handler;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsGuestIdTable;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SsCacheController {

  private static final String TAG = "SsCacheController";

  // * Class Members

  private static final int EXECUTOR_THREADS = 6;
  /**
   * With the six-thread pool, an idle worker ends after 30 seconds, so an unused controller holds
   * no threads.
   */
  private static final long EXECUTOR_IDLE_SECONDS = 30;

  /**
   * Volatile lets the double-checked locking in getInstance publish a fully built controller to
   * other threads.
   */
  private static volatile SsCacheController sInstance = null;

  /**
   * The first call builds the controller, and with it the Handler, so that call must come from a
   * thread that has a Looper; all later callbacks post to that thread.
   */
  public static SsCacheController getInstance() {
    PmoLog.v(TAG);

    if (sInstance == null) {
      synchronized (SsCacheController.class) {
        // Checked again under the lock, because two threads can both see null at the first check;
        // only the first to enter creates the instance.
        if (sInstance == null) {
          sInstance = new SsCacheController();
        }
      }
    }

    return sInstance;
  }

  /**
   * Drops only the reference. The next getInstance builds a new controller with its own pool and
   * Handler, while tasks already submitted keep running on the old pool and post to the old
   * Handler. The old pool's threads end once they have been idle for a while.
   */
  public static void releaseInstance() {
    PmoLog.v(TAG);

    synchronized (SsCacheController.class) {
      sInstance = null;
    }
  }

  // * Instance Members

  private ExecutorService mExecutor = null;
  /**
   * new Handler() binds to the Looper of the thread that ran the constructor, and every listener
   * callback is posted there.
   */
  private Handler mUiThreadHandler = null;

  /**
   * Each set holds the collection ids whose restore task is running, guarded by synchronizing on
   * the set itself. An id is added only once the task body starts, so a restore still waiting in
   * the queue reports false.
   */
  private HashSet<String> mRestoringItemListSet = new HashSet<String>();
  private HashSet<String> mRestoringParticipantListSet = new HashSet<String>();
  private HashSet<String> mRestoringGuestIdTableSet = new HashSet<String>();

  private SsCacheController() {
    PmoLog.v(TAG);

    // Core and max size are both six and the LinkedBlockingQueue is unbounded, so the pool never
    // grows past six threads and never rejects for lack of room. Extra tasks wait in FIFO order.
    // Tasks for the same id can still run on different threads at once, so submission order does
    // not fix completion order.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(EXECUTOR_THREADS, EXECUTOR_THREADS, EXECUTOR_IDLE_SECONDS,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // Idle threads end, so a released controller's pool does not keep them alive, while a holder
    // of the old instance can still submit to it.
    executor.allowCoreThreadTimeOut(true);
    mExecutor = executor;
    mUiThreadHandler = new Handler();
  }

  /**
   * Throws IllegalStateException if the pool is missing or has been shut down, so the start
   * methods fail on the caller's thread and never hand a task to a dead executor.
   */
  private static void verifyExecutorStatus(ExecutorService executor) throws IllegalStateException {
    if (executor == null) {
      throw new IllegalStateException("executor == null");
    }
    if (executor.isShutdown()) {
      throw new IllegalStateException("executor.isShutdown()");
    }
    if (executor.isTerminated()) {
      throw new IllegalStateException("executor.isTerminated()");
    }
  }

  // Only collection types 1 and 2 are accepted
  private static void verifyCollecitonType(int collectionType) throws IllegalArgumentException {
    if (collectionType != 1 && collectionType != 2) {
      throw new IllegalArgumentException("collectionType: " + collectionType);
    }
  }

  /**
   * TextUtils.isEmpty is true for both null and "", so either one is rejected.
   */
  private static void verifyCollecitonId(String collectionId) throws IllegalArgumentException {
    if (TextUtils.isEmpty(collectionId)) {
      throw new IllegalArgumentException("collectionId == empty");
    }
  }

  private static void verifyModifiedDate(Date modifiedDate) throws IllegalArgumentException {
    if (modifiedDate == null) {
      throw new IllegalArgumentException("modifiedDate == null");
    }
  }

  // * StartToSaveCollectionList

  public void startToSaveCollectionList(final int collectionType, final ArrayList<SsCollection> collectionList, final SaveCollectionListListener listener) throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    // Every check runs before anything is built or submitted, so a thrown exception leaves no task
    // behind.
    verifyExecutorStatus(mExecutor);
    verifyCollecitonType(collectionType);
    if (collectionList == null) {
      throw new IllegalArgumentException("collectionList == null");
    }

    // The cache wrapper is built on the calling thread before the task is queued; the worker only
    // writes it out.
    final SsCollectionListCache collectionListCache = new SsCollectionListCache(collectionList);

    // Each submitted Runnable is an inner class, so it keeps this controller reachable until it
    // finishes, even after releaseInstance.
    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        // A store failure is only logged, and the listener below is still called. The callback
        // says the attempt finished, not that it worked.
        try {
          SsCacheStore.saveCollectionList(collectionType, collectionListCache);
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        // A null listener is allowed; the save still runs, and nothing is posted.
        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onCollectionListSaved(collectionType);
            }
          });
        }
      }
    });
  }

  /**
   * Called on the Handler's thread once a save attempt ends, whether or not SsCacheStore threw.
   */
  public static interface SaveCollectionListListener {
    public void onCollectionListSaved(int collectionType);
  }

  // * StartToRestoreCollectionList

  public void startToRestoreCollectionList(final int collectionType, final RestoreCollectionListListener listener)
          throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonType(collectionType);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        // Stays null when nothing is stored or the restore throws, so the listener gets null in
        // both cases and cannot tell them apart.
        ArrayList<SsCollection> collectionList = null;
        try {
          // Unlike the other restores, collection-list restores are not tracked in any restoring
          // set.
          final SsCollectionListCache restoredList = SsCacheStore.restoreCollectionList(collectionType);
          if (restoredList != null) {
            collectionList = restoredList.getCollectionList();
          }
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          // collectionList is reassigned above, so it cannot be captured by the inner class; this
          // final copy carries the value to the UI runnable.
          final ArrayList<SsCollection> aList = collectionList;
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onCollectionListRestored(collectionType, aList);
            }
          });
        }
      }
    });
  }

  /**
   * collectionList is null when no cache was restored.
   */
  public static interface RestoreCollectionListListener {
    public void onCollectionListRestored(int collectionType, ArrayList<SsCollection> collectionList);
  }

  // * IsCollectionListCached

  public boolean isCollectionListCached(int collectionType) throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    // No executor check here: the lookup runs synchronously on the calling thread, not through the
    // pool.
    verifyCollecitonType(collectionType);

    return SsCacheStore.hasCollectionList(collectionType);
  }

  // * IsGuestIdTableCached

  public boolean isGuestIdTableCached(String collectionId) throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    // An empty or null id throws IllegalArgumentException before the store is asked.
    verifyCollecitonId(collectionId);

    return SsCacheStore.hasGuestIdTable(collectionId);
  }

  // * StartToSaveParticipantList

  public void startToSaveParticipantList(final String collectionId, final Date modifiedDate, final ArrayList<SsParticipant> participantList,
          final SaveParticipantListListener listener) throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonId(collectionId);
    verifyModifiedDate(modifiedDate);
    if (participantList == null) {
      throw new IllegalArgumentException("participantList == null");
    }

    // modifiedDate is checked non-null above, so every saved participant cache carries a date that
    // a later restore can hand back.
    final SsParticipantListCache participantListCache = new SsParticipantListCache(modifiedDate, participantList);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          SsCacheStore.saveParticipantList(collectionId, participantListCache);
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onParticipantListSaved(collectionId);
            }
          });
        }
      }
    });
  }

  public static interface SaveParticipantListListener {
    public void onParticipantListSaved(String collectionId);
  }

  // * StartToRestoreParticipantList

  public void startToRestoreParticipantList(final String collectionId, final RestoreParticipantListListener listener)
          throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonId(collectionId);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        // Marked as restoring only while this body runs; isParticipantListRestoring reads the same
        // set under the same lock.
        synchronized (mRestoringParticipantListSet) { mRestoringParticipantListSet.add(collectionId); }
        Date modifiedDate = null;
        ArrayList<SsParticipant> participantList = null;
        try {
          final SsParticipantListCache restoredList = SsCacheStore.restoreParticipantList(collectionId);
          if (restoredList != null) {
            // Both values stay null if no cache exists, so the listener gets (id, null, null).
            modifiedDate = restoredList.mModifiedDate;
            participantList = restoredList.getParticipantList();
          }
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        } finally {
          // The removal sits in finally, so a store exception cannot leave the id marked as
          // restoring.
          synchronized (mRestoringParticipantListSet) { mRestoringParticipantListSet.remove(collectionId); }
        }

        if (listener != null) {
          // Final copies for capture, as in the collection-list restore.
          final Date aDate = modifiedDate;
          final ArrayList<SsParticipant> aList = participantList;
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onParticipantListRestored(collectionId, aDate, aList);
            }
          });
        }
      }
    });
  }

  /**
   * modifiedDate and participantList are both null when nothing was restored.
   */
  public static interface RestoreParticipantListListener {
    public void onParticipantListRestored(String collectionId, Date modifiedDate, ArrayList<SsParticipant> participantList);
  }

  // * IsParticipantListRestoring

  public boolean isParticipantListRestoring(String collectionId) {
    // Synchronized on the same set the worker updates, so a caller on any thread sees a consistent
    // answer.
    synchronized (mRestoringParticipantListSet) { return mRestoringParticipantListSet.contains(collectionId); }
  }

  // * IsParticipantListCached

  public boolean isParticipantListCached(String collectionId) throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyCollecitonId(collectionId);

    return SsCacheStore.hasParticipantList(collectionId);
  }

  // * StartToSaveGuestIdTable

  public void startToSaveGuestIdTable(final String collectionId, final SsGuestIdTable guestIdTable, final SaveGuestIdTableListener listener)
          throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonId(collectionId);
    if (guestIdTable == null) {
      throw new IllegalArgumentException("guestIdTable == null");
    }

    // Only the table's date and its map go into the cache; the SsGuestIdTable itself is not passed
    // to the worker.
    final SsGuestIdTableCache guestIdTableCache = new SsGuestIdTableCache(guestIdTable.getLastCheckedModifiedDate(),
            guestIdTable.getGuestIdTable());

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          SsCacheStore.saveGuestIdTable(collectionId, guestIdTableCache);
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onGuestIdTableSaved(collectionId);
            }
          });
        }
      }
    });
  }

  public static interface SaveGuestIdTableListener {
    public void onGuestIdTableSaved(String collectionId);
  }

  // * StartToRestoreGuestIdTable

  public void startToRestoreGuestIdTable(final String collectionId, final RestoreGuestIdTableListener listener)
          throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonId(collectionId);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        // Same tracking pattern as the participant and item restores: added at start, removed in
        // finally.
        synchronized (mRestoringGuestIdTableSet) { mRestoringGuestIdTableSet.add(collectionId); }
        Date lastChekedModifiedDate = null;
        HashMap<String, ArrayList<String>> memberIdToGuestIdTable = null;
        try {
          final SsGuestIdTableCache restoredTable = SsCacheStore.restoreGuestIdTable(collectionId);
          if (restoredTable != null) {
            lastChekedModifiedDate = restoredTable.getLastCheckedModifiedDate();
            memberIdToGuestIdTable = restoredTable.getMemberIdToGuestIdTable();
          }
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        } finally {
          synchronized (mRestoringGuestIdTableSet) { mRestoringGuestIdTableSet.remove(collectionId); }
        }

        if (listener != null) {
          // A table is built even when nothing was restored, so the listener gets an
          // SsGuestIdTable made from null date and map rather than a null table.
          final SsGuestIdTable guestIdTable = new SsGuestIdTable(lastChekedModifiedDate, memberIdToGuestIdTable);
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onGuestIdTableRestored(collectionId, guestIdTable);
            }
          });
        }
      }
    });
  }

  /**
   * guestIdTable is never null here; an absent cache shows up as null contents.
   */
  public static interface RestoreGuestIdTableListener {
    public void onGuestIdTableRestored(String collectionId, SsGuestIdTable guestIdTable);
  }

  // * IsGuestIdTableRestoring

  public boolean isGuestIdTableRestoring(String collectionId) {
    // True only while a guest-id restore task for this id is running on a pool thread.
    synchronized (mRestoringGuestIdTableSet) { return mRestoringGuestIdTableSet.contains(collectionId); }
  }

  // * StartToSaveItemList

  public void startToSaveItemList(final String collectionId, final Date modifiedDate, final ArrayList<ContentDto> itemList, final SaveItemListListener listener)
          throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonId(collectionId);
    verifyModifiedDate(modifiedDate);
    if (itemList == null) {
      throw new IllegalArgumentException("itemList == null");
    }

    // As with participant lists, modifiedDate is required, so a restored item list always pairs
    // its items with the date it was saved under.
    final SsItemListCache itemListCache = new SsItemListCache(modifiedDate, itemList);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          SsCacheStore.saveItemList(collectionId, itemListCache);
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onItemListSaved(collectionId);
            }
          });
        }
      }
    });
  }

  public static interface SaveItemListListener {
    public void onItemListSaved(String collectionId);
  }

  // * StartToRestoreItemList

  public void startToRestoreItemList(final String collectionId, final RestoreItemListListener listener) throws IllegalStateException,
          IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonId(collectionId);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        // Marks this id so isItemListRestoring reports true while the read runs.
        synchronized (mRestoringItemListSet) { mRestoringItemListSet.add(collectionId); }
        Date modifiedDate = null;
        ArrayList<ContentDto> itemList = null;
        try {
          final SsItemListCache restoredList = SsCacheStore.restoreItemList(collectionId);
          if (restoredList != null) {
            modifiedDate = restoredList.mModifiedDate;
            itemList = restoredList.getItemList();
          }
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        } finally {
          // Runs on both success and failure, so the mark never outlives the task.
          synchronized (mRestoringItemListSet) { mRestoringItemListSet.remove(collectionId); }
        }

        if (listener != null) {
          final Date aDate = modifiedDate;
          final ArrayList<ContentDto> aList = itemList;
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              // aDate and aList are both null when no item cache was found or the restore threw.
              listener.onItemListRestored(collectionId, aDate, aList);
            }
          });
        }
      }
    });
  }

  public static interface RestoreItemListListener {
    public void onItemListRestored(String collectionId, Date modifiedDate, ArrayList<ContentDto> itemList);
  }

  // * IsItemListRestoring

  public boolean isItemListRestoring(String collectionId) {
    // Uses the set's own monitor, which is the lock the restore task takes to add and remove ids.
    synchronized (mRestoringItemListSet) { return mRestoringItemListSet.contains(collectionId); }
  }

  // * IsItemListCached

  public boolean isItemListCached(String collectionId) throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyCollecitonId(collectionId);

    // Synchronous; it does not wait for any queued save or delete on the same id.
    return SsCacheStore.hasItemList(collectionId);
  }

  // * StartToDeleteCollection

  public void startToDeleteCollection(final String collectionId, final DeleteCollectionListener listener) throws IllegalStateException,
          IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);
    verifyCollecitonId(collectionId);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          // Errors are logged and the listener is still told the collection was deleted.
          SsCacheStore.deleteCollectionCache(collectionId);
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onCollectionDeleted(collectionId);
            }
          });
        }
      }
    });
  }

  public static interface DeleteCollectionListener {
    public void onCollectionDeleted(String collectionId);
  }

  // * StartToDeleteAllParticipantListCache

  public void startToDeleteAllParticipantListCache(final DeleteAllParticipantListCacheListener listener) throws IllegalStateException,
          IllegalArgumentException {
    PmoLog.v(TAG);

    // There is no argument to check, so only the executor state is verified before submitting.
    verifyExecutorStatus(mExecutor);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          // Clears participant caches for every collection at once; a failure is logged and the
          // callback still fires.
          SsCacheStore.deleteAllParticipantListCache();
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onAllParticipantListCacheDeleted();
            }
          });
        }
      }
    });
  }

  public static interface DeleteAllParticipantListCacheListener {
    public void onAllParticipantListCacheDeleted();
  }

  // * StartToDeleteAllItemListCache

  public void startToDeleteAllItemListCache(final DeleteAllItemListCacheListener listener) throws IllegalStateException,
          IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          // Same pattern for item-list caches: a failure is logged and the listener is still
          // notified.
          SsCacheStore.deleteAllItemListCache();
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onAllItemListCacheDeleted();
            }
          });
        }
      }
    });
  }

  public static interface DeleteAllItemListCacheListener {
    public void onAllItemListCacheDeleted();
  }

  // * StartToDeleteAllCache

  public void startToDeleteAllCache(final DeleteAllCacheListener listener) throws IllegalStateException, IllegalArgumentException {
    PmoLog.v(TAG);

    verifyExecutorStatus(mExecutor);

    mExecutor.submit(new Runnable() {

      @Override
      public void run() {
        try {
          // Runs through the same pool, so saves queued before this call may still finish after it
          // starts.
          SsCacheStore.deleteAllCache();
        } catch (Exception e) {
          PmoLog.e(TAG, e);
        }

        if (listener != null) {
          mUiThreadHandler.post(new Runnable() {

            @Override
            public void run() {
              listener.onAllCacheDeleted();
            }
          });
        }
      }
    });
  }

  /**
   * Called on the Handler's thread after the delete attempt, even if it threw.
   */
  public static interface DeleteAllCacheListener {
    public void onAllCacheDeleted();
  }
}
