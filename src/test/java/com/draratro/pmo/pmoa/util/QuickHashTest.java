package com.draratro.pmo.pmoa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.draratro.pmo.pmoa.application.exception.UploadIntentServiceException;
import com.draratro.pmo.pmoa.upload.core.UploadServiceUtil;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadItemResult;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quick hash that an upload sends with each file (SQ-Hash). */
@RunWith(RobolectricTestRunner.class)
public class QuickHashTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] bytes) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void uploadItemGetsTheHashOfItsBytes() throws Exception {
        File photo = file("a.jpg", new byte[] {1, 2, 3, 4, 5});
        UploadItemDto item = new UploadItemDto(photo.getPath(), 0, 1, false, null, null);

        UploadServiceUtil.generateHashValues(item);

        assertEquals("SQ-Hash", item.mHashType);
        assertEquals("1.0", item.mHashVer);
        assertEquals("1.0", item.mHashLibVersion);
        // The same bytes under another name give the same hash (the auto-upload ignore list rests
        // on it); one changed byte shows as a contents difference.
        assertEquals(item.mHash, SQHashUtil.createHash(file("copy.jpg", new byte[] {1, 2, 3, 4, 5}).getPath()));
        File changed = file("b.jpg", new byte[] {1, 2, 3, 4, 6});
        assertNotEquals(item.mHash, SQHashUtil.createHash(changed.getPath()));
        assertEquals("Different: ContentsHash ", SQHashUtil.compRes(SQHashUtil.compareHash(changed.getPath(), item.mHash)));
    }

    @Test
    public void missingFileAndMalformedHashAreRefused() throws Exception {
        UploadItemDto missing = new UploadItemDto(new File(tmp.getRoot(), "gone.jpg").getPath(), 0, 1, false, null, null);
        try {
            UploadServiceUtil.generateHashValues(missing);
            fail();
        } catch (UploadIntentServiceException expected) {
            assertEquals(UploadItemResult.FILE_NOT_FOUND, missing.mResult);
        }
        try {
            SQHashUtil.getAlgorithmVersionFromHash("not-a-hash");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
