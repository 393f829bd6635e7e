/*
 * Plays a full-screen slideshow over a content list handed over through the application object,
 * showing plain images with fades, sound photos with a MediaPlayer and volume fades, and videos in
 * a VideoView. A single SlideShowRunnable posted on mHandler drives goToNextSlide. That method
 * either starts the current item's playback path or reposts itself after 500 ms while thumbnails,
 * sound-photo info, sound files or video info are still being fetched. The fetch callbacks only
 * fill caches or DTO fields, so the next retry can go on. Each playback path checks that
 * mSlideIndex still equals the index it captured and that mIsRunning holds before acting, then
 * advances the index and reposts the runnable. onResume restarts the loop, onPause removes the
 * shared runnables and stops audio, and tapping any view finishes with mReturnIndex as the result.
 */
package com.draratro.pmo.pmoa.contentviewer.slideshow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.FetchFailedException;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.contentviewer.PmoWebConnectContent;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.SoundFileResult;
import com.draratro.pmo.pmoa.util.AnimationHelper;
import com.draratro.pmo.pmoa.util.SystemUiUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Listens for rect-thumbnail fetches and sound-photo info so the class can act as the callback
 * target for requests it posts through mPmoWebConnectContent.
 */
public class SlideShowActivity extends PmoBaseActivity
        implements FetchImageListener.OnFetchRectThumbnailListener, PmoWebConnectContent.SoundPhotoInfoListener {

    private static final String TAG = "SlideShowActivity";

    /**
     * Bundle keys: the two indexes are read back in onRestoreInstanceState and the list type in
     * onCreate.
     */
    private static final String SAVED_SLIDE_SHOW_INDEX = "SAVED_SLIDE_SHOW_INDEX";
    private static final String SAVED_RETURN_SLIDE_INDEX = "SAVED_RETURN_SLIDE_INDEX";
    private static final String SAVED_CONTENT_LIST_TYPE = "SAVED_CONTENT_LIST_TYPE";

    /**
     * Subtracted from a video's duration to schedule prefetching of the next item that long before
     * the video ends.
     */
    private static final int VIDEO_PREPARE_DURATION = 30 * 1000;
    /**
     * Gap between starting a sound photo's audio and fading its image in.
     */
    private static final int SOUND_PHOTO_IMAGE_DELAY = 500;

    /**
     * Delay before goToNextSlide runs again after a not-ready item or a skipped item.
     */
    private static final int SLIDE_SHOW_RETRY_INTERVAL = 500;

    /**
     * Length of the direct crossfade between two plain images.
     */
    private static final int ANIM_CROSS_FADE_DURATION = 5000;

    /**
     * Fade length used when the previous or current item is playable; the old image fades out
     * first and the new one then fades in over the same length.
     */
    private static final int ANIM_NORMAL_FADE_DURATION = 3000;

    /**
     * Hold time added after an image animation, and the lead time before a video starts.
     */
    private static final int SLIDE_SHOW_INTERVAL = 3000;
    /**
     * End scale of the fade-in animation when zoom-out mode is on; otherwise 1.0 is passed.
     */
    private static final float SLIDE_SHOW_ZOOM_SCALE = 1.3f;

    /**
     * Fade-in raises the volume by 0.1 every 100 ms, so 0 reaches 1 in about ten steps, about the
     * 1000 ms named here.
     */
    private static final int SOUND_FADE_IN_INTERVAL = 100;
    private static final int SOUND_FADE_IN_DURATION = 1000;
    private static final float SOUND_FADE_IN_DELTA = 0.1f;

    /**
     * The fade-out starts SOUND_FADE_OUT_DURATION before the sound's reported end and lowers the
     * volume by 0.1 every 100 ms.
     */
    private static final int SOUND_FADE_OUT_INTERVAL = 100;
    private static final int SOUND_FADE_OUT_DURATION = 1000;
    private static final float SOUND_FADE_OUT_DELTA = 0.1f;

    /**
     * Taken from the application in onCreate and handed back to it in onSaveInstanceState, since
     * the list itself is not put into the bundle.
     */
    private ContentListDto mContentList;

    private Handler mHandler;
    private PmoWebConnectContent mPmoWebConnectContent;

    private VideoView mVideoView;
    private ImageView mSlideBack;
    private ImageView mSlideFore;
    private MediaPlayer mMediaPlayer;

    /**
     * Video info keyed by content id, filled by the requestVideoInfo callback and read by
     * goToNextSlide.
     */
    private HashMap<String, VideoInfo> mVideoInfoList;

    private int mContentListType;
    /**
     * mSlideIndex is the item goToNextSlide works on and runs ahead of the screen once an image
     * animation starts; mReturnIndex follows the item actually shown and is what finishWithIndex
     * returns.
     */
    private int mSlideIndex = 0;
    private int mReturnIndex = 0;
    /**
     * True when the last item shown was a video or sound photo; it picks the two-stage fade
     * instead of the crossfade for the next image.
     */
    private boolean mIsLastItemPlayable = false;
    private boolean mIsReverseSlideShow;
    private boolean mIsZoomOutSlideShow;

    /**
     * Created in prepareSlideShow and nulled in destroySlideShow; kept as single instances so
     * removeCallbacks can cancel them.
     */
    private SlideShowRunnable mSlideShowRunnable = null;
    private SoundFadeRunnable mSoundFadeInRunnable = null;
    private SoundFadeRunnable mSoundFadeOutRunnable = null;

    public SlideShowActivity() {
        super("UI-PLY-SSW");
    }

    /**
     * Creates the PmoWebConnectContent once and returns the same instance on every later call, so
     * mPmoWebConnectContent is the object used everywhere in this class.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(final PmoBaseActivity activity) {
        if (mPmoWebConnectContent == null) {
            mPmoWebConnectContent = new PmoWebConnectContent(activity);
        }
        return mPmoWebConnectContent;
    }

    /**
     * Saves the indexes and list type, and parks the list back on the application so a recreated
     * activity can take it again in onCreate.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_SLIDE_SHOW_INDEX, mSlideIndex);
        outState.putInt(SAVED_RETURN_SLIDE_INDEX, mReturnIndex);

        outState.putInt(SAVED_CONTENT_LIST_TYPE, mContentListType);
        PmoApplication.getPmoApplication().setContentList(mContentList);
    }

    /**
     * Android calls this after onCreate, so the saved indexes replace the ones onCreate read from
     * the intent.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSlideIndex = savedInstanceState.getInt(SAVED_SLIDE_SHOW_INDEX, mSlideIndex);
        mReturnIndex = savedInstanceState.getInt(SAVED_RETURN_SLIDE_INDEX, mReturnIndex);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        PmoLog.v(TAG);

        try {
            SystemUiUtil.hideStatusBar(this);
            SystemUiUtil.hideActionBarStep1(this);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.content_slideshow_activity);

            SystemUiUtil.hideActionBarStep2(this);

            // restore save instance data.
            if (savedInstanceState != null) {
                // Saved list type; replaced below whenever an intent is present.
                mContentListType = savedInstanceState.getInt(SAVED_CONTENT_LIST_TYPE);
            }

            // get intent data.
            final Intent intent = getIntent();
            if (intent != null) {
                // Clearing the intent makes later getIntent calls in this instance return null.
                setIntent(null);
                mContentListType = 0;
                final Serializable object = intent.getSerializableExtra("content_list");
                // The extra carries an Integer list type, not the list; the list is fetched from
                // the application and must report the same type.
                if (object == null || !(object instanceof Integer)) {
                    throw new IllegalStateException("invalid content list");
                }
                mContentListType = (Integer) object;
                mSlideIndex = intent.getIntExtra("slide_show_index", 0);
                // Return index starts at the start slide, so finishing before anything is shown
                // returns where the show began.
                mReturnIndex = mSlideIndex;
                mIsReverseSlideShow = intent.getBooleanExtra("slide_show_reverse", false);
                mIsZoomOutSlideShow = intent.getBooleanExtra("slide_show_zoom_out", false);
            }

            // get content list data.
            final ContentListDto list = PmoApplication.getPmoApplication().getContentList();
            PmoApplication.getPmoApplication().setContentList(null);
            if (list == null || list.mListType != mContentListType) {
                throw new ItemNotFoundException();
            }
            mContentList = list;
            // An empty list is rejected here, since verifyIndex and the item getters assume at
            // least one item.
            if (mContentList == null || mContentList.mList == null || mContentList.mList.isEmpty()) {
                throw new ItemNotFoundException();
            }

            mVideoInfoList = new HashMap<String, VideoInfo>();

            mHandler = new Handler();
            mVideoView = (VideoView) findViewById(R.id.content_slideshow_video);
            // Any touch on the video view ends the show; returning true consumes the event.
            mVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    finishWithIndex();
                    return true;
                }
            });

            mSlideFore = (ImageView) findViewById(R.id.content_slideshow_image_fore);
            mSlideBack = (ImageView) findViewById(R.id.content_slideshowl_image_back);
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finishWithIndex();
                }
            };
            mSlideFore.setOnClickListener(listener);
            mSlideBack.setOnClickListener(listener);

            SystemUiUtil.disableNavigationBar(mVideoView);

            // Hardware volume keys adjust the music stream while this activity is shown.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Only builds the runnables; the loop itself starts in onResume.
            prepareSlideShow();
        } catch (final ItemNotFoundException e) {
            PmoLog.e(TAG, e);
            Toast.makeText(this, getString(R.string.str_error_general_itemnotfound), Toast.LENGTH_LONG).show();
            finishByCanceled();
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            Toast.makeText(this, getString(R.string.str_error_general_withoutcode), Toast.LENGTH_LONG).show();
            finishByCanceled();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped when onCreate already called finish, which can happen before mHandler and the
        // runnables exist.
        if (!isFinishing()) {
            resumeSlideShow();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        pauseSlideShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroySlideShow();
    }

    private void finishByCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Clears the foreground image, then returns mReturnIndex so the caller can land on the item
     * the user was looking at.
     */
    private void finishWithIndex() {
        mSlideFore.setImageDrawable(null);

        final Intent intent = new Intent();
        intent.putExtra("slide_show_index", mReturnIndex);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void prepareSlideShow() {
        mSlideShowRunnable = new SlideShowRunnable();
        mSoundFadeInRunnable = new SoundFadeRunnable();
        mSoundFadeOutRunnable = new SoundFadeRunnable();
    }

    /**
     * Runs goToNextSlide on the next handler pass; goToNextSlideAfterDelay first drops any copy
     * already queued.
     */
    private void resumeSlideShow() {
        goToNextSlideAfterDelay(0);
    }

    /**
     * Removes only the three shared runnables; anonymous delayed runnables stay queued and rely on
     * their own index and mIsRunning checks. The MediaPlayer is released, so a resumed sound photo
     * builds a new one.
     */
    private void pauseSlideShow() {
        if (mHandler != null) {
            if (mSlideShowRunnable != null) {
                mHandler.removeCallbacks(mSlideShowRunnable);
            }
            if (mSoundFadeInRunnable != null) {
                mHandler.removeCallbacks(mSoundFadeInRunnable);
            }
            if (mSoundFadeOutRunnable != null) {
                mHandler.removeCallbacks(mSoundFadeOutRunnable);
            }
        }
        mSlideBack.clearAnimation();
        mSlideFore.clearAnimation();
        stopMediaPlayer();
    }

    /**
     * Same cancellation as pauseSlideShow, then drops the runnables and images; it does not touch
     * mMediaPlayer.
     */
    private void destroySlideShow() {
        PmoLog.v(TAG);

        if (mHandler != null) {
            if (mSlideShowRunnable != null) {
                mHandler.removeCallbacks(mSlideShowRunnable);
            }
            if (mSoundFadeInRunnable != null) {
                mHandler.removeCallbacks(mSoundFadeInRunnable);
            }
            if (mSoundFadeOutRunnable != null) {
                mHandler.removeCallbacks(mSoundFadeOutRunnable);
            }
        }
        mSlideShowRunnable = null;
        mSoundFadeInRunnable = null;
        mSoundFadeOutRunnable = null;

        // views are not set when onCreate failed before finding them
        if (mSlideBack != null) {
            mSlideBack.clearAnimation();
            mSlideBack.setImageDrawable(null);
        }
        if (mSlideFore != null) {
            mSlideFore.clearAnimation();
            mSlideFore.setImageDrawable(null);
        }
    }

    /**
     * Removing before posting keeps at most one pending SlideShowRunnable, so repeated calls
     * reschedule instead of stacking steps.
     */
    private void goToNextSlideAfterDelay(final int delay) {
        PmoLog.v(TAG, "delay: " + delay);

        mHandler.removeCallbacks(mSlideShowRunnable);
        mHandler.postDelayed(mSlideShowRunnable, delay);
    }

    /**
     * One step of the show for mSlideIndex. NotReadyException means retry the same item in 500 ms,
     * while any other exception or Error skips to the next index and retries in 500 ms. Successful
     * paths set goToNextSlide to false and schedule their own continuation.
     */
    private void goToNextSlide() {
        PmoLog.v(TAG);

        if (isFinishing()) {
            return;
        }

        int nextDelay = SLIDE_SHOW_INTERVAL;
        boolean goToNextSlide = true;
        try {
            final ContentDto content = getCurrentItem();

            // The foreground view's size sets the thumbnail size; it is zero before layout, so the
            // step retries until the view is measured.
            final int imageWidth = mSlideFore.getWidth();
            final int imageHeight = mSlideFore.getHeight();
            if (imageWidth == 0 || imageHeight == 0) {
                throw new NotReadyException();
            }

            if (content.isVideo()) {
                // find video url
                final VideoInfo videoInfo = mVideoInfoList.get(content.mId);
                // The first visit requests info and retries; the callback fills mVideoInfoList for
                // a later pass.
                if (videoInfo == null) {
                    requestVideoInfo(content.mId);
                    throw new NotReadyException("videoInfo == null");
                } else if (videoInfo.mStatus != 1) {
                    throw new IllegalStateException("videoStatus == " + videoInfo.mStatus);
                } else if (TextUtils.isEmpty(videoInfo.mUrl)) {
                    throw new IllegalStateException("videoInfo.mUrl == empty");
                } else if (videoInfo.mDuration <= 0) {
                    throw new IllegalStateException("videoInfo.mDuration == " + videoInfo.mDuration);
                }

                // A null bitmap fades the current image out onto an empty view over the same 3000
                // ms that playVideoAfterDelay waits.
                startSlideAnimation(null, imageWidth, imageHeight, SLIDE_SHOW_INTERVAL);

                playVideoAfterDelay(mSlideIndex, videoInfo.mUrl, SLIDE_SHOW_INTERVAL);

                // For a 90000 ms video the next item is prefetched at 60000 + 3000 = 63000 ms; a
                // 20000 ms video gives a negative value, clamped to 0, so prefetch happens at 3000
                // ms.
                int duration = videoInfo.mDuration - VIDEO_PREPARE_DURATION;
                if (duration <= 0) {
                    duration = 0;
                }
                prepareNextItemAfterDelay(imageWidth, imageHeight, duration + SLIDE_SHOW_INTERVAL);

                // The video's completion or error listener advances the show, so no retry is
                // scheduled here.
                goToNextSlide = false;
                mIsLastItemPlayable = true;
            } else {
                // find rect thumbnail image
                boolean isReadyToShow = true;
                final RectThumbnailRequest request = new RectThumbnailRequest(content, imageWidth, imageHeight, null);
                final RectThumbnailResult result = mPmoWebConnectContent.getCachedRectThumbnail(request, 12);
                if (result == null) {
                    throw new IllegalStateException("result == null");
                }

                final FetchFileResult.FetchStatus status = result.result;
                final Bitmap image = result.image;

                // A miss posts a fetch; onRectThumbnailFetched only logs, and the retry reads
                // getCachedRectThumbnail again.
                if (status == FetchFileResult.FetchStatus.NOT_CACHED) {
                    mPmoWebConnectContent.postRectThumbnailRequest(request, this, 12);
                    isReadyToShow = false;
                }

                // get soundphoto info
                if (content.mSoundPhotoStatus == 0) {
                    mPmoWebConnectContent.requestSoundPhotoInfo(content.mId, this);
                    isReadyToShow = false;
                } else if (content.isSoundPhoto()) {
                    final SoundFileRequest soundFileRequest = new SoundFileRequest(content);
                    // The return value of requestSoundFileIfNotCached decides readiness for sound
                    // photos.
                    isReadyToShow = mPmoWebConnectContent.requestSoundFileIfNotCached(soundFileRequest);
                }
                // Thumbnail, sound-photo info and sound-file requests are all issued in the same
                // pass before this check, so they are fetched side by side.
                if (!isReadyToShow) {
                    throw new NotReadyException();
                }

                // LOADING retries the same item; any status other than the three listed skips it.
                switch (status) {
                    case NOT_CACHED:
                        throw new NotReadyException("NOT_CACHED: " + mSlideIndex);
                    case LOADING:
                        throw new NotReadyException("LOADING: " + mSlideIndex);
                    case SUCCEEDED:
                        if (image == null) {
                            throw new IllegalStateException("image == null");
                        }

                        mVideoView.setVisibility(View.GONE);
                        mSlideFore.setVisibility(View.VISIBLE);
                        mSlideBack.setVisibility(View.VISIBLE);

                        // Warms caches for the next item while this one is shown.
                        prepareNextItem(imageWidth, imageHeight);

                        int animDuration = 0;
                        int animStartOffset = 0;

                        // After a playable item, or for a sound photo, the old image first fades
                        // out over 3000 ms and the new one starts after that offset; between two
                        // plain images a 5000 ms crossfade starts at once.
                        if (mIsLastItemPlayable || content.isSoundPhoto()) {
                            animDuration = ANIM_NORMAL_FADE_DURATION;
                            startSlideAnimation(null, imageWidth, imageHeight, ANIM_NORMAL_FADE_DURATION);
                            animStartOffset = animDuration;
                        } else {
                            animDuration = ANIM_CROSS_FADE_DURATION;
                            animStartOffset = 0;
                        }

                        // mIsLastItemPlayable records this item's kind for the next image's fade
                        // choice.
                        if (content.isSoundPhoto()) {
                            startSoundPhotoAnimation(content, mSlideIndex, image, imageWidth, imageHeight, animDuration,
                                    animStartOffset);
                            goToNextSlide = false;
                            mIsLastItemPlayable = true;
                        } else {
                            startSlideAnimationAfterDelay(mSlideIndex, image, imageWidth, imageHeight, animDuration,
                                    animStartOffset);
                            goToNextSlide = false;
                            mIsLastItemPlayable = false;
                        }
                        break;
                    default:
                        throw new IllegalStateException("FAILED: " + mSlideIndex + " status: " + status);
                }
            }
        } catch (final NotReadyException e) {
            PmoLog.d(TAG, e.getMessage());
            nextDelay = SLIDE_SHOW_RETRY_INTERVAL;
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            seekToNextIndex();
            nextDelay = SLIDE_SHOW_RETRY_INTERVAL;
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            seekToNextIndex();
            nextDelay = SLIDE_SHOW_RETRY_INTERVAL;
        }

        // goToNextSlide stays true only on the failure paths above.
        if (mIsRunning && goToNextSlide) {
            goToNextSlideAfterDelay(nextDelay);
        }
    }

    // =============================================================================================
    // Interface
    // =============================================================================================

    @Override
    public void onRectThumbnailFetched(final RectThumbnailResult result) {
        // Only validates and logs the fetch result; nothing is shown from here, since
        // goToNextSlide's next retry asks the cache again.
        PmoLog.v(TAG);

        try {
            if (result == null) {
                throw new FetchFailedException("result == null");
            }
            if (result.result != FetchFileResult.FetchStatus.SUCCEEDED) {
                throw new FetchFailedException("result:" + result.result);
            } else if (result.request == null) {
                throw new FetchFailedException("request == null");
            }
        } catch (final FetchFailedException e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Writes the info only when itemId matches the current item. If the show has moved on, the
     * info is dropped and the item, still at status 0, asks again on its next visit.
     */
    @Override
    public void onSoundPhotoInfoFetched(final String itemId, final WebRequestManager.ResponseStatus status,
            final int soundPhotoStatus, final Integer soundPhotoDuration) {
        PmoLog.v(TAG);

        try {
            if (status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new FetchFailedException("result: " + status);
            }
            final ContentDto content = getCurrentItem();
            if (TextUtils.isEmpty(content.mId) || !content.mId.equals(itemId)) {
                throw new IllegalStateException("invalid content");
            }

            content.mSoundPhotoStatus = soundPhotoStatus;
            content.mSoundPhotoDuration = soundPhotoDuration;
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The posted runnable is anonymous, so pauseSlideShow cannot remove it; the mIsRunning check
     * gates it instead.
     */
    private void prepareNextItemAfterDelay(final int imageWidth, final int imageHeight, final int delayMillis) {
        PmoLog.v(TAG, " delay: " + delayMillis);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning) {
                    prepareNextItem(imageWidth, imageHeight);
                }
            }
        }, delayMillis);
    }

    /**
     * Warms caches for the item getNextItem names: video info for videos, otherwise the sound file
     * where needed and the thumbnail. Failures are only logged.
     */
    private void prepareNextItem(final int imageWidth, final int imageHeight) {
        try {
            final ContentDto content = getNextItem();
            if (content.isVideo()) {
                requestVideoInfo(content.mId);
            } else {
                if (content.isSoundPhoto()) {
                    mPmoWebConnectContent.requestSoundFileIfNotCached(new SoundFileRequest(content));
                }
                final RectThumbnailRequest request = new RectThumbnailRequest(content, imageWidth, imageHeight, null);
                mPmoWebConnectContent.requestRectThumbnailIfNotCached(request, 12);
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * The callback stores the video status, URL and duration under the returned itemId whatever
     * the response status; goToNextSlide then skips entries whose status is not 1.
     */
    private void requestVideoInfo(final String itemId) {
        mPmoWebConnectContent.requestVideoInfo(itemId, new PmoWebConnectContent.VideoInfoListener() {
            @Override
            public void onVideoInfoFetched(final String itemId, final WebRequestManager.ResponseStatus status,
                    final int videoStatus, final String videoUrl, final int videoDuration) {
                if (mVideoInfoList == null) {
                    PmoLog.e(TAG, "mVideoUrlList == null");
                } else {
                    mVideoInfoList.put(itemId, new VideoInfo(videoStatus, videoUrl, videoDuration));
                }
            }
        });
    }

    /**
     * Moves the back view's image to the front and fades it out, then puts slideImage in the back
     * view with a fade-in zoom ending at endScale. A null slideImage leaves the back empty, so the
     * old image simply fades away.
     */
    private void startSlideAnimation(final Bitmap slideImage, final int imageWidth, final int imageHeight,
            final int animDuration) {
        PmoLog.v(TAG, "duration: " + animDuration);

        final float endScale = mIsZoomOutSlideShow ? SLIDE_SHOW_ZOOM_SCALE : 1.0f;
        mVideoView.setVisibility(View.GONE);

        final Drawable drawableBack = mSlideBack.getDrawable();
        if (drawableBack != null) {
            mSlideFore.setImageDrawable(drawableBack);
        }
        mSlideFore.clearAnimation();
        final Animation fadeOutAnimation = AnimationHelper.getFadeOutAnimation(animDuration, 0);
        mSlideFore.setAnimation(fadeOutAnimation);

        mSlideBack.clearAnimation();
        mSlideBack.setImageBitmap(slideImage);
        final Animation fadeInAnimation = AnimationHelper.getFadeInZoomCenterAnimation(imageWidth, imageHeight,
                animDuration, 0, endScale);

        mSlideBack.setAnimation(fadeInAnimation);
        mSlideBack.setVisibility(View.VISIBLE);
    }

    /**
     * After delayMillis, and only if mSlideIndex still equals slideIndex, it starts the animation
     * and advances mSlideIndex at once, so the next step prepares the following item. mReturnIndex
     * switches halfway through the fade. Crossfade example: return index moves at 2500 ms and the
     * next step runs at 5000 + 3000 = 8000 ms.
     */
    private void startSlideAnimationAfterDelay(final int slideIndex, final Bitmap slideImage, final int imageWidth,
            final int imageHeight, final int animDuration, final int delayMillis) {
        PmoLog.v(TAG, "duration: " + animDuration + " offset: " + delayMillis);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slideIndex == mSlideIndex && mIsRunning) {
                    // keep return page index.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReturnIndex = slideIndex;
                        }
                    }, animDuration / 2);

                    startSlideAnimation(slideImage, imageWidth, imageHeight, animDuration);
                    seekToNextIndex();
                    goToNextSlideAfterDelay(animDuration + SLIDE_SHOW_INTERVAL);
                }
            }
        }, delayMillis);
    }

    /**
     * Fetches the sound file, prepares a MediaPlayer (one retry after 1 s), waits out the
     * remaining fade offset, then starts audio with a fade-in, schedules the fade-out and fades
     * the image in 500 ms later. The index only advances on completion or failure.
     */
    private void startSoundPhotoAnimation(final ContentDto content, final int slideIndex, final Bitmap slideImage,
            final int imageWidth, final int imageHeight, final int animDuration, final int animStartOffset) {
        PmoLog.v(TAG, "duration: " + animDuration + " offset: " + animStartOffset);
        try {
            // calculate offset
            final long startTime = System.currentTimeMillis();

            // set listener
            final MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    if (slideIndex != mSlideIndex || !mIsRunning || mHandler == null) {
                        return;
                    }

                    try {
                        final long preparedTime = System.currentTimeMillis();
                        final long passTime = preparedTime - startTime;
                        // Offset counts from the request, not from preparation: with a 3000 ms
                        // offset and 1200 ms spent fetching and preparing, playback waits 1800 ms;
                        // after 3500 ms it starts at once.
                        long offset = animStartOffset - passTime;
                        if (offset <= 0) {
                            offset = 0;
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (slideIndex == mSlideIndex && mIsRunning) {
                                    mReturnIndex = slideIndex;
                                    if (mMediaPlayer != null) {
                                        mMediaPlayer.start();

                                        // start sound fade in
                                        mSoundFadeInRunnable.startSoundFadeIn(0);

                                        // start sound fade out
                                        if (content != null && content.mSoundPhotoDuration != null) {
                                            final int soundDuration = content.mSoundPhotoDuration.intValue();
                                            // For an 8000 ms sound the fade-out starts 7000 ms
                                            // after playback; sounds of 1000 ms or less get no
                                            // fade-out.
                                            final long fadeOutOffset = soundDuration - SOUND_FADE_OUT_DURATION;
                                            if (fadeOutOffset > 0) {
                                                mSoundFadeOutRunnable.startSoundFadeOut(fadeOutOffset);
                                            }
                                        }

                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (slideIndex == mSlideIndex && mIsRunning) {
                                                    startSlideAnimation(slideImage, imageWidth, imageHeight,
                                                            animDuration);
                                                }
                                            }
                                        }, SOUND_PHOTO_IMAGE_DELAY);
                                    }
                                }
                            }
                        }, offset);
                    } catch (final Exception e) {
                        PmoLog.e(TAG, e);
                        seekToNextIndex();
                        goToNextSlideAfterDelay(0);
                    }
                }
            };

            // Releases the player before advancing, so the SoundFadeRunnables stop on their next
            // run.
            final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    stopMediaPlayer();
                    if (slideIndex == mSlideIndex && mIsRunning) {
                        seekToNextIndex();
                        goToNextSlideAfterDelay(0);
                    }
                }
            };

            final SoundFileRequest request = new SoundFileRequest(content);
            mPmoWebConnectContent.postSoundFileRequest(request, new FetchImageListener.OnFetchSoundFileListener() {
                @Override
                public void onSoundFileFetched(final SoundFileResult result) {
                    if (slideIndex != mSlideIndex || !mIsRunning) {
                        return;
                    }

                    try {
                        final File soundFile = checkSoundFileResult(result);
                        try {
                            playSoundFile(soundFile, onPreparedListener, onCompletionListener);
                        } catch (final Exception e) {
                            PmoLog.e(TAG, e);
                            // One retry after 1000 ms; a second failure skips the item without
                            // logging.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (slideIndex != mSlideIndex || !mIsRunning) {
                                        return;
                                    }
                                    try {
                                        playSoundFile(soundFile, onPreparedListener, onCompletionListener);
                                    } catch (final Exception e) {
                                        seekToNextIndex();
                                        goToNextSlideAfterDelay(0);
                                    }
                                }
                            }, 1000);
                        }
                    } catch (final Exception e) {
                        PmoLog.e(TAG, e);
                        seekToNextIndex();
                        goToNextSlideAfterDelay(0);
                    }
                }
            });
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            seekToNextIndex();
            goToNextSlideAfterDelay(0);
        }
    }

    /**
     * Accepts only a SUCCEEDED result whose file exists as a regular file, and throws
     * IllegalStateException otherwise so callers skip the item.
     */
    private static File checkSoundFileResult(final SoundFileResult result) throws IllegalStateException {
        PmoLog.d(TAG);

        if (result == null) {
            throw new IllegalStateException("result == null");
        } else if (result.result != FetchFileResult.FetchStatus.SUCCEEDED) {
            throw new IllegalStateException("result.result: " + result.result);
        } else if (result.file == null || !result.file.isFile()) {
            throw new IllegalStateException("result.file == null");
        }
        return result.file;
    }

    /**
     * prepare() is synchronous, so setDataSource or prepare failures surface as exceptions to the
     * caller's retry logic.
     */
    private void playSoundFile(final File soundFile, final MediaPlayer.OnPreparedListener onPreparedListener,
            final MediaPlayer.OnCompletionListener onCompletionListener) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        PmoLog.d(TAG);

        // Any previous player is stopped and released before the field is replaced.
        stopMediaPlayer();

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDataSource(soundFile.getAbsolutePath());
        mMediaPlayer.prepare();
        mMediaPlayer.setOnPreparedListener(onPreparedListener);
        mMediaPlayer.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Can be called with no player. A stop failure is only logged, and the player is always
     * released and set to null afterward.
     */
    private void stopMediaPlayer() {
        PmoLog.v(TAG);
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * mReturnIndex moves to the video only when playback is about to start, so leaving during the
     * 3000 ms lead-in returns the previous item.
     */
    private void playVideoAfterDelay(final int slideIndex, final String videoUrl, final int delayMillis) {
        PmoLog.v(TAG, "delay: " + delayMillis);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slideIndex != mSlideIndex || !mIsRunning) {
                    return;
                }

                mReturnIndex = slideIndex;
                playVideo(slideIndex, videoUrl);
            }
        }, delayMillis);
    }

    /**
     * Hides both image views and plays the URL in the VideoView, starting it on prepare only if
     * this index is still current. Completion and error both advance; onError returns true,
     * marking the error handled, so the completion listener is not also called for it.
     */
    private void playVideo(final int slideIndex, final String videoUrl) {
        PmoLog.d(TAG, "VideoURL: " + videoUrl);
        try {
            mSlideFore.setImageDrawable(null);
            mSlideBack.setImageDrawable(null);

            mSlideFore.setVisibility(View.GONE);
            mSlideBack.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);

            mVideoView.setVideoURI(Uri.parse(videoUrl));
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    if (slideIndex != mSlideIndex || !mIsRunning) {
                        return;
                    }

                    mVideoView.start();
                }
            });

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    try {
                        if (mp != null && mp.isPlaying()) {
                            mp.stop();
                        }
                    } catch (final Exception e) {
                        PmoLog.e(TAG, e);
                    }
                    if (slideIndex == mSlideIndex && mIsRunning) {
                        seekToNextIndex();
                        goToNextSlideAfterDelay(0);
                    }
                }
            });

            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                    try {
                        if (mp != null && mp.isPlaying()) {
                            mp.stop();
                        }
                    } catch (final Exception e) {
                        PmoLog.e(TAG, e);
                    }
                    if (slideIndex == mSlideIndex && mIsRunning) {
                        seekToNextIndex();
                        goToNextSlideAfterDelay(0);
                    }
                    return true;
                }
            });
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * verifyIndex maps an out-of-range mSlideIndex to the direction's first item before the
     * lookup.
     */
    private ContentDto getCurrentItem() throws IllegalStateException {
        final ArrayList<ContentDto> items = mContentList.mList;
        if (items == null) {
            throw new IllegalStateException("items == null");
        }
        final ContentDto content = items.get(verifyIndex(mSlideIndex));
        if (content == null) {
            throw new IllegalStateException("content == null");
        }
        return content;
    }

    private ContentDto getNextItem() {
        final ArrayList<ContentDto> items = mContentList.mList;
        return items.get(getNextIndex(mSlideIndex));
    }

    private int seekToNextIndex() {
        mSlideIndex = getNextIndex(mSlideIndex);
        return mSlideIndex;
    }

    private int seekToPreviousIndex() {
        mSlideIndex = getPreviousIndex(mSlideIndex);
        return mSlideIndex;
    }

    /**
     * Steps one item in the show's direction and wraps. With five items, forward 4 gives 0 and
     * reverse 0 gives 4.
     */
    private int getNextIndex(final int index) {
        int nextIndex = index;
        if (!mIsReverseSlideShow) {
            nextIndex++;
        } else {
            nextIndex--;
        }
        return verifyIndex(nextIndex);
    }

    /**
     * Mirror of getNextIndex: steps against the show's direction with the same wrapping.
     */
    private int getPreviousIndex(final int index) {
        int nextIndex = index;
        if (!mIsReverseSlideShow) {
            nextIndex--;
        } else {
            nextIndex++;
        }
        return verifyIndex(nextIndex);
    }

    /**
     * Out-of-range indexes are reset, not taken modulo: forward mode maps any of them to 0,
     * reverse mode to size - 1. With five items in reverse, 7 gives 4.
     */
    private int verifyIndex(final int index) {
        int verifiedIndex = index;
        final ArrayList<ContentDto> items = mContentList.mList;
        if (index < 0 || items.size() <= index) {
            if (!mIsReverseSlideShow) {
                verifiedIndex = 0;
            } else {
                verifiedIndex = items.size() - 1;
            }
        }
        return verifiedIndex;
    }

    /**
     * Single instance so goToNextSlideAfterDelay and the pause and destroy paths can remove the
     * pending step.
     */
    private class SlideShowRunnable implements Runnable {
        @Override
        public void run() {
            goToNextSlide();
        }
    }

    /**
     * Steps mMediaPlayer's volume each run and reposts itself until it hits the limit or the
     * player stops; one instance fades in and another fades out.
     */
    private class SoundFadeRunnable implements Runnable {

        private float mVolume = 0.0f;
        private boolean mFadeIn = true;

        public void startSoundFadeIn(final long offset) {
            start(true, offset);
        }

        public void startSoundFadeOut(final long offset) {
            start(false, offset);
        }

        private void start(final boolean fadeIn, final long offset) {
            mFadeIn = fadeIn;
            // Each start resets the volume, so a new fade always begins at 0 for fade-in or 1 for
            // fade-out.
            mVolume = mFadeIn ? 0.0f : 1.0f;
            mHandler.postDelayed(this, offset);
        }

        @Override
        public void run() {
            // A released or stopped player ends the chain, which is how pause and completion halt
            // a fade already queued.
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                PmoLog.e(TAG, "mMediaPlayer is not playing");
                return;
            } else if (mVolume < 0.0f || 1.0f < mVolume) {
                PmoLog.e(TAG, "invalid volume: " + mVolume);
                return;
            }

            mMediaPlayer.setVolume(mVolume, mVolume);
            if (mFadeIn) {
                // Volume runs 0, 0.1, 0.2 and so on; a sum that overshoots 1.0 is clamped, and the
                // run that sets 1.0 posts nothing more.
                if (mVolume < 1.0f) {
                    mVolume += SOUND_FADE_IN_DELTA;
                    if (mVolume > 1.0f) {
                        mVolume = 1.0f;
                    }
                    mHandler.postDelayed(this, SOUND_FADE_IN_INTERVAL);
                }
            } else {
                // The last step is set to exactly 0, and the run that applies 0 ends the chain.
                if (0 < mVolume) {
                    if (mVolume > SOUND_FADE_OUT_DELTA) {
                        mVolume -= SOUND_FADE_OUT_DELTA;
                    } else {
                        mVolume = 0;
                    }
                    mHandler.postDelayed(this, SOUND_FADE_OUT_INTERVAL);
                }
            }
        }
    }
}
