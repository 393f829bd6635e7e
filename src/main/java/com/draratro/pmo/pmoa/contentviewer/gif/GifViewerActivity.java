/*
 * Shows one animated GIF full screen. onCreate reads the content from the launch intent. Each
 * onResume posts a fetch for the original file to the GifImageCache, shows any cached square
 * thumbnail and opens a progress dialog. When the fetch callback delivers a file, GifView decodes
 * it, and the single bar fills 0-50 during fetching and 50-100 during decoding. Once decoding
 * reports prepared, the thumbnail is swapped for the playing GifView. Setup or fetch failures show
 * a retry-later toast and go through finishActivity, which cancels any pending fetch before
 * finishing.
 */
package com.draratro.pmo.pmoa.contentviewer.gif;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.request.OriginalFileRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.OriginalFileResult;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.autohider.ActionBarAutoHider;

import java.io.File;

import jp.co.draratro.tablet.PersonalSpace.R;

public class GifViewerActivity extends ActionBarActivity 
    implements View.OnClickListener, View.OnTouchListener, FetchImageListener.OnFetchOriginalFileListener {

    private static final String TAG = "GifViewerActivity";

    /**
     * Assigned only at the end of a successful onCreate, so it stays null when setup failed, and
     * onResume tests for that.
     */
    private ContentDto mContent;
    private GifImageCache mImageCache;
    private ImageView mImageView;
    private GifView mGifView;
    /**
     * The pending original-file fetch: set by requestGifFile, cleared when its callback arrives,
     * and read by cancelGifFileRequest.
     */
    private OriginalFileRequest mRequest;
    /**
     * Activity-owned mutable copy of the cached thumbnail, dropped again in onPause.
     */
    private Bitmap mThumbnail;
    private ActionBarAutoHider mAutoHider;
    /**
     * Null whenever no dialog is open; both progress callbacks check it, so updates arriving after
     * dismissal are ignored.
     */
    private ProgressDialog mLoadingDialog;

    public GifViewerActivity() {
        super("UI-PLY-GIF");
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // Creates the cache lazily and returns the same instance on later calls; GifView is later
        // given this same instance in onCreate.
        if (mImageCache == null) {
            mImageCache = new GifImageCache(activity);
        }
        return mImageCache;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PmoLog.d(TAG);

        try {
            setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
            setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);

            // Built before super.onCreate, so the auto-hider exists for onResume and
            // onConfigurationChanged even if the rest of setup throws.
            mAutoHider = new ActionBarAutoHider(this);
            super.onCreate(savedInstanceState);
            
            Intent intent = getIntent();
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }
            // Clears the activity's intent once it has been read; from here on the content lives
            // only in mContent.
            setIntent(null);

            ContentDto content = intent.getParcelableExtra("content_gif");
            // A missing extra and a content without an id are both rejected as invalid.
            if ((content == null) || TextUtils.isEmpty(content.mId)){
                throw new IllegalStateException("invalid content");
            }

            // ActionBar
            String title = TextUtils.isEmpty(content.mTitle) ? content.mFileName : content.mTitle;
            // The title falls back to the file name when the content has no title.
            mActionBar.setMainTitleAndIcon(title, R.drawable.img_appicon_actionbar_withindicator, ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

            // Makes the hardware volume keys adjust the music stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC); 
            
            setContentView(R.layout.content_gif_viewer_activity);

            RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.baseLayout);
            baseLayout.setBackgroundColor(getResources().getColor(R.color.common_background));
            
            // Taps on the background outside the GIF view reach onClick, which toggles the system
            // UI.
            baseLayout.setOnClickListener(this);
            
            mGifView = (GifView)findViewById(R.id.gif_view);
            // Touches on the animation go to onTouch, which closes the viewer on release.
            mGifView.setOnTouchListener(this);
            mGifView.init(mImageCache);

            mImageView = (ImageView) findViewById(R.id.gif_viewer_thumbnail);

            // 3000 is the hide delay given to the auto-hider for the action bar over the GIF view.
            mAutoHider.setAutoHide(mGifView, mActionBar, 3000);

            mContent = content;
        } catch (IllegalStateException e) {
            // Any setup failure shows a toast and finishes, leaving mContent null.
            PmoLog.e(TAG, e);
            showErrorToast();
            finishActivity();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Auto-hide is paused around the base class handling and restarted after it, and the GIF
        // is then laid out again against mDisplayMetrics.
        mAutoHider.stopAutoHide();
        
        super.onConfigurationChanged(newConfig);
        
        mAutoHider.restartAutoHide();
        mGifView.updateLayout(mDisplayMetrics);
    }

    @Override
    protected void replaceActionBarAndBodyView(Configuration newConfig) {
        // The layout is kept as is on configuration change
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        mAutoHider.restartAutoHide();
        
        try {
            // Catches a failed onCreate, where mContent stayed null; here the exception is only
            // logged, because onCreate already showed the toast and called finish.
            if ((mContent == null) || TextUtils.isEmpty(mContent.mId)) {
                throw new IllegalStateException("invalid content");
            }

            if (mImageCache == null) {
                throw new IllegalStateException("mWebImageCache == null");
            }

            mImageCache.evictHalfFromMemCache();
            
            // The fetch is posted again on every resume, with this activity as listener for both
            // progress and completion.
            requestGifFile(mContent);

            // The thumbnail is requested as a square whose side is the longer screen side, e.g.
            // 1080x1920 gives 1920x1920.
            int width = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
            RectThumbnailRequest request = new RectThumbnailRequest(mContent, width, width, null);
            RectThumbnailResult result = mImageCache.getCachedRectThumbnail(request, 0);
            // A cached thumbnail is shown as a placeholder while the file loads; the mutable
            // ARGB_4444 copy, not the cache's bitmap, is what onPause drops.
            if ((result != null) && (result.image != null)) {
                // thumbnail
                mThumbnail = result.image.copy(Bitmap.Config.ARGB_4444, true);
                mImageView.setImageBitmap(mThumbnail);
            }

            // The GIF view stays hidden until decoding reports onPrepared, which swaps it in for
            // the thumbnail.
            mGifView.updateLayout(mDisplayMetrics);
            mGifView.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);

            // Opens the progress dialog unless one is already showing.
            showLoadingDialog();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Dismissing also nulls mLoadingDialog, so the next onResume builds a fresh dialog.
        dismissLoadingDialog();
        mAutoHider.stopAutoHide();

        if (mImageView != null) {
            // Releases the placeholder; onResume copies it again from the cache.
            mImageView.setImageDrawable(null);
        }
        mThumbnail = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(mGifView != null) {
            mGifView.release();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean accept = true;
        
        switch (item.getItemId()) {
        // The action bar's up icon closes the viewer in the same way as the back key.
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
        // Back is consumed here and routed through finishActivity, so a pending fetch is cancelled
        // before finishing.
        case KeyEvent.KEYCODE_BACK:
            finishActivity();
            break;
        default:
            accept = super.onKeyDown(keyCode, event);
        }

        return accept;
    }

    private void finishActivity() {
        // Every exit path goes through here, so a still-pending fetch is cancelled before finish()
        // is called.
        cancelGifFileRequest();
        
        finish();
    }

    private void requestGifFile(ContentDto content) {
        try {
            if (mImageCache == null) {
                throw new IllegalStateException("mWebImageCache == null");
            }

            if (content == null) {
                throw new IllegalStateException("content == null");
            }

            // The new request replaces any earlier one in mRequest; only the latest one can be
            // cancelled.
            mRequest = new OriginalFileRequest(content, null);
            mImageCache.postOriginalFileRequest(mRequest, this);
        } catch (IllegalStateException e) {
            PmoLog.e(TAG, e);
            showErrorToast();
            finishActivity();
        }
    }

    @Override
    public void onOriginalFileFetched(OriginalFileResult result) {

        PmoLog.d(TAG);

        // Cleared first, so a later finishActivity does not try to cancel a request that has
        // already completed.
        mRequest = null;

        try {
            if (result == null) {
                throw new IllegalStateException("result == null");
            }

            // Any status other than SUCCEEDED, or a path that is not an existing regular file, is
            // treated as failure.
            if (result.result != FetchFileResult.FetchStatus.SUCCEEDED) {
                throw new IllegalStateException("result.result: " + result.result);
            }

            if ((result.file == null) || !result.file.isFile()) {
                throw new IllegalStateException("result.file == null");
            }

            // Uses the content carried back on the result's request rather than mContent.
            playAnimatedGif(result.request.content, result.file);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showErrorToast();
            finishActivity();
        }
    }

    private void cancelGifFileRequest() {
        try {
            if (mRequest != null) {
                // Errors while cancelling are only logged, so the caller's finish() still runs.
                mImageCache.cancelOriginalFileRequest(mRequest);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void showErrorToast() {
        String msg = this.getResources().getString(R.string.str_error_general_tryagainlater);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void playAnimatedGif(ContentDto content, final File gifFile) {
        mGifView.decodeGifFile(content, gifFile, new GifView.OnDecodeListener() {

            // Decode progress fills the upper half of the bar, e.g. 37 becomes 37/2+50 = 68, and
            // 100 becomes 100.
            @Override
            public void onUpdateProgress(int progress) {
                // progress: 0 ~ 100    convert to 50 ~ 100
                if(mLoadingDialog != null)
                    mLoadingDialog.setProgress((progress / 2) + 50);
            }

            @Override
            public void onPrepared() {
                // Hides and clears the placeholder before showing the GIF view and starting
                // playback.
                dismissLoadingDialog();
                mImageView.setVisibility(View.GONE);
                mImageView.setImageDrawable(null);
                
                mGifView.setVisibility(View.VISIBLE);
                mGifView.play();
            }

            @Override
            public void onLoadFailed(int result) {
                dismissLoadingDialog();
                
                // Any result other than 3 shows the error toast and deletes the fetched file,
                // while result 3 only closes the dialog; in neither case does the activity finish
                // here.
                if(result != 3) {
                    showErrorToast();
                    if(gifFile != null) {
                        gifFile.delete();
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A release on the GIF view falls through to finishActivity. Returning true consumes every
        // event, so down and move do nothing.
        int action = event.getAction();
        
        switch(action) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
        
            finishActivity();
        
        default:
        }
        
        return true;
    }

    @Override
    public void onClick(View v) {
        PmoLog.d(TAG, "v: "+ v);
        
        // Each background tap flips the system UI between shown and hidden.
        if (mAutoHider.isSystemUiVisible()){
            mAutoHider.hideSystemUi();
        }
        else {
            mAutoHider.showSystemUi();
        }
    }

    private void showLoadingDialog() {

        // A new dialog is built only when none is showing, so repeated resumes do not stack
        // dialogs.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setTitle(R.string.str_status_loading);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Max 100 matches the combined scale, with fetch mapped to 0-50 and decode to 50-100.
            mLoadingDialog.setMax(100);
            mLoadingDialog.incrementProgressBy(0);
            // Back and outside taps cannot close it, so the Cancel button is the only way out, and
            // that button finishes the activity.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.str_btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // finishActivity cancels the fetch before the dialog is dismissed and
                            // its field nulled.
                            finishActivity();
                            dismissLoadingDialog();
                        }
                    });
            mLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {

        if (mLoadingDialog != null) {
            // Nulling the field records that no dialog is open; showLoadingDialog and both
            // progress callbacks test this.
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Fetch progress fills the lower half by integer division, e.g. 37 becomes 18 and 100 becomes
     * 50.
     */
    @Override
    public void onFetchProgress(int progress) {
        // progress: 0 ~ 100    convert to 0 ~ 50
        if(mLoadingDialog != null)
            mLoadingDialog.setProgress(progress / 2);
    }
}
