/*
 * Checks that a shot from the collection camera screen ends up in a server collection. A camera
 * shadow makes takePicture deliver a real 64 by 48 JPEG. Setup signs in, adds a collection named
 * Mine, declares the camera feature with one back-facing camera, and mounts external storage;
 * teardown clears the camera info. The test opens the camera for that collection, fires the
 * preview surface callbacks and taps the shutter with a down and up touch. It then waits for the
 * collection to hold one JPEG owned by the test user.
 */
package com.draratro.pmo.pmoa.sscollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.draratro.pmo.pmoa.sscollection.camera2.SsCollectionCameraActivity2;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import server.Store;

@Config(shadows = SsCollectionCameraTest.CameraTakingAPicture.class)
public class SsCollectionCameraTest extends StandInBase {

    /** The device's camera: its shutter gives a real JPEG (Robolectric's own gives no bytes). */
    @Implements(Camera.class)
    public static class CameraTakingAPicture extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and jpeg callbacks are each called only when non-null, shutter first;
            // the raw callback is never called.
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                try {
                    // A 64 by 48 RGB image with one white pixel at (10, 10), encoded by ImageIO's
                    // JPEG writer.
                    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                    image.setRGB(10, 10, 0xffffff);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ImageIO.write(image, "jpg", bytes);
                    // The jpeg callback receives the encoded bytes and a null Camera.
                    jpeg.onPictureTaken(bytes.toByteArray(), null);
                } catch (IOException e) {
                    // A write failure becomes an unchecked exception, which the override can throw
                    // without a throws clause.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private Store.Collection mine;

    @Before
    public void signedInWithABackCamera() throws Exception {
        signIn();
        mine = server.store.addCollection(server.store.testUser, "Mine", "");
        Context app = RuntimeEnvironment.getApplication();
        // Declaring the camera feature lets checks of the package manager find a camera on the
        // device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as the back camera, and clearCameraInfo in the teardown
        // removes it again.
        ShadowCamera.addCameraInfo(0, back);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void noCamera() {
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void shotIsQueuedForTheCollection() {
        Activity camera = host.open(new Intent(app, SsCollectionCameraActivity2.class)
                .putExtra("jp.co.draratro.tablet.PersonalSpace.KEY_SS_COLLECTION_ID", mine.id));
        assertTrue(camera instanceof SsCollectionCameraActivity2);
        // the system makes the preview surface
        SurfaceView preview = camera.findViewById(R.id.collection_camera_preview);
        SurfaceHolder holder = preview.getHolder();
        // Each callback registered on the fake holder gets surfaceCreated by hand, as the system
        // would call it once the preview surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        View shoot = camera.findViewById(R.id.collection_camera_shoot);
        // Both events share downTime t, and the up comes 50 ms after the down, making a short tap
        // at (1, 1) on the shoot button.
        long t = SystemClock.uptimeMillis();
        shoot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // The shot has to pass through started services, which servicesRunUntil runs between
        // checks, before the collection holds it.
        assertTrue(servicesRunUntil(() -> {
            synchronized (server.store) {
                return mine.items.size() == 1;
            }
        }));
        synchronized (server.store) {
            // The collection's items map is keyed by item id, and that key looks the item up in
            // the store's items.
            Store.Item shot = server.store.items.get(mine.items.keySet().iterator().next());
            assertEquals("image/jpeg", shot.mimeType);
            assertEquals(server.store.testUser.id, shot.ownerId);
        }
    }
}
