/*
 * Builds one ViewPager page per content index from a ContentListResolver. Each page inflates a
 * layout holding a zoomable image, a status icon and a loading spinner, and fills them from the
 * thumbnail cache state. When an image or the sound-photo info is missing, the adapter asks the
 * resolver to fetch it, passing itself as the callback, and shows the spinner. On the callback it
 * calls notifyDataSetChanged, which, because getItemPosition returns POSITION_NONE, rebuilds every
 * page so the cache is read again. Icon status per index is stored in the resolver, so it survives
 * those rebuilds. setDisplayMetrics should be called before pages are created, or images are
 * requested with size 0.
 */
package com.draratro.pmo.pmoa.contentviewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.exception.PendingException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.File;
import java.util.HashSet;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Viewpagerで表示するイメージのアダプタークラス
 */
class ContentViewPagerAdapter
        extends PagerAdapter
        implements ContentListResolver.OnContentImageFetchListener,
        ContentListResolver.OnContentSoundPhotoInfoFetchListener
{
    private static final String TAG = "ContentViewPagerAdapter";

    private LayoutInflater mLayoutInflater;

    private ContentListResolver mContentListResolver;
    private ScalableImageView.OnSingleTapListener mSingleTapListener;
    private ScalableImageView.OnIconClickListener mIconClickListener;
    private ScalableImageView.PageSizeChangeListener mPageScrollAllowedListener;
    private ContentListResolver.OnContentSoundFetchListener mContentSoundFetchListener;
    /**
     * Whether a play icon is drawn over playable content once its image is shown; changing it
     * rebuilds all pages.
     */
    private boolean mIsOverIconVisible = true;
    /**
     * Longest screen side in pixels, passed as the requested image size; stays 0 until
     * setDisplayMetrics is called.
     */
    private int mRequestSize = 0;
    /**
     * Indexes whose live page currently shows a loaded bitmap: added when the image is set in
     * setContentImage, removed in destroyItem.
     */
    private final HashSet<Integer> mViewReadyMap = new HashSet<>();


    public ContentViewPagerAdapter(Context context,
            ContentListResolver contentListResolver)
            throws IllegalArgumentException
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context == null");
        }
        if (contentListResolver == null)
        {
            throw new IllegalArgumentException("contentListResolver == null");
        }

        mLayoutInflater = (LayoutInflater)context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        mContentListResolver = contentListResolver;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics)
    {
        // Taking the longer side keeps the request size the same in either orientation, e.g.
        // 1080x1920 gives 1920 both ways.
        mRequestSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public void setSingleTapListener(ScalableImageView.OnSingleTapListener singleTapListener)
    {
        mSingleTapListener = singleTapListener;
    }

    public void setClickPlayIconListener(ScalableImageView.OnIconClickListener iconClickListener)
    {
        mIconClickListener = iconClickListener;
    }

    public void setPageScrollAllowedListener(ScalableImageView.PageSizeChangeListener listener)
    {
        mPageScrollAllowedListener = listener;
    }

    public void setContentSoundFetchListener(ContentListResolver.OnContentSoundFetchListener listener)
    {
        mContentSoundFetchListener = listener;
    }

    public void setOverIconVisibility(boolean isVisible)
    {
        mIsOverIconVisible = isVisible;
        // Existing pages are only refreshed by a rebuild, so the new visibility is applied to
        // every page at once.
        notifyDataSetChanged();
    }

    public static String getContentViewTag(int index)
    {
        // Set as the tag of each page root, so a page's view can be looked up by index, e.g. index
        // 3 gives "ContentView:3".
        return "ContentView:" + index;
    }

    /**
     * スワイプされたイメージをアダプターで表示する
     */
    @Override
    public Object instantiateItem(ViewGroup container, int index)
    {
        PmoLog.d(TAG, "index:" + index);
        RelativeLayout baseLayout = (RelativeLayout)mLayoutInflater.inflate(
                R.layout.content_view, container, false);
        baseLayout.setTag(getContentViewTag(index));
        ScalableImageView scalableImageView = (ScalableImageView)baseLayout.findViewById(R.id
                .contentView);
        scalableImageView.setIndex(index);
        scalableImageView.setSingleTapListener(mSingleTapListener);
        scalableImageView.setIconClickListener(mIconClickListener);
        scalableImageView.setPageSizeChangeListener(mPageScrollAllowedListener);

        ImageView statusIconView = (ImageView)baseLayout.findViewById(R.id.content_status_icon);
        // The stored status survives page rebuilds. Null or 0 (unknown) is shown as invisible, and
        // that call also writes INVISIBLE back into the resolver.
        Integer currentStatus = mContentListResolver.getIconStatus(index);
        if ((currentStatus == null) || (currentStatus == 0))
        {
            setSoundPhotoIconStatus(statusIconView, index, ContentViewerConst
                    .SOUND_PHOTO_ICON_INVISIBLE);
        }
        else
        {
            setSoundPhotoIconStatus(statusIconView, index, currentStatus);
        }

        ProgressBar loadingSpinnerView = (ProgressBar)baseLayout.findViewById(R.id
                .content_loading_progress);
        // The spinner starts hidden; setContentImage shows it only when the image or sound data is
        // not ready yet.
        loadingSpinnerView.setVisibility(View.GONE);

        try
        {
            ContentDto content = this.getContent(index);
            // Content that cannot have a thumbnail yet gets the pending icon, and no image request
            // is made for it.
            if (ContentHelper.canFetchThumbnail(content) == false)
            {
                throw new PendingException();
            }

            this.setContentImage(index, content, scalableImageView, statusIconView,
                                 currentStatus, loadingSpinnerView);
        }
        catch (PendingException e)
        {
            showPendingImage(scalableImageView, statusIconView, loadingSpinnerView);
        }
        catch (Exception e)
        {
            PmoLog.e(TAG, e);
            showErrorImage(scalableImageView, statusIconView, loadingSpinnerView);
        }
        catch (OutOfMemoryError e)
        {
            PmoLog.e(TAG, e);
            // On memory exhaustion, half of the resolver's memory cache is dropped before the
            // error icon is shown, freeing room for the following pages.
            mContentListResolver.evictHalfEntriesFromMemoryCache();
            showErrorImage(scalableImageView, statusIconView, loadingSpinnerView);
        }

        // The page is added in every outcome, including error and pending, so the pager always
        // gets a view for the index.
        container.addView(baseLayout);
        scalableImageView.invalidate();
        return baseLayout;
    }

    /**
     * Stores the status in the resolver before touching the view, so the stored value is updated
     * even when the view is null. PLAY and PAUSE pick a drawable and show it, INVISIBLE hides the
     * icon, and any other value, such as UNKNOWN, leaves the view as it is. Errors are logged, not
     * thrown.
     */
    public void setSoundPhotoIconStatus(ImageView statusIconView, int index, int status)
    {
        PmoLog.v(TAG, "status: " + status);
        try
        {
            mContentListResolver.setIconStatus(index, status);
            if (statusIconView == null)
            {
                throw new IllegalStateException("statusIconView == null");
            }

            switch (status)
            {
                case ContentViewerConst.SOUND_PHOTO_ICON_PLAY:
                    statusIconView.setBackgroundResource(R.drawable.img_player_play);
                    statusIconView.setVisibility(View.VISIBLE);
                    break;
                case ContentViewerConst.SOUND_PHOTO_ICON_PAUSE:
                    statusIconView.setBackgroundResource(R.drawable.img_player_pause);
                    statusIconView.setVisibility(View.VISIBLE);
                    break;
                case ContentViewerConst.SOUND_PHOTO_ICON_INVISIBLE:
                    statusIconView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            PmoLog.e(TAG, e);
        }
    }

    public int getSoundPhotoStatus(int index)
    {
        // Falls back to INVISIBLE when nothing is stored for the index or the lookup throws.
        int status = ContentViewerConst.SOUND_PHOTO_ICON_INVISIBLE;
        try
        {
            Integer result = mContentListResolver.getIconStatus(index);
            if (result != null)
            {
                status = result;
            }
        }
        catch (Exception e)
        {
            PmoLog.e(TAG, e);
        }
        return status;
    }

    private ContentDto getContent(int index)
            throws IllegalStateException
    {
        if (mContentListResolver == null)
        {
            throw new IllegalStateException("mContentListResolver == null");
        }

        return mContentListResolver.getContent(index);
    }

    /**
     * 各、サムネイルが表示可能か否かで表示を変えるメソッド
     */
    private void setContentImage(int index, ContentDto content, ScalableImageView
            scalableImageView, ImageView statusIconView, Integer currentStatus, final ProgressBar
            loadingSpinnerView)
    {
        final RectThumbnailResult result;
        try
        {
            // Reads the cache state for this index at the current request size; a null result ends
            // in the error image through the generic catch.
            result = mContentListResolver.getCachedContentImage(index, mRequestSize);
            if (result == null)
            {
                throw new IllegalStateException("result == null");
            }

            // Status 0 means the sound-photo info has not been requested. Requesting it with this
            // adapter as listener and jumping to the spinner skips the image switch for now; the
            // callback rebuilds the pages, and this branch is then passed.
            if (content.mSoundPhotoStatus == 0)
            {
                mContentListResolver.requestSoundPhotoInfo(index, this);
                throw new NotReadyException("SOUNDPHOTO_STATUS_UNREQUESTED");
            }
            else if (content.isSoundPhoto())
            {
                // The return value tells whether the sound file is already cached. The callback
                // hides the spinner only if the image had already loaded when this page was built,
                // then forwards the file to the outer listener.
                boolean isSoundFileCached = mContentListResolver.requestSoundFile(index, new
                        ContentListResolver.OnContentSoundFetchListener() {
                    @Override
                    public void onContentSoundFetched(int index, File soundFile)
                    {
                        if (result.result == FetchFileResult.FetchStatus.SUCCEEDED)
                        {
                            loadingSpinnerView.setVisibility(View.GONE);
                        }

                        if (mContentSoundFetchListener != null)
                        {
                            mContentSoundFetchListener.onContentSoundFetched(index,
                                    soundFile);
                        }
                    }
                });

                if ((currentStatus == null) || (currentStatus == 0))
                {
                    setSoundPhotoIconStatus(statusIconView, index,
                            ContentViewerConst.SOUND_PHOTO_ICON_INVISIBLE);
                }
                else
                {
                    // With a stored play or pause status and the sound still loading, the spinner
                    // stays visible while the image switch below still runs, because SUCCEEDED
                    // does not hide it.
                    if (isSoundFileCached == false)
                    {
                        loadingSpinnerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            FetchFileResult.FetchStatus status = result.result;
            switch (status)
            {
                case SUCCEEDED:
                    // The icon accepts clicks for playable content and for sound photos alike.
                    scalableImageView.setIconClickable(content.isPlayable() || content
                            .isSoundPhoto());
                    scalableImageView.setImageBitmap(result.image);
                    // Playable content gets the play overlay only while over-icons are enabled;
                    // otherwise the icon keeps the state set in instantiateItem.
                    if (mIsOverIconVisible && content.isPlayable())
                    {
                        statusIconView.setBackgroundResource(R.drawable.img_player_play);
                        statusIconView.setVisibility(View.VISIBLE);
                    }
                    mViewReadyMap.add(index);
                    break;
                // A request is already in flight, so only the spinner is shown and no second
                // request is posted.
                case LOADING:
                    throw new NotReadyException("LOADING");
                case NOT_CACHED:
                    // Posts a fetch with this adapter as listener; onContentImageFetched then
                    // rebuilds the pages, and the next pass finds the image cached.
                    mContentListResolver.postContentImageRequest(index, mRequestSize, this);
                    throw new NotReadyException("NOT_CACHED");
                default:
                    // Any other status is turned into the error image by the generic catch below.
                    throw new IllegalStateException("result: " + status);
            }
        }
        catch (NotReadyException e)
        {
            PmoLog.d(TAG, e.getMessage());
            showLoadingSpinner(index, scalableImageView, statusIconView, loadingSpinnerView);
        }
        catch (Exception e)
        {
            PmoLog.e(TAG, e);
            showErrorImage(scalableImageView, statusIconView, loadingSpinnerView);
        }
    }

    private void showLoadingSpinner(int index, ScalableImageView scalableImageView, ImageView
            statusIconView, ProgressBar loadingSpinnerView)
    {
        scalableImageView.setImageBitmap(null);
        // Going through setSoundPhotoIconStatus also stores INVISIBLE for this index, so a play or
        // pause status is cleared while loading.
        setSoundPhotoIconStatus(statusIconView, index,
                ContentViewerConst.SOUND_PHOTO_ICON_INVISIBLE);
        loadingSpinnerView.setVisibility(View.VISIBLE);
    }

    private static void showErrorImage(ScalableImageView scalableImageView, ImageView
            statusIconView, ProgressBar loadingSpinnerView)
    {
        scalableImageView.setImageBitmap(null);
        // The broken-thumbnail icon reuses the status icon view, replacing any play or pause
        // drawable.
        statusIconView.setBackgroundResource(R.drawable.img_thm_broken);
        statusIconView.setVisibility(View.VISIBLE);
        loadingSpinnerView.setVisibility(View.GONE);
    }

    private static void showPendingImage(ScalableImageView scalableImageView, ImageView
            statusIconView, ProgressBar loadingSpinnerView)
    {
        scalableImageView.setImageBitmap(null);
        // The pending icon reuses the status icon view in the same way as the error image.
        statusIconView.setBackgroundResource(R.drawable.img_thm_pending);
        statusIconView.setVisibility(View.VISIBLE);
        loadingSpinnerView.setVisibility(View.GONE);
    }

    /**
     * 現在キャッシュされている画像の状態を返す
     *
     * @return 画像の状態
     */
    public FetchFileResult.FetchStatus getCachedImageStatus(int index)
    {
        // Returns UNKNOWN when the content cannot have a thumbnail yet or the cache lookup fails;
        // only those two exceptions are caught here, so others reach the caller.
        FetchFileResult.FetchStatus status = FetchFileResult.FetchStatus.UNKNOWN;
        try
        {
            ContentDto content = this.getContent(index);
            if (ContentHelper.canFetchThumbnail(content) == false)
            {
                throw new PendingException();
            }

            RectThumbnailResult result = mContentListResolver.getCachedContentImage(index,
                    mRequestSize);
            if (result == null)
            {
                throw new IllegalStateException("getCachedContentImage() failed: " + index);
            }
            status = result.result;
        }
        catch (IllegalStateException e)
        {
            PmoLog.e(TAG, e);
        }
        catch (PendingException e)
        {
            PmoLog.e(TAG, e);
        }
        return status;
    }

    /**
     * 指定した位置の画像のダウンロードを要求する
     *
     * @param index 要求する位置
     */
    public void postImageRequest(int index)
    {
        try
        {
            // Same thumbnail precondition as instantiateItem; when it holds, completion comes back
            // through onContentImageFetched.
            ContentDto content = this.getContent(index);
            if (ContentHelper.canFetchThumbnail(content) == false)
            {
                throw new PendingException();
            }

            mContentListResolver.postContentImageRequest(index, mRequestSize, this);
        }
        catch (IllegalStateException e)
        {
            PmoLog.e(TAG, e);
        }
        catch (PendingException e)
        {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * 指定した位置のコンテンツが表示準備済みかを調べる
     *
     * @param index 調べる位置
     * @return 画像を表示済みの場合はtrue
     */
    public boolean isContentViewReady(int index)
    {
        // Only pages that are currently instantiated and showing a bitmap count; a destroyed page
        // reads false.
        return mViewReadyMap.contains(index);
    }

    @Override
    public void onContentSoundPhotoInfoFetched(int index)
    {
        // The index is not used; every page is rebuilt so the updated sound-photo status is read.
        notifyDataSetChanged();
    }

    /**
     * コンテンツの画像が取得できました。
     */
    @Override
    public void onContentImageFetched(int index)
    {
        // Rebuilds all pages, not only the fetched index, because getItemPosition returns
        // POSITION_NONE for every page.
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int index, Object object)
    {
        container.removeView((View)object);
        // Clearing the flag means a recreated page counts as not ready until its bitmap is set
        // again.
        mViewReadyMap.remove(index);
    }

    @Override
    public int getCount()
    {
        // Reports no pages when the resolver is missing, rather than failing.
        int count = 0;
        if (mContentListResolver == null)
        {
            PmoLog.e(TAG, "mContentListResolver == null");
        }
        else
        {
            count = mContentListResolver.getContentListSize();
        }
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The page key returned by instantiateItem is the root layout itself, so identity
        // comparison is enough.
        return view == (RelativeLayout)object;
    }

    // notifyDataSetChanged() で全ページを作り直す
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
