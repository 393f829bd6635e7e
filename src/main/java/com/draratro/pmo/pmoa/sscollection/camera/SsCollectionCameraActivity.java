/*
 * Drives a full-screen camera screen whose pictures are saved to external storage and, in camera
 * mode 0, queued for upload to a collection whose id comes from an intent extra. The activity owns
 * the views and gestures, and hands camera parameters, preview and capture to a CameraSettings
 * object that exists only from surface creation or resume until onPause, which is why nearly every
 * handler first checks it for null. A shoot-button press hides the menu, locks exposure and white
 * balance where supported and starts autofocus. The picture is then taken either on release or, if
 * focus is still running at that moment, by the autofocus callback; onPictureTaken writes the
 * file, registers it with the media store and starts the upload. Taps set a touch-focus area,
 * pinches step the zoom, orientation changes set the picture rotation, and dialogs change picture
 * size, flash and geotag settings, each followed by a redraw of the matching button.
 */
package com.draratro.pmo.pmoa.sscollection.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.uploader.UploadHelper;
import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.MediaStoreUtil;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.SystemUiUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SsCollectionCameraActivity extends PmoBaseActivity implements DialogInterface.OnDismissListener, SurfaceHolder.Callback {

    private static final String TAG = "SsCollectionCameraActivity";

    /**
     * Returns null, so this screen gives the base activity no PmoWebConnect.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity pmoActivity) {
        return null;
    }

    /**
     * Request code for the location-service confirmation; initCameraSettings accepts a pending
     * activity result only with this code and throws on any other.
     */
    private static final int INTENT_REQUEST_ENABLE_LOCATION_SERVICE = 1;

    /**
     * Camera mode passed to CameraSettings on open and on terminate; mode 0 also makes onResume
     * require a collection id and makes onPictureTaken start the upload.
     */
    private int mCameraMode = 0;
    private static final int       CAMERA_ID                = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Focus states stored in mCurrentFocusState by updateFocusArea. FOCUS_STATE_INVALID is never
     * stored: it only asks updateFocusArea to move the marker without changing the state or the
     * marker's look.
     */
    private static final int       FOCUS_STATE_INVALID      = 0;
    private static final int       FOCUS_STATE_NORMAL       = 1;           // プレビュー体制が終了時の状態
    private static final int       FOCUS_STATE_FOCUSING     = 3;           // 撮影ボタンタッチでAFを実行
    private static final int       FOCUS_STATE_FOCUSED      = 4;           // AF成功
    private static final int       FOCUS_STATE_DEFOCUS      = 5;           // AF失敗
    private static final int       FOCUS_STATE_CAPTURING    = 6;           // AF成功で撮影処理

    /**
     * Read by onShootButtonRelease: while it is FOCUSING and autofocus is supported, release
     * leaves the shot to the autofocus callback. It only changes when updateFocusArea passes its
     * guards, so without autofocus support it keeps its initial value.
     */
    private int                    mCurrentFocusState       = FOCUS_STATE_NORMAL;
    /**
     * Cleared after the first successful save in mode 0, so the two completion events go out once
     * per activity instance while the per-item events go out for every picture.
     */
    private boolean                mIsFirstTimeToSendEvent  = true;

    /**
     * onScale acts on every third scale event: the counter must exceed this value, so events 1 and
     * 2 are ignored, event 3 applies one zoom step and resets the count to 0.
     */
    private static final int       SCALE_EVENT_COUNT_THLESHOLD      = 2;     // 何回ピンチイベントが発生したら処理を行うか
    private static final int       SOUND_PLAYBACK_PRIORITY          = 1;     // サウンドプール 優先度
    private static final int       SOUND_PLAYBACK_NO_LOOP           = 0;     // サウンドプール ループさせない
    private static final float     SOUND_LEFT_VOLUME                = 1.0f;  // サウンドプール パン
    private static final float     SOUND_RIGHT_VOLUME               = 1.0f;  // サウンドプール パン
    private static final float     SOUND_PLAYBACK_RATE              = 1.0f;  // サウンドプール 再生レート

    // UI
    private SurfaceView            mSurfaceView             = null;
    /**
     * Focus marker created in code in onCreate and added to the base layout; updateFocusArea sets
     * its image, visibility, size and margins.
     */
    private ImageView              mFocusArea               = null;
    private ImageView              mShootButton             = null;
    private ImageView              mSettingsButton          = null;
    private ImageView              mGeoTagButton            = null;
    private ImageView              mFlashModeButton         = null;
    private TextView               mBackButton              = null;
    private View                   mBaseLayout              = null;

    /**
     * Camera wrapper that exists only from openCamera until onPause terminates it; handlers check
     * it for null because touches, dialogs and layout changes can arrive outside that window.
     */
    private CameraSettings         mCameraSettings          = null;
    /**
     * Holder kept between surfaceCreated and surfaceDestroyed, so onResume can reopen the camera
     * when the surface survived the pause.
     */
    private SurfaceHolder          mHolder                  = null;

    private GestureDetector        mGestureDetector         = null;
    private ScaleGestureDetector   mScaleGestureDetector    = null;
    private OrientationEventListener mOrientationEventListener = null;

    /**
     * Upload target read from the intent on each resume and passed to UploadHelper after each
     * saved picture.
     */
    private String                 mSsCollectionId          = null;

    /**
     * Created on the first resume and released in onDestroy, so it survives pauses; it plays the
     * focus-lock sound whose id is in mFocusLockSoundId.
     */
    private SoundPool              mSoundPool               = null;
    private int                    mFocusLockSoundId        = 0;
    /**
     * Visibility each button returns to after a shot, a pause or a cancelled hold; updateLayout
     * sets the flash and geotag values to INVISIBLE when the camera has no such setting, so
     * returnButtonVisibilityToNormal does not reveal them after that.
     */
    private int                    mSettingVisibilityNormal = View.VISIBLE;
    private int                    mShootVisibilityNormal   = View.VISIBLE;
    private int                    mBackVisibilityNormal    = View.VISIBLE;
    private int                    mGeoTagVisibilityNormal  = View.VISIBLE;
    private int                    mFlashModeVisibilityNormal = View.VISIBLE;
    /**
     * Scale events counted since the last zoom step, compared against SCALE_EVENT_COUNT_THLESHOLD.
     */
    private int                    mOnScaleEventCount       = 0;

    /**
     * Pinch handler: once past the threshold it writes one "zoom-decrement" for a shrinking pinch
     * or one "zoom-increment" for a spreading one to the "zoom" setting; a factor of exactly 1.0
     * writes nothing but still resets the count.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mOnScaleGestureListener
                                              = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true marks the event as handled, so the detector measures each later scale
            // factor from this event rather than accumulating it.
            if (((mCameraSettings == null)) || !mCameraSettings.isZoomSupported()) {
                // ズームに対応していない場合は何もしない
                return true;
            }

            try {
                mOnScaleEventCount++;
                if (mOnScaleEventCount > SCALE_EVENT_COUNT_THLESHOLD) {
                    float scale = detector.getScaleFactor();

                    if (scale < 1.0f) {
                        // 縮む方向のピンチ
                        mCameraSettings.set("zoom", "zoom-decrement");
                    } else if (scale > 1.0f) {
                        // 広がる方向のピンチ
                        mCameraSettings.set("zoom", "zoom-increment");
                    }
                    mOnScaleEventCount = 0;
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                SiteCatalystHelper.sendCameraError(1, e);
            } catch (Error e) {
                PmoLog.e(TAG, e);
                SiteCatalystHelper.sendCameraError(1, e);
                throw e;
            }
            return true;
        }
    };

    /**
     * Single-tap handler that turns the tap into a touch-focus area: the tap is stored as
     * percentages of the surface size in a zero-size rectangle, written to "focus-area-touch",
     * read back, and the value read back is turned into pixels to place a marker of
     * camera_focus_point_size centred on it.
     */
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener
                                              = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (((mCameraSettings == null) || (mSurfaceView == null)) || !mCameraSettings.isAutoFocusSupported()) {
                // AutoFocusに対応していない場合は何もしない
                return true;
            }

            try {
                int tapPointX = (int)e.getX();
                int tapPointY = (int)e.getY();

                int width = mSurfaceView.getWidth();
                int height = mSurfaceView.getHeight();

                // Coordinates become percentages of the surface: a tap at (300, 200) on a 1200 by
                // 800 surface gives (25, 25). A zero width or height throws ArithmeticException,
                // which the catch below logs.
                int ratePointX = tapPointX * 100 / width;
                int ratePointY = tapPointY * 100 / height;

                // The zero-size rectangle is passed as Rect.flattenToString text, "25 25 25 25"
                // for the example above.
                Rect rect = new Rect(ratePointX, ratePointY, ratePointX, ratePointY);
                String areaString = rect.flattenToString();
                String key = "focus-area-touch";
                mCameraSettings.set(key, areaString);

                // The area is read back instead of reusing the local rectangle, so the marker
                // shows whatever value the settings object holds for the key; a missing or
                // unparsable value throws and is only logged.
                String area = mCameraSettings.get(key);
                if (area == null) {
                    throw new IllegalStateException("area == null");
                }

                rect = Rect.unflattenFromString(area);
                if (rect == null) {
                    throw new IllegalStateException("rect == null");
                }

                Resources res = getResources();
                int acRectW = res.getDimensionPixelSize(R.dimen.camera_focus_point_size);
                int acRectH = acRectW;

                int textureOffsetX = (int)mSurfaceView.getX();
                int textureOffsetY = (int)mSurfaceView.getY();

                // Centre of the stored rectangle, still in percent; for the zero-size rectangle
                // written above it is just its corner.
                int centerX = rect.left + (rect.width() / 2);
                int centerY = rect.top + (rect.height() / 2);

                // Percent goes back to pixels, shifted by half the marker size and by the
                // surface's position in its parent: with a 120 px marker and the surface at (0,
                // 0), (25, 25) on 1200 by 800 gives top-left (240, 140) and the box (240, 140,
                // 360, 260).
                int displayTouchPointX = (width * centerX / 100) - (acRectW / 2) + textureOffsetX;
                int displayTouchPointY = (height * centerY / 100) - (acRectH / 2) + textureOffsetY;

                int l = displayTouchPointX;
                int t = displayTouchPointY;
                int r = l + acRectW;
                int b = t + acRectH;
                rect = new Rect(l, t, r, b);

                int state = SsCollectionCameraActivity.FOCUS_STATE_NORMAL;
                updateFocusArea(state, rect);

            } catch (Exception e2) {
                PmoLog.e(TAG, e2);
                SiteCatalystHelper.sendCameraError(1, e2);
            } catch (Error e2) {
                PmoLog.e(TAG, e2);
                SiteCatalystHelper.sendCameraError(1, e2);
                throw e2;
            }
            return true;
        }
    };

    /**
     * Autofocus result handler: plays the lock sound on success, switches the marker to its
     * focused look or hides it on failure, then takes the picture unless the shoot button is still
     * held, in which case onShootButtonRelease takes it because the state is no longer FOCUSING.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(final boolean success, final Camera camera) {
            if (mCameraSettings == null) {
                return;
            }

            if (success) {
                // The sound is skipped when the pool has already been released in onDestroy.
                if (mSoundPool != null) {
                    mSoundPool.play(mFocusLockSoundId,
                            SOUND_LEFT_VOLUME,
                            SOUND_RIGHT_VOLUME,
                            SOUND_PLAYBACK_PRIORITY,
                            SOUND_PLAYBACK_NO_LOOP,
                            SOUND_PLAYBACK_RATE);
                }

                int state = SsCollectionCameraActivity.FOCUS_STATE_FOCUSED;
                updateFocusArea(state, null);

            } else {
                int state = SsCollectionCameraActivity.FOCUS_STATE_DEFOCUS;
                updateFocusArea(state, null);
            }

            // ユーザーが撮影ボタンを押下状態の継続中は takePicture せずに保持しておく
            if (mShootButton.isPressed()) {
                // 撮影ボタンが押下状態である場合何もせずに終了
                return;
            }

            // 撮影ボタンが非押下状態である場合には、撮影処理を行う
            mCameraSettings.takePicture();
        }
    };

    /**
     * Registered with the camera but does nothing on the shutter event.
     */
    private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            // 現状は何もしない
        }
    };

    /**
     * Registered as the preview-start callback; it puts the marker back to its idle look and the
     * state back to NORMAL.
     */
    private final CameraSettings.PreviewStartCallback mPreviewStartCallback = new CameraSettings.PreviewStartCallback() {
        public void onPeviewStart() {
            int state = SsCollectionCameraActivity.FOCUS_STATE_NORMAL;
            updateFocusArea(state, null);
        }
    };

    /**
     * Picture handler in two phases: first it saves the picture bytes to a new file and registers
     * it with the media store, returning with a toast on any failure; only after a successful save
     * does the second phase, in mode 0, send the tracking events and start the upload to
     * mSsCollectionId.
     */
    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, Camera camera) {
            File pictureFile = null;
            FileOutputStream fos = null;

            try {

                // 撮影後の通常状態に戻す
                // ※この動作は、戻さないと撮影後の操作ができなくなってしまう
                returnButtonVisibilityToNormal();

                // Type 1 is the only type getOutputMediaFile handles; null means storage is not
                // mounted or the folder could not be made.
                pictureFile = getOutputMediaFile(1);
                if (pictureFile == null) {
                    PmoLog.e(TAG, "Error creating media file, check storage permissions: ");
                    showToast(R.string.str_error_general_nosdcard);
                    return;
                }

                // CAPTURING hides the focus marker while the file is written.
                int focusState = SsCollectionCameraActivity.FOCUS_STATE_CAPTURING;
                updateFocusArea(focusState, null);

                // 空き容量のチェック
                long freespace = Environment.getExternalStorageDirectory().getFreeSpace();
                // The picture size is compared with free space on the external storage root, and a
                // shortfall returns before anything is written.
                long filesize = data.length;
                if (filesize > freespace) {
                    // 空き容量不足
                    showToast(R.string.str_error_general_devicelimit);
                    return;
                }

                // ファイルの保存
                fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                // Clearing fos after a successful close means the finally block only closes a
                // stream left open by a failed write.
                fos = null;

                // メディアストアへの登録
                registerFileToMediaStore(pictureFile.getPath());

            } catch (FileNotFoundException fnfe) {
                PmoLog.e(TAG, "File not found: ", fnfe);
                showToast(R.string.str_error_general_failedtosavefiles);
                return;
            } catch (IOException e) {
                PmoLog.e(TAG, "Error accessing file: ", e);
                showToast(R.string.str_error_general_failedtosavefiles);
                return;
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                showToast(R.string.str_error_general_failedtosavefiles);
                return;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        PmoLog.e(TAG, "Error closing file:", e);
                    }
                }
            }

            // The upload phase has its own try, so an upload failure shows its own toast and
            // leaves the saved file in place.
            try {

                // アップロード処理を行う
                if (mCameraMode == 0) {
                    if (mIsFirstTimeToSendEvent) {
                        SiteCatalystHelper.sendEvent("AddItemToSsCollection",
                                "AddItemToSsCollection", "Finish");
                        SiteCatalystHelper.sendEvent("UploadManually",
                                "UploadManually", "Finish");
                        mIsFirstTimeToSendEvent = false;
                    }

                    SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom",
                            "AddItemFrom", "camera");
                    SiteCatalystHelper.sendEvent("AddItemCountToSsCollection",
                            "AddCount", "1");

                    // The item is built from the saved path with isUsedForHome false and handed to
                    // UploadHelper with the collection id read in onResume.
                    Boolean isUsedForHome = false;
                    CommonItemDto commonItem = CommonItemDto.createFromFilePath(pictureFile.getPath(), 1, isUsedForHome, null);
                    UploadHelper.startUploadItemToSsCollection(commonItem, mSsCollectionId);
                    showUploadingToast(R.string.str_status_uploading);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                showToast(R.string.str_error_upload_uploadfailed);
            }
        }
    };

    /**
     * Applies a focus state to the marker and optionally moves it, doing nothing without the
     * marker, a camera or autofocus support. FOCUSED and NORMAL show the active or idle image only
     * when a touch area is set, DEFOCUS and CAPTURING hide it, and INVALID leaves state and look
     * alone; a non-null rect sets the marker's size and margins, kept inside the surface.
     */
    private void updateFocusArea(final int state, final Rect rect) {
        if ((mFocusArea == null) || (mCameraSettings == null) || !mCameraSettings.isAutoFocusSupported()) {
            return;
        }

        try {
            if (state != FOCUS_STATE_INVALID) {
                mCurrentFocusState = state;
            }

            switch (state) {
            case FOCUS_STATE_INVALID:
                break;
            case FOCUS_STATE_FOCUSED:
                if (isFocusAreaTouch() == true) {
                    mFocusArea.setVisibility(ImageView.VISIBLE);
                    mFocusArea.setImageResource(R.drawable.img_camera_focusarea_active);
                } else {
                    mFocusArea.setVisibility(ImageView.INVISIBLE);
                }
                break;
            case FOCUS_STATE_DEFOCUS:
            case FOCUS_STATE_CAPTURING:
                mFocusArea.setVisibility(ImageView.INVISIBLE);
                break;
            case FOCUS_STATE_NORMAL:
            default:
                if (isFocusAreaTouch() == true) {
                    mFocusArea.setVisibility(ImageView.VISIBLE);
                    mFocusArea.setImageResource(R.drawable.img_camera_focusarea);
                } else {
                    mFocusArea.setVisibility(ImageView.INVISIBLE);
                }
                break;
            }

            if (rect != null) {

                // The cast requires the base layout to be a RelativeLayout, since the marker was
                // added to it with default params; any other parent ends in an exception that is
                // caught and logged.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mFocusArea.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.width = rect.width();
                params.height = rect.height();

                int resetX = rect.left;
                int resetY = rect.top;

                int textureOffsetX = (int)mSurfaceView.getX();
                int textureOffsetY = (int)mSurfaceView.getY();
                int textureW = mSurfaceView.getWidth();
                int textureH = mSurfaceView.getHeight();

                // アクティブエリアが画面からはみ出さないように
                if (resetX < textureOffsetX) {
                    resetX = textureOffsetX;
                }

                if (resetY < textureOffsetY) {
                    resetY = textureOffsetY;
                }

                if (rect.right > (textureOffsetX + textureW)) {
                    resetX = (textureOffsetX + textureW) - rect.width();
                }

                if (rect.bottom > (textureOffsetY + textureH)) {
                    resetY = (textureOffsetY + textureH) - rect.height();
                }

                params.topMargin  = resetY;
                params.leftMargin = resetX;
            }

            // Runs for every handled state, not only when rect is set, so visibility changes are
            // laid out too.
            mFocusArea.requestLayout();
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Touch focus counts as set when the camera supports autofocus and holds any non-null value
     * for "focus-area-touch", which a tap writes.
     */
    private boolean isFocusAreaTouch() {
        boolean isActive = false;

        if ((mCameraSettings != null) && mCameraSettings.isAutoFocusSupported()) {
            String key = "focus-area-touch";
            String value = mCameraSettings.get(key);
            if (value != null) {
                isActive = true;
            }
        }
        return isActive;
    }

    private void registerFileToMediaStore(final String outputFilePath) {
        MediaStoreUtil.registerContentByScanningFile(this.getApplication(), outputFilePath, null);
    }

    public SsCollectionCameraActivity() {
        super("UI-UL-ITEM_SHOOT");
    }

    /**
     * Builds the views and listeners; any exception during setup logs and finishes the activity.
     * The camera is not opened here but in surfaceCreated or onResume, once a surface exists. The
     * first status and action bar calls run before super.onCreate and the second action-bar step
     * after setContentView.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            SystemUiUtil.hideStatusBar(this);
            SystemUiUtil.hideActionBarStep1(this);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ss_collection_camera_activity);
            SystemUiUtil.hideActionBarStep2(this);

            mBaseLayout = findViewById(R.id.baseLayout);
            SystemUiUtil.hideNavigationBar(mBaseLayout);

            // ============== SurfaceView ==============
            if (!CameraSettings.checkCameraHW(this)) {
                throw new IllegalStateException("Camera is not supported");
            }
            mSurfaceView = (SurfaceView) findViewById(R.id.collection_camera_preview);
            // Keeping the surface out of the top Z order leaves the preview behind the window, so
            // the buttons and focus marker in the layout draw over it.
            mSurfaceView.setZOrderOnTop(false);
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.addCallback(this);
            // Push buffers were required for camera preview on old platform versions and are
            // ignored on newer ones.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Each touch on the preview goes to both detectors and is always consumed, so taps and
            // pinches can arrive in the same gesture.
            mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(final View v, final MotionEvent event) {
                    mGestureDetector.onTouchEvent(event);
                    mScaleGestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // The marker starts invisible until a focus state with a touch area shows it.
            if (mFocusArea == null) {
                mFocusArea = new ImageView(this);
                mFocusArea.setImageResource(R.drawable.img_camera_focusarea);
                mFocusArea.setScaleType(ImageView.ScaleType.FIT_XY);

                ((ViewGroup)mBaseLayout).addView(mFocusArea);
                mFocusArea.setVisibility(ImageView.INVISIBLE);
            }

            mShootButton = (ImageView) findViewById(R.id.collection_camera_shoot);
            // The shoot button handles press-and-hold itself: DOWN starts the hold, UP inside the
            // button while still pressed shoots, and a MOVE outside the button cancels the hold
            // and clears pressed so a later UP does not shoot. The pressed flag is what
            // onAutoFocus checks to decide which path takes the picture.
            mShootButton.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(final View v, final MotionEvent event) {
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onShootButtonTouched();
                        v.setPressed(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Bounds are inclusive: x from 0 to the view width and y from 0 to its
                        // height count as inside.
                        if (v.isPressed() && (x >= 0 && y >= 0) && (x <= v.getWidth() && y <= v.getHeight())) {
                            onShootButtonRelease();
                        }
                        v.setPressed(false);

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE
                            && (x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight())) {
                        onShootButtonReleaseOutOfRange();
                        v.setPressed(false);
                    }
                    return true;
                }
            });

            mSettingsButton = (ImageView) findViewById(R.id.collection_camera_settings);
            mSettingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    onSettingsButtonClicked();
                }
            });

            mGeoTagButton = (ImageView) findViewById(R.id.collection_camera_geotag);
            mGeoTagButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    onGeoTagButtonClicked();
                }
            });

            mFlashModeButton = (ImageView) findViewById(R.id.collection_camera_flash);
            mFlashModeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    onFlashModeButtonClicked();
                }
            });

            mBackButton = (TextView) findViewById(R.id.collection_camera_back);
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mGestureDetector = new GestureDetector(this, mOnGestureListener);
            mScaleGestureDetector = new ScaleGestureDetector(this, mOnScaleGestureListener);

            // Maps the device orientation to a picture rotation for CameraSettings, calling
            // setRotation only when the rounded value changes, and ignoring readings while there
            // is no camera or the orientation is unknown.
            mOrientationEventListener = new OrientationEventListener(SsCollectionCameraActivity.this) {
                private int mOldOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

                @Override
                public void onOrientationChanged(int deviceOrientation) {
                    if ((mCameraSettings == null) || (deviceOrientation == ORIENTATION_UNKNOWN)) {
                        return;
                    }

                    int orientation = getPreviewOrientation(deviceOrientation);
                    if (mOldOrientation != orientation) {
                        mOldOrientation = orientation;
                        mCameraSettings.setRotation(orientation);
                    }
                }

                private int getPreviewOrientation(int deviceOrientation) {
                    int orientation = 0;
                    // Rounds to the nearest 90 degrees and reverses the direction: 100 gives 90,
                    // then -90, then 270; 350 rounds to 360 and ends at 0; 20 rounds to 0.
                    orientation = (((deviceOrientation + 45) / 90) * 90);
                    orientation *= -1;
                    orientation = (orientation + 360) % 360;
                    return orientation;
                }
            };
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }

    private void hideNavigationBar() {
        if (mBaseLayout != null) {
            SystemUiUtil.hideNavigationBar(mBaseLayout);
        }
    }

    /**
     * Re-hides the navigation bar whenever a dialog that uses this activity as its dismiss
     * listener closes.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        hideNavigationBar();
    }

    /*
     * 撮影ボタンのターンホールド処理を行う
     */
    private void onShootButtonTouched() {
        // Starts a hold: hides the menu buttons but not the shoot button, cancels auto review,
        // locks exposure and white balance only when the camera lists values for those keys, and
        // starts autofocus with the marker in FOCUSING. An exception restores the buttons so the
        // screen stays usable.
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            setMenuButtonInvisible();
            mCameraSettings.cancelAutoReview();
            if (mCameraSettings.getSupportedValues("auto-exposure-lock", String.class) != null) {
                mCameraSettings.set("auto-exposure-lock", "true");
            }
            if (mCameraSettings.getSupportedValues("auto-whitebalance-lock", String.class) != null) {
                mCameraSettings.set("auto-whitebalance-lock", "true");
            }

            if (mCameraSettings.isAutoFocusSupported()) {
                mCameraSettings.autoFocus();
                int focusState = FOCUS_STATE_FOCUSING;
                updateFocusArea(focusState, null);
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            returnButtonVisibilityToNormal();
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    /*
     * 撮影ボタンのリリース処理を行う
     */
    private void onShootButtonRelease() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // The shoot button stays hidden until the picture callback, a pause or a failure here
            // restores it.
            setShootButtonInvisible();
            // While focus is still running the shot is left to the autofocus callback, which will
            // find the button no longer pressed; once focus has finished, or without autofocus,
            // the picture is taken here.
            if (mCameraSettings.isAutoFocusSupported() && (mCurrentFocusState == FOCUS_STATE_FOCUSING)) {
                return;
            }
            mCameraSettings.takePicture();
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            returnButtonVisibilityToNormal();
            showToast(R.string.str_error_general_tryagainlater);
            SiteCatalystHelper.sendCameraError(1, e);
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    private void onShootButtonReleaseOutOfRange() {
        // ターンホールド状態のまま、一定範囲外に活動域が飛び出た場合の処理を行う
        try {
            // Buttons are restored before the null check, so they come back even without a camera;
            // the rest undoes the hold by cancelling autofocus, resetting the marker to NORMAL and
            // releasing the locks set on press.
            returnButtonVisibilityToNormal();

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // AFをキャンセル
            if (mCameraSettings.isAutoFocusSupported()) {
                mCameraSettings.cancelFocus();
                int focusState = FOCUS_STATE_NORMAL;
                updateFocusArea(focusState, null);
            }

            // 各種ロック解除
            if (mCameraSettings.getSupportedValues("auto-exposure-lock", String.class) != null) {
                mCameraSettings.set("auto-exposure-lock", "false");
            }
            if (mCameraSettings.getSupportedValues("auto-whitebalance-lock", String.class) != null) {
                mCameraSettings.set("auto-whitebalance-lock", "false");
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            SiteCatalystHelper.sendCameraError(1, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    /**
     * Picture sizes offered by the size dialog, filled by initMenuItems from the camera's
     * "picture-size" values; while it is null the settings button only shows the error toast.
     */
    private ArrayList<Camera.Size> mPictureSizeMenuItems = null;

    private void onSettingsButtonClicked() {
        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            if (mPictureSizeMenuItems == null) {
                throw new IllegalStateException("mPictureSizeMenuItems == null");
            }

            Camera.Size currentSize = mCameraSettings.getPictureSize();
            if (currentSize == null) {
                throw new IllegalStateException("currentSize == null");
            }

            // Finds the list position of the current picture size by width and height, skipping
            // null entries; when none match, i ends at the list size and falls back to 0, the
            // first entry. With current 1920x1080 in the list [4000x3000, 1920x1080] it gives 1.
            int i = 0;
            for (i = 0; i < mPictureSizeMenuItems.size(); i++) {
                Camera.Size size = mPictureSizeMenuItems.get(i);
                if (size == null) {
                    PmoLog.e(TAG, "size == null");
                    continue;
                }

                if ((currentSize.width == size.width) && (currentSize.height == size.height)) {
                    break;
                }
            }
            if (i >= mPictureSizeMenuItems.size()) {
                i = 0;
            }
            final int currentIndex = i;

            ImageSizeDialog.show(this,
                                 mPictureSizeMenuItems,
                                 currentIndex,
                                 new ImageSizeDialog.OnSelectImageSizeListener() {
                                     public void onImageSizeSelected(final int idx) {
                                         // Only a different choice is applied, so picking the
                                         // current size again leaves the camera alone.
                                         if (currentIndex != idx) {
                                             onImageSizeChanged(idx);
                                         }
                                     }
                                 },
                                 this);
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            showToast(R.string.str_error_general_tryagainlater);
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    private void onImageSizeChanged(final int sizeIndex) {
        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            if (mPictureSizeMenuItems == null) {
                throw new IllegalStateException("mPictureSizeMenuItems == null");
            }

            // An index outside the list throws and ends in the error toast.
            if ((sizeIndex < 0) || (mPictureSizeMenuItems.size() <= sizeIndex)) {
                throw new IllegalStateException("illegal sizeIndex: " + sizeIndex);
            }

            Camera.Size size = mPictureSizeMenuItems.get(sizeIndex);
            // The size is written as width, "x", height, so 4000 by 3000 becomes "4000x3000"; the
            // layout is then recomputed from the camera's preview size.
            mCameraSettings.set("picture-size", size.width + "x" + size.height);

            updateLayout();

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            showToast(R.string.str_error_general_tryagainlater);
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    private void onGeoTagButtonClicked() {

        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // The current geotag value must be non-empty; it is both the dialog's initial choice
            // and the value compared against, so only a real change reaches
            // onGeoTagSettingChanged.
            final String key = "pmo-gps-info";
            final String geoTagValue = mCameraSettings.get(key);
            if (TextUtils.isEmpty(geoTagValue)) {
                throw new IllegalStateException("geoTagValue == null");
            }

            GeoTagModeDialog.show(this,
                                  geoTagValue,
                                  new GeoTagModeDialog.OnSelectGeoTagModeListener() {
                                      public void onGeoTagModeSelected(final String geoTagMode) {
                                          if (!geoTagValue.equals(geoTagMode)) {
                                              onGeoTagSettingChanged(geoTagMode);
                                          }
                                      }
                                  },
                                  this);

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void onGeoTagSettingChanged(final String currentMode) {
        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // Choosing to save location while location services are off does not change the
            // setting; the user is asked to enable them, and a pending result with this request
            // code later sets it through turnOnGpsSetting when initCameraSettings runs.
            if (currentMode.equals("pmo-gps-info-saved") && !LocationServiceHelper.isLocationServiceEnabled(this)) {
                // 位置情報サービスが無効の場合のみ、有効へ切り替えるか確認
                final int writePermissionCode = INTENT_REQUEST_ENABLE_LOCATION_SERVICE;
                LocationServiceHelper.showConfirmationDialog(SsCollectionCameraActivity.this, writePermissionCode, SsCollectionCameraActivity.this);
            } else {
                mCameraSettings.set("pmo-gps-info", currentMode);
                updateGeoTagButton();
            }

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void turnOnGpsSetting() {
        // Sets saving only if location services are now enabled; the button is redrawn either way
        // so it matches the stored value.
        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // 有効の場合のみ、geo tag on に変更
            if (LocationServiceHelper.isLocationServiceEnabled(this)) {
                mCameraSettings.set("pmo-gps-info", "pmo-gps-info-saved");
            }
            // 画面表示を常に更新
            updateGeoTagButton();

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void turnOffGpsSetting() {
        // Forces the not-saved value; initCameraSettings calls it before asking to enable location
        // services, so the setting and button read off until that request succeeds.
        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            mCameraSettings.set("pmo-gps-info", "pmo-gps-info-not-saved");
            updateGeoTagButton();

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private void onFlashModeButtonClicked() {
        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // The flash dialog gets the current mode and the camera's supported modes; an empty
            // current mode ends in the error toast, and only a different choice is applied.
            final String flashMode = mCameraSettings.get("flash-mode");
            if (TextUtils.isEmpty(flashMode)) {
                throw new IllegalStateException("currentMode == empty");
            }

            FlashModeDialog.show(this,
                                 flashMode,
                                 mCameraSettings.getSupportedValues("flash-mode", String.class),
                                 new FlashModeDialog.OnSelectFlashModeListener() {
                                    public void onFlashModeSelected(final String mode) {
                                        if (!flashMode.equals(mode)) {
                                            onFlashModeChanged(mode);
                                        }
                                    }
                                 },
                                 this);

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            showToast(R.string.str_error_general_tryagainlater);
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    private void onFlashModeChanged(final String currentMode) {
        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // Stores the new mode and redraws the button from the stored value.
            mCameraSettings.set("flash-mode", currentMode);
            updateFlashModeButton();

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            showToast(R.string.str_error_general_tryagainlater);
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Recomputes preview size, display orientation and button positions for the new
            // configuration.
            updateLayout();
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks the camera hardware, reads the collection id, creates the sound pool once,
        // enables the orientation listener and reopens the camera if the surface survived the
        // pause. Any exception shows an error toast and finishes the activity.
        try {

            // カメラが存在していない場合はエラーを返す
            if (!CameraSettings.checkCameraHW(this)) {
                throw new IllegalStateException("Camera is not supported");
            }

            Intent intent = getIntent();
            if (intent != null) {
                mSsCollectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
                // An empty id is only an error in mode 0, the upload mode; with no intent the
                // check is skipped.
                if (TextUtils.isEmpty(mSsCollectionId) && mCameraMode == 0) {
                    throw new IllegalStateException("INTENT_KEY_SS_COLLECITON_ID == empty");
                }
            }

            if (mSoundPool == null) {
                // One stream on the system audio stream; loading is asynchronous, so a play before
                // the sound has loaded can be silent.
                mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
                mFocusLockSoundId = mSoundPool.load(this, R.raw.af_success, 0);
            }

            if (mOrientationEventListener != null) {
                mOrientationEventListener.enable();
            }

            // onPause terminated the camera, so it is reopened here only if the surface still
            // exists; otherwise surfaceCreated opens it once a new surface is made.
            if ((mCameraSettings == null) && (mHolder != null)) {
                openCamera(mHolder);
                initCameraSettings();
            }

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_withoutcode);
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-hides the navigation bar when the activity comes back from the stopped state.
        SystemUiUtil.hideNavigationBar(mBaseLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends any hold and restores the buttons, stops orientation updates, then resets the focus
        // state while the camera still exists, because updateFocusArea does nothing once
        // mCameraSettings is null; terminating and dropping the camera comes last.
        if (mShootButton != null) {
            mShootButton.setPressed(false);
        }
        returnButtonVisibilityToNormal();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        updateFocusArea(FOCUS_STATE_NORMAL, null);
        if (mCameraSettings != null) {
            mCameraSettings.terminate(mCameraMode);
            mCameraSettings = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound pool lives from the first resume until destroy, across any number of pauses.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including the error paths that call finish, goes through this override and
        // so uses the long fade animations.
        overridePendingTransition(R.anim.alpha_fade_in_long, R.anim.alpha_fade_out_long);
    }

    /**
     * Picks a new .jpg path under a fixed subfolder of the public Pictures directory, named by the
     * current time as yyyy-MM-dd-HHmmss; if that name exists it tries the name with (1), (2) and
     * so on until one is free, so shots in the same second do not overwrite each other. Only the
     * folder is created, not the file. Returns null when storage is not mounted, the folder cannot
     * be made, or type is not 1.
     */
    private static File getOutputMediaFile(final int type) {
        File mediaFile = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return mediaFile;
        }

        final File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                              "PlayMemories Online");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return mediaFile;
        }
        Locale locale = Locale.getDefault();
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss", locale).format(new Date());
        if (type == 1) {
            int cnt = 0;
            do {
                if (cnt > 0) {
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator
                                     + timeStamp + "(" + cnt + ")"
                                     + ".jpg");
                } else {
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator
                                     + timeStamp
                                     + ".jpg");
                }
                cnt++;
            } while (mediaFile.exists());
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Opens the camera at most once: with no holder or with a camera already open it returns, so
     * the calls from onResume and surfaceCreated cannot create two instances.
     */
    private void openCamera(final SurfaceHolder holder) throws Exception {
        if ((holder == null) || (mCameraSettings != null)) {
            return;
        }
        mCameraSettings = new CameraSettings(this, holder, mCameraMode);
    }

    /**
     * Wires the callbacks into the camera, then handles a pending activity result, lays out the
     * screen, resets the marker, builds the size menu, shows the first-launch note and checks the
     * geotag setting against location services. Expects mCameraSettings to be non-null; exceptions
     * go to surfaceCreated or onResume, which finish the activity.
     */
    private void initCameraSettings() {
        mCameraSettings.setPreviewStartCallback(mPreviewStartCallback);
        mCameraSettings.setPictureCallback(mPictureCallback);
        mCameraSettings.setShutterCallback(mShutterCallback);
        mCameraSettings.setAutoFocusCallback(mAutoFocusCallback);

        // The base class's pending result is cleared before it is handled, so it is applied only
        // once; any request code other than the location request throws.
        ActivityResultDto result = mActivityResult;
        mActivityResult = null;
        if (result != null) {
            switch (result.mRequestCode) {
                case INTENT_REQUEST_ENABLE_LOCATION_SERVICE:
                    turnOnGpsSetting();
                    break;
                default:
                    throw new IllegalStateException("invalid result.mRequestCode: " + result.mRequestCode);
            }
        }

        updateLayout();
        updateFocusArea(FOCUS_STATE_NORMAL, null);

        // 初期化メニューアイテム
        initMenuItems();

        if (mCameraSettings.isFirstLaunch()) {
            // 初回起動時のみ、以下の注意書きを表示
            (new AlertDialog.Builder(this)).setMessage(R.string.str_note_ss_takephotoandupload)
                                           .setPositiveButton(R.string.str_btn_ok, null)
                                           .show();
        }

        String str = "pmo-gps-info";
        // The geotag check runs only when the camera lists values for "pmo-gps-info". If saving is
        // on but location services are off, the setting is turned off first and then the user is
        // asked to enable them.
        if (((ArrayList) mCameraSettings.getSupportedValues("pmo-gps-info", String.class)) != null) {
            if (mCameraSettings.get(str).equals("pmo-gps-info-saved")) {
                boolean isGpsOn = LocationServiceHelper.isLocationServiceEnabled(this);
                if (!isGpsOn) {
                    // 位置情報サービスが無効の場合のみ、有効へ切り替えるか確認
                    turnOffGpsSetting();
                    LocationServiceHelper.showConfirmationDialog(SsCollectionCameraActivity.this, INTENT_REQUEST_ENABLE_LOCATION_SERVICE, SsCollectionCameraActivity.this);
                }
            }
        }
    }

    private void initMenuItems() {
        // The camera may return null here, which leaves the settings button showing only the error
        // toast.
        mPictureSizeMenuItems = mCameraSettings.getSupportedValues("picture-size", Camera.Size.class);
    }

    /**
     * Default display metrics, used only to ask DisplayUtil whether the display is portrait.
     */
    private DisplayMetrics getDisplayMetrics() {
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Returns the display rotation constant, 0 to 3 for Surface.ROTATION_0 to ROTATION_270, which
     * updateLayout passes to setDisplayOrientation.
     */
    private int getDisplayRotation()
    {
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int rotation = display.getRotation();
        return rotation;
    }

    /**
     * Returns the base layout's short side in portrait and its long side in landscape, as
     * DisplayUtil.isPortrait reports from the metrics; an 800 by 1280 layout gives 800 in portrait
     * and 1280 in landscape, even if the layout has not been measured again for the new
     * orientation. Before layout both sides are 0.
     */
    private int getDisplayWidth() {
        int width = 0;
        final DisplayMetrics displayMetrics = getDisplayMetrics();
        final int baseLayoutWidth = mBaseLayout.getWidth();
        final int baseLayoutHeight = mBaseLayout.getHeight();

        if (baseLayoutWidth < baseLayoutHeight) {
            if (DisplayUtil.isPortrait(displayMetrics)) {
                width = baseLayoutWidth;
            } else {
                width = baseLayoutHeight;
            }
        } else {
            if (DisplayUtil.isPortrait(displayMetrics)) {
                width = baseLayoutHeight;
            } else {
                width = baseLayoutWidth;
            }
        }
        return width;
    }

    /**
     * Counterpart of getDisplayWidth: the long side in portrait and the short side in landscape,
     * so the same 800 by 1280 layout gives 1280 and 800.
     */
    private int getDisplayHeight() {
        int height = 0;
        final DisplayMetrics displayMetrics = getDisplayMetrics();
        final int baseLayoutWidth = mBaseLayout.getWidth();
        final int baseLayoutHeight = mBaseLayout.getHeight();

        if (baseLayoutWidth < baseLayoutHeight) {
            if (DisplayUtil.isPortrait(displayMetrics)) {
                height = baseLayoutHeight;
            } else {
                height = baseLayoutWidth;
            }
        } else {
            if (DisplayUtil.isPortrait(displayMetrics)) {
                height = baseLayoutWidth;
            } else {
                height = baseLayoutHeight;
            }
        }
        return height;
    }

    /**
     * Sizes the preview to the camera's aspect ratio, sets the display orientation, places the
     * buttons on a grid of the display and redraws or hides the flash and geotag buttons.
     * Everything runs in one try, so with no camera the preview size and orientation are skipped,
     * the buttons are still placed, and the flash and geotag step stops at the resulting
     * exception, which is only logged.
     */
    private void updateLayout() {

        try {

          final int displayWidth = getDisplayWidth();
          final int displayHeight = getDisplayHeight();
          final Resources resources = getResources();
          final Rect textureRect = getTextureSize(displayWidth, displayHeight);
          if (textureRect != null) {
              final ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
              params.width = textureRect.right - textureRect.left;
              params.height = textureRect.bottom - textureRect.top;
              mSurfaceView.requestLayout();
          }
          if (mCameraSettings != null) {
              mCameraSettings.setDisplayOrientation(getDisplayRotation());
          }

            final int iconWidth = resources.getDimensionPixelSize(R.dimen.collection_camera_icon_size);
            final int iconHeight = iconWidth;

            final int buttonWidth = resources.getDimensionPixelSize(R.dimen.collection_camera_shoot_button_size);
            final int buttonHeight = buttonWidth;

            final int cancelBtnWidth = resources.getDimensionPixelSize(R.dimen.collection_camera_back_button_width);
            final int cancelBtnHeight = resources.getDimensionPixelSize(R.dimen.collection_camera_back_button_height);

            if (displayHeight > displayWidth) {
                // Portrait

                float unitW = (float) displayWidth / 10;
                // Portrait grid of 10 columns by 20 rows: on 1080 by 1920 a unit is 108 by 96, so
                // the three menu icons are centred at x 108, 324 and 540 on y 192, and the shoot
                // and back buttons at x 540 and 216 on y 1536.
                float unitH = (float) displayHeight / 20;
                float offsetX = (unitW * 1) - (iconWidth / 2.0f);
                float offsetY = (unitH * 2) - (iconHeight / 2.0f);
                mSettingsButton.setX(offsetX);
                mSettingsButton.setY(offsetY);

                mGeoTagButton.setX(offsetX + (unitW * 2));
                mGeoTagButton.setY(offsetY);

                mFlashModeButton.setX(offsetX + (unitW * 4));
                mFlashModeButton.setY(offsetY);

                mShootButton.setX((unitW * 5) - (buttonWidth / 2.0f));
                mShootButton.setY(displayHeight - ((unitH * 4) + (buttonHeight / 2.0f)));

                mBackButton.setX((unitW * 2) - (cancelBtnWidth / 2.0f));
                mBackButton.setY(displayHeight - ((unitH * 4) + (cancelBtnHeight / 2.0f)));

            } else {
                // Landscape
                float unitW = (float) displayWidth / 20;
                // Landscape grid of 20 columns by 10 rows with the menu in a column at x 0: on
                // 1920 by 1080 a unit is 96 by 108, so the settings, geotag and flash icons are
                // centred at y 972, 756 and 540, the shoot button at (1632, 540) and the back
                // button at (1632, 864).
                float unitH = (float) displayHeight / 10;
                float offsetY = (unitH * 1) - (iconHeight / 2.0f);
                mSettingsButton.setX(0);
                mSettingsButton.setY(displayHeight - (unitH * 2) + offsetY);
                mGeoTagButton.setX(0);
                mGeoTagButton.setY(displayHeight - (unitH * 4) + offsetY);
                mFlashModeButton.setX(0);
                mFlashModeButton.setY(displayHeight - (unitH * 6) + offsetY);

                mShootButton.setX(displayWidth - (unitW * 3 + buttonWidth / 2.0f));
                mShootButton.setY(displayHeight - (unitH * 5 + buttonHeight / 2.0f));

                mBackButton.setX(displayWidth - (unitW * 3 + cancelBtnWidth / 2.0f));
                mBackButton.setY(displayHeight - (unitH * 2 + cancelBtnHeight / 2.0f));
            }

            // A camera without flash or geotag values gets that button hidden and INVISIBLE
            // recorded as its normal visibility, so it stays hidden after shots and pauses.
            if (mCameraSettings.getSupportedValues("flash-mode", String.class) == null) {
                mFlashModeButton.setVisibility(View.INVISIBLE);
                mFlashModeVisibilityNormal = View.INVISIBLE;
            } else {
                updateFlashModeButton();
            }

            if (mCameraSettings.getSupportedValues("pmo-gps-info", String.class) == null) {
                mGeoTagButton.setVisibility(View.INVISIBLE);
                mGeoTagVisibilityNormal = View.INVISIBLE;
            } else {
                updateGeoTagButton();
            }

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Maps "on", "off" and "auto" to the button's backgrounds; any other or null mode throws, is
     * logged, and leaves the previous background.
     */
    private void updateFlashModeButton() {
        try {

            if (mFlashModeButton == null) {
                throw new IllegalStateException("mFlashModeButton == null");
            }

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            final String currentMode = mCameraSettings.get("flash-mode");

            if (currentMode.equals("on")) {
                mFlashModeButton.setBackgroundResource(R.drawable.ss_collection_camera_flashon_btn);
            } else if (currentMode.equals("off")) {
                mFlashModeButton.setBackgroundResource(R.drawable.ss_collection_camera_flashoff_btn);
            } else if (currentMode.equals("auto")) {
                mFlashModeButton.setBackgroundResource(R.drawable.ss_collection_camera_flashauto_btn);
            } else {
                throw new IllegalStateException("unknown flash mode: " + currentMode);
            }

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Maps the saved and not-saved values to the on and off backgrounds; any other or null value
     * throws, is logged, and leaves the previous background.
     */
    private void updateGeoTagButton() {

        try {

            if (mGeoTagButton == null) {
                throw new IllegalStateException("mGeoTagButton == null");
            }

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            final String currentMode = mCameraSettings.get("pmo-gps-info");

            if (currentMode.equals("pmo-gps-info-saved")) {
                mGeoTagButton.setBackgroundResource(R.drawable.ss_collection_camera_locationinformationon_btn);
            } else if (currentMode.equals("pmo-gps-info-not-saved")) {
                mGeoTagButton.setBackgroundResource(R.drawable.ss_collection_camera_locationinformationoff_btn);
            } else {
                throw new IllegalStateException("unknown geotag setting: " + currentMode);
            }

        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Fits the preview, taken as short side over long side, to the display width first and falls
     * back to the display height. A 1280x720 preview gives 0.5625: on 1920 by 1080 the texture is
     * 1920 by 1080, on 1080 by 1920 it is 1080 by 1920, and on 1920 by 1000 the height 1080 is too
     * tall, so it becomes 1000 high and 1000 times 1.777 gives 1777 wide. If the fallback width is
     * also too wide, or on any exception, it returns null and updateLayout keeps the current
     * surface size.
     */
    private Rect getTextureSize(final int displayWidth, final int displayHeight) {

        Rect rect = null;

        try {
            Camera.Size sz = mCameraSettings.getPreviewSize();
            if (sz == null) {
                throw new IllegalStateException("previewSize == null");
            }

            double width = (double)sz.width;
            double height = (double)sz.height;

            double aspectRatio;
            if (width > height) {
                aspectRatio = height / width;
            } else {
                aspectRatio = width / height;
            }

            int textureWidth = 0;
            int textureHeight = 0;

            if (displayWidth > displayHeight) {
                textureWidth = displayWidth;
                textureHeight = (int)(aspectRatio * (float)displayWidth);
            } else {
                textureWidth = displayWidth;
                textureHeight = (int)((1.0f / aspectRatio) * (float)displayWidth);
            }

            if (displayHeight >= textureHeight) {
                rect = new Rect(0, 0, textureWidth, textureHeight);
            } else {

                textureHeight = displayHeight;
                if (displayHeight <= displayWidth) {
                    aspectRatio = 1.0f / aspectRatio;
                }
                textureWidth = (int)((float)displayHeight * aspectRatio);

                if (displayWidth >= textureWidth) {
                    rect = new Rect(0, 0, textureWidth, textureHeight);
                }
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
        return rect;
    }

    /**
     * Stores the holder, then opens and initialises the camera; any exception is reported, shown
     * as a toast and finishes the activity.
     */
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            mHolder = holder;
            openCamera(mHolder);
            initCameraSettings();
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            showToast(R.string.str_error_general_withoutcode);
            finish();
        } catch (final Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    /**
     * Re-places the focus marker for the new surface size from the stored touch area, using the
     * same percent-to-pixel conversion as a tap but with the width and height given to this call.
     * FOCUS_STATE_INVALID moves the marker without changing its state or look.
     */
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

        try {

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // AFエリア配置処理
            if (mCameraSettings.isAutoFocusSupported()) {
                String key = "focus-area-touch";
                String area = mCameraSettings.get(key);
                if (area == null) {
                    throw new IllegalStateException("area == null");
                }

                Rect rect = Rect.unflattenFromString(area);
                if (rect == null) {
                    throw new IllegalStateException("rect == null");
                }

                Resources res = getResources();
                int acRectW = res.getDimensionPixelSize(R.dimen.camera_focus_point_size);
                int acRectH = acRectW;

                int textureOffsetX = (int)mSurfaceView.getX();
                int textureOffsetY = (int)mSurfaceView.getY();

                int centerX = rect.left + (rect.width() / 2);
                int centerY = rect.top + (rect.height() / 2);

                int displayTouchPointX = (width * centerX / 100) - (acRectW / 2) + textureOffsetX;
                int displayTouchPointY = (height * centerY / 100) - (acRectH / 2) + textureOffsetY;

                int l = displayTouchPointX;
                int t = displayTouchPointY;
                int r = l + acRectW;
                int b = t + acRectH;
                rect = new Rect(l, t, r, b);

                int state = SsCollectionCameraActivity.FOCUS_STATE_INVALID;
                updateFocusArea(state, rect);
            }
        } catch (final Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Dropping the holder keeps onResume from reopening the camera until surfaceCreated
        // supplies a new surface.
        mHolder = null;
    }

    /**
     * Shows the toast at the bottom, raised by five twentieths of the display height, e.g. 480 px
     * on a 1920 px tall portrait display.
     */
    private void showUploadingToast(final int resId) {
        int height = getDisplayHeight();
        float unitHeight = (float) height / 20;
        Toast ts = Toast.makeText(SsCollectionCameraActivity.this, resId, Toast.LENGTH_SHORT);
        ts.setGravity(Gravity.BOTTOM, 0, (int) (unitHeight * 5));
        ts.show();
    }

    /**
     * Hides the settings, geotag, flash and back buttons during a hold while leaving the shoot
     * button visible for the release.
     */
    private void setMenuButtonInvisible() {
        if (mSettingsButton != null) {
            mSettingsButton.setVisibility(View.INVISIBLE);
        }
        if (mGeoTagButton != null) {
            mGeoTagButton.setVisibility(View.INVISIBLE);
        }
        if (mFlashModeButton != null) {
            mFlashModeButton.setVisibility(View.INVISIBLE);
        }
        if (mBackButton != null) {
            mBackButton.setVisibility(View.INVISIBLE);
        }
    }

    private void setShootButtonInvisible() {
        if (mShootButton != null) {
            mShootButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores each button to its recorded normal visibility rather than plain VISIBLE, so buttons
     * hidden by updateLayout for unsupported settings stay hidden.
     */
    private void returnButtonVisibilityToNormal() {
        if (mSettingsButton != null) {
            mSettingsButton.setVisibility(mSettingVisibilityNormal);
        }
        if (mGeoTagButton != null) {
            mGeoTagButton.setVisibility(mGeoTagVisibilityNormal);
        }
        if (mFlashModeButton != null) {
            mFlashModeButton.setVisibility(mFlashModeVisibilityNormal);
        }
        if (mShootButton != null) {
            mShootButton.setVisibility(mShootVisibilityNormal);
        }
        if (mBackButton != null) {
            mBackButton.setVisibility(mBackVisibilityNormal);
        }
    }
}
