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
import java.util.Date;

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
    static byte[] animatedGif(int delayMs, int... rgbs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int rgb : rgbs) {
                byte[] r = {(byte) (rgb >> 16), 0}, g = {(byte) (rgb >> 8), 0}, b = {(byte) rgb, 0};
                BufferedImage frame = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(1, 2, r, g, b));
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
        Store.Item gif = addGif(animatedGif(200, 0xFF0000, 0x0000FF));
        addAlbum(server.store.testUser, "Moving", gif);
        Activity album = openAlbum(1, "Moving");
        tapItem(album, gif.id);
        ContentViewerActivity viewer = await(ContentViewerActivity.class);

        tapPlayIcon(viewer);
        GifViewerActivity player = await(GifViewerActivity.class);
        GifView view = (GifView) player.findViewById(R.id.gif_view);
        assertTrue(waitFor(() -> view.getVisibility() == View.VISIBLE && view.getWidth() > 0, 15000));

        assertEquals(0xFF0000, centreColour(view));
        Thread.sleep(250);
        assertEquals(0x0000FF, centreColour(view));
        Thread.sleep(250);
        assertEquals(0xFF0000, centreColour(view));
    }
}
