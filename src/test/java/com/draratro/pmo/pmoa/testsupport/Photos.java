package com.draratro.pmo.pmoa.testsupport;

import android.os.Environment;

import com.draratro.pmo.pmoa.common.CommonItemDto;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Pictures as a camera saves them: real JPEGs, one colour with a white disc in the middle. */
public final class Photos {

    private Photos() {
    }

    /** The JPEG bytes of a picture of this size and colour. */
    public static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The pictures as the app's screens hand them to the upload (UploadHelper). */
    public static ArrayList<CommonItemDto> asItems(File... files) {
        ArrayList<CommonItemDto> list = new ArrayList<>();
        for (File f : files) {
            list.add(CommonItemDto.createFromFilePath(f.getPath(), 1, false, f.lastModified()));
        }
        return list;
    }

    /** A camera picture: a JPEG of this size and colour under DCIM/Camera. */
    public static File camera(String name, int width, int height, int rgb) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), jpeg(width, height, rgb));
        return file;
    }
}
