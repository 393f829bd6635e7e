/*
 * Saves android.hardware.Camera settings as a flattened parameter string in AppSettingStore and
 * reapplies them later. storeCameraParameters releases exposure and white-balance locks, resets
 * zoom and sets a central focus area where supported, then saves camParams.flatten().
 * restoreCameraParameters reads the string back. If nothing is saved, it applies a fixed default
 * set, including a picture size from getDefaultPictureSize and a preview size fitted to it;
 * otherwise it unflattens the saved string. resetCameraParameters clears the saved string, and all
 * three methods pick the store instance from the camera mode in the same way.
 */
package com.draratro.pmo.pmoa.sscollection.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;

import com.draratro.pmo.pmoa.application.diskcache.AppSettingStore;

import java.util.ArrayList;
import java.util.List;

public final class CameraStore {

    //-------------------------------------------------------------------------
    // private variables
    //-------------------------------------------------------------------------
    private static final String INVALID_CAMERA_PARAMETERS = "";

    /**
     * Camera.Area rectangles use driver coordinates from -1000 to 1000 on each axis. So the focus
     * box spans the central half of the frame in each direction and the metering box the central
     * 80 percent. MAX_WEIGHT 1000 is the highest weight an area may carry.
     */
    private static final int DEFALUT_FOCUS_AREA_TOP = -500;
    private static final int DEFALUT_FOCUS_AREA_LEFT = -500;
    private static final int DEFALUT_FOCUS_AREA_BOTTOM = 500;
    private static final int DEFALUT_FOCUS_AREA_RIGHT = 500;
    private static final int DEFALUT_METERING_AREA_TOP = -800;
    private static final int DEFALUT_METERING_AREA_LEFT = -800;
    private static final int DEFALUT_METERING_AREA_BOTTOM = 800;
    private static final int DEFALUT_METERING_AREA_RIGHT = 800;

    /**
     * Target size in the units returned by CameraSettings.getSizeAsMPixels; getDefaultPictureSize
     * stops at the first supported size equal to it.
     */
    private static final int DEFAULT_PICTURE_SIZE = 8;
    private static final int MAX_WEIGHT = 1000;

    // pmo-gps-info
    public static final String PMO_CAMERA_PARAMERTERS_GPS_INFO = "pmo-gps-info";
    /**
     * Custom parameter key and values carried inside the flattened string; the default restore
     * path writes the not-saved value.
     */
    public static final String PMO_CAMERA_PARAMERTERS_GPS_INFO_ON = "pmo-gps-info-saved";
    public static final String PMO_CAMERA_PARAMERTERS_GPS_INFO_OFF = "pmo-gps-info-not-saved";

    /**
     * Store current camera parameters.
     *
     * @param camParams
     * @param cameraMode
     */
    public static void storeCameraParameters(Camera.Parameters camParams, int cameraMode) {
        // Modifies camParams in place before flattening, so the caller's own parameters also lose
        // locks, zoom and focus area where supported; a null argument does nothing.
        if (null != camParams) {

            // Restore camera lock.
            if (camParams.isAutoExposureLockSupported()) {
                camParams.setAutoExposureLock(false);
            }
            if (camParams.isAutoWhiteBalanceLockSupported()) {
                camParams.setAutoWhiteBalanceLock(false);
            }

            // Restore zoom.
            if (camParams.isZoomSupported()) {
                camParams.setZoom(0);
            }

            // Restore focus area.
            if (0 < camParams.getMaxNumFocusAreas()) {
                ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>(1);
                focusAreas.add(new Camera.Area(new Rect(DEFALUT_FOCUS_AREA_LEFT, DEFALUT_FOCUS_AREA_TOP, DEFALUT_FOCUS_AREA_RIGHT, DEFALUT_FOCUS_AREA_BOTTOM), MAX_WEIGHT));
                camParams.setFocusAreas(focusAreas);
            }

            // Only CAMERA_FACING_BACK selects the normal store instance, and any other mode value
            // uses the debug instance. Store, restore and reset make the same choice, so they must
            // get the same mode for one camera to share a saved string.
            AppSettingStore appSettings =
                    (cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK) ?
                            AppSettingStore.getInstance() : AppSettingStore.getInstanceForDebug();
            appSettings.setSsCameraParameters(camParams.flatten());
        }
    }

    /**
     * Restore camera parameters.
     *
     * @param camParams
     * @param cameraMode
     */
    public static void restoreCameraParameters(Camera.Parameters camParams, int cameraMode) {
        if (null != camParams) {

            // Get previous camera info.
            AppSettingStore appSettings = (cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK) ?
                    AppSettingStore.getInstance() : AppSettingStore.getInstanceForDebug();
            String camParamsString = appSettings.getSsCameraParameters();
            // A saved string equal to INVALID_CAMERA_PARAMETERS means nothing is stored. In that
            // case each default is applied one by one, and most only when the device reports
            // support for it. Any other string is unflattened onto camParams instead.
            if (camParamsString.equals(INVALID_CAMERA_PARAMETERS)) {
                // Restore white-balance.
                if (null != camParams.getSupportedWhiteBalance()) {
                    if (camParams.getSupportedWhiteBalance().contains(
                            Camera.Parameters.WHITE_BALANCE_AUTO)) {
                        camParams.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                    }
                }
                // Restore zoom.
                if (camParams.isZoomSupported()) {
                    camParams.setZoom(0);
                }
                if (null != camParams.getSupportedFlashModes()) {
                    if (camParams.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
                // Restore color-effect.
                if (null != camParams.getSupportedColorEffects()) {
                    camParams.setColorEffect(Camera.Parameters.EFFECT_NONE);
                }
                if (null != camParams.getSupportedPictureFormats()) {
                    if (camParams.getSupportedPictureFormats().contains(ImageFormat.JPEG)) {
                        camParams.setPictureFormat(ImageFormat.JPEG);
                    }
                }
                // Restore focus mode.
                if (null != camParams.getSupportedFocusModes()) {
                    if (camParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }
                // Restore picture and preview size.
                if (null != CameraSettings.getSupportedValues(camParams, "picture-size", String.class)) {
                    Camera.Size picSize = getDefaultPictureSize(camParams);
                    if (null != picSize) {
                        camParams.setPictureSize(picSize.width, picSize.height);
                    }

                    // Restore preview size.
                    List<Camera.Size> prevSizes = camParams.getSupportedPreviewSizes();
                    if (null != prevSizes) {
                        Camera.Size prevSize = CameraSettings.getMaxPreviewSize(prevSizes, picSize);
                        if (null != prevSize) {
                            camParams.setPreviewSize(prevSize.width, prevSize.height);
                        }
                    }
                }

                // Restore metering area.
                if (0 < camParams.getMaxNumMeteringAreas()) {
                    ArrayList<Camera.Area> meteringAreas = new ArrayList<Camera.Area>(1);
                    meteringAreas.add(new Camera.Area(new Rect(DEFALUT_METERING_AREA_LEFT, DEFALUT_METERING_AREA_TOP, DEFALUT_METERING_AREA_RIGHT, DEFALUT_METERING_AREA_BOTTOM), MAX_WEIGHT));
                    camParams.setMeteringAreas(meteringAreas);
                }

                // Restore focus area.
                if (0 < camParams.getMaxNumFocusAreas()) {
                    ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>(1);
                    focusAreas.add(new Camera.Area(new Rect(DEFALUT_FOCUS_AREA_LEFT, DEFALUT_FOCUS_AREA_TOP, DEFALUT_FOCUS_AREA_RIGHT, DEFALUT_FOCUS_AREA_BOTTOM), MAX_WEIGHT));
                    camParams.setFocusAreas(focusAreas);
                }

                // Restore GPS info flag (not saved).
                camParams.set(PMO_CAMERA_PARAMERTERS_GPS_INFO, PMO_CAMERA_PARAMERTERS_GPS_INFO_OFF);

            } else {
                // Applies the whole saved set in one call; only this branch reflects values
                // written by storeCameraParameters.
                camParams.unflatten(camParamsString);
            }
        }
    }

    /**
     * Reset camera parameters.
     *
     * @param cameraMode
     */
    public static void resetCameraParameters(int cameraMode) {
        // Clears the saved parameter string of the instance chosen by mode, the same choice store
        // and restore make.
        AppSettingStore appSettings =
                (cameraMode == Camera.CameraInfo.CAMERA_FACING_BACK) ?
                        AppSettingStore.getInstance() : AppSettingStore.getInstanceForDebug();
        appSettings.clearSsCameraParameters();
    }

    /**
     * Walks the supported sizes, keeping the one with the most pixels seen so far. It stops at the
     * first size whose getSizeAsMPixels equals DEFAULT_PICTURE_SIZE and returns it, even if a
     * larger size came earlier. Example: a 12 MP size followed by an 8 MP size returns the 8 MP
     * size. If no size matches, the largest is returned. Null params, a null list or an empty list
     * give null.
     */
    private static Camera.Size getDefaultPictureSize(Camera.Parameters params) {
        Camera.Size defaultPictureSize = null;
        int currentPictureSizeInMPixel = 0;
        int defaultPictureSizeInMPixel = DEFAULT_PICTURE_SIZE;
        int currentPictureSizeInPixel = 0;
        int defaultPictureSizeInPixel = 0;

        if (null != params) {
            List<Camera.Size> supportedSizes = CameraSettings.getSupportedValues(
                    params, "picture-size", Camera.Size.class);

            if (null != supportedSizes) {
                // Pick the largest size, or the first one matching the default MPixel size.
                for (int i = 0; i < supportedSizes.size(); i++) {
                    Camera.Size size = supportedSizes.get(i);
                    currentPictureSizeInMPixel = CameraSettings.getSizeAsMPixels(size.width, size.height);
                    currentPictureSizeInPixel = CameraSettings.getSizeAsPixels(size.width, size.height);
                    if (null != defaultPictureSize) {
                        defaultPictureSizeInPixel = CameraSettings.getSizeAsPixels(defaultPictureSize.width, defaultPictureSize.height);
                    }

                    if (currentPictureSizeInPixel > defaultPictureSizeInPixel) {
                        defaultPictureSize = size;
                    }

                    if (currentPictureSizeInMPixel == defaultPictureSizeInMPixel) {
                        defaultPictureSize = size;
                        break;
                    }
                }
            }
        }

        return defaultPictureSize;
    }
}
