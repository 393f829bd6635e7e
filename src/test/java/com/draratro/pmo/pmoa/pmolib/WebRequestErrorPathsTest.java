package com.draratro.pmo.pmoa.pmolib;

import static com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus.LIMIT_REACHED;
import static com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus.NOT_FOUND;
import static com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus.SERVER_ERROR;
import static com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus.SUCCEEDED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UploadFileListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsResult;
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

/** The answers the app's screens rest on: expired token, empty lists, not found, 5xx, limits, upload codes. */
public class WebRequestErrorPathsTest extends StandInBase {

    private Store store;
    private WebRequestManager manager;
    private List<String> myItems;

    @Before
    public void signedIn() {
        store = server.store;
        synchronized (store) {
            myItems = new ArrayList<>();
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
        m.postLibraryItemsRequest("all", 0, 50, "recorded_date_desc", null, null,
                Reply.listener(LibraryItemsListener.class, r));
        return r.await();
    }

    @After
    public void stop() {
        manager.shutdown();
    }

    @Test
    public void refusedTokenReachesOnTokenExpiredOnly() {
        WebRequestManager stale = new WebRequestManager(PmoApplication.API_SERVER_URL, "test-agent");
        stale.setAccessToken("expired", "Bearer");
        Reply r = listItems(stale);
        assertTrue(r.tokenExpired);
        assertNull(r.response);
    }

    @Test
    public void emptyCodesBecomeEmptyListsAndOtherNotFoundStays() {
        synchronized (store) {
            store.items.values().removeIf(it -> it.ownerId.equals(store.testUser.id));
        }
        Reply items = listItems(manager);
        assertEquals(SUCCEEDED, items.status());
        assertTrue(((LibraryItemsResult) items.result()).mItemList.isEmpty());

        Reply albums = new Reply();
        manager.postUserAlbumsRequest(0, 20, "created_date_desc", null, Reply.listener(UserAlbumsListener.class, albums));
        assertEquals(SUCCEEDED, albums.await().status());
        assertTrue(((UserAlbumsResult) albums.result()).mAlbumList.isEmpty());

        Reply one = new Reply();
        manager.postLibraryItemRequest(myItems.get(0), null, null, Reply.listener(LibraryItemListener.class, one));
        assertEquals(NOT_FOUND, one.await().status());
        assertNull(one.result());
    }

    @Test
    public void serverErrorsAreTriedThreeTimes() {
        server.failNext("/api/3.0/items", 503, 2);
        assertEquals(SUCCEEDED, listItems(manager).status());
        server.failNext("/api/3.0/items", 500, 3);
        assertEquals(SERVER_ERROR, listItems(manager).status());
    }

    @Test
    public void collectionLimitIsReported() {
        synchronized (store) {
            store.maxCollections = 0;
        }
        Reply r = new Reply();
        manager.postCreateSsCollectionRequest("One more", "", null, Reply.listener(CreateSsCollectionListener.class, r));
        assertEquals(LIMIT_REACHED, r.await().status());
    }

    private Reply upload(File file, String hash, boolean auto, Object userData) {
        Reply r = new Reply();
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

        Reply auto = upload(other, "seed-" + dup, true, null);
        UploadFileResult skipped = (UploadFileResult) auto.response[1];
        assertEquals(dup, skipped.mUploadedItemId);
        assertTrue(skipped.mSkipByConfricted);

        Reply manual = upload(other, "seed-" + dup, false, null);
        UploadFileResult overwritten = (UploadFileResult) manual.response[1];
        assertEquals(dup, overwritten.mUploadedItemId);
        assertFalse(overwritten.mSkipByConfricted);
        synchronized (store) {
            assertArrayEquals(Files.readAllBytes(other.toPath()), store.items.get(dup).bytes);
            assertEquals(itemCount, store.items.size());
        }
    }

    @Test
    public void fullStorageFailsAndABusyServerPutsOffTheFirstAutoUpload() throws Exception {
        File file = picture(myItems.get(0));
        synchronized (store) {
            store.testUser.maxStorage = 1;
        }
        Reply full = upload(file, "h1", false, null);
        assertEquals("onUploadFileFailed", full.method);
        assertEquals(UploadFileResult.UploadError.STORAGE_FULL, full.response[1]);

        synchronized (store) {
            store.testUser.maxStorage = 1L << 30;
            store.busyWaitSeconds = 30;
        }
        int itemCount = store.items.size();
        UploadFileResult waiting = (UploadFileResult) upload(file, "h2", true, null).response[1];
        assertEquals(Long.valueOf(30), waiting.mAutoUploadWaitTime);
        assertNull(waiting.mUploadedItemId);
        assertEquals(itemCount, store.items.size());
        // after the wait the app passes the wait time as userData: no busy check, a real upload
        UploadFileResult done = (UploadFileResult) upload(file, "h2", true, 30L).response[1];
        synchronized (store) {
            assertEquals("complete", store.items.get(done.mUploadedItemId).status);
        }
    }

    private File picture(String itemId) throws Exception {
        File file = new File(Files.createTempDirectory("upload").toFile(), "picture.jpg");
        synchronized (store) {
            Files.write(file.toPath(), store.items.get(itemId).bytes);
        }
        return file;
    }
}
