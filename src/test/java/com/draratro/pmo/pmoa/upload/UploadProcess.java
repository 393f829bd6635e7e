package com.draratro.pmo.pmoa.upload;

import android.os.Environment;

import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Test process state for the upload part. Robolectric gives each test a new application and empty
 * preferences, but the app's singletons live in static fields that outlive a test; clearing them
 * gives the next test what a newly started process has. Also makes the camera pictures that the
 * tests upload (real JPEG files on the emulated external storage).
 */
public final class UploadProcess {

    private static final String[][] SINGLETONS = {
        { "com.draratro.pmo.pmoa.application.diskcache.PreferenceStore", "sPref" },
        { "com.draratro.pmo.pmoa.application.account.AccountManager", "sInstance" },
        { "com.draratro.pmo.pmoa.application.diskcache.AppSettingStore", "sInstance" },
    };

    private UploadProcess() {
    }

    /** A new process: no account, settings or upload models in memory. */
    public static void fresh() throws Exception {
        UploadModelHelper.releaseUploadModelInstance();
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A camera picture: a JPEG of the given size and colour under DCIM/Camera. */
    public static File photo(String name, int width, int height, int rgb) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
