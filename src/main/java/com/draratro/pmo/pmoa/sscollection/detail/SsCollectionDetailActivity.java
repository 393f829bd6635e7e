/*
 * Runs one shared collection's detail screen: a header with a slideshow and collection info, a
 * list of items with a loading footer, and an overlay action bar whose title fades as the header
 * scrolls. onCreate reads the collection id and launch source from the intent and builds the
 * views; onResume first handles any stored activity result, then either fetches the collection or,
 * when it is already cached, calls startToCheckForUpdate, which sets the title and menu, redraws
 * header and list, and starts the update detector. Server replies come back through listener
 * callbacks that share mSsCollection, mIsSelectMode, mIsHeaderVisible and mNewRecentItemList, and
 * an error status goes through showResponseErrorToastIfNeeded. A collection that no longer exists
 * ends the screen through a dialog. onPause stops the detector and slideshow, and onDestroy
 * dismisses open dialogs and releases the adapter.
 */
package com.draratro.pmo.pmoa.sscollection.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.exception.ConnectFailedException;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.exception.ItemNotSelectedException;
import com.draratro.pmo.pmoa.application.exception.LimitReachedException;
import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.common.AddPhotoDialog;
import com.draratro.pmo.pmoa.common.CollectionNotFoundDialog;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentOwnerDto;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.contentviewer.ContentViewerActivity;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.SsSiteCatalystHelper;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventCollectionCreatedDialog;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventCollectionCreatedImage;
import com.draratro.pmo.pmoa.sscollection.model.SelectiveShare;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsList;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsVerifier;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutNotification;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettingsObserver;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutUploadDialog;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SpinnerDialogUtil;
import com.draratro.pmo.pmoa.util.UpdateNotficationUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * The activity passes itself as the callback wherever this file registers one: to the header, to
 * the adapter (three listener slots), to the collection model, to list operations in
 * SsActionHelper and to the update detector. Every reply therefore lands in one of the methods
 * below.
 */
public class SsCollectionDetailActivity extends ActionBarActivity
        implements SsCollectionDetailHeaderView.OnClickListener,
                   PmoSsConnect.SsAddItemsListener,
                   SsCollectionDetailAdapter.SelectedItemCountListener,
                   SsList.SsCollectionInfoListener,
                   SsList.DeleteSsCollectionListener,
                   SsList.LeaveSsCollectionListener,
                   PmoImageUtil.DataSetChangeListener,
                   SsCollectionDetailAdapter.ItemClickListener,
                   SsCollection.RemoveItemListener,
                   SsCollection.ItemListListener,
                   SsUpdateDetector.SsUpdateCheckListener,
                   SsShortcutSettingsObserver,
                   AbsListView.OnScrollListener {
    private static final String TAG = "SsCollectionDetailActivity";

    /**
     * Request codes for child screens, matched in onResume against the stored result's
     * mRequestCode. The values must stay distinct, or one result would be handled by the wrong
     * branch.
     */
    private static final int INTENT_REQUEST_SELECT_ITEMS_FROM_OTHER = 1;
    private static final int INTENT_REQUEST_SELECT_ITEMS_FROM_GALLERY = 2;
    private static final int INTENT_REQUEST_CONTENT_VIEWER = 3;
    private static final int INTENT_REQUEST_TAKE_PICTURE = 4;

    /**
     * Built on first use by createPmoWebConnect and then shared with the header, the adapter, the
     * model calls and the SsActionHelper calls, so every request from this screen uses one
     * connection.
     */
    private PmoSsConnect mPmoSsConnect;

    private SsCollectionDetailHeaderView mHeaderView;
    private SsCollectionDetailListView mListView;
    private SsCollectionDetailAdapter mListAdapter;
    /**
     * Spinner shown while a removal request runs. onItemRemoved dismisses it and nulls it, so a
     * second reply cannot dismiss it twice.
     */
    private ProgressDialog mRemovingItemsDialog;
    private AddPhotoDialog mAddPhotoDialog;
    /**
     * Bar shown at the top of the list when an update arrives while the header is scrolled away.
     * It stays hidden otherwise, and tapping it applies the pending items.
     */
    private View mUpdateNotification;
    private ProgressBar mFooterProgress;
    private EventCollectionCreatedDialog mEventCollectionDialog;
    private SsShortcutUploadDialog mShortcutDialog;
    private CollectionNotFoundDialog mCollectionNotFoundDialog;

    /**
     * Started by startUpdateDetector and stopped in onPause. It reports back through
     * onUpdateChecked, onUpdateFound and onCollectionNotFound.
     */
    private SsUpdateDetector mUpdateDetector;

    /**
     * Shared cache of collections. The one-argument getSsCollection can leave mSsCollection null,
     * and onResume treats that as a sign that the collection must be fetched first.
     */
    private SelectiveShare mSelectiveShare = SelectiveShare.getInstance();
    private SsCollection mSsCollection;
    /**
     * True while the user is picking items. Only beginSelectMode and finishSelectMode change it,
     * and it decides the action bar title, background, menu and title alpha.
     */
    private boolean mIsSelectMode = false;
    private String mSsCollectionId;
    /**
     * Kept by onScroll: true while list position 0, the header, is the first visible row.
     * onUpdateFound uses it to choose between refreshing the list at once and showing the
     * notification bar.
     */
    private boolean mIsHeaderVisible = true;
    /**
     * Recent items from the last onUpdateFound that are not yet in the model. refreshItemList
     * applies them and clears the field, so each batch is applied once.
     */
    private List<LibraryItem> mNewRecentItemList;

    /**
     * One-shot flags set from the launch source in onCreate. Each is cleared right after its
     * dialog or coachmark is shown, so it appears only once per activity instance.
     */
    private boolean mNeedShowPhotoAlbumCreatedDlg = false;
    private boolean mNeedShowHowToInviteCoachmark = false;
    private boolean mNeedShowUploadShortcutDialog = false;
    /**
     * Set once the collection has changed, been deleted or been left. finishActivityWithResultCode
     * then adds the updated flag to the result intent.
     */
    private boolean mIsCollectionUpdated = false;

    public SsCollectionDetailActivity() {
        super(null);
    }

    /**
     * Creates the PmoSsConnect once and returns the same instance on every later call, so the
     * field and the base class share one object.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        if (mPmoSsConnect == null) {
            mPmoSsConnect = new PmoSsConnect(activity);
        }
        return mPmoSsConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and the screen finishes with RESULT_CANCELED. A
        // missing collection id therefore closes the screen instead of leaving it half built.
        try {
            setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
            setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ss_collection_detail_activity);
            Resources res = getResources();

            Intent intent = getIntent();
            if (intent != null) {
                mSsCollectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");

                int launchFrom = intent.getIntExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_FROM", 0);
                // The launch source decides which one-time prompts appear. Value 1 sets the
                // created-dialog and invite-coachmark flags, requests an avatar image and marks
                // the tutorial as shown. Value 2 sets the upload-shortcut flag and sends a
                // shortcut-tap event. A missing extra reads as 0 and changes nothing.
                switch (launchFrom) {
                case 1:
                    mNeedShowPhotoAlbumCreatedDlg = true;
                    mNeedShowHowToInviteCoachmark = true;
                    EventCollectionCreatedImage.requestAvatarImage(this, mPmoSsConnect);
                    AppSettingStore.getInstance(this).setSsTutorialDisplayed();
                    break;
                case 2:
                    mNeedShowUploadShortcutDialog = true;
                    SsSiteCatalystHelper.sendSsShortcutTapped();
                    break;
                default:
                    break;
                }
            }
            // An empty or missing id throws here, and the catch below turns that into a cancelled
            // finish.
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("INTENT_KEY_SS_COLLECTION_ID == empty");
            }

            // The list itself is not clickable; item taps arrive through the adapter's
            // ItemClickListener. Scroll events drive the title alpha and mIsHeaderVisible.
            mListView = (SsCollectionDetailListView)findViewById(R.id.ss_detail);
            mListView.setDivider(null);
            mListView.setClickable(false);
            mListView.setOnScrollListener(this);

            // The header is added as a list header, so it takes position 0. This is why onScroll
            // treats firstVisibleItem >= 1 as the header being off screen.
            mHeaderView = new SsCollectionDetailHeaderView(this);
            mHeaderView.bindView(mPmoSsConnect, this, this);
            mHeaderView.setActionBar(mActionBar);
            mListView.addHeaderView(mHeaderView);

            LayoutInflater inflater = getLayoutInflater();
            // The footer's progress bar is shown whenever an item load starts and hidden in
            // onItemListFetched.
            View footerView = inflater.inflate(R.layout.ss_collection_detail_footer, mListView, false);
            mFooterProgress = (ProgressBar)footerView.findViewById(R.id.collection_loading_progress);
            mListView.addFooterView(footerView);

            mListAdapter = new SsCollectionDetailAdapter(this, mPmoSsConnect, mSelectiveShare,
                    mSsCollectionId, mDisplayMetrics, this, this, this);
            mListView.setAdapter(mListAdapter);

            // Each measure pass hands the list's measure specs to the adapter, so cell sizes
            // follow the current width, including after rotation.
            mListView.setOnMesureListener(new SsCollectionDetailListView.OnMeasureListener () {
                @Override
                public void measure(int widthMeasureSpec, int heightMeasureSpec) {
                    if (mListAdapter != null) {
                        mListAdapter.setViewSize(mDisplayMetrics, widthMeasureSpec, heightMeasureSpec);
                    }
                }
            });

            // The title starts empty; startToCheckForUpdate sets the real title once the
            // collection is known.
            mActionBar.setMainTitleAndIcon(
                    "",
                    res.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

            // Cached copy, possibly null. onResume fetches the collection when this is null.
            mSsCollection = mSelectiveShare.getSsCollection(mSsCollectionId);

            // 通知バー
            mUpdateNotification = UpdateNotficationUtil.addNotificationView(this);
            // Hidden until showUpdateNotification makes it visible. A tap applies the pending
            // recent items through refreshItemList.
            mUpdateNotification.setVisibility(View.GONE);
            mUpdateNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshItemList();
                }
            });

            // Created here but only started from startToCheckForUpdate and later refresh paths,
            // once mSsCollection exists.
            mUpdateDetector = new SsUpdateDetector();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finishActivityWithResultCode(RESULT_CANCELED);
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The stored result is taken and cleared before it is handled, so a later resume
            // cannot handle the same result again.
            ActivityResultDto result = mActivityResult;
            mActivityResult = null;
            if (result != null) {
                switch (result.mRequestCode) {
                // Items picked in another screen are added through the connection, and the reply
                // comes back in onSsItemsAdded.
                case INTENT_REQUEST_SELECT_ITEMS_FROM_OTHER:
                    if ((result.mResultCode == RESULT_OK) && (result.mIntent != null)) {
                        SsActionHelper.addItemsToSsCollection(this, result.mIntent,
                                mSsCollectionId, mPmoSsConnect, this);
                    }
                    break;
                case INTENT_REQUEST_SELECT_ITEMS_FROM_GALLERY:
                    if ((result.mResultCode == RESULT_OK) && (result.mIntent != null)) {
                        SsActionHelper.addFilesToSsCollection(this, result.mIntent,
                                mSsCollectionId);
                    }
                    break;
                // The content viewer passes ids of removed items through the application object
                // rather than the intent. The holder is cleared at once so old ids are not applied
                // a second time.
                case INTENT_REQUEST_CONTENT_VIEWER:
                    if (result.mResultCode == RESULT_OK) {
                        ArrayList<String> removedItemIdList =
                            PmoApplication.getPmoApplication().getItemIdList();
                        PmoApplication.getPmoApplication().setItemIdList(null);

                        if (removedItemIdList != null && !removedItemIdList.isEmpty()) {
                            setRemovedItemIdList(removedItemIdList);
                        }
                    }
                    break;
                // Only a successful capture that carries an intent is added as a photo.
                case INTENT_REQUEST_TAKE_PICTURE:
                    if (result.mResultCode == RESULT_OK && result.mIntent != null) {
                        SsActionHelper.addPhotoToSsCollection (this, result.mIntent,
                            mSsCollectionId);
                    }
                    break;
                default:
                    PmoLog.e(TAG, "unknown request code: " + result.mRequestCode);
                    break;
                }
            }

            // Checked again because onCreate may have failed before the id was read. The catch
            // then shows a toast and finishes.
            if (TextUtils.isEmpty(mSsCollectionId)) {
                throw new IllegalStateException("mSsCollectionId == empty");
            }

            // Without a cached collection it is fetched first, and onSsCollectionFound continues
            // with startToCheckForUpdate. With one, the screen is brought up to date right away.
            if (mSsCollection == null) {
                findSsColleciton(mSsCollectionId);
            } else {
                startToCheckForUpdate();
            }

            mHeaderView.resumeSlideShow();

            // These prompts run on the first resume after launch only, because their flags are
            // cleared once they are shown.
            if (mNeedShowHowToInviteCoachmark) {
                mHeaderView.showInviteCoachmark();
                mNeedShowHowToInviteCoachmark = false;
            }
            if (mNeedShowPhotoAlbumCreatedDlg) {
                mEventCollectionDialog = new EventCollectionCreatedDialog();
                mEventCollectionDialog.show(this, mPmoSsConnect);
                mNeedShowPhotoAlbumCreatedDlg = false;
            }

            // Registered on each resume and removed in onPause, so update() is only called while
            // the screen is in the foreground.
            SsShortcutSettings.addObserver(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finish();
            return;
        }
    }

    /**
     * Checks the connection first; that check may throw, which reaches onResume's catch. The fetch
     * runs asynchronously and its status is handed to onSsCollectionFound.
     */
    private void findSsColleciton(String collectionId) throws IllegalStateException {
        PmoSsVerifier.verifyPmoSsConnect(mPmoSsConnect);
        mSelectiveShare.getSsCollection(this, collectionId,
                mPmoSsConnect, new SsList.SsCollectionInfoListener() {
            @Override
            public void onSsCollectionInfoFetched(ResponseStatus status) {
                onSsCollectionFound(status);
            }
        });
    }

    /**
     * Has three outcomes. NOT_FOUND shows the not-found dialog. Any other error shows a toast
     * through the helper and stops. SUCCEEDED re-reads the now-cached collection and continues.
     * NOT_FOUND is tested first, so the helper's own NOT_FOUND branch is not reached from here.
     */
    private void onSsCollectionFound(ResponseStatus status) {
        if (status == ResponseStatus.NOT_FOUND) {
            PmoLog.e(TAG, "collection : " + mSsCollectionId);
            showCollectionNotFoundAndFinish();
        } else if (showResponseErrorToastIfNeeded(status)) {
            PmoLog.e(TAG, "status: " + status);
            return;
        } else {
            try {
                mSsCollection = mSelectiveShare.getSsCollection(mSsCollectionId);
                startToCheckForUpdate();
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                return;
            }
        }
    }

    /**
     * Requires mSsCollection to be set. Steps run in order: the pending shortcut dialog, title and
     * background, menu, page-name report, header, list, and finally the update detector. A
     * collection type other than 1 or 2 makes updateOptionsMenu throw, which the caller's catch
     * logs.
     */
    private void startToCheckForUpdate() throws IllegalStateException {
        if (mSsCollection == null) {
            throw new IllegalStateException("mSsCollection == null");
        }

        if (mNeedShowUploadShortcutDialog) {
            mShortcutDialog = new SsShortcutUploadDialog();
            mShortcutDialog.show(this, mSsCollection);
            mNeedShowUploadShortcutDialog = false;
        }

        // In select mode the title shows the current count. With 3 selected items, formatIntString
        // turns 3 into a locale string that is placed into str_format_selected; with no map the
        // count is 0.
        if (mIsSelectMode) {
            int selectedCount = 0;
            HashMap<String, InlineItem> selectedItems = mListAdapter.getSelectedItems();
            if (selectedItems != null) {
                selectedCount = selectedItems.size();
            }
            String strSelectedCount = LocaleUtil.formatIntString(this, selectedCount);
            mActionBar.setMainTitle(
                    getString(R.string.str_format_selected, strSelectedCount));
            mActionBar.setBackgroundSelectMode();
        } else {
            mActionBar.setMainTitle(mSsCollection.getTitle());
        }

        // The menu depends on the collection type: type 1 uses the host menu and type 2 the guest
        // menu.
        int collectionType = mSsCollection.getCollectionType();
        updateOptionsMenu(mIsSelectMode, collectionType);
        SsActionHelper.sendPageName(mIsSelectMode, mSsCollection);

        mHeaderView.updateView(mSsCollection);
        mHeaderView.showCoachmarksIfEmpty(mSsCollection);

        // The list is redrawn from the model before the detector starts, so the detector's
        // baseline matches what is on screen.
        updateItemList();

        startUpdateDetector();
    }

    // UpdateDetectorの更新チェック
    @Override
    public void onUpdateChecked(boolean isUpdatedInOneHour, SsCollectionItem collection) {
        // Applies refreshed collection metadata only; items and participants are left as they are.
        // isUpdatedInOneHour is passed on to the header's display.
        try {
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }
            mSsCollection.setCollection(collection);
            mHeaderView.updateView(mSsCollection, isUpdatedInOneHour);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    @Override
    public void onUpdateFound(SsCollectionItem collection, List<SsParticipantItem> participantList, List<LibraryItem> recentItemList) {
        // Updates metadata and participants at once and keeps the recent items aside. With the
        // header on screen they are applied immediately; otherwise the notification bar appears
        // and the items wait until it is tapped or the user scrolls back to the top.
        try {
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }

            // Marks the collection as changed, so the caller is told when this screen finishes.
            mIsCollectionUpdated = true;
            mSsCollection.setCollection(collection);
            mSsCollection.setParticipantList(mPmoSsConnect, participantList);
            mHeaderView.updateView(mSsCollection, true);

            mNewRecentItemList = recentItemList;

            if (mIsHeaderVisible) {
                refreshItemList();
            } else {
                showUpdateNotification();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    @Override
    public void onCollectionNotFound() {
        showCollectionNotFoundAndFinish();
    }

    /**
     * Turns off an enabled shortcut for this collection, drops the collection from the cache, and
     * shows one reused dialog. Its button finishes with RESULT_OK, so the caller can refresh its
     * list.
     */
    private void showCollectionNotFoundAndFinish() {
        SsShortcutSettings settings = SsShortcutSettings.getInstance(this);
        if (settings.isShortcutEnabled(mSsCollectionId)) {
            SsSiteCatalystHelper.sendSsShortcutDisabledAutomatically(this);
            SsShortcutNotification.clearAndStartDetectionIfNeeded(this, mSsCollectionId);
        }

        mSelectiveShare.removeNotFoundSsCollection(mSsCollectionId);

        if (mCollectionNotFoundDialog == null) {
            mCollectionNotFoundDialog = new CollectionNotFoundDialog();
        }
        mCollectionNotFoundDialog.show(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivityWithResultCode(RESULT_OK);
            }
        });
    }

    /**
     * A result intent is always set; the updated extra is added only when mIsCollectionUpdated is
     * true.
     */
    private void finishActivityWithResultCode(int resultCode) {
        Intent it = new Intent();
        if (mIsCollectionUpdated) {
            it.putExtra("com.draratro.pmo.pmoa.sscollection.list.INTENT_KEY_IS_UPDATED_SS_COLLECTION", true);
        }
        setResult(resultCode, it);
        finish();
    }

    @Override
    public void update() {
        // Called as a shortcut-settings observer between onResume and onPause. It only redraws the
        // header from the current model, and it is skipped if setup never created the header.
        if (mHeaderView == null) {
            PmoLog.e(TAG, "mHeaderView == null");
            return;
        }
        mHeaderView.updateView(mSsCollection);
    }

    private void showUpdateNotification() {
        // NotReadyException is used to leave early without logging; any other failure is logged.
        try {
            if (mUpdateNotification == null) {
                throw new IllegalStateException("mUpdateNotification == null");
            }
            if (mIsHeaderVisible) {
                // ヘッダーが表示されている場合は何もする必要は無い。
                throw new NotReadyException();
            }

            // リストビューのトップに通知バーを表示する。
            mUpdateNotification.setVisibility(View.VISIBLE);
            // The top margin equals the action bar height, so the bar sits just below the overlay
            // action bar instead of behind it.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mUpdateNotification.getLayoutParams();
            params.topMargin = mActionBar.getHeight();
        } catch (NotReadyException e) {
            // 何もしない
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onItemUploadedToSsCollection(String itemId, String ssCollectionId) {
        // Only an upload to this screen's collection restarts the detector, so the new item gets
        // picked up; uploads to other collections are ignored.
        super.onItemUploadedToSsCollection(itemId, ssCollectionId);

        try {
            if (TextUtils.isEmpty(ssCollectionId)) {
                throw new IllegalStateException("collectionId == empty");
            }
            if (ssCollectionId.equals(mSsCollectionId)) {
                startUpdateDetector();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void setRemovedItemIdList(ArrayList<String> removedItemIdList) {
        // Applies removals reported by the content viewer to the model, redraws the list, and
        // restarts the detector with the reduced pending list.
        try {
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }
            mSsCollection.removeItems(removedItemIdList);

            if (mListAdapter == null) {
                throw new IllegalStateException("mSsDetailAdapter == null");
            }

            updateItemList();

            startUpdateDetector();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change the action bar state is applied again: the select-mode
        // title and background, or the translucent background. The menu is rebuilt only once the
        // collection is known.
        try {
            if (mIsSelectMode) {
                int selectedCount = 0;
                HashMap<String, InlineItem> selectedItems = mListAdapter.getSelectedItems();
                if (selectedItems != null) {
                    selectedCount = selectedItems.size();
                }

                String strSelectedCount = LocaleUtil.formatIntString(this, selectedCount);
                mActionBar.setMainTitle(
                        getString(R.string.str_format_selected, strSelectedCount));
                mActionBar.setBackgroundSelectMode();
            } else {
                mActionBar.setBackgroundTranslucent();
            }

            if (mSsCollection != null) {
                int collectionType = mSsCollection.getCollectionType();
                updateOptionsMenu(mIsSelectMode, collectionType);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onPause() {
        // Stops polling and the slideshow while the screen is in the background; onResume starts
        // both again.
        try {
            super.onPause();

            if (mUpdateDetector != null) {
                mUpdateDetector.stop();
            }
            if (mHeaderView != null) {
                mHeaderView.pauseSlideShow();
            }

            SsShortcutSettings.removeObserver(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // Each dialog is dismissed only if it was ever created. The header's slideshow and
            // coachmarks are torn down, and the adapter releases what it holds.
            if (mCollectionNotFoundDialog != null) {
                mCollectionNotFoundDialog.dismiss();
            }
            if (mShortcutDialog != null) {
                mShortcutDialog.dismiss();
            }
            if (mEventCollectionDialog != null) {
                mEventCollectionDialog.dismiss();
            }
            if (mAddPhotoDialog != null) {
                mAddPhotoDialog.dismiss();
            }
            if (mHeaderView != null) {
                mHeaderView.destroySlideShow();
                mHeaderView.dismissCoachmarks();
            }
            if (mListAdapter != null) {
                mListAdapter.release();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until the collection is loaded no menu is inflated here; startToCheckForUpdate and
        // onConfigurationChanged later set it through updateOptionsMenu.
        if (mSsCollection != null) {
            if (mSsCollection.isHostCollection()) {
                getMenuInflater().inflate(R.menu.ss_collection_detail_host, menu);
            } else {
                getMenuInflater().inflate(R.menu.ss_collection_detail_guest, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        switch (item.getItemId()) {
        // The action bar icon works like the back key: in select mode it only leaves select mode.
        case R.id.actionbar_main_icon:
            if (mIsSelectMode) {
                finishSelectMode();
            } else {
                onBackKey();
            }
            break;
        case R.id.menu_add_items_to_sscollection:
            SiteCatalystHelper.sendEvent("AddItemToSsCollection",
                                         "AddItemToSsCollection",
                                         "Start");
            // The returned dialog is kept so onDestroy can dismiss it if it is still open.
            mAddPhotoDialog =
                SsActionHelper.addItemsFromOtherToSsCollection(
                        this, mSsCollection, INTENT_REQUEST_SELECT_ITEMS_FROM_OTHER);
            break;
        case R.id.menu_select_items_in_sscollection:
            beginSelectMode();
            break;
        case R.id.menu_remove_items_from_sscollection:
            removeSelectedItems();
            break;
        case R.id.menu_view_ss_help_page:
            SsActionHelper.openSsHelpPage(this);
            break;
        case R.id.menu_account_settings:
            SsActionHelper.showSettings(this);
            break;
        case R.id.menu_refresh:
            refreshItemList();
            break;
        case R.id.menu_show_sscollection_info:
            SsActionHelper.showSsCollectionInfo(this, mSsCollectionId);
            break;
        case R.id.menu_invite_guests:
            SsActionHelper.inviteGuests(this, mSsCollectionId);
            break;
        case R.id.menu_delete_sscollection:
            SsActionHelper.deleteSsCollection(this, mSsCollectionId,
                mSelectiveShare, mPmoSsConnect, this);
            break;
        case R.id.menu_leave_sscollection:
            SsActionHelper.leaveSsCollection(this, mSsCollectionId,
                mSelectiveShare, mPmoSsConnect, this);
            break;
        default:
            isConsumed = super.onOptionsItemSelected(item);
            break;
        }
        return isConsumed;
    }

    private void beginSelectMode() {
        // Guards against a missing model or adapter and against entering select mode twice. It
        // then shows "0 selected" with a done icon at full alpha, whatever the scroll position.
        try {
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }
            if (mListAdapter == null) {
                throw new IllegalStateException("mSsDetailAdapter == null");
            }
            if (mIsSelectMode) {
                throw new IllegalStateException("mIsSelectMode == true");
            }
            mIsSelectMode = true;

            Resources resources = getResources();
            String strSelectedCount = LocaleUtil.formatIntString(this, 0);
            mActionBar.setMainTitleAndIcon(
                    resources.getString(R.string.str_format_selected, strSelectedCount),
                    resources.getDrawable(R.drawable.img_action_done),
                    ActionBar.IconAction.ICON_ACTION_SELECT);

            mActionBar.setBackgroundSelectMode();
            mActionBar.setMainTitleAlpha(255);

            int collectionType = mSsCollection.getCollectionType();
            updateOptionsMenu(mIsSelectMode, collectionType);
            SsActionHelper.sendPageName(mIsSelectMode, mSsCollection);

            mHeaderView.setSelectMode(mIsSelectMode);
            mListAdapter.setSelectMode(mIsSelectMode);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    /**
     * Select mode always uses the select menu, whatever the type. Otherwise type 1 gets the host
     * menu, 2 the guest menu, and any other value throws.
     */
    private void updateOptionsMenu(boolean isSelectMode, int collectionType) throws IllegalStateException {
        if (isSelectMode) {
            replaceOptionsMenu(R.menu.ss_collection_detail_select);
        } else {
            switch (collectionType) {
            case 1:
                replaceOptionsMenu(R.menu.ss_collection_detail_host);
                break;
            case 2:
                replaceOptionsMenu(R.menu.ss_collection_detail_guest);
                break;
            default:
                throw new IllegalStateException("invalid colleciton type: " + collectionType);
            }
        }
    }

    @Override
    public void onSelectedItemCountChanged(int count) {
        // Valid only in select mode; outside it the call is logged and ignored. The count is
        // formatted for the locale before it goes into the title.
        try {
            if (!mIsSelectMode) {
                throw new IllegalStateException("mIsSelectMode == false");
            }
            if (mActionBar == null) {
                throw new IllegalStateException("mActionBar == null");
            }
            String strSelectedCount = LocaleUtil.formatIntString(this, count);
            mActionBar.setMainTitle(
                    getString(R.string.str_format_selected, strSelectedCount));
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press in select mode only leaves select mode; a second one finishes with
        // RESULT_CANCELED. Other keys go to the base class.
        boolean isConsumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsSelectMode) {
                finishSelectMode();
            } else {
                onBackKey();
            }
        } else {
            isConsumed = super.onKeyDown(keyCode, event);
        }
        return isConsumed;
    }

    private void onBackKey() {
        finishActivityWithResultCode(RESULT_CANCELED);
    }

    private void finishSelectMode() {
        // Reverses beginSelectMode. It also recomputes the title alpha from the header's scroll
        // offset, because select mode had forced it to 255.
        try {
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }
            if (mListAdapter == null) {
                throw new IllegalStateException("mSsDetailAdapter == null");
            }
            if (!mIsSelectMode) {
                throw new IllegalStateException("mIsSelectMode == false");
            }

            mIsSelectMode = false;

            Resources resources = getResources();
            mActionBar.setMainTitleAndIcon(
                    mSsCollection.getTitle(),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

            mActionBar.setBackgroundTranslucent();

            if (mListView != null && mIsHeaderVisible && mHeaderView != null) {
                View firstVisibleItem = mListView.getChildAt(0);
                int size = 0;
                if (firstVisibleItem != null) {
                    size = firstVisibleItem.getHeight();
                }

                // The alpha is recomputed only when the first row has a height. For example, if
                // the header returns an under-text alpha of 0.25, the title gets (int)(255 * 0.75)
                // = 191.
                if (size > 0) {
                    int top = firstVisibleItem.getTop();
                    float underTextAlpha = mHeaderView.onScrollChanged(top, mBaseLayout.getHeight(), mActionBar.getHeight());
                    mActionBar.setMainTitleAlpha((int)(255 * (1.0f - underTextAlpha)));
                }
            }

            int collectionType = mSsCollection.getCollectionType();
            updateOptionsMenu(mIsSelectMode, collectionType);
            SsActionHelper.sendPageName(mIsSelectMode, mSsCollection);

            mHeaderView.setSelectMode(mIsSelectMode);
            mListAdapter.setSelectMode(mIsSelectMode);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    private void removeSelectedItems() {
        // Copies the selected ids, skipping empty keys. No selection at all and only-empty ids
        // give different toasts. The confirm dialog cannot be dismissed by touching outside or
        // pressing back, so the user must pick Remove or Cancel.
        try {
            if (mListAdapter == null) {
                throw new IllegalStateException("mSsDetailAdapter == null");
            }

            HashMap<String, InlineItem> selectedItems = mListAdapter.getSelectedItems();
            if (selectedItems == null || selectedItems.isEmpty()) {
                throw new ItemNotSelectedException();
            }

            final ArrayList<String> itemIdList = new ArrayList<String>(selectedItems.size());

            for (String itemId : selectedItems.keySet()) {
                if (TextUtils.isEmpty(itemId)) {
                    PmoLog.e(TAG, "itemId == empty");
                } else {
                    itemIdList.add(itemId);
                }
            }
            if (itemIdList.isEmpty()) {
                throw new ItemNotFoundException();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setTitle(R.string.str_notetitle_general_removemediafiles)
               .setMessage(getString(R.string.str_note_ss_removemediafiles))
               .setPositiveButton(R.string.str_btn_remove,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton) {
                               removeItems(itemIdList);
                           }
                       })
               .setNegativeButton(R.string.str_btn_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        } catch (ItemNotSelectedException e) {
            showToast(R.string.str_error_general_noselection);
        } catch (ItemNotFoundException e) {
            showToast(R.string.str_error_general_itemnotfound);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void removeItems(final ArrayList<String> itemIdList) {
        // The request is sent before the spinner appears. If removeItemsById throws, no spinner is
        // shown and the reply listener is never called.
        try {
            mSsCollection.removeItemsById(itemIdList, mPmoSsConnect, this);
            mRemovingItemsDialog = SpinnerDialogUtil.show(
                    this, R.string.str_status_removing);
        } catch (ItemNotFoundException e) {
            showToast(R.string.str_error_general_itemnotfound);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public void onItemRemoved(ResponseStatus status) {
        // Select mode always ends when a removal reply arrives, even on failure. Only on success
        // are the list redrawn and the detector restarted.
        if (mRemovingItemsDialog != null) {
            mRemovingItemsDialog.dismiss();
            mRemovingItemsDialog = null;
        }

        finishSelectMode();
        if (showResponseErrorToastIfNeeded(status) == false) {
            updateItemList();
            startUpdateDetector();
        }
    }

    private boolean showResponseErrorToastIfNeeded(ResponseStatus status) {
        // Returns true for every status except SUCCEEDED. CONNECTION_ERROR and other failures show
        // a toast, and NOT_FOUND starts the not-found dialog that finishes the screen.
        boolean isErrorFound = true;
        switch (status) {
        case SUCCEEDED:
            isErrorFound = false;
            break;
        case CONNECTION_ERROR:
            showToast(R.string.str_error_general_nonetwork);
            break;
        case NOT_FOUND:
            showCollectionNotFoundAndFinish();
            break;
        default:
            showToast(R.string.str_error_general_tryagainlater);
            break;
        }
        return isErrorFound;
    }

    // SsCollectionDetailHeaderViewのリスナーメソッドをオーバーライド
    @Override
    public void onSlideImageClicked(String itemId) {
        // A tap on a slideshow image opens the viewer the same way as a tap on a list item.
        onItemClicked(itemId);
    }

    @Override
    public void onAddFromLocalBtnClicked() {
        SsActionHelper.selectFilesFromGallery(this, INTENT_REQUEST_SELECT_ITEMS_FROM_GALLERY);
    }

    @Override
    public void onAddFromCameraBtnClicked() {
        // The camera button only shows a prompt toast and does not start a capture itself.
        String message = getResources().getString(R.string.str_prompt_to_launch_camera_app);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTitleClicked() {
        // Title, avatar list and description all open the same collection info screen.
        SsActionHelper.showSsCollectionInfo(this, mSsCollectionId);
    }

    @Override
    public void onAvatarListClicked() {
        SsActionHelper.showSsCollectionInfo(this, mSsCollectionId);
    }

    @Override
    public void onDescriptionClicked() {
        SsActionHelper.showSsCollectionInfo(this, mSsCollectionId);
    }

    // ファイル選択画面から戻ってきたときに呼ばれる
    @Override
    public void onSsItemsAdded(ResponseStatus status, String collectionId,
            List<String> succeededIdList) {
        // Each status is turned into an exception so each case gets its own handling: the limit
        // shows a blocking dialog, NOT_FOUND closes the screen, a connection error shows a network
        // toast, and any other status shows a generic toast. Only SUCCEEDED reloads the list.
        try {
            switch (status) {
            case SUCCEEDED:
                refreshItemList();
                break;
            case CONNECTION_ERROR:
                throw new ConnectFailedException();
            case NOT_FOUND:
                throw new NotFoundException();
            case LIMIT_REACHED:
                throw new LimitReachedException();
            default:
                throw new IllegalStateException("status: " + status);
            }
        } catch (LimitReachedException e) {
            PmoLog.e(TAG, e);
            showAddLimitErrorDialog();
        } catch (NotFoundException e) {
            PmoLog.e(TAG, e);
            showCollectionNotFoundAndFinish();
        } catch (ConnectFailedException e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_nonetwork);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void showAddLimitErrorDialog() {
        // A blocking OK dialog; it cannot be dismissed by touching outside or pressing back.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.str_status_failedtoadd)
            .setMessage(getString(R.string.str_error_ss_mediafileslimit))
            .setPositiveButton(R.string.str_btn_ok, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onSsCollectionDeleted(ResponseStatus status) {
        // After a successful delete the screen marks the collection as updated and closes with
        // RESULT_OK; on error it stays open behind the toast.
        if (showResponseErrorToastIfNeeded(status) == false) {
            mIsCollectionUpdated = true;
            finishActivityWithResultCode(RESULT_OK);
        }
    }

    @Override
    public void onSsCollectionLeft(ResponseStatus status) {
        // Handles a leave reply the same way as a delete reply.
        if (showResponseErrorToastIfNeeded(status) == false) {
            mIsCollectionUpdated = true;
            finishActivityWithResultCode(RESULT_OK);
        }
    }

    private void refreshItemList() {
        // Has two paths. If a detected update is pending, it is applied to the model, the bar is
        // hidden and the list is redrawn without a request. Otherwise the adapter reloads from the
        // server, the footer spinner shows, the header refreshes, and the detector restarts.
        if (mNewRecentItemList != null && mSsCollection != null) {
            mSsCollection.setItemList(mNewRecentItemList);
            mNewRecentItemList = null;
            mUpdateNotification.setVisibility(View.GONE);
            updateItemList();
        } else {
            if (mListAdapter != null) {
                mListAdapter.refreshItemList(this);
                mFooterProgress.setVisibility(View.VISIBLE);
            }
            if (mHeaderView != null) {
                mHeaderView.refreshView(mSsCollection);
            }
            startUpdateDetector();
        }
    }

    private void updateItemList() {
        // Redraws from the model through the adapter and shows the footer spinner until
        // onItemListFetched hides it. The header is then updated to match.
        PmoLog.v(TAG);
        try {
            if (mListAdapter == null) {
                throw new IllegalStateException("mSsDetailAdapter == null");
            }

            mListAdapter.updateItemList(this);
            mFooterProgress.setVisibility(View.VISIBLE);

            if (mHeaderView == null) {
                throw new IllegalStateException("mSsDetailHeaderView == null");
            }
            mHeaderView.updateView(mSsCollection);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    private void startUpdateDetector() {
        // The detector is given the last known modified date and the pending item ids as its
        // baseline. A null collection fails inside the try and is only logged.
        try {
            if (mUpdateDetector == null) {
                throw new IllegalStateException("mUpdateDetector == null");
            }
            mUpdateDetector.start(getRequestManager(), mSsCollectionId,
                    mSsCollection.getModifiedDate(), mSsCollection.getPendingItemIdList(), this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    @Override
    public void onItemListUpdated() {
        // Called when the model's list changes locally; it re-lays the items out without hiding
        // the footer.
        try {
            if (mListAdapter == null) {
                throw new IllegalStateException("mSsDetailAdapter == null");
            }
            mListAdapter.updateItemLayout();

            if (mHeaderView == null) {
                throw new IllegalStateException("mSsDetailHeaderView == null");
            }
            mHeaderView.updateView(mSsCollection);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    @Override
    public void onItemListFetched(ResponseStatus status) {
        try {
            // The footer is hidden on every reply, even an error one, so the spinner never stays
            // visible.
            mFooterProgress.setVisibility(View.GONE);
            if (showResponseErrorToastIfNeeded(status)) {
                throw new IllegalStateException("status: " + status);
            }
            if (mListAdapter == null) {
                throw new IllegalStateException("mSsDetailAdapter == null");
            }
            mListAdapter.updateItemLayout();

            if (mHeaderView == null) {
                throw new IllegalStateException("mSsDetailHeaderView == null");
            }
            mHeaderView.updateView(mSsCollection);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            return;
        }
    }

    @Override
    public void onItemClicked(String selectedItemId) {
        // Builds the viewer's data from the model and opens ContentViewerActivity for a result.
        // The item list and participants must both be loaded, or a generic toast is shown.
        try {
            if (TextUtils.isEmpty(selectedItemId)) {
                throw new IllegalStateException("itemId == empty");
            }
            if (mSsCollection == null) {
                throw new IllegalStateException("mSsCollection == null");
            }

            final int itemInitPtr = 8;
            ArrayList<ContentDto> itemList = mSsCollection.getItemList(itemInitPtr);
            if (itemList == null || itemList.isEmpty()) {
                throw new NotReadyException("itemList == empty");
            }

            ArrayList<SsParticipant> participantList = mSsCollection.getParticipantList();
            if (participantList == null || participantList.isEmpty()) {
                throw new NotReadyException("participantList == empty");
            }

            // If the same id appears more than once, the later index is kept, because the loop
            // does not stop at the first match. Items that are null or have no id are logged and
            // skipped.
            int itemIndex = -1;
            for (int i = 0; i < itemList.size(); i++) {
                ContentDto item = itemList.get(i);
                if (item == null || TextUtils.isEmpty(item.mId)) {
                    PmoLog.e(TAG, "invalid item: " + i);
                } else {
                    if (selectedItemId.equals(item.mId)) {
                        itemIndex = i;
                    }
                }
            }
            if (itemIndex == -1) {
                throw new ItemNotFoundException();
            }

            // The value 4 is passed both here and as the intent extra below, so the viewer reads
            // the list that was just stored.
            ContentListDto contentList = new ContentListDto(
                    itemList,
                    mSsCollection.getTitle(),
                    mSsCollection.getCollectionId(),
                    4,
                    null,
                    itemIndex);

            HashMap<String, ArrayList<String>> guestIdTable = mSsCollection.getGuestIdTable();

            String userId;
            // Maps each participant's user id, and every guest id listed for that user, to an
            // owner entry for that participant. A repeated key keeps the entry put last.
            HashMap<String, ContentOwnerDto> userNameMap = new HashMap<String, ContentOwnerDto>(participantList.size());
            for (SsParticipant participant : participantList) {
                if (participant == null) {
                    PmoLog.e(TAG, "participant == null");
                    continue;
                }

                userId = participant.getUserId();
                if (TextUtils.isEmpty(userId)) {
                    PmoLog.e(TAG, "userId == empty");
                    continue;
                }
                userNameMap.put(userId, new ContentOwnerDto(participant));

                if (guestIdTable != null) {
                    ArrayList<String> guestIdList = guestIdTable.get(userId);
                    if (guestIdList != null) {
                        for (String guestId : guestIdList) {
                            userNameMap.put(guestId, new ContentOwnerDto(participant));
                        }
                    }
                }
            }

            // The list and owner map go through the application object, not the intent; the
            // viewer's removals come back the same way and are read in onResume.
            PmoApplication.getPmoApplication().setContentList(contentList);
            PmoApplication.getPmoApplication().setUserNameMap(userNameMap);
            Intent intent = new Intent(SsCollectionDetailActivity.this, ContentViewerActivity.class);
            intent.putExtra("content_list", 4);
            startActivityForResult(intent, INTENT_REQUEST_CONTENT_VIEWER);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            return;
        }
    }

    @Override
    public boolean onItemLongClicked() {
        // A long press enters select mode if needed and vibrates for 50 ms. It reports the event
        // as consumed only if no exception occurred.
        boolean isConsumed = false;
        try {
            if (!mIsSelectMode) {
                beginSelectMode();
            }
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            isConsumed = true;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return isConsumed;
    }

    @Override
    public void onSsCollectionInfoFetched(ResponseStatus status) {
        // Replies from collection-level operations: NOT_FOUND closes the screen through the
        // dialog, and other errors show a toast.
        if (status == ResponseStatus.NOT_FOUND) {
            showCollectionNotFoundAndFinish();
        } else {
            showResponseErrorToastIfNeeded(status);
        }
    }

    @Override
    public void onDataSetChanged() {
        // A change in image data makes the adapter redraw visible rows.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position 0 is the header. Once it scrolls off, the title is fully opaque; when the
        // header comes back, pending recent items are applied and the title alpha follows the
        // header's scroll offset.
        if (firstVisibleItem >= 1) {
            mIsHeaderVisible = false;
            mActionBar.setMainTitleAlpha(255);
        } else {
            if (!mIsHeaderVisible && (mNewRecentItemList != null)) {
                refreshItemList();
            }
            mIsHeaderVisible = true;

            int top = 0;
            View firstVisibleItemView = view.getChildAt(0);
            int size = 0;
            if (firstVisibleItemView != null) {
                size = firstVisibleItemView.getHeight();
            }
            // A first row with no height yet, for example before layout, gives a title alpha of 0.
            // Select mode keeps the title at 255 so the selected count stays readable.
            if (size <= 0) {
                mActionBar.setMainTitleAlpha(0);
            } else {
                if (mHeaderView != null) {
                    top = firstVisibleItemView.getTop();
                    float underTextAlpha = mHeaderView.onScrollChanged(top, mBaseLayout.getHeight(), mActionBar.getHeight());
                    if (mIsSelectMode) {
                        mActionBar.setMainTitleAlpha(255);
                    } else {
                        mActionBar.setMainTitleAlpha((int)(255 * (1.0f - underTextAlpha)));
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing to do.
    }
}
