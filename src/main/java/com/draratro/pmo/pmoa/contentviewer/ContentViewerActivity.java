/*
 * Shows a swipeable, full-screen pager over a list of content items and lets the user act on the
 * item on screen. The list comes in through the PmoApplication holder, and its type comes from the
 * intent or saved state. A ContentListResolver wraps the list and feeds the
 * ContentViewPagerAdapter. Page changes, taps and ContentActionHelper completion callbacks all
 * funnel into a few helpers that refresh the info bar, the menu and sound-photo playback. Sound
 * playback runs through one Handler, a reused PlaySoundRunnable and a single MediaPlayer. finish()
 * turns the accumulated change flags into a result for the caller, chosen by list type.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.album.AlbumOneIntentSetDto;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentOwnerDto;
import com.draratro.pmo.pmoa.content.MimeTypeUtil;
import com.draratro.pmo.pmoa.contentviewer.gif.GifViewerActivity;
import com.draratro.pmo.pmoa.contentviewer.slideshow.SlideShowActivity;
import com.draratro.pmo.pmoa.contentviewer.video.VideoViewerActivity;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.autohider.HeaderFooterAutoHider;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Acts as the listener for its own pager, its scalable image pages, sound fetches and every
 * ContentActionHelper completion, so all of them are registered with `this` in onCreate or in the
 * menu handlers. All callbacks work on the pager's current index, and most are wrapped in
 * try/catch so that a failing page only logs.
 */
public class ContentViewerActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener, ScalableImageView.OnSingleTapListener,
ScalableImageView.OnIconClickListener, ScalableImageView.PageSizeChangeListener, ContentListResolver.OnContentSoundFetchListener,
ContentActionHelper.OnContentDeleteListener, ContentActionHelper.OnContentUpdateListener, ContentActionHelper.OnContentRemoveListener {

    /**
     * Log tag passed to every PmoLog call in this class.
     */
    private static final String TAG = "ContentViewerActivity";

    /**
     * Request codes for startActivityForResult. onResume compares them with
     * mActivityResult.mRequestCode, and any other value is logged as invalid.
     */
    private static final int REQUEST_CODE_EDIT_ITEM_INFO = 1;
    private static final int REQUEST_CODE_PLAY_SLIDE_SHOW = 2;

    private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_DOWNLOAD = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_SHARE = 2;

    /**
     * Bundle keys for the list type and calendar date written in onSaveInstanceState and read back
     * at the start of onCreate.
     */
    private static final String SAVED_CONTENT_LIST_TYPE = "SAVED_CONTENT_LIST_TYPE";
    private static final String SAVED_CALENDAR_DATE = "SAVED_CALENDAR_DATE";

    /**
     * List type number. onCreate requires it to equal the handed-over list's mListType. A value of
     * 4 switches on the avatar and user-name display, file-name titles and the removed-ID result.
     */
    private int mContentListType;
    /**
     * IDs reported by onRemoveItemCompleted, in removal order. For list type 4, finish() hands
     * them to the application holder.
     */
    private ArrayList<String> mRemovedItemIdList;
    /**
     * Calendar date taken from the intent or saved state. It is not interpreted here; finish()
     * only passes it back in the list-type-1 result.
     */
    private int[] mCalendarDate;
    /**
     * List taken over from the application holder in onCreate. It is put back into the holder
     * before a state save or a slide show so that the next reader can pick it up.
     */
    private ContentListDto mContentList;
    /**
     * Owner DTOs keyed by owner ID. Used only for list type 4, and filled in as owner requests
     * succeed.
     */
    private HashMap<String, ContentOwnerDto> mUserNameMap;

    private ContentViewPagerAdapter mContentViewPagerAdapter;
    private ContentViewPager mContentViewPager;
    private ImageButton mOpenBtn;

    private View mInfoArea;
    private ImageView mInfoAvatarImage;
    private TextView mInfoUserNameText;
    private TextView mInfoDateText;
    private TextView mInfoTitleText;
    private ImageView mSoundPhotoIcon;
    private MediaPlayer mMediaPlayer;
    private PmoWebConnectContent mPmoWebConnectContent;
    private ContentListResolver mContentListResolver;
    private HeaderFooterAutoHider mAutoHider;

    /**
     * Main-thread handler that delays and retries sound playback through mPlaySoundRunnable.
     */
    private Handler mHandler;
    /**
     * Delay in milliseconds between a sound file arriving and playback starting. The retry value
     * is the interval at which PlaySoundRunnable re-posts itself while the page view does not
     * exist yet.
     */
    private static int SOUND_PHOTO_AUTO_PLAY_DELAY = 1500;
    private static int SOUND_PHOTO_AUTO_PLAY_RETRY = 500;

    /**
     * Set while an edited item's information is being saved (onResume) and cleared in
     * onUpdateItemCompleted. While set, playSoundFile does nothing.
     */
    private boolean mIsSaving = false;
    /**
     * Change flags read by finish() to tell the caller whether to refresh. Completion callbacks
     * set them and nothing in this class clears them.
     */
    private boolean mUpdateAlbumRequired = false;
    private boolean mUpdateLibraryRequired = false;
    private boolean mContentListUpdated = false;

    /**
     * Single reused runnable, created lazily. Because the same instance is always posted,
     * removeCallbacks on it cancels any pending play before a new one is scheduled.
     */
    private PlaySoundRunnable mPlaySoundRunnable = null;


    public ContentViewerActivity() {
        super(null);
    }

    // call back method [Activity]
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores only the type and date in the bundle. The list itself goes back to the
        // application holder, where the recreated instance's onCreate takes it and clears it
        // again.
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_CONTENT_LIST_TYPE, mContentListType);
        outState.putIntArray(SAVED_CALENDAR_DATE, mCalendarDate);
        PmoApplication.getPmoApplication().setContentList(mContentList);
    }

    // call back method [Activity]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PmoLog.d(TAG);

        try {
            // The action bar is configured before super.onCreate runs. mActionBar is already
            // dereferenced here, so it must exist before the superclass's onCreate.
            setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
            setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);
            mActionBar.setMainIcon(R.drawable.img_appicon_actionbar_withindicator, ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
            mAutoHider = new HeaderFooterAutoHider(this);

            super.onCreate(savedInstanceState);

            setContentView(R.layout.content_viewer_activity);

            // Handler
            mHandler = new Handler();

            // saved data
            if (savedInstanceState != null) {
                // Restores the type and date after recreation. If an intent is still attached, the
                // block below overwrites both.
                mContentListType = savedInstanceState.getInt(SAVED_CONTENT_LIST_TYPE);
                mCalendarDate = savedInstanceState.getIntArray(SAVED_CALENDAR_DATE);
            }

            // get data from intent
            Intent intent = getIntent();
            if (intent != null) {
                // Clears the intent so that its extras are read only once, by this call.
                setIntent(null);

                // Defaults to 0 when the "content_list" extra is missing or not an Integer. The
                // list's mListType must then also be 0, or the check below fails.
                mContentListType = 0;
                Serializable obj = intent.getSerializableExtra("content_list");
                if (obj != null && obj instanceof Integer) {
                    mContentListType = (Integer) obj;
                }
                mCalendarDate = intent.getIntArrayExtra("calendar_date");
            }

            // get data from application
            ContentListDto contentList = PmoApplication.getPmoApplication().getContentList();
            // The holder is emptied right after reading so that a stale list is never picked up by
            // a later viewer.
            PmoApplication.getPmoApplication().setContentList(null);

            if (contentList != null) {
                // A list whose type differs from the requested type is ignored. mContentList then
                // stays null, and the empty check throws ItemNotFoundException.
                if (contentList.mListType == mContentListType) {
                    mContentList = contentList;
                }
            }

            // A null or empty list ends the activity through the first catch block, with the
            // item-not-found toast and RESULT_CANCELED.
            if (mContentList == null || mContentList.isEmpty()) {
                throw new ItemNotFoundException();
            }

            // The user-name map is taken from the holder and the holder is cleared, just as with
            // the list; only list type 4 reads it.
            if (mContentListType == 4) {
                mUserNameMap = PmoApplication.getPmoApplication().getUserNameMap();
                PmoApplication.getPmoApplication().setUserNameMap(null);
            }

            // set title
            mActionBar.setMainTitle(mContentList.mTitle);

            // initialize resolver+adapter
            mContentListResolver = new ContentListResolver();
            mContentListResolver.setContentList(mContentList);
            // mPmoWebConnectContent may still be null here. createPmoWebConnect also pushes the
            // connection into the resolver if it exists, so whichever of the two runs later leaves
            // the resolver wired.
            mContentListResolver.setPmoWebConnect(mPmoWebConnectContent);

            mContentViewPagerAdapter = new ContentViewPagerAdapter(this, mContentListResolver);
            mContentViewPagerAdapter.setSingleTapListener(this);
            mContentViewPagerAdapter.setClickPlayIconListener(this);
            mContentViewPagerAdapter.setPageScrollAllowedListener(this);
            mContentViewPagerAdapter.setContentSoundFetchListener(this);
            // Display metrics go to the adapter, which lays out its pages with them.
            mContentViewPagerAdapter.setDisplayMetrics(mDisplayMetrics);

            // initialize viewpager
            mContentViewPager = (ContentViewPager) findViewById(R.id.viewpager);
            mContentViewPager.setAdapter(mContentViewPagerAdapter);
            // Page margin in pixels, passed to ViewPager.setPageMargin.
            mContentViewPager.setPageMargin(100);
            // Jumps to the resolver's start index without smooth scrolling, so no intermediate
            // pages are selected on the way.
            mContentViewPager.setCurrentItem(mContentListResolver.getStartIndex(), false);
            // The page-change listener is added after the initial setCurrentItem, so
            // onPageSelected is not called for the start page. onResume then requests that page's
            // sound and menu instead.
            mContentViewPager.addOnPageChangeListener(this);

            // view
            mInfoArea = findViewById(R.id.content_info_area_view);
            mInfoAvatarImage = (ImageView)findViewById(R.id.content_info_avatar_image);
            mInfoUserNameText = (TextView)findViewById(R.id.content_info_user_name);
            mInfoDateText = (TextView)findViewById(R.id.content_info_date);
            mInfoTitleText = (TextView)findViewById(R.id.content_info_title);
            mSoundPhotoIcon = (ImageView) findViewById(R.id.content_info_note_icon);
            mRemovedItemIdList = new ArrayList<String>();
            // Hardware volume keys adjust the music stream, which the MediaPlayer playback uses.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // button
            mOpenBtn = (ImageButton) findViewById(R.id.content_info_open_button);
            mOpenBtn.setImageResource(R.drawable.img_btn_expand_up);
            mOpenBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContentInfoDetail();
                }
            });

            // For list type 4 the info bar shows the avatar and user name and hides the expand
            // button. Other types do the reverse.
            if (mContentListType == 4) {
                mOpenBtn.setVisibility(View.GONE);
            }
            else {
                mInfoAvatarImage.setVisibility(View.GONE);
                mInfoUserNameText.setVisibility(View.GONE);
            }

            // Hands the pager, action bar and info area to the auto-hider along with the 3000
            // argument; onResume, onPause and scroll callbacks then restart or stop it.
            mAutoHider.setAutoHide(mContentViewPager, mActionBar, mInfoArea, 3000);

            // site catalyst
            if (mContentList != null) {
                // The view name is chosen from the list type; mContentList is never null at this
                // point because of the check above.
                super.setViewName(ContentViewNameHelper.getViewName(mContentListType));
            }

            mContentViewPagerAdapter.notifyDataSetChanged();
        }
        catch (ItemNotFoundException e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_itemnotfound);
            finishByCanceled();
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            finishByCanceled();
        }
    }

    // call back method [Activity]
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // call back method [Activity]
    @Override
    protected void onResume() {
        PmoLog.d(TAG);

        super.onResume();

        // activity result
        if (mActivityResult != null) {
            // mActivityResult is set by the base class from the returned activity result. It is
            // handled once here and then cleared at the end of this block.
            switch (mActivityResult.mRequestCode) {
                case REQUEST_CODE_EDIT_ITEM_INFO:
                    if (mActivityResult.mResultCode == RESULT_OK) {
                        // Passes the editor's returned intent to ContentActionHelper, which
                        // reports back through onUpdateItemCompleted. mIsSaving blocks sound
                        // playback until then.
                        ContentActionHelper.updateContentInformation(this, mContentListResolver, mActivityResult.mIntent, this);
                        mIsSaving = true;
                    }
                    break;
                case REQUEST_CODE_PLAY_SLIDE_SHOW:
                    SiteCatalystHelper.sendEvent("PlaySimpleSlideShow", "PlaySimpleSlideShow", "Finish");
                    if (mActivityResult.mResultCode == RESULT_OK) {
                        // Moves the pager to the index the slide show finished on, read from its
                        // result intent.
                        updateCurrentIndex(mActivityResult.mIntent);
                    }
                    break;
                default:
                    PmoLog.e(TAG, "invalid requestCode: " + mActivityResult.mRequestCode);
                    break;
            }
            mActivityResult = null;
        }

        // update item
        int curIdx = mContentViewPager.getCurrentItem();
        // Refreshes all pages after returning from another screen, then restarts sound fetching,
        // the menu and the auto-hider for the current index.
        mContentViewPagerAdapter.notifyDataSetChanged();
        requestSoundFileIfContentIsSoundPhoto(curIdx);
        updateOptionsMenu(curIdx);
        mAutoHider.restartAutoHide();
    }

    // call back method [Activity]
    @Override
    protected void onPause() {
        super.onPause();
        mAutoHider.stopAutoHide();
        stopSound();
    }

    // call back method [Activity]
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // move to the index returned by the slide-show
    public void updateCurrentIndex(Intent intent) {
        PmoLog.v(TAG);

        try {
            // A null intent is logged through the catch block instead of moving the pager.
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }

            // Falls back to the current item, so a result without "slide_show_index" leaves the
            // pager where it is.
            int idx = intent.getIntExtra("slide_show_index", mContentViewPager.getCurrentItem());
            mContentViewPager.setCurrentItem(idx);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // call back method [PmoBaseActivity]
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity pmoBaseActivity) {
        // The connection is created once and then reused. If the resolver already exists it is
        // handed the connection now, which covers the case where onCreate ran first.
        if (mPmoWebConnectContent == null) {
            mPmoWebConnectContent = new PmoWebConnectContent(pmoBaseActivity);

            if (mContentListResolver != null) {
                mContentListResolver.setPmoWebConnect(mPmoWebConnectContent);
            }
        }
        return mPmoWebConnectContent;
    }

    // call back method [Activity]
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PmoLog.d(TAG, "newConfig" + newConfig);

        // Auto-hide state and the current index are captured before the superclass handles the
        // change, because the pager is given a new adapter below and must be restored to both.
        mAutoHider.stopAutoHide();
        boolean bVisible = mAutoHider.isSystemUiVisible();
        int curIdx = mContentViewPager.getCurrentItem();

        super.onConfigurationChanged(newConfig);

        // A fresh adapter is built so that pages are re-laid out with the updated display metrics.
        // The sound-fetch listener is not set on this adapter, unlike in onCreate.
        mContentViewPagerAdapter = new ContentViewPagerAdapter(this, mContentListResolver);
        mContentViewPagerAdapter.setSingleTapListener(this);
        mContentViewPagerAdapter.setClickPlayIconListener(this);
        mContentViewPagerAdapter.setPageScrollAllowedListener(this);
        mContentViewPagerAdapter.setDisplayMetrics(mDisplayMetrics);
        mContentViewPagerAdapter.notifyDataSetChanged();

        mContentViewPager.setAdapter(mContentViewPagerAdapter);
        // Restores the index captured above, then re-requests sound for that page and sets its
        // icon status to 1.
        mContentViewPager.setCurrentItem(curIdx);
        requestSoundFileIfContentIsSoundPhoto(curIdx);
        setSoundPhotoIconStatus(curIdx, 1);

        // The auto-hider is pointed at the pager again and restored to its previous visibility, so
        // a rotation neither shows nor hides the bars.
        mAutoHider.setMainView(mContentViewPager);

        if (bVisible) {
            mAutoHider.showSystemUi();
        }
        else {
            mAutoHider.hideSystemUi();
        }

        mAutoHider.restartAutoHide();

        updateInformationArea(curIdx);
        updateOptionsMenu(curIdx);
    }

    // action when finish activity is canceled
    private void finishByCanceled() {
        // Cancelled result, used when onCreate cannot set up the viewer.
        setResult(RESULT_CANCELED);
        finish();
    }

    // call back method [Activity]
    @Override
    public void finish() {
        // Builds the caller's result from the list type before the real finish. With no resolver,
        // as when onCreate failed early, the result already set is kept.
        if (mContentListResolver != null) {
            int listType = mContentListResolver.getContentListType();

            switch (listType) {
                case 1:
                {
                    Intent intent = new Intent();
                    // Type 1 always reports whether a full refresh is needed. Only when no refresh
                    // is required but the list changed does it hand the edited list back through
                    // the holder, tagged with type 1 and the calendar date.
                    intent.putExtra("INTENT_KEY_UPDATE_REQUIRED", mUpdateLibraryRequired);
                    if (!mUpdateLibraryRequired && mContentListUpdated) {
                        // current library data has changed.
                        ContentListDto contentList = mContentListResolver.getContentList();
                        PmoApplication.getPmoApplication().setContentList(contentList);
                        intent.putExtra("INTENT_KEY_CONTENT_LIST", 1);
                        intent.putExtra("INTENT_KEY_CALENDAR_DATE", mCalendarDate);
                    }
                    setResult(RESULT_OK, intent);
                }
                    break;
                case 2:
                {
                    // Type 2 sets a result only when an album refresh is required; otherwise the
                    // default result stays. The DTO is built with null, -2, true, null.
                    if (mUpdateAlbumRequired) {
                        Intent intent = new Intent();
                        AlbumOneIntentSetDto SetDto = new AlbumOneIntentSetDto(null,
                                -2, true, null);
                        intent.putExtra("INTENT_KEY_ALBUMONE_SETDTO", SetDto);
                        setResult(RESULT_OK, intent);
                    }
                }
                    break;
                case 3:
                {
                    // nothing to do
                }
                    break;
                case 4:
                {
                    // Type 4 hands the removed IDs through the application holder rather than the
                    // intent, and the intent itself carries no extras.
                    PmoApplication.getPmoApplication().setItemIdList(mRemovedItemIdList);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                }
                    break;
                case 5:
                {
                    // nothing to do
                }
                    break;
                default:
                    PmoLog.e(TAG, "invalid listType: " + listType);
                    break;
            }
        }
        // Always reached, so the activity finishes even for an unknown list type, which is only
        // logged.
        super.finish();
    }

    // call back method [Activity]
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // refresh the information area when the window regains focus
        if (hasFocus) {
            // Redraws the info bar whenever the window regains focus, for example after a dialog
            // closes.
            updateInformationArea(mContentViewPager.getCurrentItem());
        }
    }

    // call back method [Activity]
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Defaults to handled; only unknown IDs fall through to the superclass and use its answer.
        boolean result = true;
        int curIdx = mContentViewPager.getCurrentItem();
        switch (menuItem.getItemId()) {
            case R.id.menu_download_file:
                downloadFileOrRequestPermission();
                break;
            case R.id.menu_share_item_via_fb:
                shareContentOrRequestPermission();
                break;
            case R.id.menu_play_slideshow:
                SiteCatalystHelper.sendEvent("PlaySimpleSlideShow", "PlaySimpleSlideShow", "Start");
                startFadeSlideShow(false, false);
                break;
            case R.id.menu_remove_item_from_album:
                // Each ContentActionHelper action acts on the index captured at the top and
                // reports back through the matching on...Completed callback on this activity.
                ContentActionHelper.removeItemFromMyCollection(this, mContentListResolver, curIdx, this);
                break;
            case R.id.menu_remove_item_from_sscollection:
                ContentActionHelper.removeItemFromSsCollection(this, mContentListResolver, curIdx, this);
                break;
            case R.id.menu_delete_item:
                ContentActionHelper.deleteContent(this, mContentListResolver, curIdx, this);
                break;
            case R.id.menu_show_content_info:
                ContentActionHelper.showContentInfoDialog(this, mContentListResolver, curIdx);
                break;
            case R.id.menu_edit_item_info:
                ContentActionHelper.editContentInformation(this, mContentListResolver, curIdx, REQUEST_CODE_EDIT_ITEM_INFO);
                break;
            case R.id.menu_play_slideshow_fade:
                startFadeSlideShow(false, false);
                break;
            case R.id.menu_play_slideshow_fade_reverse:
                startFadeSlideShow(true, false);
                break;
            case R.id.menu_play_slideshow_fade_zoom:
                startFadeSlideShow(false, true);
                break;
            case R.id.menu_play_slideshow_fade_zoom_reverse:
                startFadeSlideShow(true, true);
                break;
            case R.id.menu_rotate_90:
                // Orientation edits pass the ExifInterface orientation constant for the chosen
                // rotation or mirror, and completion arrives through onUpdateItemCompleted.
                ContentActionHelper.editItemOrientation(this, mContentListResolver, curIdx, ExifInterface.ORIENTATION_ROTATE_90, this);
                break;
            case R.id.menu_rotate_180:
                ContentActionHelper.editItemOrientation(this, mContentListResolver, curIdx, ExifInterface.ORIENTATION_ROTATE_180, this);
                break;
            case R.id.menu_rotate_270:
                ContentActionHelper.editItemOrientation(this, mContentListResolver, curIdx, ExifInterface.ORIENTATION_ROTATE_270, this);
                break;
            case R.id.menu_mirror_horizontal:
                ContentActionHelper.editItemOrientation(this, mContentListResolver, curIdx, ExifInterface.ORIENTATION_FLIP_HORIZONTAL, this);
                break;
            case R.id.menu_mirror_vertical:
                ContentActionHelper.editItemOrientation(this, mContentListResolver, curIdx, ExifInterface.ORIENTATION_FLIP_VERTICAL, this);
                break;
            // The three debug entries act on the connection's memory cache; the last one also
            // finishes the viewer.
            case R.id.menu_evict_all_entries: // for debug
                mPmoWebConnectContent.evictAllFromMemCache();
                break;
            case R.id.menu_evict_half_entries: // for debug
                mPmoWebConnectContent.evictHalfFromMemCache();
                break;
            case R.id.menu_evict_all_entries_and_back: // for debug
                mPmoWebConnectContent.evictAllFromMemCache();
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    // update information area
    private void updateInformationArea(int index) {
        try {
            // getContent throws IllegalStateException for a bad index, and the catch below turns
            // that into a toast.
            ContentDto contentDto = getContent(index);

            Resources res = getResources();
            int displayWidth = mDisplayMetrics.widthPixels;
            int infoMarginWidth = res.getDimensionPixelSize(R.dimen.content_info_margin_width);
            int infoButtonSize = res.getDimensionPixelSize(R.dimen.content_info_button_size);
            int infoIconWidth = res.getDimensionPixelSize(R.dimen.content_info_sound_photo_icon_width);
            int infoAvatarSize = res.getDimensionPixelSize(R.dimen.content_info_avatar_size);

            // icon
            mSoundPhotoIcon.setVisibility(contentDto.isSoundPhoto() ? View.VISIBLE : View.INVISIBLE);

            // date
            Date date = null;
            // The recorded date is preferred, and the upload date is shown when it is null.
            if (contentDto.mRecordedDate != null) {
                date = contentDto.mRecordedDate;
            }
            else {
                date = contentDto.mUploadedDate; // fallback
            }
            mInfoDateText.setText(LocaleUtil.getDateTimeText(this, date));

            // text
            String title = null;
            // The title's maximum width is the screen width minus the other items on the bar. For
            // example, with a width of 1080, margin 16, icon 40 and button 48, a sound photo
            // outside type 4 gets 1080 - 40 - 32 - 48 = 960 pixels.
            displayWidth -= (contentDto.isSoundPhoto()) ? infoIconWidth : 0;
            displayWidth -= (infoMarginWidth * 2);

            // Type 4 always shows the file name and reserves an extra margin plus the avatar size.
            // Other types show the title, or the file name when the title is empty, and reserve
            // the button size.
            if (mContentListType == 4) {
                // show FileName(instead of Title)
                title = contentDto.mFileName;
                displayWidth -= (infoMarginWidth + infoAvatarSize);
            }
            else {
                // show Title if exists
                title = TextUtils.isEmpty(contentDto.mTitle) ? contentDto.mFileName : contentDto.mTitle;
                displayWidth -= infoButtonSize;
            }

            mInfoTitleText.setText(title);
            mInfoTitleText.setMaxWidth(displayWidth);

            // The avatar and name are filled in asynchronously and call back into this method,
            // which runs again only if the same page is still current.
            if (mContentListType == 4) {
                String userId = contentDto.mOwnerId;
                updateAvatarAndUserName(index, userId, infoAvatarSize);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    // update Avatar and UserName
    private void updateAvatarAndUserName(final int index, String userId, final int size) {
        try {
            // An empty owner ID or a missing map is logged and skipped, so the avatar and name
            // keep whatever they showed before.
            if (TextUtils.isEmpty(userId)) {
                throw new IllegalStateException("userId == empty");
            }

            if (mUserNameMap == null) {
                throw new IllegalStateException("mUserNameMap == null");
            }

            final ContentOwnerDto ownerDto = mUserNameMap.get(userId);
            // On a cache miss the owner is fetched. The callback re-enters updateInformationArea
            // even when the fetch failed, and since nothing is cached then, that starts another
            // request.
            if (ownerDto == null) {
                mPmoWebConnectContent.requestOwnerInfo(userId, new PmoWebConnectContent.OwnerInfoListener() {
                    @Override
                    public void onUserInfoFetched(String userId, WebRequestManager.ResponseStatus result, ContentOwnerDto dto) {
                        // The pager can be null if the response arrives after the views were never
                        // set up; the update is dropped then.
                        if (mContentViewPager == null) {
                            PmoLog.e(TAG, "mContentViewPager == null");
                            return;
                        }

                        if (result == WebRequestManager.ResponseStatus.SUCCEEDED) {
                            if (dto != null) {
                                // Only successful, non-null results are cached, so later redraws
                                // of this owner take the else branch.
                                mUserNameMap.put(userId, dto);
                            }
                        }

                        // Avoids overwriting the info bar when the user has already swiped to
                        // another page.
                        int currentIdx = mContentViewPager.getCurrentItem();
                        if (index == currentIdx) {
                            updateInformationArea(index); // recursive call
                        }
                    }
                });
            }
            else {
                String userFirstName = ownerDto.mFirstName;
                String userLastName = ownerDto.mLastName;

                // Loads the avatar and name into the two views. Its change listener redraws the
                // bar for the same index, again only while that page is current.
                PmoImageUtil.getUserImageAndName(this, userId, userFirstName, userLastName, ownerDto.mModifiedDate, size,
                        mInfoUserNameText, mInfoAvatarImage, mPmoWebConnectContent, new PmoImageUtil.DataSetChangeListener() {
                            @Override
                            public void onDataSetChanged() {
                                if (mContentViewPager == null) {
                                    PmoLog.e(TAG, "mContentViewPager == null");
                                    return;
                                }

                                int currentIdx = mContentViewPager.getCurrentItem();
                                if (index == currentIdx) {
                                    updateInformationArea(index); // recursive call
                                }
                            }
                        });
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // open information detail window
    private void showContentInfoDetail() {
        // Hides the bars before opening the dialog so that it is not covered by them.
        mAutoHider.hideSystemUi();

        ContentInfoDetailDialog infoDialog = new ContentInfoDetailDialog(this, R.style.DialogAppearFromBottom);

        Date date = null;
        String title = null;
        String description = null;
        boolean isSoundPhoto = false;

        // If reading the item fails, the dialog still opens, with null date, title and description
        // and false as the sound-photo flag.
        try {
            int index = mContentViewPager.getCurrentItem();
            ContentDto contentDto = getContent(index);

            // date
            if (contentDto.mRecordedDate != null) {
                date = contentDto.mRecordedDate;
            }
            else {
                date = contentDto.mUploadedDate; //fallback
            }

            // title
            if (TextUtils.isEmpty(contentDto.mTitle)) {
                title = contentDto.mFileName;
            }
            else {
                title = contentDto.mTitle;
            }

            // description
            description = contentDto.mDescription;

            isSoundPhoto = contentDto.isSoundPhoto();
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        infoDialog.setContentInfo(date, title, description, isSoundPhoto);
        infoDialog.show();
    }

    // call-back method [OnContentUpdateListener]
    @Override
    public void onUpdateItemCompleted(int index) {
        PmoLog.v(TAG, "index: " + index);

        // The save has finished, so sound may play again, and every caller-facing change flag is
        // raised.
        mIsSaving = false;
        mUpdateAlbumRequired = true;
        mUpdateLibraryRequired = true;
        mContentListUpdated = true;

        int curIdx = mContentViewPager.getCurrentItem();
        // The info bar is redrawn only when the updated item is on screen. Sound is re-requested
        // for the updated index either way.
        if (index == curIdx) {
            updateInformationArea(curIdx);
        }
        mContentViewPagerAdapter.notifyDataSetChanged();
        requestSoundFileIfContentIsSoundPhoto(index);
    }

    // call-back method [OnContentRemoveListener]
    @Override
    public void onRemoveItemCompleted(int index, String itemId) {
        PmoLog.v(TAG, "index: " + index);

        try {
            // Sound stops first, because the playing item may be the one removed.
            stopSound();

            mUpdateAlbumRequired = true;
            mUpdateLibraryRequired = true;
            mContentListUpdated = true;
            // Records the removed ID for the list-type-4 result in finish().
            mRemovedItemIdList.add(itemId);

            // update view
            if (mContentViewPagerAdapter != null) {
                mContentViewPagerAdapter.notifyDataSetChanged();
            }

            // finish view if already empty
            if (mContentListResolver == null) {
                throw new IllegalStateException("mContentListResolver == null");
            }

            // The resolver is read after notifyDataSetChanged, so its size already excludes the
            // removed item. An empty list closes the viewer.
            int listSize = mContentListResolver.getContentListSize();
            if (listSize == 0) {
                finish();
                return;
            }

            // move to next
            if (listSize <= index) {
                index = listSize - 1;
            }
            mContentViewPager.setCurrentItem(index);

            updateInformationArea(index);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // call-back method [OnContentDeleteListener]
    @Override
    public void onDeleteItemCompleted(int index) {
        PmoLog.v(TAG, "index: " + index);

        try {
            // Same steps as onRemoveItemCompleted, except that the ID is not recorded for the
            // caller.
            stopSound();

            mUpdateAlbumRequired = true;
            mUpdateLibraryRequired = true;
            mContentListUpdated = true;

            // update view
            if (mContentViewPagerAdapter != null) {
                mContentViewPagerAdapter.notifyDataSetChanged();
            }

            // finish view if already empty
            if (mContentListResolver == null) {
                throw new IllegalStateException("mContentListResolver == null");
            }

            int listSize = mContentListResolver.getContentListSize();
            if (listSize == 0) {
                finish();
                return;
            }

            // move to next
            if (listSize <= index) {
                index = listSize - 1;
            }
            mContentViewPager.setCurrentItem(index);

            updateInformationArea(index);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // new item has been uploaded to the library
    @Override
    protected void onItemUploadedToAll(String newItemId) {
        // Only list type 1 is affected by an upload to all items, and it is marked for refresh on
        // finish().
        if (1 == mContentListResolver.getContentListType()) { // Library
            mUpdateLibraryRequired = true; // needs to refresh library
        }
    }

    // new item has been uploaded to an album
    @Override
    protected void onItemUploadedToMyCollection(String newId, String addedAlbumId) {
        // For list type 2, only an upload into the same list ID raises the album flag. An empty
        // list ID is logged and ignored.
        if (2 == mContentListResolver.getContentListType()) { // MyCollection
            String albumId = mContentListResolver.getContentListId();
            if (TextUtils.isEmpty(albumId)) {
                PmoLog.e(TAG, "albumId == empty");
            }
            else if (albumId.equals(addedAlbumId)) {
                mUpdateAlbumRequired = true; // needs to refresh album
            }
        }
    }

    @Override
    protected void onItemUploadedToSsCollection(String newId, String ssCollectionId) {
        if (4 == mContentListResolver.getContentListType()) { // SSCollection
            // nothing to do
        }
    }

    // request sound file
    private void requestSoundFileIfContentIsSoundPhoto(int index) {
        PmoLog.v(TAG);

        try {
            ContentDto dto = getContent(index);
            // Non-sound items are skipped. A bad index surfaces from getContent and is logged.
            if (dto.isSoundPhoto()) {
                mContentListResolver.requestSoundFile(index, this);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // call back method [OnContentSoundFetchListener]
    @Override
    public void onContentSoundFetched(int index, File soundFile) {
        PmoLog.d(TAG, "index: " + index);

        try {
            // Sound arrives asynchronously, so it is played only while the activity is running and
            // the fetched index is still on screen.
            if (mIsRunning && mContentViewPager != null) {
                if (index == mContentViewPager.getCurrentItem()) {
                    ContentDto dto = getContent(index);
                    if (dto.isSoundPhoto()) {
                        playSoundAfterDelay(index, soundFile, SOUND_PHOTO_AUTO_PLAY_DELAY);
                        ProgressBar loadingSpinner = getLoadingSpinnerView(index);
                        // The page's loading spinner is hidden once its sound is ready. If the
                        // page view does not exist, the helper throws and the catch logs it.
                        loadingSpinner.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // set sound photo icon status
    private void setSoundPhotoIconStatus(int index, int status) {
        PmoLog.v(TAG, "index: " + index + " status: " + status);

        try {
            ContentDto contentDto = getContent(index);
            // Icon status applies only to sound photos; any other item is logged and left
            // unchanged.
            if (!contentDto.isSoundPhoto()) {
                throw new IllegalStateException("content != SoundPhoto");
            }

            ImageView statusIconView = getStatusIconView(index);
            // The status value is passed through to the adapter as given. onIconClick reads it
            // back through getSoundPhotoStatus.
            mContentViewPagerAdapter.setSoundPhotoIconStatus(statusIconView, index, status);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // get StatusIconView from index
    private ImageView getStatusIconView(int index) {
        // Pages are found by the adapter's per-index tag. A page the pager does not currently hold
        // gives null and a logged exception in the caller.
        View contentView = mContentViewPager.findViewWithTag(ContentViewPagerAdapter.getContentViewTag(index));
        if (contentView == null) {
            throw new IllegalStateException("contentView == null");
        }

        if (!(contentView instanceof RelativeLayout)) {
            throw new IllegalStateException("invalid contentView: " + contentView);
        }

        ImageView statusIconView = (ImageView) ((RelativeLayout) contentView).findViewById(R.id.content_status_icon);
        if (statusIconView == null) {
            throw new IllegalStateException("statusIconView == null");
        }

        return statusIconView;
    }

    // get LoadingSpinnerView from index
    private ProgressBar getLoadingSpinnerView(int index) {
        // Same lookup as getStatusIconView, but for the page's loading spinner.
        View contentView = mContentViewPager.findViewWithTag(ContentViewPagerAdapter.getContentViewTag(index));
        if (contentView == null) {
            throw new IllegalStateException("contentView == null");
        }

        if (!(contentView instanceof RelativeLayout)) {
            throw new IllegalStateException("invalid contentView: " + contentView);
        }

        ProgressBar loadingSpinner = (ProgressBar) ((RelativeLayout) contentView).findViewById(R.id.content_loading_progress);
        if (loadingSpinner == null) {
            throw new IllegalStateException("loadingSpinner == null");
        }

        return loadingSpinner;
    }

    // play sound file after delay
    private class PlaySoundRunnable implements Runnable {
        private int mIndex;
        private File mSoundFile;

        public void setSoundFile(int index, File soundFile) {
            mIndex = index;
            mSoundFile = soundFile;
        }

        @Override
        public void run() {
            // If the activity is no longer running, the runnable simply stops and does not
            // re-post.
            if (mIsRunning && mContentViewPagerAdapter != null) {
                if (!mContentViewPagerAdapter.isContentViewReady(mIndex)) {
                    // Content View is not created
                    mHandler.postDelayed(this, SOUND_PHOTO_AUTO_PLAY_RETRY);
                }
                else {
                    playSoundFile(mIndex, mSoundFile);
                }
            }
        }
    }

    // play sound file after delay
    private void playSoundAfterDelay(int index, File soundFile, int delay) {
        // Refresh runnable if not same index
        if (mPlaySoundRunnable == null) {
            mPlaySoundRunnable = new PlaySoundRunnable();
        }
        else {
            // A new request for the index already playing is ignored, so playback does not restart
            // from the beginning.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                if (mPlaySoundRunnable.mIndex == index) {
                    return; // already playing
                }
            }
        }

        // Cancels any pending play, possibly for another page, before scheduling the new one, so
        // at most one play is queued.
        mHandler.removeCallbacks(mPlaySoundRunnable);
        mPlaySoundRunnable.setSoundFile(index, soundFile);
        mHandler.postDelayed(mPlaySoundRunnable, delay);
    }

    // play sound file
    private void playSoundFile(final int index, File soundFile) {
        PmoLog.d(TAG);

        // Plays nothing if the user has moved off the page during the delay, or while an edit is
        // being saved.
        if (index != mContentViewPager.getCurrentItem() || mIsSaving) {
            return;
        }

        try {
            // The old player is stopped and released before a new one is created, so only one
            // MediaPlayer exists at a time.
            stopSound();
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(soundFile.getAbsolutePath());
            // prepare() is the blocking form, so the IOException and state exceptions it can throw
            // are caught below.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Starts playback only if the page is still current, setting the icon status
                    // to 1 first.
                    if (mIsRunning && mContentViewPager != null) {
                        if (index == mContentViewPager.getCurrentItem()) {
                            try {
                                setSoundPhotoIconStatus(index, 1);
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.start();
                                }
                            }
                            catch (Exception e) {
                                PmoLog.e(TAG, e);
                            }
                        }
                    }
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        if (mIsRunning && mContentViewPager != null) {
                            if (index == mContentViewPager.getCurrentItem()) {
                                // At the end of the sound, the icon status is set to 1 and
                                // stopSound is called, but only while the page is still current.
                                setSoundPhotoIconStatus(index, 1);
                                stopSound();
                            }
                        }
                    }
                    catch (Exception e) {
                        PmoLog.e(TAG, e);
                    }
                }
            });
        }
        catch (IllegalArgumentException e) {
            PmoLog.e(TAG, e);
        }
        catch (SecurityException e) {
            PmoLog.e(TAG, e);
        }
        catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
        catch (IOException e) {
            PmoLog.e(TAG, e);
        }
    }

    // stop sound file
    private void stopSound() {
        try {
            // Stops without releasing. The player is released before a new one in playSoundFile,
            // and in onDestroy.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        }
        catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
        }
    }

    // get content
    private ContentDto getContent(int index) {
        // Every lookup goes through the resolver. Any failure, including a null resolver, is
        // logged and rethrown as IllegalStateException, so each caller's catch only handles that
        // one failure path.
        try {
            if (mContentListResolver == null) {
                throw new IllegalStateException("mContentListResolver == null");
            }
            return mContentListResolver.getContent(index);
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    // call back method [OnPageChangeListener]
    @Override
    public void onPageScrollStateChanged(int state) {
        // Auto-hide pauses while a page is being dragged or settling, and restarts once the pager
        // is idle.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mAutoHider.restartAutoHide();
        }
        else {
            mAutoHider.stopAutoHide();
        }
    }

    // call-back method [OnPageChangeListener]
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // call-back method [OnPageChangeListener]
    @Override
    public void onPageSelected(int index) {
        PmoLog.v(TAG, "index:" + index);

        // Stops the previous page's sound before refreshing sound, the info bar and the menu for
        // the newly selected index.
        stopSound();
        requestSoundFileIfContentIsSoundPhoto(index);
        updateInformationArea(index);
        updateOptionsMenu(index);
    }

    // call-back method [PageSizeChangeListener]
    @Override
    public void onPageSizeChanged(int index, int leftRemain, int rightRemain) {
        // Only the current page's remaining edges are forwarded; reports from neighbouring pages
        // are ignored.
        if (mContentViewPager != null &&
                index == mContentViewPager.getCurrentItem()) {
            mContentViewPager.setPageRemain(leftRemain, rightRemain);
        }
    }

    // update optionsMenu
    private void updateOptionsMenu(int index) {
        // The helper rebuilds the action bar menu for the item at this index.
        ContentMenuHelper.updateMenuList(this, mActionBar, mContentListResolver, index);
    }

    // call-back method [OnSingleTapListener]
    @Override
    public void onSingleTap() {
        PmoLog.v(TAG);

        try {
            // toggle system UI
            if (mAutoHider != null) {
                // Each tap flips the bars between shown and hidden.
                if (mAutoHider.isSystemUiVisible()) {
                    mAutoHider.hideSystemUi();
                }
                else {
                    mAutoHider.showSystemUi();
                }
            }

            // update sound photo icon status while playing
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                int index = mContentViewPager.getCurrentItem();
                setSoundPhotoIconStatus(index, 3);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // call-back method [OnIconClickListener]
    @Override
    public void onIconClick() {
        PmoLog.v(TAG);

        try {
            if (mContentViewPager == null) {
                throw new IllegalStateException("mContentViewPager == null");
            }

            if (mContentListResolver == null) {
                throw new IllegalStateException("mContentListResolver == null");
            }

            int index = mContentViewPager.getCurrentItem();
            ContentDto orgContent = mContentListResolver.getContent(index);
            // Works on a copy, so the type-4 title change below does not alter the item in the
            // list.
            ContentDto content = new ContentDto(orgContent);

            if( mContentListType == 4) {
                content.mTitle = content.mFileName;
            }

            // Type 2 items open the video viewer, GIFs open the GIF viewer, and sound photos are
            // controlled in place. Any other item is logged as invalid.
            if (content.mType == 2) {
                playVideo(content);
            }
            else if (MimeTypeUtil.isGifImage(content.mMimeType)) {
                playGif(content);
            }
            else if (content.isSoundPhoto()) {
                // Acts on the adapter's stored status. Status 1 is treated like a tap, status 2
                // resumes playback and sets status 1, and status 3 pauses a playing sound and sets
                // status 2.
                int status = mContentViewPagerAdapter.getSoundPhotoStatus(index);
                switch (status) {
                    case 1:
                        onSingleTap();
                        break;
                    case 2:
                        if (mMediaPlayer != null) {
                            mMediaPlayer.start();
                            setSoundPhotoIconStatus(index, 1);
                        }
                        break;
                    case 3:
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            setSoundPhotoIconStatus(index, 2);
                        }
                        break;
                    default:
                        // An unknown status is logged through the outer catch.
                        throw new IllegalStateException("invalid status: " + status);
                }
            }
            else {
                throw new IllegalStateException("invalid content: " + content.mMimeType);
            }
        }
        catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // play video
    private void playVideo(ContentDto content) {
        Intent intent = new Intent(this, VideoViewerActivity.class);
        // The copy is passed as a Parcelable extra, so ContentDto must implement Parcelable or the
        // cast throws, which the catch in onIconClick logs.
        intent.putExtra("content_video", (Parcelable) content);
        startActivity(intent);
    }

    // play gif
    private void playGif(ContentDto content) {
        Intent intent = new Intent(this, GifViewerActivity.class);
        intent.putExtra("content_gif", (Parcelable) content);
        startActivity(intent);
    }

    // start fade slide-show
    private void startFadeSlideShow(boolean reverse, boolean zoomout) {
        // The slide show receives the list through the application holder, plus the list type,
        // start index and the two mode flags. Its result comes back through onResume.
        PmoApplication.getPmoApplication().setContentList(mContentList);

        Intent slideshowIntent = new Intent(this, SlideShowActivity.class);
        slideshowIntent.putExtra("content_list", mContentListType);
        slideshowIntent.putExtra("slide_show_index", mContentViewPager.getCurrentItem());
        slideshowIntent.putExtra("slide_show_reverse", reverse);
        slideshowIntent.putExtra("slide_show_zoom_out", zoomout);
        startActivityForResult(slideshowIntent, REQUEST_CODE_PLAY_SLIDE_SHOW);
    }

    /**
     * Calls downloadFile, which handles its own errors with a log entry and a toast.
     */
    private void downloadFileOrRequestPermission() {
        try {
            downloadFile();
        }
        catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Calls shareContent, which handles its own errors with a log entry and a toast.
     */
    private void shareContentOrRequestPermission() {
        try {
            shareContent();
        }
        catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void downloadFile() {
        try {
            // The current index is read when the menu item is chosen, and the helper downloads
            // that item through the shared connection.
            final int index = mContentViewPager.getCurrentItem();
            ContentActionHelper.downloadFile(this, mPmoWebConnectContent, mContentListResolver, index);
        }
        catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void shareContent() {
        try {
            // Shares the item at the current index through the helper, using the same connection
            // and resolver as the download.
            final int index = mContentViewPager.getCurrentItem();
            ContentActionHelper.shareContent(this, mPmoWebConnectContent, mContentListResolver, index);
        }
        catch (Exception e) {
            PmoLog.e(TAG);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }
}
