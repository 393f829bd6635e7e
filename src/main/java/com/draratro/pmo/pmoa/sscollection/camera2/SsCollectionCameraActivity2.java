/*
 * Runs a full-screen camera screen that shows a SurfaceView preview and lets the user pick picture
 * size, flash mode and geotagging through dialogs. Each shot is saved as a JPEG in the public
 * pictures folder and registered with the media store; in camera mode 0 it is also queued for
 * upload to the collection whose id arrived in the launching intent. The camera is wrapped by
 * CameraSettings, which is created in surfaceCreated, or in onResume when the surface outlived a
 * pause, and is torn down and nulled in onPause, so the handlers check mCameraSettings for null
 * first. Pressing the shoot button starts autofocus and hides the menu, and the picture is taken
 * on release or by the autofocus callback, whichever comes last. Tap, pinch and orientation events
 * feed the focus-area, zoom and rotation settings, and a marker view is placed over the focus area
 * the camera reports back.
 */
package com.draratro.pmo.pmoa.sscollection.camera2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import com.draratro.pmo.pmoa.upload.UploadHelper;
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

/**
 * Registered as the dismiss listener of each settings dialog so the navigation bar is hidden
 * again, and as the preview surface callback so the camera's lifetime follows the surface.
 */
public class SsCollectionCameraActivity2 extends PmoBaseActivity implements DialogInterface.OnDismissListener, SurfaceHolder.Callback {

    private static final String TAG = "SsCollectionCameraActivity2";
    /**
     * Identifier passed with every sendCameraError report made from this screen.
     */
    private static final int CAMERA_ID = 2;

    /**
     * Passed to the CameraSettings constructor and to terminate; only mode 0, the initial value,
     * requires a collection id in onResume and triggers the upload and the analytics events after
     * a shot.
     */
    private int mCameraMode = 0;

    private String mSsCollectionId;
    private View mBaseLayout;
    private SurfaceView mSurfaceView;
    private ImageView mShootButton;
    private ImageView mSettingsButton;
    private ImageView mGeoTagButton;
    private ImageView mFlashModeButton;
    private TextView mBackButton;
    private ImageView mFocusArea;

    private CameraSettings mCameraSettings;
    private SurfaceHolder mHolder;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private OrientationEventListener mOrientationEventListener;
    private SoundPool mSoundPool;
    /**
     * Id returned by SoundPool.load in onResume and played by the autofocus callback when focus
     * succeeds.
     */
    private int mFocusLockSoundId;

    private static final float SOUND_LEFT_VOLUME = 1.0f;
    private static final float SOUND_RIGHT_VOLUME = 1.0f;
    private static final int SOUND_PLAYBACK_NO_LOOP = 0;
    private static final int SOUND_PLAYBACK_PRIORITY = 1;
    private static final float SOUND_PLAYBACK_RATE = 1.0f;

    /**
     * Focus state machine: NORMAL when idle, FOCUSING once the shoot button is pressed, FOCUSED or
     * DEFOCUS from the autofocus callback, and CAPTURING while a picture is being saved; INVALID
     * only means "move the marker and keep the current state".
     */
    private static final int FOCUS_STATE_INVALID = 0;
    private static final int FOCUS_STATE_NORMAL = 1;
    private static final int FOCUS_STATE_FOCUSING = 3; // auto focusing
    private static final int FOCUS_STATE_FOCUSED = 4; // auto focus is succeeded
    private static final int FOCUS_STATE_DEFOCUS = 5; // auto focus is failed
    private static final int FOCUS_STATE_CAPTURING = 6;

    private static final int INTENT_REQUEST_ENABLE_LOCATION_SERVICE = 1;

    /**
     * Read by onShootButtonRelease: while it is FOCUSING the release does not shoot and leaves the
     * capture to the autofocus callback.
     */
    private int mCurrentFocusState = FOCUS_STATE_NORMAL;
    /**
     * Makes the two "Finish" events go out only on the first upload from this activity instance;
     * later shots send only the per-item events.
     */
    private boolean mIsFirstTimeToSendEvent = true;

    /**
     * Visibility that returnButtonVisibilityToNormal restores after a shot; updateLayout switches
     * the flash and geotag values to INVISIBLE when the camera lists no supported values, so a
     * restore does not show an unusable button.
     */
    private int mSettingVisibilityNormal = View.VISIBLE;
    private int mShootVisibilityNormal = View.VISIBLE;
    private int mBackVisibilityNormal = View.VISIBLE;
    private int mGeoTagVisibilityNormal = View.VISIBLE;
    private int mFlashModeVisibilityNormal = View.VISIBLE;

    /**
     * Counts onScale callbacks since the last zoom step; reset to zero every time a step is
     * applied.
     */
    private static final int SCALE_EVENT_COUNT_THLESHOLD = 2; // num. of onScale() events to change zoom value
    private int mOnScaleEventCount = 0;

    private final ScaleGestureDetector.SimpleOnScaleGestureListener mOnScaleGestureListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(final ScaleGestureDetector detector) {
                    // Pinch zoom is handled only while a camera is open and reports zoom support;
                    // the zoom moves one step per accepted event, not in proportion to the pinch.
                    if (mCameraSettings != null && mCameraSettings.isZoomSupported()) {
                        try {
                            // prevent too sensitive response
                            mOnScaleEventCount++;
                            // Only the third consecutive callback acts: with a threshold of 2, the
                            // counts 1 and 2 are ignored and count 3 applies a step. A factor
                            // below 1 (fingers closing) zooms out, above 1 zooms in, and exactly 1
                            // changes nothing but still resets the count.
                            if (mOnScaleEventCount > SCALE_EVENT_COUNT_THLESHOLD) {
                                final float scale = detector.getScaleFactor();
                                if (scale < 1) {
                                    mCameraSettings.set("zoom", "zoom-decrement");
                                } else if (scale > 1) {
                                    mCameraSettings.set("zoom", "zoom-increment");
                                }
                                mOnScaleEventCount = 0;
                            }
                        } catch (Error e) {
                            // Errors are logged, reported with sendCameraError and rethrown, while
                            // ordinary exceptions are logged and reported but swallowed so the
                            // gesture does not end the screen.
                            PmoLog.e(TAG, e);
                            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
                            throw e;
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
                        }
                    }
                    // Returning true tells the detector the event was used, so it keeps the
                    // current scale factor going.
                    return true;
                }
            };

    private final GestureDetector.SimpleOnGestureListener mOnGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(final MotionEvent event) {
                    // Handles a confirmed single tap by sending a touch focus area to the camera,
                    // then placing the marker where the camera says the area ended up.
                    if (mCameraSettings != null && mSurfaceView != null && mCameraSettings.isAutoFocusSupported()) {
                        try {
                            final int touchX = (int) event.getX();
                            final int touchY = (int) event.getY();
                            final int textureWidth = mSurfaceView.getWidth();
                            final int textureHeight = mSurfaceView.getHeight();
                            // Converts the tap to a percentage of the surface. Example: a tap at
                            // (250, 400) on a 1000x800 surface gives (25, 50). A surface of zero
                            // width or height throws ArithmeticException here, which the catch
                            // below logs and reports.
                            final int percentTouchX = touchX * 100 / textureWidth;
                            final int percentTouchY = touchY * 100 / textureHeight;

                            // The area is a zero-size rect at the tap percentage; flattenToString
                            // turns it into the "left top right bottom" text that the
                            // focus-area-touch setting takes.
                            final Rect focusArea = new Rect(percentTouchX, percentTouchY, percentTouchX, percentTouchY);
                            final String area = focusArea.flattenToString();
                            mCameraSettings.set("focus-area-touch", area);

                            // read back the focus area as actually adjusted by the camera
                            final String actualArea =
                                    mCameraSettings.get("focus-area-touch");
                            // A camera that reports no area, or text that Rect cannot parse, is
                            // treated as a failure and ends up in the generic exception branch, so
                            // the marker is not moved.
                            if (actualArea == null) {
                                throw new IllegalStateException("area == null");
                            }
                            final Rect actualRect = Rect.unflattenFromString(actualArea);
                            if (actualRect == null) {
                                throw new IllegalStateException("rect == null");
                            }

                            final Resources res = getResources();
                            final int focusAreaSize = res.getDimensionPixelSize(R.dimen.camera_focus_point_size);

                            final int x = (int) mSurfaceView.getX();
                            final int y = (int) mSurfaceView.getY();

                            // The centre of the reported rect is in the same 0 to 100 percentage
                            // space, so it is scaled back to surface pixels and shifted by half
                            // the marker size so the marker is centred on it.
                            final int actualTouchX = actualRect.left + (actualRect.width() / 2);
                            final int actualTouchY = actualRect.top + (actualRect.height() / 2);
                            // Example: surface 1000x800 at x = 0, centre (25, 50), marker size 100
                            // px gives left 1000*25/100 - 50 = 200 and top 800*50/100 - 50 = 350,
                            // so the marker rect is (200, 350, 300, 450).
                            final int actualTapCoordinateXOnDisplay = (textureWidth * actualTouchX)
                                    / 100
                                    - (focusAreaSize / 2) + x;
                            final int actualTapCoordinateYOnDisplay = (textureHeight * actualTouchY)
                                    / 100
                                    - (focusAreaSize / 2) + y;

                            final int left = actualTapCoordinateXOnDisplay;
                            final int right = actualTapCoordinateXOnDisplay + focusAreaSize;
                            final int top = actualTapCoordinateYOnDisplay;
                            final int bottom = actualTapCoordinateYOnDisplay + focusAreaSize;
                            final Rect focusAreaForView = new Rect(left, top, right, bottom);
                            // NORMAL shows the idle marker image; updateFocusArea also clamps the
                            // rect so the marker stays over the surface.
                            updateFocusArea(FOCUS_STATE_NORMAL, focusAreaForView);
                        } catch (Error e) {
                            PmoLog.e(TAG, e);
                            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
                            throw e;
                        } catch (Exception e) {
                            PmoLog.e(TAG, e);
                            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
                        }
                    }
                    return true;
                }
            };

    /**
     * Runs when an autofocus started by onShootButtonTouched finishes; on success it plays the
     * lock sound and shows the active marker, and on failure it hides the marker.
     */
    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean succeeded, final Camera camera) {
            if (mCameraSettings != null) {
                if (succeeded) {
                    // play ACTION_FOCUS_LOCK sound
                    if (mSoundPool != null) {
                        mSoundPool.play(mFocusLockSoundId,
                                SOUND_LEFT_VOLUME,
                                SOUND_RIGHT_VOLUME,
                                SOUND_PLAYBACK_PRIORITY,
                                SOUND_PLAYBACK_NO_LOOP,
                                SOUND_PLAYBACK_RATE);
                    }

                    updateFocusArea(FOCUS_STATE_FOCUSED, null);
                } else {
                    updateFocusArea(FOCUS_STATE_DEFOCUS, null);
                }

                // take picture only when the user has already released the button.
                if (!mShootButton.isPressed()) {
                    // If the button is still held here, the later release sees a state other than
                    // FOCUSING and takes the picture itself, so the shot comes from whichever of
                    // the two events happens last.
                    mCameraSettings.takePicture();
                }
            }
        }
    };

    /**
     * Registered with setShutterCallback but does nothing when the shutter fires.
     */
    private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /**
     * Puts the marker back to its idle image each time CameraSettings reports that the preview has
     * started, for example after a capture.
     */
    private final CameraSettings.PreviewStartCallback mPreviewStartCallback = new CameraSettings.PreviewStartCallback() {
        @Override
        public void onPeviewStart() {
            updateFocusArea(FOCUS_STATE_NORMAL, null);
        }
    };

    /**
     * Picks a file in a subfolder of the public pictures directory named after the current second,
     * or returns null when external storage is not mounted, the folder cannot be made, or the type
     * is anything but 1.
     */
    private static File getOutputMediaFile(final int type) {
        File mediaFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final File mediaStorageDir = new File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "PlayMemories Online");

            // The folder is made on first use; if mkdirs fails no file is returned and the caller
            // shows the no-storage message.
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }

            final Locale locale = Locale.getDefault();
            final String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss", locale).format(new Date());
            // Type 1 is the only case that yields a JPEG name; every other type returns null.
            if (type == 1) {
                int i = 0;
                // Looks for a free name: "<stamp>.jpg" first, then "<stamp>(1).jpg",
                // "<stamp>(2).jpg" and so on, so two shots in the same second do not overwrite
                // each other. The check only covers existence at the time of the call; the file
                // itself is created later by the caller.
                do {
                    if (i > 0) {
                        mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + "(" + i + ").jpg");
                    } else {
                        mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
                    }
                    i++;
                } while (mediaFile.exists());
            } else {
                return null;
            }
        }
        // Still null here when storage was not mounted, since the whole branch above was skipped.
        return mediaFile;
    }

    /**
     * Updates the focus marker's state, image and, when a rect is given, its position; it does
     * nothing when the marker, the camera or autofocus support is missing. Any exception,
     * including a failed layout-params cast, is only logged.
     */
    private void updateFocusArea(final int focusState, final Rect rect) {
        if (mFocusArea != null && mCameraSettings != null && mCameraSettings.isAutoFocusSupported()) {
            try {
                // INVALID leaves mCurrentFocusState as it was, so surfaceChanged can move the
                // marker without disturbing a focus in progress.
                if (focusState != FOCUS_STATE_INVALID) {
                    mCurrentFocusState = focusState;
                }

                switch (focusState) {
                    case FOCUS_STATE_FOCUSED:
                        // The marker is shown only when the camera exposes a focus-area-touch
                        // value; otherwise it stays hidden in every state.
                        if (isFocusAreaTouch()) {
                            mFocusArea.setVisibility(View.VISIBLE);
                            mFocusArea.setImageResource(R.drawable.img_camera_focusarea_active);
                        } else {
                            mFocusArea.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case FOCUS_STATE_DEFOCUS:
                    case FOCUS_STATE_CAPTURING:
                        mFocusArea.setVisibility(View.INVISIBLE);
                        break;
                    case FOCUS_STATE_INVALID:
                        break;
                    case FOCUS_STATE_NORMAL:
                    default:
                        if (isFocusAreaTouch()) {
                            mFocusArea.setVisibility(View.VISIBLE);
                            mFocusArea.setImageResource(R.drawable.img_camera_focusarea);
                        } else {
                            mFocusArea.setVisibility(View.INVISIBLE);
                        }
                        break;
                }

                // Sizes the marker to the rect and places it with top/left margins relative to the
                // parent top. The cast succeeds only when the parent of the marker, the base
                // layout, is a RelativeLayout.
                if (rect != null) {
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                            mFocusArea.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.width = rect.width();
                    layoutParams.height = rect.height();

                    int x = rect.left;
                    int y = rect.top;
                    final int texX = (int) mSurfaceView.getX();
                    final int texY = (int) mSurfaceView.getY();
                    final int texW = mSurfaceView.getWidth();
                    final int texH = mSurfaceView.getHeight();

                    // Clamping keeps the marker over the preview. Example: surface at x = 0 with
                    // width 1000 and rect left -30 gives x = 0; rect right 1040 with width 100
                    // gives x = 1000 - 100 = 900.
                    if (x < texX) {
                        x = texX;
                    }
                    if (y < texY) {
                        y = texY;
                    }

                    // The right and bottom checks run after the left and top ones, so when the
                    // rect is larger than the surface the far edge wins and x or y may end up
                    // before the surface origin.
                    if (rect.right > texX + texW) {
                        x = texX + texW - rect.width();
                    }
                    if (rect.bottom > texY + texH) {
                        y = texY + texH - rect.height();
                    }

                    layoutParams.topMargin = y;
                    layoutParams.leftMargin = x;
                }
                // Requests a layout pass so new margins and sizes take effect.
                mFocusArea.requestLayout();
            } catch (Exception e) {
                PmoLog.e(TAG, e);
            }
        }
    }

    /**
     * True only when autofocus is supported and the camera returns a non-null focus-area-touch
     * value; this decides whether the marker is ever made visible.
     */
    private boolean isFocusAreaTouch() {
        boolean touch = false;
        if (mCameraSettings != null && mCameraSettings.isAutoFocusSupported()) {
            final String area = mCameraSettings.get("focus-area-touch");
            if (area != null) {
                touch = true;
            }
        }
        return touch;
    }

    /**
     * Saves the JPEG bytes from a capture, registers the file with the media store and then, in
     * mode 0, starts the upload. A save failure shows a toast and returns before any upload is
     * attempted.
     */
    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            File pictureFile = null;
            FileOutputStream fos = null;
            try {
                // Restoring the buttons first means every early return below still leaves the
                // screen usable for another shot.
                returnButtonVisibilityToNormal();

                pictureFile = getOutputMediaFile(1);

                if (pictureFile == null) {
                    PmoLog.e(TAG, "Error creating media file, check storage permissions: ");
                    showToast(R.string.str_error_general_nosdcard);
                    return;
                }

                // CAPTURING hides the marker while the file is written.
                updateFocusArea(FOCUS_STATE_CAPTURING, null);

                // The byte count of the JPEG is compared with the free bytes of the external
                // storage root; when it does not fit, nothing is written and a device-limit toast
                // is shown.
                final long availableSize = Environment.getExternalStorageDirectory().getFreeSpace();
                final long fileSize = data.length;

                if (fileSize > availableSize) {
                    showToast(R.string.str_error_general_devicelimit);
                    return;
                }

                // The stream is closed and set to null on success, so the finally block closes it
                // only when the write or close threw.
                fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                fos = null;
                registerFileToMediaStore(pictureFile.getPath());
            } catch (FileNotFoundException e) {
                PmoLog.e(TAG, "File not found: ", e);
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

            // Upload errors are caught apart from save errors: the file stays saved and registered
            // even when the upload cannot start.
            try {
                if (mCameraMode == 0) {
                    // The once-per-instance events go first, then the per-item source and count
                    // events on every shot.
                    if (mIsFirstTimeToSendEvent) {
                        SiteCatalystHelper.sendEvent("AddItemToSsCollection", "AddItemToSsCollection", "Finish");
                        SiteCatalystHelper.sendEvent("UploadManually", "UploadManually", "Finish");
                        mIsFirstTimeToSendEvent = false;
                    }
                    SiteCatalystHelper.sendEvent("AddItemToSsCollectionFrom", "AddItemFrom", "camera");
                    SiteCatalystHelper.sendEvent("AddItemCountToSsCollection", "AddCount", "1");
                    // The item is built from the saved path with 1 and a false sound-photo flag,
                    // then handed to UploadHelper with the collection id read in onResume.
                    final Boolean isSoundPhoto = false;
                    final CommonItemDto item = CommonItemDto.createFromFilePath(pictureFile.getPath(),
                            1,
                            isSoundPhoto,
                            null);
                    UploadHelper.startUploadItemToSsCollection(item, mSsCollectionId);
                    showUploadingToast(R.string.str_status_uploading);
                }
            } catch (Exception e) {
                PmoLog.e(TAG, e);
                showToast(R.string.str_error_upload_uploadfailed);
            }
        }
    };

    /**
     * Asks the media store to scan the new file so it shows up in the device gallery.
     */
    private void registerFileToMediaStore(final String filePath) {
        MediaStoreUtil.registerContentByScanningFile(getApplication(), filePath, null);
    }

    /**
     * Passes a fixed screen identifier to the base class.
     */
    public SsCollectionCameraActivity2() {
        super("UI-UL-ITEM_SHOOT");
    }

    /**
     * Supplies no web connection object to the base class.
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        return null;
    }

    /**
     * Supported picture sizes, filled by initMenuItems once the camera is set up; while it is null
     * the settings button throws and shows a try-again toast.
     */
    private ArrayList<Camera.Size> mPictureSizeMenuItems = null;

    /**
     * Sets up the views and listeners; the camera itself is opened later from surfaceCreated or
     * onResume. The system bars are hidden in steps around super.onCreate and setContentView, and
     * any failure here finishes the activity.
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

            // Fails early on devices without camera hardware; the catch at the end of this method
            // then finishes the activity.
            if (!CameraSettings.checkCameraHW(this)) {
                throw new IllegalStateException("Camera is not supported");
            }

            mSurfaceView = (SurfaceView) findViewById(R.id.collection_camera_preview);
            mSurfaceView.setZOrderOnTop(false);

            final SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Every touch on the preview goes to both detectors, so a tap sets the focus area and
            // a pinch zooms; returning true consumes the event.
            mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    SsCollectionCameraActivity2.this.mGestureDetector.onTouchEvent(event);
                    SsCollectionCameraActivity2.this.mScaleGestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // The focus marker is built in code, hidden, and added to the base layout;
            // updateFocusArea later sizes and places it.
            if (mFocusArea == null) {
                mFocusArea = new ImageView(this);
                mFocusArea.setImageResource(R.drawable.img_camera_focusarea);
                mFocusArea.setScaleType(ImageView.ScaleType.FIT_XY);
                ((ViewGroup) mBaseLayout).addView(mFocusArea);
                mFocusArea.setVisibility(View.INVISIBLE);
            }

            mShootButton = (ImageView) findViewById(R.id.collection_camera_shoot);
            // Drives the shot from raw touch events: down starts focus, up inside the button
            // shoots, and moving outside cancels. The pressed flag is set by hand because the
            // autofocus callback reads it.
            mShootButton.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onShootButtonTouched();
                        v.setPressed(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (v.isPressed()) {
                            // Only a release within the button's bounds shoots; pressed is cleared
                            // after the call, so the release runs while pressed is still true.
                            if (x >= 0 && y >= 0 && x <= v.getWidth() && y <= v.getHeight()) {
                                onShootButtonRelease();
                            }
                        }
                        v.setPressed(false);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Dragging off the button cancels focus and clears pressed, so the
                        // following ACTION_UP sees pressed false and does not shoot.
                        if (x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight()) {
                            onShootButtonReleaseOutOfRange();
                            v.setPressed(false);
                        }
                    }
                    return true;
                }
            });

            mSettingsButton = (ImageView) findViewById(R.id.collection_camera_settings);
            mSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onSettingsButtonClicked();
                }
            });

            mGeoTagButton = (ImageView) findViewById(R.id.collection_camera_geotag);
            mGeoTagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onGeoTagButtonClicked();
                }
            });

            mFlashModeButton = (ImageView) findViewById(R.id.collection_camera_flash);
            mFlashModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onFlashModeButtonClicked();
                }
            });

            mBackButton = (TextView) findViewById(R.id.collection_camera_back);
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });

            mGestureDetector = new GestureDetector(this, mOnGestureListener);
            mScaleGestureDetector = new ScaleGestureDetector(this, mOnScaleGestureListener);

            // Converts device tilt into a rotation for saved pictures, and calls setRotation only
            // when the rounded value changes, not on every sensor tick.
            mOrientationEventListener = new OrientationEventListener(this) {

                private int mOldOrientation = -1; // initialize to undefined value

                @Override
                public void onOrientationChanged(final int deviceOrientation) {
                    if (mCameraSettings != null && deviceOrientation != -1) {
                        final int orientation = getPreviewOrientation(deviceOrientation);
                        if (mOldOrientation != orientation) {
                            mOldOrientation = orientation;
                            mCameraSettings.setRotation(orientation);
                        }
                    }
                }

                private int getPreviewOrientation(final int deviceOrientation) {
                    // Rounds to the nearest multiple of 90 and reverses the direction. Examples:
                    // 80 gives (125 / 90) * 90 = 90, then (-90 + 360) % 360 = 270; 350 gives 360,
                    // then 0; 10 gives 0, then 360 % 360 = 0.
                    final int kTemp = (deviceOrientation + 45) / 90 * 90;
                    return (kTemp * -1 + 360) % 360;
                }
            };

        } catch (Exception e) {
            // Any setup failure, including missing camera hardware, is logged and the activity
            // finishes.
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
     * Called when a settings dialog closes, to hide the navigation bar again.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        hideNavigationBar();
    }

    /**
     * ACTION_DOWN on the shoot button: hides the menu and back buttons, then starts autofocus when
     * it is supported; on an exception the buttons are restored so the screen is not left without
     * controls.
     */
    private void onShootButtonTouched() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            setMenuButtonInvisible();
            mCameraSettings.cancelAutoReview();

            if (mCameraSettings.isAutoFocusSupported()) {
                mCameraSettings.autoFocus();
                updateFocusArea(FOCUS_STATE_FOCUSING, null);
            }
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            returnButtonVisibilityToNormal();
        }
    }

    /**
     * The shoot button stays hidden until onPictureTaken restores it, or until a failure here does.
     */
    private void onShootButtonRelease() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            setShootButtonInvisible();

            // Shoots now when autofocus is not supported or has already reported back; while the
            // state is still FOCUSING, mAutoFocusCallback takes the picture once it sees the
            // button released.
            if ((!mCameraSettings.isAutoFocusSupported()) || (mCurrentFocusState != FOCUS_STATE_FOCUSING)) {
                mCameraSettings.takePicture();
            }
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            returnButtonVisibilityToNormal();
            showToast(R.string.str_error_general_tryagainlater);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
        }
    }

    /**
     * Restores the buttons before the null check so the UI recovers even without a camera; a
     * cancelled focus puts the marker back to its idle image.
     */
    private void onShootButtonReleaseOutOfRange() {
        try {
            returnButtonVisibilityToNormal();

            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            if (mCameraSettings.isAutoFocusSupported()) {
                mCameraSettings.cancelFocus();
                updateFocusArea(FOCUS_STATE_NORMAL, null);
            }
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
        }
    }

    /**
     * Opens the picture size dialog with the current size preselected, and applies a new size only
     * if the chosen index differs from the one shown at opening.
     */
    private void onSettingsButtonClicked() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            if (mPictureSizeMenuItems == null) {
                throw new IllegalStateException("mPictureSizeMenuItems == null");
            }

            final Camera.Size currentSize = mCameraSettings.getPictureSize();
            if (currentSize == null) {
                throw new IllegalStateException("currentSize == null");
            }

            // Falls back to index 0 when the current size is not in the list; null entries are
            // logged and skipped.
            int currentIndex = 0;
            for (int i = 0; i < mPictureSizeMenuItems.size(); i++) {
                final Camera.Size size = mPictureSizeMenuItems.get(i);
                if (size == null) {
                    PmoLog.e(TAG, "size == null");
                    continue;
                }
                if (currentSize.width == size.width && currentSize.height == size.height) {
                    currentIndex = i;
                    break;
                }
            }

            final int initialIndex = currentIndex;

            ImageSizeDialog.show(
                    this,
                    mPictureSizeMenuItems,
                    currentIndex,
                    new ImageSizeDialog.OnSelectImageSizeListener() {
                        @Override
                        public void onImageSizeSelected(final int newIndex) {
                            if (initialIndex != newIndex) {
                                onImageSizeChanged(newIndex);
                            }
                        }
                    },
                    this);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Applies the chosen picture size and then runs updateLayout, since the preview aspect ratio
     * used for the surface size may change with it.
     */
    private void onImageSizeChanged(final int newIndex) {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            if (mPictureSizeMenuItems == null) {
                throw new IllegalStateException("mPictureSizeMenuItems == null");
            }
            if ((newIndex < 0) || (mPictureSizeMenuItems.size() <= newIndex)) {
                throw new IllegalStateException("illegal sizeIndex: " + newIndex);
            }

            final Camera.Size size = mPictureSizeMenuItems.get(newIndex);
            // The size is sent as "WIDTHxHEIGHT" text, for example "1920x1080".
            mCameraSettings.set(CameraSettings.KEY_PICTURE_SIZE, size.width + "x" + size.height);

            // change preview size
            updateLayout();
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Shows the geotag dialog for the current setting; an empty value is treated as an error and
     * only a toast is shown, without a camera error report.
     */
    private void onGeoTagButtonClicked() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            final String geoTagValue = mCameraSettings.get("pmo-gps-info");

            if (TextUtils.isEmpty(geoTagValue)) {
                throw new IllegalStateException("geoTagValue == null");
            }

            GeoTagModeDialog.show(
                    this,
                    geoTagValue,
                    new GeoTagModeDialog.OnSelectGeoTagModeListener() {
                        @Override
                        public void onGeoTagModeSelected(String newGeoTagMode) {
                            // Selecting the value that is already set does nothing.
                            if (!geoTagValue.equals(newGeoTagMode)) {
                                onGeoTagSettingChanged(newGeoTagMode);
                            }
                        }
                    },
                    this);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void onGeoTagSettingChanged(final String newGeoTagMode) {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            // Turning geotagging on while the location service is off leaves the setting unchanged
            // and shows the confirmation dialog; the result comes back through mActivityResult and
            // is handled in initCameraSettings when the camera is set up again on return.
            if (newGeoTagMode.equals("pmo-gps-info-saved") && !LocationServiceHelper.isLocationServiceEnabled(this)) {
                LocationServiceHelper.showConfirmationDialog(this, INTENT_REQUEST_ENABLE_LOCATION_SERVICE, this);
            } else {
                mCameraSettings.set("pmo-gps-info", newGeoTagMode);
                updateGeoTagButton();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Sets geotagging to saved only when the location service is now enabled, then refreshes the
     * button either way so it matches the real setting.
     */
    private void turnOnGpsSetting() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            if (LocationServiceHelper.isLocationServiceEnabled(this)) {
                mCameraSettings.set("pmo-gps-info", "pmo-gps-info-saved");
            }
            updateGeoTagButton();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Switches geotagging off and updates the button icon to match.
     */
    private void turnOffGpsSetting() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            mCameraSettings.set("pmo-gps-info", "pmo-gps-info-not-saved");
            updateGeoTagButton();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Shows the flash dialog with the current mode and the camera's supported modes; an unchanged
     * choice is ignored.
     */
    private void onFlashModeButtonClicked() {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            final String flashMode = mCameraSettings.get("flash-mode");

            if (TextUtils.isEmpty(flashMode)) {
                throw new IllegalStateException("currentMode == empty");
            }

            FlashModeDialog.show(
                    this,
                    flashMode,
                    mCameraSettings.getSupportedValues("flash-mode", String.class),
                    new FlashModeDialog.OnSelectFlashModeListener() {
                        @Override
                        public void onFlashModeSelected(String newFlashMode) {
                            if (!flashMode.equals(newFlashMode)) {
                                onFlashModeChanged(newFlashMode);
                            }
                        }
                    },
                    this);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    private void onFlashModeChanged(final String newFlashMode) {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            mCameraSettings.set("flash-mode", newFlashMode);
            updateFlashModeButton();
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * A rotation handled in place by the activity re-runs updateLayout to resize the preview and
     * move the buttons.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            updateLayout();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Reads the collection id from the intent, loads the focus sound once, enables orientation
     * tracking, and reopens the camera when the surface survived the last pause; any failure shows
     * a toast and finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (!CameraSettings.checkCameraHW(this)) {
                throw new IllegalStateException("Camera is not supported");
            }

            final Intent intent = getIntent();
            if (intent != null) {
                mSsCollectionId = intent.getStringExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID");
                // In mode 0 a missing or empty collection id is fatal, since every shot would be
                // uploaded to it.
                if (TextUtils.isEmpty(mSsCollectionId) && (mCameraMode == 0)) {
                    throw new IllegalStateException("INTENT_KEY_SS_COLLECITON_ID == empty");
                }
            }

            // load focus lock sound effect
            if (mSoundPool == null) {
                // One stream on the system audio stream is enough for the single focus-lock sound;
                // the pool is kept until onDestroy.
                mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
                mFocusLockSoundId = mSoundPool.load(this, R.raw.af_success, 0);
            }

            if (mOrientationEventListener != null) {
                mOrientationEventListener.enable();
            }

            // When the surface did not survive a pause, mHolder is null and the camera is opened
            // later by surfaceCreated instead.
            if (mCameraSettings == null && mHolder != null) {
                openCamera(mHolder);
                initCameraSettings();
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_withoutcode);
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SystemUiUtil.hideNavigationBar(mBaseLayout);
    }

    /**
     * Clears the pressed flag and restores the buttons so a shot cut off by the pause does not
     * leave the screen stuck, then releases the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mShootButton != null) {
            mShootButton.setPressed(false);
        }

        returnButtonVisibilityToNormal();

        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }

        updateFocusArea(FOCUS_STATE_NORMAL, null);

        // Nulling the field after terminate is what makes onResume or surfaceCreated open a fresh
        // camera later.
        if (mCameraSettings != null) {
            mCameraSettings.terminate(mCameraMode);
            mCameraSettings = null;
        }
    }

    /**
     * Releases the sound pool created in onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * Every exit, error paths included, uses the long fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha_fade_in_long, R.anim.alpha_fade_out_long);
    }

    /**
     * Creates the camera wrapper only when there is a surface and none exists yet, so calls from
     * both onResume and surfaceCreated do not open it twice.
     */
    private void openCamera(final SurfaceHolder holder) throws Exception {
        if (holder != null && mCameraSettings == null) {
            mCameraSettings = new CameraSettings(this, holder, mCameraMode);
        }
    }

    /**
     * Must run right after openCamera; it registers the callbacks and then reads values from the
     * camera, so it assumes mCameraSettings is not null.
     */
    private void initCameraSettings() {
        mCameraSettings.setPreviewStartCallback(mPreviewStartCallback);
        mCameraSettings.setPictureCallback(mPictureCallback);
        mCameraSettings.setShutterCallback(mShutterCallback);
        mCameraSettings.setAutoFocusCallback(mAutoFocusCallback);

        // The pending activity result is read and cleared at once so it is handled only once; any
        // request code other than the location one throws and the caller finishes the activity.
        final ActivityResultDto result = mActivityResult;
        mActivityResult = null;
        if (result != null) {
            switch (result.mRequestCode) {
                case INTENT_REQUEST_ENABLE_LOCATION_SERVICE:
                    // returned from the location service settings
                    turnOnGpsSetting();
                    break;
                default:
                    throw new IllegalStateException("invalid result.mRequestCode: " + result.mRequestCode);
            }
        }

        // Layout runs before the menu items are loaded, so the preview size and button positions
        // come from the camera's current settings.
        updateLayout();
        updateFocusArea(FOCUS_STATE_NORMAL, null);
        initMenuItems();

        if (mCameraSettings.isFirstLaunch()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.str_note_ss_takephotoandupload)
                    .setPositiveButton(R.string.str_btn_ok, null)
                    .show();
        }

        final ArrayList<String> supportedGeoTagValues =
                mCameraSettings.getSupportedValues("pmo-gps-info", String.class);
        // If geotagging was left on but the location service is now off, the setting is turned off
        // first and the user is then asked to enable the service.
        if (supportedGeoTagValues != null && mCameraSettings.get("pmo-gps-info").equals("pmo-gps-info-saved")) {
            if (!LocationServiceHelper.isLocationServiceEnabled(this)) {
                // geo-tagging is on, but location service is disabled
                turnOffGpsSetting();
                LocationServiceHelper.showConfirmationDialog(this, INTENT_REQUEST_ENABLE_LOCATION_SERVICE, this);
            }
        }
    }

    private void initMenuItems() {
        mPictureSizeMenuItems = mCameraSettings.getSupportedValues(CameraSettings.KEY_PICTURE_SIZE, Camera.Size.class);
    }

    private DisplayMetrics getDisplayMetrics() {
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm;
    }

    private int getDisplayRotation() {
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final int rotation = display.getRotation();
        return rotation;
    }

    /**
     * Takes orientation from the display metrics and size from the base layout, so the layout's
     * sides are swapped when they disagree: in portrait the width is the shorter side, in
     * landscape the longer side. An unmeasured layout gives 0.
     */
    private int getDisplayWidth() {
        final DisplayMetrics dm = getDisplayMetrics();
        final int baseLayoutWidth = mBaseLayout.getWidth();
        final int baseLayoutHeight = mBaseLayout.getHeight();
        int displayWidth;

        if (baseLayoutWidth < baseLayoutHeight) {
            if (DisplayUtil.isPortrait(dm)) {
                displayWidth = baseLayoutWidth;
            } else {
                displayWidth = baseLayoutHeight;
            }
        } else {
            if (DisplayUtil.isPortrait(dm)) {
                displayWidth = baseLayoutHeight;
            } else {
                displayWidth = baseLayoutWidth;
            }
        }

        return displayWidth;
    }

    /**
     * Counterpart of getDisplayWidth: in portrait the height is the longer side of the base
     * layout, in landscape the shorter one.
     */
    private int getDisplayHeight() {
        final DisplayMetrics dm = getDisplayMetrics();
        final int baseLayoutWidth = mBaseLayout.getWidth();
        final int baseLayoutHeight = mBaseLayout.getHeight();
        int displayHeight;

        if (baseLayoutWidth < baseLayoutHeight) {
            if (DisplayUtil.isPortrait(dm)) {
                displayHeight = baseLayoutHeight;
            } else {
                displayHeight = baseLayoutWidth;
            }
        } else {
            if (DisplayUtil.isPortrait(dm)) {
                displayHeight = baseLayoutWidth;
            } else {
                displayHeight = baseLayoutHeight;
            }
        }

        return displayHeight;
    }

    /**
     * Sizes the preview surface to the camera's preview aspect ratio, updates display orientation,
     * places every button as fractions of the screen, and hides the flash and geotag buttons the
     * camera does not support. Exceptions are only logged, so a failure part way keeps the earlier
     * steps.
     */
    private void updateLayout() {
        try {
            final int displayWidth = getDisplayWidth();
            final int displayHeight = getDisplayHeight();

            final Resources res = getResources();

            final Rect texRect = getTextureSize(displayWidth, displayHeight);

            // When no fitting size was found the surface keeps its previous size.
            if (texRect != null) {
                final ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
                layoutParams.width = texRect.right - texRect.left;
                layoutParams.height = texRect.bottom - texRect.top;
                mSurfaceView.requestLayout();
            }

            if (mCameraSettings != null) {
                mCameraSettings.setDisplayOrientation(getDisplayRotation());
            }

            final int iconWidth = res.getDimensionPixelSize(R.dimen.collection_camera_icon_size);
            final int shootButtonWidth = res.getDimensionPixelSize(R.dimen.collection_camera_shoot_button_size);
            final int cancelButtonWidth = res.getDimensionPixelSize(R.dimen.collection_camera_back_button_width);
            final int cancelButtonHeight = res.getDimensionPixelSize(R.dimen.collection_camera_back_button_height);

            // Portrait uses a 10 by 20 grid. Example at 800x1280 with a 48 px icon: intervals 80
            // and 64, settings at (56, 104), geotag at x = 216, flash at x = 376, and the shoot
            // button centred at x = 400 and 256 px above the bottom.
            if (displayHeight > displayWidth) { // portrait layout
                final float interval_x = displayWidth / 10f;
                final float interval_y = displayHeight / 20f;
                final float settings_and_geotag_x = 1.0f * interval_x - iconWidth / 2f;
                final float settings_and_geotag_y = 2.0f * interval_y - iconWidth / 2f;

                mSettingsButton.setX(settings_and_geotag_x);
                mSettingsButton.setY(settings_and_geotag_y);

                mGeoTagButton.setX(2.0f * interval_x + settings_and_geotag_x);
                mGeoTagButton.setY(settings_and_geotag_y);

                mFlashModeButton.setX(4.0f * interval_x + settings_and_geotag_x);
                mFlashModeButton.setY(settings_and_geotag_y);

                mShootButton.setX(5.0f * interval_x - shootButtonWidth / 2f);
                mShootButton.setY(displayHeight - (4.0f * interval_y + shootButtonWidth / 2f));

                mBackButton.setX(2.0f * interval_x - cancelButtonWidth / 2f);
                mBackButton.setY(displayHeight - (4.0f * interval_y + cancelButtonHeight / 2f));
            } else { // landscape layout
                // Landscape puts the three menu buttons in a column at x = 0, two intervals apart
                // upward from the bottom, and the shoot and back buttons near the right edge; the
                // offset named settings_and_geotag_x is used here as a vertical offset.
                final float interval_x = displayWidth / 20f;
                final float interval_y = displayHeight / 10f;
                final float settings_and_geotag_x = 1.0f * interval_y - iconWidth / 2f;

                mSettingsButton.setX(0);
                mSettingsButton.setY(displayHeight - 2.0f * interval_y + settings_and_geotag_x);
                mGeoTagButton.setX(0);
                mGeoTagButton.setY(displayHeight - 4.0f * interval_y + settings_and_geotag_x);
                mFlashModeButton.setX(0);
                mFlashModeButton.setY(displayHeight - 6.0f * interval_y + settings_and_geotag_x);

                mShootButton.setX(displayWidth - (3.0f * interval_x + shootButtonWidth / 2f));
                mShootButton.setY(displayHeight - (5.0f * interval_y + shootButtonWidth / 2f));
                mBackButton.setX(displayWidth - (3.0f * interval_x + cancelButtonWidth / 2f));
                mBackButton.setY(displayHeight - (2.0f * interval_y + cancelButtonHeight / 2f));
            }

            // A null list of flash modes hides the button and records INVISIBLE as its normal
            // visibility; mCameraSettings must be set here or the call throws into the catch
            // below.
            final ArrayList<String> supportedFlashMode =
                    mCameraSettings.getSupportedValues("flash-mode", String.class);
            if (supportedFlashMode == null) {
                mFlashModeButton.setVisibility(View.INVISIBLE);
                mFlashModeVisibilityNormal = View.INVISIBLE;
            } else {
                updateFlashModeButton();
            }

            final ArrayList<String> supportedGeoTagValues =
                    mCameraSettings.getSupportedValues("pmo-gps-info", String.class);
            if (supportedGeoTagValues == null) {
                mGeoTagButton.setVisibility(View.INVISIBLE);
                mGeoTagVisibilityNormal = View.INVISIBLE;
            } else {
                updateGeoTagButton();
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Picks the icon for on, off or auto; any other mode, or a null one, is logged and the button
     * keeps its previous icon.
     */
    private void updateFlashModeButton() {
        try {
            if (mFlashModeButton == null) {
                throw new IllegalStateException("mFlashModeButton == null");
            }
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            final String flashMode = mCameraSettings.get("flash-mode");
            if (flashMode.equals("on")) {
                mFlashModeButton.setBackgroundResource(R.drawable.ss_collection_camera_flashon_btn);
            } else if (flashMode.equals("off")) {
                mFlashModeButton.setBackgroundResource(R.drawable.ss_collection_camera_flashoff_btn);
            } else if (flashMode.equals("auto")) {
                mFlashModeButton.setBackgroundResource(R.drawable.ss_collection_camera_flashauto_btn);
            } else {
                throw new IllegalStateException("unknown flash mode: " + flashMode);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Picks the icon for the saved or not-saved geotag setting; any other value is logged and the
     * icon is left as it was.
     */
    private void updateGeoTagButton() {
        try {
            if (mGeoTagButton == null) {
                throw new IllegalStateException("mGeoTagButton == null");
            }
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }

            final String geoTagSetting = mCameraSettings.get("pmo-gps-info");
            if (geoTagSetting.equals("pmo-gps-info-saved")) {
                mGeoTagButton.setBackgroundResource(R.drawable.ss_collection_camera_locationinformationon_btn);
            } else if (geoTagSetting.equals("pmo-gps-info-not-saved")) {
                mGeoTagButton.setBackgroundResource(R.drawable.ss_collection_camera_locationinformationoff_btn);
            } else {
                throw new IllegalStateException("unknown geotag setting: " + geoTagSetting);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Returns a rect at (0, 0) with the largest preview size of the camera's aspect ratio that
     * fits the screen, or null when nothing fits or the camera is not available. Example with a
     * 1920x1080 preview: at 1280x800 landscape the height is 1280 * 0.5625 = 720, so the result is
     * 1280x720; at 800x1280 portrait the first try needs height 1422, so the height becomes 1280
     * and the width 1280 * 0.5625 = 720.
     */
    private Rect getTextureSize(final int displayWidth, final int displayHeight) {

        Rect texRect = null;

        try {
            final Camera.Size previewSize = mCameraSettings.getPreviewSize();
            if (previewSize == null) {
                throw new IllegalStateException("previewSize == null");
            }

            double texWidth = previewSize.width;
            double texHeight = previewSize.height;
            double texRatio;
            int x, y, width, height;

            // The ratio is always short side over long side, at most 1, whichever way the camera
            // reports its preview.
            if (texWidth > texHeight) {
                texRatio = texHeight / texWidth;
            } else {
                texRatio = texWidth / texHeight;
            }

            x = 0;
            y = 0;

            // matches tablet's width
            width = displayWidth;
            height = (int) (width * (1.0 / texRatio));

            // if display is landscape
            if (displayWidth > displayHeight) {
                width = displayWidth;
                height = (int) (width * texRatio);
            }

            // the texture fits within the screen height
            if (displayHeight >= height) {
                texRect = new Rect(x, y, width, height);
            } else {
                // set height to the size of the screen
                height = displayHeight;
                width = (int) (height * (1.0 / texRatio));

                // if display is portrait
                if (displayHeight > displayWidth) {
                    // In portrait the width is the short side, so it is the height times the
                    // ratio; in landscape it is the height divided by it.
                    width = (int) (height * texRatio);
                }

                // the texture fits within the screen width
                if (displayWidth >= width) {
                    // If even the height-bound size is too wide, texRect stays null.
                    texRect = new Rect(x, y, width, height);
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return texRect;
    }

    /**
     * The surface is ready: the holder is kept for later resumes, and the camera is opened and set
     * up; a failure shows a toast and finishes the activity.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            mHolder = holder;
            openCamera(mHolder);
            initCameraSettings();
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            showToast(R.string.str_error_general_withoutcode);
            finish();
        }
    }

    /**
     * Repositions the marker over the camera's current focus area using the new surface size, with
     * the same percentage mapping as the tap handler. INVALID keeps the focus state unchanged, so
     * only the position moves.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        try {
            if (mCameraSettings == null) {
                throw new IllegalStateException("mCameraSettings == null");
            }
            if (mCameraSettings.isAutoFocusSupported()) {
                final String area = mCameraSettings.get("focus-area-touch");
                if (area == null) {
                    throw new IllegalStateException("area == null");
                }
                final Rect actualRect = Rect.unflattenFromString(area);
                if (actualRect == null) {
                    throw new IllegalStateException("rect == null");
                }
                final int focusAreaSize = getResources().getDimensionPixelSize(R.dimen.camera_focus_point_size);

                final int x = (int) mSurfaceView.getX();
                final int y = (int) mSurfaceView.getY();

                final int actualTouchX = actualRect.left + (actualRect.width() / 2);
                final int actualTouchY = actualRect.top + (actualRect.height() / 2);
                final int actualTapCoordinateXOnDisplay = (width * actualTouchX) / 100 - (focusAreaSize / 2) + x;
                final int actualTapCoordinateYOnDisplay = (height * actualTouchY) / 100 - (focusAreaSize / 2) + y;

                final int left = actualTapCoordinateXOnDisplay;
                final int right = actualTapCoordinateXOnDisplay + focusAreaSize;
                final int top = actualTapCoordinateYOnDisplay;
                final int bottom = actualTapCoordinateYOnDisplay + focusAreaSize;
                final Rect focusArea = new Rect(left, top, right, bottom);

                updateFocusArea(FOCUS_STATE_INVALID, focusArea);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Clearing the holder stops onResume from opening a camera with no surface; the camera itself
     * is released in onPause.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        mHolder = null;
    }

    /**
     * Shows the toast at the bottom, raised by a quarter of the display height (5 of 20
     * intervals), for example 320 px on a 1280 px tall screen.
     */
    private void showUploadingToast(final int stringId) {
        final int displayHeight = getDisplayHeight();
        final float interval_y = displayHeight / 20f;
        final Toast ts = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
        ts.setGravity(Gravity.BOTTOM, 0, (int) (5.0f * interval_y));
        ts.show();
    }

    /**
     * Hides the menu and back buttons while focusing; the shoot button stays visible until
     * release.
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
     * Restores each button to its recorded normal visibility, so flash and geotag stay hidden when
     * the camera does not support them.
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
