/*
 * Shows content items as a calendar grouped by month in an expandable list, rebuilds it from a
 * disk cache, checks the server for newer data, and lets the user select items to share, delete,
 * add to a collection or hand back to a caller. onCreate connects CalendarListView,
 * CalendarListAdapter, CalendarItemResolver and FetchDayAllItemsWithAllThreads to one shared
 * PmoWebConnectCalendar, then waitForPrefetch waits off the main thread for CalendarPrefetcher
 * before onPrefetchFinished restores the cached months or posts fresh requests. Web results come
 * back through the overridden callbacks, which update views, show toasts and end selection mode.
 * The selection flags decide the menus, the back key and the action bar; mCheckUpdatesAfterRestore
 * decides whether one update check follows the first restore; and the mPrefetched fields hold a
 * newer month list until refreshCalendar applies it. onPause saves the month cache and onDestroy
 * stops every prefetch.
 */
package com.draratro.pmo.pmoa.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar.ActionBarMode;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBar.ActionBarType;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBar.IconAction;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.album.AlbumCreateMgrActivity;
import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.album.SelectCollectionHelper;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheManager;
import com.draratro.pmo.pmoa.calendar.cache.CalendarCacheStore;
import com.draratro.pmo.pmoa.calendar.cache.MonthCache;
import com.draratro.pmo.pmoa.calendar.cache.pmo.CalendarPrefetcher;
import com.draratro.pmo.pmoa.calendar.cache.pmo.PrefetchCalendarExecutor;
import com.draratro.pmo.pmoa.calendar.dto.CalendarDayDto;
import com.draratro.pmo.pmoa.calendar.model.Day;
import com.draratro.pmo.pmoa.calendar.model.Month;
import com.draratro.pmo.pmoa.calendar.model.RecordedDateTable;
import com.draratro.pmo.pmoa.calendar.pmo.FetchDayAllItemsWithAllThreads;
import com.draratro.pmo.pmoa.calendar.pmo.PmoWebConnectCalendar;
import com.draratro.pmo.pmoa.common.AddPhotoDialog;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.contentviewer.ContentViewerActivity;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestFuture;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult.FetchStatus;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.upload.UploadManagerActivity;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.upload.model.UploadModelObserver;
import com.draratro.pmo.pmoa.util.OoBEUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.Sharer;
import com.draratro.pmo.pmoa.util.UpdateNotficationUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Acts as the listener for the adapter's change, selection-count and click events, for the
 * day-all-items fetcher and for the upload model, so results from every helper come back into this
 * one activity.
 */
public class CalendarActivity extends ActionBarActivity implements CalendarListAdapter.CalendarChangeListener, CalendarListAdapter.OnSelectedItemCountChangeListener,
        CalendarListAdapter.OnClickItemListener,
        FetchDayAllItemsWithAllThreads.DayAllItemsListener, UploadModelObserver {

    private static final String TAG = "CalendarActivity";

    /**
     * Request codes passed to startActivityForResult; onResume matches
     * mActivityResult.mRequestCode against them and logs any other value.
     */
    private static final int INTENT_REQUEST_CONTENT_VIEWER = 1;
    private static final int INTENT_REQUEST_CREATE_MY_COLLECTION = 2;
    private static final int INTENT_REQUEST_SELECT_MY_COLLECTION = 3;

    /**
     * Extra keys that onResume reads from a content viewer result: the update flag as a boolean,
     * the list type as an Integer, and the calendar date as an int array holding a month index and
     * then a day index.
     */
    public static final String INTENT_KEY_CONTENT_LIST = "INTENT_KEY_CONTENT_LIST";
    public static final String INTENT_KEY_CALENDAR_DATE = "INTENT_KEY_CALENDAR_DATE";
    public static final String INTENT_KEY_UPDATE_REQUIRED = "INTENT_KEY_UPDATE_REQUIRED";

    private CalendarListView mCalendarListView = null;

    private CalendarListAdapter mCalendarListAdapter = null;

    /**
     * Visible from onCreate until a month list arrives, a cache restore succeeds or a held month
     * list is applied.
     */
    private ProgressBar mLoadingProgress = null;

    /**
     * The Next/Back bar is made visible only in one-time selection mode, by setupNextBackButton.
     */
    private LinearLayout mNextBackBaseLayout = null;
    private Button mNextBtn = null;

    /**
     * mIsSelectionMode is true in both the regular and the one-time selection mode;
     * mIsOneTimeSelectionMode is set only from the launching intent in onCreate, and nothing here
     * clears it again.
     */
    private boolean mIsSelectionMode = false;
    private boolean mIsOneTimeSelectionMode = false;

    /**
     * Holds the selected ids while the collection picker is open, because the picker's result
     * arrives later through onResume; it is emptied once it has been used.
     */
    private ArrayList<String> mSelectedItemIds = null;

    /**
     * Both dialogs are built once in onCreate and cannot be cancelled; each is shown before its
     * web request and dismissed by that request's callback.
     */
    private ProgressDialog mAddProgressDialog = null;
    private ProgressDialog mDeleteProgressDialog = null;

    /**
     * Lets showErrorResponseToast show one error toast; it stays closed until refreshCalendar or a
     * successful month list opens it again.
     */
    private boolean mCanShowErrorResponseToast = true;

    // UploadOobe
    private OoBEUtil mOobeUtil = null;
    /**
     * Empty-state view supplied by OoBEUtil; showOobe and hideOobe toggle it, and onResume and
     * onPause enable and disable it.
     */
    private View mOobeView = null;
    // UploadNotification
    private View mUpdateNotification = null;

    /**
     * Kept so startUpload can tell whether the upload dialog is still on screen and avoid opening
     * a second one.
     */
    private AddPhotoDialog mGuidanceDialog = null;

    /**
     * Holds the month and day data for the adapter, posts the calendar web requests and shares
     * mCalendarCacheManager with this activity.
     */
    private CalendarItemResolver mCalendarItemResolver = null;

    /**
     * Makes updateOptionsMenu run only on the first onResume.
     */
    private boolean mIsMenuUpdated = false;
    /**
     * Created once by createPmoWebConnect and shared by the resolver, the day fetcher and Sharer.
     */
    private PmoWebConnectCalendar mPmoWebConnect = null;

    /**
     * False while a refresh after deletion is running; finishSelectionModeByPrefetch ends
     * selection mode the first time it sees false and then sets the flag back to true.
     */
    private boolean mIsSelectionModeCanceled = true;
    /**
     * Runs the update checks started after an upload finishes, after a deletion, or from
     * onUpdateChecked of an earlier check.
     */
    private PrefetchCalendarExecutor mPrefetchCalendarExecutor = new PrefetchCalendarExecutor();

    /**
     * Created at the end of onCreate; updatedModel posts upload notices to it, and the upload
     * observer is registered only later, in onResume.
     */
    private Handler mHandler = null;

    /**
     * Newer month data from startUpdateCheck, held until the user taps the update notification;
     * refreshCalendar applies it only when the date is non-empty and the list is non-null.
     */
    private String mPrefetchedCheckedDate;
    private ArrayList<Month> mPrefetchedMonthObjectList;
    /**
     * -1 until the first successful update check stores a count.
     */
    private int mPrefetchedTotalCountInAll = -1;
    private RecordedDateTable mPrefetchedRecordedDateTable;

    /**
     * Fetches all items of one day when the resolver has none cached; its result arrives in
     * onDayAllItemsFetched.
     */
    private FetchDayAllItemsWithAllThreads mDayAllItemFetcher = null;
    private ProgressDialog mLoadingItemsDialog = null;
    /**
     * Set by the loading dialog's Cancel button, so a late day-items result updates the cache but
     * no longer opens the viewer.
     */
    private boolean mIsCanceledToStartActivity = false;
    /**
     * Id of the clicked item, kept until the day's items are available for the index search.
     */
    private String mTargetContentId = null;

    private CalendarCacheManager mCalendarCacheManager = new CalendarCacheManager();

    /**
     * Starts true and is turned off by either intent action, by any activity result, by a prefetch
     * that was waited on, and after the first successful restore.
     */
    private boolean mCheckUpdatesAfterRestore = true;

    public CalendarActivity() {
        super(null);
    }

    /**
     * Builds the connection only on the first call and returns the same object after that. Because
     * onCreate uses mPmoWebConnect right after super.onCreate, this must already have run by then;
     * the null checks cover a call made before the resolver and fetcher exist.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        if (mPmoWebConnect == null) {
            mPmoWebConnect = new PmoWebConnectCalendar(activity); // createPmoWebConnect
            if (mCalendarItemResolver != null) {
                mCalendarItemResolver.setPmoWebConnect(mPmoWebConnect);
            }
            if (mDayAllItemFetcher != null) {
                mDayAllItemFetcher.setPmoWebConnect(mPmoWebConnect);
            }
        }
        return mPmoWebConnect;
    }

    @Override
    public void updatedModel(UploadModelObserver.ChangedStatus status) {
        // Only a finished upload triggers work; every other status is ignored.
        if (status == UploadModelObserver.ChangedStatus.UPLOAD_FINISHED) {
            // The observer may be notified off the main thread, so the check runs through
            // mHandler. mIsSelectionMode is read when the runnable runs, so an update check is
            // skipped while the user is selecting.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsSelectionMode == false) {
                        startUpdateCheck();
                    }
                }
            });
        }
    }

    /**
     * Any exception during setup is logged and closes the activity, so later callbacks never run
     * against fields that were left null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Styleを変更
            setActionBarType(ActionBarType.ACTIONBAR_TYPE_OVERLAY); // onCreate
            setActionBarMode(ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);

            // The action bar type and mode are set before the base onCreate call.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.calendar_activity);
            // All
            Resources res = getResources();
            mActionBar.setMainTitleAndIcon(res.getString(R.string.str_common_pm_general_all),
                    res.getDrawable(R.drawable.img_appicon_actionbar_withindicator), IconAction.ICON_ACTION_UP_NAVIGATION); // onCreate
            // Calendar
            mCalendarListView = (CalendarListView) findViewById(R.id.calendarListView);

            // LoadingNowProgress
            mLoadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

            // NextBackButton
            mNextBackBaseLayout = (LinearLayout) findViewById(R.id.next_back_view);
            mNextBtn = (Button) findViewById(R.id.common_next_btn);

            // Progress
            mAddProgressDialog = createProgressDialog(CalendarActivity.this, getText(R.string.str_status_adding));
            mDeleteProgressDialog = createProgressDialog(CalendarActivity.this, getText(R.string.str_status_deleting));

            // The resolver gets the same cache manager that this activity uses for restore, save
            // and delete.
            mCalendarItemResolver = new CalendarItemResolver(mCalendarCacheManager);
            mCalendarItemResolver.setPmoWebConnect(mPmoWebConnect);

            mDayAllItemFetcher = new FetchDayAllItemsWithAllThreads();
            mDayAllItemFetcher.setPmoWebConnect(mPmoWebConnect);

            // カレンダーListView
            mCalendarListAdapter = new CalendarListAdapter(this, mDisplayMetrics, mCalendarListView);
            mCalendarListAdapter.setCalendarChangeListener(this);
            mCalendarListAdapter.setOnClickItemListener(this);

            // Wiring order: the resolver reports item changes to the adapter, the adapter reads
            // its data from the resolver, and the connection delivers web results to the resolver.
            mCalendarItemResolver.setCalendarItemChangeListener(mCalendarListAdapter);
            mCalendarListAdapter.setCalendarItemResolver(mCalendarItemResolver);
            mPmoWebConnect.setCalendarListener(mCalendarItemResolver);

            // The footer is added before setAdapter, which older ListView versions require.
            View footerView = mCalendarListAdapter.getFooterView();
            mCalendarListView.addFooterView(footerView);
            mCalendarListView.setAdapter(mCalendarListAdapter);
            mCalendarListView.setGroupIndicator(null);
            mCalendarListView.setChildIndicator(null);
            mCalendarListView.setDivider(null);
            mCalendarListView.setChildDivider(null);

            // An expanded month other than the first is scrolled to the top of the list.
            mCalendarListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // 先頭グループ以外は展開したグループを先頭にスクロールする
                    if (groupPosition != 0) {
                        if (mCalendarListView.isGroupExpanded(groupPosition)) {
                            // setSelectionFromTop takes a flat list position, so the group index
                            // is packed and then converted to a flat position.
                            long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                            int pos = mCalendarListView.getFlatListPosition(packedPosition);
                            mCalendarListView.setSelectionFromTop(pos, 0);
                        }
                    }
                }
            });

            // Each measure pass gives the adapter the list's current size, which it needs for its
            // layout.
            mCalendarListView.setOnMesureListener(new CalendarListView.OnMeasureListener() {
                @Override
                public void layout(int width, int height) {
                    if (mCalendarListAdapter != null) {
                        // Adapterに画面表示情報を設定
                        mCalendarListAdapter.setViewSize(mDisplayMetrics, mCalendarListView.getMeasuredWidth(), mCalendarListView.getMeasuredHeight());
                    }
                }
            });

            // Intentからパラメータ取得
            Intent intent = getIntent();
            if (intent != null) {
                // Clearing the intent means a later getIntent returns null, so the action here is
                // handled once per activity instance.
                setIntent(null);
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    // A caller asking for a selection gets one-time selection mode with its own
                    // button labels, or the default Back and Next text when the extras are
                    // missing; no update check follows the restore.
                    if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SELECT_ITEMS_FROM_CALENDAR") == true) {
                        int backBtnResId = intent.getIntExtra("INTENT_BACK_BTN_RES_ID", R.string.str_btn_back);
                        int nextBtnResId = intent.getIntExtra("INTENT_NEXT_BTN_RES_ID", R.string.str_btn_next);
                        startOneTimeSelectionMode(backBtnResId, nextBtnResId);
                        // Turning this off before waitForPrefetch means onPrefetchFinished cannot
                        // turn it back on.
                        mCheckUpdatesAfterRestore = false;
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR_WITH_NO_UPDATE") == true) {
                        mCheckUpdatesAfterRestore = false;
                    } else {
                        PmoLog.e(TAG, "unknown action: " + action);
                    }
                }
            }

            // UploadOobe
            mOobeUtil = new OoBEUtil();
            // In one-time mode the empty-state button cancels the selection and returns to the
            // caller; otherwise both the button and the image start an upload, each logged under a
            // different event name.
            if (mIsOneTimeSelectionMode) {
                mOobeView = mOobeUtil.addOobeView(this, 2);
                mOobeUtil.setOnOobeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivityBySelectionCanceled();
                    }
                });
            } else {
                mOobeView = mOobeUtil.addOobeView(this, 1);
                mOobeUtil.setOnOobeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SiteCatalystHelper.sendEvent("UploadManually", "UploadManuallyByOobeButton", "Start");
                        startUpload();
                    }
                });
                mOobeUtil.setOnOobeImageClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SiteCatalystHelper.sendEvent("UploadManually", "UploadManuallyByOobeImage", "Start");
                        startUpload();
                    }
                });
            }
            // Starts hidden; showOobe makes it visible only after an empty month list arrives.
            mOobeUtil.hide(mOobeView);
            // Notification
            mUpdateNotification = UpdateNotficationUtil.addNotificationView(this);
            // Hidden until the update check calls onReadyForUpdate; tapping it applies the newer
            // data through refreshCalendar.
            mUpdateNotification.setVisibility(View.GONE);
            mUpdateNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshCalendar();
                }
            });

            // The spinner is shown before the wait starts and is hidden only by a later month list
            // or by a successful restore.
            mLoadingProgress.setVisibility(View.VISIBLE);
            waitForPrefetch();

            mHandler = new Handler();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }

    // Prefetchの終了を待機する
    private void waitForPrefetch() {
        // The Handler is created on the calling main thread, so the posted result runs there. The
        // executor runs a single task that blocks until any running prefetch ends.
        final Handler handler = new Handler();
        ExecutorService executor = Executors.newCachedThreadPool();
        onBeginRequest();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    // When no prefetch is running, or the wait is interrupted, the result stays
                    // false, and the update check after restore stays enabled.
                    if (CalendarPrefetcher.isPrefetching()) {
                        // 既にPrefetchが開始されていたら終了を待つ
                        result = CalendarPrefetcher.waitForPrefetching();
                    }
                } catch (InterruptedException e) {
                    PmoLog.e(TAG, e);
                }
                final boolean _result = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onEndRequest pairs with the onBeginRequest call made before the task was
                        // submitted; both run on the main thread.
                        onEndRequest();
                        onPrefetchFinished(_result);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        PmoLog.d(TAG);

        // Registered here and removed in onPause, so upload notices arrive only while the activity
        // is resumed.
        UploadModelHelper.addModelObserverForManual(this, this);

        // The resolver, the fetcher and the connection listener are set again on every resume.
        mCalendarItemResolver.setPmoWebConnect(mPmoWebConnect); // onResume

        mDayAllItemFetcher.setPmoWebConnect(mPmoWebConnect); // onResume

        mPmoWebConnect.setCalendarListener(mCalendarItemResolver); // onResume

        // The result stored by the base class is consumed once and cleared; any result at all
        // stops the update check after restore.
        ActivityResultDto activityResult = mActivityResult; // onResume
        mActivityResult = null;
        if (activityResult != null) {
            mCheckUpdatesAfterRestore = false;
            switch (activityResult.mRequestCode) {
                case INTENT_REQUEST_CONTENT_VIEWER:
                    Intent data = activityResult.mIntent;
                    if (data != null) {
                        // A viewer that changed items requests a full update check; otherwise the
                        // day cache is replaced with the viewer's list.
                        boolean updateRequired = data.getBooleanExtra(CalendarActivity.INTENT_KEY_UPDATE_REQUIRED, false);
                        if (updateRequired) {
                            startUpdateCheck();
                        } else {
                            // The list stored on the application object is used only if its type
                            // matches the INTENT_KEY_CONTENT_LIST extra, with 0 when the extra is missing.
                            // The application slot is cleared in every case, so a stale list
                            // cannot be picked up later.
                            int listId = 0;
                            Serializable listIdObj = data.getSerializableExtra(INTENT_KEY_CONTENT_LIST);
                            if (listIdObj != null && listIdObj instanceof Integer) {
                                listId = (Integer) listIdObj;
                            }
                            ContentListDto contentListDto = null;
                            ContentListDto tempContentListDto = PmoApplication.getPmoApplication().getContentList();
                            PmoApplication.getPmoApplication().setContentList(null);
                            if (tempContentListDto != null && tempContentListDto.mListType == listId) {
                                contentListDto = tempContentListDto;
                            }
                            int[] calendarDate = data.getIntArrayExtra(CalendarActivity.INTENT_KEY_CALENDAR_DATE);
                            // The date array must hold exactly two values, the month index and the
                            // day index; with any other length the day cache is left as it is.
                            if (contentListDto != null && calendarDate != null && calendarDate.length == 2) {
                                // ContentViewで操作されたItemで、CalendarのItem情報を更新する
                                mCalendarItemResolver.setDayAllItems(calendarDate[0], calendarDate[1], contentListDto.mList);
                            }
                        }
                    }
                    break;
                case INTENT_REQUEST_CREATE_MY_COLLECTION:
                    if (activityResult.mResultCode == Activity.RESULT_OK) {
                        // A new collection opens the album list and finishes this activity, so the
                        // rest of onResume is skipped.
                        startAndUpdateAlbumListActivity();
                        return;
                    }
                    break;
                case INTENT_REQUEST_SELECT_MY_COLLECTION:
                    if (activityResult.mResultCode == Activity.RESULT_OK) {
                        // Uses the ids saved in mSelectedItemIds before the picker opened.
                        startAddingItemsToMyCollection(activityResult);
                    }
                    break;
                default:
                    PmoLog.e(TAG, "invalid request code: " + activityResult.mRequestCode);
                    break;
            }
        }

        // Enables the empty-state view again; onPause disables it.
        mOobeUtil.setEnable(this, mOobeView);

        // The page name depends on what is on screen: the empty state first, then one-time
        // selection, then the plain calendar.
        if (mOobeUtil.isVisible()) {
            SiteCatalystHelper.sendPageName("UI-VIEW-CAL_NO");
        } else if (mIsOneTimeSelectionMode) {
            SiteCatalystHelper.sendPageName("UI-VIEW-CAL_SELECT");
        } else {
            SiteCatalystHelper.sendPageName("UI-VIEW-CAL");
        }

        mCalendarListAdapter.notifyDataSetChanged(); // onResume

        // OptionsMenuを更新
        if (mIsMenuUpdated == false) {
            // Runs only once, guarded by mIsMenuUpdated.
            updateOptionsMenu(); // onResume
            mIsMenuUpdated = true;
        }
    }

    /**
     * isPrefetched is true only if waitForPrefetch actually waited and the prefetch reported
     * success. Example: a plain launch with no prefetch running keeps the flag true, so the first
     * restore with months is followed by startUpdateCheck; a completed prefetch turns it off.
     */
    private void onPrefetchFinished(Boolean isPrefetched) {
        PmoLog.d(TAG);

        try {
            // An update check after the cache restore is wanted only when no prefetch result was
            // waited on and nothing before (the intent's action, a child's result) turned it off.
            mCheckUpdatesAfterRestore = mCheckUpdatesAfterRestore && !isPrefetched;

            // Prefetchの結果を反映
            String updateCheckedDate = CalendarCacheStore.getUpdateCheckedDate();
            // An empty stored checked date means there is nothing to restore, so the checked date
            // and the month list are requested from the server instead.
            if (!TextUtils.isEmpty(updateCheckedDate)) {
                // The restore runs asynchronously and its listener handles the result.
                mCalendarCacheManager.startToRestoreMonthListAndRecordedDateTable(updateCheckedDate, new CalendarCacheManager.RestoreMonthListAndRecordedDateTableListener() {
                    @Override
                    public void onMonthListAndRecordedDateTableRestored(ArrayList<MonthCache> monthCacheList, HashMap<String, Date> recordedDateTable) {
                        try {
                            // Returns false only when applying the data threw; an empty list still
                            // returns true after the cache is wiped.
                            boolean restored = updateMonthListByRestoredData(updateCheckedDate, monthCacheList, recordedDateTable);
                            // The fallback also covers a restore that returned true with no
                            // months. Example: an empty list deletes the cache, returns true, and
                            // still leads to fresh requests here.
                            if (!restored || monthCacheList == null || monthCacheList.isEmpty()) {
                                // Prefetch時にキャッシュが取得されなかったパターンなので、最新のChecked Dateを取得するところから始める
                                mCalendarItemResolver.postUpdateCheckedDateRequest(); // onPrefetchFinished
                                // The checked date is requested before the month list, as on every
                                // other path.
                                mCalendarItemResolver.postMonthListRequest(); // onPrefetchFinished
                            }
                        } catch (Exception ex) {
                            PmoLog.e(TAG, ex);
                        }
                    }
                });
            } else {
                // Prefetch時にキャッシュが取得されなかったパターンなので、最新のChecked Dateを取得するところから始める
                mCalendarItemResolver.postUpdateCheckedDateRequest(); // onPrefetchFinished
                mCalendarItemResolver.postMonthListRequest(); // onPrefetchFinished
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Returns false only when an exception is thrown; a null or empty list wipes the whole cache
     * and still counts as success.
     */
    private boolean updateMonthListByRestoredData(final String updateCheckedDate, ArrayList<MonthCache> monthCacheList, HashMap<String, Date> recordedDateTable) {
        PmoLog.d(TAG);

        boolean bRestoreSucceeded = false;
        try {
            if (monthCacheList != null && !monthCacheList.isEmpty()) {
                // The raw map is wrapped in a RecordedDateTable before it goes to the resolver.
                mCalendarItemResolver.setMonthCacheList(updateCheckedDate, monthCacheList, new RecordedDateTable(recordedDateTable));
                mCalendarListAdapter.notifyDataSetChanged();

                // Runs the one update check after restore, unless the user is selecting items.
                if (mIsSelectionMode == false && mCheckUpdatesAfterRestore) {
                    startUpdateCheck();
                }
                // Cleared even when the check was skipped, so a later restore, for example after a
                // failed month list, never starts one.
                mCheckUpdatesAfterRestore = false;

                // With cached months on screen, the spinner and the empty state are hidden without
                // waiting for the server.
                mLoadingProgress.setVisibility(View.GONE);
                hideOobe();
            } else {
                deleteAllCache();
            }
            bRestoreSucceeded = true;
        } catch (Exception ex) {
            PmoLog.e(TAG, "Exception: " + ex);
        }

        return bRestoreSucceeded;
    }

    /**
     * A null list throws and returns false; an empty list is still registered and returns true,
     * after which the empty state is shown and the cache is deleted.
     */
    private boolean updateMonthListByPrefetchedData(final String updateCheckedDate, ArrayList<Month> monthObjectList, int totalCountInAll, RecordedDateTable recordedDateTable) {
        PmoLog.d(TAG);

        boolean bUpdateSucceeded = false;
        try {
            if (monthObjectList == null) {
                throw new IllegalStateException("monthObjectList: empty");
            }

            // prefetchedDataの登録
            mCalendarItemResolver.setMonthObjectList(updateCheckedDate, monthObjectList, totalCountInAll, recordedDateTable); // updateMonthListByPrefetchedData
            mCalendarListAdapter.notifyDataSetChanged();

            // Set before the empty-list branch, so the cache wipe does not change the result.
            bUpdateSucceeded = true;

            if (monthObjectList.isEmpty()) {
                deleteAllCacheAndShowOobe();
            }
        } catch (Exception ex) {
            PmoLog.e(TAG, "Exception: " + ex);
        }

        return bUpdateSucceeded;
    }

    private void startUpdateCheck() {
        PmoLog.d(TAG);

        // Prefetchを停止しておく
        CalendarPrefetcher.stopPrefetching();

        // The last stored checked date tells the executor where the previous check stopped.
        String lastCheckedDate = CalendarCacheStore.getUpdateCheckedDate();
        // The callbacks only store the newer data and show the notification; nothing on screen
        // changes until the user taps it and refreshCalendar applies the held list.
        mPrefetchCalendarExecutor.startPrefetching(this, lastCheckedDate, new PrefetchCalendarExecutor.PrefetchCalendarListener() {
            @Override
            public void onUpdateChecked(ResponseStatus status, boolean updated, String updateCheckedDate) {
                // A failed check shows at most one toast through the gate; an empty date is only
                // logged.
                if (status != ResponseStatus.SUCCEEDED) {
                    PmoLog.e(TAG, "status: " + status);
                    showErrorResponseToast(status);
                } else if (TextUtils.isEmpty(updateCheckedDate)) {
                    PmoLog.e(TAG, "checkedDate: empty");
                } else {
                    PmoLog.d(TAG, "updateCheckedDate " + updateCheckedDate);
                    mCalendarItemResolver.setUpdateCheckedDate(updateCheckedDate);
                }
            }

            @Override
            public void onMonthObjectListFetched(ResponseStatus status, String updateCheckedDate, ArrayList<Month> monthObjectList,
                                                 int totalCountInAll, RecordedDateTable recordedDateTable) {
                if (status != ResponseStatus.SUCCEEDED) {
                    PmoLog.e(TAG, "status: " + status);
                    showErrorResponseToast(status);
                } else {
                    PmoLog.d(TAG, "updateCheckedDate " + updateCheckedDate);
                    mCalendarItemResolver.setUpdateCheckedDate(updateCheckedDate);

                    // Held in the mPrefetched fields instead of being displayed, so the list the
                    // user is viewing does not change under them.
                    mPrefetchedCheckedDate = updateCheckedDate;
                    mPrefetchedMonthObjectList = monthObjectList;
                    mPrefetchedTotalCountInAll = totalCountInAll;
                    mPrefetchedRecordedDateTable = recordedDateTable;
                }
            }

            @Override
            public void onDayObjectListFetched(ResponseStatus status, String checkedDate,
                                               String monthDigestId, ArrayList<Day> dayDtoList, int totalCountInAll,
                                               RecordedDateTable recordedDateTable) {
                // Only errors matter here; showErrorResponseToast returns at once for SUCCEEDED.
                showErrorResponseToast(status);
            }

            @Override
            public void onReadyForUpdate() {
                mUpdateNotification.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mUpdateNotification.getLayoutParams();
                // Places the notification just below the action bar, using the bar's current
                // height.
                params.topMargin = mActionBar.getHeight();
            }

            // Unlike the listener in updateByItemDeleted, this one does nothing when the prefetch
            // finishes.
            @Override
            public void onPrefetchFinished(boolean isPrefetched) {
            }
        });
    }

    @Override
    protected void onPause() {
        PmoLog.d(TAG);

        super.onPause();

        try {
            // Pairs with the registration in onResume.
            UploadModelHelper.removeModelObserverForManual(this, this);

            mCalendarItemResolver.onLoadingStopped();

            mOobeUtil.setDisable(mOobeView);

            // The month cache is saved only when a checked date and a month list exist; a null
            // date table with a list present throws, and the catch below logs it.
            String checkedDate = mCalendarItemResolver.getUpdateCheckedDate();
            if (!TextUtils.isEmpty(checkedDate)) {
                ArrayList<MonthCache> monthCacheList = mCalendarItemResolver.getMonthCacheList();
                RecordedDateTable recordedDateTable = mCalendarItemResolver.getRecordedDateTable();
                if (monthCacheList != null) {
                    // The save is asynchronous and has no listener.
                    mCalendarCacheManager.startToSaveMonthListAndRecordedDateTable(checkedDate, monthCacheList, recordedDateTable.getRecordedDateTable(), null);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        PmoLog.d(TAG);

        super.onDestroy(); // onDestroy

        // Prefetchは全て止めておく
        CalendarPrefetcher.stopPrefetching();

        // Stops both the global prefetcher and this activity's executor, so neither calls back
        // into a destroyed activity.
        if (mPrefetchCalendarExecutor != null) {
            mPrefetchCalendarExecutor.stopPrefetching();
        }

        if (mCalendarListAdapter != null) {
            mCalendarListAdapter.release();
        }

        // Removes old cached directories asynchronously and without a listener.
        mCalendarCacheManager.startToDeleteOldCachedDirs(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation the action bar background and the menu are rebuilt to match the current
        // mode.
        mOobeUtil.updateLayout(this, mOobeView);

        if (mIsOneTimeSelectionMode) {
            mActionBar.setBackgroundSelectMode();
            replaceOptionsMenu(R.menu.calendar_select_one_time);
        } else if (mIsSelectionMode) {
            mActionBar.setBackgroundSelectMode();
            int selectedCount = 0;
            HashMap<String, ContentDto> selectedItems = mCalendarListAdapter.getSelectedItems();
            if (selectedItems != null) {
                selectedCount = selectedItems.size();
            }

            // The menu follows the selection count. Example: with 0 or 1 selected the single-item
            // menu is used, and with 2 or more the multi-item menu.
            if (selectedCount > 1) {
                replaceOptionsMenu(R.menu.calendar_select_multi_item);
            } else {
                replaceOptionsMenu(R.menu.calendar_select_single_item);
            }
        } else {
            mActionBar.setBackgroundTranslucent();
            replaceOptionsMenu(R.menu.calendar);
            updateOptionsMenu();
        }

        // The adapter gets the size of the view as measured when the change arrives, then redraws.
        if (mCalendarListAdapter != null) {
            // Adapterに画面表示情報を設定
            mCalendarListAdapter.setViewSize(mDisplayMetrics, mCalendarListView.getMeasuredWidth(), mCalendarListView.getMeasuredHeight());
            mCalendarListAdapter.notifyDataSetChanged(); // onConfigurationChanged
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PmoLog.d(TAG);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        PmoLog.d(TAG);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PmoLog.d(TAG);

        // OptionsMenuを追加
        MenuInflater inflater = getMenuInflater();
        // Only the non-selection menu is inflated here; the selection menus are swapped in later
        // through replaceOptionsMenu.
        inflater.inflate(R.menu.calendar, menu);

        return super.onCreateOptionsMenu(menu);
    }

    private void updateOptionsMenu() {
        PmoLog.d(TAG);
    }

    // 選択したMenuに応じて処理する
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every case handled here; the main icon and unknown items return
        // whatever the base class returns.
        PmoLog.d(TAG, "Menu: " + item.getTitle());

        boolean result = true;

        int menuId = item.getItemId();
        switch (menuId) {
            // MainTitle
            case R.id.actionbar_main_icon:
                // キャンセル処理
                if (mIsOneTimeSelectionMode) {
                    // In a selection mode the main icon cancels, the same as the back key in
                    // onKeyDown.
                    finishActivityBySelectionCanceled();
                } else if (mIsSelectionMode) {
                    endSelectionMode();
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            // Select
            case R.id.menu_select_items:
                startSelectionMode();
                break;
            case R.id.menu_share_items_via_fb:
                SiteCatalystHelper.sendEvent("ShareItemToOtherApp", "ShareItemToOtherApp", "Start");
                shareItems();
                break;
            case R.id.menu_delete_items:
                deleteItems();
                break;
            case R.id.menu_create_album:
                SiteCatalystHelper.sendEvent("CreateCollection", "CreateCollection", "Start");
                createMyCollection();
                break;
            case R.id.menu_add_items_to_album:
                addItemsToMyCollection();
                break;
            // NonSelection
            case R.id.menu_expand_all_month:
                expandAllMonth();
                break;
            case R.id.menu_collapse_all_month:
                collapseAllMonth();
                break;
            case R.id.menu_refresh:
                refreshCalendar();
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_upload_items:
                // The same upload starts either way; only the logged event name depends on whether
                // the empty state is visible.
                if (mOobeUtil.isVisible()) {
                    SiteCatalystHelper.sendEvent("UploadManually", "UploadManuallyByOobeActionbar", "Start");
                } else {
                    SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Start");
                }
                startUpload();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void startUpload() {
        // A new dialog is made only if none exists or the last one is no longer visible, so
        // repeated taps do not stack dialogs.
        if (mGuidanceDialog == null || mGuidanceDialog.isVisible() == false) {
            SiteCatalystHelper.sendPageName("UI-UL-ITEM_FROM");
            mGuidanceDialog = new AddPhotoDialog();
            mGuidanceDialog.show(
                    CalendarActivity.this,
                    4,
                    new AddPhotoDialog.OnClickMenuListener() {
                        @Override
                        public void onMenuItemClick(int sourceId) {
                            // The chosen source id goes to the upload manager as its select-from
                            // extra.
                            startUploadManagerActivity(sourceId);
                        }

                        @Override
                        public void onCancelButtonClick() {
                            // Cancelling sends the page name again to match what is still on
                            // screen.
                            if (mOobeUtil.isVisible()) {
                                SiteCatalystHelper.sendPageName("UI-VIEW-CAL_NO");
                            } else {
                                SiteCatalystHelper.sendPageName("UI-VIEW-CAL");
                            }
                        }
                    });
        }
    }

    private void startUploadManagerActivity(int addSourceId) {
        Intent intent = new Intent(CalendarActivity.this, UploadManagerActivity.class);
        intent.putExtra("INTENT_KEY_START_FROM_ID", 4);
        intent.putExtra("INTENT_KEY_SELECT_FROM_ID", addSourceId);
        startActivity(intent);
    }

    /**
     * Loops over the adapter's group count, so only the months the adapter currently holds are
     * expanded or collapsed.
     */
    private void expandAllMonth() {
        if (mCalendarListView != null) {
            int i, count = mCalendarListAdapter.getGroupCount();
            for (i = 0; i < count; i++) {
                mCalendarListView.expandGroup(i);
            }
        }
    }

    private void collapseAllMonth() {
        if (mCalendarListView != null) {
            int i, count = mCalendarListAdapter.getGroupCount();
            for (i = 0; i < count; i++) {
                mCalendarListView.collapseGroup(i);
            }
        }
    }

    /**
     * Stops both prefetchers and any day-items fetch, reloads the adapter, opens the toast gate
     * again and shows the spinner. It then applies a held month list if there is one, or asks the
     * server for a new one.
     */
    private void refreshCalendar() {
        PmoLog.d(TAG);

        // 既存のPrefetchを停止する
        CalendarPrefetcher.stopPrefetching();
        if (mPrefetchCalendarExecutor != null) {
            mPrefetchCalendarExecutor.stopPrefetching();
        }
        // Cancels the day fetch before the reload, so an old result does not arrive after it.
        mDayAllItemFetcher.cancelAllItemsRequest();

        // Dataの再読込み
        mCalendarListAdapter.refreshCalendar();

        // Reopened so a failure during this refresh can show a toast again.
        mCanShowErrorResponseToast = true;

        hideOobe();
        mLoadingProgress.setVisibility(View.VISIBLE);

        // Held data from the update notification is applied at once, with no further request.
        if (!TextUtils.isEmpty(mPrefetchedCheckedDate) && mPrefetchedMonthObjectList != null) {
            boolean result = updateMonthListByPrefetchedData(mPrefetchedCheckedDate, mPrefetchedMonthObjectList, mPrefetchedTotalCountInAll, mPrefetchedRecordedDateTable);
            if (result == true) {
                // On success the notification, the spinner and the held list are cleared;
                // mPrefetchedTotalCountInAll is left as it is, but it is only used together with a
                // non-null list.
                mUpdateNotification.setVisibility(View.GONE);
                mLoadingProgress.setVisibility(View.GONE);

                // クリア
                mPrefetchedCheckedDate = null;
                // Clearing the list keeps a second refresh from applying the same data again.
                mPrefetchedMonthObjectList = null;
                mPrefetchedRecordedDateTable = null;

                // 一番上にスクロールする
                mCalendarListView.smoothScrollToPosition(0);
            } else {
                // If the held data could not be applied, it falls back to requesting the checked
                // date and then the month list.
                mCalendarItemResolver.postUpdateCheckedDateRequest(); // refreshCalendar
                mCalendarItemResolver.postMonthListRequest(); // refreshCalendar
            }
        } else {
            // When the status is 1, no new requests are posted.
            int status = mCalendarItemResolver.getMonthListStatus();
            // 読込み中の通信はキャンセルしない
            if (status != 1) {
                mCalendarItemResolver.postUpdateCheckedDateRequest(); // refreshCalendar
                mCalendarItemResolver.postMonthListRequest(); // refreshCalendar
            }
        }
    }

    /**
     * Shows the no-selection toast itself, so callers only check the result and return.
     */
    private boolean isNoItemSelected(HashMap<String, ContentDto> selectedItems) {
        boolean isNoItemSelected = false;

        if (selectedItems == null || selectedItems.isEmpty()) {
            Resources res = getResources();
            Toast toast = Toast.makeText(this, res.getString(R.string.str_error_general_noselection), Toast.LENGTH_LONG);
            toast.show();
            isNoItemSelected = true;
        }

        return isNoItemSelected;
    }

    private static ArrayList<String> getItemIdsFromSelectedItems(HashMap<String, ContentDto> selectedItems) {
        // Keys come out in the map's own order; empty keys are logged and left out, so the result
        // can be shorter than the map.
        ArrayList<String> selectedItemIds = new ArrayList<String>(selectedItems.size());

        Set<String> keySet = selectedItems.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String itemId = it.next();
            if (TextUtils.isEmpty(itemId)) {
                PmoLog.e(TAG, "invalid item:" + itemId);
            } else {
                selectedItemIds.add(itemId);
            }
        }

        return selectedItemIds;
    }

    private void shareItems() {
        HashMap<String, ContentDto> selectedItems = mCalendarListAdapter.getSelectedItems();
        if (isNoItemSelected(selectedItems) == false) {
            Sharer sharer = new Sharer();
            // Selection mode ends whether sharing finishes or is cancelled.
            sharer.shareFile(this, mPmoWebConnect, getItemIdsFromSelectedItems(selectedItems), new Sharer.ShareStatusListener() {
                @Override
                public void onFinished() {
                    endSelectionMode();
                }

                @Override
                public void onCancelled() {
                    endSelectionMode();
                }
            });
        }
    }

    private void deleteItems() {
        final HashMap<String, ContentDto> selectedItems = mCalendarListAdapter.getSelectedItems();
        if (isNoItemSelected(selectedItems) == false) {
            // Every key in the selection is copied without filtering, and the list is captured for
            // the confirm callback.
            int selectedCount = selectedItems.size();

            final ArrayList<String> selectedItemIds = new ArrayList<String>(selectedCount);
            Set<String> keySet = selectedItems.keySet();
            for (String key : keySet) {
                selectedItemIds.add(key);
            }

            // 削除の確認
            Context context = this;
            // Nothing is deleted until the user confirms; Cancel only closes the dialog, and
            // selection mode stays on.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.str_notetitle_general_deletemediafiles)
                    .setMessage(R.string.str_note_general_deletemediafiles)
                    .setPositiveButton(R.string.str_btn_delete,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 削除を開始する
                                    startToDeleteItems(selectedItems, selectedItemIds);
                                }
                            })
                    .setNegativeButton(R.string.str_btn_cancel, null);

            AlertDialog dialog = builder.create();
            // アラートダイアログの範囲外をタッチしても閉じないようにします
            dialog.setCanceledOnTouchOutside(false);
            // The dialog ignores touches outside it but can still be closed with the back key.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    private void startToDeleteItems(HashMap<String, ContentDto> selectedItems, ArrayList<String> selectedItemIds) {
        try {
            // Prefetchを停止しておく
            CalendarPrefetcher.stopPrefetching();

            // Shown before the request; onItemsDeleted or finishSelectionModeByDeletion dismisses
            // it.
            mDeleteProgressDialog.show();

            WebRequestFuture<DeleteItemsResult> future = mCalendarItemResolver.postDeleteItemsRequest(selectedItemIds, selectedItems);
            // A null future means the request never started, so the failure path runs at once with
            // UNKNOWN, which dismisses the dialog and ends selection mode.
            if (future == null) {
                // リクエストを開始できない場合
                onItemsDeleted(ResponseStatus.UNKNOWN, null, null);
            }
        } catch (Exception ex) {
            // A thrown exception shows a retry toast and dismisses the dialog, but selection mode
            // stays on.
            PmoLog.e(TAG, ex);

            showToast(R.string.str_error_general_tryagainlater);

            mDeleteProgressDialog.dismiss();
        }
    }

    @Override
    public void onItemsDeleted(ResponseStatus status, List<String> succeededIds, HashMap<String, ContentDto> itemList) {
        PmoLog.v(TAG, "status:" + status);

        // Success needs SUCCEEDED and at least one deleted id. Example: SUCCEEDED with an empty id
        // list takes the failure branch and shows the try-again toast.
        if (status == ResponseStatus.SUCCEEDED && succeededIds != null && !succeededIds.isEmpty()) {
            ArrayList<String> deletedHashList = new ArrayList<String>(succeededIds.size());
            for (String contentId : succeededIds) {
                ContentDto content = itemList.get(contentId);
                // Only deleted items whose mStatus is 1 add their hash; itemList must be non-null
                // whenever ids are present.
                if (content != null && content.mStatus == 1) {
                    deletedHashList.add(content.mHash);
                }
            }

            // The collected hashes go to the upload model as items to ignore.
            UploadModelHelper.addIgnoreItemsByDeletedItems(this, deletedHashList);

            // The progress dialog stays open here; updateByItemDeleted dismisses it when its
            // refresh reports back.
            updateByItemDeleted(R.string.str_status_deleted);
        } else {
            int msgResId = R.string.str_error_general_tryagainlater;
            // A connection error shows the no-network message; every other failure shows the
            // try-again text.
            if (status == ResponseStatus.CONNECTION_ERROR) {
                msgResId = R.string.str_error_general_nonetwork;
            }
            showToast(msgResId);

            mDeleteProgressDialog.dismiss();
            endSelectionMode();
        }
    }

    /**
     * Runs a new update check after deletion and keeps the progress dialog open until one of its
     * callbacks calls finishSelectionModeByDeletion; whichever comes first ends selection mode,
     * and later callbacks only dismiss the dialog again.
     */
    private void updateByItemDeleted(int msgResId) {
        try {
            // Prefetchが停止しているかもしれないので、停止しておく
            CalendarPrefetcher.stopPrefetching();

            if (mPrefetchCalendarExecutor == null) {
                throw new IllegalStateException("mPrefetchCalendarExecutor == null");
            }

            mPrefetchCalendarExecutor.stopPrefetching();

            // Arms finishSelectionModeByPrefetch so it ends selection mode exactly once.
            mIsSelectionModeCanceled = false;

            String lastCheckedDate = CalendarCacheStore.getUpdateCheckedDate();
            // Falls back to the resolver's checked date when the stored one is empty.
            if (TextUtils.isEmpty(lastCheckedDate)) {
                lastCheckedDate = mCalendarItemResolver.getUpdateCheckedDate();
            }
            mPrefetchCalendarExecutor.startPrefetching(this, lastCheckedDate, new PrefetchCalendarExecutor.PrefetchCalendarListener() {
                @Override
                public void onUpdateChecked(ResponseStatus status, boolean updated, String updateCheckedDate) {
                    if (status != ResponseStatus.SUCCEEDED) {
                        PmoLog.e(TAG, "status: " + status);
                        showErrorResponseToast(status);
                    } else if (TextUtils.isEmpty(updateCheckedDate)) {
                        PmoLog.e(TAG, "checkedDate: empty");
                    } else {
                        PmoLog.d(TAG, "updateCheckedDate " + updateCheckedDate);
                        mCalendarItemResolver.setUpdateCheckedDate(updateCheckedDate); // updateByItemDeleted::onUpdateChecked
                    }
                }

                @Override
                public void onMonthObjectListFetched(ResponseStatus status, String updateCheckedDate, ArrayList<Month> monthObjectList,
                                                     int totalCountInAll, RecordedDateTable recordedDateTable) {
                    // The deleted toast and the end of selection mode happen before the status is
                    // checked, so they occur even when this fetch failed.
                    showToast(msgResId);
                    finishSelectionModeByDeletion();

                    if (status != ResponseStatus.SUCCEEDED) {
                        PmoLog.e(TAG, "status: " + status);
                        showErrorResponseToast(status);
                    } else {
                        PmoLog.d(TAG, "updateCheckedDate " + updateCheckedDate);
                        mCalendarItemResolver.setUpdateCheckedDate(updateCheckedDate); // updateByItemDeleted::onMonthObjectListFetched
                        // The new month list is registered and then shown by refreshCalendar,
                        // which also stops this executor and reloads the adapter.
                        updateMonthListByPrefetchedData(updateCheckedDate, monthObjectList, totalCountInAll, recordedDateTable);

                        refreshCalendar();
                    }
                }

                @Override
                public void onDayObjectListFetched(ResponseStatus status, String checkedDate,
                                                   String monthDigestId, ArrayList<Day> dayDtoList, int totalCountInAll,
                                                   RecordedDateTable table) {
                    // Reports a failed day fetch, if any, and ends the deletion flow.
                    showErrorResponseToast(status);
                    finishSelectionModeByDeletion();
                }

                @Override
                public void onReadyForUpdate() {
                    // Reaching the ready state also ends the deletion flow, even if no month list
                    // callback came first.
                    finishSelectionModeByDeletion();
                }

                @Override
                public void onPrefetchFinished(boolean isPrefetched) {
                    finishSelectionModeByDeletion();
                }
            });
        } catch (Exception e) {
            // If the check could not start, the dialog is dismissed but selection mode stays on.
            PmoLog.e(TAG, e);
            mDeleteProgressDialog.dismiss();
        }
    }

    // SelectionMode / ProgressDialog の終了判定
    private void finishSelectionModeByDeletion() {
        // Called from several callbacks in a row; dismissing a dialog that is already gone has no
        // effect.
        mDeleteProgressDialog.dismiss();
        finishSelectionModeByPrefetch();
    }

    private void finishSelectionModeByPrefetch() {
        // The flag makes endSelectionMode run only once per deletion.
        if (!mIsSelectionModeCanceled) {
            endSelectionMode();
            mIsSelectionModeCanceled = true;
        }
    }

    private void createMyCollection() {
        final HashMap<String, ContentDto> selectedItems = mCalendarListAdapter.getSelectedItems();
        if (isNoItemSelected(selectedItems) == false) {
            // One CommonItemDto is built from each selected content's id, type and sound-photo
            // flag.
            int selectedCount = selectedItems.size();
            final ArrayList<CommonItemDto> itemList = new ArrayList<CommonItemDto>(selectedCount);

            Set<String> keySet = selectedItems.keySet();
            for (String key : keySet) {
                ContentDto content = selectedItems.get(key);
                itemList.add(CommonItemDto.createFromItemId(content.mId, content.mType, content.isSoundPhoto()));
            }

            Intent intent = new Intent(this, AlbumCreateMgrActivity.class);
            intent.putParcelableArrayListExtra("INTENT_KEY_ADD_ITEM_LIST", itemList);
            intent.putExtra("INTENT_KEY_START_FROM_ID", 4);
            intent.putExtra("INTENT_KEY_SELECT_FROM_ID", 4);
            // On RESULT_OK, onResume opens the album list and finishes this activity.
            startActivityForResult(intent, INTENT_REQUEST_CREATE_MY_COLLECTION);
        }
    }

    private void startAndUpdateAlbumListActivity() {
        PmoLog.v(TAG);

        Intent intent = new Intent(this, AlbumListActivity.class);

        // AlbumListをRefreshするフラグ追加
        intent.putExtra("INTENT_KEY_ALBUMLIST_REFRESH_ALBUMLIST", true);
        // タイトルを指定
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_mylists);
        // 表示を指定
        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1);
        // 選択数制限なし
        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);

        // Opens the album list with refresh, title, display and no-limit extras, then finishes
        // this activity so it leaves the back stack.
        startActivity(intent);

        finish();
    }

    private void addItemsToMyCollection() {
        HashMap<String, ContentDto> selectedItems = mCalendarListAdapter.getSelectedItems();
        if (isNoItemSelected(selectedItems) == false) {
            try {
                // Saved in a field because the chosen collection comes back later through
                // onResume.
                mSelectedItemIds = getItemIdsFromSelectedItems(selectedItems);

                // 追加先のマイコレクションを選ばせる
                SelectCollectionHelper.selectCollectionFromMyCollectionList(this, INTENT_REQUEST_SELECT_MY_COLLECTION, 4);
            } catch (Exception ex) {
                PmoLog.e(TAG, ex);
                showGeneralErrorToast();
            }
        }
    }

    private void startAddingItemsToMyCollection(ActivityResultDto activityResult) {
        try {
            // AlbumIdの取得
            String albumId = SelectCollectionHelper.getAlbumIdFromActivityResult(activityResult);
            // Needs both a non-empty album id and saved ids; if either is missing it throws, and
            // the generic toast is shown.
            if (TextUtils.isEmpty(albumId)) {
                throw new IllegalStateException("albumId == empty");
            }

            ArrayList<String> itemIds = mSelectedItemIds;
            if (itemIds == null || itemIds.isEmpty()) {
                throw new IllegalStateException("itemIds == empty");
            }
            // Cleared before posting, so a repeated result cannot add the same ids again.
            mSelectedItemIds = null;

            // マイコレクションに追加するWeb処理実行
            mCalendarItemResolver.postAddItemsToAlbumRequest(albumId, itemIds);

            // Progressダイアログ表示
            mAddProgressDialog.show();
        } catch (Exception ex) {
            // Any failure here shows only the generic toast; the progress dialog is never shown in
            // that case.
            PmoLog.e(TAG, ex);
            showGeneralErrorToast();
        }
    }

    @Override
    public void onItemsAddedToAlbum(ResponseStatus status, String albumId) {
        // The dialog is dismissed whatever the status; success opens the album list and finishes
        // this activity.
        mAddProgressDialog.dismiss();

        if (status != ResponseStatus.SUCCEEDED) {
            showGeneralErrorToast();
        } else {
            startAndUpdateAlbumListActivity();
        }
    }

    private void startSelectionMode() {
        // この画面で表示するメニューを更新(選択用に更新)
        SiteCatalystHelper.sendPageName("UI-VIEW-CAL_SELECT");

        // Set before the adapter is told, so count callbacks that arrive at once are not ignored.
        mIsSelectionMode = true;

        // The title starts at a localized zero count, and onSelectedItemCountChanged updates it.
        String strSelectedCount = LocaleUtil.formatIntString(this, 0);
        mActionBar.setMainTitleAndIcon(getResources().getString(R.string.str_format_selected, strSelectedCount), getResources().getDrawable(R.drawable.img_action_done),
                IconAction.ICON_ACTION_SELECT);
        mActionBar.setBackgroundSelectMode();
        // Starts with the single-item menu because nothing is selected yet.
        replaceOptionsMenu(R.menu.calendar_select_single_item);

        // The adapter reports count changes back to this activity.
        mCalendarListAdapter.startSelectionMode(this);
    }

    private void endSelectionMode() {
        // この画面で表示するメニューを更新(非選択用に更新)
        SiteCatalystHelper.sendPageName("UI-VIEW-CAL");

        // Only the regular flag is cleared; mIsOneTimeSelectionMode stays as it was.
        mIsSelectionMode = false;

        mActionBar.setMainTitleAndIcon(getResources().getString(R.string.str_common_pm_general_all),
                getResources().getDrawable(R.drawable.img_appicon_actionbar_withindicator), IconAction.ICON_ACTION_UP_NAVIGATION);
        mActionBar.setBackgroundTranslucent();
        replaceOptionsMenu(R.menu.calendar);

        // The adapter leaves selection mode and the list is redrawn without selection marks.
        mCalendarListAdapter.endSelectionMode();
        mCalendarListAdapter.notifyDataSetChanged(); // endSelectionMode
    }

    private void startOneTimeSelectionMode(int backButtonTextId, int nextButtonTextId) {
        // Called from onCreate after the adapter exists, since it calls the adapter's
        // startSelectionMode.
        mIsSelectionMode = true;
        mIsOneTimeSelectionMode = true;

        String strSelectedCount = LocaleUtil.formatIntString(this, 0);
        mActionBar.setMainTitleAndIcon(getResources().getString(R.string.str_format_selected, strSelectedCount), getResources().getDrawable(R.drawable.img_action_done),
                IconAction.ICON_ACTION_SELECT);
        mActionBar.setBackgroundSelectMode();
        replaceOptionsMenu(R.menu.calendar_select_one_time);

        mCalendarListAdapter.startSelectionMode(this);

        // Needs mIsOneTimeSelectionMode to be set already, which the line above does.
        setupNextBackButton(backButtonTextId, nextButtonTextId);

        // Next stays disabled until at least one item is selected.
        if (mNextBtn != null) {
            mNextBtn.setEnabled(false); // 選択0件なので無効
        }
    }

    // CalendarListAdapterからのCallback
    @Override
    public void onSelectedItemCountChanged(int selectedCount) {
        // Counts that arrive outside selection mode are ignored.
        if (mIsSelectionMode) {
            if (mNextBtn != null) {
                // Example: 0 selected disables Next, and 1 or more enables it.
                mNextBtn.setEnabled(selectedCount > 0);
            }
            if (!mIsOneTimeSelectionMode) {
                // The regular mode swaps menus at the 1/2 boundary; one-time mode keeps its own
                // menu.
                if (selectedCount <= 1) {
                    replaceOptionsMenu(R.menu.calendar_select_single_item); // onSelectedItemCountChanged
                } else {
                    replaceOptionsMenu(R.menu.calendar_select_multi_item); // onSelectedItemCountChanged
                }
            }

            // The title shows the count, formatted for the current locale.
            if (mActionBar != null) {
                String strSelectedCount = LocaleUtil.formatIntString(this, selectedCount);
                mActionBar.setMainTitle(getResources().getString(R.string.str_format_selected, strSelectedCount));
            }
        }
    }

    // Next/Backボタンの設定
    private void setupNextBackButton(int backButtonTextId, int nextButtonTextId) {
        // Only one-time mode has these buttons; any other call is logged and does nothing.
        if (!mIsOneTimeSelectionMode) {
            PmoLog.e(TAG, "invalid sequence");
        } else {
            // The bar, the back label and its cancel action are set up once.
            mNextBackBaseLayout.setVisibility(View.VISIBLE);

            Button backBtn = (Button) findViewById(R.id.common_back_btn);
            if (backBtn != null) {
                backBtn.setText(backButtonTextId);
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivityBySelectionCanceled();
                    }
                });
            }

            // Looked up again here in case onCreate found no button.
            if (mNextBtn == null) {
                mNextBtn = (Button) findViewById(R.id.common_next_btn);
            }
            mNextBtn.setText(nextButtonTextId);
            mNextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, ContentDto> selectedItems = mCalendarListAdapter.getSelectedItems();
                    if (isNoItemSelected(selectedItems) == false) {
                        // The selected map is handed back through the application object, not the
                        // result intent, which stays empty.
                        PmoApplication.getPmoApplication().setSelectedItemMap(selectedItems); // onClick

                        Intent intent = new Intent();
                        // The calling activity gets RESULT_OK and then reads the selection from
                        // PmoApplication.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            // Back cancels one-time selection with RESULT_CANCELED, leaves regular selection mode,
            // and otherwise falls to the base class; both selection cases return true.
            case KeyEvent.KEYCODE_BACK:
                // キャンセル処理
                if (mIsOneTimeSelectionMode) {
                    finishActivityBySelectionCanceled();
                } else if (mIsSelectionMode) {
                    endSelectionMode();
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private void finishActivityBySelectionCanceled() {
        // The empty intent carries no data; the caller sees only RESULT_CANCELED.
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Opens the content viewer on the clicked item. With the day's items cached it finds the
     * item's index and starts the viewer at once; without them it starts an asynchronous fetch,
     * and onDayAllItemsFetched opens the viewer.
     */
    @Override
    public void onItemClicked(int monthIndex, int dayIndex, String contentId) {
        // ContentViewerActivityを起動
        mTargetContentId = contentId;
        // Reset so a cancel from an earlier click does not block this one.
        mIsCanceledToStartActivity = false;

        // Shown before the lookup; every path here, or onDayAllItemsFetched on the fetch path,
        // dismisses it.
        showLoadingItemsDialog();

        try {
            ArrayList<ContentDto> dayAllItems = mCalendarItemResolver.getDayAllItems(monthIndex, dayIndex);
            // A null or empty list means no cache, so the full day is fetched.
            if (dayAllItems == null || dayAllItems.isEmpty()) {
                // Cacheがないので、その日の全Itemの取得を開始する
                String dayDigestId = mCalendarItemResolver.getDayDigestId(monthIndex, dayIndex);
                // The day's total count tells the fetcher how many items to expect; a null dayInfo
                // throws and reaches the generic handler.
                CalendarDayDto dayInfo = mCalendarItemResolver.getDayInfo(monthIndex, dayIndex);
                mDayAllItemFetcher.postAllItemsRequest(monthIndex, dayIndex, dayDigestId, mTargetContentId, dayInfo.mTotalCountInDay, this);
                // Returns with the dialog still showing; onDayAllItemsFetched dismisses it.
                return;
            }

            // The target id is cleared once the cached list is in hand.
            String targetId = mTargetContentId;
            mTargetContentId = null;

            // 保存済みのIndexが範囲外の場合は、IDで検索し直す
            Integer index = mCalendarItemResolver.getIndexInDayAll(monthIndex, dayIndex, targetId);
            // A stored index is used only if it lies inside the list. Example: a stored 7 with 5
            // items fails, so the list is searched by id.
            if (index == null || index < 0 || dayAllItems.size() <= index) {
                // Listの中からtargetIdが一致するIndexを抜き取る
                index = -1;
                // The search compares ids ignoring case and does not stop early, so the last match
                // wins; null or empty entries are logged and skipped.
                int listCount = dayAllItems.size();
                for (int i = 0; i < listCount; i++) {
                    ContentDto content = dayAllItems.get(i);
                    if (content == null || TextUtils.isEmpty(content.mId)) {
                        PmoLog.e(TAG, "invalid item: " + i);
                    } else {
                        if (content.mId.compareToIgnoreCase(targetId) == 0) {
                            index = i;
                        }
                    }
                }

                // No match throws ItemNotFoundException, which shows the item-not-found toast
                // below.
                if (index < 0) {
                    PmoLog.e(TAG, "item not found");
                    throw new ItemNotFoundException();
                }
            }

            // The list type 1 matches the content_list extra put on the intent.
            ContentListDto contentListDto = new ContentListDto(dayAllItems, getResources().getString(R.string.str_common_pm_general_all), null,
                    1, null, index);
            // The list goes through the application object rather than the intent.
            PmoApplication.getPmoApplication().setContentList(contentListDto);

            Intent intent = new Intent(this, ContentViewerActivity.class);
            intent.putExtra("content_list", 1);
            intent.putExtra("calendar_date", new int[]{monthIndex, dayIndex});
            // Started for a result so onResume can apply the viewer's changes.
            startActivityForResult(intent, INTENT_REQUEST_CONTENT_VIEWER);

            dismissLoadingItemsDialog();
        } catch (ItemNotFoundException e) {
            // Each failure dismisses the dialog and shows its own toast.
            Toast.makeText(CalendarActivity.this, getString(R.string.str_error_general_itemnotfound), Toast.LENGTH_LONG).show();
            dismissLoadingItemsDialog();
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
            Toast.makeText(CalendarActivity.this, getString(R.string.str_error_general_tryagainlater), Toast.LENGTH_LONG).show();
            dismissLoadingItemsDialog();
        }
    }

    @Override
    public boolean onItemLongClicked() {
        boolean isConsumed = false;
        try {
            // A long press starts regular selection only when no selection mode is active; in
            // either mode it still vibrates and consumes the event.
            if (mIsSelectionMode == false && mIsOneTimeSelectionMode == false) {
                startSelectionMode();
            }
            // Returns false only if getting or using the vibrator throws.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            isConsumed = true;
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }
        return isConsumed;
    }

    @Override
    public void onDayAllItemsFetched(ArrayList<ContentDto> dayAllItems, int index, int monthIndex, int dayIndex, ResponseStatus status) {
        try {
            // A failed status, a null list or an index outside the list all count as not found.
            if (status != ResponseStatus.SUCCEEDED || dayAllItems == null || index < 0 || dayAllItems.size() <= index) {
                PmoLog.e(TAG, "index:" + index);
                throw new ItemNotFoundException();
            }

            // Cleared only on success; on failure the old target id stays.
            mTargetContentId = null;

            // Dayで管理しているDayAllListのCacheを更新
            mCalendarItemResolver.setDayAllItems(monthIndex, dayIndex, dayAllItems);

            // The cache has been updated already, but a cancelled wait does not open the viewer.
            if (mIsCanceledToStartActivity) {
                return;
            }

            // Builds and passes the list the same way as the cached path in onItemClicked.
            ContentListDto contentListDto = new ContentListDto(dayAllItems, getResources().getString(R.string.str_common_pm_general_all), null,
                    1, null, index);
            PmoApplication.getPmoApplication().setContentList(contentListDto);

            Intent intent = new Intent(CalendarActivity.this, ContentViewerActivity.class);
            intent.putExtra("content_list", 1);
            intent.putExtra("calendar_date", new int[]{monthIndex, dayIndex});
            startActivityForResult(intent, INTENT_REQUEST_CONTENT_VIEWER);
        } catch (ItemNotFoundException e) {
            PmoLog.e(TAG, e);
            // No toast after the user has cancelled.
            if (!mIsCanceledToStartActivity) {
                Toast.makeText(CalendarActivity.this, getResources().getString(R.string.str_error_general_itemnotfound), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        } finally {
            // The dialog is dismissed on every path, including a cancelled one.
            dismissLoadingItemsDialog();
        }
    }

    private void showLoadingItemsDialog() {
        // Any earlier dialog is closed first, so only one is ever on screen.
        dismissLoadingItemsDialog();

        Resources res = getResources();
        String msg = res.getString(R.string.str_status_loading);
        String btnLabel = res.getString(R.string.str_btn_cancel);

        // Cancel only sets the flag and closes the dialog; the fetch continues and its result is
        // still cached.
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsCanceledToStartActivity = true;
                dismissLoadingItemsDialog();
            }
        };

        mLoadingItemsDialog = new ProgressDialog(this);
        mLoadingItemsDialog.setMessage(msg);
        mLoadingItemsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back and outside touches do nothing; only the Cancel button closes it.
        mLoadingItemsDialog.setCancelable(false);
        mLoadingItemsDialog.setCanceledOnTouchOutside(false);
        mLoadingItemsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnLabel, cancelListener);
        mLoadingItemsDialog.show();
    }

    private void dismissLoadingItemsDialog() {
        // Set to null after dismissing, so repeated calls are harmless.
        if (mLoadingItemsDialog != null) {
            mLoadingItemsDialog.dismiss();
            mLoadingItemsDialog = null;
        }
    }

    private void deleteAllCacheAndShowOobe() {
        // The empty state is shown before the asynchronous cache wipe starts.
        showOobe();
        deleteAllCache();
    }

    private void deleteAllCache() {
        // The listener does nothing; the deletion runs with no follow-up.
        mCalendarCacheManager.startToDeleteAllCachedDirs(new CalendarCacheManager.DeleteAllCacheDirsListener() {
            @Override
            public void onAllCacheDirsDeleted() {
            }
        });
    }

    private void showOobe() {
        // Showing the empty state also records its page name.
        mOobeUtil.show(this, mOobeView);
        SiteCatalystHelper.sendPageName("UI-VIEW-CAL_NO");
    }

    private void hideOobe() {
        // The page name sent depends on the current mode.
        mOobeUtil.hide(mOobeView);
        if (mIsOneTimeSelectionMode) {
            SiteCatalystHelper.sendPageName("UI-VIEW-CAL_SELECT");
        } else {
            SiteCatalystHelper.sendPageName("UI-VIEW-CAL");
        }
    }

    @Override
    public void onMonthListFetched(ResponseStatus status, int totalCount) {
        PmoLog.v(TAG, "status:" + status);

        // The gate and the status decide whether a toast is actually shown.
        showErrorResponseToast(status);

        // The spinner is hidden whatever the result.
        mLoadingProgress.setVisibility(View.GONE);
        if (status == ResponseStatus.SUCCEEDED) {
            // Example: a total of 0 shows the empty state and deletes every cached directory; any
            // other total hides the empty state.
            if (totalCount == 0) {
                // onMonthListFetched
                deleteAllCacheAndShowOobe();
            } else {
                hideOobe();
            }
            // 正常に読み込めたら表示抑制チェックを戻す
            mCanShowErrorResponseToast = true;
        } else if (mIsRunning) {
            // 取得に失敗した場合は、Cacheがあればそれを表示する
            String checkedDate = CalendarCacheStore.getUpdateCheckedDate();
            // On failure, and only while mIsRunning is true, the last cached months are restored
            // if a checked date is stored.
            if (!TextUtils.isEmpty(checkedDate)) {
                mCalendarCacheManager.startToRestoreMonthListAndRecordedDateTable(checkedDate, new CalendarCacheManager.RestoreMonthListAndRecordedDateTableListener() {
                    @Override
                    public void onMonthListAndRecordedDateTableRestored(ArrayList<MonthCache> monthCacheList, HashMap<String, Date> recordedDateTable) {
                        // The result is ignored; if the restore fails, the screen stays as it is.
                        updateMonthListByRestoredData(checkedDate, monthCacheList, recordedDateTable);
                    }
                });
            }
        }
    }

    /**
     * These per-level callbacks only report failures through the shared one-toast gate.
     */
    @Override
    public void onMonthDigestItemsFetched(ResponseStatus status) {
        PmoLog.v(TAG, "status:" + status);
        showErrorResponseToast(status);
    }

    @Override
    public void onMonthDigestItemFetched(ResponseStatus status) {
        PmoLog.v(TAG, "status:" + status);
        showErrorResponseToast(status);
    }

    @Override
    public void onDayListFetched(ResponseStatus status) {
        PmoLog.v(TAG, "status:" + status);
        showErrorResponseToast(status);
    }

    @Override
    public void onDayDigestItemsFetched(ResponseStatus status) {
        PmoLog.v(TAG, "status:" + status);
        showErrorResponseToast(status);
    }

    @Override
    public void onDayAllItemsFetched(ResponseStatus status) {
        PmoLog.v(TAG, "status:" + status);
        showErrorResponseToast(status);
    }

    /**
     * Only an UNKNOWN fetch result shows a toast; other fetch results are ignored.
     */
    @Override
    public void onImageFetched(FetchStatus result, ResponseStatus status) {
        PmoLog.v(TAG, "result:" + result + " status:" + status);
        if (result == FetchStatus.UNKNOWN) {
            showErrorResponseToast(status);
        }
    }

    /**
     * Shows at most one error toast until the gate reopens, and none while mIsRunning is false.
     * Example: two failures in a row give one toast; SUCCEEDED returns without closing the gate.
     */
    private void showErrorResponseToast(ResponseStatus status) {
        if (mCanShowErrorResponseToast && mIsRunning) {
            int msgResId = R.string.str_error_general_tryagainlater;
            switch (status) {
                case SUCCEEDED:
                    return;
                // A connection error gets the no-network text; every other non-success status
                // keeps the try-again text.
                case CONNECTION_ERROR:
                    msgResId = R.string.str_error_general_nonetwork;
                    break;
            }
            // The gate closes only after a toast has actually been shown.
            showToast(msgResId);
            // エラーToastは一度だけ表示する
            mCanShowErrorResponseToast = false;
        }
    }

    private void showGeneralErrorToast() {
        showToast(R.string.str_error_general_tryagainlater);
    }

    /**
     * Builds a non-cancelable spinner dialog with the given message; callers show and dismiss it
     * around their requests.
     */
    private static ProgressDialog createProgressDialog(Context context, CharSequence message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        return progressDialog;
    }

}
