package com.draratro.pmo.pmoa.contentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.contentviewer.gif.GifView;
import com.draratro.pmo.pmoa.contentviewer.gif.GifViewerActivity;
import com.draratro.pmo.pmoa.settings.SettingsActivity;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewerActivityTest extends AlbumsTestBase {

    /** An animated GIF as a camera app would save it: one frame per colour, each shown delayMs. */
    private static byte[] animatedGif(int delayMs, int[] rgbs) throws Exception {
        return animatedGif(delayMs, 40, 30, rgbs);
    }

    private static byte[] animatedGif(int delayMs, int width, int height, int[] rgbs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int rgb : rgbs) {
                byte[] r = {(byte) (rgb >> 16), 0}, g = {(byte) (rgb >> 8), 0}, b = {(byte) rgb, 0};
                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(1, 2, r, g, b));
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), param);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0))
                        .setAttribute("delayTime", String.valueOf(delayMs / 10));
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, meta), param);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    /** The user's GIF, played from the viewer once it is decoded and laid out. */
    private GifView play(byte[] gif) {
        Store.Item item;
        synchronized (server.store) {
            item = server.store.addItem(server.store.testUser, "anim.gif", gif, new Date());
            item.mimeType = "image/gif";
        }
        GifView view = (GifView) play(item, GifViewerActivity.class).findViewById(R.id.gif_view);
        assertTrue(waitFor(() -> view.getVisibility() == View.VISIBLE && view.getWidth() > 0, 30000));
        return view;
    }

    private static int centreColour(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void gifAnimatesFrameByFrame() throws Exception {
        GifView view = play(animatedGif(200, new int[] {0xFF0000, 0x0000FF}));

        // Each frame stays for its delay, then the next one is drawn, and the last is followed by the
        // first. (The view moves on at most one frame a draw, when the frame's delay has passed.)
        List<Integer> colours = new ArrayList<>();
        List<long[]> drawn = new ArrayList<>();
        assertTrue(waitFor(() -> {
            long before = System.currentTimeMillis();
            int colour = centreColour(view);
            if (colour != 0xFF0000 && colour != 0x0000FF) {
                return false; // no frame drawn yet
            }
            if (colours.isEmpty() || colours.get(colours.size() - 1) != colour) {
                colours.add(colour);
                drawn.add(new long[] {before, System.currentTimeMillis()});
            }
            return colours.size() == 3;
        }, 10000));
        assertEquals(List.of(0x0000FF, 0xFF0000, 0x0000FF), colours);
        for (int i = 1; i < drawn.size(); i++) {
            assertTrue(drawn.get(i)[1] - drawn.get(i - 1)[0] >= 200);
        }
    }

    @Test
    public void comingBackWhileTheGifDecodesStillPlaysIt() throws Exception {
        // Eighty large frames take a while to decode; meanwhile the user opens another screen and
        // comes back, so the viewer decodes the GIF again while the first decode is still running.
        int[] colours = new int[80];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = i % 2 == 0 ? 0xFF0000 : 0x0000FF;
        }
        Store.Item item;
        synchronized (server.store) {
            item = server.store.addItem(server.store.testUser, "anim.gif", animatedGif(100, 470, 470, colours), new Date());
            item.mimeType = "image/gif";
        }
        Activity viewer = play(item, GifViewerActivity.class);
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> loading.getProgress() > 50, 30000));
        host.start(new Intent(app, SettingsActivity.class)).finish();
        host.run();

        // The second decode shows the GIF, and neither decode reports an error.
        GifView view = viewer.findViewById(R.id.gif_view);
        assertTrue(waitFor(() -> view.getVisibility() == View.VISIBLE && view.getWidth() > 0, 30000));
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Under the legacy graphics a drawn bitmap read from a file names that file: the frame index in its name. */
    private static int drawnFrameFile(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("gif__[^(]*\\((\\d+)\\)__").matcher(
                org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowCanvas>extract(canvas).getDescription());
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void framesThatDoNotFitInMemoryComeBackFromTheirFilesInOrder() throws Exception {
        // Ten frames of 470 x 470: the memory cache keeps the last ones, the first ones are read
        // back from the frame files while the GIF plays.
        int[] colours = new int[10];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = 0x100000 * (i + 1) + 0x30;
        }
        GifView view = play(animatedGif(100, 470, 470, colours));

        // Frames 1 and 2 are shown from their own files, one after the other.
        List<Integer> files = new ArrayList<>();
        waitFor(() -> {
            int file = drawnFrameFile(view);
            if (file >= 0 && (files.isEmpty() || files.get(files.size() - 1) != file)) {
                files.add(file);
            }
            return files.size() >= 2;
        }, 20000);
        assertEquals(List.of(1, 2), files.subList(0, Math.min(2, files.size())));
    }
}
