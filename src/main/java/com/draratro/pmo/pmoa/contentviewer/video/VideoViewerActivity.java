/*
 * Plays one library video. onCreate reads the content from the launch intent. The first onResume
 * posts a library item request for its id and shows a cached square thumbnail.
 * onLibraryItemResponse validates the response and passes a status, URL and status string to
 * onVideoStatusReturned, which either calls playVideo or picks an error message, shows it and
 * finishes. Once the player is prepared, the thumbnail and spinner fade out and playback starts
 * after a short delay. Taps on the video or the background toggle the system UI through the
 * auto-hider, which was given the action bar and the media controller.
 */
package com.draratro.pmo.pmoa.contentviewer.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.content.ContentHelper;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemListener;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.autohider.MediaControllerAutoHider;

import jp.co.draratro.tablet.PersonalSpace.R;

public class VideoViewerActivity extends ActionBarActivity 
    implements View.OnClickListener, View.OnTouchListener, LibraryItemListener {

    private static final String TAG = "VideoViewerActivity";

    private PmoWebImageCache mWebImageCache;
    private ContentDto mContent;
    private VideoView mVideoView;
    private MediaController mMediaController;
    private ImageView mImageView;
    private ProgressBar mLoadingProgress;

    private MediaControllerAutoHider mAutoHider;
    /**
     * Set by the first resume that posts the URL request, so later resumes, e.g. after a pause, do
     * not request again.
     */
    private boolean mVideoRequested;

    public VideoViewerActivity() {
        super("UI-PLY-VIDEO");
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Creates the image cache lazily and returns the same instance on later calls; onResume
        // reads thumbnails from it.
        if (mWebImageCache == null) {
            mWebImageCache = new PmoWebImageCache(activity);
        }
        return mWebImageCache;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PmoLog.d(TAG);

        try {
            setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
            setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);

            // Built before super.onCreate, so the auto-hider exists for onResume even if the rest
            // of setup throws.
            mAutoHider = new MediaControllerAutoHider(this);
            super.onCreate(savedInstanceState);
            
            Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }
            // Clears the activity's intent once read; the content is kept in mContent instead.
            setIntent(null);

            ContentDto content = intent.getParcelableExtra("content_video");
            if ((content == null) || TextUtils.isEmpty(content.mId)){
                throw new IllegalStateException("invalid content");
            }

            // ActionBar
            String title = TextUtils.isEmpty(content.mTitle) ? content.mFileName : content.mTitle;
            mActionBar.setMainTitleAndIcon(title, R.drawable.img_appicon_actionbar_withindicator, ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

            // Makes the hardware volume keys adjust the music stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC); 
            
            setContentView(R.layout.content_video_viewer_activity);

            RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.baseLayout);
            baseLayout.setOnClickListener(this);
            mVideoView = (VideoView) findViewById(R.id.video_viewer_main);
            // Touches on the video reach onTouch, and taps on the background outside it reach
            // onClick.
            mVideoView.setOnTouchListener(this);
            mImageView = (ImageView) findViewById(R.id.video_viewer_thumbnail);
            mLoadingProgress = (ProgressBar) findViewById(R.id.video_viewer_loading);
            // The controller is created here but attached to the VideoView only once the media is
            // prepared.
            mMediaController = new MediaController(this);

            // 3000 is the hide delay given to the auto-hider for the action bar and controller.
            mAutoHider.setAutoHide(mVideoView, mActionBar, mMediaController, 3000);

            mContent = content;
        } catch (IllegalStateException e) {
            // On failure mContent stays null, so onResume skips the request and the thumbnail.
            PmoLog.e(TAG, e);
            Toast.makeText(this, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
            finishActivity();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mAutoHider.stopAutoHide();
        
        super.onConfigurationChanged(newConfig);
        
        mAutoHider.restartAutoHide();
    }

    @Override
    protected void replaceActionBarAndBodyView(Configuration newConfig) {
        // The layout is kept as is on configuration change
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips all work when setup has already called finish().
        if (!isFinishing()) {
            mAutoHider.restartAutoHide();
            
            // Only the first resume with valid content posts the request and sets the thumbnail.
            if ((mContent != null) && !mVideoRequested) {
                mVideoRequested = true;
                requestVideoUrl(mContent.mId);
    
                // The square side is the longer screen side, e.g. 1080x1920 requests 1920x1920.
                int width = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                RectThumbnailRequest request = new RectThumbnailRequest(mContent, width, width, null);
                // Passes FLAG_NOT_DRAW_ICON, and the cached bitmap is shown directly without
                // making a copy.
                RectThumbnailResult result = mWebImageCache.getCachedRectThumbnail(request, PmoWebImageCache.FLAG_NOT_DRAW_ICON);
                if ((result != null) && (result.image != null)) {
                    // thumbnail
                    mImageView.setImageBitmap(result.image);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAutoHider.stopAutoHide();
        
        // Playback is paused only when the video is actually playing.
        if ((mVideoView != null) && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean accept = true;
        
        switch (item.getItemId()) {
        case R.id.actionbar_main_icon:
            finishActivity();
            break;
        default:
            accept = super.onOptionsItemSelected(item);
        }

        return accept;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean accept = true;

        switch (keyCode) {
        // Back is consumed here and finishes the viewer.
        case KeyEvent.KEYCODE_BACK:
            finishActivity();
            break;
        default:
            accept = super.onKeyDown(keyCode, event);
        }

        return accept;
    }

    /**
     * Plain finish(); no request is cancelled on the way out.
     */
    private void finishActivity() {
        finish();
    }

    private void requestVideoUrl(String contentId) {
        try {
            WebRequestManager requestManager = getRequestManager();

            // An empty id shows the retry-later toast and finishes without posting anything.
            if(TextUtils.isEmpty(contentId)) {
                throw new IllegalStateException("contentId == empty");
            }
            int[] responseGroup = { 218, 158 };
            // The response arrives in onLibraryItemResponse on this activity.
            requestManager.postLibraryItemRequest(contentId, responseGroup, null, this);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
            Toast.makeText(this, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
            finishActivity();
        }
    }

    @Override
    public void onLibraryItemResponse(LibraryItemContext context, WebRequestManager.ResponseStatus status,
            LibraryItemResult result) {
        PmoLog.d(TAG, "ResponseStatus:" + status);
        String videoUrl = null;
        String videoStatus = null;
        
        // Each missing piece throws, so execution reaches the extraction below only with a
        // non-null item and video status.
        try {
            if(context == null) {
                throw new IllegalStateException("context == null");
            }

            if(status != WebRequestManager.ResponseStatus.SUCCEEDED) {
                throw new IllegalStateException("status: " + status);
            }
            
            if(result == null) {
                throw new IllegalStateException("result == null");
            }

            if(result.mItem == null) {
                throw new IllegalStateException("result.mItem == null");
            }

            if(result.mItem.mVideoStatus == null) {
                throw new IllegalStateException("result.mItem.mVideoStatus == null");
            }
            videoUrl = result.mItem.mVideoUrl;
            videoStatus = result.mItem.mVideoStatus;
        } catch(Exception e) {
            PmoLog.e(TAG, e);

            // A SUCCEEDED status with an unusable body is rewritten to UNKNOWN so that
            // onVideoStatusReturned takes its error path. Other statuses pass through unchanged,
            // so CONNECTION_ERROR keeps its no-network message.
            if(status == WebRequestManager.ResponseStatus.SUCCEEDED)
                status = WebRequestManager.ResponseStatus.UNKNOWN;
        }
        
        // Called once per response; on failure the URL and status strings are still null.
        onVideoStatusReturned(status, videoUrl, videoStatus);
    }

    private void onVideoStatusReturned(WebRequestManager.ResponseStatus status, String videoUrl, String videoStatus) {
        PmoLog.d(TAG, "ResponseStatus: " + status);

        // Generic message, kept unless a branch below picks a more specific one.
        int msgId = R.string.str_error_general_tryagainlater;

        try {
            if (status == WebRequestManager.ResponseStatus.SUCCEEDED) {
            	// An empty status string counts as failure even though the request succeeded.
            	if(TextUtils.isEmpty(videoStatus)) {
            		throw new Exception("videoStatus: empty");
            	}

            	int videoStatusCode = ContentHelper.getVideoStatus(videoStatus);
            	
            	// Only code 1 reaches the URL check and playback. Codes 2 and 3 each select their
            	// own message before throwing, and any other code keeps the generic one.
            	switch(videoStatusCode) {
            	case 1:
            		break;
    
            	case 2:
            		msgId = R.string.str_error_general_optimizationfailed;
            		throw new Exception("videoStatus: " +videoStatus);
    
            	case 3:
    				msgId = R.string.str_error_general_optimizing;
            		throw new Exception("videoStatus: " +videoStatus);

            	default:
            		msgId = R.string.str_error_general_tryagainlater;
            		throw new Exception("videoStatus: " +videoStatus);
            	}

            	if(TextUtils.isEmpty(videoUrl)) {
            		throw new Exception("videoUrl: empty");
            	}
            	
                playVideo(videoUrl);
                // Returning here skips the error path below.
                return;
            } else if (status == WebRequestManager.ResponseStatus.CONNECTION_ERROR) {
                msgId = R.string.str_error_general_nonetwork;
            }
            // Reached for every status except SUCCEEDED, so the catch below shows the chosen
            // message and finishes.
            throw new Exception("responseStatus: " + status);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            finishActivity();
        }
    }

    private void playVideo(String videoUrl) {

        PmoLog.d(TAG, "VideoURL: " + videoUrl);
        mVideoView.setVideoURI(Uri.parse(videoUrl));

        // Bound to the looper of the thread calling playVideo; it runs the delayed start.
        final Handler handler = new Handler();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // One fade from opaque to transparent over 1000 is shared by the thumbnail and the
                // spinner; fillAfter keeps both transparent after the fade ends.
                AlphaAnimation alphaAnim = new AlphaAnimation( 1, 0 );
                alphaAnim.setDuration( 1000 );
                alphaAnim.setFillAfter( true );
                mImageView.startAnimation( alphaAnim );
                mLoadingProgress.startAnimation( alphaAnim );
                mVideoView.setMediaController(mMediaController);
                // Start is delayed 800, inside the 1000 fade; only then are the overlays set GONE
                // and the thumbnail's drawable released.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mVideoView.start();
                        mLoadingProgress.setVisibility(View.GONE);
                        mImageView.setVisibility(View.GONE);
                        mImageView.setImageDrawable(null);
                    }
                }, 800);
            }
        });
        
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				// Returning true keeps VideoView from showing its own error dialog, so the toast
				// and finish take its place.
				Toast.makeText(VideoViewerActivity.this, R.string.str_error_general_tryagainlater, Toast.LENGTH_LONG).show();
	            finishActivity();
				return true; // Error is handled
			}
        	
        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On release the system UI is toggled, then execution falls into the empty default.
        // Returning true consumes every touch, so the VideoView's own touch handling does not run.
        int action = event.getAction();
        
        switch(action) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
            if (mAutoHider.isSystemUiVisible()){
                mAutoHider.hideSystemUi();
            }
            else {
                mAutoHider.showSystemUi();
            }
        default:
        }
        
        return true;
    }

    @Override
    public void onClick(View v) {
        PmoLog.d(TAG, "v: "+ v);
        
        // Background taps toggle the system UI in the same way as a release on the video.
        if (mAutoHider.isSystemUiVisible()){
            mAutoHider.hideSystemUi();
        }
        else {
            mAutoHider.showSystemUi();
        }
    }
}
