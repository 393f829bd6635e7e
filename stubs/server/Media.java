/*
 * Stand-in for the media processing of the app's web API service: reads uploaded bytes (javax.imageio
 * for pictures, the MP4/3GP boxes for videos), scores pictures, and makes the thumbnails that the
 * app asks for at any size. Only JDK classes.
 */
package server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    static BufferedImage decode(byte[] b) {
        try {
            return b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Spread of the luminance over a 16x16 grid, 0..1: flat pictures score low. */
    static double score(BufferedImage img) {
        double sum = 0, sq = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int c = img.getRGB(x * img.getWidth() / 16, y * img.getHeight() / 16);
                double l = (0.299 * (c >> 16 & 255) + 0.587 * (c >> 8 & 255) + 0.114 * (c & 255)) / 255;
                sum += l;
                sq += l * l;
            }
        }
        double mean = sum / 256;
        return Math.round(Math.min(1, 2 * Math.sqrt(Math.max(0, sq / 256 - mean * mean))) * 1000) / 1000.0;
    }

    /** {width, height, duration ms} from the tkhd and mvhd boxes of an MP4/3GP; 0 where absent. */
    static int[] probeVideo(byte[] b) {
        int[] r = new int[3];
        for (int i = 4; i + 8 < b.length; i++) {
            boolean mvhd = b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd';
            boolean tkhd = b[i] == 't' && b[i + 1] == 'k' && b[i + 2] == 'h' && b[i + 3] == 'd';
            boolean v1 = b[i + 4] == 1;
            if (mvhd && r[2] == 0 && i + 40 < b.length) {
                int o = i + 8 + (v1 ? 16 : 8);
                long scale = u32(b, o), dur = v1 ? u32(b, o + 4) << 32 | u32(b, o + 8) : u32(b, o + 4);
                r[2] = scale > 0 ? (int) (dur * 1000 / scale) : 0;
            } else if (tkhd && r[0] == 0) {
                int o = i + 8 + (v1 ? 32 : 20) + 16 + 36;
                if (o + 8 <= b.length) {
                    r[0] = (int) (u32(b, o) >> 16);
                    r[1] = (int) (u32(b, o + 4) >> 16);
                }
            }
        }
        return r;
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 255L) << 24 | (b[o + 1] & 255L) << 16 | (b[o + 2] & 255L) << 8 | (b[o + 3] & 255L);
    }

    /** A video's stand-in frame (the JDK decodes no video): a plain frame of its size. */
    static BufferedImage frame(int w, int h) {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x303840));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }

    /** size "WxH" fits the picture inside, "N" inside NxN, "N_sq" is a centred square crop. */
    static byte[] thumbnail(BufferedImage src, String size) throws IOException {
        boolean square = size.endsWith("_sq");
        String[] p = size.replace("_sq", "").split("x");
        int w = Integer.parseInt(p[0]), h = p.length > 1 ? Integer.parseInt(p[1]) : w;
        int sx = 0, sy = 0, sw = src.getWidth(), sh = src.getHeight();
        if (square) {
            int s = Math.min(sw, sh);
            sx = (sw - s) / 2;
            sy = (sh - s) / 2;
            sw = s;
            sh = s;
        }
        double k = Math.min(1.0, Math.min((double) w / sw, (double) h / sh));
        int tw = Math.max(1, (int) Math.round(sw * k)), th = Math.max(1, (int) Math.round(sh * k));
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, tw, th, sx, sy, sx + sw, sy + sh, null);
        g.dispose();
        return jpeg(out);
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A small picture for the seed: a gradient with a disc, drawn in code. */
    static byte[] sample(int w, int h, int rgb1, int rgb2) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(rgb1), w, h, new Color(rgb2)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        try {
            return jpeg(img);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
