package com.draratro.pmo.pmoa.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.activity.actionbar.SimpleMenu;
import com.draratro.pmo.pmoa.activity.actionbar.SimpleMenuItem;
import com.draratro.pmo.pmoa.album.AlbumListActivity;
import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.application.exception.FetchFailedException;
import com.draratro.pmo.pmoa.application.exception.InvalidBitmapException;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.calendar.CalendarActivity;
import com.draratro.pmo.pmoa.calendar.cache.pmo.CalendarPrefetcher;
import com.draratro.pmo.pmoa.common.AddPhotoDialog;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.notification.pullnotification.PullNotificationService;
import com.draratro.pmo.pmoa.pmolib.api.context.PmmUuidContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmmUuidListener;
import com.draratro.pmo.pmoa.pmolib.api.result.PmmUuidResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.recallplayback.RecallPlaybackActivity;
import com.draratro.pmo.pmoa.settings.SettingsActivity;
import com.draratro.pmo.pmoa.sscollection.eventdetection.EventDetectionActivity;
import com.draratro.pmo.pmoa.sscollection.list.SsCollectionListActivity;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.upload.model.UploadModelObserver;
import com.draratro.pmo.pmoa.util.AnimationHelper;
import com.draratro.pmo.pmoa.util.BitmapCropper;
import com.draratro.pmo.pmoa.util.PermissionHelper;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.announcement.PmoAnnouncementMgr;
import com.draratro.pmo.pmoa.util.pmm.PmmUuidMgr;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;
import com.draratro.pmo.pmoa.util.updatecheck.PmoUpdateChecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import jp.co.draratro.tablet.PersonalSpace.R;

// Dashboard画面
public class DashboardActivity extends ActionBarActivity
        implements
            PmoWebConnectDashboard.PmoResponseListener,
            FetchImageListener.OnFetchRectThumbnailListener,
            AdView.AdViewListener,
            PmoAnnouncementMgr.UpdateAnnounceInfoCacheListener,
            UploadModelObserver,
            PmmUuidListener {

    // 定数
    private static final String TAG = "DashboardActivity";
    /**
     * Name of the disk-cache file in the DASHBOARD directory that saveDashboardItems writes in
     * onPause and restoreDashboardItems reads in onCreate. This lets the tiles request their
     * cached thumbnails before any network answer arrives.
     */
    private static final String CACHE_FILE_DASHBOARD_ITEMS = "DashboardItems.ser"; // ダッシュボード項目（キャッシュ用）

    // ダッシュボードに表示する項目の種類と並び順
    private static DashboardItemDto[] sItemResources = { // ダッシュボードID, アイコン, テキスト
            new DashboardItemDto(2, R.drawable.img_gmenu_all, R.string.str_common_pm_general_all),
            new DashboardItemDto(3, R.drawable.img_gmenu_mylists, R.string.str_common_pm_mylists),
            new DashboardItemDto(5, R.drawable.img_gmenu_ss, R.string.str_common_pm_ss),
            new DashboardItemDto(4, R.drawable.img_gmenu_friends, R.string.str_common_pm_friends), };

    // Recall Playbackを開くインテント登録情報
    public static String INTENT_RECALL_PLAYBACK_ITEMS = "recall_playback";

    // リクエストコード
    private static final int INTENT_REQUEST_DEVELOPER_SETTINGS = 1;
    /**
     * Request codes handed to the screens this activity starts for a result. onResume switches on
     * the code of the stored mActivityResult, so the five values must differ from each other; a
     * code not listed there is only logged.
     */
    private static final int INTENT_REQUEST_CREATE_SS_COLLECTION = 2;
    private static final int INTENT_REQUEST_SHOW_TUTORIAL_BEFORE_NEW = 3;
    private static final int INTENT_REQUEST_SHOW_TUTORIAL_BEFORE_LIST = 4;
    private static final int INTENT_REQUEST_SHOW_TEST_ACTIVITY = 5;

    /**
     * Timing base for the dashboard animations. One eighth of it, 500 ms, is the step between
     * successive tile fade-ins in updateLayout. The full 4000 ms is how long the ad stays fully
     * shown before SlideTableDownRunnable moves the table.
     */
    private static final int AD_SHOW_DURATION = 4000; // ミリ秒
    /**
     * Length of each fade-in used for the tiles, the start button and the ad. updateLayout also
     * adds it to the slide-down delay, so the table only moves after the ad has finished fading
     * in.
     */
    private static final int AD_ALPHA_ANIM_DURATION = 1000; // ミリ秒

    /**
     * Bundle keys shared by onSaveInstanceState, onRestoreInstanceState and onCreate. The same
     * string must be used for writing and reading, or the restored value comes back as null or 0.
     */
    private static final String SAVED_RECEIVED_INTENT = "SAVED_RECEIVED_INTENT"; // onSaveInstanceStateに渡すパラメータのキー
    private static final String SAVED_RECALL_PLAYBACK_DATA = "SAVED_RECALL_PLAYBACK_DATA"; // onSaveInstanceStateに渡すパラメータのキー
    private static final String SAVED_RECALL_IMAGE_INDEX = "SAVED_RECALL_IMAGE_INDEX"; // onSaveInstanceStateに渡すパラメータのキー

    /**
     * After a successful image, goToNextRecallImage waits this interval plus
     * RECALL_PLAYBACK_ANIM_DURATION, so a new Recall image appears every 8000 ms. Unready or
     * failed thumbnails wait RECALL_PLAYBACK_RETRY_INTERVAL instead.
     */
    private static final int RECALL_PLAYBACK_INTERVAL = 3000; // ミリ秒
    private static final int RECALL_PLAYBACK_RETRY_INTERVAL = 500; // ミリ秒
    /**
     * Scale the new Recall image starts from before it zooms to normal size during its fade-in. It
     * is passed to getFadeInZoomTopAnimation in both goToNextRecallImage and
     * updateRecallPlaybackByFixedImage.
     */
    private static final float RECALL_PLAYBACK_START_SCALE = 1.3f; // プレイバック時の開始倍率
    /**
     * Used for the Recall cross-fades, and also for the tile image cross-fades in
     * updateDashboardItemImage, removeDashboardItemImage and updateDashboardItemByOobeImage.
     */
    private static final int RECALL_PLAYBACK_ANIM_DURATION = 5000; // ミリ秒

    // 画面・レイアウト情報
    private View mDashboardBase; // ベースレイアウト
    /**
     * Recreated from mDisplayMetrics at the start of every updateLayout, so all pixel sizes and
     * isPortrait follow the orientation current at that call. Code that runs before the first
     * updateLayout uses the instance built in onCreate.
     */
    private DashboardSize mSizeCal; // サイズ計算バッファ

    // Recall
    private RelativeLayout mRecallBase; // Recall表示部分
    /**
     * The Recall area keeps a front and a back copy of each view. On every step the front takes
     * over what the back showed and fades out, while the back gets the new image and texts and
     * fades in, so the back views always hold the newest content.
     */
    private ImageView mRecallImageFore; // 表示中画像
    private ImageView mRecallImageBack; // 裏画像
    private FrameLayout mRecallGradient; // グラデーション表示部分
    private LinearLayout mRecallTextTableFore; // 表示中テキストボックス(グラデーション)
    private LinearLayout mRecallTextTableBack; // 裏テキストボックス(グラデーション)
    private TextView mRecallRecordedDateFore; // 表示中日付テキスト
    private TextView mRecallRecordedDateBack; // 裏日付テキスト
    private TextView mRecallDescriptionFore; // 表示中説明テキスト
    private TextView mRecallDescriptionBack; // 裏説明テキスト
    private View mRecallBottomSpacerFore; // 表示中テキストボックススペーサー（下)
    private View mRecallBottomSpacerBack; // 裏テキストボックススペーサー（下)

    // Dashboardアイテム
    private SlideTableView mTileTableView; // 表示コンテナ
    /**
     * Filled once in onCreate with one entry per sItemResources element, in the same order, so
     * index i in these three lists always belongs to sItemResources[i]. updateLayout and
     * updateDashboardCover both depend on that pairing.
     */
    private ArrayList<View> mTileViewList; // アイテムレイアウトリスト
    private ArrayList<ImageView> mTileImageViewList; // アイテムImageViewリスト
    private ArrayList<View> mTileImageCoverList; // アイテムImageCoverリスト
    /**
     * Inflated once in onCreate; every updateLayout adds it again below the tiles.
     */
    private View mTileBarView; // スタートボタンレイアウト
    /**
     * Maps each dashboard id to the last item reported for it; a key can hold null after a
     * response without an item. Restored from the disk cache in onCreate and saved in onPause. New
     * responses are compared against it to decide whether a new image is needed.
     */
    private HashMap<Integer, DashboardItemBean> mDashboardItems; // ダッシュボード項目（ダッシュボードID->ダッシュボード項目）
    /**
     * Recreated with every id false by each updateLayout. An id turns true when its tile gets any
     * image or is explicitly cleared, and showAdView returns early while any id is still false.
     */
    private SparseBooleanArray mShownDashboardFlags; // 表示した画像を判別するフラグ
    /**
     * Key 1 holds the Recall loading or fixed image; keys 2 to 5 hold the tile images. Emptied in
     * onPause, so updateLayout rebuilds the tiles from the thumbnail cache and resources at the
     * next resume.
     */
    private SparseArray<Bitmap> mDashboardImages; // 画像キャッシュ（ダッシュボードID->画像）
    /**
     * Whenever an entry of mDashboardImages is replaced, the previous bitmap is moved here under
     * the same id. Emptied together with mDashboardImages in onPause.
     */
    private SparseArray<Bitmap> mLastDashboardImages; // 画像キャッシュ（ダッシュボードID->画像）

    // 広告関連
    private SlideAdView mAdSlideView;
    /**
     * Taken from mAdSlideView in onCreate. It stays null if the ad setup there throws, which is
     * why every use checks it first.
     */
    private AdView mAdView; // 広告表示View
    /**
     * Both runnables are replaced on every updateLayout after the pending ones are removed from
     * mHandler, so at most one reveal and one slide are scheduled at a time.
     */
    private ShowEntireAdViewRunnable mShowEntireAdViewRunnable; // 広告View表示用コールバック
    private SlideTableDownRunnable mSlideTableDownRunnable; // 広告View表示用コールバック

    // お知らせ情報
    private Handler mHandler; // ハンドラ
    /**
     * Created in onCreate. Each onResume asks it whether the installed app may still be used, and
     * onDestroy releases it.
     */
    private PmoUpdateChecker mAppUpdateChecker; // アップデートチェッカー
    /**
     * Shared with DashboardActionHelper for the announcement check and the blog pages. Its
     * needDisplayAnnouncementIcon decides which menu resource updateOptionsMenu uses.
     */
    private PmoAnnouncementMgr mAnnouncementManager; // お知らせ関連処理

    // WEB関連
    private PmoWebConnectDashboard mPmoWebConnectDashboard; // Web接続処理
    /**
     * Keeps onResume from rebuilding the options menu after the first time. Later rebuilds come
     * from onAnnounceInfoUpdated and onConfigurationChanged.
     */
    private boolean mIsMenuUpdated = false; // メニュー初期更新フラグ
    /**
     * Lets showErrorResponseToast show a single error toast. It is turned off after a toast and
     * only turned on again when the user presses refresh.
     */
    private boolean mCanShowErrorResponseToast = true; // エラートーストフラグ

    // フラグ
    private boolean mIsRecallDataRequested = false; // Recallデータリクエスト済みフラグ

    /**
     * Read from AppSettingStore in every onResume. The click handlers write the stored flag but
     * not this field, so the tutorial branch keeps being taken until the next onResume refreshes
     * it.
     */
    private boolean mHasSsTutorialDisplayed = false; // SS説明フラグ

    // Intent関連
    private Intent mReceivedIntent; // 渡されたIntent

    // 広告表示
    private boolean mIsTableDisplayed = false; // 広告表示可能
    /**
     * Set by onAdLoaded, while mIsTableDisplayed is set by ShowEntireAdViewRunnable. showAdView
     * needs both, so whichever arrives second reveals the ad; resetAdView clears both.
     */
    private boolean mIsAdLoaded = false; // 広告ロード
    /**
     * Percentage of the ad height that must be visible before canSendImpression allows an
     * impression. It is 200 until onAdLoaded replaces it with the server value.
     */
    private int mImpressionBound = 200;

    // Recallデータ
    private RecallPlaybackBean mRecallPlaybackData = null;
    /**
     * mRecallPlaybackStarted says a Recall list is being played; mRecallPlaybackPaused halts the
     * timer loop while the activity is paused. RecallPlaybackRunnable only advances when playback
     * is started, and goToNextRecallImage returns at once while paused.
     */
    private boolean mRecallPlaybackStarted = false; // 画像表示有効フラグ
    private boolean mRecallPlaybackPaused = false; // 画像再生処理停止フラグ
    /**
     * Recreated by every startRecallPlayback. goToNextRecallImageAfterDelay removes and re-posts
     * whichever instance is current at the time.
     */
    private RecallPlaybackRunnable mRecallPlaybackRunnable = null; // システムタイマ用Runnable
    /**
     * Index of the next Recall item to show. It is incremented after a successful image or a
     * failure, and goToNextRecallImage wraps it to 0 when it is out of range.
     */
    private int mRecallImageIndex = 0; // 表示する画像のインデックス

    // ガイダンス
    private View mGuidanceView; // ガイダンスView
    /**
     * Passed into and returned from DashboardActionHelper.startManualUpload, so repeated taps
     * reuse the same dialog object. showGuidance checks isVisible on it.
     */
    private AddPhotoDialog mGuidanceDialog; // Addphotoダイアログ

    /**
     * Kept so onPause can dismiss the permission dialog if it is still showing.
     */
    private AlertDialog mPermissionErrDialog;//パーミッションエラーダイアログ

    // PMM
    private PmmUuidMgr mPmmUuidMgr;

    // コンストラクタ
    public DashboardActivity() {
        super(null);
    }

    /**
     * Saves the intent still waiting to be dispatched, the Recall data and the next image index,
     * so a recreated activity can continue the same playback. onRestoreInstanceState and onCreate
     * read the same keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 受信インテント退避
        outState.putParcelable(SAVED_RECEIVED_INTENT, mReceivedIntent);

        // リコールデータ退避
        outState.putParcelable(SAVED_RECALL_PLAYBACK_DATA, mRecallPlaybackData);

        // インデックス格納(再開時に1つ前のものから復旧する)
        outState.putInt(SAVED_RECALL_IMAGE_INDEX, mRecallImageIndex);
    }

    /**
     * Restores the same three values on recreation. The saved index is taken back by one, so the
     * image that was on screen is shown again first.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // 受信インテント復旧
        mReceivedIntent = savedInstanceState.getParcelable(SAVED_RECEIVED_INTENT);

        // リコールデータ復旧
        mRecallPlaybackData = savedInstanceState.getParcelable(SAVED_RECALL_PLAYBACK_DATA);

        // インデックス復旧（1つ前に修正する）
        mRecallImageIndex = savedInstanceState.getInt(SAVED_RECALL_IMAGE_INDEX) - 1;
        // For example, a saved index of 5 resumes at 4, while a saved 0 becomes -1 here and is
        // clamped back to 0.
        if (mRecallImageIndex < 0) {
            mRecallImageIndex = 0;
        }

    }

    /**
     * Creates the dashboard connection on the first call and returns that same object afterwards,
     * so every request and callback in this class goes through one mPmoWebConnectDashboard.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        if (mPmoWebConnectDashboard == null) {
            mPmoWebConnectDashboard = new PmoWebConnectDashboard(activity);
        }
        return mPmoWebConnectDashboard;
    }

    /**
     * Binds all views, builds the tile views once, restores the cached dashboard items and creates
     * the helpers. Any exception is logged and the activity stays open, so later methods can meet
     * fields that were never set. The tiles themselves are placed by updateLayout, called from
     * onResume.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            final Context appContext = getApplicationContext();

            // キャプションバー設定
            setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
            setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);

            super.onCreate(savedInstanceState);

            Resources resources = getResources();

            // 受信インテント取り出し
            // 画面回転などでSavedInstanceStateが渡された場合は、SavedInstanceStateから取り出さないと適正な値が取得できない
            if (savedInstanceState != null) {
                // On recreation, the intent still waiting to be dispatched comes from the saved
                // state rather than from getIntent.
                mReceivedIntent = savedInstanceState.getParcelable(SAVED_RECEIVED_INTENT);
            }

            // 受信インテントが渡されていなければ、このアクティビティ起動時のインテントを設定する
            if (mReceivedIntent == null) {
                // Takes the launch intent only when none was saved, then clears the activity's
                // intent, so onResume is the only place that consumes it.
                mReceivedIntent = getIntent();
                setIntent(null);
            }

            // レイアウト
            setContentView(R.layout.dashboard_activity);

            // アクションバー設定
            mActionBar.setMainTitleAndIcon(resources.getString(R.string.str_common_pm_playmemoriesonline),
                    resources.getDrawable(R.drawable.img_appicon_actionbar_noindicator), ActionBar.IconAction.ICON_ACTION_NORMAL);

            // ハンドラ
            mHandler = new Handler();

            // サイズ計算バッファ
            mDashboardBase = findViewById(R.id.dashboard_base_layout);
            // Built here so onCreate can size the ad area; updateLayout replaces it on each call.
            mSizeCal = new DashboardSize(mDisplayMetrics);

            // Recall表示部分
            mRecallBase = (RelativeLayout) findViewById(R.id.dashboard_recall);

            // 表示中画像(タップ処理あり)
            mRecallImageFore = (ImageView) findViewById(R.id.dashboard_recall_image_fore);
            // Either Recall image opens the playback screen. startRecallPlaybackActivity does
            // nothing while mRecallPlaybackData is null.
            mRecallImageFore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecallPlaybackActivity();
                }

            });

            // 裏画像(タップ処理あり)
            mRecallImageBack = (ImageView) findViewById(R.id.dashboard_recall_image_back);
            mRecallImageBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecallPlaybackActivity();
                }
            });

            // グラデーション部分
            mRecallGradient = (FrameLayout) findViewById(R.id.dashboard_image_gradient);

            // テキストボックス関連
            mRecallTextTableFore = (LinearLayout) findViewById(R.id.dashboard_text_table_fore);
            mRecallTextTableBack = (LinearLayout) findViewById(R.id.dashboard_text_table_back);
            mRecallRecordedDateFore = (TextView) findViewById(R.id.dashboard_recorded_date_fore);
            mRecallRecordedDateBack = (TextView) findViewById(R.id.dashboard_recorded_date_back);
            mRecallDescriptionFore = (TextView) findViewById(R.id.dashboard_recall_description_fore);
            mRecallDescriptionBack = (TextView) findViewById(R.id.dashboard_recall_description_back);
            mRecallBottomSpacerFore = findViewById(R.id.dashboard_recall_sapcer_fore);
            mRecallBottomSpacerBack = findViewById(R.id.dashboard_recall_sapcer_back);

            // ダッシュボード項目を保存ファイルから取得
            mDashboardItems = restoreDashboardItems();
            // With cached items, thumbnail requests are sent without a listener to fill the image
            // cache. updateLayout later picks the results up through getCachedItemImage.
            if (mDashboardItems != null) {
                // ダッシュボードアイテム画像リクエスト（画像キャッシュから画像を取得する）
                postAllDashboardItemImageRequest(mDashboardItems);
            }

            // ダッシュボード項目をキャッシュから取得できない場合は新規作成
            if (null == mDashboardItems) {
                // Without a readable cache file the map starts empty and is filled by
                // onDashboardItemFetched.
                mDashboardItems = new HashMap<Integer, DashboardItemBean>(sItemResources.length);
            }

            // 画像キャッシュの格納領域を確保
            mDashboardImages = new SparseArray<Bitmap>(sItemResources.length + 1);
            // A capacity of one more than the tile count leaves room for the Recall image stored
            // under key 1.
            mLastDashboardImages = new SparseArray<Bitmap>(sItemResources.length + 1);

            // 選択項目表示部分
            mTileTableView = (SlideTableView) findViewById(R.id.dashboard_item_table);

            // アイテムViewを保持するコレクションを用意して、Viewからアイテムを見つけやすくしておく
            mTileViewList = new ArrayList<View>(sItemResources.length);
            mTileImageViewList = new ArrayList<ImageView>(sItemResources.length);
            mTileImageCoverList = new ArrayList<View>(sItemResources.length);
            // Tiles are inflated with attachToRoot false. They are only added to mTileTableView by
            // updateLayout, which removes and re-adds them on every layout pass.
            for (int i = 0; i < sItemResources.length; i++) {
                // ダッシュボードアイテムを構成するViewをインフレートし、コレクションに追加
                View tileView = getLayoutInflater().inflate(R.layout.dashboard_tile, mTileTableView, false);
                mTileViewList.add(tileView);
                // ダッシュボードアイテムImageViewをコレクションに追加
                ImageView tileImage = (ImageView) tileView.findViewById(R.id.dashboard_tile_image);
                mTileImageViewList.add(tileImage);
                // ダッシュボードアイテムCoverをコレクションに追加
                View tileCover = tileView.findViewById(R.id.dashboard_tile_cover);
                mTileImageCoverList.add(tileCover);
            }

            // スタートボタン
            mTileBarView = getLayoutInflater().inflate(R.layout.ss_start_button, mTileTableView, false);
            // The first press while the tutorial flag reads as unset shows the tutorial with
            // INTENT_REQUEST_SHOW_TUTORIAL_BEFORE_NEW; a RESULT_OK from it makes onResume open
            // collection creation. Presses after that open creation directly.
            mTileBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // チュートリアル表示済みかどうかで処理を切り分け
                    if (!mHasSsTutorialDisplayed) {
                        // 新規スタートボタンなので、New SS Album画面へのチュートリアルへ
                        DashboardActionHelper.showSsTutorial(DashboardActivity.this, INTENT_REQUEST_SHOW_TUTORIAL_BEFORE_NEW);
                        // 一度処理を行ったので、表示済みフラグたてる
                        AppSettingStore.getInstance(appContext).setSsTutorialDisplayed();
                    } else {
                        // 表示済みの場合はSSコレクション作成画面起動
                        DashboardActionHelper.createSsCollection(DashboardActivity.this, INTENT_REQUEST_CREATE_SS_COLLECTION);
                    }
                }
            });

            // ガイダンス
            mGuidanceView = findViewById(R.id.guidance_base_layout);
            // The guidance icon and the guidance button both start manual upload; they differ only
            // in the trigger name passed on.
            ImageView guidanceIcon = (ImageView) mGuidanceView.findViewById(R.id.guidance_icon);
            guidanceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGuidanceDialog = DashboardActionHelper.startManualUpload(DashboardActivity.this, mGuidanceView, mGuidanceDialog,
                            "UploadManuallyByOobeImage");
                }
            });
            Button guidanceBtn = (Button) mGuidanceView.findViewById(R.id.guidance_button);
            guidanceBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGuidanceDialog = DashboardActionHelper.startManualUpload(DashboardActivity.this, mGuidanceView, mGuidanceDialog,
                            "UploadManuallyByOobeButton");
                }
            });

            // 広告表示領域生成
            try {
                // 広告表示領域サイズ取得
                int adWidth = mSizeCal.getPixelSize(DashboardSize.AD_WIDTH);
                // Ad setup has its own try, so a failure here leaves mAdView null while the rest
                // of onCreate still runs. loadAd, refreshAd, onPause and onDestroy check for null.
                // The ad panel stays invisible until showAdView.
                int adHeight = mSizeCal.getPixelSize(DashboardSize.AD_HEIGHT);

                mAdSlideView = (SlideAdView) findViewById(R.id.dashboard_ad_scroll);
                mAdSlideView.initialize(adWidth, adHeight);

                mAdView = mAdSlideView.getAdView();
                mAdSlideView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }

            // お知らせ関連処理
            mAnnouncementManager = new PmoAnnouncementMgr();

            // アップデートチェッカー
            mAppUpdateChecker = new PmoUpdateChecker();

            // PMM UUID管理
            mPmmUuidMgr = new PmmUuidMgr(getApplicationContext());
        } catch (Exception e) {
            // Any exception during setup is only logged. If a missing field later throws inside
            // onResume, its catch finishes the activity.
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Releases the ad and the update checker and stops the Recall timer. Each release is guarded
     * because onCreate may have failed before creating them.
     */
    @Override
    protected void onDestroy() {
        PmoLog.v(TAG);

        super.onDestroy();

        // 広告の解放
        if (mAdView != null) {
            mAdView.onDestroy();
        }

        // アップデートチェッカー 解放
        if (mAppUpdateChecker != null) {
            mAppUpdateChecker.release();
        }

        stopRecallPlayback();
    }

    // アップロード状況が変化したら呼ばれる。
    @Override
    public void updatedModel(UploadModelObserver.ChangedStatus changedStatus) {
        // Reacts only to UPLOAD_FINISHED. The refetch is posted to mHandler, which onCreate made
        // on the main thread, and it is skipped if mIsRunning is false when it runs. Unlike
        // updateDashboardItems, the friends collections are not requested here.
        if (changedStatus == UploadModelObserver.ChangedStatus.UPLOAD_FINISHED) {
            // アップロード完了後、カバー画像を再取得する
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsRunning) {
                        try {
                            // タイル
                            mPmoWebConnectDashboard.postCoverItemRequestForAll(getApplicationContext());
                            // Collection
                            mPmoWebConnectDashboard.postCoverItemRequestForMyCollections(getApplicationContext());
                            // SsCollection
                            mPmoWebConnectDashboard.postCoverItemRequestForSsCollections(getApplicationContext());
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                        }
                    }
                }
            });
        }
    }

    // Recall Playbackの情報を更新します。
    private void updateRecallPlayback() {
        // Hides the guidance and clears mIsRecallDataRequested before posting the Recall request.
        // onRecallItemsFetched sets the flag again, so the guidance can only be shown after an
        // answer has arrived.
        PmoLog.v(TAG);

        try {
            dismissGuidanceView();

            mIsRecallDataRequested = false;
            mPmoWebConnectDashboard.postRecallItemsRequest(this);
            mActionBar.setMainTitle(getResources().getString(R.string.str_common_pm_playmemoriesonline));
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // Dashboardアイテムの情報を更新します。
    private void updateDashboardItems() {
        // Asks for the cover item of each of the four tiles; every answer arrives in
        // onDashboardItemFetched with its dashboard id.
        PmoLog.v(TAG);

        try {
            mPmoWebConnectDashboard.postCoverItemRequestForAll(this);
            mPmoWebConnectDashboard.postCoverItemRequestForMyCollections(this);
            mPmoWebConnectDashboard.postCoverItemRequestForFriendsCollections(this);
            mPmoWebConnectDashboard.postCoverItemRequestForSsCollections(this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // Dashboardに項目の表示フラグをリセットします。
    private void resetShownDashboardFlags() {
        // 全項目を未表示にする
        mShownDashboardFlags = new SparseBooleanArray(sItemResources.length);
        // Every id starts out unshown, so the ad cannot appear until each tile gets an image
        // again, either in this layout pass or in a later callback.
        for (int i = 0; i < sItemResources.length; i++) {
            mShownDashboardFlags.put(sItemResources[i].mDashboardId, false);
        }
    }

    // レイアウトを更新します。
    @SuppressWarnings("deprecation")
    private void updateLayout() {
        // Rebuilds the screen for the current orientation: Recall image and gradient sizes, the
        // tile grid with staggered fade-ins, the start button, the ad panel position, and the
        // timers that later reveal the ad and slide the table. Called from onResume and
        // onConfigurationChanged. It resets mShownDashboardFlags and reads the image caches, so
        // images already held are reused.
        PmoLog.v(TAG);

        Resources resources = getResources();
        // サイズ計算初期化
        mSizeCal = new DashboardSize(mDisplayMetrics);

        // イメージサイズ
        int imageWidth = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_WIDTH);
        int imageHeight = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_HEIGHT);
        RelativeLayout.LayoutParams relativeLayoutParam;

        // イメージレイアウト設定（ベース部分）
        relativeLayoutParam = (RelativeLayout.LayoutParams) mRecallBase.getLayoutParams();
        relativeLayoutParam.width = imageWidth;
        relativeLayoutParam.height = imageHeight;
        // Layout params persist between calls, so each branch first removes the rules set by the
        // other orientation (addRule with 0) and then adds its own.
        if (mSizeCal.isPortrait()) {
            // 縦向
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            // 横向
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // イメージレイアウト設定（イメージ部分）
        ViewGroup.LayoutParams layoutParam;

        layoutParam = mRecallImageFore.getLayoutParams();
        layoutParam.width = imageWidth;
        layoutParam.height = imageHeight;
        layoutParam = mRecallImageBack.getLayoutParams();
        layoutParam.width = imageWidth;
        layoutParam.height = imageHeight;

        // Once playback has started the Recall images are left alone; otherwise the loading image
        // is redrawn at the new size.
        if (!mRecallPlaybackStarted) {
            setLoadingImage();
        }

        // グラデーションレイアウト設定（ベース部分）
        relativeLayoutParam = (RelativeLayout.LayoutParams) mRecallGradient.getLayoutParams();
        // The gradient runs across the full width under the image in portrait and along the full
        // height beside it in landscape, each with a matching drawable.
        if (mSizeCal.isPortrait()) {
            // 縦向
            relativeLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            relativeLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.MAIN_GRADIENT_LENGTH);
            relativeLayoutParam.topMargin = mSizeCal.getPixelSize(DashboardSize.MAIN_GRADIENT_TOP_MARGIN);
            relativeLayoutParam.leftMargin = mSizeCal.getPixelSize(DashboardSize.MAIN_GRADIENT_LEFT_MARGIN);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mRecallGradient.setBackgroundResource(R.drawable.dashboard_gradient_port);
        } else {
            // 横向
            relativeLayoutParam.width = mSizeCal.getPixelSize(DashboardSize.MAIN_GRADIENT_LENGTH);
            relativeLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
            relativeLayoutParam.topMargin = mSizeCal.getPixelSize(DashboardSize.MAIN_GRADIENT_TOP_MARGIN);
            relativeLayoutParam.leftMargin = mSizeCal.getPixelSize(DashboardSize.MAIN_GRADIENT_LEFT_MARGIN);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mRecallGradient.setBackgroundResource(R.drawable.dashboard_gradient_land);
        }

        // ダッシュボードアイテムサイズ
        int dashboardItemWidth = mSizeCal.getPixelSize(DashboardSize.TILE_WIDTH);
        int dashboardItemHeight = mSizeCal.getPixelSize(DashboardSize.TILE_HEIGHT);
        int dashboardItemPadding = mSizeCal.getPixelSize(DashboardSize.TILE_INTERVAL);

        // テーブルの重なりを誤認しないようにするための調整値
        int tableAdditionalPadding = 0;

        // 広告表示領域生成
        int adHeight = mSizeCal.getPixelSize(DashboardSize.AD_HEIGHT);
        // In portrait the table starts taller by one ad height plus one tile gap, and the Recall
        // text spacers grow by the same amount. SlideTableDownRunnable removes this extra once the
        // table has slid down.
        if (mSizeCal.isPortrait()) {
            // 縦向
            tableAdditionalPadding = adHeight + dashboardItemPadding;
        }

        // テーブルマージン
        int tableMargin = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_BOTTOM_MARGIN);

        // ダッシュボードアイテムContainer 処理
        mTileTableView.setSlideEnabled(false);
        mTileTableView.setBackgroundColor(Color.TRANSPARENT);
        mTileTableView.removeAllViews();
        relativeLayoutParam = (RelativeLayout.LayoutParams) mTileTableView.getLayoutParams();
        relativeLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_HEIGHT) + tableAdditionalPadding;
        relativeLayoutParam.width = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_WIDTH);
        relativeLayoutParam.rightMargin = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_RIGHT_MARGIN);
        relativeLayoutParam.bottomMargin = tableMargin;
        // The extra portrait padding goes at the bottom, so the tiles keep their place at the top
        // of the enlarged table.
        mTileTableView.setPadding(0, mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_TOP_PADDING), 0,
                mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_BOTTOM_PADDING) + tableAdditionalPadding);
        // Portrait centres the table horizontally at the bottom; landscape pins it to the bottom
        // right.
        if (mSizeCal.isPortrait()) {
            // 縦向
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            // 横向
            relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            relativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // テキストボックス
        layoutParam = mRecallTextTableFore.getLayoutParams();
        layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mRecallTextTableFore.setPadding(mSizeCal.getPixelSize(DashboardSize.TEXT_LEFT_PADDING), 0,
                mSizeCal.getPixelSize(DashboardSize.TEXT_RIGHT_PADDING), 0);

        // スペーサー
        LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) mRecallBottomSpacerFore.getLayoutParams();
        // The portrait spacer also includes tableAdditionalPadding, which is 0 in landscape.
        linearLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.TEXT_BOTTOM_PADDING) + tableAdditionalPadding;

        // テキストボックス
        layoutParam = mRecallTextTableBack.getLayoutParams();
        layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mRecallTextTableBack.setPadding(mSizeCal.getPixelSize(DashboardSize.TEXT_LEFT_PADDING), 0,
                mSizeCal.getPixelSize(DashboardSize.TEXT_RIGHT_PADDING), 0);

        // スペーサー
        linearLayoutParam = (LinearLayout.LayoutParams) mRecallBottomSpacerBack.getLayoutParams();
        linearLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.TEXT_BOTTOM_PADDING) + tableAdditionalPadding;

        // 背景明暗設定
        if (mSizeCal.isPortrait()) {
            // In portrait the gradient sits behind the text itself; in landscape mRecallGradient
            // provides the shading and the text background stays transparent.
            mRecallTextTableFore.setBackgroundResource(R.drawable.dashboard_gradient_port);
            mRecallTextTableBack.setBackgroundResource(R.drawable.dashboard_gradient_port);
        } else {
            mRecallTextTableFore.setBackgroundColor(Color.TRANSPARENT);
            mRecallTextTableBack.setBackgroundColor(Color.TRANSPARENT);
        }

        // 表示済みフラグをリセット
        resetShownDashboardFlags();

        // ダッシュボードアイテムを配置
        int referenceTop = 0;
        int referenceLeft = 0;
        int index = 0;
        // Tiles fill two columns per row in sItemResources order. With four items, index 0 (id 2)
        // and index 1 (id 3) go to row 0, and index 2 (id 5) and index 3 (id 4) go to row 1. Each
        // sits at left (width+gap)*column and top (height+gap)*row.
        int itemsTotal = sItemResources.length;
        int columIndex = 0;
        int rowIndex = 0;
        for (; index < itemsTotal;) {
            // A continue still runs columIndex++ and index++, so a missing view or item leaves an
            // empty cell instead of shifting the others.
            for (columIndex = 0; columIndex < 2 && index < itemsTotal; columIndex++, index++) {
                // Dashboardアイテムを取得
                View itemView = mTileViewList.get(index);
                if (itemView == null) {
                    PmoLog.e(TAG, "itemView == null --- index:" + index);
                    continue;
                }
                DashboardItemDto item = sItemResources[index];
                if (item == null) {
                    PmoLog.e(TAG, "item == null --- index:" + index);
                    continue;
                }

                // 配置位置を計算
                referenceTop = (dashboardItemHeight + dashboardItemPadding) * rowIndex;
                referenceLeft = (dashboardItemWidth + dashboardItemPadding) * columIndex;

                // 各タイルを表示
                FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(dashboardItemWidth, dashboardItemHeight);
                frameLayoutParam.setMargins(referenceLeft, referenceTop, 0, 0);
                frameLayoutParam.gravity = Gravity.START | Gravity.TOP;
                mTileTableView.addView(itemView, frameLayoutParam);

                // アニメーション
                AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
                anim1.setDuration(AD_ALPHA_ANIM_DURATION);
                // index is not incremented yet at this point, so tiles 0 to 3 start fading at 500,
                // 1000, 1500 and 2000 ms.
                anim1.setStartOffset((index + 1) * (AD_SHOW_DURATION / 8));
                itemView.startAnimation(anim1);

                // タイルの画像
                ImageView itemImage = mTileImageViewList.get(index);
                // The cover view below carries the same id tag. The findViewWithTag lookups in the
                // update methods reject a match that is not an ImageView.
                itemImage.setTag(item.mDashboardId); // タグにIDを格納して、あとでViewを見つけやすくする

                // ダッシュボードアイテムをIDから特定
                int itemId = item.mDashboardId;
                DashboardItemBean itemData = mDashboardItems.get(itemId);

                // 画像キャッシュ検索
                Bitmap cachedBitmap = mDashboardImages.get(itemId);

                // キャッシュが無ければ、コンテンツがある項目はサムネイル、無い項目はリソース画像を設定
                if (null == cachedBitmap && null != itemData) {
                    if (itemData.hasContents()) {
                        // DTOが有効な場合は画像読み込みリクエスト
                        Bitmap serviceImage = getCachedItemImage(itemData);
                        // サービスからサムネイルが取得できた場合のみ設定、それ以外は非表示
                        if (serviceImage != null) {
                            cachedBitmap = createRectCroppedBitmap(serviceImage, dashboardItemWidth, dashboardItemHeight);
                        }
                        // Null may be stored here, and it reads the same as a missing entry, so
                        // the next pass tries the thumbnail cache again.
                        mDashboardImages.put(item.mDashboardId, cachedBitmap);
                    } else {
                        // DTOが無効ならリソースを使用
                        cachedBitmap = createRectCroppedBitmap(item.mDashboardIconResId, dashboardItemWidth, dashboardItemHeight);
                        mLastDashboardImages.put(itemId, mDashboardImages.get(itemId));
                        mDashboardImages.put(itemId, cachedBitmap);
                    }
                }
                // Setting null clears any image left from an earlier pass. The tile only counts as
                // shown when a bitmap was actually set.
                itemImage.setImageBitmap(cachedBitmap);

                if (cachedBitmap != null) {
                    // 画像表示済みのため対応する項目の表示フラグをon
                    mShownDashboardFlags.put(itemId, true);
                }

                // 透明画像
                View itemCover = mTileImageCoverList.get(index);
                // The click listener reads the id back from the view's tag rather than capturing
                // the loop variables.
                itemCover.setTag(item.mDashboardId); // タグにIDを格納して、あとでViewを見つけやすくする
                itemCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null) {
                            PmoLog.e(TAG, "view == null");
                            return;
                        }

                        // 対応するダッシュボードアイテムを取得
                        int itemId = (Integer) view.getTag();
                        selectDashboardItem(itemId);
                    }
                });

                // tileimage上のテキスト
                TextView itemTitle = (TextView) itemView.findViewById(R.id.dashboard_tile_title);
                itemTitle.setText(resources.getString(item.mDashboardTextResId));
            }
            // 次の行へ
            rowIndex++;
        }

        // スタートボタンを描画
        int barHeight = mSizeCal.getPixelSize(DashboardSize.TILE_BAR_HEIGHT);
        // The start button sits below exactly two tile rows, which fits the four entries of
        // sItemResources laid out two per row.
        referenceTop = (dashboardItemHeight + dashboardItemPadding) * 2;

        // スタートボタンの位置計画
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        barParams.setMargins(0, referenceTop, 0, 0);
        barParams.gravity = Gravity.START | Gravity.TOP;
        mTileTableView.addView(mTileBarView, barParams);

        // 描画アニメーション
        AlphaAnimation anim1 = new AlphaAnimation(0.0f, 1.0f);
        anim1.setDuration(AD_ALPHA_ANIM_DURATION);
        // index is 4 after the loop, so the start button starts fading at (4 + 1) * 500 = 2500 ms,
        // after the last tile.
        anim1.setStartOffset((index + 1) * (AD_SHOW_DURATION / 8));
        mTileBarView.startAnimation(anim1);

        // 広告スクロール再配置
        mAdSlideView.setSize(mSizeCal.getPixelSize(DashboardSize.AD_WIDTH), mSizeCal.getPixelSize(DashboardSize.AD_HEIGHT));
        RelativeLayout.LayoutParams adParam = (RelativeLayout.LayoutParams) mAdSlideView.getLayoutParams();
        // The ad panel uses the table's right margin so the two line up.
        adParam.rightMargin = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_RIGHT_MARGIN);

        // 広告表示スケジュール（ダッシュボード項目を500msずつ遅らせて表示、全要素が表示されたら広告を表示＋AD_SHOW_DURATION後にスライド）
        // 各コマンドインスタンス生成
        int delayForShowAd = (sItemResources.length + 2) * (AD_SHOW_DURATION / 8);
        // With four items the ad is revealed at (4 + 2) * 500 = 3000 ms, and the table slides down
        // at 3000 + 4000 + 1000 = 8000 ms.
        int delayForScrollPanel = delayForShowAd + AD_SHOW_DURATION + AD_ALPHA_ANIM_DURATION;

        // 広告表示
        mIsTableDisplayed = false; // リセット
        // Old callbacks are removed before fresh runnables are posted, so a rotation or a repeated
        // resume never leaves two reveals or two slides pending.
        mHandler.removeCallbacks(mShowEntireAdViewRunnable); // リセット
        mShowEntireAdViewRunnable = new ShowEntireAdViewRunnable(); // リセット
        mHandler.postDelayed(mShowEntireAdViewRunnable, delayForShowAd);

        // スライドディスプレイ表示
        mHandler.removeCallbacks(mSlideTableDownRunnable); // リセット
        mSlideTableDownRunnable = new SlideTableDownRunnable(); // リセット
        mHandler.postDelayed(mSlideTableDownRunnable, delayForScrollPanel);

        // Cover colours depend on mDashboardItems, so they are refreshed after every layout.
        updateDashboardCover();
    }

    /**
     * ダッシュボード項目＜＝＞アイテムのカバー画像の更新します。
     */
    private void updateDashboardCover() {
        // Collects the list indexes of tiles whose items have contents. Those covers get the light
        // background, and all others, including tiles with no item, get the dark one. The indexes
        // line up because mTileImageCoverList follows sItemResources order.
        final HashSet<Integer> userContentTileList = new HashSet<Integer>(sItemResources.length);
        int count;
        // No.01 ユーザーコンテンツを持つダッシュボード項目のアイテム index をリストアップ
        for (int i = 0; i < sItemResources.length; i++) {
            DashboardItemDto itemInfo = sItemResources[i];
            if (itemInfo == null) {
                PmoLog.e(TAG, "itemInfo == null");
                continue;
            }
            int itemId = itemInfo.mDashboardId;
            DashboardItemBean item = mDashboardItems.get(itemId);
            if (item == null) {
                PmoLog.e(TAG, "item == null");
                continue;
            }
            View view = mTileImageCoverList.get(i);
            if (view == null) {
                PmoLog.e(TAG, "view == null");
                continue;
            }

            if (item.hasContents()) {
                userContentTileList.add(i);
            }
        }

        // No.02 ユーザーコンテンツを持つ項目のみ色付け
        count = mTileImageCoverList.size();
        for (int i = 0; i < count; i++) {
            View view = mTileImageCoverList.get(i);
            if (view == null) {
                PmoLog.e(TAG, "view == null");
                continue;
            }

            if (userContentTileList.contains(i)) {
                // ユーザーコンテンツを持つ場合は明るい背景画像
                view.setBackgroundResource(R.drawable.dashboard_tile_light);
            } else {
                // ユーザーコンテンツを持たない場合はデフォルトの暗い背景画像
                view.setBackgroundResource(R.drawable.dashboard_tile_dark);
            }
        }
    }

    @Override
    protected void onResume() {
        // Handles a stored activity result first, then a pending intent, since either may start
        // another screen and return early. Only after that does it check for an app update,
        // rebuild the layout, start data requests, load the ad and register observers. Any
        // exception finishes the activity.
        PmoLog.v(TAG);

        super.onResume();

        try {
            // アクティビティの結果を取得し、処理する
            ActivityResultDto result = mActivityResult;
            mActivityResult = null;
            if (result != null) {
                switch (result.mRequestCode) {
                case INTENT_REQUEST_DEVELOPER_SETTINGS:
                case INTENT_REQUEST_SHOW_TEST_ACTIVITY:
                    // A finish request coming back from the developer settings or test screen
                    // closes the dashboard too.
                    if (result.mResultCode == ActivityResultDto.RESULT_FINISH_REQUIRED) {
                        finish();
                        return;
                    }
                    break;

                case INTENT_REQUEST_CREATE_SS_COLLECTION:
                    // 新しいスライドショーを作った場合及びキャンセルしない場合は詳細を開くために保持する
                    if (result.mResultCode == RESULT_OK) {
                        // 戻りインテントが存在
                        Intent intent = result.mIntent;
                        if (null != intent) {
                            // A created collection id becomes a pending show-detail intent, which
                            // the intent dispatch below handles in this same onResume.
                            String collectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
                            if (false == TextUtils.isEmpty(collectionId)) {
                                Intent newIntent = new Intent();

                                // Actionをセット
                                newIntent.setAction("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL");

                                // コレクションIDセット
                                newIntent.putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", collectionId);

                                // 受け取りIntent設定
                                mReceivedIntent = newIntent;
                            }
                        }
                    }
                    break;

                case INTENT_REQUEST_SHOW_TUTORIAL_BEFORE_NEW:
                    // スタートボタンチュートリアルで Startが押された場合、SSコレクション作成画面へ
                    if (result.mResultCode == RESULT_OK) {
                        // Returning here leaves the dashboard unbuilt while the creation screen
                        // opens.
                        DashboardActionHelper.createSsCollection(this, INTENT_REQUEST_CREATE_SS_COLLECTION);
                        return;
                    }
                    break;

                case INTENT_REQUEST_SHOW_TUTORIAL_BEFORE_LIST:
                    // チュートリアルで Startが押された場合、SSリストへ
                    if (result.mResultCode == RESULT_OK) {
                        DashboardActionHelper.showSsList(this);
                        return;
                    }
                    break;

                default:
                    PmoLog.e(TAG, "invalid request code: " + result.mRequestCode);
                    break;
                }
            }

            // 受け取りIntentがあれば専用処理へ分岐
            if (null != mReceivedIntent) {
                // The pending intent is swapped for an empty one whose action is null, so nothing
                // is dispatched again on the next resume.
                Intent receivedIntent = mReceivedIntent;
                // 初期化
                mReceivedIntent = new Intent();

                String action = receivedIntent.getAction();
                Bundle extras = receivedIntent.getExtras();

                Intent intent = null;
                // 受け取ったAction文字列ごとに処理を割り当て
                if (false == TextUtils.isEmpty(action)) {
                    // Calendar表示
                    if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_CALENDAR")) {
                        // Each recognised action maps to a target activity that receives the same
                        // action and, in most branches, the received extras.
                        intent = new Intent(this, CalendarActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        // My Collections List
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_MY_COLLECTION_LIST")) {
                        intent = new Intent(this, AlbumListActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        // These album-list extras match the ones selectDashboardItem sends for the
                        // tile with id 3 (display kind 1). The friends branches below use display
                        // kind 2 and the friends title.
                        intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_mylists);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
                        // My Collections Detail
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_MY_COLLECTION_DETAIL")) {
                        intent = new Intent(this, AlbumListActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_mylists);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
                        // Friend Collections List
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_LIST")) {
                        intent = new Intent(this, AlbumListActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_friends);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 2);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
                        // Friend Collections Detail
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_FRIENDS_COLLECTION_DETAIL")) {
                        intent = new Intent(this, AlbumListActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_friends);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 2);
                        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
                        // SS Collections List
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_LIST")) {
                        intent = new Intent(this, SsCollectionListActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        // SS Collections Detail
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_SS_COLLECTION_DETAIL")) {
                        intent = new Intent(this, SsCollectionListActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        // Event Detection
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_START_EVENT_DETECTION_FROM_BADGE")) {
                        // Event detection receives only the action, without the received extras.
                        intent = new Intent(this, EventDetectionActivity.class);
                        intent.setAction(action);
                        // AllSync設定画面への遷移
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_ALLSYNC_SETTINGS")) {
                        intent = new Intent(this, SettingsActivity.class);
                        intent.setAction(action);
                        if (null != extras) {
                            intent.putExtras(extras);
                        }
                        // リコールプレイバックの遷移
                    } else if (action.equals("jp.co.draratro.tablet.PersonalSpace.ACTION_SHOW_RECALL_PLAY_BACK")) {

                        // The Recall action opens no activity through the shared path. Valid data
                        // is stored and the playback screen opened directly; because intent stays
                        // null, the dashboard then builds itself and plays the same data.
                        Parcelable parcel = receivedIntent.getParcelableExtra("jp.co.draratro.tablet.PersonalSpace.KEY_RECALL_DATA");
                        // 正常なデータが渡されていればリコールを開く
                        if (null != parcel && parcel instanceof RecallPlaybackBean) {
                            mRecallPlaybackData = receivedIntent.getParcelableExtra("jp.co.draratro.tablet.PersonalSpace.KEY_RECALL_DATA");
                            startRecallPlaybackActivity();
                        }
                    }
                }

                // 新画面へ遷移
                if (null != intent) {
                    // Calendar prefetching is stopped before any of these screens opens, the
                    // Calendar one included, whereas the tile path in selectDashboardItem keeps it
                    // running for Calendar.
                    CalendarPrefetcher.stopPrefetching();
                    // アクティビティを起動
                    startActivity(intent);
                    // Leaving here skips the layout and the requests; they run on the next resume.
                    return;
                }
            }

            // ページ名送信
            SiteCatalystHelper.sendPageName("UI-GMENU");

            // アップデートが必要な場合 ActivityResult にして終了
            if (!mAppUpdateChecker.canUseCurrentApp(this)) {
                // Sets the result and then throws, so the catch at the end finishes the activity.
                setResult(ActivityResultDto.RESULT_UPDATE_REQUIRED);
                throw new IllegalStateException("RESULT_UPDATE_REQUIRED");
            }

            // SS表示済みフラグを取得しておく
            mHasSsTutorialDisplayed = AppSettingStore.getInstance(this).hasSsTutorialDisplayed();

            // レイアウト更新
            resetAdView();
            // resetAdView hides the ad before updateLayout schedules the new reveal.
            updateLayout();
            // レスポンスリスナー
            mPmoWebConnectDashboard.setPmoResponseListener(this);
            // ローディング画像
            setLoadingImage();
            // Recall更新
            if (null != mRecallPlaybackData) {
                // 外部から渡されているとき無条件に
                startRecallPlayback();
            } else if (!mRecallPlaybackStarted && !mIsRecallDataRequested) {
                // リコールプレイバックが開始されていなければ、リフレッシュ
                updateRecallPlayback();
            }
            // startRecallPlayback does not schedule anything while the paused flag from onPause is
            // set. This call clears the flag and schedules the first step at once.
            resumeRecallPlayback();
            // Dashboardアイテム更新
            updateDashboardItems();
            // メニュー更新
            if (!mIsMenuUpdated) {
                updateOptionsMenu();
                mIsMenuUpdated = true;
            }

            // アナウンスチェック
            DashboardActionHelper.startAnnouncementCheck(this, mAnnouncementManager, this);

            // 広告読み込み
            loadAd();

            // アップロード系オブザーバー設定
            UploadModelHelper.addModelObserverForManual(this, this);

            // PMMUUIDが必要な場合はAPIを叩いて送信する
            postPmmUuidIfNeeded();

            // パーミッションチェック
            showNotHasPermissionDialogIfNeeded();
        } catch (Exception e) {
            // Any failure during resume, the update check included, finishes the dashboard.
            PmoLog.e(TAG, e);
            finish();
        }
    }

    /**
     * Shows a dialog when reading external storage is not granted. Pressing its button finishes
     * the activity, and onPause dismisses the dialog if it is still open.
     */
    private void showNotHasPermissionDialogIfNeeded() {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mPermissionErrDialog = PermissionHelper.showPermissionNotGrantedDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    // 広告表示をリセットします。
    private void resetAdView() {
        // Disables table sliding and hides the ad and makes it unclickable. It clears both reveal
        // conditions, so showAdView waits for a new load and a new table display.
        mTileTableView.setSlideEnabled(false);

        mAdSlideView.setVisibility(View.INVISIBLE);
        mAdSlideView.setClickable(false);

        mIsTableDisplayed = false;
        mIsAdLoaded = false;
    }

    // 広告を読み込みます。
    private void loadAd() {
        // Resumes the ad view and starts a load whose completion arrives in onAdLoaded or
        // onAdLoadFailed. Without an ad view the exception is only logged.
        try {
            if (mAdView == null) {
                throw new IllegalStateException("mAdView == false");
            }

            mAdView.onResume();
            mAdView.loadAd(this); // 読み込み完了後 onAdLoaded()が呼ばれる

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return;
    }

    // 広告を再読みこみします。
    private void refreshAd() {
        // Uses a full load until an ad has loaded once since the last resetAdView, and a reload
        // after that.
        try {
            if (mAdView == null) {
                throw new IllegalStateException("mAdView == false");
            }

            if (!mIsAdLoaded) {
                // 一度でも広告が表示されていなければ、通常ロードと同じ
                PmoLog.e("mIsAdLoaded == false");
                mAdView.loadAd(this);
            } else {
                mAdView.reloadAd();
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return;
    }

    /**
     * Records the load and the server's impression threshold, then tries showAdView. If the table
     * is not displayed yet, ShowEntireAdViewRunnable makes the same call later.
     */
    @Override
    // 広告表示が準備完了になったとき呼ばれる
    public void onAdLoaded(int adWidth, int adHeight, int impBound) {
        PmoLog.d(TAG);

        // 広告のロード完了をフラグに記録
        mIsAdLoaded = true;

        // サーバー設定された広告表示率設定を取得
        mImpressionBound = impBound;

        // 条件がそろったら広告を表示する
        showAdView();
    }

    /**
     * Only hides the panel. mIsAdLoaded stays false, so showAdView keeps the ad hidden until a
     * later load succeeds.
     */
    @Override
    // 広告表示が準備できなかったとき呼ばれる
    public void onAdLoadFailed() {
        PmoLog.e(TAG);
        mAdSlideView.setVisibility(View.INVISIBLE);
    }

    // 広告がタップできるか調べます。
    private boolean canClickAd(int adHeight) {
        // The visible part is the distance from the table bottom to the ad bottom, taken as a
        // whole percentage of the ad height. With adHeight 100, 85 visible pixels give 85 and
        // allow taps; 79 do not.
        boolean clickable = false;
        // タップできる条件：最低80%以上が出現している
        if (mAdSlideView.getVisibility() == View.VISIBLE) {
            int adVisibleSize = mAdSlideView.getBottom() - mTileTableView.getBottom();
            if ((adVisibleSize * 100) / adHeight >= 80) {
                clickable = true;
            }
        }

        return clickable;
    }

    // インプレッションが送信できるかその判断をします
    private boolean canSendImpression(int adHeight) {
        // Measures from where the table content ends, removing any padding beyond
        // TILE_TABLE_BOTTOM_PADDING, such as the extra portrait padding before the slide-down.
        // With adHeight 100 and a bound of 50, 60 visible pixels allow an impression and 40 do
        // not.
        boolean sendable = false;

        // インプ送信条件：サーバ設定値以上の広告が表示されている
        if (mAdSlideView.getVisibility() == View.VISIBLE) {
            int itemTableBottom = mTileTableView.getBottom() - mTileTableView.getPaddingBottom()
                    + mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_BOTTOM_PADDING);
            int adVisibleSize = mAdSlideView.getBottom() - itemTableBottom;
            if ((adVisibleSize * 100) / adHeight >= mImpressionBound) {
                sendable = true;
            }
        }

        return sendable;
    }

    // 広告View表示用関数
    private void showAdView() {
        // Shows the ad only when the view exists, the table reveal has run, the ad has loaded and
        // every tile id in mShownDashboardFlags is true. Otherwise it returns and relies on a
        // later caller.
        if ((null != mAdView) && (mIsTableDisplayed) && (mIsAdLoaded)) {
            // ダッシュボード項目がすべて出現しているはず
            for (int i = 0; i < sItemResources.length; i++) {
                if (!mShownDashboardFlags.get(sItemResources[i].mDashboardId)) {
                    return;
                }
            }

            // 非表示にされている広告を表示状態に変化
            mAdSlideView.setVisibility(View.VISIBLE);

            // 広告徐々に表示エフェクト
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(AD_ALPHA_ANIM_DURATION);
            mAdView.startAnimation(anim);
        }
    }

    /**
     * The slide ranges depend on measured view heights, so they are set up here rather than in
     * updateLayout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        setAdSlideRange();
    }

    // テーブルの スライドレンジを取得します。
    private int getTableSlideRange() {
        // Portrait slides by one ad height. Landscape works out to adHeight minus the centred top
        // margin. For example, with root 800, action bar 100, table 500 and ad 200: slideTableTop
        // is 100, tableTopMargin is (800 - 100 - 500) / 2 = 100, tableTopDefault is 200, giving
        // 100.
        int result = 0;

        int adHeight = mSizeCal.getPixelSize(DashboardSize.AD_HEIGHT);

        if (mSizeCal.isPortrait()) {
            // 縦
            result = adHeight;
        } else {
            // 横
            int rootViewHeight = mDashboardBase.getHeight();
            int tableHeight = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_HEIGHT);

            // スライドテーブルの位置
            int slideTableTop = rootViewHeight - tableHeight - adHeight;

            int tableTopMargin = (rootViewHeight - getCustomActionBar().getHeight() - tableHeight) / 2;
            int tableTopDefault = rootViewHeight - tableHeight - tableTopMargin;

            // スライド範囲
            result = tableTopDefault - slideTableTop;
        }

        return result;
    }

    // 広告View スライド用範囲を設定します。
    private void setAdSlideRange() {
        // スライドポジション
        int rootViewHeight = mDashboardBase.getHeight();
        // The ad moves half its height while the table moves its full slide range; both listeners
        // below scale between the two ranges with that ratio.
        final int adHeight = mSizeCal.getPixelSize(DashboardSize.AD_HEIGHT);
        final int adSlideRange = adHeight / 2;
        final int tableHeight = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_HEIGHT);
        final int tableWidth = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_WIDTH);
        final int tileInterval = mSizeCal.getPixelSize(DashboardSize.TILE_INTERVAL);
        final int tableSlideRange = getTableSlideRange();

        // スライドテーブルの位置
        int slideTableTop = 0;
        int slideTableLeft = 0;
        if (mSizeCal.isPortrait()) {
            // In portrait the slid table sits one ad height plus one tile gap above the bottom. In
            // landscape it sits one ad height above the bottom, against the right margin.
            slideTableTop = (rootViewHeight - tableHeight - tileInterval - adHeight);
            slideTableLeft = 0;
        } else {
            slideTableTop = rootViewHeight - tableHeight - adHeight;
            slideTableLeft = mDisplayMetrics.widthPixels - mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_WIDTH)
                    - mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_RIGHT_MARGIN);
        }

        // スライド範囲設定
        mTileTableView.setSlideRange(slideTableTop, slideTableLeft, tableWidth, tableHeight, 0, tableSlideRange);

        // スライド効果設定
        mTileTableView.setOnSlideListener(new SlideTableView.OnSlideListener() {
            // Keeps the ad in step with a table drag. With adHeight 100 (adSlideRange 50) and
            // tableSlideRange 100, a diffY of 40 moves the ad to 50 + 50 * 40 / 100 = 70. Each
            // move rechecks impression and tap eligibility.
            @Override
            public void onSlide(int diffY) {
                // 広告スクロールそろえる
                mAdSlideView.slideBy(adSlideRange + (adSlideRange * diffY / tableSlideRange));
                // 広告インプレッション送信許可
                if (canSendImpression(adHeight)) {
                    mAdSlideView.sendImpression();
                }
                // ユーザ操作クリック許可
                mAdSlideView.setAdClickable(canClickAd(adHeight));
            }
        });


        // 縦用にテキストボックスを移動させるので 事前に移動前の位置を取得しておく
        final int textTableTop = mRecallTextTableFore.getTop();
        // Captured once, when the listeners are set, so every text move is measured from this
        // layout position and moves do not add up.
        final int textTableLeft = mRecallTextTableFore.getLeft();
        final int textTableBottom = mRecallTextTableFore.getBottom();
        final int textTableRight = mRecallTextTableFore.getRight();

        mAdSlideView.setOnSlideListener(new SlideAdView.OnSlideListener() {

            // In portrait the table range equals adHeight. With adHeight 100 and adSlideRange 50,
            // an ad position of 50 gives 100 * 50 / 50 - 100 = 0 and the text stays put, while 0
            // gives -100 and moves the text top down by 100.
            @Override
            public void onAutoSlided(int adSlidePosY) {
                // 広告インプレッション送信許可
                if (canSendImpression(adHeight)) {
                    mAdSlideView.sendImpression();
                }
                if (mSizeCal.isPortrait()) {
                    int tableSlidePosY = (tableSlideRange * adSlidePosY / adSlideRange) - adHeight;
                    mRecallTextTableFore.layout(textTableLeft, textTableTop - tableSlidePosY, textTableRight, textTableBottom);
                    mRecallTextTableBack.layout(textTableLeft, textTableTop - tableSlidePosY, textTableRight, textTableBottom);
                }
            }

            // Clamps the ad drag to plus or minus adSlideRange: with a range of 50, 80 becomes 50
            // and -80 becomes -50. The table then slides the scaled amount and returns how far it
            // really moved, which the portrait text follows.
            @Override
            public void onDragSlided(int adSlideDiffY) {
                // 広告のスライド量をスライド範囲内に制限
                int adSlideDiffYAdjusted = 0;
                if (adSlideDiffY > adSlideRange) {
                    adSlideDiffYAdjusted = adSlideRange;
                } else if (adSlideDiffY < -adSlideRange) {
                    adSlideDiffYAdjusted = -adSlideRange;
                } else {
                    adSlideDiffYAdjusted = adSlideDiffY;
                }

                // テーブルスクロールそろえる(リミッタあり、リミッタ値を取得)
                int tableSlideDiffY = mTileTableView.slideBy(tableSlideRange * adSlideDiffYAdjusted / adSlideRange);

                if (mSizeCal.isPortrait()) {
                    // 縦向きの場合は テキストボックスも合わせて動かす
                    mRecallTextTableFore.layout(textTableLeft, textTableTop - tableSlideDiffY, textTableRight, textTableBottom);
                    mRecallTextTableBack.layout(textTableLeft, textTableTop - tableSlideDiffY, textTableRight, textTableBottom);
                }
            }
        });
    }

    /**
     * Opens the ad link with whatever handles ACTION_VIEW, in a new task.
     */
    @Override
    public void onAdTapped(String adLinkUrl) {
        // Intentを利用して広告のリンク先を開く
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adLinkUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onAnnounceInfoUpdated() {
        // メニューを再構築する
        updateOptionsMenu();
    }

    @Override
    protected void onPause() {
        // Removes the upload observer, closes dialogs, stops scrolling, the ad and Recall, removes
        // all views and scheduled callbacks, drops the tile images and both image caches, and
        // writes mDashboardItems to disk. onResume rebuilds everything from there.
        PmoLog.v(TAG);

        super.onPause();

        try {
            // アップロード系オブザーバー解除
            UploadModelHelper.removeModelObserverForManual(this, this);

            // パーミッションダイアログ表示中であれば強制的に閉じる
            if (null != mPermissionErrDialog && mPermissionErrDialog.isShowing()) {
                mPermissionErrDialog.dismiss();
            }

            // Dashboard item table のスクロールの強制停止
            mTileTableView.stopScroll();

            // 広告の休止
            if (mAdView != null) {
                mAdView.onPause();
            }

            // 広告などのリセット
            resetAdView();

            // ガイダンスを閉じる
            destroyGuidanceView();

            // Recallを休止
            pauseRecallPlayback();

            // ダッシュボード項目のViewを削除
            mTileTableView.removeAllViews();

            // スケジュールを削除
            mHandler.removeCallbacks(mSlideTableDownRunnable);
            mHandler.removeCallbacks(mShowEntireAdViewRunnable);
            // The Recall callback is removed here as well as pausing it, so no step fires while
            // the activity is paused.
            mHandler.removeCallbacks(mRecallPlaybackRunnable);

            // タイルアイテムの画像を削除
            if (mTileImageViewList != null) {
                int size = mTileImageViewList.size();
                for (int i = 0; i < size; i++) {
                    ImageView itemImage = mTileImageViewList.get(i);

                    // アニメーションと画像をクリアしておく
                    itemImage.clearAnimation();
                    itemImage.setImageDrawable(null);
                }
            }

            // 画像キャッシュを破棄
            mDashboardImages.clear();
            // Bitmaps are dropped but the items are kept and saved, so the next updateLayout
            // recreates the tile images from the thumbnail cache.
            mLastDashboardImages.clear();

            // ダッシュボードの項目の表示情報を書き込み
            saveDashboardItems(mDashboardItems);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // アクションメニューの設定
        getMenuInflater().inflate(R.menu.dashboard, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PmoLog.d(TAG, "onOptionsItemSelected() : " + item.getTitle());

        // Each listed id counts as handled; any other id goes to the superclass.
        boolean processed = true; // falseなら標準処理が行われる

        switch (item.getItemId()) {
        case R.id.actionbar_main_icon:
            // キャプションバーのメインアイコンは何もしない
            break;

        case R.id.menu_refresh:
            // Refresh re-enables the error toast and requests the Recall data, all tile items and
            // the ad again.
            mCanShowErrorResponseToast = true; // エラートーストも更新ボタンを押した場合は表示する
            updateRecallPlayback();
            updateDashboardItems();
            refreshAd();
            break;

        case R.id.menu_help:
            DashboardActionHelper.openHelpPage(this);
            break;

        case R.id.menu_campaign:
            DashboardActionHelper.openCampaignPage(this);
            break;

        case R.id.menu_settings:
            DashboardActionHelper.showSettings(this);
            break;

        // While the guidance is visible, an upload started from the action bar is reported under
        // the OOBE trigger name.
        case R.id.menu_upload_items:
            // ガイダンス表示中であるかどうかによって、OOBE用の一括アップロード動線であるのかどうか変わる
            String triggerName = (isGuidanceViewVisible())
                    ? "UploadManuallyByOobeActionbar"
                    : "UploadManually";
            mGuidanceDialog = DashboardActionHelper.startManualUpload(this, mGuidanceView, mGuidanceDialog, triggerName);
            break;
        case R.id.menu_announcement_blog:
            DashboardActionHelper.openBlogTopPage(this, mAnnouncementManager);
            break;
        case R.id.menu_announcement_icon:
            DashboardActionHelper.openBlogArticlePage(this, mAnnouncementManager, this);
            break;
        case R.id.menu_test:
            DashboardActionHelper.startTestActivity(this, INTENT_REQUEST_SHOW_TEST_ACTIVITY);
            break;
        case R.id.menu_developer_settings:
            DashboardActionHelper.showDeveloperSettings(this, INTENT_REQUEST_DEVELOPER_SETTINGS);
            break;
        default:
            processed = super.onOptionsItemSelected(item);
            break;
        }

        return processed;
    }

    /**
     * Handles rotation in place: it stops table scrolling, hides the ad, rebuilds the layout and
     * menu for the new orientation, and loads the ad again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PmoLog.v(TAG);

        super.onConfigurationChanged(newConfig);

        try {
            // Dashboard item table の スクロールの強制停止
            mTileTableView.stopScroll();

            // 広告などのリセット
            resetAdView();

            // レイアウトを更新
            updateLayout();

            // メニューを更新
            updateOptionsMenu();

            // 広告の再読み込み
            if (mAdView != null) {
                mAdView.loadAd(this);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // メニューを更新します。
    private void updateOptionsMenu() {
        // Picks the menu with or without the announcement icon for the app locale and, in test
        // mode, adds a test item to the overflow. A missing locale throws and is only logged,
        // leaving the menu as it was.
        try {
            // Actionbarメニュー 生成
            Locale appLocale = LocaleUtil.getAppLocale(this);
            if (null == appLocale) {
                throw new IllegalStateException("appLocale == null");
            }
            boolean isShowAnnouncementIcon = mAnnouncementManager.needDisplayAnnouncementIcon(appLocale);
            if (true == isShowAnnouncementIcon) {
                // お知らせアイコンを表示する場合
                replaceOptionsMenu(R.menu.dashboard_with_announcement);
            } else {
                replaceOptionsMenu(R.menu.dashboard);
            }
            // テストモードの場合はテストメニューを追加
            if (PmoApplication.isTestMode()) {
                Resources resources = getResources();
                SimpleMenu menu = new SimpleMenu(this);
                int order = 100;
                mActionBar.addOverflowMenuItem(
                        new SimpleMenuItem(menu, R.id.menu_test, order++, resources.getString(R.string.menu_test)));
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // 選択されたアイテムを元に画面遷移
    private void selectDashboardItem(int itemId) {
        // Tile ids 2 to 4 build an intent here. Id 5 shows the tutorial until the flag read in
        // onResume is set, then the collection list, without using an intent here.
        Intent intent = null;
        switch (itemId) {
        case 2:
            // Calendar
            intent = new Intent(this, CalendarActivity.class);
            break;

        case 3:
            // My Collections
            intent = new Intent(this, AlbumListActivity.class);
            intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
            intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_mylists);
            intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1);
            intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
            break;

        case 4:
            // Friend Collections
            intent = new Intent(this, AlbumListActivity.class);
            intent.putExtra("INTENT_KEY_START_FROM_ID", 8);
            intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_common_pm_friends);
            intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 2);
            intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 0);
            break;

        case 5:
            // SS Collections
            // チュートリアル表示済みかどうかで処理を切り分け
            if (!mHasSsTutorialDisplayed) {
                // SSリスト画面へのチュートリアルへ
                DashboardActionHelper.showSsTutorial(this, INTENT_REQUEST_SHOW_TUTORIAL_BEFORE_LIST);
                // 一度処理を行ったので、表示済みフラグたてる
                AppSettingStore.getInstance(this).setSsTutorialDisplayed();
            } else {
                // SSリストを表示
                DashboardActionHelper.showSsList(this);
            }
            break;

        default:
            PmoLog.e(TAG, "unknown menu found:" + itemId);
        }

        // 新画面へ遷移
        if (null != intent) {
            // Calendar prefetching keeps running only when the Calendar tile (id 2) is opened.
            if (itemId != 2) {
                CalendarPrefetcher.stopPrefetching();
            }
            startActivity(intent);
        }
    }

    // 指定アイテムのサイズ・トリミングから画像を生成します。
    private Bitmap createRectCroppedBitmap(int resourceId, int imageWidth, int imageHeight) {
        // On OutOfMemoryError the connection's memory cache is halved and the crop is tried once
        // more. A second failure is logged and null is returned, which callers treat as no image.
        Bitmap imageBmp = null;
        try {
            imageBmp = BitmapCropper.createRectCroppedBitmap(this, resourceId, imageWidth, imageHeight);
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
            // 画像のキャッシュを半分ほど削っておく
            mPmoWebConnectDashboard.evictHalfFromMemCache();
            // 再生成処理
            try {
                imageBmp = BitmapCropper.createRectCroppedBitmap(this, resourceId, imageWidth, imageHeight);
            } catch (Error err) {
                PmoLog.e(TAG, err);
            }
        }
        return imageBmp;
    }

    // 指定アイテムのサイズ・トリミングから画像を生成します。
    private Bitmap createRectCroppedBitmap(Bitmap resourceBitmap, int imageWidth, int imageHeight) {
        // Same single retry as the resource version, but starting from an already decoded bitmap.
        Bitmap imageBmp = null;
        try {
            imageBmp = BitmapCropper.createRectCroppedBitmap(resourceBitmap, imageWidth, imageHeight);
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
            // 画像のキャッシュを半分ほど削っておく
            mPmoWebConnectDashboard.evictHalfFromMemCache();
            // 再生成処理
            try {
                imageBmp = BitmapCropper.createRectCroppedBitmap(resourceBitmap, imageWidth, imageHeight);
            } catch (Error err) {
                PmoLog.e(TAG, err);
            }
        }

        return imageBmp;
    }

    /**
     * Handles the cover answer for one tile; only SUCCEEDED and NOT_FOUND change anything. A new
     * or changed item replaces the stored one: NOT_FOUND shows the tile's resource image, and
     * SUCCEEDED uses the cached thumbnail or requests it. A null item clears both the stored item
     * and the tile image.
     */
    @Override
    public void onDashboardItemFetched(int dashboardId, WebRequestManager.ResponseStatus status, DashboardItemBean item) {
        PmoLog.d(TAG, "dashboardId: " + dashboardId + " status:" + status);

        showErrorResponseToast(status);

        // ステータスが成功系だったら、（ないしNOT_FOUNDだったら）解析する
        if (status == WebRequestManager.ResponseStatus.SUCCEEDED || status == WebRequestManager.ResponseStatus.NOT_FOUND) {
            // ダッシュボード表示が行われたという信号を飛ばす
            if (dashboardId == 2) {
                // 現在の時間を記録する
                AppSettingStore.getInstance(this).updateLastDashboardShownDate();

                // プル通知サービスに通知する
                Intent intent = new Intent(DashboardActivity.this, PullNotificationService.class);
                // A usable answer for id 2 records the time and tells the pull notification
                // service that the dashboard was shown.
                intent.setAction("com.draratro.pmo.pmoa.notification.pullnotification.ACTION_ON_DASHBOARD_SHOWN");
                startService(intent);
            }

            // レスポンスされたアイテムがあれば、
            if (item != null) {
                // アイテムが変わったら新しい画像をリクエスト
                DashboardItemBean oldItem = mDashboardItems.get(dashboardId);
                // An equal item changes nothing here, so no new image is fetched; only the cover
                // colours are refreshed below.
                if (oldItem == null || !(oldItem.equals(item))) {
                    mDashboardItems.put(dashboardId, item);
                    if (status == WebRequestManager.ResponseStatus.NOT_FOUND) {
                        // NOT_FOUND の場合
                        updateDashboardItemByOobeImage(dashboardId);
                        // For id 2, the Recall area is reset to the loading image and the Recall
                        // request is sent again.
                        if (dashboardId == 2) {
                            // 全体アイテムなら、Recall Playbackも更新
                            updateRecallPlaybackByLoadingImage();
                            updateRecallPlayback();
                        }
                    } else {
                        // レスポンス成功ならキャッシュされているかもしれないので取得（もしくはリクエスト）
                        Bitmap bitmap = getCachedItemImage(item);
                        // A thumbnail that is not cached yet has just been requested with this
                        // activity as listener, and will arrive in onRectThumbnailFetched.
                        if (bitmap != null) {
                            updateDashboardItemImage(dashboardId, bitmap);
                        }

                        // 全体アイテムなら、Recall Playbackも更新
                        if (dashboardId == 2) {
                            // Recall is only refetched here when none is loaded, so a list that is
                            // playing is not interrupted.
                            if (null == mRecallPlaybackData) {
                                updateRecallPlayback();
                            }
                        }
                    }
                }

                // テーブルのカバーを更新
                updateDashboardCover();
            } else {
                // アイテムがNullである場合は、まっさらにしておく
                mDashboardItems.put(dashboardId, null);
                // イメージも削除
                removeDashboardItemImage(dashboardId);
            }

        }
    }

    // 全項目の画像リクエストをかける
    private void postAllDashboardItemImageRequest(HashMap<Integer, DashboardItemBean> dashboardItems) {
        // The map must not be null. Ids without an item are skipped inside postItemImageRequest.
        for (int i = 0; i < sItemResources.length; i++) {
            DashboardItemDto item = sItemResources[i];
            postItemImageRequest(dashboardItems.get(item.mDashboardId));
        }
    }

    // 引数アイテムキャッシュ画像を取得します。
    private Bitmap getCachedItemImage(DashboardItemBean item) {
        Bitmap bitmap = null;

        PmoLog.v(TAG);

        // Items without an id get no image. For ids 2 to 5 the thumbnail cache is read, and a miss
        // triggers a request.
        if (item != null && item.getId() != null) {
            final int dashboardId = item.getDashboardId();
            switch (dashboardId) {
            // Calendar
            case 2:
                // My Collections
            case 3:
                // Friends Collections
            case 4:
                // SS Collections
            case 5:
                bitmap = getCachedThumbnailImage(dashboardId, item.getContent());
                break;

            default:
                break;
            }
        }

        return bitmap;
    }

    // 指定項目の画像情報のリクエストを行います。
    private void postItemImageRequest(DashboardItemBean item) {
        PmoLog.v(TAG);

        // Same id filter as getCachedItemImage, but it always sends a request without reading the
        // cache.
        if (item != null && item.getId() != null) {
            final int dashboardId = item.getDashboardId();
            switch (dashboardId) {
            // Calendar
            case 2:
                // My Collections
            case 3:
                // Friends Collections
            case 4:
                // SS Collections
            case 5:
                postThumbnailImageRequest(dashboardId, item.getContent());
                break;

            default:
                break;
            }
        }
    }

    // 指定したアイテムのサイズを取得します。
    private int[] getDashboardItemSize(int dashboardId) {
        // All tiles share one size. Any other id gives null, so callers must pass one of ids 2 to
        // 5.
        int[] size = null;

        switch (dashboardId) {
        // Calendar
        case 2:
            // My Collections
        case 3:
            // Friends Collections
        case 4:
            // SS Collections
        case 5:
            size = new int[] { mSizeCal.getPixelSize(DashboardSize.TILE_WIDTH), mSizeCal.getPixelSize(DashboardSize.TILE_HEIGHT) };
            break;

        default:
            break;
        }

        return size;
    }

    // エラー（Dialogじゃ邪魔なのでToastで）を表示する
    private void showErrorResponseToast(WebRequestManager.ResponseStatus status) {
        // Shows at most one toast until refresh re-enables it, and none while mIsRunning is false.
        // SUCCEEDED and NOT_FOUND never show one; CONNECTION_ERROR shows the no-network text, and
        // any other status the try-again text.
        if (mCanShowErrorResponseToast && mIsRunning) {
            // エラーであればそれに応じたメッセージを表示するが、成功した場合はなにもしない
            int messageResId;
            switch (status) {
            case SUCCEEDED:
            case NOT_FOUND:
                return;
            case CONNECTION_ERROR:
                messageResId = R.string.str_error_general_nonetwork;
                break;
            default:
                messageResId = R.string.str_error_general_tryagainlater;
                break;
            }

            String messageStr = getResources().getString(messageResId);
            Toast toast = Toast.makeText(this, messageStr, Toast.LENGTH_LONG);
            toast.show();

            // 連続しないように表示後にOFFにしておく
            mCanShowErrorResponseToast = false;
        }
    }

    // サムネイル画像キャッシュを取得します。
    private Bitmap getCachedThumbnailImage(int dashboardId, ContentDto content) {
        PmoLog.v(TAG);

        Bitmap bitmap = null;

        // The dashboard id goes in as the request's user data, which onRectThumbnailFetched uses
        // to find the tile.
        int[] size = getDashboardItemSize(dashboardId);
        RectThumbnailRequest rtnReq = new RectThumbnailRequest(content, size[0], size[1], dashboardId);
        RectThumbnailResult rtnResult = mPmoWebConnectDashboard.getCachedRectThumbnail(rtnReq, 28);

        // 画像キャッシュがあれば取り出し 無ければ画像リクエストを発行
        if (rtnResult != null && rtnResult.result == FetchFileResult.FetchStatus.SUCCEEDED && rtnResult.image != null) {
            bitmap = rtnResult.image;
        } else {
            mPmoWebConnectDashboard.postRectThumbnailRequest(rtnReq, this, 28);
        }

        return bitmap;
    }

    // 画像のリクエストを行います。
    private void postThumbnailImageRequest(int dashboardId, ContentDto content) {
        PmoLog.v(TAG);

        int[] size = getDashboardItemSize(dashboardId);
        RectThumbnailRequest rtnReq = new RectThumbnailRequest(content, size[0], size[1], dashboardId);
        // No listener is given, so this only fills the cache for later getCachedItemImage calls.
        mPmoWebConnectDashboard.postRectThumbnailRequest(rtnReq, null, 28);
    }

    @Override
    public void onRectThumbnailFetched(RectThumbnailResult result) {
        // Applies a fetched tile thumbnail; failures and missing requests are logged and dropped.
        // Recall thumbnails carry null user data and are ignored here, because goToNextRecallImage
        // polls the cache instead.
        PmoLog.v(TAG);

        try {
            // Resultが不正であれば 表示をあきらめる
            if (result == null) {
                throw new FetchFailedException("result == null");
            }

            // 取得失敗であれば 表示変更なし
            if (result.result != FetchFileResult.FetchStatus.SUCCEEDED) {
                throw new FetchFailedException("result:" + result.result);
            }

            // リクエストが不正
            if (result.request == null) {
                throw new FetchFailedException("request == null");
            }

            if ((result.request.userData instanceof Integer) && (result.image != null)) {
                int dashboardId = (Integer) result.request.userData;
                // アイテムキャッシュイメージを設定
                updateDashboardItemImage(dashboardId, result.image);
            }

        } catch (FetchFailedException e) {
            PmoLog.e(TAG, e);
        }
    }

    // アイテムの画像を更新します。
    private void updateDashboardItemImage(int dashboardId, Bitmap rectThumbnail) {
        // Finds the tile's ImageView by tag, crops the thumbnail to tile size, cross-fades it in,
        // marks the tile shown and retries showAdView. A missing view or bitmap is only logged.
        PmoLog.v(TAG);

        try {
            // ビットマップが不正であれば 表示をあきらめる
            if (rectThumbnail == null) {
                throw new InvalidBitmapException("invalid Bitmap: " + dashboardId);
            }

            // 対応するアイテムオブジェクトを取得
            View view = mTileTableView.findViewWithTag(dashboardId);
            if (view == null) {
                throw new ItemNotFoundException("item not found: " + dashboardId);
            }

            // アイテムがImageViewであること
            if (!(view instanceof ImageView)) {
                throw new ItemNotFoundException("item not ImageView: " + dashboardId);
            }

            // ImageViewにセット
            ImageView itemImage = (ImageView) view;
            int[] size = getDashboardItemSize(dashboardId);
            Bitmap dashboardItemBitmap = createRectCroppedBitmap(rectThumbnail, size[0], size[1]);

            if (dashboardItemBitmap != null) {
                // The old bitmap is kept in mLastDashboardImages before the new one takes its
                // place.
                mLastDashboardImages.put(dashboardId, mDashboardImages.get(dashboardId));
                mDashboardImages.put(dashboardId, dashboardItemBitmap);
                AnimationHelper.replaceImageBitmapWithCrossFade(getResources(), itemImage, dashboardItemBitmap, RECALL_PLAYBACK_ANIM_DURATION);

                // 画像表示済み
                mShownDashboardFlags.put(dashboardId, true);
                showAdView();
            } else {
                throw new InvalidBitmapException("invalid Bitmap: " + dashboardId);
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // アイテムの画像を消去します。
    private void removeDashboardItemImage(int dashboardId) {
        // Cross-fades the tile to empty and stores null, yet marks the tile as shown, so an empty
        // tile does not keep the ad hidden.
        PmoLog.v(TAG);

        try {
            // 対応するアイテムオブジェクトを取得
            View view = mTileTableView.findViewWithTag(dashboardId);
            if (view == null) {
                throw new ItemNotFoundException("item not found: " + dashboardId);
            }

            // アイテムがImageViewであること
            if (!(view instanceof ImageView)) {
                throw new ItemNotFoundException("item not ImageView: " + dashboardId);
            }

            // ImageViewをnullに変化
            ImageView itemImage = (ImageView) view;
            Bitmap dashboardItemBitmap = null;

            mLastDashboardImages.put(dashboardId, mDashboardImages.get(dashboardId));
            mDashboardImages.put(dashboardId, dashboardItemBitmap);
            AnimationHelper.removeImageBitmapWithCrossFade(itemImage, RECALL_PLAYBACK_ANIM_DURATION);

            // 画像表示済み
            mShownDashboardFlags.put(dashboardId, true);
            showAdView();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // 指定項目のOOBE画像をセットします。
    private void updateDashboardItemByOobeImage(int dashboardId) {
        // Finds the icon resource for the given id in sItemResources and cross-fades it into the
        // tile. An unknown id or a failed crop is logged and the tile is left unchanged.
        PmoLog.v(TAG);

        try {
            // 対応するアイテムオブジェクトを取得
            View view = mTileTableView.findViewWithTag(dashboardId);
            if (view == null) {
                throw new ItemNotFoundException("item not found:" + dashboardId);
            }

            // アイテムがImageViewであること
            if (!(view instanceof ImageView)) {
                throw new ItemNotFoundException("item not found:" + dashboardId);
            }

            // ImageViewにセット
            ImageView itemImage = (ImageView) view;
            int[] size = getDashboardItemSize(dashboardId);

            // オブイメリソースを取得
            int oobeImageResId = 0;
            for (int i = 0; i < sItemResources.length; i++) {
                DashboardItemDto item = sItemResources[i];
                if (item == null) {
                    continue;
                }
                if (item.mDashboardId == dashboardId) {
                    // 該当項目発見
                    oobeImageResId = item.mDashboardIconResId;
                    break;
                }
            }
            // 0 means no entry matched, since Android resource ids are never 0.
            if (0 == oobeImageResId) {
                // 該当項目なし
                throw new ItemNotFoundException("item not found:" + dashboardId);
            }

            // OOBEのBitmapをセット
            Bitmap nextBitmap = createRectCroppedBitmap(oobeImageResId, size[0], size[1]);

            if (null == nextBitmap) {
                throw new InvalidBitmapException();
            }

            mLastDashboardImages.put(dashboardId, mDashboardImages.get(dashboardId));
            mDashboardImages.put(dashboardId, nextBitmap);
            AnimationHelper.replaceImageBitmapWithCrossFade(getResources(), itemImage, nextBitmap, RECALL_PLAYBACK_ANIM_DURATION);

            // 画像表示済み
            mShownDashboardFlags.put(dashboardId, true);

            showAdView();
        } catch (ItemNotFoundException e) {
            PmoLog.e(TAG, "ItemNotFoundException: " + e.getMessage());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // アイテムリスト情報を保存します。
    private void saveDashboardItems(HashMap<Integer, DashboardItemBean> dashboardItems) {
        // Writes the whole map, null values included, under CACHE_FILE_DASHBOARD_ITEMS.
        PmoLog.v(TAG);

        DiskCacheController.saveDataToDiskCache(DiskCacheController.DirId.DASHBOARD, CACHE_FILE_DASHBOARD_ITEMS, dashboardItems);
    }

    // アイテムリスト情報を復旧します。
    private HashMap<Integer, DashboardItemBean> restoreDashboardItems() {
        // Returns null when the file is missing or unreadable, or holds something other than a
        // HashMap. Only the map's class is checked, not its key and value types.
        PmoLog.v(TAG);

        // 復旧できなければnullを返す
        HashMap<Integer, DashboardItemBean> dashboardItems = null;

        try {
            Serializable serializable = DiskCacheController.restoreDataFromDiskCache(DiskCacheController.DirId.DASHBOARD, CACHE_FILE_DASHBOARD_ITEMS);
            if (serializable instanceof HashMap<?, ?>) {
                @SuppressWarnings("unchecked")
                HashMap<Integer, DashboardItemBean> deserialized = (HashMap<Integer, DashboardItemBean>) serializable;
                dashboardItems = deserialized;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return dashboardItems;
    }

    // Recall Playbackアクティビティを開始します。
    private void startRecallPlaybackActivity() {
        // Passes the current Recall data to the playback screen; without data, a tap does nothing.
        PmoLog.v(TAG);
        // タップ処理
        if (null != mRecallPlaybackData) {
            Intent intent = new Intent(this, RecallPlaybackActivity.class);
            intent.putExtra(INTENT_RECALL_PLAYBACK_ITEMS, mRecallPlaybackData);
            startActivity(intent);
        }
    }

    /**
     * Marks the Recall request as answered and stores the data. Data with any status other than
     * NOT_FOUND restarts playback from index 0. Otherwise playback stops. When the id 2 item
     * exists and has no contents, updateRecallPlaybackByOobeImage shows the loading image plus the
     * guidance if no data came back. In every other case only the loading image is set.
     */
    @Override
    public void onRecallItemsFetched(WebRequestManager.ResponseStatus status, RecallPlaybackBean item) {
        PmoLog.d(TAG, "status:" + status);

        showErrorResponseToast(status);

        // Recallデータリクエスト済み
        mIsRecallDataRequested = true;

        mRecallPlaybackData = item;
        // レスポンスが有効であれば、再スタート
        if (mRecallPlaybackData != null && status != WebRequestManager.ResponseStatus.NOT_FOUND) {
            mRecallImageIndex = 0;
            startRecallPlayback();
        } else {
            // そうでなければ、プレイバックを停止して、オブイメ表示
            stopRecallPlayback();
            // A missing id 2 item falls into the loading-image branch, not the guidance one.
            DashboardItemBean dashboardItemBean = mDashboardItems.get(2);
            if (dashboardItemBean != null && !dashboardItemBean.hasContents()) {
                // オブイメに変更
                updateRecallPlaybackByOobeImage();
            } else {
                // ローディング画像に変更
                updateRecallPlaybackByLoadingImage();
            }
        }
    }

    // Recall Playbackの再生を開始します。
    private void startRecallPlayback() {
        // A fresh runnable is created each time. The timer starts at once unless the activity is
        // paused, in which case resumeRecallPlayback schedules it.
        PmoLog.v(TAG);

        // Runnableを生成し直す
        mRecallPlaybackRunnable = new RecallPlaybackRunnable();
        // リコールプレイバック開始
        mRecallPlaybackStarted = true;

        if (!mRecallPlaybackPaused) {
            // 遅延なく再生開始
            goToNextRecallImageAfterDelay(0);
        }
    }

    // Recall Playbackの再生を停止します。
    private void stopRecallPlayback() {
        // Clears both flags, so a later startRecallPlayback starts at once, and removes the
        // pending step.
        PmoLog.v(TAG);

        mRecallPlaybackStarted = false;
        mRecallPlaybackPaused = false;

        if (mHandler != null && mRecallPlaybackRunnable != null) {
            mHandler.removeCallbacks(mRecallPlaybackRunnable);
        }
    }

    // Recall Playbackの再生を一時停止します。
    private void pauseRecallPlayback() {
        // Sets the paused flag and blanks the Recall images and texts; onPause removes the pending
        // step separately.
        PmoLog.v(TAG);

        mRecallPlaybackPaused = true;

        // アニメーションと画像をクリアしておく
        mRecallImageBack.clearAnimation();
        mRecallImageFore.clearAnimation();

        mRecallImageBack.setImageDrawable(null);
        mRecallImageFore.setImageDrawable(null);

        mRecallRecordedDateBack.setText(null);
        mRecallRecordedDateFore.setText(null);
        mRecallDescriptionBack.setText(null);
        mRecallDescriptionFore.setText(null);

    }

    // Recall Playbackの再生を再開させます。
    private void resumeRecallPlayback() {
        // Clears the paused flag and schedules a step at once; the step only does something when
        // playback has been started.
        PmoLog.v(TAG);

        mRecallPlaybackPaused = false;

        if (mHandler != null) {
            // 遅延なく再生再開
            goToNextRecallImageAfterDelay(0);
        }
    }

    // 次のリコールイメージへ移動します。
    private void goToNextRecallImage() {
        // Shows the item at mRecallImageIndex from the thumbnail cache and then reschedules
        // itself. After a shown image the wait is 3000 + 5000 = 8000 ms and the index moves on. An
        // uncached or loading thumbnail retries the same index after 500 ms; any other failure
        // skips to the next index after 500 ms.
        PmoLog.v(TAG);

        if (mRecallPlaybackPaused) {
            return;
        }

        // 次回呼び出しまでの待ち時間
        int delay = 0;
        try {
            delay = RECALL_PLAYBACK_INTERVAL;
            ArrayList<ContentDto> items = mRecallPlaybackData.getRecallItems();
            // Wraps an out-of-range index: with 3 items, index 3 becomes 0. An empty list makes
            // get throw, which the general catch turns into a 500 ms retry with the index moved
            // on.
            if (mRecallImageIndex < 0 || items.size() <= mRecallImageIndex) {
                mRecallImageIndex = 0;
            }
            // 取り出したコンテントで
            ContentDto item = items.get(mRecallImageIndex);

            // イメージサイズ
            int imageWidth = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_WIDTH);
            int imageHeight = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_HEIGHT);

            // Null user data keeps onRectThumbnailFetched from treating the result as a tile
            // image.
            RectThumbnailRequest rtnReq = new RectThumbnailRequest(item, imageWidth, imageHeight, null);
            RectThumbnailResult rtnResult = mPmoWebConnectDashboard.getCachedRectThumbnail(rtnReq, 28);

            // 画像キャッシュの取得・状態を確認する
            if (rtnResult == null) {
                mPmoWebConnectDashboard.postRectThumbnailRequest(rtnReq, this, 28);
                throw new NotReadyException("result == null");
            }
            switch (rtnResult.result) {
            case SUCCEEDED:
                if (rtnResult.image == null) {
                    throw new IllegalStateException("result.image == null");
                }

                // 撮影日（無ければアップロード日）
                Date recordedDate;
                // The upload date stands in when no recorded date is known.
                if (item.mRecordedDate != null) {
                    recordedDate = item.mRecordedDate;
                } else {
                    recordedDate = item.mUploadedDate;
                }
                String recordedDateText = LocaleUtil.getYearMonthDayText(this, recordedDate);

                // 各Viewの更新
                // テキストは表示側が常に変化
                mRecallRecordedDateFore.setText(mRecallRecordedDateBack.getText());
                mRecallRecordedDateBack.setText(recordedDateText);
                mRecallDescriptionFore.setText(mRecallDescriptionBack.getText());
                mRecallDescriptionBack.setText(mRecallPlaybackData.getDescription());

                // Viewをフェード・インする
                mRecallTextTableFore.clearAnimation();
                mRecallTextTableFore.setAnimation(AnimationHelper.getFadeOutAnimation(RECALL_PLAYBACK_ANIM_DURATION, 0));
                mRecallTextTableBack.clearAnimation();
                mRecallTextTableBack.setAnimation(AnimationHelper.getFadeInAnimation(RECALL_PLAYBACK_ANIM_DURATION, 0));

                // 新しい画像の手前ビューに現在表示中の画像を一度格納
                Drawable backImage = mRecallImageBack.getDrawable();
                if (backImage != null) {
                    mRecallImageFore.setImageDrawable(backImage);
                }

                // アニメーション生成
                // 表示中の画像をフェードアウト
                mRecallImageFore.clearAnimation();
                mRecallImageFore.setAnimation(AnimationHelper.getFadeOutAnimation(RECALL_PLAYBACK_ANIM_DURATION, 0));
                // 背後の画像を 1.3倍 からズームする
                mRecallImageBack.clearAnimation();
                mRecallImageBack.setImageBitmap(rtnResult.image);
                mRecallImageBack.setAnimation(AnimationHelper.getFadeInZoomTopAnimation(imageWidth, imageHeight, RECALL_PLAYBACK_ANIM_DURATION, 0,
                        RECALL_PLAYBACK_START_SCALE));
                mRecallImageBack.setVisibility(View.VISIBLE);

                // Tag 0 marks that a real image is showing, so a later
                // updateRecallPlaybackByOobeImage redraws the loading image.
                mRecallImageFore.setTag(0);
                // The next step waits for the animation as well as the interval.
                delay += RECALL_PLAYBACK_ANIM_DURATION; // アニメーション時間分待つ
                // 次の準備
                prepareNextItem(items, imageWidth, imageHeight);
                // 次のインデックスを準備
                mRecallImageIndex++;
                break;

            // A cache miss posts a request and retries the same index, because nothing changes the
            // index before a NotReadyException.
            case NOT_CACHED:
                mPmoWebConnectDashboard.postRectThumbnailRequest(rtnReq, this, 28);
                throw new NotReadyException("NOT_CACHED: " + mRecallImageIndex);

            case LOADING:
                // 読み込み中なのでリトライする
                throw new NotReadyException("LOADING: " + mRecallImageIndex);

            // Any other status skips this item through the general catch.
            default:
                // 想定外の結果：次の画像を表示しようとする
                throw new IllegalStateException("FAILED: " + mRecallImageIndex + " result: " + rtnResult.result);
            }
        } catch (NotReadyException e) {
            PmoLog.d(TAG, e.getMessage());
            // 準備ができていない場合は最低間隔でリトライ
            delay = RECALL_PLAYBACK_RETRY_INTERVAL;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // 次の画像へ進めてリトライ
            mRecallImageIndex++;
            delay = RECALL_PLAYBACK_RETRY_INTERVAL;
        } catch (Error e) {
            PmoLog.e(TAG, e);
            // 次の画像へ進めてリトライ
            mRecallImageIndex++;
            delay = RECALL_PLAYBACK_RETRY_INTERVAL;
        }
        // The loop only reschedules while running and not paused; after a pause,
        // resumeRecallPlayback restarts it.
        if (mIsRunning && !mRecallPlaybackPaused) {
            // 指定時間後に再度呼ばれるように設定
            goToNextRecallImageAfterDelay(delay);
        }
    }

    // 次の画像をロードします。
    private void prepareNextItem(ArrayList<ContentDto> items, int imageWidth, int imageHeight) {
        // Fills the cache for the item after the one just shown, wrapping at the end: with 3 items
        // and index 2, item 0 is prefetched.
        try {
            // index（まだインクリメントされてない）と同じデータが現在表示されているので、その次
            int nextIndex = mRecallImageIndex + 1;
            if (nextIndex >= items.size()) {
                nextIndex = 0;
            }
            // 取り出したコンテントで
            ContentDto item = items.get(nextIndex);
            RectThumbnailRequest rtnReq = new RectThumbnailRequest(item, imageWidth, imageHeight, null);
            mPmoWebConnectDashboard.requestRectThumbnailIfNotCached(rtnReq, 28);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // RecallアイテムをOOBE用にします。
    private void updateRecallPlaybackByOobeImage() {
        // セットされたままになっているかもしれないRunnableの停止
        stopRecallPlayback();

        // Redraws only when the front does not already show the loading image, so the cross-fade
        // is not repeated.
        Object tag = mRecallImageFore.getTag();
        // すでに同じ画像になっているのであれば、セットする必要なし
        if (tag == null || !(tag instanceof Integer) || (Integer) tag != R.drawable.img_gmenu_loading) {
            // Recallが存在しなかったときはLoading画像をセットする
            updateRecallPlaybackByFixedImage(R.drawable.img_gmenu_loading);
        }

        // The guidance appears only after the Recall request has been answered with no data.
        if (mIsRecallDataRequested && mRecallPlaybackData == null) {
            // ガイダンス画像の表示
            showGuidance();
        }
    }

    // ガイダンスの表示をします。
    private void showGuidance() {
        // Shows the guidance with a 2500 ms fade when it is hidden and there is no Recall data,
        // sizing it for the current orientation. The page name is only sent when the upload dialog
        // is not visible.
        PmoLog.v(TAG);

        if ((mGuidanceView.getVisibility() != View.VISIBLE) && (mRecallPlaybackData == null)) {
            mGuidanceView.setVisibility(View.VISIBLE);

            if (mGuidanceDialog == null || !mGuidanceDialog.isVisible()) {
                // ただ表示されるときのみ計測して良い
                SiteCatalystHelper.sendPageName("UI-GMENU_NO");
            }

            // フェードインで表示
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(2500);
            mGuidanceView.startAnimation(anim);

            RelativeLayout textIconBlock = (RelativeLayout) mGuidanceView.findViewById(R.id.guidance_text_icon_block);

            FrameLayout.LayoutParams frameLayoutParam = (FrameLayout.LayoutParams) textIconBlock.getLayoutParams();

            // ガイダンスViewを取得
            RelativeLayout.LayoutParams relativeLayoutParam = (RelativeLayout.LayoutParams) mGuidanceView.getLayoutParams();
            // 縦横に合わせてレイアウトを再設定
            if (mSizeCal.isPortrait()) {
                // 縦向
                int actionBarHeight = mActionBar.getHeight();
                // Portrait centres the guidance block vertically in the space left between the
                // action bar and the table.
                int topMargin = (mDashboardBase.getHeight() - actionBarHeight - mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_HEIGHT)
                        - mSizeCal.getPixelSize(DashboardSize.GUIDANCE_AREA_HEIGHT) - mSizeCal.getPixelSize(DashboardSize.GUIDANCE_TOP_PADDING)
                        - mSizeCal.getPixelSize(DashboardSize.GUIDANCE_BOTTOM_PADDING)) / 2;
                // 負値はとりあえず0に
                int additionalHeight = 0;
                // A negative margin is taken out of the height instead: for example, -30 sets the
                // margin to 0 and shrinks the height by 60.
                if (topMargin < 0) {
                    additionalHeight = topMargin * 2;
                    topMargin = 0;
                }
                relativeLayoutParam.width = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_AREA_WIDTH);
                relativeLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_AREA_HEIGHT) + additionalHeight;
                relativeLayoutParam.setMargins(0,
                        mSizeCal.getPixelSize(DashboardSize.GUIDANCE_TOP_PADDING) + topMargin + actionBarHeight, 0,
                        mSizeCal.getPixelSize(DashboardSize.GUIDANCE_BOTTOM_PADDING));
                relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);

                frameLayoutParam.width = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_AREA_WIDTH);
                frameLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_AREA_HEIGHT);

                mGuidanceView.setPadding(0, 0, 0, 0);

            } else {
                // 横向
                int topPadding = getCustomActionBar().getHeight();
                // Landscape adds the action bar height to both the height and the top padding, so
                // the content starts below the bar.
                relativeLayoutParam.width = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_AREA_WIDTH);
                relativeLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_AREA_HEIGHT) + topPadding;
                relativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
                relativeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);

                frameLayoutParam.width = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_WIDTH);
                frameLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.GUIDANCE_HEIGHT);

                mGuidanceView.setPadding(mSizeCal.getPixelSize(DashboardSize.GUIDANCE_LEFT_PADDING),
                        mSizeCal.getPixelSize(DashboardSize.GUIDANCE_TOP_PADDING) + topPadding,
                        mSizeCal.getPixelSize(DashboardSize.GUIDANCE_RIGHT_PADDING),
                        mSizeCal.getPixelSize(DashboardSize.GUIDANCE_BOTTOM_PADDING));
            }
        }
    }

    // ガイダンスが表示しているか調べます。
    private boolean isGuidanceViewVisible() {
        return mGuidanceView.getVisibility() == View.VISIBLE;
    }

    // ガイダンスのViewの表示を消します。
    private void dismissGuidanceView() {
        PmoLog.v(TAG);

        // dismissGuidanceView also sends the dashboard page name, while destroyGuidanceView, used
        // in onPause, only hides the view.
        mGuidanceView.setVisibility(View.GONE);
        SiteCatalystHelper.sendPageName("UI-GMENU");
    }

    // ガイダンスのViewを消します。
    private void destroyGuidanceView() {
        PmoLog.v(TAG);

        mGuidanceView.setVisibility(View.GONE);
    }

    // RecallのローディングImageをセットします。
    private void updateRecallPlaybackByLoadingImage() {
        // セットされたままになっているかもしれないRunnableの停止
        stopRecallPlayback();
        // Loading画像をセットする
        setLoadingImage();
        // 以前のデータをクリアする
        mRecallPlaybackData = null;
    }

    // ローディング画像をセットします。
    private void setLoadingImage() {
        // イメージサイズ
        int imageWidth = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_WIDTH);
        // Puts the loading image, cropped to main-image size, into both Recall views, hides the
        // back view and clears the texts. The bitmap is stored under key 1, and the tag set at the
        // end lets updateRecallPlaybackByOobeImage see that it is already shown.
        int imageHeight = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_HEIGHT);

        // Recall用の画像をキャッシュ
        mLastDashboardImages.put(1, mDashboardImages.get(1));
        Bitmap oobeBitmap = createRectCroppedBitmap(R.drawable.img_gmenu_loading, imageWidth, imageHeight);
        mDashboardImages.put(1, oobeBitmap);

        mRecallImageFore.setImageBitmap(oobeBitmap);
        mRecallImageBack.setImageBitmap(oobeBitmap);

        mRecallImageBack.setVisibility(View.GONE);
        mRecallRecordedDateBack.setText(null);
        mRecallRecordedDateFore.setText(null);
        mRecallDescriptionBack.setText(null);
        mRecallDescriptionFore.setText(null);

        // タグにセットした画像リソースIDを格納
        mRecallImageFore.setTag(R.drawable.img_gmenu_loading);
    }

    // 指定された画像リソースをセットします。
    private void updateRecallPlaybackByFixedImage(int resId) {
        // Cross-fades the Recall area to a fixed resource the same way goToNextRecallImage does
        // for a thumbnail, but with empty new texts, and tags the front view with the resource id.
        PmoLog.v(TAG);

        try {
            // イメージサイズ
            int imageWidth = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_WIDTH);
            int imageHeight = mSizeCal.getPixelSize(DashboardSize.MAIN_IMAGE_HEIGHT);

            // Recall用の画像をキャッシュ
            mLastDashboardImages.put(1, mDashboardImages.get(1));
            Bitmap oobeBitmap = createRectCroppedBitmap(resId, imageWidth, imageHeight);
            mDashboardImages.put(1, oobeBitmap);

            // テキストを入れ替える
            mRecallRecordedDateFore.setText(mRecallRecordedDateBack.getText());
            mRecallRecordedDateBack.setText(null);
            mRecallDescriptionFore.setText(mRecallDescriptionBack.getText());
            mRecallDescriptionBack.setText(null);

            // Viewをフェード・インする
            mRecallTextTableFore.clearAnimation();
            mRecallTextTableFore.setAnimation(AnimationHelper.getFadeOutAnimation(RECALL_PLAYBACK_ANIM_DURATION, 0));
            mRecallTextTableBack.clearAnimation();
            mRecallTextTableBack.setAnimation(AnimationHelper.getFadeInAnimation(RECALL_PLAYBACK_ANIM_DURATION, 0));

            // 新しい画像の手前ビューに現在表示中の画像を一度格納
            Drawable backImage = mRecallImageBack.getDrawable();
            if (backImage != null) {
                mRecallImageFore.setImageDrawable(backImage);
            }

            // アニメーション生成
            // 表示中の画像をフェードアウト
            mRecallImageFore.clearAnimation();
            mRecallImageFore.setAnimation(AnimationHelper.getFadeOutAnimation(RECALL_PLAYBACK_ANIM_DURATION, 0));
            // 背後の画像を 1.3倍 からズームする
            mRecallImageBack.clearAnimation();
            mRecallImageBack.setImageBitmap(oobeBitmap);
            mRecallImageBack.setAnimation(AnimationHelper.getFadeInZoomTopAnimation(imageWidth, imageHeight, RECALL_PLAYBACK_ANIM_DURATION, 0,
                    RECALL_PLAYBACK_START_SCALE));
            mRecallImageBack.setVisibility(View.VISIBLE);

            // タグにセットされたイメージを格納
            mRecallImageFore.setTag(resId);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // 遅れて次の時間にRunnableを呼び出すようにします。
    private void goToNextRecallImageAfterDelay(int delay) {
        // Removing first keeps the same runnable from being queued twice; a delay of 0 runs it on
        // the next pass of the main loop.
        PmoLog.v(TAG, "delay: " + delay);

        mHandler.removeCallbacks(mRecallPlaybackRunnable);
        mHandler.postDelayed(mRecallPlaybackRunnable, delay);
    }

    // Recallの再生プログラムクラスです。
    private class RecallPlaybackRunnable implements Runnable {
        /**
         * Does nothing once stopRecallPlayback has cleared the started flag, so a step that is
         * already queued ends the loop.
         */
        @Override
        public void run() {
            PmoLog.v(TAG);

            if (mRecallPlaybackStarted) {
                // 再生中のときのみ次の画像へ
                goToNextRecallImage();
            }
        }
    }

    // 広告の表示プログラムクラスです。
    private class ShowEntireAdViewRunnable implements Runnable {
        /**
         * Marks the table as displayed, slides the ad into view, and shows it if the ad has loaded
         * and all tiles are ready.
         */
        @Override
        public void run() {
            mIsTableDisplayed = true;
            mAdSlideView.slideToAd();
            showAdView();
        }
    }

    // テーブルの更新プログラムクラスです
    private class SlideTableDownRunnable implements Runnable {

        @Override
        public void run() {
            // Scrolls the table down by getTableSlideRange over 500 ms, moving the ad with it.
            // When the scroll ends, it removes the extra portrait size, shrinks the Recall text so
            // it starts below the ad and a tile gap, and enables dragging.
            PmoLog.v(TAG);

            if (mTileTableView == null) {
                PmoLog.e(TAG, "mItemTableView == null");
                return;
            }

            // テーブルのスライド量
            final int slideSize = getTableSlideRange();

            // 広告のスライド量
            final int adSlideRange = mSizeCal.getPixelSize(DashboardSize.AD_HEIGHT) / 2;
            final int tileInterval = mSizeCal.getPixelSize(DashboardSize.TILE_INTERVAL);
            final int adHeight = mSizeCal.getPixelSize(DashboardSize.AD_HEIGHT);

            final int textTableTop = mRecallTextTableFore.getTop();
            final int textTableLeft = mRecallTextTableFore.getLeft();
            final int textTableBottom = mRecallTextTableFore.getBottom();
            final int textTableRight = mRecallTextTableFore.getRight();

            mTileTableView.startScrollDown(slideSize, 500, new SlideTableView.OnScrollListener() {
                // Uses the same ad scaling as the drag listener: half the ad height across the
                // table's slide.
                @Override
                public void onScrollChanged(int slideDiffY) {
                    // 広告スクロールそろえる
                    mAdSlideView.slideBy(adSlideRange + (adSlideRange * slideDiffY / slideSize));
                }

                @Override
                public void onScrollFinished() {
                    // 値とパディングをリセット
                    RelativeLayout.LayoutParams relativeLayoutParam = (RelativeLayout.LayoutParams) mTileTableView.getLayoutParams();
                    relativeLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_HEIGHT);
                    relativeLayoutParam.width = mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_WIDTH);
                    mTileTableView.setPadding(0, mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_TOP_PADDING), 0,
                            mSizeCal.getPixelSize(DashboardSize.TILE_TABLE_BOTTOM_PADDING));

                    if (mSizeCal.isPortrait()) {
                        // スペーサーを元に戻す。
                        LinearLayout.LayoutParams linearLayoutParam = (LinearLayout.LayoutParams) mRecallBottomSpacerFore.getLayoutParams();
                        linearLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.TEXT_BOTTOM_PADDING);

                        linearLayoutParam = (LinearLayout.LayoutParams) mRecallBottomSpacerBack.getLayoutParams();
                        linearLayoutParam.height = mSizeCal.getPixelSize(DashboardSize.TEXT_BOTTOM_PADDING);

                        // 縦用にレイアウトを再設定する。
                        // テキストはすでに移動済みのためそのまま高さの変化のみ行わせる
                        int textHeight = (textTableBottom - (textTableTop + adHeight + tileInterval));
                        // The new text height is the captured height minus one ad height and one
                        // tile gap.
                        mRecallTextTableFore.getLayoutParams().height = textHeight;
                        mRecallTextTableBack.getLayoutParams().height = textHeight;
                        mRecallTextTableFore.layout(textTableLeft, (textTableTop + adHeight + tileInterval), textTableRight, textTableBottom);
                        mRecallTextTableBack.layout(textTableLeft, (textTableTop + adHeight + tileInterval), textTableRight, textTableBottom);

                        // Only portrait gets the gradient behind the table.
                        mTileTableView.setBackgroundResource(R.drawable.ad_gradient);
                    }

                    // スライドを有効化
                    mTileTableView.setSlideEnabled(true);
                }
            });
        }
    }

    /**
     * PMMUUIDのPOSTが必要な場合のみPOSTする。
     */
    private void postPmmUuidIfNeeded() {
        // The change callback is posted to mHandler, so the post always runs on the main thread.
        // It is skipped for an empty value or a missing manager.
        if (mPmmUuidMgr == null) {
            PmoLog.e(TAG, "mPmmUuidMgr is null.");
            return;
        }

        mPmmUuidMgr.startCheckPmmUuid(new PmmUuidMgr.PmmUuidChangedCallback() {
            @Override
            public void changedPmmUuid(@NonNull final String pmmUuid) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPmmUuidMgr == null) {
                            PmoLog.e(TAG, "mPmmUuidMgr is null.");
                        } else if (TextUtils.isEmpty(pmmUuid)) {
                            PmoLog.e(TAG, "pmmUuid is empty.");
                        } else {
                            postPmmUuid(pmmUuid);
                        }
                    }
                });
            }
        });
    }

    /**
     * PMMUUIDをPOSTする
     */
    private void postPmmUuid(String pmmUuid) {
        // Sends the UUID through the base request manager with this activity as listener; any
        // failure is only logged.
        try {
            WebRequestManager reqMgr = getRequestManager();
            if (reqMgr == null) {
                throw new IllegalStateException("reqMgr == null");
            }
            reqMgr.postPmmUuidRequest(pmmUuid, null, this);

        } catch (Exception e) {
            PmoLog.e(TAG);
        }
    }

    /**
     * Only SUCCEEDED has an effect: the GUID from the context is handed to the manager to cache.
     * Other statuses are only logged.
     */
    @Override
    public void onResponsePmmUuid(PmmUuidContext context, WebRequestManager.ResponseStatus status, PmmUuidResult result) {
        try {
            if (status == null) {
                throw new IllegalStateException("status == null");
            }

            switch (status) {
            case SUCCEEDED:
                PmoLog.d(TAG, "status == SUCCEEDED");
                if (context != null && mPmmUuidMgr != null) {
                    mPmmUuidMgr.startSavePmmUuidToCache(context.getPmmGuid());
                }
                break;

            case TOKEN_EXPIRED:
                PmoLog.e(TAG, "status == TOKEN_EXPIRED");
                break;

            case CONNECTION_ERROR:
                PmoLog.e(TAG, "status == CONNECTION_ERROR");
                break;

            default:
                break;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
