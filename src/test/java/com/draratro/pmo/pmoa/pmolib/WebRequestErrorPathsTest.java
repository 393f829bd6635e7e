/*
 * Calls WebRequestManager directly against the test server to cover retries on 5xx responses and
 * uploads whose hash matches an existing item. Before each test, the test user's item IDs are
 * gathered under the store's lock, and a manager is created with an access token issued for that
 * user. The manager is shut down after each test. Every call is given a Reply proxy as its
 * listener and blocks in await until onEndRequest.
 */
package com.draratro.pmo.pmoa.pmolib;

import static com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus.SERVER_ERROR;
import static com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus.SUCCEEDED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UploadFileListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Store;

/**
 * The library's answers that the app's jobs rest on and that no screen test reaches: 5xx retries
 * and an upload of a picture the library already holds (the screens' tests cover expired tokens,
 * empty lists, not found, limits, a full storage and a busy server).
 */
public class WebRequestErrorPathsTest extends StandInBase {

    private Store store;
    private WebRequestManager manager;
    private List<String> myItems;

    @Before
    public void signedIn() {
        store = server.store;
        synchronized (store) {
            myItems = new ArrayList<>();
            // Only items owned by the test user are kept, since the upload test needs two of them
            // at indexes 0 and 1.
            for (Store.Item it : store.items.values()) {
                if (it.ownerId.equals(store.testUser.id)) {
                    myItems.add(it.id);
                }
            }
            manager = new WebRequestManager(PmoApplication.API_SERVER_URL, "test-agent");
            manager.setAccessToken(store.issueToken(store.testUser), "Bearer");
        }
    }

    private Reply listItems(WebRequestManager m) {
        Reply r = new Reply();
        // Lists all items, 50 per page from offset 0, newest recorded date first.
        m.postLibraryItemsRequest("all", 0, 50, "recorded_date_desc", null, null,
                Reply.listener(LibraryItemsListener.class, r));
        return r.await();
    }

    @After
    public void stop() {
        manager.shutdown();
    }

    @Test
    public void serverErrorsAreTriedThreeTimes() {
        // Two 503s followed by success means the third attempt is answered. Three 500s exhaust the
        // attempts, and the status becomes SERVER_ERROR.
        server.failNext("/api/3.0/items", 503, 2);
        assertEquals(SUCCEEDED, listItems(manager).status());
        server.failNext("/api/3.0/items", 500, 3);
        assertEquals(SERVER_ERROR, listItems(manager).status());
    }

    private Reply upload(File file, String hash, boolean auto, Object userData) {
        Reply r = new Reply();
        // The file path is used for both of the first two arguments. An auto upload is tagged
        // all_sync and a manual one manual.
        manager.postUploadFileRequest(file.getPath(), file.getPath(), "", "", System.currentTimeMillis(), hash,
                "1", "1", "1", auto, true, auto ? "all_sync" : "manual", userData,
                Reply.listener(UploadFileListener.class, r));
        return r.await();
    }

    @Test
    public void sameHashIsSkippedByAutoUploadAndOverwrittenByManualUpload() throws Exception {
        String dup = myItems.get(0);
        File other = picture(myItems.get(1));
        int itemCount = store.items.size();

        // The hash is "seed-" plus the first item's ID, which the server matches to that item even
        // though the bytes come from the second item.
        Reply auto = upload(other, "seed-" + dup, true, null);
        // For this listener the result object is the second argument, so it is read directly
        // rather than through result().
        UploadFileResult skipped = (UploadFileResult) auto.response[1];
        assertEquals(dup, skipped.mUploadedItemId);
        assertTrue(skipped.mSkipByConfricted);

        Reply manual = upload(other, "seed-" + dup, false, null);
        UploadFileResult overwritten = (UploadFileResult) manual.response[1];
        assertEquals(dup, overwritten.mUploadedItemId);
        assertFalse(overwritten.mSkipByConfricted);
        synchronized (store) {
            // The manual upload replaced the duplicate's bytes with the uploaded file's bytes and
            // added no new item.
            assertArrayEquals(Files.readAllBytes(other.toPath()), store.items.get(dup).bytes);
            assertEquals(itemCount, store.items.size());
        }
    }

    private File picture(String itemId) throws Exception {
        // Each call gets a fresh temporary directory, so the fixed name never collides.
        File file = new File(Files.createTempDirectory("upload").toFile(), "picture.jpg");
        synchronized (store) {
            Files.write(file.toPath(), store.items.get(itemId).bytes);
        }
        return file;
    }
}
