/*
 * Saves, restores and clears the capture screen's camera settings as one flattened
 * Camera.Parameters string kept in AppSettingStore. storeCameraParameters adjusts a few live
 * values and then writes the string. restoreCameraParameters either loads that string back into
 * the given parameters or, when the store returns INVALID_CAMERA_PARAMETERS, applies a fixed
 * default set. resetCameraParameters clears the entry. All three choose the store by cameraMode: 0
 * means AppSettingStore.getInstance() and any other value means getInstanceForDebug(), so callers
 * must pass the same mode to reach the same saved string.
 */
package com.draratro.pmo.pmoa.sscollection.camera2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;

import java.util.ArrayList;
import java.util.List;

public final class CameraStore {

    /**
     * Value the stored string is compared with in restoreCameraParameters to choose between the
     * default set and unflatten.
     */
    private static final String INVALID_CAMERA_PARAMETERS = "";
    /**
     * Metering rectangle in Camera.Area coordinates, which span -1000 to 1000 on each axis, so
     * -800..800 covers the central 80 percent of the width and of the height.
     */
    private static final int DEFALUT_METERING_AREA_LEFT = -800;
    private static final int DEFALUT_METERING_AREA_TOP = -800;
    private static final int DEFALUT_METERING_AREA_RIGHT = 800;
    private static final int DEFALUT_METERING_AREA_BOTTOM = 800;
    /**
     * Focus rectangle -500..500 covers the central half of each axis, which is a quarter of the
     * frame area.
     */
    private static final int DEFALUT_FOCUS_AREA_LEFT = -500;
    private static final int DEFALUT_FOCUS_AREA_TOP = -500;
    private static final int DEFALUT_FOCUS_AREA_RIGHT = 500;
    private static final int DEFALUT_FOCUS_AREA_BOTTOM = 500;
    /**
     * Highest weight Camera.Area accepts (its range is 1 to 1000); with a single area, the weight
     * only has to be valid.
     */
    private static final int MAX_WEIGHT = 1000;
    /**
     * getDefaultPictureSize stops at the first size for which CameraSettings.getSizeAsMPixels
     * returns exactly this number.
     */
    private static final int DEFAULT_PICTURE_SIZE = 8; //8MP

    /*
     * Custom camera parameter for the GPS information setting.
     */
    public static final String PMO_CAMERA_PARAMERTERS_GPS_INFO = "pmo-gps-info";
    /**
     * GeoTagModeDialog offers exactly these two values as its choices for the custom key.
     */
    public static final String PMO_CAMERA_PARAMERTERS_GPS_INFO_ON = "pmo-gps-info-saved"; // on
    public static final String PMO_CAMERA_PARAMERTERS_GPS_INFO_OFF = "pmo-gps-info-not-saved"; // off

    /**
     * Writes the parameters to the store after forcing AE and AWB unlocked, zoom to 0 and one
     * central focus area, so the saved string never carries a lock or a zoom. The passed object is
     * changed in place as well. A null argument leaves the store untouched.
     */
    public static void storeCameraParameters(Camera.Parameters parameters, int cameraMode) {
        if (parameters == null) {
            return;
        }
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(false);
        }
        if (parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(false);
        }
        if (parameters.isZoomSupported()) {
            parameters.setZoom(0);
        }
        // Areas are set only when the device reports at least one focus area.
        if (0 < parameters.getMaxNumFocusAreas()) {
            ArrayList<Camera.Area> ccafList = new ArrayList<Camera.Area>(1);
            Rect rect = new Rect(DEFALUT_FOCUS_AREA_LEFT, DEFALUT_FOCUS_AREA_TOP, DEFALUT_FOCUS_AREA_RIGHT, DEFALUT_FOCUS_AREA_BOTTOM);
            ccafList.add(new Camera.Area(rect, MAX_WEIGHT));
            parameters.setFocusAreas(ccafList);
        }
        AppSettingStore store = (cameraMode == 0) ? AppSettingStore.getInstance() : AppSettingStore.getInstanceForDebug();
        store.setSsCameraParameters(parameters.flatten());
    }

    /**
     * With a saved string, loads it into the given object through unflatten. Otherwise it applies
     * the defaults below, each guarded by its own capability check so that values the device does
     * not offer are skipped. A null argument does nothing.
     */
    public static void restoreCameraParameters(Camera.Parameters parameters, int cameraMode) {
        if (parameters == null) {
            return;
        }
        AppSettingStore store = (cameraMode == 0) ? AppSettingStore.getInstance() : AppSettingStore.getInstanceForDebug();
        String flattenedSsCameraParameters = store.getSsCameraParameters();
        // Nothing saved yet: build defaults. Each supported-list check also handles a null list,
        // which the device may return when it does not report that setting.
        if (flattenedSsCameraParameters.equals(INVALID_CAMERA_PARAMETERS)) {
            if (parameters.getSupportedWhiteBalance() != null && parameters.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                /* Set White Balance to AUTO */
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
            if (parameters.isZoomSupported()) {
                /* Set Zoom to Min */
                parameters.setZoom(0);
            }
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                /* Set Flash Mode to OFF */
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (parameters.getSupportedColorEffects() != null) {
                /* Set Color to No Effect */
                parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
            }
            if (parameters.getSupportedPictureFormats() != null && parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG)) {
                /* Set Format to JPEG */
                parameters.setPictureFormat(ImageFormat.JPEG);
            }
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                /* Set Focus Type to Continuous */
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // The String list is only checked for null, as a sign that the device reports picture
            // sizes at all; the size itself comes from getDefaultPictureSize.
            ArrayList<String> pictureSizeList = CameraSettings.getSupportedValues(parameters, CameraSettings.KEY_PICTURE_SIZE, String.class);
            if (pictureSizeList != null) {
                Camera.Size size = getDefaultPictureSize(parameters);
                if (size != null) {
                    /* Set Image Size to 8M */
                    parameters.setPictureSize(size.width, size.height);
                }
                // The preview size is derived from the picture size chosen above. That size may
                // still be null here and is passed as it is to CameraSettings.getMaxPreviewSize.
                List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
                if (previewSizeList != null) {
                    size = CameraSettings.getMaxPreviewSize(previewSizeList, size);
                    if (size != null) {
                        /* Set Preview Size matched with AspectRatio of PictureSize */
                        parameters.setPreviewSize(size.width, size.height);
                    }
                }
            }
            // Default metering and focus areas are written only where the device accepts at least
            // one area of that kind.
            if (0 < parameters.getMaxNumMeteringAreas()) {
                ArrayList<Camera.Area> meteringAreaList = new ArrayList<Camera.Area>(1);
                Rect rect = new Rect(DEFALUT_METERING_AREA_LEFT, DEFALUT_METERING_AREA_TOP, DEFALUT_METERING_AREA_RIGHT, DEFALUT_METERING_AREA_BOTTOM);
                meteringAreaList.add(new Camera.Area(rect, MAX_WEIGHT));
                parameters.setMeteringAreas(meteringAreaList);
            }
            if (0 < parameters.getMaxNumFocusAreas()) {
                ArrayList<Camera.Area> ccafList = new ArrayList<Camera.Area>(1);
                Rect rect = new Rect(DEFALUT_FOCUS_AREA_LEFT, DEFALUT_FOCUS_AREA_TOP, DEFALUT_FOCUS_AREA_RIGHT, DEFALUT_FOCUS_AREA_BOTTOM);
                ccafList.add(new Camera.Area(rect, MAX_WEIGHT));
                parameters.setFocusAreas(ccafList);
            }
            /* Set GPS information to NOT_SAVE */
            parameters.set(PMO_CAMERA_PARAMERTERS_GPS_INFO, PMO_CAMERA_PARAMERTERS_GPS_INFO_OFF);
        } else {
            // A saved string exists, so unflatten loads what storeCameraParameters flattened into
            // the given object.
            parameters.unflatten(flattenedSsCameraParameters);
        }
    }

    /**
     * Clears the saved string for the given mode. Which path restore takes afterwards depends on
     * what the store then returns from getSsCameraParameters.
     */
    public static void resetCameraParameters(int cameraMode) {
        AppSettingStore store = (cameraMode == 0) ? AppSettingStore.getInstance() : AppSettingStore.getInstanceForDebug();
        store.clearSsCameraParameters();
    }

    /**
     * Scans the sizes in list order and keeps the one with the largest getSizeAsPixels count seen
     * so far, but stops at the first whose getSizeAsMPixels equals DEFAULT_PICTURE_SIZE. For
     * entries rating 5, 12 and 8 megapixels in that order, the 5 is taken, the 12 replaces it,
     * then the 8 replaces that and ends the loop. Null parameters or no size list give null.
     */
    private static Camera.Size getDefaultPictureSize(Camera.Parameters parameters) {
        Camera.Size defaultSize = null;
        if (parameters != null) {
            List<Camera.Size> supportedSizeList = CameraSettings.getSupportedValues(parameters, CameraSettings.KEY_PICTURE_SIZE, Camera.Size.class);
            if (supportedSizeList != null) {
                for (int i = 0; i < supportedSizeList.size(); i++) {
                    Camera.Size size = supportedSizeList.get(i);
                    int sizeAsMPixel = CameraSettings.getSizeAsMPixels(size.width, size.height);
                    int sizeAsPixel = CameraSettings.getSizeAsPixels(size.width, size.height);
                    // This stays zero while nothing is kept, so the first size whose pixel count
                    // is above 0 is taken.
                    int sizeAsPixelOfDefault = 0;
                    if (defaultSize != null) {
                        sizeAsPixelOfDefault = CameraSettings.getSizeAsPixels(defaultSize.width, defaultSize.height);
                    }
                    if (sizeAsPixelOfDefault < sizeAsPixel) {
                        defaultSize = size;
                    }
                    if (sizeAsMPixel == DEFAULT_PICTURE_SIZE) {
                        defaultSize = size;
                        break;
                    }
                }
            }
        }
        return defaultSize;
    }
}
