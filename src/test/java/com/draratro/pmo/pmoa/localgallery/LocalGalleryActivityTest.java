/*
 * Checks which device pictures the local gallery lets a user pick, and what it hands back.
 * onDevice writes JPEG files and registers them with the media store so the gallery lists them.
 * tapCell waits for a listed file's cell to show, then clicks it. picked reads the selected paths
 * from the result intent set when the gallery finishes. Each test opens the gallery through the
 * host with a request DTO and checks three things: the toast on an unsupported file, the next
 * button's state and the returned paths.
 */
package com.draratro.pmo.pmoa.localgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.draratro.pmo.pmoa.album.AlbumsTestBase;
import com.draratro.pmo.pmoa.common.CommonItemDto;
import com.draratro.pmo.pmoa.testsupport.MediaStoreProvider;
import com.draratro.pmo.pmoa.testsupport.Photos;
import com.draratro.pmo.pmoa.testsupport.Ui;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.draratro.tablet.PersonalSpace.R;

/** Picking from the device's pictures: selection rules of the local gallery. */
public class LocalGalleryActivityTest extends AlbumsTestBase {

    /** Puts pictures on the device, as the camera and the media scanner would. */
    private static List<String> onDevice(String... names) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
            // The third argument is the name's hash masked to its low 24 bits, so it always lies
            // in 0..16777215 and is never negative.
            Files.write(photo.toPath(), Photos.jpeg(64, 48, name.hashCode() & 0xFFFFFF));
            MediaStoreProvider.add(photo);
            // Returned in argument order, so tests can address each file by index.
            paths.add(photo.getPath());
        }
        return paths;
    }

    /** The shown gallery cell of this file. */
    private static View cell(View view, String path) {
        // Only a shown view counts, so a hidden cell with the same tag doesn't match. The tag must
        // be an InlineItem whose mFilePath equals the path exactly.
        return Ui.find(view, View.class, v -> v.isShown() && v.getTag(R.id.tag_inline_layout_item) instanceof InlineItem
                && path.equals(((InlineItem) v.getTag(R.id.tag_inline_layout_item)).mFilePath));
    }

    private static void tapCell(Activity gallery, String path) {
        // waitFor only reports success, so the cell is looked up again before the click.
        assertTrue(waitFor(() -> cell(gallery.getWindow().getDecorView(), path) != null, 10000));
        cell(gallery.getWindow().getDecorView(), path).performClick();
    }

    private static List<String> picked(Activity gallery) {
        // Fails with a NullPointerException if the gallery set no result or the extra is missing.
        LocalGalleryResultIntentDto result = shadowOf(gallery).getResultIntent()
                .getParcelableExtra("INTENT_KEY_LOCAL_GALLERY_RESULT");
        List<String> paths = new ArrayList<>();
        // Paths keep the order of mSelectedItemList.
        for (CommonItemDto item : result.mSelectedItemList) {
            paths.add(item.mPath);
        }
        return paths;
    }

    @Test
    public void avatarPickIsOneSupportedPicture() throws Exception {
        List<String> paths = onDevice("a.jpg", "b.jpg", "c.bmp");
        // As the settings screen opens it for a new avatar.
        LocalGalleryRequestIntentDto request = new LocalGalleryRequestIntentDto(true);
        request.mSelectableCount = 1;
        request.mDisplayContentTypeFilter = 1;
        Activity gallery = host.open(new Intent(RuntimeEnvironment.getApplication(), LocalGalleryActivity.class)
                .putExtra("INTENT_KEY_LOCAL_GALLERY_DATA", request));
        View upload = gallery.findViewById(R.id.local_gallery_next_btn);

        // The .bmp file is rejected with the format toast, and the button stays disabled because
        // nothing is selected.
        tapCell(gallery, paths.get(2));
        assertEquals(gallery.getString(R.string.str_error_upload_mediafileformatinvalid), ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isEnabled());
        tapCell(gallery, paths.get(0));
        // With mSelectableCount 1, tapping b after a leaves only b selected, as the single-path
        // result below shows.
        tapCell(gallery, paths.get(1));
        assertTrue(upload.isEnabled());
        upload.performClick();

        assertTrue(gallery.isFinishing());
        assertEquals(List.of(paths.get(1)), picked(gallery));
    }

    @Test
    public void manyPicksButNoUnsupportedVideo() throws Exception {
        List<String> paths = onDevice("a.jpg", "b.jpg", "clip.mts");
        // As the common select screen opens it to add items.
        Activity gallery = host.open(new Intent(RuntimeEnvironment.getApplication(), LocalGalleryActivity.class)
                .putExtra("INTENT_KEY_LOCAL_GALLERY_DATA", new LocalGalleryRequestIntentDto()));

        tapCell(gallery, paths.get(0));
        // The .mts clip is rejected with the format toast even under the default request, and a
        // stays selected.
        tapCell(gallery, paths.get(2));
        assertEquals(gallery.getString(R.string.str_error_upload_mediafileformatinvalid), ShadowToast.getTextOfLatestToast());
        tapCell(gallery, paths.get(1));
        gallery.findViewById(R.id.local_gallery_next_btn).performClick();

        assertEquals(2, picked(gallery).size());
        // Order isn't asserted, only that both JPEGs came back.
        assertTrue(picked(gallery).containsAll(List.of(paths.get(0), paths.get(1))));
    }
}
