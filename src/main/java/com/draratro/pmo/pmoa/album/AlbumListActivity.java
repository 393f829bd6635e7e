/*
 * Shows a list of albums, either the owner's own or the shared list of the user and friends, and
 * lets the user open one album or, in selection mode, pick a fixed number of albums and hand them
 * back to the caller. An AlbumListItemFetcher loads the data and calls back into this activity,
 * which builds an AlbumListAdapter lazily on the first result and attaches it to both the list
 * view and the web connection. Display kind, selectable count and start screen id are read from
 * the launching intent in onCreate. onResume then re-applies the title, menu and back button,
 * reports a page name, and either reloads or refreshes the list. When newer web data differs from
 * what the adapter shows, a tap-to-refresh banner appears. An empty list shows an OoBE view
 * instead of rows.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.album.cache.AlbumCacheDtoFriendInfo;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.OoBEUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.UpdateNotficationUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;
import java.util.TreeMap;

import jp.co.draratro.tablet.PersonalSpace.R;

public class AlbumListActivity extends ActionBarActivity 
    implements AlbumListAdapter.AlbumListAdapterListenerForActivity,
               AlbumListItemFetcher.AlbumListItemFetcherListener 
{
    /**
     * Log tag passed to every PmoLog call in this class.
     */
    private static final String TAG = "AlbumListActivity";

    // (1) オーナーのアルバムリストを表示
    public static final int ALBUMLIST_DISPLAY_KIND_OWN_ALBUM = 1;
    // (2) 自分と友達のマイコレクションリストを表示
    public static final int ALBUMLIST_DISPLAY_KIND_SHARED_ALBUM = 2;


    /**
     * 表示種別です。
     * <ul>
     * <li> (1)オーナーのアルバムリストを表示
     * <li> (2)自分と友達のマイコレクションリストを表示
     * </ul>
     */
    public static final String INTENT_KEY_ALBUMLIST_DISPLAY_KIND = "INTENT_KEY_ALBUMLIST_DISPLAY_KIND";

    /**
     * 選択可能数です。
     * <ul>
     * <li> 0 : アイテムを選択せずに、アルバムを開きます。
     * <li> N : アルバムを複数選択可能になり、N個選択した時点で選択を完了します。
     * </ul>
     * Nは1以上の整数値である必要があります。<br>
     * 負値 ( < 0 ) の場合は、（デフォルト値の）0として扱います。
     */
    public static final String INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT = "INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT";

    /**
     * スタート画面IDです。 AlbumCreateMgrActivity で利用されます。
     */
    public static final String INTENT_KEY_START_FROM_ID = "INTENT_KEY_START_FROM_ID";

    /**
     * Intent extra holding a string resource id for the action bar title; customizeActionBar
     * applies it only when it is greater than 0, and then it replaces the title chosen from the
     * display kind.
     */
    public static final String INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID = "INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID";

    /**
     * Intent extra holding a string resource id for the back button text, read in
     * customizeViewFromIntentInfos with R.string.str_btn_back as the default; the button is only
     * shown in selection mode.
     */
    public static final String INTENT_KEY_ALBUMLIST_ACTIVITY_BUTTON_RESID = "INTENT_KEY_ALBUMLIST_ACTIVITY_BUTTON_RESID";

    /**
     * Boolean extra read from the result intent of a called activity in onResume; when true the
     * fetcher reloads the list instead of the lighter refresh path.
     */
    public static final String INTENT_KEY_ALBUMLIST_REFRESH_ALBUMLIST = "INTENT_KEY_ALBUMLIST_REFRESH_ALBUMLIST";


    /**
     * 選択完了を受けて、このActivityを終了させる場合のパラメータです。<br>
     * 選択完了時にintentにセットされるので、受け取ることが出来ます。<br>
     * AlbumDtoのリストです。<br>
     *
     * 受け取り方の例を示します。<br>
     * <code>
     * (public void onActivityResult(int requestCode, int resultCode, Intent intent))
     * {
     *     // アルバムリスト取得
     *     ArrayList<AlbumDto> albumDtos = (ArrayList<AlbumDto>) intent.getSerializableExtra(AlbumListActivity.INTENT_KEY_ALBUMLIST_SELECTED_ALBUMDTOS);
     *
     *     // アルバムリストから必要な情報を取得
     *     String albumIds = null;
     *
     *     if ( null != albumDtos ) {
     *         albumIds = "";
     *         int i = 0;
     *         for (AlbumDto dto : albumDtos) {
     *             ++i;
     *             albumIds += "ID : " + dto.mId;
     *             if ( i < albumDtos.size() ) {
     *                 albumIds += " / ";
     *             }
     *         }
     *     }
     * }
     * </code>
     */
    public static final String INTENT_KEY_ALBUMLIST_SELECTED_ALBUMDTOS = "INTENT_KEY_ALBUMLIST_SELECTED_ALBUMDTOS";


    //---

    private int mDisplayKind = ALBUMLIST_DISPLAY_KIND_OWN_ALBUM;
    /**
     * Already clamped to 0 or more in initAlbumListActivity; 0 means tapping an album opens it,
     * and N greater than 0 means taps select albums until N are chosen.
     */
    private int mSelectableCount = 0;
    /**
     * Start screen id from the intent, 0 when absent; it picks the OoBE kind in createOoBeUtil and
     * the reported page name in getViewName.
     */
    private int mStartViewId = 0;

    /**
     * Null if the layout lacks the list view, in which case initAlbumListActivity returns early
     * and the fetcher, OoBE and banner are never created.
     */
    private AlbumListView mAlbumListView = null;
    private LinearLayout mBaseLayout;
    /**
     * Created lazily by createAndSetAdapter on the first fetch callback, and set back to null by
     * refreshAlbumListActivity when the list is cleared, so most callers check for null first.
     */
    private AlbumListAdapter mAdapter = null;

    /**
     * Source of list data; its callbacks (onFetchedListItem, onFetchedAdditionalInfo,
     * onFetchedAllWebList, onStartFetch, onResponseFetch) drive every adapter update in this
     * class.
     */
    private AlbumListItemFetcher mItemFetcher = null;
    /**
     * Single shared instance returned by createPmoWebConnect, passed to the fetcher and to each
     * new adapter, which registers itself on it as listener.
     */
    private AlbumListPmoWebConnect mWebConnect = null;

    private OoBEUtil mOoBEUtil;

    private View mOoBEView;

    /**
     * Tap-to-refresh banner; it is visible only after onFetchedAllWebList finds a difference, and
     * hidden again when tapped.
     */
    private View mTapToRefresh = null;
    /**
     * Found lazily on the first showCenterSpinerProgress call; until then
     * closeCenterSpinerProgress does nothing.
     */
    private ProgressBar mCenterSpinner = null;

    //---

    public AlbumListActivity() {
        super(null);
    }

    @Override
    public void onCreate(Bundle icicle) {
        PmoLog.d(TAG);

        // Action bar type and mode are set before super.onCreate so the base activity builds the
        // bar with them.
        setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
        setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);

        super.onCreate(icicle);
        // Reads the intent and builds views right after the base setup; onResume depends on
        // mItemFetcher, mOoBEUtil and mTapToRefresh created here.
        initAlbumListActivity();
    }

    @Override
    protected void onResume() {
        PmoLog.d(TAG);
        super.onResume();

        // The stored result is taken and cleared in one step, so a result from a called activity
        // is handled by one onResume only.
        ActivityResultDto activityResult = mActivityResult;
        boolean bRefreshAlbumList = false;

        if (activityResult != null) {
            Intent intent = activityResult.mIntent;
            mActivityResult = null;

            if (intent != null) {
                // 呼び出し先からアルバム更新を要求された場合は、AlbumListを更新する。
                bRefreshAlbumList = intent.getBooleanExtra(AlbumListActivity.INTENT_KEY_ALBUMLIST_REFRESH_ALBUMLIST, false);
            }
        }

        // カスタマイズ（タイトルなど）
        customizeViewFromIntentInfos();

        // SiteCatalystに画面IDを送っておく。
        SiteCatalystHelper.sendPageName(getViewName(mDisplayKind, mSelectableCount, mStartViewId));

        // Only ever shows the OoBE, when the fetcher already knows the total is 0; hiding happens
        // in onPause or when a later fetch reports albums.
        updateOoBeView();

        if (bRefreshAlbumList) {
        	// Refresh was requested by the called activity, so the fetcher reloads with both flags
        	// true; otherwise refreshAlbumListActivity(false, true) keeps the adapter and only
        	// re-requests items and updates avatars.
        	mItemFetcher.refreshListItem(true, true);
        }
        else {
        	// アルバムリストを作り直さずに更新する。
            refreshAlbumListActivity(bRefreshAlbumList, true);
        }
    }

    /**
     * Returns the same instance on every call; building it lazily means the first caller's
     * activity becomes its owner.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity baseActivity) {
        // 作成はlazy(初回アクセス時)に行う。
        if (mWebConnect == null) {
            mWebConnect = new AlbumListPmoWebConnect(baseActivity);
        }
        return mWebConnect;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // OOBEの上下左右見直し
        mOoBEUtil.updateLayout(this, mOoBEView);

        // Passing -1 as the title id keeps the title chosen from the display kind, since only ids
        // greater than 0 override it.
        customizeActionBar(mDisplayKind, mSelectableCount, -1);
    }

    @Override
    protected void onPause() {
        PmoLog.d(TAG);
        super.onPause();

        // The OoBE is hidden and fetcher state saved on each pause; onResume re-shows the OoBE
        // through updateOoBeView if the known total is still 0.
        mOoBEUtil.hide(mOoBEView);
        mItemFetcher.saveInfos();
    }

    @Override
    protected void onStop() {
        PmoLog.d(TAG);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PmoLog.d(TAG);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        PmoLog.d(TAG);
        getMenuInflater().inflate(R.menu.album_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.menu_create_album: {

            // The same menu action reports a different event label depending on whether the
            // empty-list OoBE is on screen.
            if (mOoBEUtil.isVisible()) {
                SiteCatalystHelper.sendEvent("CreateCollection", "CreateCollectionByOobeActionbar", "Start");
            } else {
                SiteCatalystHelper.sendEvent("CreateCollection", "CreateCollection", "Start");
            }

            onOptionsItemCreateAlbumBtn();
            break;
        }

        case R.id.menu_settings: {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            break;
        }

        case R.id.menu_refresh: {
            onOptionsItemRefresh();
            break;
        }

        // Unhandled menu ids go to the base class and its result is returned; handled ids return
        // true.
        default: result = super.onOptionsItemSelected(item); break;
        }

        return result;
    }

    /**
     * Clears fetcher caches, then either applies web data already waiting behind a visible banner
     * or clears the adapter and fetches again.
     */
    private void onOptionsItemRefresh() {
        if (mItemFetcher != null) {
            mItemFetcher.clearCacheDatas();
        }
        if (mTapToRefresh.getVisibility() == View.VISIBLE) {
            onClickTapToRefresh();
        }
        else {
            refreshAlbumListActivity(true, false);
        }
    }

    private final static int REQUESTCODE_ALBUMLIST_SHOW_ALBUMONE = 10;
    private final static int REQUESTCODE_ALBUMLIST_CREATE_ALBUM = 20;

    // コレクション作成画面を開く。
    private void onOptionsItemCreateAlbumBtn() {

        if (null == mAdapter) {
            PmoLog.e(TAG, "mAdapter == null");
            return;
        }

        Intent intent = new Intent(AlbumListActivity.this, AlbumCreateMgrActivity.class);
        intent.putExtra(INTENT_KEY_START_FROM_ID, 5);
        if (mAdapter.getTotalAlbumCount() == 0) {
            intent.putExtra("INTENT_KEY_HAS_NO_ALBUM", true);
        }
        startActivityForResult(intent, REQUESTCODE_ALBUMLIST_CREATE_ALBUM);
    }

    /**
     * Reloads only the owner's list, only when the upload names a non-empty album id, and never in
     * selection mode so chosen albums are not lost.
     */
    @Override
    protected void onItemUploadedToMyCollection(String uploadedItemId, String uploadedAlbumId) {
        switch(mDisplayKind) {
            case ALBUMLIST_DISPLAY_KIND_OWN_ALBUM: {
                // 自分のコレクションへのアップロード後、コレクションリストを更新する。
                // コレクション多選択中の場合は何もしない。
                if (null != uploadedAlbumId && !uploadedAlbumId.equals("") &&
                        0 == mSelectableCount && null != mItemFetcher) {
                    mItemFetcher.refreshListItem(true, true);
                }

                break;
            }
            case ALBUMLIST_DISPLAY_KIND_SHARED_ALBUM: {
                // 友達のコレクションリストは更新しない。

                break;
            }
            default: {
                PmoLog.e(TAG, "onUploadedItem() : not impl.");
                break;
            }
        }
    }

    /**
     * アルバムを選択されたことの報告を受けます。<br>
     * <b>（注：現在選択されたアルバムを保持しているわけではありません）</b>
     */
    @Override
    public void onAlbumClicked(AlbumDto albumDto, ContentDto topItemDto) {
        // mSelectableCount is never negative after initAlbumListActivity, so the else branch
        // covers counts of 1 and above.
        if (0 == mSelectableCount) { // 選択モードでなければ、アルバムを開く。
            startAlbumOneActivity(albumDto, topItemDto);
        } else { // 1以上が設定されている
            onSelectAlbum(albumDto);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back is consumed here (returns true) and always finishes with RESULT_CANCELED and a null
        // album list extra.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: { // 戻るボタンが押された
                onBackKey();
                break;
            }
            default: {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return result;
    }

    private void onBackKey() {
        finishActivityWithSetResult(RESULT_CANCELED, null);
    }



    /**
     * A total of 0 shows the OoBE first, which also clears the adapter's rows, before the fetched
     * list is appended; any other total hides the OoBE. The first call creates the adapter from
     * the list, later calls append to it.
     */
    private void addItemToAdapter(ArrayList<AlbumDto> fetchedAlbumList, int totalAlbumCount) {
        showOoBe(totalAlbumCount == 0);

        if (mAdapter == null) {
            createAndSetAdapter(fetchedAlbumList,
                                totalAlbumCount,
                                mWebConnect,
                                isMyAlbum(),
                                this,
                                mAlbumListView);
        } else {
            mAdapter.addAlbumDatas(fetchedAlbumList, totalAlbumCount);
        }

        // Guards the case where createAndSetAdapter did not run to completion.
        if (mAdapter == null) {
            PmoLog.e(TAG, "mAdapter is null.");
            return;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the adapter with the inverse of isMyCollection as its shared-list flag, registers it
     * on the web connection so it receives web events, and attaches it to the list view; the old
     * adapter, if any, is simply replaced.
     */
    private void createAndSetAdapter(ArrayList<AlbumDto> albumList,
                                     int totalAlbumCount,
                                     AlbumListPmoWebConnect webConnect,
                                     boolean isMyCollection,
                                     AlbumListAdapter.AlbumListAdapterListenerForActivity listenerForActivity,
                                     AlbumListView listview)
    {
        mAdapter = new AlbumListAdapter(this, R.layout.album_list_item, albumList, totalAlbumCount, webConnect, !isMyCollection, listenerForActivity);

        webConnect.setListenerForAdapter(mAdapter);
        listview.setAdapter(mAdapter);
    }


    //---- ここからは、Fetcherからもらうリスナーの実装 ----

    public void onFetchedListItem(ArrayList<AlbumDto> fetchedAlbumList, int totalAlbumCount) {
        // Every fetched page goes through addItemToAdapter, which also decides OoBE visibility
        // from the total count.
        addItemToAdapter(fetchedAlbumList, totalAlbumCount);
    }

    /**
     * Top items and friend info may arrive before any list page, so an empty adapter with a total
     * of -1 is created to hold the maps until rows are added.
     */
    public void onFetchedAdditionalInfo(TreeMap<String, ContentDto> albumTopItems,
                                        TreeMap<String, AlbumCacheDtoFriendInfo> friendUserInfoMap)
    {
        if (mAdapter == null) { // まだ作成されていなければ空で作成
            createAndSetAdapter(new ArrayList<AlbumDto>(), -1, mWebConnect, isMyAlbum(), this, mAlbumListView);
        }
        mAdapter.setAlbumTopItemInfoMap(albumTopItems);
        mAdapter.setFriendUserInfoMap(friendUserInfoMap);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Compares the adapter's current rows with the fetched web list; when isNeedTapToRefresh asks
     * for it the banner is shown instead of replacing rows, and some cases inside that check apply
     * the web data at once.
     */
    public void onFetchedAllWebList(int albumCount, ArrayList<AlbumDto> list) {
        ArrayList<AlbumDto> cachelist = (mAdapter != null ? mAdapter.getAlbumDatas() : null);

        if (isNeedTapToRefresh(albumCount, cachelist, list)) {
            // バナーを表示。
            mTapToRefresh.setVisibility(View.VISIBLE);
            // バナーがActionBarと被らないように位置を制御する。
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mTapToRefresh.getLayoutParams();
            // Placed just below the action bar, using its current height, so the banner is not
            // covered by the overlay bar.
            param.topMargin = mActionBar.getHeight();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public AlbumListAdapter onGetAlbumListAdapter() {
        return mAdapter;
    }

    /**
     * The spinner is shown only when no adapter exists yet, that is on a first or fully cleared
     * load; later fetches keep the existing rows visible.
     */
    public void onStartFetch() {
        if (mAdapter == null) {
            showCenterSpinerProgress();
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * The spinner is hidden on every response, whether or not it was shown.
     */
    public void onResponseFetch() {
        closeCenterSpinerProgress();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the spinner up once and keeps it; a layout without it leaves the call without effect.
     */
    private void showCenterSpinerProgress() {
        if (null == mCenterSpinner) {
            mCenterSpinner = (ProgressBar) findViewById(R.id.albumList_spiner);
        }

        if ( null != mCenterSpinner ) {
            mCenterSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void closeCenterSpinerProgress() {
        if ( null != mCenterSpinner ) {
            mCenterSpinner.setVisibility(View.GONE);
        }
    }


    // ------------------
    // 本処理ここから
    // ------------------

    private void initAlbumListActivity() {
        // Missing extras fall back to the owner's list, no selection and start id 0; a negative
        // selectable count becomes 0, as the key's documentation requires.
        final Intent intent = getIntent();

        if (intent != null) {
            mDisplayKind = intent.getIntExtra(INTENT_KEY_ALBUMLIST_DISPLAY_KIND, ALBUMLIST_DISPLAY_KIND_OWN_ALBUM);

            int selectableCount = intent.getIntExtra(INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT, 0);
            selectableCount = selectableCount < 0 ? 0 : selectableCount;
            mSelectableCount = selectableCount;

            mStartViewId = intent.getIntExtra(AlbumListActivity.INTENT_KEY_START_FROM_ID, 0);
            if (mStartViewId == 0) {
                PmoLog.e(TAG, "mStartViewId == VIEW_ID_UNKNOWN");
            }
        }

        setContentView(R.layout.album_list_activity);

        mBaseLayout = (LinearLayout)findViewById(R.id.albumList_baselayout);

        mAlbumListView = (AlbumListView) findViewById(R.id.albumList_listView);
        if (mAlbumListView == null) {
            PmoLog.e(TAG, "onCreate() : create mAlbumListView error.");
            return;
        }
        mAlbumListView.setDivider(null);

        // The fetcher needs the web connection and the own-or-shared flag, so mDisplayKind must be
        // final before this line.
        mItemFetcher = new AlbumListItemFetcher(this, mWebConnect, isMyAlbum(), this);

        // The OoBE kind depends on mStartViewId and mDisplayKind, so it is created after both are
        // read; it is only shown later, from onResume or fetch callbacks.
        createOoBeUtil(); // OOBE showは onResume で実行

        // The banner starts hidden; tapping it calls onClickTapToRefresh.
        mTapToRefresh = UpdateNotficationUtil.addNotificationView(this);
        mTapToRefresh.setVisibility(View.GONE);
        mTapToRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTapToRefresh();
            }
        });
    }

    /**
     * Hides the banner and replaces the whole list with the fetcher's latest web data, a pair of
     * total count and album list; with no web data yet the adapter is left untouched.
     */
    private void onClickTapToRefresh() {
        if (mTapToRefresh != null) {
            mTapToRefresh.setVisibility(View.GONE);
        }
        if (mItemFetcher == null) {
            PmoLog.e(TAG, "mItemFetcher　is null.");
            return;
        }
        Pair<Integer, ArrayList<AlbumDto>> fetchedDatePair = mItemFetcher.getWebAlbumDatas();
        if (fetchedDatePair == null) {
            PmoLog.e(TAG, "invalid data");
            return;
        }
        if (mAdapter != null) {
            mAdapter.clearAllData();
        }
        // The total from the web data drives addItemToAdapter, so a total of 0 switches to the
        // OoBE view.
        int totalAlbumCount = fetchedDatePair.first;
        ArrayList<AlbumDto> fetchedAlbumList = fetchedDatePair.second;

        addItemToAdapter(fetchedAlbumList, totalAlbumCount);
    }

    /**
     * Runs on every onResume: applies title and menu, handles deep-link actions from the intent,
     * then sets up the back button used in selection mode.
     */
    private void customizeViewFromIntentInfos() {

        final Intent intent = getIntent();

        if (intent != null) {
            int titleResId = intent.getIntExtra(INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID, 0);
            customizeActionBar(mDisplayKind, mSelectableCount, titleResId);

            int backBtnString = intent.getIntExtra(INTENT_KEY_ALBUMLIST_ACTIVITY_BUTTON_RESID, R.string.str_btn_back);

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // The list actions clear caches and rebuild the list; the action stays set on the
                // intent, so each later onResume repeats this.
                if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_MY_COLLECTION_LIST")) {
                	if (mItemFetcher != null) {
                		mItemFetcher.clearCacheDatas();
                	}

                	refreshAlbumListActivity(true, false);
                }
                else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_LIST")) {
                	if (mItemFetcher != null) {
                		mItemFetcher.clearCacheDatas();
                	}

                    refreshAlbumListActivity(true, false);
                }
                else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_MY_COLLECTION_DETAIL") ||
                         action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_DETAIL")) {
                    // The id extra key depends on the display kind, not on which detail action
                    // arrived.
                    String targetId = null;
                    if (mDisplayKind == ALBUMLIST_DISPLAY_KIND_OWN_ALBUM) {
                        targetId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_MY_COLLECTION_ID");
                    } else {
                        targetId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_FRIENDS_COLLECTION_ID");
                    }

                    if (!TextUtils.isEmpty(targetId)) {
                        AlbumDto dto = new AlbumDto();
                        dto.mId = targetId;
                        startAlbumOneActivity(dto, null);

                        // intent情報reset
                        intent.setAction(null);
                        // The action is cleared before storing the intent back, so the album is
                        // opened once and not again when the user returns; the early return skips
                        // the back button setup.
                        setIntent(intent);
                        return;
                    }
                    else {
                        PmoLog.e(TAG, "albumId is empty.");
                    }
                }
            }

            View backBtn = findViewById(R.id.albumList_btn_first);
            if (backBtn == null) {
                PmoLog.e(TAG, "backBtn is null.");
                return;
            }

            // The back button shows only in selection mode and cancels the selection; in normal
            // mode it stays hidden.
            int visibility = View.GONE;
            if (mSelectableCount > 0) {
                visibility = View.VISIBLE;
                ((Button)backBtn).setText(backBtnString);
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });
            }
            backBtn.setVisibility(visibility);



        } else {
            PmoLog.e(TAG, "intent is null");
        }
    }

    /**
     * Sets the layout top margin (0 in portrait, action bar height otherwise), then the menu,
     * title, icon and background by display kind and selection mode; for example kind 1 with count
     * 0 gets the album_list menu and the translucent bar, while kind 1 with count 3 gets the
     * select menu and select-mode background. Unknown kinds keep the current bar.
     */
    private void customizeActionBar(int displayKind, int selectableCount, int titleResId) {
        if ( null == mActionBar ) {
            PmoLog.e(TAG, "customizeActionBar() : mActionBar is null");
            return;
        }


        if (mBaseLayout != null) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mBaseLayout.getLayoutParams();
            param.topMargin = DisplayUtil.isPortrait(mDisplayMetrics) ? 0 : mActionBar.getHeight();
        }


        Resources resources = getResources();

        switch (displayKind) {
        case ALBUMLIST_DISPLAY_KIND_OWN_ALBUM:
            if (selectableCount == 0) {
                replaceOptionsMenu(R.menu.album_list);

                mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_common_pm_mylists),
                        resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                        ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION
                        );
                mActionBar.setBackgroundTranslucent();
            }
            else {
                replaceOptionsMenu(R.menu.album_list_select);

                mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_action_general_selectmylists),
                        resources.getDrawable(R.drawable.img_appicon_actionbar_noindicator),
                        ActionBar.IconAction.ICON_ACTION_SELECT);
                mActionBar.setBackgroundSelectMode();
            }
            break;
        case ALBUMLIST_DISPLAY_KIND_SHARED_ALBUM:
            replaceOptionsMenu(R.menu.album_list_shared);

            mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_common_pm_friends),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION
                    );
            mActionBar.setBackgroundTranslucent();
            break;
        default:
            break;
        }

        // 固定の文字列に変更する必要があるケースも対応
        if (titleResId > 0) {
            mActionBar.setMainTitleAndIcon(resources.getString(titleResId),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_withindicator),
                    ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION
                    );
        }
    }

    /**
     * Runs once; a second call returns at once, so the OoBE view is never added twice.
     */
    private void createOoBeUtil() {

        if (mOoBEUtil != null) {
            // すでに実行済み
            return;
        }

        int oobeKind = 0;

        // スタート画面IDからOoBEの種別を決める。
        switch (mStartViewId) {
        case 4:
            oobeKind = 5; break;
        case 7:
            oobeKind = 4; break;
        case 9:
            oobeKind = 6; break;
        default:
            if (mDisplayKind == ALBUMLIST_DISPLAY_KIND_OWN_ALBUM) {
                oobeKind = 3; // マイコレクションなし
            } else {
                oobeKind = 7; // 友達のコレクションなし
            } break;
         }

        mOoBEUtil = new OoBEUtil();
        mOoBEView = mOoBEUtil.addOobeView(this, oobeKind);


        // Kind 3 opens album creation from both its button and its image, kind 7 gets no
        // listeners, and every other kind closes the activity from its button.
        switch (oobeKind) {
        case 3: {
            mOoBEUtil.setOnOobeButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SiteCatalystHelper.sendEvent("CreateCollection", "CreateCollectionByOobeButton", "Start");

                    onOptionsItemCreateAlbumBtn();
                }
            });

            mOoBEUtil.setOnOobeImageClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SiteCatalystHelper.sendEvent("CreateCollection", "CreateCollectionByOobeImage", "Start");

                    onOptionsItemCreateAlbumBtn();
                }
            });

        } break;

        case 7:
            break;

        default:
            mOoBEUtil.setOnOobeButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }); break;
        }
    }

    /**
     * Uses the fetcher's saved web data to re-show the OoBE after onPause hid it; no data yet
     * (null pair) or a non-zero total leaves the view as it is.
     */
    private void updateOoBeView() {
        if (mItemFetcher == null) {
            PmoLog.e(TAG, "mItemFetcher is null.");
            return;
        }

        Pair<Integer, ArrayList<AlbumDto>> fetchedDatePair = mItemFetcher.getWebAlbumDatas();

        Integer totalAlbumCount = null;

        if (fetchedDatePair != null) {
            totalAlbumCount = fetchedDatePair.first;
        }
        else {
            totalAlbumCount = null;
        }


        if (totalAlbumCount == null) {
            PmoLog.d(TAG, "totalAlbumCount is null.");
        }
        else if (totalAlbumCount == 0) {
            showOoBe(true);
        }
    }


    // ------------------
    // 本処理ここから
    // ------------------

    private void refreshAlbumListActivity(boolean bClearAlbumListData, boolean bUseCache) {

        if (bClearAlbumListData) {
            if (mAdapter != null) {
                mAdapter.clearAllData();
            }
            mAdapter = null; // lazy
        }

        if (mItemFetcher != null) {
        	mItemFetcher.refreshListItem(bClearAlbumListData, false);
        }

        // Only reached with an adapter when the list was not cleared; the existing rows then get
        // avatar data refreshed and are redrawn.
        if (mAdapter != null) {
            mAdapter.refreshAvatarDate();
            mAdapter.notifyDataSetChanged();
        }
    }

    // アルバムが選択されたので、選択処理を行う。
    // アルバムを開くという話ではない点に留意
    private void onSelectAlbum(AlbumDto albumDto) {
        // Only meaningful in selection mode; empty album ids are rejected before the adapter is
        // asked.
        if ( 0 >= mSelectableCount ) {
            PmoLog.e(TAG, "onItemSelected() : invalid case.");
            return;
        }

        if (null == mAdapter) {
            PmoLog.e(TAG, "onItemSelected() : null == mAdapter.");
            return;
        }

        String selectedAlbumId = albumDto.mId;
        if ( selectedAlbumId.equals("") ) {
            PmoLog.e(TAG, "onItemSelected() : selectedAlbumId is invalid.");
            return;
        }

        // Only a result of 1 leads to a completion check; -1 and 0 change nothing here. For
        // example, with mSelectableCount 2, the first result of 1 leaves one id selected and
        // nothing happens, and the next one with two ids finishes with RESULT_OK.
        int ret = mAdapter.onSelectAlbum(selectedAlbumId);
        switch (ret) {
            case -1:
            case 0: {
                break;
            }
            case 1: {
                ArrayList<String> selectedAlbumIdList = mAdapter.getSelectedAlbums();
                if ( null != selectedAlbumIdList ) {
                    if ( mSelectableCount == selectedAlbumIdList.size() ) { // 選択可能数に達した
                        finishActivityWithSetResult(RESULT_OK, selectedAlbumIdList);
                    }
                }
                break;
            }
            default: {
                PmoLog.e(TAG, "onItemSelected() : no impl.");
                break;
            }
        }
    }

    /**
     * 1つのアルバムを開きます。
     */
    private void startAlbumOneActivity(AlbumDto targetAlbumDto, ContentDto topItemDto) {
        Intent intent = new Intent(this, AlbumOneActivity.class);
        String sharedAlbumOwnerId = null;

        // Owner id is null for the own list and the album's owner id, or an empty string when it
        // has none, for the shared list; an unknown kind logs and still opens the album with a
        // null owner id.
        switch(mDisplayKind) {
        case ALBUMLIST_DISPLAY_KIND_OWN_ALBUM: {
            break;
        }
        case ALBUMLIST_DISPLAY_KIND_SHARED_ALBUM: {
            // オーナーIDが無い場合は空文字にする
            sharedAlbumOwnerId = !TextUtils.isEmpty(targetAlbumDto.mOwnerId) ? targetAlbumDto.mOwnerId : "";
            break;
        }
        default:
            PmoLog.e(TAG, "startAlbumOneActivity() : not imple.");
        }

        // The top item is set after construction, and both the album and the top item travel to
        // AlbumOneActivity in one extra.
        AlbumOneIntentSetDto intentSetDto = new AlbumOneIntentSetDto(targetAlbumDto, 0, false, sharedAlbumOwnerId);
        intentSetDto.mTopItemDto = topItemDto;

        intent.putExtra("INTENT_KEY_ALBUMONE_SETDTO", intentSetDto);
        startActivityForResult(intent, REQUESTCODE_ALBUMLIST_SHOW_ALBUMONE);
    }

    /**
     * 選択したアルバムのセットを、結果コードと一緒に呼び出し元に返します。
     * 選択したアルバムのリストは、選択モードで選択した場合のみ存在します。<br>
     * その場合は、アルバムIDリストをAdapter内のAlbumDtoリストに変換して返します。
     *
     * @param selectedAlbumIdList 選択したアルバムのリストです。
     */
    private void finishActivityWithSetResult(int resultCode, ArrayList<String> selectedAlbumIdList) {
        // A null id list puts a null extra in the result, which is what the back key and cancel
        // paths send.
        ArrayList<AlbumDto> selectedAlbumDtoList = null;

        if (selectedAlbumIdList != null) {
            // 選択したAlbumDtoリストの取得
            selectedAlbumDtoList = getAlbumDtosFromIdList(selectedAlbumIdList);
        }

        Intent it = new Intent();

        // 選択リストを詰める。
        it.putExtra(INTENT_KEY_ALBUMLIST_SELECTED_ALBUMDTOS, selectedAlbumDtoList);

        setResult(resultCode, it);
        finish();
    }

    /**
     * アルバムIDリスト → AlbumListにある、IdをKeyにしたAlbumDtoリストに変換します。
     * AlbumDtoリストは、Adapter内のリストを再利用しています。
     */
    private ArrayList<AlbumDto> getAlbumDtosFromIdList(ArrayList<String> idList) {
        ArrayList<AlbumDto> returnDtos = null;

        if (idList == null || idList.size() < 1) {
            PmoLog.e(TAG, "getAlbumDtosFromIdList() : invalid arg.");
            return null;
        }
        if (null == mAdapter) {
            PmoLog.e(TAG, "getAlbumDtosFromIdList() : mAdapter is null.");
            return null;
        }
        returnDtos = new ArrayList<AlbumDto>();

        for (String albumId : idList) {
            if (null == albumId || albumId.isEmpty()) {
                PmoLog.e(TAG, "getAlbumDtosFromIdList() : id is invalid.");
                continue;
            }

            AlbumDto dto = mAdapter.getDataByAlbumId(albumId);
            if ( null == dto || TextUtils.isEmpty(dto.mId)) {
                PmoLog.e(TAG, "getAlbumDtosFromIdList() : dto is invalid.");
                continue;
            }

            returnDtos.add(dto);
        }

        return returnDtos;
    }


    /**
     * Returns true only when the banner should wait for a tap. A count or list change, or a
     * different first album id, needs a tap; a new total of 0 over an empty old list, or a same-id
     * first album with modified data, applies the web data at once through onClickTapToRefresh and
     * returns false.
     */
    private boolean isNeedTapToRefresh(int newCount, ArrayList<AlbumDto> oldList, ArrayList<AlbumDto> newList) {
        boolean bNeed = false;

        // Tests the fetched total count, not the new list size, against the adapter's empty rows.
        if (newCount == 0 && (oldList != null && oldList.size() == 0)) {
            // 0 -> 0 の場合は、タップを待たずにそのまま反映する。
            bNeed = false;
            onClickTapToRefresh();
        }
        else if (oldList == null && newList == null) {
            // 比較対象がない。
            bNeed = false;
        }
        else {
            int newListCount = -1;
            int oldListCount = -1;

            if (newList != null) {
                newListCount = newList.size();
            }
            if (oldList != null) {
                oldListCount = oldList.size();
            }


            // リスト数が変わっていたら差分有り。
            if (-1 == oldListCount || -1 == newListCount || oldListCount != newListCount) {
                // タップ更新を要求する。
                bNeed = true;
            }
            else
            // リスト数が同じ。

            {
                AlbumDto oldFirst = null;
                AlbumDto newFirst = null;

                if (oldListCount > 0) {
                    oldFirst = oldList.get(0);
                }
                if (newListCount > 0) {
                    newFirst = newList.get(0);
                }

                // リストに要素がなかった。
                if (oldFirst == null && newFirst == null) {
                    bNeed = false;
                }
                else {
                    // 一番上のアルバムを比較する。
                    // 一番上が変化した場合はタップ更新を要求する。
                    String oldFirstId = null;
                    String newFirstId = null;

                    if (oldFirst != null) {
                        oldFirstId = oldFirst.mId;
                    }
                    if (newFirst != null) {
                        newFirstId = newFirst.mId;
                    }

                    // A null new first id never asks for a tap and goes on to the modification
                    // check; equals against a null old id is false, so a new id over a missing old
                    // one asks for a tap.
                    if (newFirstId != null && !newFirstId.equals(oldFirstId)) {
                        // 一番上が変化。
                        bNeed = true;
                    }
                    else if (AlbumDto.isAlbumModified(oldFirst, newFirst)) {
                        // データ差分あり。そのまま反映する。
                        bNeed = false;
                        onClickTapToRefresh();
                    }
                    else {
                        // 1個めは同じ。
                        // 何も変化がないのにタップ更新する必要はない。
                        bNeed = false;
                    }
                }
            }

        }
        return bNeed;
    }

    /**
     * OoBEの表示・非表示に応じた処理です。
     */
    private void showOoBe(boolean isShowing) {
        // Both are set by createOoBeUtil; if onCreate returned early before that, the call only
        // logs.
        if (mOoBEView == null || mOoBEUtil == null) {
            PmoLog.e(TAG, "logic error : mOoBEView or mOoBEUtil is null.");
            return;
        }

        // Showing clears the adapter's rows so the OoBE is not drawn over stale albums.
        if (isShowing == true) {
            if (mAdapter != null) {
                mAdapter.clearAllData();
            }
            mOoBEUtil.show(this, mOoBEView);
        }
        else {
            mOoBEUtil.hide(mOoBEView);
        }

        // The reported page name has a _NO suffix while the OoBE is shown, otherwise it is the
        // normal name from getViewName.
        switch(mDisplayKind) {
        case ALBUMLIST_DISPLAY_KIND_OWN_ALBUM:
            SiteCatalystHelper.sendPageName(
                    isShowing ? "UI-VIEW-ALB_NO" : getViewName(mDisplayKind, mSelectableCount, mStartViewId));
            break;
        case ALBUMLIST_DISPLAY_KIND_SHARED_ALBUM:
            SiteCatalystHelper.sendPageName(
                    isShowing ? "UI-VIEW-FRD_NO" : getViewName(mDisplayKind, mSelectableCount, mStartViewId));
            break;
        default:
            PmoLog.e(TAG, "invalid mDisplayKind: " + mDisplayKind);
            break;
        }
    }

    private boolean isMyAlbum() {
        return mDisplayKind == ALBUMLIST_DISPLAY_KIND_OWN_ALBUM;
    }

    /**
     * Picks a base name by display kind, then in selection mode replaces it by start id: 4 and 7
     * give the upload name, 5 the add name. An unknown kind returns null; an unknown start id in
     * selection mode is logged and keeps the base name, so kind 1, count 1, start 9 gives
     * "UI-VIEW-ALB".
     */
    private static String getViewName(int displayKind, int selectableCount, int startViewId) {
        String viewName = null;
        try {
            switch(displayKind) {
            case ALBUMLIST_DISPLAY_KIND_OWN_ALBUM: viewName = "UI-VIEW-ALB"; break;
            case ALBUMLIST_DISPLAY_KIND_SHARED_ALBUM: viewName = "UI-VIEW-FRD"; break;
            default:
                throw new IllegalStateException("invalid displayKind: " + displayKind);
            }

            if (selectableCount > 0) {
                switch(startViewId) {
                case 4:
                    viewName = "UI-UL-ITEM_TOALB"; break;
                case 5:
                    viewName = "UI-ADD-ITEM_FROMALB"; break;
                case 7:
                    viewName = "UI-UL-ITEM_TOALB"; break;
                default:
                    throw new IllegalStateException("invalid startViewId: " + startViewId);
                }
            }
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }

        return viewName;
    }
}
