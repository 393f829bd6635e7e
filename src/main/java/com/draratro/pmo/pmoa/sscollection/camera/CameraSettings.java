/*
 * Wraps one android.hardware.Camera for a still-capture screen. The constructors check the
 * hardware, open the front or back camera chosen by the mode, restore saved parameters and start
 * preview on a texture or surface holder. Callers change settings through string keys with set and
 * get, which check each value against getSupportedValues before writing Camera.Parameters. A
 * capture moves a state field from preview to capturing to auto review, and a handler ends auto
 * review after a delay by unlocking exposure and white balance and restarting preview. Location
 * fixes feed GPS tags into pictures when that option is on, and terminate stores the parameters
 * and releases the camera.
 */
package com.draratro.pmo.pmoa.sscollection.camera;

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
 * Also acts as its own LocationListener, so it must be unregistered through terminate, which calls
 * removeUpdates with this instance.
 */
public class CameraSettings implements LocationListener {

    /**
     * Keys accepted by set, get and getSupportedValues. The flash, exposure lock, white balance
     * lock, focus mode, picture size and zoom keys match Camera.Parameters key strings, so get can
     * read some of them straight from params.get. The GPS key is also written into the parameters
     * in terminateCamera so the saved choice travels with them.
     */
    public static final String KEY_ZOOM = "zoom";
    public static final String KEY_FOCUS_AREA_TOUCH = "focus-area-touch";
    public static final String KEY_GPS_INFO = "pmo-gps-info";
    public static final String KEY_FLASH_MODE = "flash-mode";
    public static final String KEY_AEL = "auto-exposure-lock";
    public static final String KEY_AWB_LOCK = "auto-whitebalance-lock";
    public static final String KEY_FOCUS_MODE = "focus-mode";

    public static final String KEY_PICTURE_SIZE = "picture-size";
    /**
     * Private because it is only used inside this class, by setPictureSize to look up the preview
     * sizes.
     */
    private static final String KEY_PREVIEW_SIZE = "preview-size";

    /**
     * Values for KEY_ZOOM. set moves the zoom level one step up or down rather than to an absolute
     * level.
     */
    public static final String VALUE_ZOOM_INCREMENT = "zoom-increment";
    public static final String VALUE_ZOOM_DECREMENT = "zoom-decrement";
    /**
     * Map keys for mCameraIds, naming the first back-facing and the first front-facing camera
     * found.
     */
    private static final String VALUE_BACK_CAMERA = "pmo-used-camera-back";
    private static final String VALUE_FRONT_CAMERA = "pmo-used-camera-front";
    /**
     * Exposure and white balance lock values are the strings parsed by Boolean.parseBoolean in
     * setAel and setAwbLock, so only "true" gives a locked state.
     */
    public static final String VALUE_AEL_ON = "true";
    public static final String VALUE_AEL_OFF = "false";
    public static final String VALUE_FLASH_MODE_OFF = "off";
    public static final String VALUE_FLASH_MODE_ON = "on";
    public static final String VALUE_FLASH_MODE_AUTO = "auto";
    /**
     * The GPS values are never sent to the camera as settings; they only decide in takePicture
     * whether location tags are written.
     */
    public static final String VALUE_GPS_INFO_ON = "pmo-gps-info-saved";
    public static final String VALUE_GPS_INFO_OFF = "pmo-gps-info-not-saved";
    public static final String VALUE_FOCUS_MODE_AUTO = "auto";
    public static final String VALUE_FOCUS_MODE_CONTINOUS_PICTURE = "continuous-picture";

    public static final String VALUE_AWB_LOCK_ON = "true";
    public static final String VALUE_AWB_LOCK_OFF = "false";

    /**
     * Zero time and distance ask the location providers for updates as often as they can deliver
     * them.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 0;
    private static final int LOCATION_UPDATE_MIN_DISTANCE = 0;
    private static final int CAMERA_ID = 1;
    /**
     * Camera.Area coordinates run from -1000 to 1000 on each axis; setTouchFocusArea shifts its
     * square back inside these bounds.
     */
    private static final int AREA_COORDINATE_MIN = -1000;
    private static final int AREA_COORDINATE_MAX = 1000;
    /**
     * Stored camera id meaning none has been saved yet; init treats it as a first launch and
     * getCameraId replaces it with the opened id.
     */
    private static final int INVALID_CAMERA_ID = -1;

    /**
     * Weight given to the single touch focus area; with only one area, its value only needs to be
     * in the range the camera accepts.
     */
    private static final int MAX_WEIGHT = 1000;

    // 有効なサイズ(タッチした部分)がこれよりも大きい時は、フォーカスを適用しない。
    private static final int FOCUS_AREA_TOUCH_SIZE = 300;

    /**
     * Milliseconds between receiving the JPEG and the automatic end of auto review, when preview
     * restarts.
     */
    private static final int AUTOREVIEW_DURATION = 1000;

    /**
     * Capture states kept in mCurrentStillRecState: preview accepts takePicture and autoFocus,
     * capturing lasts until the picture callback, auto review lasts until cancelAutoReview, and
     * non-preview is set by stopPreview.
     */
    private static final int STL_STATE_PREVIEW = 1;
    private static final int STL_STATE_CAPTURING = 2;
    private static final int STL_STATE_AUTOREVIEW = 3;
    private static final int STL_STATE_NON_PREVIEW = 4;

    private static final String TAG = "CameraSettings";

    /**
     * Notified from cancelAutoReview right after preview restarts at the end of auto review.
     */
    public static interface PreviewStartCallback {
        public void onPeviewStart();
    }

    /**
     * The open camera, or null before initCamera succeeds, after an open failure, or after
     * terminate; almost every public method returns early on null.
     */
    private Camera mCamera = null;
    /**
     * These callbacks hold the wrappers built by the setters, not the caller's own objects, so the
     * setters must run before takePicture and autoFocus or the camera receives null.
     */
    private Camera.PictureCallback mPictureCallback = null;
    private Camera.ShutterCallback mShutterCallback = null;
    private Camera.AutoFocusCallback mAutoFocusCallback = null;
    private PreviewStartCallback mPreviewStartCallback = null;
    /**
     * Static, so every instance shares the last values written by init; getSupportedValues for the
     * GPS key and isAutoFocusSupported read them.
     */
    private static boolean mHasFocusHW = false;
    private static boolean mHasLocationHW = false;
    private LocationManager mLocationManager = null;
    /**
     * Static as well; true when init found no stored camera id.
     */
    private static boolean mFirstLaunch = false;
    /**
     * Created on the constructing thread, so the constructor must run on a thread with a Looper;
     * terminateCamera sets it to null after the final cancelAutoReview.
     */
    private Handler mAutoReviewHandler = null;

    // Fields
    private String mCurrentGpsInfo = null;
    /**
     * Names the camera chosen in getCameraId; setRotation, setDisplayOrientation and the
     * coordinate converters look its id up to read its orientation and facing.
     */
    private String mCurrentSelectedCamera = null; // Key of mCameraIds
    /**
     * Display rotation in degrees (0, 90, 180 or 270) last passed through setDisplayOrientation,
     * used to rotate touch rectangles between screen and camera space.
     */
    private int mCurrentDisplayOrientation = 0;
    private int mCurrentStillRecState = STL_STATE_PREVIEW;
    /**
     * Holds at most two entries, one per facing direction.
     */
    private HashMap<String, Integer> mCameraIds = null;

    /**
     * Builds the controller around a SurfaceTexture. init must come before getCameraId because it
     * reads the stored camera id to set mFirstLaunch before getCameraId may overwrite it. Open and
     * preview failures are logged and reported rather than thrown, so mCamera can stay null
     * afterwards; only missing camera hardware or zero cameras raise IllegalStateException.
     */
    CameraSettings(Context context, SurfaceTexture surface, int cameraMode)
            throws IOException, IllegalStateException {
        if (checkCameraHW(context) == false) {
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
     * Same sequence as the texture constructor, but preview goes to a SurfaceHolder through
     * setPreviewDisplay.
     */
    CameraSettings(Context context, SurfaceHolder holder, int cameraMode)
            throws IOException, IllegalStateException {
        if (checkCameraHW(context) == false) {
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
     * Euclid's algorithm: the first block swaps the arguments so num1 is the larger, then each
     * pass replaces the pair by (num2, num1 % num2) until the remainder is zero. For 1920 and 1080
     * the pairs go to (1080, 840), (840, 240), (240, 120), (120, 0), giving 120. Two zeros return
     * 0, which getAspect treats as invalid.
     */
    private static int getGcd(int num1, int num2) {
        if (num1 < num2) {
            num1 = num1 + num2;
            num2 = num1 - num2;
            num1 = num1 - num2;
        }
        int remainder;
        for (; num2 != 0; num2 = remainder) {
            remainder = num1 % num2;
            num1 = num2;
        }
        return num1;
    }

    /**
     * True when the device reports either a back camera or a front camera feature.
     */
    public static boolean checkCameraHW(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || context
                .getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
    }

    /**
     * 「オートフォーカス」可能なカメラ機能ありかどうか判定する。
     */
    public static boolean checkFocusHW(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * True when either general location or GPS location is reported; the result gates the GPS
     * option in getSupportedValues.
     */
    public static boolean checkLocationHW(Context context) {
        return (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_LOCATION) || context
                .getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_LOCATION_GPS));
    }

    /**
     * Integer division truncates: 1920 by 1080 is 2,073,600 pixels and returns 2.
     */
    public static int getSizeAsMPixels(int width, int height) {
        return width * height / 1000000;
    }

    public static int getSizeAsPixels(int width, int height) {
        return width * height;
    }

    /**
     * Returns the supported preview size whose reduced aspect ratio equals that of the picture
     * size, keeping the one with the largest width; null when either input is null, the picture
     * size has no valid ratio, or nothing matches. For a 4000x3000 picture (4:3), a list of
     * 640x480, 1280x720 and 1440x1080 returns 1440x1080, and 1280x720 is skipped as 16:9. Ties in
     * width keep the first found because the comparison is strict.
     */
    public static Camera.Size getMaxPreviewSize(List<Camera.Size> availablePreviewSizes,
            Camera.Size targetPictureSize) {
        Camera.Size retSize = null;
        int currentSelSizeHeight = 0;
        if (availablePreviewSizes == null || targetPictureSize == null) {
            return retSize;
        }
        // Exact ratios are compared, so 1920x1088 (60:34 reduced to 30:17) never matches 16:9.
        Rect masterSizeRect = getAspect(targetPictureSize.width, targetPictureSize.height);
        if (masterSizeRect == null) {
            return retSize;
        }
        int length = availablePreviewSizes.size();
        for (int i = 0; i < length; i++) {
            Camera.Size ssSize = availablePreviewSizes.get(i);
            Rect slaveSizeRect = getAspect(ssSize.width, ssSize.height);
            if (slaveSizeRect == null) {
                continue;
            }

            if (slaveSizeRect.equals(masterSizeRect)
                    && currentSelSizeHeight < ssSize.width) {
                currentSelSizeHeight = ssSize.width;
                retSize = ssSize;
            }
        }
        return retSize;
    }

    /**
     * Reduces a size to its smallest integer ratio, stored in right and bottom with left and top
     * at 0 so Rect.equals compares only the ratio. 1920x1080 becomes right 16, bottom 9. Returns
     * null when the divisor is not positive, as for 0x0.
     */
    public static Rect getAspect(int width, int height) {
        int common = getGcd(width, height);
        if (common <= 0) {
            return null;
        }

        Rect aspectRect = new Rect();
        aspectRect.left = 0;
        aspectRect.top = 0;
        aspectRect.right = width / common;
        aspectRect.bottom = height / common;
        return aspectRect;
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getSupportedValues(Camera.Parameters params, String key,
            Class<T> cls) {
        ArrayList<T> retList = null;

        // Only auto, off and on are offered, in that order, whatever other flash modes the camera
        // reports.
        if (key.equals(KEY_FLASH_MODE) && cls.equals(String.class)) {
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null) {
                ArrayList<String> values = new ArrayList<String>(3);
                if (flashModes.contains(VALUE_FLASH_MODE_AUTO))
                    values.add(VALUE_FLASH_MODE_AUTO);
                if (flashModes.contains(VALUE_FLASH_MODE_OFF))
                    values.add(VALUE_FLASH_MODE_OFF);
                if (flashModes.contains(VALUE_FLASH_MODE_ON))
                    values.add(VALUE_FLASH_MODE_ON);
                if (flashModes.size() > 0) {
                    // Supported any flash mode.
                    retList = (ArrayList<T>) values;
                }
            }
        } else if (key.equals(KEY_PICTURE_SIZE)) {

            // String form gives "WIDTHxHEIGHT" entries, the same format setPictureSize checks and
            // writes with params.set.
            if (cls.equals(String.class)) {
                List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
                List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

                if (pictureSizes != null) {
                    // Keep only picture sizes that have a preview size of the same aspect ratio.
                    int plusLength = pictureSizes.size();
                    ArrayList<String> tmpList = new ArrayList<String>(plusLength);
                    for (int i = 0; i < plusLength; ++i) {
                        Camera.Size pictureSize = pictureSizes.get(i);
                        Camera.Size ssPreviewSize = getMaxPreviewSize(previewSizes,
                                pictureSize);
                        if (ssPreviewSize != null) {
                            String widthValue = pictureSize.width + "x"
                                    + pictureSize.height;
                            tmpList.add(widthValue);
                        }
                    }
                    if (pictureSizes.size() > 0) {
                        retList = (ArrayList<T>) tmpList;
                    }
                }
            } else if (cls.equals(Camera.Size.class)) {
                List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
                List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

                if (pictureSizes != null) {
                    // Keep only picture sizes that have a preview size of the same aspect ratio.
                    int plusLength = pictureSizes.size();
                    ArrayList<Camera.Size> tmpList = new ArrayList<Camera.Size>(plusLength);
                    for (int i = 0; i < plusLength; ++i) {
                        Camera.Size pictureSize = pictureSizes.get(i);
                        Camera.Size ssPreviewSize = getMaxPreviewSize(previewSizes,
                                pictureSize);
                        if (ssPreviewSize != null) {
                            tmpList.add(pictureSize);
                        }
                    }
                    if (pictureSizes.size() > 0) {
                        retList = (ArrayList<T>) tmpList;
                    }
                }
            }

        } else if (key.equals(KEY_PREVIEW_SIZE) && cls.equals(Camera.Size.class)) {
            // Returned as the camera gives it, with no filtering.
            retList = (ArrayList<T>) params.getSupportedPreviewSizes();
        } else if (key.equals(KEY_GPS_INFO) && cls.equals(String.class)) {
            // Offered only when init found location hardware; the two values are fixed and do not
            // depend on the camera parameters.
            if (mHasLocationHW) {
                ArrayList<String> values = new ArrayList<String>(2);
                values.add(VALUE_GPS_INFO_OFF);
                values.add(VALUE_GPS_INFO_ON);
                retList = (ArrayList<T>) values;
            }
        } else if (key.equals(KEY_AEL) && cls.equals(String.class)) {
            // The lock keys offer both values or none, depending on what the camera parameters
            // report.
            boolean isAelSupported = params.isAutoExposureLockSupported();
            if (isAelSupported) {
                ArrayList<String> values = new ArrayList<String>(2);
                values.add(VALUE_AEL_OFF);
                values.add(VALUE_AEL_ON);
                retList = (ArrayList<T>) values;
            }
        } else if (key.equals(KEY_AWB_LOCK) && cls.equals(String.class)) {
            boolean isAwbLockSupported = params.isAutoWhiteBalanceLockSupported();
            if (isAwbLockSupported) {
                ArrayList<String> values = new ArrayList<String>(2);
                values.add(VALUE_AWB_LOCK_OFF);
                values.add(VALUE_AWB_LOCK_ON);
                retList = (ArrayList<T>) values;
            }
        } else if (key.equals(KEY_FOCUS_MODE)) {
            // Any class argument reaches this branch, and the list holds the camera's own mode
            // strings.
            retList = (ArrayList<T>)params.getSupportedFocusModes();
        } else {
            PmoLog.e(TAG, "key:" + key + " has no supported values.");
        }

        return retList;
    }

    public boolean isFirstLaunch() {
        return mFirstLaunch;
    }

    /**
     * Order matters: terminateCamera still needs the preview start callback for its final
     * cancelAutoReview, so callbacks are cleared only after it. Location updates are removed last
     * and the manager dropped, so a later getCurrentLocation returns null.
     */
    public void terminate(int cameraMode) {
        terminateCamera(cameraMode);
        mShutterCallback = null;
        mPreviewStartCallback = null;
        mPictureCallback = null;
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mLocationManager = null;
    }

    public void setPreviewStartCallback(PreviewStartCallback preview) {
        mPreviewStartCallback = preview;
    }

    /**
     * Wraps the caller's callback so a focus result arriving during capture is dropped, and one
     * arriving during auto review first ends the review and restarts preview before it is
     * forwarded.
     */
    public void setAutoFocusCallback(final Camera.AutoFocusCallback autofocus) {

        mAutoFocusCallback = new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (mCurrentStillRecState == STL_STATE_CAPTURING) {
                        // オートフォーカスがキャプチャ後に処理された場合を考慮する
                        return;
                    }
                    else if (mCurrentStillRecState == STL_STATE_AUTOREVIEW){
                        cancelAutoReview();
                    }
                    autofocus.onAutoFocus(success, camera);
                }
        };
    }

    /**
     * On each JPEG the wrapper schedules the end of auto review 1000 ms later and moves to the
     * auto review state before forwarding, so the caller's callback already sees that state. The
     * handler must still exist, which holds until terminateCamera clears it.
     */
    public void setPictureCallback(final Camera.PictureCallback jpeg) {
        mPictureCallback = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mAutoReviewHandler.postDelayed(mAutoReviewRunable, AUTOREVIEW_DURATION);
                mCurrentStillRecState = STL_STATE_AUTOREVIEW;
                jpeg.onPictureTaken(data, camera);
            }
        };
    }

    /**
     * Forwards the shutter event unchanged; it exists so mShutterCallback follows the same setter
     * pattern as the others.
     */
    public void setShutterCallback(final Camera.ShutterCallback shutter) {
        mShutterCallback = new Camera.ShutterCallback() {

            @Override
            public void onShutter() {
                shutter.onShutter();
            }
        };
    }

    /**
     * Captures only from the preview state, so a second call during capture or auto review does
     * nothing. GPS tags are rebuilt on each call: old data is removed and the timestamp set to now
     * in seconds, then replaced by the fix when the saved option is on and a location with
     * non-zero coordinates exists. A failure while setting parameters is only logged, and the
     * capture still goes ahead.
     */
    public void takePicture() {
        // 一度のみ写真をとる
        try {
            // This return leaves the whole method, so the capture step below is skipped too.
            if (mCamera == null || mCurrentStillRecState != STL_STATE_PREVIEW) {
                return;
            }

            Camera.Parameters params = mCamera.getParameters();
            params.removeGpsData();
            // Seconds since the epoch; for example 12,345 ms becomes 12.
            params.setGpsTimestamp(System.currentTimeMillis() / 1000);

            Location loc = null;
            if (mCurrentGpsInfo != null) {
                if (mCurrentGpsInfo.equals(VALUE_GPS_INFO_ON)) {
                    loc = getCurrentLocation();
                }
            }
            if (loc != null) {
                double lat = loc.getLatitude();
                double lon = loc.getLongitude();
                // A fix of exactly 0.0 latitude and longitude is treated as no position, and no
                // coordinates, altitude or fix time are written.
                boolean hasLatLon = (lat != 0.0d || lon != 0.0d);
                if (hasLatLon) {
                    params.setGpsLatitude(lat);
                    params.setGpsLongitude(lon);
                    String provider = loc.getProvider();
                    Locale locale = Locale.getDefault();
                    if (provider != null) {
                        // The provider name is uppercased in the default locale, so "gps" becomes
                        // "GPS".
                        params.setGpsProcessingMethod(provider.toUpperCase(locale));
                    }

                    if (loc.hasAltitude()) {
                        params.setGpsAltitude(loc.getAltitude());
                    } else {
                        // Without a reported altitude the tag is set to 0.0 rather than left out.
                        params.setGpsAltitude(0.0d);
                    }

                    if (loc.getTime() != 0) {
                        long utcTimeSeconds = loc.getTime() / 1000;
                        params.setGpsTimestamp(utcTimeSeconds);
                    }
                }
            }

            mCamera.setParameters(params);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        try {
            mCamera.takePicture(mShutterCallback, null, mPictureCallback);
            // The state moves to capturing only when takePicture did not throw; on failure it
            // stays in preview so another attempt is allowed.
            mCurrentStillRecState = STL_STATE_CAPTURING;
            if (!DeviceUtil.isSamsungDevice()) {
                // Samsung端末以外ではここでフォーカスをキャンセルする。
                cancelFocus();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            // Errors are reported and then rethrown, while ordinary exceptions are only reported.
            throw e;
        }
    }

    /**
     * Starts one autofocus pass in auto mode when the camera supports focusing and is in preview.
     * Otherwise the callback is told at once that focus failed and focus is reset to
     * continuous-picture. Because the callback is the wrapper from setAutoFocusCallback, that
     * immediate failure is dropped while capturing.
     */
    public void autoFocus() {
        try {
            if (mCamera != null && isAutoFocusSupported() && mCurrentStillRecState == STL_STATE_PREVIEW) {
                set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_AUTO);
                mCamera.autoFocus(mAutoFocusCallback);
            } else if (mAutoFocusCallback != null) {
                // Here mAutoFocusCallback may be invoked with a null camera when mCamera is null.
                mAutoFocusCallback.onAutoFocus(false, mCamera);
                cancelFocus();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            // fail
            cancelFocus();
            if (mAutoFocusCallback != null) {
                mAutoFocusCallback.onAutoFocus(false, mCamera);
            }
            SiteCatalystHelper.sendCameraError(1, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    /**
     * Stops any focus pass and returns the camera to continuous-picture mode; a failure to set the
     * mode is logged and not thrown. Does nothing when the camera is missing or autofocus support
     * is not detected.
     */
    public void cancelFocus() {
       if (mCamera != null && isAutoFocusSupported()) {
            mCamera.cancelAutoFocus();
            try {
                // cancelAutoFocus後のModeを設定する。
                set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_CONTINOUS_PICTURE);
            } catch (Exception e) {
                PmoLog.e(TAG, "Auto Focus is not supported.", e);
            }
        }
    }

    /**
     * Ends auto review: removes the pending delayed run so it cannot fire a second time, clears
     * exposure and white balance locks when the camera offers them, restarts preview and notifies
     * the preview start callback. Acts only in the auto review state, so calls from the runnable,
     * a focus result and terminateCamera cannot restart preview twice. The preview start callback
     * must be set by then, since it is called without a null check.
     */
    public void cancelAutoReview() {
        if (mCamera != null && mAutoReviewHandler != null &&
                mCurrentStillRecState == STL_STATE_AUTOREVIEW) {
            mAutoReviewHandler.removeCallbacks(mAutoReviewRunable);
            // AE Lock対応チェック
            ArrayList<String> supportAelValues = getSupportedValues(KEY_AEL, String.class);

            if (supportAelValues != null && supportAelValues.size() > 0) {
                set(KEY_AEL, VALUE_AEL_OFF);
            }
            ArrayList<String> supportAwbLockValues = getSupportedValues(KEY_AWB_LOCK, String.class);
            if (supportAwbLockValues != null && supportAwbLockValues.size() > 0) {
                set(KEY_AWB_LOCK, VALUE_AWB_LOCK_OFF);
            }

            startPreview();
            mPreviewStartCallback.onPeviewStart();
        }
    }

    /**
     * Sets the JPEG rotation from a device rotation in degrees; values not a multiple of 90 are
     * ignored. Front cameras add the rotation to the sensor orientation and back cameras subtract
     * it, then the sum is brought into 0 to 359. A back sensor at 90 with rotation 90 gives 0; a
     * front sensor at 270 with rotation 90 gives 360, stored as 0.
     */
    public void setRotation(int rotation) {
        if (mCamera != null && rotation % 90 == 0) {
            Camera.Parameters params = mCamera.getParameters();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);
            int setRotation = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? info.orientation
                    + rotation
                    : info.orientation - rotation;

            setRotation = (setRotation + 360) % 360;
            params.setRotation(setRotation);
            mCamera.setParameters(params);
        }
    }

    /**
     * Central setter: checks the camera, key and value, reads fresh parameters, lets the matching
     * helper validate and change them, then writes them back once. Any exception or error,
     * including those from the helpers, is logged and rethrown as IllegalStateException, so
     * callers need to catch only that type. The GPS key changes only a field, yet parameters are
     * still written back.
     */
    public void set(String key, String value) throws IllegalStateException {
        try {
            if (mCamera == null) {
                throw new IllegalStateException("mCamera == null");
            }
            if (TextUtils.isEmpty(key)) {
                throw new IllegalStateException("key == empty");
            }
            if (TextUtils.isEmpty(value)) {
                throw new IllegalStateException("value == empty");
            }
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
                throw new IllegalStateException(
                        "The key is not supported in this function.");
            }

            // setPictureSize may already have written parameters and restarted preview; this write
            // repeats its picture size and any clamped zoom held in the same params object.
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
     * Reads a current value for a key, returning null when there is no camera, for keys not
     * handled here such as focus mode, or when a helper throws because the feature is unsupported.
     * The GPS key returns the stored option, not a camera parameter.
     */
    public String get(String key) {
        String val = null;
        if (mCamera != null) {
            try {
                Camera.Parameters params = mCamera.getParameters();
                if (params == null) {
                    return val;
                }
                if (key.equals(KEY_GPS_INFO)) {
                    val = getGpsInfo();
                } else if (key.equals(KEY_FOCUS_AREA_TOUCH)) {
                    val = getTouchFocusArea(params);
                } else if (key.equals(KEY_AEL) || key.equals(KEY_AWB_LOCK)
                        || key.equals(KEY_PICTURE_SIZE) || key.equals(KEY_ZOOM)) {
                    val = params.get(key);
                } else if (key.equals(KEY_FLASH_MODE)) {
                    val = getFlashMode(params);
                }
            } catch (Exception e) {
                // 例外が発生したらnullを返す
                PmoLog.e(TAG, e);
            }
        }
        return val;
    }

    /**
     * Converts the Surface rotation constant to degrees, remembers it for the touch coordinate
     * converters, and sets the preview orientation. A back sensor at 90 on a display at 0 gives
     * 90, and at 90 gives 0. A front sensor at 270 with the display at 0 gives (360 - 270) % 360 =
     * 90.
     */
    public void setDisplayOrientation(int displayRotation) {
        if (mCamera != null) {
            int degree = getDegrees(displayRotation);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);
            mCurrentDisplayOrientation = degree;
            // A front camera's preview is mirrored, so its angle is counted the other way round.
            int adjustOrientation = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    ? (360 - (info.orientation + degree) % 360) % 360
                    : (info.orientation - degree + 360) % 360;
            mCamera.setDisplayOrientation(adjustOrientation);
        }
    }

    /**
     * Both size getters read fresh parameters on each call and return null without a camera.
     */
    public Camera.Size getPreviewSize() {
        if (mCamera == null) {
            return null;
        }

        Camera.Parameters params = mCamera.getParameters();
        return params.getPreviewSize();
    }

    public Camera.Size getPictureSize() {
        if (mCamera == null) {
            return null;
        }

        Camera.Parameters params = mCamera.getParameters();
        return params.getPictureSize();
    }

    /**
     * Instance form of the static lookup using the open camera's current parameters; null when no
     * camera is open.
     */
    public <T> ArrayList<T> getSupportedValues(String key, Class<T> cls) {
        if (mCamera == null) {
            return null;
        }

        Camera.Parameters params = mCamera.getParameters();
        return getSupportedValues(params, key, cls);
    }

    public boolean isZoomSupported() {
        if (mCamera == null) {
            return false;
        }

        Camera.Parameters params = mCamera.getParameters();
        return params.isZoomSupported();
    }

    /**
     * True only when the camera lists macro, auto or continuous-picture focus, reports at least
     * one focus area, and init found autofocus hardware. All touch focus, focus mode and cancel
     * paths depend on this check, and each call reads the parameters again.
     */
    public boolean isAutoFocusSupported() {
        boolean ret = false;
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if (params != null) {
                List<String> values = params.getSupportedFocusModes();
                if (values.contains(Camera.Parameters.FOCUS_MODE_MACRO)
                        || values.contains(Camera.Parameters.FOCUS_MODE_AUTO)
                        || values.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    int max = params.getMaxNumFocusAreas();
                    if (max > 0 && mHasFocusHW) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Fixes are not handled here; takePicture reads getLastKnownLocation instead, and the
     * registration only keeps updates requested.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * When a provider becomes available the requests are renewed, which requests updates again
     * from both providers if enabled.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.AVAILABLE) {
            requestLocationUpdate();
        }
    }

    /**
     * Only the network and GPS providers trigger a new request; any other provider name is
     * ignored.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            requestLocationUpdate();
        } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
            // again
            requestLocationUpdate();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        ;
    }

    /**
     * Records the first front and first back camera id into mCameraIds, then picks one by mode: 0
     * and 1 prefer the back camera and any other value prefers the front, each falling back to the
     * other facing. The chosen id is compared with the one stored in the settings store for that
     * mode; when it differs, saved parameters for the mode are reset before the new id is stored,
     * so parameters from one camera are not restored onto another.
     */
    private int getCameraId(int cameraMode) throws IllegalStateException {
        int num = Camera.getNumberOfCameras();
        if (num == 0) {
            throw new IllegalStateException("Camera is not supported.");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();

        // If it has a two camera device, then it looks for two camera ids.
        if (mCameraIds == null) {
            mCameraIds = new HashMap<String, Integer>(2);
        }

        for (int i = 0; i < num; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (mCameraIds.containsKey(VALUE_FRONT_CAMERA) == false) {
                    mCameraIds.put(VALUE_FRONT_CAMERA, i);
                }
            } else {
                if (mCameraIds.containsKey(VALUE_BACK_CAMERA) == false) {
                    mCameraIds.put(VALUE_BACK_CAMERA, i);
                }
            }
        }
        if (cameraMode == 0) {
            mCurrentSelectedCamera = (mCameraIds.get(VALUE_BACK_CAMERA) != null) ? VALUE_BACK_CAMERA
                    : VALUE_FRONT_CAMERA;
        } else if (cameraMode == 1) {
            mCurrentSelectedCamera = (mCameraIds.get(VALUE_BACK_CAMERA) != null) ? VALUE_BACK_CAMERA
                    : VALUE_FRONT_CAMERA;
        } else {
            mCurrentSelectedCamera = (mCameraIds.get(VALUE_FRONT_CAMERA) != null) ? VALUE_FRONT_CAMERA
                    : VALUE_BACK_CAMERA;
        }

        AppSettingStore settings;
        // Mode 0 uses the regular settings store and any other mode uses the debug one; init makes
        // the same choice, so both read the same stored id.
        if (cameraMode == 0) {
            settings = AppSettingStore.getInstance();
        } else {
            settings = AppSettingStore.getInstanceForDebug();
        }
        int prevCameraId = settings.getSsCameraId();
        int cameraId = mCameraIds.get(mCurrentSelectedCamera);
        if (prevCameraId == INVALID_CAMERA_ID) {
            settings.setSsCameraId(cameraId);
        } else {
            if (cameraId != prevCameraId) {
                CameraStore.resetCameraParameters(cameraMode);
                settings.setSsCameraId(cameraId);
            }
        }

        return cameraId;
    }

    /**
     * Restarts preview and returns to the preview state before changing focus, so capture and
     * autofocus are allowed again even when the focus setup fails. Focus is set to auto and then
     * continuous-picture through set, and focus failures are only logged.
     */
    private void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
            mCurrentStillRecState = STL_STATE_PREVIEW;

            try {
                // フォーカスモードを一度autoにしてからcontinuous-pictureに設定する
                set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_AUTO);
                set(KEY_FOCUS_MODE, VALUE_FOCUS_MODE_CONTINOUS_PICTURE);

                // Samsung端末のみフォーカスをキャンセルする
                if (DeviceUtil.isSamsungDevice()) {
                    // cancelFocus also sets continuous-picture again after cancelling, so the mode
                    // ends where the lines above left it.
                    cancelFocus();
                }
            } catch (Exception e) {
                PmoLog.e(TAG, "Auto Focus is not supported in this camera.", e);
            }
        }
    }

    /**
     * Cancels focus before stopping, then marks the non-preview state so takePicture and autoFocus
     * do nothing until startPreview runs.
     */
    private void stopPreview() {
        if (mCamera != null) {
            // プレビュー停止前にフォーカスをキャンセル
            cancelFocus();
            mCamera.stopPreview();
            mCurrentStillRecState = STL_STATE_NON_PREVIEW;
        }
    }

    /**
     * Moves the zoom one step within 0 and the camera's maximum; a step past either end leaves the
     * level unchanged without an error. Any other value, or missing zoom support, throws.
     */
    private void setZoom(Camera.Parameters params, String value) throws Exception {
        if (value == null || params == null) {
            throw new IllegalStateException("value is empty or params == null");
        }
        if (isZoomSupported() == false) {
            throw new IllegalStateException("zoom is not supported.");
        }
        int zoomLv = params.getZoom();
        if (value.equals(VALUE_ZOOM_INCREMENT)) {
            if (zoomLv < params.getMaxZoom()) {
                // Add 1 and set new zoom level.
                ++zoomLv;
                params.setZoom(zoomLv);
            }
        } else if (value.equals(VALUE_ZOOM_DECREMENT)) {
            if (zoomLv > 0) {
                // Subtract 1 and set new zoom level.
                --zoomLv;
                params.setZoom(zoomLv);
            }
        } else {
            throw new IllegalStateException("The value is not supported.");
        }
    }

    /**
     * Takes a rectangle string as produced by Rect.flattenToString in screen percent (0 to 100),
     * converts it to camera space, and builds a 300-unit square centred on the converted left-top
     * corner. A square crossing an edge is shifted back inside. For screen point (0, 50) at
     * orientation 0 the corner is (-1000, 0), the raw square -1150..-850 by -150..150, shifted to
     * (-1000, -150, -700, 150).
     */
    private void setTouchFocusArea(Camera.Parameters params, String value)
            throws Exception {
        Rect rect = Rect.unflattenFromString(value);
        if (rect == null || params == null) {
            throw new IllegalStateException("value is invalid or params == null");
        }
        if (isAutoFocusSupported() == false) {
            throw new IllegalStateException("touch focus area is not supported.");
        }

        Rect cnvRect = convertToCameraCoordinate(rect);
        int left = cnvRect.left - FOCUS_AREA_TOUCH_SIZE / 2;
        int right = cnvRect.left + FOCUS_AREA_TOUCH_SIZE / 2;
        int top = cnvRect.top - FOCUS_AREA_TOUCH_SIZE / 2;
        int bottom = cnvRect.top + FOCUS_AREA_TOUCH_SIZE / 2;
        if (left < AREA_COORDINATE_MIN) {
            right += AREA_COORDINATE_MIN - left;
            left = AREA_COORDINATE_MIN;
        }
        if (top < AREA_COORDINATE_MIN) {
            bottom += AREA_COORDINATE_MIN - top;
            top = AREA_COORDINATE_MIN;
        }
        if (right > AREA_COORDINATE_MAX) {
            left -= right - AREA_COORDINATE_MAX;
            right = AREA_COORDINATE_MAX;
        }
        if (bottom > AREA_COORDINATE_MAX) {
            top -= bottom - AREA_COORDINATE_MAX;
            bottom = AREA_COORDINATE_MAX;
        }
        // The square keeps its full size because the shifts move it without shrinking it, so
        // getTouchFocusArea recognises it by its 300-unit sides.
        cnvRect.set(left, top, right, bottom);

        ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(new Camera.Area(cnvRect, MAX_WEIGHT));
        params.setFocusAreas(focusAreas);
    }

    /**
     * Reports the focus area back in screen percent only when there is exactly one area no wider
     * or taller than the touch square, so only areas set by touch are returned; otherwise null.
     */
    private String getTouchFocusArea(Camera.Parameters params) throws Exception {
        String strAreaRect = null;

        if (params == null) {
            throw new IllegalStateException("params == null");
        }
        if (isAutoFocusSupported() == false) {
            throw new IllegalStateException("touch focus area is not supported.");
        }

        List<Camera.Area> focusAreas = params.getFocusAreas();
        if (focusAreas != null && focusAreas.size() == 1) {
            Rect areaRect = focusAreas.get(0).rect;
            if (areaRect.width() <= FOCUS_AREA_TOUCH_SIZE
                    && areaRect.height() <= FOCUS_AREA_TOUCH_SIZE) {

                Rect rect = convertToScreenCoordinate(areaRect);
                strAreaRect = rect.flattenToString();
            }
        }
        return strAreaRect;
    }

    /**
     * Stores the option without touching the camera; it is applied in takePicture and saved by
     * terminateCamera. Throws unless location hardware exists and the value is one of the two GPS
     * values.
     */
    private void setGpsInfo(String value) throws Exception {
        if (value == null) {
            throw new IllegalStateException("value is empty");
        }
        ArrayList<String> gpsValues = getSupportedValues(KEY_GPS_INFO, String.class);
        if (gpsValues == null) {
            throw new IllegalStateException("gps info is not supported.");
        }
        if (gpsValues.contains(value) == false) {
            throw new IllegalStateException("This value of gps info is not supported.");
        }
        mCurrentGpsInfo = value;
    }

    /**
     * Throws when location hardware is missing; get catches that and returns null. The result can
     * be null when nothing was restored or set.
     */
    private String getGpsInfo() {
        ArrayList<String> gpsValues = getSupportedValues(KEY_GPS_INFO, String.class);
        if (gpsValues == null) {
            throw new IllegalStateException("gps info is not supported.");
        }
        return mCurrentGpsInfo;
    }

    /**
     * Accepts only auto, off or on, and only when the camera reports them.
     */
    private void setFlashMode(Camera.Parameters params, String value) throws Exception {
        if (value == null || params == null) {
            throw new IllegalStateException("value is empty or params == null");
        }
        ArrayList<String> flashValues = getSupportedValues(KEY_FLASH_MODE, String.class);
        if (flashValues == null) {
            throw new IllegalStateException("flash mode is not supported.");
        }
        if (flashValues.contains(value) == false) {
            throw new IllegalStateException("This value of flash mode is not supported.");
        }
        params.setFlashMode(value);
    }

    /**
     * Throws when the camera has no flash modes, which get turns into null.
     */
    private String getFlashMode(Camera.Parameters params) throws Exception {
        if (params == null) {
            throw new IllegalStateException("params == null");
        }
        ArrayList<String> flashValues = getSupportedValues(KEY_FLASH_MODE, String.class);
        if (flashValues == null) {
            throw new IllegalStateException("flash mode is not supported.");
        }
        return params.getFlashMode();
    }

    private void setAel(Camera.Parameters params, String value) throws Exception {
        if (value == null || params == null) {
            throw new IllegalStateException("value is empty or params == null");
        }
        ArrayList<String> aelValues = getSupportedValues(KEY_AEL, String.class);
        if (aelValues == null) {
            throw new IllegalStateException("ael is not supported.");
        }
        if (aelValues.contains(value) == false) {
            throw new IllegalStateException("This value of ael is not supported.");
        }

        params.setAutoExposureLock(Boolean.parseBoolean(value));
    }

    private void setAwbLock(Camera.Parameters params, String value) throws Exception {
        if (value == null || params == null) {
            throw new IllegalStateException("value is empty or params == null");
        }

        ArrayList<String> awbValues = getSupportedValues(KEY_AWB_LOCK, String.class);
        if (awbValues == null) {
            throw new IllegalStateException("awb is not supported.");
        }
        if (awbValues.contains(value) == false) {
            throw new IllegalStateException("This value of awb is not supported.");
        }

        params.setAutoWhiteBalanceLock(Boolean.parseBoolean(value));
    }

    /**
     * Sets the picture size, then finds the widest preview size with the same aspect ratio. If
     * that differs from the current preview size, preview is stopped, the new size written, zoom
     * clamped to the new maximum and preview restarted. Throws when the value is not in the
     * filtered list or no preview size matches.
     */
    private void setPictureSize(Camera.Parameters params, String value) throws Exception {
        if (mCamera == null || value == null || params == null) {
            throw new IllegalStateException("value is empty or params == null");
        }
        ArrayList<String> pictureSizeArrays = getSupportedValues(KEY_PICTURE_SIZE,
                String.class);
        if (pictureSizeArrays == null) {
            throw new IllegalStateException("picture size is not supported.");
        }
        if (pictureSizeArrays.contains(value) == false) {
            throw new IllegalStateException(
                    "This value of picture size is not supported.");
        }
        params.set(KEY_PICTURE_SIZE, value);

        Camera.Size currentPreviewSize = params.getPreviewSize();
        // Search for preview size that can be set this value.
        ArrayList<Camera.Size> previewSizeArrays = getSupportedValues(KEY_PREVIEW_SIZE,
                Camera.Size.class);
        Camera.Size newPreviewSize = getMaxPreviewSize(previewSizeArrays,
                params.getPictureSize());
        if (newPreviewSize == null) {
            throw new IllegalStateException(
                    "preview size is not existed to set for the current picture size.");
        }

        if (newPreviewSize.equals(currentPreviewSize) == false) {
            stopPreview();
            params.setPreviewSize(newPreviewSize.width, newPreviewSize.height);
            mCamera.setParameters(params);
            if (isZoomSupported()) {
                Camera.Parameters camParams = mCamera.getParameters();
                int zoomLv = camParams.getZoom();
                int maxZoom = camParams.getMaxZoom();
                if (zoomLv > maxZoom) {
                    camParams.setZoom(maxZoom);
                    // The clamp is copied into params as well, so the final write in set does not
                    // bring back the out-of-range level.
                    params.setZoom(maxZoom);
                    mCamera.setParameters(camParams);
                }
            }
            startPreview();
        }
    }

    /**
     * Requires autofocus support as well as the mode being listed by the camera; this throws for
     * every mode when isAutoFocusSupported is false.
     */
    private void setFocusMode(Camera.Parameters params, String value)  {
        if (mCamera == null || value == null || params == null) {
            throw new IllegalStateException("value is empty or params == null");
        }
        if (isAutoFocusSupported() == false) {
            throw new IllegalStateException("touch focus area is not supported.");
        }
        ArrayList<String> focusModes = getSupportedValues(KEY_FOCUS_MODE, String.class);
        if (focusModes == null) {
            throw new IllegalStateException("focus mode is not supported.");
        }
        if (focusModes.contains(value) == false) {
            throw new IllegalStateException("This value of focus mode is not supported.");
        }
        params.setFocusMode(value);
    }

    /**
     * Reads hardware flags into the static fields, sets mFirstLaunch from whether the settings
     * store for this mode holds a camera id, and gets the location manager once. Must run before
     * getCameraId, which may store a new id.
     */
    private void init(Context context, int cameraMode) {
        mHasFocusHW = checkFocusHW(context);
        mHasLocationHW = checkLocationHW(context);
        AppSettingStore settings;
        if (cameraMode == 0) {
            settings = AppSettingStore.getInstance();
        } else {
            settings = AppSettingStore.getInstanceForDebug();
        }

        int sessionCameraId = settings.getSsCameraId();
        if (sessionCameraId == INVALID_CAMERA_ID) {
            mFirstLaunch = true;
        } else {
            mFirstLaunch = false;
        }

        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Maps Surface rotation constants to degrees; an unknown value is logged and treated as 0.
     */
    private int getDegrees(int rotation) {
        int degrees = 0;
        if (rotation == Surface.ROTATION_0) {
            degrees = 0;
        } else if (rotation == Surface.ROTATION_90) {
            degrees = 90;
        } else if (rotation == Surface.ROTATION_180) {
            degrees = 180;
        } else if (rotation == Surface.ROTATION_270) {
            degrees = 270;
        } else {
            PmoLog.e(TAG, "Display rotation is unknown.");
        }
        return degrees;
    }

    /**
     * Opens the camera, applies parameters saved for this mode and pulls the GPS option out of
     * them, since terminateCamera stored it there. On failure mCamera may stay null or be open
     * without the restored parameters.
     */
    private void initCamera(int cameraId, int cameraMode) {
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters params = mCamera.getParameters();
            // restore parameters
            CameraStore.restoreCameraParameters(params, cameraMode);

            mCurrentGpsInfo = params.get(KEY_GPS_INFO);
            mCamera.setParameters(params);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    /**
     * Both preview initialisers attach the target and start preview; failures are logged and
     * reported, and Errors are also rethrown.
     */
    private void initPreviewSurface(SurfaceHolder surface) {
        try {
            mCamera.setPreviewDisplay(surface);
            startPreview();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    private void initPreviewTexture(SurfaceTexture surface) {
        try {
            mCamera.setPreviewTexture(surface);
            startPreview();
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
        } catch (Error e) {
            PmoLog.e(TAG, e);
            SiteCatalystHelper.sendCameraError(1, e);
            throw e;
        }
    }

    /**
     * Saves the parameters with the current GPS option added, so initCamera can restore both. Auto
     * review is ended before the handler is set to null because cancelAutoReview needs the
     * handler. Preview is stopped before the camera is released and cleared.
     */
    private void terminateCamera(int cameraMode) {
        if (mCamera != null) {

            // カメラパラメータの退避処理
            Camera.Parameters params = mCamera.getParameters();
            if (mCurrentGpsInfo != null) {
                params.set(KEY_GPS_INFO, mCurrentGpsInfo);
            }
            mCurrentGpsInfo = null;
            CameraStore.storeCameraParameters(params, cameraMode);

            cancelAutoReview();
            mAutoReviewHandler = null;
            stopPreview();

            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Asks both providers for updates, then returns the last known GPS fix, or the network fix
     * when GPS has none; null when neither exists or the manager is gone.
     */
    private Location getCurrentLocation() {
        Location loc = null;
        if (mLocationManager != null) {
            requestLocationUpdate();
            loc = mLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null) {
                loc = mLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        return loc;
    }

    // Camera座標系 -1000 -> 1000
    private Rect convertToCameraCoordinate(Rect rect) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        Rect result;
        if (rect == null) {
            result = null;
        } else {
            // Screen座標系 0 -> 100
            left = (int)((float)rect.left / 100.0f * 2000.0f - 1000.0f);
            right = (int)((float)rect.right / 100.0f * 2000.0f - 1000.0f);
            top = (int)((float)rect.top / 100.0f * 2000.0f - 1000.0f);
            bottom = (int)((float)rect.bottom / 100.0f * 2000.0f - 1000.0f);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);
            int adjustOrientation = (info.orientation - mCurrentDisplayOrientation + 360) % 360;

            if (adjustOrientation == 90) {
                result = new Rect(top, -right, bottom, -left);
            } else if (adjustOrientation == 180) {
                result = new Rect(-right, -bottom, -left, -top);
            } else if (adjustOrientation == 270) {
                result = new Rect(-bottom, left, -top, right);
            } else {
                // 0度の場合
                result = new Rect(left, top, right, bottom);
            }
        }
        return result;
    }

    // Screen座標系 0 -> 100
    private Rect convertToScreenCoordinate(Rect rect) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        Rect result;
        if (rect == null) {
            result = null;
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraIds.get(mCurrentSelectedCamera), info);
            int adjustOrientation = (mCurrentDisplayOrientation - info.orientation + 360) % 360;

            if (adjustOrientation == 90) {
                left = rect.top;
                top = -rect.right;
                right = rect.bottom;
                bottom = -rect.left;
            } else if (adjustOrientation == 180) {
                left = -rect.right;
                top = -rect.bottom;
                right = -rect.left;
                bottom = -rect.top;
            } else if (adjustOrientation == 270) {
                left = -rect.bottom;
                top = rect.left;
                right = -rect.top;
                bottom = rect.right;
            } else {
                // 0度の場合
                left = rect.left;
                top = rect.top;
                right = rect.right;
                bottom = rect.bottom;
            }
            // Camera座標系 -1000 -> 1000 を Screen座標系 0 -> 100 へ変換
            left = ((left + 1000) * 100 / 2000);
            top = ((top + 1000) * 100 / 2000);
            right = ((right + 1000) * 100 / 2000);
            bottom = ((bottom + 1000) * 100 / 2000);
            result = new Rect(left, top, right, bottom);
        }
        return result;
    }

    /**
     * Registers this listener for each provider that is currently enabled; disabled providers are
     * skipped, and onProviderEnabled requests again when one comes back.
     */
    private void requestLocationUpdate() {
        if (mLocationManager != null) {
            boolean isNetworkEnabled = mLocationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isNetworkEnabled == true) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME,
                        LOCATION_UPDATE_MIN_DISTANCE, this);
            }

            boolean isGpsEnabled = mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGpsEnabled == true) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
            }
        }
    }
    /**
     * Posted by the picture callback after AUTOREVIEW_DURATION; removed by cancelAutoReview so an
     * earlier manual end does not leave a second run pending.
     */
    private final Runnable mAutoReviewRunable = new Runnable() {

        @Override
        public void run() {
            cancelAutoReview();
        }
    };
}
