package com.draratro.pmo.pmoa.pmolib;

import static com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus.SUCCEEDED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.pmolib.api.listener.AccessTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UploadFileListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.AccessTokenResult;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemThumbResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UploadFileResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Store;

/** One call of each kind through WebRequestManager against the stand-in server. */
public class WebRequestManagerTest extends StandInBase {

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
            // as NpLoginActivity does with the token call's answer: (access_token, token_type)
            manager.setAccessToken(store.issueToken(store.testUser), "Bearer");
        }
    }

    @After
    public void stop() {
        manager.shutdown();
    }

    @Test
    public void signInCodeTurnsIntoTheTokenTheOtherCallsTake() {
        String redirect = PmoApplication.API_SERVER_URL + "/ui/external-process";
        synchronized (store) {
            store.codes.put("code-1", store.testUser.id);
            store.codeRedirects.put("code-1", redirect);
        }
        WebRequestManager fresh = new WebRequestManager(PmoApplication.API_SERVER_URL, "test-agent");
        Reply token = new Reply();
        fresh.postAccessTokenRequest(PmoApplication.API_SERVER_URL, redirect, "code-1", store.testUser.id,
                null, Reply.listener(AccessTokenListener.class, token));
        AccessTokenResult t = token.await().result();
        assertEquals(SUCCEEDED, token.status());
        assertEquals(store.testUser.id, t.mUserInfo.mUserId);

        fresh.setAccessToken(t.mAccessToken, t.mTokenType);
        Reply me = new Reply();
        fresh.postUserInfoRequest("me", null, Reply.listener(UserInfoListener.class, me));
        assertEquals("test.user@example.com", ((UserInfoResult) me.await().result()).mEmail);
    }

    @Test
    public void listsTheLibraryNewestFirst() {
        Reply r = new Reply();
        manager.postLibraryItemsRequest("all", 0, 50, "recorded_date_desc", null, null,
                Reply.listener(LibraryItemsListener.class, r));
        LibraryItemsResult list = r.await().result();
        assertEquals(SUCCEEDED, r.status());
        assertEquals(Integer.valueOf(3), list.mTotalItems);
        assertEquals("sample3.jpg", list.mItemList.get(0).mFileName);
        assertEquals("sample1.jpg", list.mItemList.get(2).mFileName);
    }

    @Test
    public void readsOneItem() {
        Reply r = new Reply();
        manager.postLibraryItemRequest(myItems.get(1), null, null, Reply.listener(LibraryItemListener.class, r));
        LibraryItemResult one = r.await().result();
        assertEquals("sample2.jpg", one.mItem.mFileName);
        assertEquals(Integer.valueOf(480), one.mItem.mWidth);
        assertEquals(Integer.valueOf(640), one.mItem.mHeight);
    }

    @Test
    public void createsAnAlbumOfItems() {
        Reply r = new Reply();
        manager.postCreateAlbumRequest("Holiday", "by the sea", myItems.subList(0, 2), null,
                Reply.listener(CreateAlbumListener.class, r));
        String id = ((CreateAlbumResult) r.await().result()).mNewId;
        synchronized (store) {
            Store.Album album = store.albums.get(id);
            assertEquals("Holiday", album.name);
            assertEquals("by the sea", album.description);
            assertEquals(myItems.subList(0, 2), new ArrayList<>(album.items.keySet()));
        }
    }

    @Test
    public void updatesAnItemsTitle() {
        Reply r = new Reply();
        manager.postUpdateItemTitleDescriptionRequest(myItems.get(0), "Sunset & sea", "", null,
                Reply.listener(UpdateItemListener.class, r));
        assertEquals(SUCCEEDED, r.await().status());
        synchronized (store) {
            assertEquals("Sunset & sea", store.items.get(myItems.get(0)).title);
        }
    }

    @Test
    public void deletesItems() {
        Reply r = new Reply();
        manager.postDeleteItemsRequest(myItems.subList(0, 2), null, Reply.listener(DeleteItemsListener.class, r));
        assertEquals(myItems.subList(0, 2), ((DeleteItemsResult) r.await().result()).mSucceededIds);
        synchronized (store) {
            assertTrue(store.items.get(myItems.get(0)).deleted);
            assertTrue(!store.items.get(myItems.get(2)).deleted);
        }
    }

    @Test
    public void uploadsAFileThatBecomesAnItem() throws Exception {
        File file = picture("upload.jpg", myItems.get(0));
        Reply r = new Reply();
        manager.postUploadFileRequest(file.getPath(), file.getPath(), "t", "", System.currentTimeMillis(),
                "hash-new", "1", "1", "1", false, true, "manual", null, Reply.listener(UploadFileListener.class, r));
        r.await();
        assertEquals("onUploadFileComplete", r.method);
        String id = ((UploadFileResult) r.response[1]).mUploadedItemId;
        synchronized (store) {
            Store.Item it = store.items.get(id);
            assertEquals("complete", it.status);
            assertEquals("upload.jpg", it.fileName);
            assertArrayEquals(Files.readAllBytes(file.toPath()), it.bytes);
            assertEquals(640, it.width);
        }
    }

    @Test
    public void fetchesAThumbnail() throws Exception {
        Reply r = new Reply();
        manager.postItemThumbRequest(myItems.get(0), "200x200", false, null, Reply.listener(ItemThumbListener.class, r));
        byte[] jpeg = ((ItemThumbResult) r.await().result()).mBinary;
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(Arrays.asList(200, 150), Arrays.asList(img.getWidth(), img.getHeight()));
    }

    /** A copy of a stored picture's bytes as a local file. */
    File picture(String name, String itemId) throws Exception {
        File file = new File(Files.createTempDirectory("upload").toFile(), name);
        synchronized (store) {
            Files.write(file.toPath(), store.items.get(itemId).bytes);
        }
        return file;
    }
}
