package com.draratro.pmo.pmoa.contentviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.contentviewer.gif.GifView;
import com.draratro.pmo.pmoa.contentviewer.gif.GifViewerActivity;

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

import jp.co.draratro.tablet.PersonalSpace.R;
import server.Store;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewerActivityTest extends AlbumsTestBase {

    /** An animated GIF as a camera app would save it: one frame per colour, each shown delayMs. */
    static byte[] animatedGif(int delayMs, int[] rgbs) throws Exception {
        return animatedGif(delayMs, 40, 30, rgbs);
    }

    static byte[] animatedGif(int delayMs, int width, int height, int[] rgbs) throws Exception {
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

    static Store.Item addGif(byte[] gif) {
        synchronized (server.store) {
            Store.Item item = server.store.addItem(server.store.testUser, "anim.gif", gif, new Date());
            item.mimeType = "image/gif";
            return item;
        }
    }

    /** Taps the play icon in the middle of the shown page, once the page shows its picture. */
    static void tapPlayIcon(ContentViewerActivity viewer) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewpager);
        String tag = ContentViewPagerAdapter.getContentViewTag(pager.getCurrentItem());
        assertTrue(waitFor(() -> pager.findViewWithTag(tag) != null
                && pager.findViewWithTag(tag).findViewById(R.id.content_status_icon).getVisibility() == View.VISIBLE, 10000));
        View image = pager.findViewWithTag(tag).findViewById(R.id.contentView);
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
    }

    private static int centreColour(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    public void gifAnimatesFrameByFrame() throws Exception {
        Store.Item gif = addGif(animatedGif(200, new int[] {0xFF0000, 0x0000FF}));
        addAlbum(server.store.testUser, "Moving", gif);
        Activity album = openAlbum(1, "Moving");
        tapItem(album, gif.id);
        ContentViewerActivity viewer = await(ContentViewerActivity.class);

        tapPlayIcon(viewer);
        GifViewerActivity player = await(GifViewerActivity.class);
        GifView view = (GifView) player.findViewById(R.id.gif_view);
        assertTrue(waitFor(() -> view.getVisibility() == View.VISIBLE && view.getWidth() > 0, 15000));

        // Each frame stays for its delay, then the next one is drawn, and the last is followed by the first.
        Thread.sleep(250);
        assertEquals(0x0000FF, centreColour(view));
        Thread.sleep(250);
        assertEquals(0xFF0000, centreColour(view));
        Thread.sleep(250);
        assertEquals(0x0000FF, centreColour(view));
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
        Store.Item gif = addGif(animatedGif(100, 470, 470, colours));
        addAlbum(server.store.testUser, "Moving", gif);
        Activity album = openAlbum(1, "Moving");
        tapItem(album, gif.id);
        ContentViewerActivity viewer = await(ContentViewerActivity.class);
        tapPlayIcon(viewer);
        GifViewerActivity player = await(GifViewerActivity.class);
        GifView view = (GifView) player.findViewById(R.id.gif_view);
        assertTrue(waitFor(() -> view.getVisibility() == View.VISIBLE && view.getWidth() > 0, 30000));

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
