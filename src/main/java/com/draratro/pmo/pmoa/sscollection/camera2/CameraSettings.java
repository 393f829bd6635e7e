/*
 * Wraps one android.hardware.Camera for taking still pictures. The package-private constructors
 * first check that the device has a camera. They then pick a front or back camera for a camera
 * mode, open it with parameters restored from CameraStore, bind a preview surface or texture, and
 * start the preview. Callers change settings through the string keys of set, get and
 * getSupportedValues, which check each value against what the device reports before writing
 * Camera.Parameters. takePicture, the wrapped autofocus and picture callbacks, a one-second
 * Handler timer and cancelAutoReview move a state field from preview to capture, then review, then
 * back to preview.
 */
package com.draratro.pmo.pmoa.sscollection.camera2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.util.DeviceUtil;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the LocationListener in requestLocationUpdate, so provider status and enable
 * events can restart location updates while a camera is open.
 */
public class CameraSettings implements LocationListener {

    private static final String TAG = "CameraSettings";

    /**
     * Keys accepted by set and get. Zoom, picture-size, preview-size, flash-mode and focus-mode
     * match Camera.Parameters keys, so get can read some of them directly with params.get; the
     * touch-area, GPS and lock keys are handled by dedicated helpers.
     */
    public static final String KEY_ZOOM = "zoom";
    public static final String KEY_PICTURE_SIZE = "picture-size";
    /**
     * The value type is Camera.Size
     */
    private static final String KEY_PREVIEW_SIZE = "preview-size";
    public static final String KEY_FLASH_MODE = "flash-mode";
    /**
     * When the value is set, the left and top of the rect give the center of the touched area
     * in view coordinates (origin upper left, maximum 100).<br>
     * When the value is got, it's the current focus area converted to view coordinates.<br>
     * The format is Rect class's flattenToString method.<br>
     */
    public static final String KEY_FOCUS_AREA_TOUCH = "focus-area-touch";
    public static final String KEY_FOCUS_MODE = "focus-mode";
    /**
     * Not a camera key: its value lives in mCurrentGpsInfo, is written into the parameters under
     * this key when the camera closes, and is read back from the restored parameters when it
     * opens.
     */
    public static final String KEY_GPS_INFO = "pmo-gps-info";
    /**
     * The value is "true" or "false".
     */
    public static final String KEY_AEL = "auto-exposure-lock";
    public static final String KEY_AWB_LOCK = "auto-whitebalance-lock";

    /**
     * Values for set. The two zoom values step the zoom by one; the flash and focus values are
     * passed to Camera.Parameters unchanged; the lock values go through Boolean.parseBoolean.
     */
    public static final String VALUE_ZOOM_INCREMENT = "zoom-increment";
    public static final String VALUE_ZOOM_DECREMENT = "zoom-decrement";
    public static final String VALUE_FLASH_MODE_AUTO = "auto";
    public static final String VALUE_FLASH_MODE_OFF = "off";
    public static final String VALUE_FLASH_MODE_ON = "on";
    public static final String VALUE_FOCUS_MODE_AUTO = "auto";
    public static final String VALUE_FOCUS_MODE_CONTINOUS_PICTURE = "continuous-picture";
    public static final String VALUE_GPS_INFO_ON = "pmo-gps-info-saved";
    public static final String VALUE_GPS_INFO_OFF = "pmo-gps-info-not-saved";
    public static final String VALUE_AEL_ON = "true";
    public static final String VALUE_AEL_OFF = "false";
    public static final String VALUE_AWB_LOCK_ON = "true";
    public static final String VALUE_AWB_LOCK_OFF = "false";
    /**
     * Keys of mCameraIds and the only values that mCurrentSelectedCamera takes.
     */
    private static final String VALUE_FRONT_CAMERA = "pmo-used-camera-front";
    private static final String VALUE_BACK_CAMERA = "pmo-used-camera-back";

    /**
     * Value that AppSettingStore.getSsCameraId returns when no camera id has been stored yet; init
     * treats it as a first launch and getCameraId stores the id without resetting parameters.
     */
    private static final int INVALID_CAMERA_ID = -1;
    /**
     * Passed as the first argument of every sendCameraError call in this class.
     */
    private static final int CAMERA_ID = 2;

    /**
     * Weight given to the single touch focus area; Camera.Area weights range from 1 to 1000, so
     * the area gets the maximum weight.
     */
    private static final int MAX_WEIGHT = 1000;

    /**
     * Camera.Area coordinates span -1000 to 1000 across the sensor field of view, a width of 2000
     * used by both coordinate converters.
     */
    private static final int AREA_COORDINATE_MAX = 1000;
    private static final int AREA_COORDINATE_MIN = -1000;

    /**
     * Zero minimum time and distance ask each provider for every update it can deliver.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 0;
    private static final int LOCATION_UPDATE_MIN_DISTANCE = 0;

    /**
     * Delay in milliseconds between a taken picture and the automatic return to preview through
     * mAutoReviewRunable.
     */
    private static final int AUTOREVIEW_DURATION = 1000 * 1;
    /**
     * Side of the square touch focus area in camera units, so 300 of the 2000-unit span, or 15% of
     * the field of view; getTouchFocusArea only reports areas no larger than this.
     */
    private static final int FOCUS_AREA_TOUCH_SIZE = 300;

    /**
     * Still-capture states. takePicture moves PREVIEW to CAPTURING, the wrapped picture callback
     * moves to AUTOREVIEW, and cancelAutoReview returns to PREVIEW through startPreview;
     * stopPreview sets NON_PREVIEW.
     */
    private static final int STL_STATE_PREVIEW = 1;
    private static final int STL_STATE_CAPTURING = 2;
    private static final int STL_STATE_AUTOREVIEW = 3;
    private static final int STL_STATE_NON_PREVIEW = 4;           // -state change by startPreview / stopPreview

    /**
     * Called by cancelAutoReview each time the preview is restarted after a review, so the caller
     * can refresh its UI.
     */
    public static interface PreviewStartCallback {
        public void onPeviewStart();
    }

    /**
     * Static, so every instance shares these flags; each constructor refreshes them in init from
     * the current Context's feature list.
     */
    private static boolean mHasFocusHW = false;
    private static boolean mHasLocationHW = false;
    /**
     * True when no camera id was stored before this instance's init ran; read through
     * isFirstLaunch.
     */
    private static boolean mFirstLaunch = false;

    /**
     * Null before initCamera succeeds and after terminateCamera; most public methods return early
     * or throw when it is null.
     */
    private Camera mCamera = null;
    /**
     * These hold wrappers built by the setters, not the caller's objects, so state changes happen
     * before the caller's callback runs.
     */
    private Camera.PictureCallback mPictureCallback = null;
    private Camera.ShutterCallback mShutterCallback = null;
    private Camera.AutoFocusCallback mAutoFocusCallback = null;
    private PreviewStartCallback mPreviewStartCallback = null;
    private LocationManager mLocationManager = null;
    /**
     * Created on the constructing thread, so new Handler() needs that thread to have a Looper;
     * terminateCamera clears it after cancelling any pending review.
     */
    private Handler mAutoReviewHandler = null;
    /**
     * One of the two VALUE_GPS_INFO values or null; null or the off value means takePicture writes
     * no coordinates.
     */
    private String mCurrentGpsInfo = null;
    /**
     * Key into mCameraIds for the open camera; the rotation and coordinate methods use it to look
     * up the sensor's CameraInfo.
     */
    private String mCurrentSelectedCamera = null;
    /**
     * Display rotation in degrees (0, 90, 180 or 270) from the last setDisplayOrientation, used
     * when converting focus areas between view and camera space.
     */
    private int mCurrentDisplayOrientation = 0;
    private int mCurrentStillRecState = STL_STATE_PREVIEW;
    /**
     * Maps the front and back keys to the first camera index found for each facing; filled in
     * getCameraId.
     */
    private HashMap<String, Integer> mCameraIds = null;

    /**
     * True when either a back or a front camera feature is declared; both constructors throw
     * IllegalStateException when this is false.
     */
    public static boolean checkCameraHW(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
            || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
    public static boolean checkFocusHW(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }
    /**
     * The result becomes mHasLocationHW, which decides whether the GPS-info key has supported
     * values at all.
     */
    public static boolean checkLocationHW(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)
            || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Integer division truncates, so 1920x1080 (2,073,600 pixels) gives 2 and 4000x3000 gives 12.
     */
    public static int getSizeAsMPixels(int w, int h) {
        return (w * h) / 1000000;
    }
    public static int getSizeAsPixels(int w, int h) {
        return (w * h);
    }

    /**
     * Returns null if the parameters is invalid.
     */
    public static Camera.Size getMaxPreviewSize(List<Camera.Size> previewSizes, Camera.Size pictureSize) {
        // Chooses, among preview sizes with exactly the picture's reduced aspect ratio, the one
        // with the greatest width. It returns null when no preview size matches or either size
        // reduces to nothing.
        if ((previewSizes == null) || (pictureSize == null)) {
            return null;
        }
        Camera.Size maxPreviewSize = null;
        int currentPixels = 0;
        Rect pictureSizeAspect = getAspect(pictureSize.width, pictureSize.height);
        if (pictureSizeAspect == null) {
            return null;
        }
        final int listSize = previewSizes.size();
        for (int i = 0; i < listSize; i++) {
            Camera.Size checkingSize = previewSizes.get(i);
            Rect checkingSizeAspect = getAspect(checkingSize.width, checkingSize.height);
            if (checkingSizeAspect == null) {
                continue;
            }
            // Compares the reduced ratios from getAspect, so 4000x3000 and 640x480 both reduce to
            // 4:3 and match, while 1280x720 (16:9) is skipped.
            if (checkingSizeAspect.equals(pictureSizeAspect)) {
                // Strict comparison keeps the first size of a given width. Example for 4:3
                // candidates 640x480 and 1440x1080: widths 640 then 1440 win in turn, so 1440x1080
                // is returned.
                if (currentPixels < checkingSize.width) {
                    currentPixels = checkingSize.width;
                    maxPreviewSize = checkingSize;
                }
            }
        }
        return maxPreviewSize;
    }

    /**
     * Reduces a size to its ratio stored as right and bottom of a Rect, so 1920x1080 with gcd 120
     * gives Rect(0, 0, 16, 9). A zero gcd, as for 0x0, returns null.
     */
    public static Rect getAspect(int w, int h) {
        Rect aspect = null;
        int gcd = getGcd(w, h);
        if (0 < gcd) {
            aspect = new Rect(0, 0, w / gcd, h / gcd);
        }
        return aspect;
    }

    /**
     * Euclid's algorithm after putting the larger value first. Example 1080 and 1920: swapped to
     * 1920, 1080, then remainders 840, 240, 120, 0, giving 120.
     */
    private static int getGcd(int a, int b) {
        int tmp;
        if (a < b) {
            tmp = a;
            a = b;
            b = tmp;
        }
        while (0 != b) {
            tmp = a % b;
            a = b;
            b = tmp;
        }
        return a;
    }


    // start class method ================================================

    // start public method ---------------------------------------------------

    CameraSettings(Context context, SurfaceTexture surface, int cameraMode) throws IOException, IllegalStateException {
        // Order matters: init sets the hardware flags, first-launch flag and location manager
        // before getCameraId rewrites the stored id, initCamera needs that id, and the preview can
        // only be bound once mCamera is open.
        if (!checkCameraHW(context)) {
            throw new IllegalStateException("Camera is not supported.");
        }
        
        init(context, cameraMode);
        initCamera(getCameraId(cameraMode), cameraMode);
        initPreviewTexture(surface);
        if (mAutoReviewHandler == null) {
            mAutoReviewHandler = new Handler();
        }
    }

    /**
     * Same sequence as the texture constructor, but binds a SurfaceHolder for the preview.
     */
    CameraSettings(Context context, SurfaceHolder holder, int cameraMode) throws IOException, IllegalStateException {
        if (!checkCameraHW(context)) {
            throw new IllegalStateException("Camera is not supported.");
        }

        init(context, cameraMode);
        initCamera(getCameraId(cameraMode), cameraMode);
        initPreviewSurface(holder);
        if (mAutoReviewHandler == null) {
            mAutoReviewHandler = new Handler();
        }
    }

    /**
     * Gets whether this is the first launch or not.
     */
    public boolean isFirstLaunch() {
        return mFirstLaunch;
    }

    /**
     * Saves parameters and releases the camera through terminateCamera, then drops the caller's
     * callbacks and the location manager so later calls see no camera or listener.
     */
    public void terminate(int cameraMode) {
        terminateCamera(cameraMode);

        mShutterCallback = null;
        mPreviewStartCallback = null;
        mPictureCallback = null;
        mLocationManager = null;
    }

    public void setPreviewStartCallback(PreviewStartCallback preview) {
        mPreviewStartCallback = preview;
    }

    /**
     * The wrapper drops a focus result that arrives while a picture is being captured. During the
     * review it first ends the review and restarts preview, and only then passes the result on.
     */
    public void setAutoFocusCallback(Camera.AutoFocusCallback autofocus) {
        
        final Camera.AutoFocusCallback af = autofocus;
        mAutoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (mCurrentStillRecState == STL_STATE_CAPTURING) {
                    return;
                }
                if (mCurrentStillRecState == STL_STATE_AUTOREVIEW) {
                    cancelAutoReview();
                }
                af.onAutoFocus(success, camera);
            }
        };
    }

    public void setPictureCallback(Camera.PictureCallback jpeg) {
        final Camera.PictureCallback jp = jpeg;
        mPictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera camera) {
                // Schedules the return to preview one second later and sets the review state
                // before the caller sees the JPEG data, so autofocus results and takePicture calls
                // made from the caller's callback see AUTOREVIEW.
                mAutoReviewHandler.postDelayed(mAutoReviewRunable, AUTOREVIEW_DURATION);
                mCurrentStillRecState = STL_STATE_AUTOREVIEW;
                jp.onPictureTaken(jpeg, camera);
            }
        };
    }

    /**
     * Passes the shutter event straight to the caller's callback; no state changes here.
     */
    public void setShutterCallback(Camera.ShutterCallback shutter) {
        final Camera.ShutterCallback sh = shutter;
        mShutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                sh.onShutter();
            }
        };
    }

    /**
     * Captures only from PREVIEW, so calls during capture or review are ignored. GPS parameters
     * are written first, and a failure there is logged without stopping the capture.
     */
    public void takePicture() {
        try {
            if (mCamera == null) {return;}
            if (mCurrentStillRecState != STL_STATE_PREVIEW) {return;}

            Camera.Parameters params = mCamera.getParameters();

            // set location
            params.removeGpsData();
            // Existing GPS data is cleared and the timestamp set to now in seconds, so a picture
            // without a location still gets a timestamp; a location fix later replaces it with the
            // fix time.
            params.setGpsTimestamp(System.currentTimeMillis() / 1000);
            Location loc = null;
            // Coordinates are looked up only when the setting is the on value; null or the off
            // value leaves loc null.
            if (mCurrentGpsInfo != null) {
                if (mCurrentGpsInfo.equals(CameraSettings.VALUE_GPS_INFO_ON)) {
                    loc = getCurrentLocation();
                } else {
                    loc = null;
                }
            }
            if (loc != null) {

                double lat = loc.getLatitude();
                double lon = loc.getLongitude();
                // A fix at exactly 0.0, 0.0 is treated as no position and no coordinates are
                // written.
                boolean hasLatLon = (lat != 0.0d) || (lon != 0.0d);
                if (hasLatLon) {
                    params.setGpsLatitude(lat);
                    params.setGpsLongitude(lon);

                    String procMethod = loc.getProvider();
                    Locale loc_ = Locale.getDefault();
                    if (procMethod != null) {
                        // The provider name is upper-cased in the default locale, so "gps" is
                        // written as "GPS".
                        params.setGpsProcessingMethod(procMethod.toUpperCase(loc_));
                    }

                    if (loc.hasAltitude()) {
                        params.setGpsAltitude(loc.getAltitude());
                    } else {
                        params.setGpsAltitude(0.0d);
                    }

                    if (loc.getTime() != 0) {
                        // Location.getTime() is UTC in milliseconds.
                        // setGpsTimestamp() takes UTC in seconds.
                        long utcTimeSeconds = loc.getTime() / 1000;
                        params.setGpsTimestamp(utcTimeSeconds);
                    }
                }
            }
            // Writes the GPS changes into the camera before the capture reads them.
            mCamera.setParameters(params);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        try {
            // State is set to CAPTURING only after takePicture returns without throwing; a failed
            // capture stays in PREVIEW and is logged and reported.
            mCamera.takePicture(mShutterCallback, null, mPictureCallback);
            mCurrentStillRecState = STL_STATE_CAPTURING;
            // Focus is cancelled here, returning to continuous-picture mode, except where
            // DeviceUtil's device check is true.
            if (!DeviceUtil.isSamsungDevice()) {
                cancelFocus();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        }
    }

    /**
     * A real autofocus runs only with a camera, autofocus support and PREVIEW state; the mode is
     * switched to auto first. Otherwise the callback is told at once that focus failed.
     */
    public void autoFocus() {
        try {
            if ((mCamera != null) && isAutoFocusSupported() && (mCurrentStillRecState == STL_STATE_PREVIEW)) {
                set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_AUTO);
                mCamera.autoFocus(mAutoFocusCallback);
            } else {
                // Without a callback the call does nothing; with one, the failure is reported
                // before focus is reset to continuous-picture.
                if (mAutoFocusCallback != null) {
                    mAutoFocusCallback.onAutoFocus(false, mCamera);
                    cancelFocus();
                }
            }
        } catch (Exception e) {
            // On an exception the focus is reset before the failure is reported, and the error is
            // sent to sendCameraError; an Error is reported and rethrown.
            PmoLog.e(TAG, e);
            cancelFocus();
            if (mAutoFocusCallback != null) {
                mAutoFocusCallback.onAutoFocus(false, mCamera);
            }
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        }
    }

    /**
     * Stops any running autofocus and returns to continuous-picture mode. It does nothing without
     * a camera or autofocus support, and a failure to switch mode is only logged.
     */
    public void cancelFocus() {
        if ((mCamera == null) || !isAutoFocusSupported()) {
            return;
        }
        mCamera.cancelAutoFocus();
        try {
            set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_CONTINOUS_PICTURE);
        } catch (Exception e) {
            PmoLog.e(TAG, "Auto Focus is not supported.", e);
        }
    }

    /**
     * Ends a review early or on the timer: removes the pending runnable, unlocks exposure and
     * white balance where supported, restarts preview and notifies the preview-start callback.
     * Outside AUTOREVIEW it does nothing.
     */
    public void cancelAutoReview() {
        if ((mCamera == null) || (mAutoReviewHandler == null) || (mCurrentStillRecState != STL_STATE_AUTOREVIEW)) {return;}
        mAutoReviewHandler.removeCallbacks(mAutoReviewRunable);
        // getSupportedValues returns null for an unsupported lock, so the unlock is attempted only
        // where set would accept the off value.
        if (getSupportedValues(CameraSettings.KEY_AEL, String.class) != null) {
            set(CameraSettings.KEY_AEL, CameraSettings.VALUE_AEL_OFF);
        }
        if (getSupportedValues(CameraSettings.KEY_AWB_LOCK, String.class) != null) {
            set(CameraSettings.KEY_AWB_LOCK, CameraSettings.VALUE_AWB_LOCK_OFF);
        }
        // startPreview returns the state to PREVIEW, which the callback may rely on to call
        // takePicture again.
        startPreview();
        mPreviewStartCallback.onPeviewStart();
    }

    /**
     * Sets the JPEG rotation from the sensor orientation and the device orientation in degrees;
     * values that are not multiples of 90 are ignored.
     */
    public void setRotation(int orientation) {
        if (mCamera == null) {return;}

        if ( (orientation % 90) == 0) {
            Camera.Parameters params = mCamera.getParameters();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);
            int rotation = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras add the angle and back cameras subtract it. Example: a front
                // sensor at 270 with orientation 90 gives (270 + 90 + 360) % 360 = 0; a back
                // sensor at 90 with orientation 90 also gives 0.
                rotation = (info.orientation + orientation + 360) % 360;
            } else { // back-facing
                rotation = (info.orientation - orientation + 360) % 360;
            }
            params.setRotation(rotation);
            mCamera.setParameters(params);
        }
    }

    /**
     * Routes a key to its helper, which edits one fresh copy of the parameters, and then writes
     * that copy back once. Any Exception or Error, including invalid input, is logged and rethrown
     * as IllegalStateException.
     */
    public void set(String key, String value) throws IllegalStateException {
        try {
            if (mCamera == null) {throw new IllegalStateException("mCamera == null");}
            if (TextUtils.isEmpty(key)) {throw new IllegalStateException("key == empty");}
            if (TextUtils.isEmpty(value)) {throw new IllegalStateException("value == empty");}

            Camera.Parameters params = mCamera.getParameters();
            if (key.equals(KEY_ZOOM)) {
                setZoom(params, value);
            } else if (key.equals(KEY_FOCUS_AREA_TOUCH)) {
                setTouchFocusArea(params, value);
            } else if (key.equals(KEY_GPS_INFO)) {
                setGpsInfo(value);
            } else if (key.equals(KEY_FLASH_MODE)) {
                setFlashMode(params, value);
            } else if (key.equals(KEY_AEL)) {
                setAel(params, value);
            } else if (key.equals(KEY_AWB_LOCK)) {
                setAwbLock(params, value);
            } else if (key.equals(KEY_PICTURE_SIZE)) {
                setPictureSize(params, value);
            } else if (key.equals(KEY_FOCUS_MODE)) {
                setFocusMode(params, value);
            } else {
                throw new IllegalStateException("The key is not supported in this function.");
            }

            // Runs for every key, including the GPS key whose helper changes only the field;
            // setPictureSize may already have written its own copy before this write.
            mCamera.setParameters(params);
        } catch (Exception e) {
            PmoLog.e(TAG, "key: " + key + " value: " + value, e);
            throw new IllegalStateException(e);
        } catch (Error e) {
            PmoLog.e(TAG, "key: " + key + " value: " + value, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for a closed camera, an unknown key (including the focus-mode key) or any
     * failure, since exceptions are logged here rather than thrown.
     */
    public String get(String key) {
        if (mCamera == null) {return null;}

        String val = null;
        try {
            Camera.Parameters params = mCamera.getParameters();
            if (params == null) {
                return null;
            }

            if (key.equals(KEY_GPS_INFO)) {
                val = getGpsInfo();
            } else if (key.equals(KEY_FOCUS_AREA_TOUCH)) {
                val = getTouchFocusArea(params);
            } else if (key.equals(KEY_FLASH_MODE)) {
                val = getFlashMode(params);
            } else if (key.equals(KEY_AEL) || key.equals(KEY_AWB_LOCK) || key.equals(KEY_PICTURE_SIZE) || key.equals(KEY_ZOOM) ) {
                val = params.get(key);
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return val;
    }

    /**
     * Sets the camera rotation angle in the displayed image on a view.
     *
     * @param displayRotation the surface's rotation
     */
    public void setDisplayOrientation(int displayRotation) {

        if (mCamera == null) {return;}

        // Unknown rotation constants become 0 degrees in getDegrees. The stored degrees are also
        // what the focus-area converters use.
        final int degrees = getDegrees(displayRotation);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);

        int rotation = 0;
        mCurrentDisplayOrientation = degrees;
        // diff between camera's orientation and the display's rotation. A front camera's preview
        // is mirrored, so its angle is counted the other way round.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front preview is mirrored, so the sum is negated. Example: a sensor at 270 with
            // display 0 gives (360 - 270) % 360 = 90; at display 90 it gives (360 - 0) % 360 = 0.
            rotation = (360 - (info.orientation + degrees) % 360) % 360;
        } else { // back-facing
            // Example: a back sensor at 90 with display rotation 90 gives (90 - 90 + 360) % 360 =
            // 0, and with display 0 it gives 90.
            rotation = (info.orientation - degrees + 360) % 360;
        }

        mCamera.setDisplayOrientation(rotation);
    }

    /**
     * Returns null if the camera is not open.
     */
    public Camera.Size getPreviewSize() {
        Camera.Size size = null;
        if (mCamera == null) {
            size = null;
            return size;
        }
        // Reads a fresh parameter copy each call, so the result reflects changes made by
        // setPictureSize.
        Camera.Parameters params = mCamera.getParameters();
        size = params.getPreviewSize();
        return size;
    }

    /**
     * Returns null if the camera is not open.
     */
    public Camera.Size getPictureSize() {
        Camera.Size size = null;
        if (mCamera == null) {
            size = null;
            return size;
        }
        Camera.Parameters params = mCamera.getParameters();
        size = params.getPictureSize();
        return size;
    }

    /**
     * If the value is not supported, return value is null.
     */
    public <T> ArrayList<T> getSupportedValues(String key, Class<T> clazz) {
        // Instance form of the static lookup using the open camera's current parameters; null both
        // when the camera is closed and when the key has no supported values.
        ArrayList<T> lt = null;

        if (mCamera == null) {
            return lt;
        }

        Camera.Parameters params = mCamera.getParameters();
        lt = getSupportedValues(params, key, clazz);
        return lt;
        
    }

    /**
     * Delegates to Camera.Parameters.isZoomSupported; false when no camera is open.
     */
    public boolean isZoomSupported() {
        if (mCamera == null) {return false;}

        boolean supported = false;
        Camera.Parameters params = mCamera.getParameters();

        // zoom
        supported = params.isZoomSupported();

        return supported;
    }

    public boolean isAutoFocusSupported() {
        if (mCamera == null) {return false;}

        boolean supported = false;
        Camera.Parameters params = mCamera.getParameters();
        if (params == null) {return supported;}

        // auto focus
        final List<String> supportedFocusModes = params.getSupportedFocusModes();
        // Needs one of the macro, auto or continuous-picture focus modes, at least one focus area,
        // and the autofocus hardware flag from init; touch focus, focus mode and autoFocus all
        // depend on this.
        supported = (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)
            || supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
            || supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            && (0 < params.getMaxNumFocusAreas())
            && (mHasFocusHW);

        return supported;
    }


    // start public override method ---------------------------------------------------
    @Override
    public void onLocationChanged(Location location) {
    }
    /**
     * A status change to AVAILABLE re-registers for updates on every enabled provider, not only
     * the one that changed. onLocationChanged above ignores each fix; positions are read later
     * through getLastKnownLocation.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.AVAILABLE) {
            requestLocationUpdate();
        }
    }
    /**
     * Enabling the network or GPS provider re-registers updates; other provider names are ignored.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            requestLocationUpdate();
        } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
            requestLocationUpdate();
        }
    }
    /**
     * Disabling a provider needs no action here; getCurrentLocation simply falls back to the other
     * provider's last fix.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    // start private method ---------------------------------------------------

    /**
     * Selects the camera for the camera mode and returns its id.<br>
     * The stored camera parameters are reset when the id differs from the stored one.<br>
     * 
     * @return the integer of camera id
     * @throws IllegalStateException
     */
    private int getCameraId(int cameraMode) throws IllegalStateException {
        // Throws IllegalStateException when the device reports no cameras. Otherwise at least one
        // facing is recorded below, so the selected key always has an id.
        final int number = Camera.getNumberOfCameras();
        if (number == 0) {
            throw new IllegalStateException("Camera is not supported.");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();

        // camera infos
        if (mCameraIds == null) {
            mCameraIds = new HashMap<String, Integer>(2);
        }

        // Only the first camera of each facing is kept, because existing keys are never
        // overwritten, including ones stored by an earlier call on this instance.
        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (!mCameraIds.containsKey(VALUE_FRONT_CAMERA)) {
                    mCameraIds.put(VALUE_FRONT_CAMERA, i);
                }
            } else {
                if (!mCameraIds.containsKey(VALUE_BACK_CAMERA)) {
                    mCameraIds.put(VALUE_BACK_CAMERA, i);
                }
            }
        }

        // current selected camera
        if (cameraMode == 0) {
            // Modes 0 and 1 prefer the back camera; any other mode prefers the front one. Each
            // falls back to the other facing when its preferred one is missing.
            mCurrentSelectedCamera = ((mCameraIds.get(VALUE_BACK_CAMERA) != null) ? VALUE_BACK_CAMERA : VALUE_FRONT_CAMERA);
        } else if (cameraMode == 1) {
            mCurrentSelectedCamera = ((mCameraIds.get(VALUE_BACK_CAMERA) != null) ? VALUE_BACK_CAMERA : VALUE_FRONT_CAMERA);
        } else {
            mCurrentSelectedCamera = ((mCameraIds.get(VALUE_FRONT_CAMERA) != null) ? VALUE_FRONT_CAMERA : VALUE_BACK_CAMERA);
        }

        // camera id
        AppSettingStore appSettings;
        // Mode 0 reads and writes the normal settings store and every other mode the debug store,
        // matching the choice made in init.
        if (cameraMode == 0) {
            appSettings = AppSettingStore.getInstance();
        } else {
            appSettings = AppSettingStore.getInstanceForDebug();
        }

        int prevCameraId = appSettings.getSsCameraId();
        int cameraId = mCameraIds.get(mCurrentSelectedCamera);
        // On the first run the id is just stored. When the selected camera differs from the stored
        // one, the stored parameters for this mode are reset before the new id is saved, so
        // another sensor's settings are not restored.
        if (prevCameraId == INVALID_CAMERA_ID) {
            appSettings.setSsCameraId(cameraId);
        } else if (cameraId != prevCameraId) {
            CameraStore.resetCameraParameters(cameraMode);
            appSettings.setSsCameraId(cameraId);
        }
        return cameraId;
    }

    /**
     * Starts the preview and marks PREVIEW, then sets focus to auto, then continuous-picture, then
     * cancels focus. Without autofocus support set throws, which is only logged and leaves the
     * preview running.
     */
    private void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview(); // -state change by startPreview / stopPreview
            mCurrentStillRecState = STL_STATE_PREVIEW;
            try {
                set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_AUTO);
                set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_CONTINOUS_PICTURE);
                cancelFocus();
            } catch (Exception e) {
                PmoLog.e(TAG, "Auto Focus is not supported in this camera.", e);
            }
        }
    }

    /**
     * Focus is cancelled while the preview is still running, before stopping it.
     */
    private void stopPreview() {
        if (mCamera != null) {
            cancelFocus();
            mCamera.stopPreview(); // -state change by startPreview / stopPreview
            mCurrentStillRecState = STL_STATE_NON_PREVIEW;
        }
    }

    /**
     * Steps the zoom index by one within 0 and getMaxZoom. A step past either end leaves the zoom
     * unchanged without an error, but any other value throws.
     */
    private void setZoom(Camera.Parameters params, String value) throws Exception {
        if ((value == null) || (params == null)) {
            throw new IllegalStateException("value is empty or params == null");
        }

        if (!isZoomSupported()) {
            throw new IllegalStateException("zoom is not supported.");
        }

        int currentZoom = params.getZoom();
        if (value.equals(CameraSettings.VALUE_ZOOM_INCREMENT)) {
            if (currentZoom < params.getMaxZoom()) {
                currentZoom++;
                params.setZoom(currentZoom);
            }
        } else if (value.equals(CameraSettings.VALUE_ZOOM_DECREMENT)) {
            if (0 < currentZoom) {
                currentZoom--;
                params.setZoom(currentZoom);
            }
        } else {
            throw new IllegalStateException("The value is not supported.");
        }
    }

    /**
     * Turns a touched point in view coordinates into one 300-unit square focus area with maximum
     * weight, kept inside the -1000 to 1000 range. It needs autofocus support and a parseable Rect
     * string.
     */
    private void setTouchFocusArea(Camera.Parameters params, String value) throws Exception {
        final Rect touchRect = Rect.unflattenFromString(value);
        if ((touchRect == null) || (params == null)) {
            throw new IllegalStateException("value is invalid or params == null");
        }

        if (!isAutoFocusSupported()) {
            throw new IllegalStateException("touch focus area is not supported.");
        }

        // Only left and top of the converted rect are used as the area's center. Example: a touch
        // at 25, 50 with a sensor at 90 and display 0 maps to center 0, 500, giving the area -150,
        // 350, 150, 650.
        final Rect focusArea = convertToCameraCoordinate(touchRect);
        final int defaultHalfPointSize = (FOCUS_AREA_TOUCH_SIZE / 2);
        int newLeft = focusArea.left - defaultHalfPointSize;
        int newRight = focusArea.left + defaultHalfPointSize;
        int newTop = focusArea.top - defaultHalfPointSize;
        int newBottom = focusArea.top + defaultHalfPointSize;    
        // Edges that pass a limit shift the square back inside rather than shrinking it. Example:
        // center x 950 gives 800 to 1100; right exceeds 1000 by 100, so the span becomes 700 to
        // 1000, still 300 wide.
        if (newLeft < AREA_COORDINATE_MIN) {
            newRight = newRight + (AREA_COORDINATE_MIN - newLeft);
            newLeft = AREA_COORDINATE_MIN;
        }
        if (newTop < AREA_COORDINATE_MIN) {
            newBottom = newBottom + (AREA_COORDINATE_MIN - newTop);
            newTop = AREA_COORDINATE_MIN;
        }
        if (AREA_COORDINATE_MAX < newRight) {
            newLeft = newLeft - (newRight - AREA_COORDINATE_MAX);
            newRight = AREA_COORDINATE_MAX;
        }
        if (AREA_COORDINATE_MAX < newBottom) {
            newTop = newTop - (newBottom - AREA_COORDINATE_MAX);
            newBottom = AREA_COORDINATE_MAX;
        }
        focusArea.set(newLeft, newTop, newRight, newBottom);
        List<Camera.Area> areaList = new ArrayList<Camera.Area>();
        areaList.add(new Camera.Area(focusArea, MAX_WEIGHT));
        params.setFocusAreas(areaList);
    }

    /**
     * Reports the focus area back in view coordinates only when there is exactly one area no
     * larger than the touch square. Other areas give null, and missing autofocus support throws.
     */
    private String getTouchFocusArea(Camera.Parameters params) throws Exception {
        if (params == null) {
            throw new IllegalStateException("params == null");
        }

        if (!isAutoFocusSupported()) {
            throw new IllegalStateException("touch focus area is not supported.");
        }

        String touchPoint = null;
        List<Camera.Area> currentAreas = params.getFocusAreas();
        if (currentAreas != null) {
            // There is only a center position area.
            if (currentAreas.size() == 1) {
                final Camera.Area area = currentAreas.get(0);
                final Rect focusArea = area.rect;
                // The size check separates an area set by setTouchFocusArea from larger areas,
                // which are not reported.
                if ((focusArea.width() <= FOCUS_AREA_TOUCH_SIZE) && (focusArea.height() <= FOCUS_AREA_TOUCH_SIZE)) {
                    final Rect touchRect = convertToScreenCoordinate(focusArea);
                    touchPoint = touchRect.flattenToString();
                }
            }
        }
        return touchPoint;
    }

    /**
     * Accepts only the on or off value, and only when location hardware exists. The choice is kept
     * in mCurrentGpsInfo, and the parameters edited by set are not changed.
     */
    private void setGpsInfo(String value) throws Exception {
        if (value == null) {
            throw new IllegalStateException("value is empty");
        }
        
        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_GPS_INFO, String.class);
        if (list == null) {
            throw new IllegalStateException("gps info is not supported.");
        }
        
        if (!list.contains(value)) {
            throw new IllegalStateException("This value of gps info is not supported.");
        }

        mCurrentGpsInfo = value;
    }

    /**
     * The value is held in this class, not read from the camera.
     */
    private String getGpsInfo() {
        // Throws without location hardware, which get turns into a null result; otherwise returns
        // the field, which may be null if nothing was restored or set.
        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_GPS_INFO, String.class);
        if (list == null) {
            throw new IllegalStateException("gps info is not supported.");
        }
        return mCurrentGpsInfo;
    }

    /**
     * The value must be one of the auto, off or on modes the device reports; other device flash
     * modes are not offered by getSupportedValues.
     */
    private void setFlashMode(Camera.Parameters params, String value) throws Exception {
        if ((value == null) || (params == null)) {
            throw new IllegalStateException("value is empty or params == null");
        }
        
        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_FLASH_MODE, String.class);
        if (list == null) {
            throw new IllegalStateException("flash mode is not supported.");
        }
        
        if (!list.contains(value)) {
            throw new IllegalStateException("This value of flash mode is not supported.");
        }
        
        params.setFlashMode(value);
    }

    /**
     * Throws when the device reports no flash modes, so get returns null for cameras without a
     * flash.
     */
    private String getFlashMode(Camera.Parameters params) throws Exception {
        if (params == null) {
            throw new IllegalStateException("params == null");
        }
        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_FLASH_MODE, String.class);
        if (list == null) {
            throw new IllegalStateException("flash mode is not supported.");
        }
        return params.getFlashMode();    	
    }

    /**
     * Accepts only "true" or "false" and only when the device supports auto-exposure lock; the
     * string becomes a boolean for setAutoExposureLock.
     */
    private void setAel(Camera.Parameters params, String value) throws Exception {
        if ((value == null) || (params == null)) {
            throw new IllegalStateException("value is empty or params == null");
        }
        
        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_AEL, String.class);
        if (list == null) {
            throw new IllegalStateException("ael is not supported.");
        }
        
        if (!list.contains(value)) {
            throw new IllegalStateException("This value of ael is not supported.");
        }

        // ael
        params.setAutoExposureLock(Boolean.parseBoolean(value));
    }

    /**
     * Same rule as the exposure lock, applied to auto white balance lock.
     */
    private void setAwbLock(Camera.Parameters params, String value) throws Exception {
        if ((value == null) || (params == null)) {
            throw new IllegalStateException("value is empty or params == null");
        }
        
        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_AWB_LOCK, String.class);
        if (list == null) {
            throw new IllegalStateException("awb is not supported.");
        }
        
        if (!list.contains(value)) {
            throw new IllegalStateException("This value of awb is not supported.");
        }

        // awb lock
        params.setAutoWhiteBalanceLock(Boolean.parseBoolean(value));
    }

    /**
     * Accepts only a "WxH" string from the filtered picture-size list, which holds only sizes that
     * have a preview size of the same aspect ratio.
     */
    private void setPictureSize(Camera.Parameters params, String value) throws Exception {
        if ((mCamera == null) || (value == null) || (params == null)) {
            throw new IllegalStateException("value is empty or params == null");
        }

        // The list is built from the device-reported sizes, so a value such as "4000x3000" is
        // valid only if the device lists it and a 4:3 preview size exists.
        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_PICTURE_SIZE, String.class);
        if (list == null) {
            throw new IllegalStateException("picture size is not supported.");
        }

        if (!list.contains(value)) {
            throw new IllegalStateException("This value of picture size is not supported.");
        }

        // picture and preview sizes
        params.set(CameraSettings.KEY_PICTURE_SIZE, value);

        final Camera.Size currentPreviewSize = params.getPreviewSize();
        // If the set size is different from the current preview size,
        // set the supported preview size which has the maximum width for the set picture size.
        ArrayList<Camera.Size> previewSizeList = getSupportedValues(CameraSettings.KEY_PREVIEW_SIZE, Camera.Size.class);
        // The preview size is chosen from the new picture size. Example: for 4000x3000, the widest
        // 4:3 preview, such as 1440x1080, is picked.
        final Camera.Size newPreviewSize = getMaxPreviewSize(previewSizeList, params.getPictureSize());
        
        if (newPreviewSize == null) {
            throw new IllegalStateException("preview size is not existed to set for the current picture size.");
        }

        // The preview is stopped only when the preview size must change, because preview size
        // cannot change while the preview runs; the same size keeps the preview running.
        if (!newPreviewSize.equals(currentPreviewSize)) {
            // restart the preview with the new preview size
            stopPreview();
            params.setPreviewSize(newPreviewSize.width, newPreviewSize.height);
            mCamera.setParameters(params);
            // After changing the preview size, zoom parameter is checked.
            if (isZoomSupported()) {
                // update params
                final Camera.Parameters updatedParams = mCamera.getParameters();
                final int currentZoom = updatedParams.getZoom();
                final int maxZoom = updatedParams.getMaxZoom();
                // A changed preview size can lower getMaxZoom, so a zoom index above the new
                // maximum is clamped to it before the preview restarts.
                if (currentZoom > maxZoom) {
                    params.setZoom(maxZoom);
                    mCamera.setParameters(params);
                }
            }
            startPreview();
        }
    }

    /**
     * Needs autofocus support and a mode the device lists; startPreview and cancelFocus rely on
     * this to switch between auto and continuous-picture.
     */
    private void setFocusMode(Camera.Parameters params, String value) {
        if ((mCamera == null) || (value == null) || (params == null)) {
            throw new IllegalStateException("value is empty or params == null");
        }

        if (!isAutoFocusSupported()) {
            throw new IllegalStateException("touch focus area is not supported.");
        }

        ArrayList<String> list = getSupportedValues(CameraSettings.KEY_FOCUS_MODE, String.class);
        if (list == null) {
            throw new IllegalStateException("focus mode is not supported.");
        }
        if (!list.contains(value)) {
            throw new IllegalStateException("This value of focus mode is not supported.");
        }

        params.setFocusMode(value);
    }



    /**
     * Refreshes the shared static hardware flags and reads the stored camera id before getCameraId
     * can overwrite it. The first-launch flag therefore reflects the state before this instance.
     */
    private void init(Context context, int cameraMode) {

        mHasFocusHW = CameraSettings.checkFocusHW(context);
        mHasLocationHW = CameraSettings.checkLocationHW(context);

        AppSettingStore appSettings;
        if (cameraMode == 0) {
            appSettings = AppSettingStore.getInstance();
        } else {
            appSettings = AppSettingStore.getInstanceForDebug();
        }
        int cameraId = appSettings.getSsCameraId();
        mFirstLaunch = (cameraId == INVALID_CAMERA_ID) ? true : false;

        // Kept if already set, so later location calls reuse the same manager.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Maps a Surface rotation constant to degrees; an unknown value is logged and treated as 0.
     */
    private int getDegrees(int rotation) {
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                PmoLog.e(TAG, "Display rotation is unknown.");
                break;
        }
        return degrees;
    }

    /**
     * Opens the chosen camera and applies the parameters saved for this mode. A failure is logged
     * and reported, an Exception does not stop construction, and an Error is rethrown.
     */
    private void initCamera(int cameraId, int cameraMode) {
        // get the parameter which is set at this application and the camera.
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters params = mCamera.getParameters();
            CameraStore.restoreCameraParameters(params, cameraMode);
            // Reads back the GPS setting that terminateCamera stored under the custom key, so the
            // choice survives closing and reopening the camera.
            mCurrentGpsInfo = params.get(CameraSettings.KEY_GPS_INFO);
            mCamera.setParameters(params);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        }
    }

    /**
     * Binds the preview to a SurfaceHolder and starts it; exceptions are logged and reported,
     * Errors are reported and rethrown.
     */
    private void initPreviewSurface(SurfaceHolder surface) {
        try {
            mCamera.setPreviewDisplay(surface);
            startPreview();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        }
    }

    /**
     * Texture form of initPreviewSurface, with the same error handling.
     */
    private void initPreviewTexture(SurfaceTexture surface) {
        try {
            mCamera.setPreviewTexture(surface);
            startPreview();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(CAMERA_ID, e);
            throw e;
        }
    }

    /**
     * Stops location updates, saves parameters for this mode, ends any review, stops the preview
     * and releases the camera, in that order, so the parameters are read before release.
     */
    private void terminateCamera(int cameraMode) {

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }

        if (mCamera != null) {
            /*
             * If the value is not set, the parameters are stored
             * as they have not been changed from the camera.
             */
            Camera.Parameters params = mCamera.getParameters();
            // The GPS setting is written into the saved parameters only when one was chosen;
            // otherwise the parameters are saved as the camera reports them.
            if (mCurrentGpsInfo != null) {
                params.set(CameraSettings.KEY_GPS_INFO, mCurrentGpsInfo);
            }
            mCurrentGpsInfo = null;

            CameraStore.storeCameraParameters(params, cameraMode);

            // Must run before the handler is cleared because it removes the pending review
            // runnable; if a review was active it restarts preview, which stopPreview then stops.
            cancelAutoReview();
            mAutoReviewHandler = null;
            stopPreview(); // -state change by startPreview / stopPreview

            // After release the field is nulled so later calls take their no-camera paths.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Re-registers for updates and returns the last known GPS fix, else the last network fix. The
     * result can be null or an older fix, since nothing waits for a new one.
     */
    private Location getCurrentLocation() {
        Location loc = null;
        if (mLocationManager != null) {
            requestLocationUpdate();
            loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return loc;
    }

    /**
     * Posted by the picture callback with the review delay and removed by cancelAutoReview, so it
     * runs at most once per picture.
     */
    private final Runnable mAutoReviewRunable = new Runnable() {
        @Override
        public void run() {
            cancelAutoReview();
        }
    };

    /**
     * Converts a rect in view coordinates (origin upper left, maximum 100)
     * to the coordinate used by the Camera class (-1000 to 1000),
     * taking the camera and display rotation into account.
     *
     * @param rect the rect in view coordinates
     * @return Converted Rect value.
     */
    private Rect convertToCameraCoordinate(Rect rect) {
        Rect cameraRect = null;
        if (rect == null) {
            return cameraRect;
        }

        // Scales each view coordinate from 0–100 to -1000–1000: x / 100 * 2000 - 1000. For
        // example, 25 becomes -500, 50 becomes 0 and 100 becomes 1000.
        int left = (int) (rect.left / 100.0f * (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN) + AREA_COORDINATE_MIN);
        int right = (int) (rect.right / 100.0f * (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN) + AREA_COORDINATE_MIN);
        int top = (int) (rect.top / 100.0f * (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN) + AREA_COORDINATE_MIN);
        int bottom = (int) (rect.bottom / 100.0f * (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN) + AREA_COORDINATE_MIN);

        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);
        // The sensor orientation minus the display rotation picks the quarter turn. Example: a
        // sensor at 90 with display 0 gives 90, so (left, top, right, bottom) becomes (top,
        // -right, bottom, -left).
        int rotation = (info.orientation - mCurrentDisplayOrientation + 360) % 360;

        if (rotation == 90) {
            cameraRect = new Rect(top, -right, bottom, -left);
        } else if (rotation == 180) {
            cameraRect = new Rect(-right, -bottom, -left, -top);
        } else if (rotation == 270) {
            cameraRect = new Rect(-bottom, left, -top, right);
        } else {
            cameraRect = new Rect(left, top, right, bottom);
        }

        return cameraRect;
    }

    /**
     * Converts a rect in the coordinate used by the Camera class (-1000 to 1000)
     * to view coordinates (origin upper left, maximum 100).
     *
     * @param rect the rect in camera coordinates
     * @return Converted Rect value.
     */
    private Rect convertToScreenCoordinate(Rect rect) {
        Rect screenRect = null;
        if (rect == null) {
            return screenRect;
        }

        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);
        // Uses the opposite difference from convertToCameraCoordinate, so each quarter turn there
        // is undone here. Example: a sensor at 90 with display 0 gives 270 here.
        final int rotation = (mCurrentDisplayOrientation - info.orientation + 360) % 360;

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        if (rotation == 90) {
            left = rect.top;
            top = -rect.right;
            right = rect.bottom;
            bottom = -rect.left;
        } else if (rotation == 180) {
            left = -rect.right;
            top = -rect.bottom;
            right = -rect.left;
            bottom = -rect.top;
        } else if (rotation == 270) {
            left = -rect.bottom;
            top = rect.left;
            right = -rect.top;
            bottom = rect.right;
        } else {
            left = rect.left;
            top = rect.top;
            right = rect.right;
            bottom = rect.bottom;
        }

        // Scales back to 0–100 with integer division. Example: the area -150, 350, 150, 650 after
        // the 270 turn becomes -650, -150, -350, 150 and then 17, 42, 32, 57, centered near the
        // original touch at 25, 50.
        left = (left + AREA_COORDINATE_MAX) * 100 / (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN);
        top = (top + AREA_COORDINATE_MAX) * 100 / (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN);
        right = (right + AREA_COORDINATE_MAX) * 100 / (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN);
        bottom = (bottom + AREA_COORDINATE_MAX) * 100 / (AREA_COORDINATE_MAX - AREA_COORDINATE_MIN);

        screenRect = new Rect(left, top, right, bottom);

        return screenRect;
    }

    /**
     * Registers this object for network and GPS updates, each only if that provider is enabled;
     * nothing happens without a location manager.
     */
    private void requestLocationUpdate() {
        if (mLocationManager != null) {
            final boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isNetworkEnabled) {
                mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LOCATION_UPDATE_MIN_TIME,
                    LOCATION_UPDATE_MIN_DISTANCE,
                    this);
            }
            final boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGpsEnabled) {
                mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_MIN_TIME,
                    LOCATION_UPDATE_MIN_DISTANCE,
                    this);
            }
        }
    }

    // start static methods ---------------------------------------------------

    /**
     * If the value is not supported, return value is null.
     */
    public static <T> ArrayList<T> getSupportedValues(Camera.Parameters params, String key, Class<T> clazz) {
        // Turns a key and value type into the list of values set accepts. It returns null for an
        // unsupported key or type, or when the device reports nothing for that key.
        ArrayList<T> lt = null;

        // Flash modes are limited to auto, off and on, in that order. The list is returned
        // whenever the device reports any flash mode, so it can be empty if none of those three is
        // offered.
        if ((key.equals(CameraSettings.KEY_FLASH_MODE)) && (clazz.equals(String.class))) {
            final List<String> supportedFlashModes = params.getSupportedFlashModes();
            if (supportedFlashModes == null) {
                return lt;
            }
            final ArrayList<String> flashModes = new ArrayList<String>(3);
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                flashModes.add(CameraSettings.VALUE_FLASH_MODE_AUTO);
            }
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                flashModes.add(CameraSettings.VALUE_FLASH_MODE_OFF);
            }
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                flashModes.add(CameraSettings.VALUE_FLASH_MODE_ON);
            }
            if (0 < supportedFlashModes.size()) {
                lt = (ArrayList<T>) flashModes;
            }

        } else if (key.equals(CameraSettings.KEY_PICTURE_SIZE)) {
            // Each picture size is kept only if getMaxPreviewSize finds a preview size with the
            // same aspect ratio, and is written as width "x" height, for example "4000x3000".
            if (clazz.equals(String.class)) {
                final List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
                final List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
                if (supportedPictureSizes == null) {
                    return lt;
                }

                final int listSize = supportedPictureSizes.size();
                final ArrayList<String> pictureSizes = new ArrayList<String>(listSize);

                for( int i = 0 ; i < listSize ; i++) {
                    final Camera.Size pictureSize  = supportedPictureSizes.get(i);
                    final Camera.Size previewSize = CameraSettings.getMaxPreviewSize(supportedPreviewSizes, pictureSize);
                    if(previewSize != null) {
                        pictureSizes.add( pictureSize.width + "x" + pictureSize.height );
                    }
                }
                if (0 < supportedPictureSizes.size()) {
                    lt = (ArrayList<T>) pictureSizes;
                }
            } else if (clazz.equals(Camera.Size.class)) {
                // Same filter as the string form, but returns the Camera.Size objects in the
                // device's order.
                final List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
                final List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
                if (supportedPictureSizes == null) {
                    return lt;
                }
                final int listSize = supportedPictureSizes.size();
                final ArrayList<Camera.Size> sortedSupportedPictureSizes = new ArrayList<Camera.Size>(listSize);

                for( int i = 0 ; i < listSize ; i++) {
                    final Camera.Size pictureSize  = supportedPictureSizes.get(i);
                    final Camera.Size previewSize = CameraSettings.getMaxPreviewSize(supportedPreviewSizes, pictureSize);
                    if(previewSize != null) {
                        sortedSupportedPictureSizes.add( pictureSize );
                    }
                }
                if (0 < supportedPictureSizes.size()) {
                    lt = (ArrayList<T>)sortedSupportedPictureSizes;
                }
            }

        } else if ((key.equals(CameraSettings.KEY_PREVIEW_SIZE)) && (clazz.equals(Camera.Size.class))) {
            // Returns the device list as is, which setPictureSize uses to pick a matching preview.
            lt = (ArrayList<T>) params.getSupportedPreviewSizes();

        } else if ((key.equals(CameraSettings.KEY_GPS_INFO)) && (clazz.equals(String.class))) {
            // Reads the static flag set in init, so the result depends on the last constructed
            // instance's Context rather than on params.
            if (mHasLocationHW) {
                final ArrayList<String> values = new ArrayList<String>(2);
                values.add(CameraSettings.VALUE_GPS_INFO_OFF);
                values.add(CameraSettings.VALUE_GPS_INFO_ON);
                lt = (ArrayList<T>) values;
            }

        } else if ((key.equals(CameraSettings.KEY_AEL)) && (clazz.equals(String.class))) {
            // Off is listed before on; the strings match VALUE_AEL_OFF and VALUE_AEL_ON, which
            // setAel checks membership against.
            boolean supported = false;
            supported = params.isAutoExposureLockSupported();
            if (supported) {
                final ArrayList<String> values = new ArrayList<String>(2);
                values.add(CameraSettings.VALUE_AEL_OFF);
                values.add(CameraSettings.VALUE_AEL_ON);
                lt = (ArrayList<T>) values;
            }

        } else if ((key.equals(CameraSettings.KEY_AWB_LOCK)) && (clazz.equals(String.class))) {
            boolean supported = false;
            supported = params.isAutoWhiteBalanceLockSupported();
            if (supported) {
                final ArrayList<String> values = new ArrayList<String>(2);
                values.add(CameraSettings.VALUE_AWB_LOCK_OFF);
                values.add(CameraSettings.VALUE_AWB_LOCK_ON);
                lt = (ArrayList<T>) values;
            }

        } else if (key.equals(CameraSettings.KEY_FOCUS_MODE)) {
            // The device's focus mode list is returned for any value type, and setFocusMode checks
            // values against it.
            lt = (ArrayList<T>) params.getSupportedFocusModes();

        } else {
            // Unknown keys, or keys asked for with a value type not handled above, are logged and
            // give null.
            PmoLog.e(TAG, "key:" + key + " has no supported values.");
        }
        return lt;
    }
}
