/*
 * Checks the arguments of each service call on the caller's thread and turns the call into a
 * request object that runs on a shared fixed-size thread pool. Every post method follows one path:
 * confirm the pool still exists, validate the arguments and throw at once on bad input, wrap
 * userData and the parameters in a context, build the request with the stored server URL, user
 * agent and token pair, submit it, and pair the pool's Future with the request id. The token pair
 * is read when each request is built, so setAccessToken must come before the calls that need it.
 * After shutdown the pool is dropped, and later posts fail.
 */
package com.draratro.pmo.pmoa.pmolib.core;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.context.AccessTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AddAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AddSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumPictureItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AlbumThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AuthLogoutContext;
import com.draratro.pmo.pmoa.pmolib.api.context.AuthSessionContext;
import com.draratro.pmo.pmoa.pmolib.api.context.CreateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.context.CreateSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DateItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DeleteAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DeleteItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DeleteSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.context.DigestItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.ExpelGuestFromSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.FriendsSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.InvitationUrlSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.context.InviteSsCollectionByMailContext;
import com.draratro.pmo.pmoa.pmolib.api.context.ItemSoundContext;
import com.draratro.pmo.pmoa.pmolib.api.context.ItemSourceContext;
import com.draratro.pmo.pmoa.pmolib.api.context.ItemThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.context.JoinSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.LibraryItemsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.PmmUuidContext;
import com.draratro.pmo.pmoa.pmolib.api.context.PmoApplicationContext;
import com.draratro.pmo.pmoa.pmolib.api.context.PmoServiceContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RecallItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RegistDeviceTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RemoveAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.RemoveSsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.ReportAbuseContext;
import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionCoverThumbContext;
import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.SsCollectionJoinedListContext;
import com.draratro.pmo.pmoa.pmolib.api.context.SsGuestUserRelationsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.SsUserAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAlbumRecipientsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateDeviceTokenContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateSsCollectionInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdateUserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UpdatedItemsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UploadFileContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UploadResourceContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAlbumsCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserAvatarContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionCoverItemContext;
import com.draratro.pmo.pmoa.pmolib.api.context.UserSsCollectionsContext;
import com.draratro.pmo.pmoa.pmolib.api.context.WithdrawSsCollectionContext;
import com.draratro.pmo.pmoa.pmolib.api.future.UploadFileFuture;
import com.draratro.pmo.pmoa.pmolib.api.future.UploadResourceFuture;
import com.draratro.pmo.pmoa.pmolib.api.listener.AccessTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddAlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AddSsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumPictureItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AlbumThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AuthLogoutListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.AuthSessionListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.CreateSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DateItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DeleteSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.DigestItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.ExpelGuestFromSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsAlbumsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsSsCollectionCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.FriendsSsCollectionsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.InvitationUrlSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.InviteSsCollectionByMailListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemSoundListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemSourceCallback;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemSourceListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.ItemThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.JoinSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.LibraryItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmmUuidListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmoApplicationListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.PmoServiceListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RecallItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RegistDeviceTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveAlbumItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveAlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.RemoveSsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.ReportAbuseListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionCoverThumbListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsCollectionJoinedListListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsGuestUserRelationsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.SsUserAvatarListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAlbumRecipientsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateAvatarListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateDeviceTokenListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateSsCollectionInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdateUserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UpdatedItemsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UploadFileListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UploadResourceListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAlbumsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserAvatarListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserSsCollectionCoverItemListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserSsCollectionsListener;
import com.draratro.pmo.pmoa.pmolib.api.listener.WithdrawSsCollectionListener;
import com.draratro.pmo.pmoa.pmolib.api.request.AccessTokenRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AddAlbumItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AddAlbumRecipientsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AddSsCollectionItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AlbumItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AlbumPictureItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AlbumRecipientsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AlbumThumbRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AuthLogoutRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.AuthSessionRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.CreateAlbumRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.CreateSsCollectionRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.DateItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.DeleteAlbumRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.DeleteItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.DeleteSsCollectionRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.DigestItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.ExpelGuestFromSsCollectionRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.FriendsAlbumsCoverItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.FriendsAlbumsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.FriendsSsCollectionCoverItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.FriendsSsCollectionsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.InvitationUrlSsCollectionRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.InviteSsCollectionByMailRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.ItemSoundRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.ItemSourceRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.ItemThumbRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.JoinSsCollectionRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.LibraryItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.LibraryItemsCoverItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.LibraryItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.PmmUuidRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.PmoApplicationRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.PmoServiceRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.RecallItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.RegistDeviceTokenRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.RemoveAlbumItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.RemoveAlbumRecipientsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.RemoveSsCollectionItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.ReportAbuseRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.SsCollectionCoverThumbRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.SsCollectionInfoRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.SsCollectionItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.SsCollectionJoinedListRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.SsGuestUserRelationsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.SsUserAvatarRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdateAlbumRecipientsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdateAlbumRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdateAvatarRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdateDeviceTokenRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdateItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdateSsCollectionInfoRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdateUserInfoRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UpdatedItemsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UploadFileRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UploadResourceRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UserAlbumRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UserAlbumsCoverItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UserAlbumsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UserAvatarRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UserInfoRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UserSsCollectionCoverItemRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.UserSsCollectionsRequest;
import com.draratro.pmo.pmoa.pmolib.api.request.WithdrawSsCollectionRequest;
import com.draratro.pmo.pmoa.pmolib.api.result.AccessTokenResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AddAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AddSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumPictureItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AlbumThumbResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AuthLogoutResult;
import com.draratro.pmo.pmoa.pmolib.api.result.AuthSessionResult;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.CreateSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DateItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DeleteSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.api.result.DigestItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.ExpelGuestFromSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.FriendsSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.InvitationUrlSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.api.result.InviteSsCollectionByMailResult;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemSoundResult;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemSourceResult;
import com.draratro.pmo.pmoa.pmolib.api.result.ItemThumbResult;
import com.draratro.pmo.pmoa.pmolib.api.result.JoinSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.LibraryItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.PmmUuidResult;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoApplicationResult;
import com.draratro.pmo.pmoa.pmolib.api.result.PmoServiceResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RecallItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RegistDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.RemoveSsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.ReportAbuseResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionCoverThumbResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsCollectionJoinedListResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsGuestUserRelationsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.SsUserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumRecipientsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateAvatarResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateDeviceTokenResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateSsCollectionInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdateUserInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UpdatedItemsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAlbumsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserAvatarResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionCoverItemResult;
import com.draratro.pmo.pmoa.pmolib.api.result.UserSsCollectionsResult;
import com.draratro.pmo.pmoa.pmolib.api.result.WithdrawSsCollectionResult;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmolib.util.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Web リクエストの管理を行うクラスです.
 */
public class WebRequestManager {
    /**
     * Log tag. The simple class name is passed as the first argument to every PmoLog call in this
     * class, so all of its log lines share one tag.
     */
    static private final String TAG = WebRequestManager.class.getSimpleName();
    /**
     * Pool size used by the two-argument constructor. With 3 threads, at most three requests run
     * at the same time, and further submissions wait in the pool's queue until a thread is free.
     */
    static private final int DEFAULT_REQUEST_THREADS = 3;

    /**
     * Outcome categories for a web request, from success through connection, client, limit,
     * not-found, server, availability and token failures to cancellation. No method in this class
     * sets or reads these values.
     */
    static public enum ResponseStatus
    {
        UNKNOWN,
        SUCCEEDED,
        CONNECTION_ERROR,
        CLIENT_ERROR,
        LIMIT_REACHED,
        NOT_FOUND,
        SERVER_ERROR,
        SERVICE_UNAVAILABLE,
        TOKEN_EXPIRED,
        CANCELED,
    }

    /**
     * WebRequestManagerのコンストラクター
     * 本コンストラクターではリクエスト実行スレッド数を{@link WebRequestManager#DEFAULT_REQUEST_THREADS}で初期化します
     * @param serverUrl 接続先サーバーのURL
     * @param userAgent User-Agentに設定したい文字列
     * @exception IllegalStateException スレッドの確保に失敗した場合
     */
    public WebRequestManager(String serverUrl, String userAgent) throws IllegalStateException {
        // Delegates to the three-argument constructor so that both constructors share one setup
        // path. The pool size is fixed at DEFAULT_REQUEST_THREADS, which is 3.
        this(serverUrl, userAgent, DEFAULT_REQUEST_THREADS);
    }

    /**
     * WebRequestManagerのコンストラクター
     * @param serverUrl 接続先サーバーのURL
     * @param userAgent User-Agentに設定したい文字列
     * @param nThreads リクエスト実行スレッド数
     * @exception IllegalStateException スレッドの確保に失敗した場合
     */
    public WebRequestManager(String serverUrl, String userAgent, int nThreads) throws IllegalStateException {
        // Logged before the pool is built, so the requested size is recorded even when creation
        // fails. For example, an nThreads of 0 makes Executors.newFixedThreadPool throw
        // IllegalArgumentException, not the IllegalStateException that the signature declares.
        PmoLog.d(TAG, "nThreads: " + nThreads);
        // Server URL and user agent are stored once here and handed unchanged to every request
        // built later. The class has no setter for either, so they stay fixed for the life of the
        // instance.
        mServerUrl = serverUrl;
        mUserAgent = userAgent;
        // The cast to ThreadPoolExecutor gives isActive access to getActiveCount. A fixed pool
        // keeps nThreads worker threads and queues any extra submissions without a bound, so a
        // post call never blocks the caller while waiting for a free thread.
        mRequestExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(nThreads);
        if(mRequestExecutor == null) {
            throw new IllegalStateException("mRequestExecutor == null");
        }
    }

    /**
     * executorの状態チェックを行います
     * @param executor
     */
    private static final void validateExecutor(ThreadPoolExecutor executor) throws IllegalStateException {
        // Post methods call this so that a call made after shutdown fails with
        // IllegalStateException. Shutdown sets the pool field to null, and without this check the
        // failure would surface later as a NullPointerException at submit.
        if(executor == null) {
            throw new IllegalStateException("executor == null");
        }
    }

    /**
     * bool値のチェックを行います
     * @param value
     * @exception IllegalArgumentException
     */
    private static final void validateTrueValue(boolean value) throws IllegalArgumentException {
        // Used for checks that are written as a boolean condition, such as outputFile != null or
        // the path equality rule in postUploadFileRequest. A false value throws with the fixed
        // message "value == false", which does not say which condition failed.
        if(value != true) {
            throw new IllegalArgumentException("value == false");
        }
    }

    /**
     * 負でない整数値かのチェックを行います
     * @param value
     * @exception IllegalArgumentException
     */
    private static final void validatePositiveInt(int value) throws IllegalArgumentException {
        // Despite the name, zero passes, because only values below 0 throw. A count of 0 is
        // therefore accepted, while -1 throws with the message "value: -1 < 0".
        if(value < 0) {
            throw new IllegalArgumentException("value: " + value + " < 0");
        }
    }

    /**
     * 文字列のチェックを行います
     * @param string
     * @exception IllegalArgumentException
     */
    private static final void validateNotEmpltyString(String string) throws IllegalArgumentException {
        // TextUtils.isEmpty treats null and the zero-length string alike, so both throw. A string
        // made only of spaces has a length above zero and passes.
        if(TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("string == empty");
        }
    }

    /**
     * List<String>のチェックを行います
     * @param list
     * @exception IllegalArgumentException
     */
    private static final void validateNotEmpltyList(List<String> list) throws IllegalArgumentException {
        // Null lists and zero-size lists both throw. The elements themselves are not inspected, so
        // a list that holds a null or empty string passes this check.
        if(list == null  || list.isEmpty()) {
            throw new IllegalArgumentException("list == empty");
        }
    }

    /**
     * index及びlimitの値をチェックします
     * @param index index値
     * @param limit limit値
     * @exception IllegalArgumentException
     */
    private static final void validateIndexLimit(int index, int limit) throws IllegalArgumentException {
        // Index is a zero-based offset, so 0 is the lowest valid value, and limit must be at least
        // 1. For example, (0, 1) passes, while (-1, 20) and (0, 0) throw. No upper bound is
        // applied here; a caller that needs one adds it itself, as postSsCollectionItemsRequest
        // does with 100.
        if (index < 0) {
            throw new IllegalArgumentException("index: " + index + " < 0");
        }
        if (limit < 1) {
            throw new IllegalArgumentException("limit: " + limit + " < 1");
        }
    }

    private static final void validateMailAddress(List<String> mailAddressList) throws IllegalArgumentException {
        // Only a null list is rejected here; an empty list passes because the loop has nothing to
        // check. Each address goes through Validator.validateMailAddress in list order. The first
        // rejected address throws with that address in the message, and the entries after it are
        // not examined.
        if (mailAddressList == null) {
            throw new IllegalArgumentException("invalid mailAddressList");
        }
        for (String mailAddress : mailAddressList) {
            if (Validator.validateMailAddress(mailAddress) == false) {
                throw new IllegalArgumentException("invalid mail address: " + mailAddress);
            }
        }
    }

    private static final void validateUserName(String name) throws IllegalArgumentException {
        // Delegates the rule for a single name part to Validator.validateUserNamePart. A false
        // answer becomes an IllegalArgumentException whose message includes the rejected value.
        if (Validator.validateUserNamePart(name) == false) {
            throw new IllegalArgumentException("invalid name: " + name);
        }
    }

    private static final void validateTitleValue(String title) throws IllegalArgumentException {
        // Null passes, so an optional title can be left out. The limit counts UTF-16 code units
        // from String.length: 512 passes, 513 throws, and a character outside the Basic
        // Multilingual Plane counts as two.
        if ((title != null) && (title.length() > 512)) {
            throw new IllegalArgumentException("title.length: " + title.length() + " > 512");
        }
    }

    private static final void validateDescriptionValue(String description) throws IllegalArgumentException {
        // Same rule as the title check, with a limit of 1024. Null passes, 1024 code units pass,
        // and 1025 throw.
        if ((description != null) && (description.length() > 1024)) {
            throw new IllegalArgumentException("description.length: " + description.length() + " > 1024");
        }
    }

    private static final void validateDateValue(long date) throws IllegalArgumentException {
        // Only negative values throw, such as -1. Zero is accepted, so a creation date of 0
        // reaches the upload context.
        if (date < 0) {
           throw  new IllegalArgumentException("invalid date: " + date);
        }
    }

    private static final void validateOrientationValue(int orientation) throws IllegalArgumentException {
        // Accepts the inclusive range 1 to 8 listed in the orientation table of the Javadoc.
        // Values such as 0 and 9 throw. The sentinel -1 never reaches this check, because
        // postUpdateItemInfosRequest skips the check for it.
        if ((orientation < 1) || (8 < orientation)) {
            throw  new IllegalArgumentException("invalid orientation: " + orientation);
        }
    }

    public void setAccessToken(String accessToken, String accessTokenSecret) {
        PmoLog.v(TAG);
        // Each post method reads these fields when it builds its request, so a change here affects
        // only requests posted afterwards; requests already built keep the strings they were
        // given. Both fields start as null, so requests posted before the first call to this
        // method receive null for both.
        mAccessToken = accessToken;
        mAccessTokenSecret = accessTokenSecret;
    }

    /**
     * アクティブなリクエストが存在するかの判定を行います
     * @return アクティブなリクエストが存在する場合true
     */
    public boolean isActive() {
        // Returns false after shutdown, when the field is null. Otherwise it counts the threads
        // that are currently running a request. Requests still waiting in the queue are not
        // counted, so a pool that has only queued work reports false.
        return (mRequestExecutor != null)
                && (0 < mRequestExecutor.getActiveCount());
    }

    /**
     * リクエスト実行スレッドの終了を行います
     * 本メソッド実行後に本インスタンスを使用した場合の動作は未定義です.
     */
    public void shutdown() {
        PmoLog.v(TAG);
        if(mRequestExecutor != null) {
            // Stops the pool from accepting new requests but lets running and queued requests
            // finish. The calling thread then waits for termination, so this method blocks.
            mRequestExecutor.shutdown();
            try {
                // 1000ミリ秒の終了待ち期間
                if(!mRequestExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                    mRequestExecutor.shutdownNow();
                    // 再度1000ミリ秒の終了待ち期間
                    if(!mRequestExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                        // Reached only when requests are still running after both waits. The pool
                        // is abandoned with its threads possibly still alive, and this log line is
                        // the only record of it.
                        PmoLog.e(TAG, "mExecutor did not terminate");
                    }
                }
            }
            catch (InterruptedException ie) {
                // If the calling thread is interrupted while waiting, the interruption is logged
                // and shutdownNow is issued right away, with no further wait.
                PmoLog.e(TAG, ie);
                // 再度の終了試行
                mRequestExecutor.shutdownNow();
            }
            // Cleared in every case, even when threads may still be alive. As a result isActive
            // returns false, later post calls throw IllegalStateException, and a second shutdown
            // call finds null and does nothing.
            mRequestExecutor = null;
        }
    }

    /**
     * アプリランキング通信を行います
     * @param userData 任意のユーザーデータ
     * @param pmoApplicationListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<PmoApplicationResult> postPmoApplicationRequest(Object userData, PmoApplicationListener pmoApplicationListener) {
        validateExecutor(mRequestExecutor);
        // Takes nothing but userData. The context carries only userData, and the request gets the
        // stored token pair, which is still null if setAccessToken has never been called.
        PmoApplicationRequest request = new PmoApplicationRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new PmoApplicationContext(userData),
                                                                    pmoApplicationListener);
        // The request id is read before submission so that the returned future carries it from the
        // start. submit queues the request and returns at once; the WebRequestFuture pairs the
        // pool's Future with that id.
        return new WebRequestFuture<PmoApplicationResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * サービスランキング通信を行います
     * @param country 端末国情報
     * @param language 端末言語情報
     * @param userData 任意のユーザーデータ
     * @param pmoServiceListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<PmoServiceResult> postPmoServiceRequest(String country, String language, Object userData, PmoServiceListener pmoServiceListener) {
        validateExecutor(mRequestExecutor);
        // Country and language are not validated here. Null or empty values go into the context as
        // given, together with userData.
        PmoServiceRequest request = new PmoServiceRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                            new PmoServiceContext(userData, country, language),
                            pmoServiceListener);
        return new WebRequestFuture<PmoServiceResult>(request.getRequestId(), mRequestExecutor.submit(request));

    }

    /**
     * ユーザー用のaccess_tokenの取得を行います
     * @param accessTokenClientId 接続先URL
     * @param accessTokenReturnUrl redirect_uri
     * @param accessTokenCode code
     * @param accessTokenGid gid
     * @param userData 任意のユーザーデータ
     * @param accessTokenListener 非同期処理通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AccessTokenResult> postAccessTokenRequest(String accessTokenClientId,
                                            String accessTokenReturnUrl, String accessTokenCode,
                                            String accessTokenGid,
                                            Object userData, AccessTokenListener accessTokenListener) {
        validateExecutor(mRequestExecutor);
        // All four values must be non-null and non-empty. A missing client id, return URL, code or
        // gid throws before anything is built or submitted.
        validateNotEmpltyString(accessTokenClientId);
        validateNotEmpltyString(accessTokenReturnUrl);
        validateNotEmpltyString(accessTokenCode);
        validateNotEmpltyString(accessTokenGid);

        // Built without the stored token pair: the constructor receives the server URL, the user
        // agent, the authorization code and the context. This call therefore works before
        // setAccessToken has been called and does not depend on any stored pair. The code is
        // passed both as a constructor argument and inside the context.
        AccessTokenRequest request = new AccessTokenRequest(mServerUrl, mUserAgent, accessTokenCode,
                new AccessTokenContext(accessTokenClientId, accessTokenReturnUrl, accessTokenCode, accessTokenGid, userData),
                accessTokenListener);
        return new WebRequestFuture<AccessTokenResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 端末ライブラリーアイテムの取得を行います
     * @param type "all":全アイテム取得、"photo":画像のみ取得、"video":動画のみ取得 いずれか
     * @param index オフセット
     * @param limit 取得アイテム数
     * @param orderBy 並び順
     * @param partialIdList 取得したいサムネイル種別
     * @param userData 任意のユーザーデータ
     * @param libraryItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<LibraryItemsResult> postLibraryItemsRequest(String type, int index, int limit, String orderBy, int[] partialIdList, Object userData, LibraryItemsListener libraryItemsListener) {
        validateExecutor(mRequestExecutor);
        // The non-empty check runs before the comparisons below, which keeps type.equals from
        // throwing NullPointerException on a null type.
        validateNotEmpltyString(type);
        // Index and limit are validated before type. A call with a bad limit and a bad type
        // therefore reports the limit.
        validateIndexLimit(index, limit);
        // The comparison is exact and case-sensitive. "photo" passes, while "Photo" or "image"
        // throw an IllegalArgumentException that has no message.
        if( type.equals("all") == false &&
            type.equals("photo") == false &&
            type.equals("video") == false) {
            throw new IllegalArgumentException();
        }

        // The context takes orderBy ahead of index and limit, which is a different order from this
        // method's parameters. orderBy and partialIdList are passed through unchecked, so either
        // may be null.
        LibraryItemsRequest request = new LibraryItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                            new LibraryItemsContext(userData, type, orderBy, index, limit, partialIdList),
                                                            libraryItemsListener);
        return new WebRequestFuture<LibraryItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 端末ライブラリーの代表アイテム一覧を取得します
     * @param partialIdList 代表アイテムのサムネイル種別のリスト
     * @param userData 任意のユーザーデータ
     * @param libraryItemsCoverItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<LibraryItemsCoverItemResult> postLibraryItemsCoverItemRequest(int[] partialIdList, Object userData, LibraryItemsCoverItemListener libraryItemsCoverItemListener) {
        validateExecutor(mRequestExecutor);
        // No argument is validated apart from the pool. partialIdList may be null or empty and is
        // passed into the context as given.
        LibraryItemsCoverItemRequest request = new LibraryItemsCoverItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                                new LibraryItemsCoverItemContext(userData, partialIdList),
                                                                                libraryItemsCoverItemListener);
        return new WebRequestFuture<LibraryItemsCoverItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定した端末ライブラリーアイテムの情報を取得します
     * @param id 端末ライブラリーアイテムのID
     * @param partialIdList 端末ライブラリーアイテムのサムネイル種別のリスト
     * @param userData 任意のユーザーデータ
     * @param libraryItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<LibraryItemResult> postLibraryItemRequest(String id, int[] partialIdList, Object userData, LibraryItemListener libraryItemListener) {
        validateExecutor(mRequestExecutor);
        // The item id must be non-empty. The thumbnail kinds in partialIdList are not checked.
        validateNotEmpltyString(id);
        LibraryItemRequest request = new LibraryItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                            new LibraryItemContext(userData, id, partialIdList),
                                                            libraryItemListener);
        return new WebRequestFuture<LibraryItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したpmmアイテムを削除します
     * @param itemIds 削除対象アイテムのID
     * @param userData 任意のユーザーデータ
     * @param deleteItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<DeleteItemsResult> postDeleteItemsRequest(List<String> itemIds, Object userData, DeleteItemsListener deleteItemsListener) {
        validateExecutor(mRequestExecutor);
        // Rejects a null or empty list so that every delete names at least one item. The
        // individual ids are not checked, so duplicates or empty strings in the list reach the
        // request.
        validateNotEmpltyList(itemIds);
        DeleteItemsRequest request = new DeleteItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                            new DeleteItemsContext(userData, itemIds),
                                                            deleteItemsListener);
        return new WebRequestFuture<DeleteItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したpmmアイテムのサムネイルを取得します
     * @param id pmmアイテムのID
     * @param size サムネイルサイズ
     * @param bExif サムネイル情報取得フラグ
     * @param userData 任意のユーザーデータ
     * @param itemThumbListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<ItemThumbResult> postItemThumbRequest(String id, String size, boolean bExif, Object userData, ItemThumbListener itemThumbListener) {
        validateExecutor(mRequestExecutor);
        // Both the item id and the size must be non-empty. The size string is not compared against
        // any set of known sizes here.
        validateNotEmpltyString(id);
        validateNotEmpltyString(size);
        ItemThumbRequest request = new ItemThumbRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new ItemThumbContext(userData, id, size, bExif),
                                                        itemThumbListener);
        // bExif is stored in the context unchanged; nothing else about it is decided here.
        return new WebRequestFuture<ItemThumbResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したpmmアイテムの実データを取得します
     * @param id pmmアイテムのID
     * @param fileSize pmmアイテムのファイルサイズ
     * @param userData 任意のユーザーデータ
     * @param outputFile 保存ファイル
     * @param itemSourceListener 非同期通知リスナー
     * @param itemSourceCallback 実データ処理追加リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<ItemSourceResult> postItemSourceRequest(String id, long fileSize, Object userData, File outputFile, ItemSourceListener itemSourceListener, ItemSourceCallback itemSourceCallback) {
        validateExecutor(mRequestExecutor);
        // The output file is checked before the id, so a call that lacks both reports the file.
        // fileSize has no range check, and 0 or a negative value reaches the context as given.
        validateTrueValue(outputFile != null);
        validateNotEmpltyString(id);
        // This is the only request in the class that takes a second handler, the
        // ItemSourceCallback, next to the listener.
        ItemSourceRequest request = new ItemSourceRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new ItemSourceContext(userData, id, fileSize, outputFile),
                                                        itemSourceListener, itemSourceCallback);
        return new WebRequestFuture<ItemSourceResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したpmmアイテムの音声データを取得します
     * @param id pmmアイテムのID
     * @param userData 任意のユーザーデータ
     * @param outputFile 保存ファイル
     * @param itemSoundListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<ItemSoundResult> postItemSoundRequest(String id, Object userData, File outputFile, ItemSoundListener itemSoundListener) {
        validateExecutor(mRequestExecutor);
        // Like the source download, the sound download needs a destination file. The id check runs
        // after the file check.
        validateTrueValue(outputFile != null);
        validateNotEmpltyString(id);
        ItemSoundRequest request = new ItemSoundRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new ItemSoundContext(userData, id, outputFile),
                                                        itemSoundListener);
        return new WebRequestFuture<ItemSoundResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したpmmアイテムのタイトルと説明を更新します
     * @param id pmmアイテムのID
     * @param title pmmアイテムの新しいタイトル(最大512文字)
     * @param description pmmアイテムの新しい説明(最大1024文字)
     * @param userData 任意のユーザーデータ
     * @param updateItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateItemResult> postUpdateItemTitleDescriptionRequest(String id, String title, String description, Object userData, UpdateItemListener updateItemListener) {
        // Both texts must be non-null, but either may be empty, since only null is tested here.
        // This check runs before the pool check in the shared method, so bad text throws
        // IllegalArgumentException even after shutdown.
        validateTrueValue((title != null) && (description != null));
        // -1 is passed as the orientation sentinel, so the shared method skips the orientation
        // range check and the context records that no orientation is specified.
        return postUpdateItemInfosRequest(id, title, description, -1, userData, updateItemListener);
    }

    /**
     * 指定したpmmアイテムの向きを更新します
     * @param id pmmアイテムのID
     * @param orientation pmmアイテムの新しい向き<br>
     * <blockquote><pre>
     * このパラメータには "1～8" の数値を設定することが出来ます。Exifの定義に準じます。<br>
     * - 1 = 正常<br>
     * - 2 = 左右ミラー<br>
     * - 3 = 180度回転<br>
     * - 4 = 上下ミラー<br>
     * - 5 = 上下ミラー＋反時計回りに90度回転<br>
     * - 6 = 時計回りに90度回転<br>
     * - 7 = 左右ミラー＋時計回りに90度回転<br>
     * - 8 = 反時計回りに90度回転<br>
     * </pre></blockquote>
     * @param userData 任意のユーザーデータ
     * @param updateItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateItemResult> postUpdateItemOrientationRequest(String id, int orientation, Object userData, UpdateItemListener updateItemListener) {
        // -1 is the sentinel for no orientation, so it is rejected here. Other out-of-range
        // values, such as 0 or 9, pass this test and are caught by the range check in the shared
        // method.
        validateTrueValue(-1 != orientation);
        // Null title and description pass the length checks in the shared method, so among the
        // three values only orientation is given.
        return postUpdateItemInfosRequest(id, null, null, orientation, userData, updateItemListener);
    }

    /**
     * 指定したpmmアイテムの各種情報を更新します
     * @param id pmmアイテムのID
     * @param title pmmアイテムの新しいタイトル(最大512文字)
     * @param description pmmアイテムの新しい説明(最大1024文字)
     * @param orientation pmmアイテムの新しい向き(1～8)、-1の場合は向きを指定しません
     * @param userData 任意のユーザーデータ
     * @param updateItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    private WebRequestFuture<UpdateItemResult> postUpdateItemInfosRequest(String id, String title, String description, int orientation, Object userData, UpdateItemListener updateItemListener) {
        validateExecutor(mRequestExecutor);
        // The id must be non-empty whichever public variant called this method.
        validateNotEmpltyString(id);
        // Both length checks accept null, which lets the orientation-only variant pass null texts
        // through this method.
        validateTitleValue(title);
        validateDescriptionValue(description);
        // Orientation is range-checked only when it differs from the sentinel. For example, 6 is
        // checked against 1 to 8 and passes, while -1 skips the check and is stored in the context
        // as -1.
        if(-1 != orientation) {
            validateOrientationValue(orientation);
        }

        // The context holds the id, title, description and orientation together, so both public
        // variants build the same request type.
        UpdateItemRequest request = new UpdateItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new UpdateItemContext(userData, id, title, description, orientation),
                                                          updateItemListener);
        return new WebRequestFuture<UpdateItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したアルバムのサムネイルを取得します
     * @param id アルバムのID
     * @param size サムネイルサイズ
     * @param userData 任意のユーザーデータ
     * @param albumThumbListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AlbumThumbResult> postAlbumThumbRequest(String id, String size, Object userData, AlbumThumbListener albumThumbListener) {
        validateExecutor(mRequestExecutor);
        // Both the album id and the thumbnail size must be non-empty.
        validateNotEmpltyString(id);
        validateNotEmpltyString(size);
        AlbumThumbRequest request = new AlbumThumbRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new AlbumThumbContext(userData, id, size),
                                                        albumThumbListener);
        return new WebRequestFuture<AlbumThumbResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したアルバムの代表アイテムを取得します
     * @param id アルバムのID
     * @param partialIdList 代表アイテムのサイズIDのList
     * @param userData 任意のユーザーデータ
     * @param albumPictureItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AlbumPictureItemResult> postAlbumPictureItemRequest(String id, int[] partialIdList, Object userData, AlbumPictureItemListener albumPictureItemListener) {
        validateExecutor(mRequestExecutor);
        // Only the album id is checked. partialIdList, here a list of size ids, is passed through
        // as given.
        validateNotEmpltyString(id);
        AlbumPictureItemRequest request = new AlbumPictureItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new AlbumPictureItemContext(userData, id, partialIdList),
                                                                    albumPictureItemListener);
        return new WebRequestFuture<AlbumPictureItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 認証セッションのリクエストを行います
     * @param userData 任意のユーザーデータ
     * @param authSessionListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AuthSessionResult> postAuthSessionRequest(Object userData, AuthSessionListener authSessionListener) {
        validateExecutor(mRequestExecutor);
        // Needs only userData. The session request relies entirely on the stored token pair for
        // its authority.
        AuthSessionRequest request = new AuthSessionRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new AuthSessionContext(userData),
                                                                    authSessionListener);
        return new WebRequestFuture<AuthSessionResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * accessTokenに紐づいたOAuth sessionを削除します
     * @param userData 任意のユーザーデータ
     * @param authLogoutListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AuthLogoutResult> postAuthLogoutRequest(Object userData, AuthLogoutListener authLogoutListener) {
        validateExecutor(mRequestExecutor);
        // Built from the same stored token pair that setAccessToken installs. The pair stays
        // stored after this call, because the fields are not cleared here.
        AuthLogoutRequest request = new AuthLogoutRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new AuthLogoutContext(userData),
                                                                    authLogoutListener);
        return new WebRequestFuture<AuthLogoutResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ダイジェスト表示用のアイテム一覧を返します
     * @param date 対象日付
     * @param until 対象期間
     * @param detail 詳細モード指定
     * @param digestCount 出力するダイジェストの数
     * @param digestItemCount 出力するアイテムの数
     * @param partialIdList 取得したいサムネイルサイズID一覧
     * @param userData 任意のユーザーデータ
     * @param digestItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<DigestItemsResult> postDigestItemsRequest(String date, String until, boolean detail, int digestCount, int digestItemCount, int[] partialIdList, Object userData, DigestItemsListener digestItemsListener) {
        validateExecutor(mRequestExecutor);
        // Only the date is required. until may be null, and the digest counts are not
        // range-checked, so zero or negative counts reach the context.
        validateNotEmpltyString(date);
        DigestItemsRequest request = new DigestItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                              new DigestItemsContext(userData, date, until, detail, digestCount, digestItemCount, partialIdList),
                                                              digestItemsListener);
        return new WebRequestFuture<DigestItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 自分のアルバム一覧を取得します
     * @param index オフセット
     * @param limit 取得アルバム個数
     * @param orderBy 並び順
     * @param userData 任意のユーザーデータ
     * @param userAlbumsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UserAlbumsResult> postUserAlbumsRequest(int index, int limit, String orderBy, Object userData, UserAlbumsListener userAlbumsListener) {
        validateExecutor(mRequestExecutor);
        // Standard paging check: the offset must be 0 or more and the limit 1 or more. orderBy is
        // not validated.
        validateIndexLimit(index, limit);
        // The context takes orderBy ahead of index and limit, which is a different order from this
        // method's parameters.
        UserAlbumsRequest request = new UserAlbumsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new UserAlbumsContext(userData, orderBy, index, limit),
                                                          userAlbumsListener);
        return new WebRequestFuture<UserAlbumsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 自分のアルバムの代表アイテム一覧を取得します
     * @param partialIdList 代表アイテムのサムネイル種別のリスト
     * @param userData 任意のユーザーデータ
     * @param userAlbumsCoverItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UserAlbumsCoverItemResult> postUserAlbumsCoverItemRequest(int[] partialIdList, Object userData, UserAlbumsCoverItemListener userAlbumsCoverItemListener) {
        validateExecutor(mRequestExecutor);
        // No argument is validated apart from the pool. A null partialIdList is passed into the
        // context as given.
        UserAlbumsCoverItemRequest request = new UserAlbumsCoverItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                            new UserAlbumsCoverItemContext(userData, partialIdList),
                                                                            userAlbumsCoverItemListener);
        return new WebRequestFuture<UserAlbumsCoverItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 自分のアルバムを取得します
     * @param id アルバムのID
     * @param userData 任意のユーザーデータ
     * @param userAlbumListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UserAlbumResult> postUserAlbumRequest(String id, Object userData, UserAlbumListener userAlbumListener) {
        validateExecutor(mRequestExecutor);
        // A single album is addressed by its id, which must be non-empty.
        validateNotEmpltyString(id);
        UserAlbumRequest request = new UserAlbumRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new UserAlbumContext(userData, id),
                                                          userAlbumListener);
        return new WebRequestFuture<UserAlbumResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * フレンドのアルバム一覧を取得します
     * @param index オフセット
     * @param limit 取得アルバム個数
     * @param orderBy 並び順
     * @param userData 任意のユーザーデータ
     * @param friendsAlbumsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<FriendsAlbumsResult> postFriendsAlbumsRequest(int index, int limit, String orderBy, Object userData, FriendsAlbumsListener friendsAlbumsListener) {
        validateExecutor(mRequestExecutor);
        // Paging is checked the same way as for the user's own albums: index of 0 or more, limit
        // of 1 or more.
        validateIndexLimit(index, limit);
        FriendsAlbumsRequest request = new FriendsAlbumsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new FriendsAlbumsContext(userData, orderBy, index, limit),
                                                          friendsAlbumsListener);
        return new WebRequestFuture<FriendsAlbumsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * フレンドのアルバムの代表アイテム一覧を取得します
     * @param partialIdList 代表アイテムのサムネイル種別のリスト
     * @param userData 任意のユーザーデータ
     * @param friendsAlbumsCoverItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<FriendsAlbumsCoverItemResult> postFriendsAlbumsCoverItemRequest(int[] partialIdList, Object userData, FriendsAlbumsCoverItemListener friendsAlbumsCoverItemListener) {
        validateExecutor(mRequestExecutor);
        // Mirrors the cover-item request for the user's own albums and likewise passes
        // partialIdList unchecked.
        FriendsAlbumsCoverItemRequest request = new FriendsAlbumsCoverItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                                    new FriendsAlbumsCoverItemContext(userData, partialIdList),
                                                                                    friendsAlbumsCoverItemListener);
        return new WebRequestFuture<FriendsAlbumsCoverItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムに紐づく端末ライブラリーアイテム一覧を取得します
     * @param id アルバムのID
     * @param index オフセット
     * @param limit 取得アイテム数
     * @param orderBy 並び順
     * @param userData 任意のユーザーデータ
     * @param albumItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AlbumItemsResult> postAlbumItemsRequest(String id, int index, int limit, String orderBy, Object userData, AlbumItemsListener albumItemsListener) {
        validateExecutor(mRequestExecutor);
        // The id is checked before the paging values, so a call with an empty id and a bad limit
        // reports the id.
        validateNotEmpltyString(id);
        validateIndexLimit(index, limit);
        // The context order is id, orderBy, index and limit, which is a different order from this
        // method's parameters.
        AlbumItemsRequest request = new AlbumItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new AlbumItemsContext(userData, id, orderBy, index, limit),
                                                          albumItemsListener);
        return new WebRequestFuture<AlbumItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバム作成を行います
     * @param title アルバムのタイトル(必須、最大512文字)
     * @param description アルバムに関する説明(最大1024文字)
     * @param itemIds アルバムに紐づける端末ライブラリーのID一覧
     * @param userData 任意のユーザーデータ
     * @param createAlbumListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<CreateAlbumResult> postCreateAlbumRequest(String title, String description, List<String> itemIds, Object userData, CreateAlbumListener createAlbumListener) {
        validateExecutor(mRequestExecutor);
        // The title is required here, so null and "" throw before the length check. The
        // description stays optional, and null passes.
        validateNotEmpltyString(title);
        // After the emptiness check, the title is also capped at 512 code units, so a title of 1
        // to 512 units is accepted.
        validateTitleValue(title);
        validateDescriptionValue(description);
        // itemIds is passed through unchecked, so an album can be requested with a null or empty
        // item list.
        CreateAlbumRequest request = new CreateAlbumRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new CreateAlbumContext(userData, title, description, itemIds),
                                                          createAlbumListener);
        return new WebRequestFuture<CreateAlbumResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバム削除を行います
     * @param id 削除を行うアルバムのID
     * @param deleteFromLibrary 端末ライブラリーごと削除する"true"、アルバム削除だけ行う場合"false"
     * @param userData 任意のユーザーデータ
     * @param deleteAlbumListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<DeleteAlbumResult> postDeleteAlbumRequest(String id, boolean deleteFromLibrary, Object userData, DeleteAlbumListener deleteAlbumListener) {
        validateExecutor(mRequestExecutor);
        // Only the id is checked. deleteFromLibrary is forwarded as given and decides, per the
        // Javadoc, whether library items go as well.
        validateNotEmpltyString(id);
        DeleteAlbumRequest request = new DeleteAlbumRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new DeleteAlbumContext(userData, id, deleteFromLibrary),
                                                          deleteAlbumListener);
        return new WebRequestFuture<DeleteAlbumResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムタイトル・説明の変更を行います
     * @param id タイトル・説明の変更を行うアルバムのID
     * @param title アルバムの新しいタイトル(最大512文字)
     * @param description アルバムの新しい説明(最大1024文字)
     * @param userData 任意のユーザーデータ
     * @param updateAlbumListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateAlbumResult> postUpdateAlbumRequest(String id, String title, String description, Object userData, UpdateAlbumListener updateAlbumListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(id);
        // Unlike album creation, the title may be null or empty here, because only the length
        // limits apply, to both the title and the description.
        validateTitleValue(title);
        validateDescriptionValue(description);
        UpdateAlbumRequest request = new UpdateAlbumRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new UpdateAlbumContext(userData, id, title, description),
                                                          updateAlbumListener);
        return new WebRequestFuture<UpdateAlbumResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムに端末ライブラリーを追加します
     * @param id 追加を行うアルバムのID
     * @param itemIds アルバムに追加を行う端末ライブラリーIDのリスト
     * @param userData 任意のユーザーデータ
     * @param addAlbumItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AddAlbumItemsResult> postAddAlbumItemsRequest(String id, List<String> itemIds, Object userData, AddAlbumItemsListener addAlbumItemsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(id);
        // At least one item id is required to add, and the album id must be non-empty. The list
        // entries themselves are not checked.
        validateNotEmpltyList(itemIds);
        AddAlbumItemsRequest request = new AddAlbumItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new AddAlbumItemsContext(userData, id, itemIds),
                                                                    addAlbumItemsListener);
        return new WebRequestFuture<AddAlbumItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムからアイテムを削除します
     * @param id 削除を行うアルバムのID
     * @param itemIds アルバムから削除を行う端末ライブラリーIDのリスト
     * @param userData 任意のユーザーデータ
     * @param removeAlbumItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<RemoveAlbumItemsResult> postRemoveAlbumItemsRequest(String id, List<String> itemIds, Object userData, RemoveAlbumItemsListener removeAlbumItemsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(id);
        // Uses the same checks as adding items: a non-empty album id and a non-empty list.
        validateNotEmpltyList(itemIds);
        RemoveAlbumItemsRequest request = new RemoveAlbumItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new RemoveAlbumItemsContext(userData, id, itemIds),
                                                                    removeAlbumItemsListener);
        return new WebRequestFuture<RemoveAlbumItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定日の端末ライブラリーアイテム一覧を取得します
     * @param date 対象の日付
     * @param index オフセット
     * @param limit 取得アイテム数
     * @param orderBy 並び順
     * @param partialIdList 登録アイテムのサムネイル種別リスト
     * @param userData 任意のユーザーデータ
     * @param dateItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<DateItemsResult> postDateItemsRequest(String date, int index, int limit, String orderBy, int[] partialIdList, Object userData, DateItemsListener dateItemsListener) {
        validateExecutor(mRequestExecutor);
        // The date must be non-empty and the paging values valid. Neither the date's format nor
        // orderBy is checked.
        validateNotEmpltyString(date);
        validateIndexLimit(index, limit);
        DateItemsRequest request = new DateItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new DateItemsContext(userData, date, orderBy, index, limit, partialIdList),
                                                                    dateItemsListener);
        return new WebRequestFuture<DateItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムに追加された共有付加情報の一覧を取得します
     * @param id 対象のアルバムID
     * @param index オフセット
     * @param limit 取得共有付加情報数
     * @param userData 任意のユーザーデータ
     * @param albumRecipientsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AlbumRecipientsResult> postAlbumRecipientsRequest(String id, int index, int limit, Object userData, AlbumRecipientsListener albumRecipientsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(id);
        // Paging is checked after the album id. Both the offset and the count go into the context
        // unchanged.
        validateIndexLimit(index, limit);
        AlbumRecipientsRequest request = new AlbumRecipientsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                          new AlbumRecipientsContext(userData, id, index, limit),
                                                          albumRecipientsListener);
        return new WebRequestFuture<AlbumRecipientsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムに共有付加情報を追加します
     * @param id 対象アルバムのID
     * @param recipients メールアドレスのリスト
     * @param userData 任意のユーザーデータ
     * @param addAlbumRecipientsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AddAlbumRecipientsResult> postAddAlbumRecipientsRequest(String id, List<String> recipients, Object userData, AddAlbumRecipientsListener addAlbumRecipientsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(id);
        // The address list is checked by validateMailAddress. A null list throws, an empty list
        // passes, and each address must satisfy Validator.
        validateMailAddress(recipients);
        AddAlbumRecipientsRequest request = new AddAlbumRecipientsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new AddAlbumRecipientsContext(userData, id, recipients),
                                                                    addAlbumRecipientsListener);
        return new WebRequestFuture<AddAlbumRecipientsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムから共有付加情報を削除します
     * @param id 対象アルバムのID
     * @param recipients メールアドレスのリスト
     * @param userData 任意のユーザーデータ
     * @param removeAlbumRecipientsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<RemoveAlbumRecipientsResult> postRemoveAlbumRecipientsRequest(String id, List<String> recipients, Object userData, RemoveAlbumRecipientsListener removeAlbumRecipientsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(id);
        // The same mail-address rules as adding recipients apply, so an empty list passes through
        // to the request.
        validateMailAddress(recipients);
        RemoveAlbumRecipientsRequest request = new RemoveAlbumRecipientsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new RemoveAlbumRecipientsContext(userData, id, recipients),
                                                                    removeAlbumRecipientsListener);
        return new WebRequestFuture<RemoveAlbumRecipientsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アルバムの共有付加情報を更新します
     * @param id 対象アルバムのID
     * @param recipients メールアドレスのリスト
     * @param userData 任意のユーザーデータ
     * @param updateAlbumRecipientsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateAlbumRecipientsResult> postUpdateAlbumRecipientsRequest(String id, List<String> recipients, Object userData, UpdateAlbumRecipientsListener updateAlbumRecipientsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(id);
        // An empty recipient list passes this check too, so an update can be requested with no
        // addresses at all.
        validateMailAddress(recipients);
        UpdateAlbumRecipientsRequest request = new UpdateAlbumRecipientsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new UpdateAlbumRecipientsContext(userData, id, recipients),
                                                                    updateAlbumRecipientsListener);
        return new WebRequestFuture<UpdateAlbumRecipientsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ユーザー情報を取得します
     * @param userId ユーザーID
     * @param userData 任意のユーザーデータ
     * @param userInfoListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UserInfoResult> postUserInfoRequest(String userId, Object userData, UserInfoListener userInfoListener) {
        validateExecutor(mRequestExecutor);
        // The user id must be non-empty. Nothing else about it is checked.
        validateNotEmpltyString(userId);
        UserInfoRequest request = new UserInfoRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new UserInfoContext(userData, userId),
                                                                    userInfoListener);
        return new WebRequestFuture<UserInfoResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }
    /**
     * ユーザーアバターを取得します
     * @param userId ユーザーID
     * @param size サムネイルサイズID
     * @param userData 任意のユーザーデータ
     * @param userAvatarListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UserAvatarResult> postUserAvatarRequest(String userId, String size, Object userData, UserAvatarListener userAvatarListener) {
        validateExecutor(mRequestExecutor);
        // The user id and the size id are both required to be non-empty.
        validateNotEmpltyString(userId);
        validateNotEmpltyString(size);
        UserAvatarRequest request = new UserAvatarRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new UserAvatarContext(userData, userId, size),
                userAvatarListener);
        return new WebRequestFuture<UserAvatarResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 更新アイテム一覧を取得します
     * @param updatedSince 取得対象期間の開始時刻
     * @param updatedUntil 取得対象期間の終了時刻
     * @param index オフセット
     * @param limit 取得アイテム数
     * @param partialIdList 代表アイテムのサムネイル種別のリスト
     * @param userData 任意のユーザーデータ
     * @param updatedItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdatedItemsResult> postUpdatedItemsRequest(String updatedSince, String updatedUntil, int index, int limit, int[] partialIdList, Object userData, UpdatedItemsListener updatedItemsListener) {
        validateExecutor(mRequestExecutor);
        // Only paging is checked. The since and until times are passed as given, so either may be
        // null and their order is not compared.
        validateIndexLimit(index, limit);
        UpdatedItemsRequest request = new UpdatedItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                    new UpdatedItemsContext(userData, updatedSince, updatedUntil, index, limit, partialIdList),
                                                                    updatedItemsListener);
        return new WebRequestFuture<UpdatedItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ユーザー情報のユーザー名の変更のみを行います
     * @param userFistName 変更後のユーザーFirstName
     * @param userLastName 変更後のユーザーLastName
     * @param userData 任意のユーザーデータ
     * @param updatedUserInfoListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateUserInfoResult> postUpdateUserInfoUserNameRequest(String userFistName, String userLastName, Object userData, UpdateUserInfoListener updatedUserInfoListener) {
        validateExecutor(mRequestExecutor);
        // Each name part is checked on its own, and a rejected first name throws before the last
        // name is examined.
        validateUserName(userFistName);
        validateUserName(userLastName);
        validateExecutor(mRequestExecutor);
        UpdateUserInfoRequest request = new UpdateUserInfoRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                            new UpdateUserInfoContext(userData, userFistName, userLastName),
                                                            updatedUserInfoListener);
        return new WebRequestFuture<UpdateUserInfoResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * アバターを更新します
     * @param path アップロード対象の画像ファイルパス
     * @param userData 任意のユーザーデータ
     * @param updateAvatarListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateAvatarResult> postUpdateAvatarRequest(String path, Object userData, UpdateAvatarListener updateAvatarListener) {
        validateExecutor(mRequestExecutor);
        // Only requires a non-empty path. Whether a file exists at that path is not checked here.
        validateNotEmpltyString(path);
        UpdateAvatarRequest request = new UpdateAvatarRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                                new UpdateAvatarContext(userData, path),
                                                                updateAvatarListener);
        return new WebRequestFuture<UpdateAvatarResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * pmmアイテムのアップロードを行います<br>
     * isOriginalがtrueの場合はuploadPathとoriginalPathが同一、falseの場合は異なるパスである必要があります<br>
     * @param uploadPath アップロードするファイルのパス(必須)
     * @param originalPath オリジナルファイルのパス(必須)
     * @param title アップロードアイテムのタイトル(最大512文字)
     * @param description アップロードアイテムに関する説明(最大1024文字)
     * @param createdDate 画像もしくは動画が撮影された日付(0以上)
     * @param hash ファイルのハッシュ値(必須)
     * @param hash_type "hash"のタイプ(必須)
     * @param hash_version "hash"のバージョン(必須)
     * @param hash_library_version "hash"算出に使用したライブラリーのバージョン(必須)
     * @param isAutoUpload 自動アップロードかのフラグ
     * @param isOriginal Originalアイテムかのフラグ
     * @param uploadType アップロード種別(必須)
     * @param userData 任意のユーザーデータ
     * @param uploadFileListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public UploadFileFuture postUploadFileRequest(String uploadPath, String originalPath,
            String title, String description,
            long createdDate, String hash, String hash_type, String hash_version, String hash_library_version,
            boolean isAutoUpload, boolean isOriginal,
            String uploadType,
            Object userData, UploadFileListener uploadFileListener) {
        validateExecutor(mRequestExecutor);
        // Every required string is checked, in parameter order, so the first missing value decides
        // which exception the caller sees.
        validateNotEmpltyString(uploadPath);
        validateNotEmpltyString(originalPath);
        validateTitleValue(title);
        validateDescriptionValue(description);
        // A creation date of 0 is accepted; only negative dates throw.
        validateDateValue(createdDate);
        validateNotEmpltyString(hash);
        validateNotEmpltyString(hash_type);
        validateNotEmpltyString(hash_version);
        validateNotEmpltyString(hash_library_version);
        validateNotEmpltyString(uploadType);

        // String equality is exact, so two different spellings of the same file count as different
        // paths. For example, "/a.jpg" and "/a.jpg" pass only when isOriginal is true, and
        // "/a.jpg" with "/b.jpg" pass only when isOriginal is false.
        if( isOriginal ) {
            validateTrueValue(uploadPath.equals(originalPath));
        } else {
            validateTrueValue(uploadPath.equals(originalPath) == false);
        }
        // The context carries all upload metadata, including both flags, and the request is built
        // with the stored token pair.
        UploadFileRequest request = new UploadFileRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                    new UploadFileContext(userData,
                                                                            uploadPath, originalPath,
                                                                            title, description,
                                                                            createdDate,
                                                                            hash, hash_type, hash_version, hash_library_version,
                                                                            isAutoUpload, isOriginal,
                                                                            uploadType),
                                                                            uploadFileListener);
        // The future is created from the request id before submission, because it must already
        // exist to serve as the progress listener.
        UploadFileFuture uploadFileFuture = new UploadFileFuture(request.getRequestId());

        // The future is registered as the request's inner progress listener before submit, so the
        // listener is in place by the time a pool thread can start running the request.
        request.setInnterProgressListener(uploadFileFuture);
        // The pool's Future is attached only after submission. The caller receives the upload
        // future once both the listener and the Future have been set.
        uploadFileFuture.setFuture(mRequestExecutor.submit(request));
        return uploadFileFuture;
    }

    /**
     * おすすめアイテム一覧を取得します
     * @param date 開始日時
     * @param country 国コード
     * @param language 言語コード
     * @param bestItemCount おすすめアイテム数
     * @param partialIds 取得したいサムネイル種別のリスト
     * @param userData 任意のユーザーデータ
     * @param recallItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<RecallItemsResult> postRecallItemsRequest(String date, String country, String language, int bestItemCount, int[] partialIds, Object userData, RecallItemsListener recallItemsListener) {
        validateExecutor(mRequestExecutor);
        // The date, country and language must all be non-empty. bestItemCount must not be
        // negative, and 0 is accepted.
        validateNotEmpltyString(date);
        validateNotEmpltyString(country);
        validateNotEmpltyString(language);
        validatePositiveInt(bestItemCount);
        // partialIds is not checked and goes into the context as given.
        RecallItemsRequest request = new RecallItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                            new RecallItemsContext(userData, date, country, language, bestItemCount, partialIds),
                                                            recallItemsListener);
        return new WebRequestFuture<RecallItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * リソースアップロードを行います
     * @param id 対象アイテムのID
     * @param path バイナリデータのファイルパス
     * @param mimeType MIMEタイプ
     * @param userData 任意のユーザーデータ
     * @param uploadResourceListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public UploadResourceFuture postUploadResourceRequest(String id, String path, String mimeType, Object userData, UploadResourceListener uploadResourceListener) {
        validateExecutor(mRequestExecutor);
        // The id, path and MIME type must all be non-empty. The MIME type's format is not checked.
        validateNotEmpltyString(id);
        validateNotEmpltyString(path);
        validateNotEmpltyString(mimeType);

        UploadResourceRequest resrcrequest = new UploadResourceRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                    new UploadResourceContext(userData,
                                                            id, path, mimeType),
                                                            uploadResourceListener);
        // As with file upload, the future is built from the request id and registered as the
        // progress listener before submission. The pool's Future is then attached, so the returned
        // object is complete when the caller receives it.
        UploadResourceFuture uploadResourceFuture = new UploadResourceFuture(resrcrequest.getRequestId());
        resrcrequest.setInnterProgressListener(uploadResourceFuture);
        uploadResourceFuture.setFuture(mRequestExecutor.submit(resrcrequest));
        return uploadResourceFuture;
    }

    /**
     * Device-Token登録API
     * Device-Tokenの新規登録をします
     * @param deviceToken	必須
     * @param snsAppName	必須
     * @param deviceLang	必須
     * @param deviceCountry	必須
     * @param deviceTimezone	-
     * @param deviceUtcOffset	-
     * @param clientName	必須
     * @param clientVersion	必須
     * @param userData 任意のユーザーデータ
     * @param registDeviceTokenListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<RegistDeviceTokenResult> postRegistDeviceTokenRequest(String deviceToken, String snsAppName, String deviceLang, String deviceCountry, String deviceTimezone, long deviceUtcOffset, String clientName, String clientVersion, Object userData, RegistDeviceTokenListener registDeviceTokenListener) {
        validateExecutor(mRequestExecutor);
        // The six values marked as required are checked for emptiness. deviceTimezone may be null,
        // and deviceUtcOffset is forwarded with no range check.
        validateNotEmpltyString(deviceToken);
        validateNotEmpltyString(snsAppName);
        validateNotEmpltyString(deviceLang);
        validateNotEmpltyString(deviceCountry);
        validateNotEmpltyString(clientName);
        validateNotEmpltyString(clientVersion);
        // The context keeps the parameters in their declared order, with the timezone and offset
        // between the device fields and the client fields.
        RegistDeviceTokenRequest request = new RegistDeviceTokenRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new RegistDeviceTokenContext(userData,
                        deviceToken, snsAppName, deviceLang, deviceCountry,
                        deviceTimezone, deviceUtcOffset,
                        clientName, clientVersion),
                        registDeviceTokenListener);
        return new WebRequestFuture<RegistDeviceTokenResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * Device-Token更新API
     * Device-Tokenの更新をします
     * @param deviceToken	必須
     * @param snsAppName	必須
     * @param deviceLang	必須
     * @param deviceCountry	必須
     * @param userId	-
     * @param deviceTimezone	-
     * @param deviceUtcOffset	-
     * @param clientName	必須
     * @param clientVersion	必須
     * @param userData 任意のユーザーデータ
     * @param updateDeviceTokenListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateDeviceTokenResult> postUpdateDeviceTokenRequest(String deviceToken, String snsAppName, String deviceLang, String deviceCountry, String userId, String deviceTimezone, long deviceUtcOffset, String clientName, String clientVersion, Object userData, UpdateDeviceTokenListener updateDeviceTokenListener) {
        validateExecutor(mRequestExecutor);
        // Uses the same required set as registration. userId and deviceTimezone may be null, and
        // the offset is not range-checked.
        validateNotEmpltyString(deviceToken);
        validateNotEmpltyString(snsAppName);
        validateNotEmpltyString(deviceLang);
        validateNotEmpltyString(deviceCountry);
        validateNotEmpltyString(clientName);
        validateNotEmpltyString(clientVersion);
        UpdateDeviceTokenRequest request = new UpdateDeviceTokenRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new UpdateDeviceTokenContext(userData,
                deviceToken, snsAppName, deviceLang, deviceCountry,
                userId, deviceTimezone, deviceUtcOffset,
                clientName, clientVersion),
                updateDeviceTokenListener);
        return new WebRequestFuture<UpdateDeviceTokenResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * Abuse通報API
     * @param reasonNudity	ヌード or null
     * @param reasonHate	ヘイト or null
     * @param reasonViolent	暴力 or null
     * @param reasonCopyright	著作権 or null
     * @param reasonOther	その他の理由 or null
     * @param targetAlbumId	アルバムID or null
     * @param targetSsCollectionId	ソシャコレID or null
     * @param userData 任意のユーザーデータ
     * @param reportAbuseListener 非同期通知リスナー
     * @return 本リクエストのFuture
     *  注意：アルバムIDまたはソシャコレIDのいずれか1つを指定。
     */
    public WebRequestFuture<ReportAbuseResult> postReportAbuseRequest(String reasonNudity, String reasonHate, String reasonViolent, String reasonCopyright, String reasonOther, String targetAlbumId, String targetSsCollectionId, Object userData, ReportAbuseListener reportAbuseListener) {
        // At least one reason must be non-null. An empty string counts as given, because only null
        // is tested.
        validateTrueValue(( (reasonNudity != null) || (reasonHate != null) || (reasonViolent != null) || (reasonCopyright != null) || (reasonOther != null) ));
        // targetAlbumIdまたはtargetSsCollectionIdのどちらか一つが指定されていなければエラー
        validateTrueValue((TextUtils.isEmpty(targetAlbumId) != TextUtils.isEmpty(targetSsCollectionId)));

        // The request is built right after the two checks. The context carries all five reasons
        // and both targets as given.
        ReportAbuseRequest request = new ReportAbuseRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new ReportAbuseContext(userData,
                                            reasonNudity, reasonHate, reasonViolent, reasonCopyright, reasonOther,
                                            targetAlbumId, targetSsCollectionId),
                reportAbuseListener);
        return new WebRequestFuture<ReportAbuseResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 他UserのAVATARを取得するAPI
     * 他ユーザーのAvatarを取得します
     * @param userId ユーザーID
     * @param size サムネイルサイズID
     * @param userData 任意のユーザーデータ
     * @param ssUserAvatarListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsUserAvatarResult> postSsUserAvatarRequest(String userId, String size, Object userData, SsUserAvatarListener ssUserAvatarListener) {
        validateExecutor(mRequestExecutor);
        // The non-empty check runs before compareToIgnoreCase, which would throw
        // NullPointerException on a null userId.
        validateNotEmpltyString(userId);
        validateNotEmpltyString(size);
        // Rejects "me" in any letter case, such as "ME" or "Me", so this call only fetches other
        // users' avatars.
        if(0 == "me".compareToIgnoreCase(userId)) {
            throw new IllegalArgumentException("me is not support.");
        }
        // This overload passes null for both the user token and the collection id. The context
        // then holds only the user id and size.
        SsUserAvatarRequest request = new SsUserAvatarRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new SsUserAvatarContext(userData,null, null, userId, size),
                ssUserAvatarListener);
        return new WebRequestFuture<SsUserAvatarResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションのAVATARを取得するAPI
     * ソーシャルコレクションAvatarを取得します
     * @param lat ユーザートークン
     * @param collectionId コレクションID
     * @param userId ユーザーID
     * @param size サムネイルサイズID
     * @param userData 任意のユーザーデータ
     * @param ssUserAvatarListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsUserAvatarResult> postSsUserAvatarRequest(String lat, String collectionId, String userId, String size, Object userData, SsUserAvatarListener ssUserAvatarListener) {
        validateExecutor(mRequestExecutor);
        // The collection form needs the user token and the collection id as well as the user and
        // size, and all four must be non-empty.
        validateNotEmpltyString(lat);
        validateNotEmpltyString(collectionId);
        validateNotEmpltyString(userId);
        validateNotEmpltyString(size);
        // The same case-insensitive "me" rejection applies as in the overload without a
        // collection.
        if(0 == "me".compareToIgnoreCase(userId)) {
            throw new IllegalArgumentException("me is not support.");
        }

        SsUserAvatarRequest request = new SsUserAvatarRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new SsUserAvatarContext(userData,lat, collectionId, userId, size),
                ssUserAvatarListener);
        return new WebRequestFuture<SsUserAvatarResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 自分のソーシャルコレクション一覧を取得します
     * @param index オフセット
     * @param limit 取得個数
     * @param orderBy 並び順
     * @param userData 任意のユーザーデータ
     * @param userSsCollectionsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UserSsCollectionsResult> postUserSsCollectionsRequest(int index, int limit, String orderBy, Object userData, UserSsCollectionsListener userSsCollectionsListener) {
        validateExecutor(mRequestExecutor);
        // Standard paging check. The context takes index, limit and orderBy in the same order as
        // this method's parameters.
        validateIndexLimit(index, limit);

        UserSsCollectionsRequest request = new UserSsCollectionsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new UserSsCollectionsContext(userData, index, limit, orderBy),
                                                        userSsCollectionsListener);
        return new WebRequestFuture<UserSsCollectionsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 自分からみた他Userが参加しているソーシャルコレクション一覧を取得します
     * @param index オフセット
     * @param limit 取得個数
     * @param orderBy 並び順
     * @param userData 任意のユーザーデータ
     * @param friendsSsCollectionsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<FriendsSsCollectionsResult> postFriendsSsCollectionsRequest(int index, int limit, String orderBy, Object userData, FriendsSsCollectionsListener friendsSsCollectionsListener) {
        validateExecutor(mRequestExecutor);
        // Paging is checked the same way as for the user's own collections.
        validateIndexLimit(index, limit);

        FriendsSsCollectionsRequest request = new FriendsSsCollectionsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new FriendsSsCollectionsContext(userData, index, limit, orderBy),
                                                        friendsSsCollectionsListener);
        return new WebRequestFuture<FriendsSsCollectionsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクション作成APIを実行します
     * @param collectionTitle コレクション名
     * @param description ソーシャルコレクション説明文
     * @param userData 任意のユーザーデータ
     * @param createSsCollectionListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<CreateSsCollectionResult> postCreateSsCollectionRequest(String collectionTitle, String description, Object userData, CreateSsCollectionListener createSsCollectionListener) {
        validateExecutor(mRequestExecutor);

        // No argument is validated apart from the pool. The title and description may be null or
        // of any length.
        CreateSsCollectionRequest request = new CreateSsCollectionRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new CreateSsCollectionContext(userData, collectionTitle, description),
                                                        createSsCollectionListener);
        return new WebRequestFuture<CreateSsCollectionResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクション情報を取得します
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param ssCollectionInfoListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsCollectionInfoResult> postSsCollectionInfoRequest(String ssCollectionId, Object userData, SsCollectionInfoListener ssCollectionInfoListener) {
        validateExecutor(mRequestExecutor);
        // Only the collection id is required. A null user token is passed in its place.
        validateNotEmpltyString(ssCollectionId);

        // The null first value in the context marks this as the request made without a user token,
        // as opposed to the overload below.
        SsCollectionInfoRequest request = new SsCollectionInfoRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new SsCollectionInfoContext(userData, null, ssCollectionId),
                                                        ssCollectionInfoListener);
        return new WebRequestFuture<SsCollectionInfoResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクション情報を取得します
     * @param lat ユーザートークン
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param ssCollectionInfoListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsCollectionInfoResult> postSsCollectionInfoRequest(String lat, String ssCollectionId, Object userData, SsCollectionInfoListener ssCollectionInfoListener) {
        validateExecutor(mRequestExecutor);
        // The overload with a token requires both the token and the collection id to be non-empty.
        validateNotEmpltyString(lat);
        validateNotEmpltyString(ssCollectionId);

        SsCollectionInfoRequest request = new SsCollectionInfoRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new SsCollectionInfoContext(userData, lat, ssCollectionId),
                                                        ssCollectionInfoListener);
        return new WebRequestFuture<SsCollectionInfoResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクション情報を更新します
     * @param ssCollectionId コレクションID
     * @param ssCollectionTitle 更新タイトル
     * @param ssCollectionDescription 更新説明
     * @param ssCoverItemId カバーアイテムID
     * @param userData 任意のユーザーデータ
     * @param updateSsCollectionInfoListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UpdateSsCollectionInfoResult> postUpdateSsCollectionInfoRequest(String ssCollectionId, String ssCollectionTitle, String ssCollectionDescription, String ssCoverItemId, Object userData, UpdateSsCollectionInfoListener updateSsCollectionInfoListener) {
        validateExecutor(mRequestExecutor);
        // Only the collection id is checked. The title, description and cover item id may be null
        // and have no length limits here.
        validateNotEmpltyString(ssCollectionId);

        UpdateSsCollectionInfoRequest request = new UpdateSsCollectionInfoRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new UpdateSsCollectionInfoContext(userData, ssCollectionId, ssCollectionTitle, ssCollectionDescription, ssCoverItemId),
                                                        updateSsCollectionInfoListener);
        return new WebRequestFuture<UpdateSsCollectionInfoResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションを削除します
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param deleteSsCollectionListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<DeleteSsCollectionResult> postDeleteSsCollectionRequest(String ssCollectionId, Object userData, DeleteSsCollectionListener deleteSsCollectionListener) {
        validateExecutor(mRequestExecutor);
        // The collection id must be non-empty. Nothing else is needed to build the delete request.
        validateNotEmpltyString(ssCollectionId);

        DeleteSsCollectionRequest request = new DeleteSsCollectionRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new DeleteSsCollectionContext(userData,ssCollectionId),
                                                        deleteSsCollectionListener);
        return new WebRequestFuture<DeleteSsCollectionResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 自分のソーシャルコレクションの代表アイテム一覧を取得します
     * @param userData 任意のユーザーデータ
     * @param userSsCollectionCoverItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<UserSsCollectionCoverItemResult> postUserSsCollectionCoverItemRequest(Object userData, UserSsCollectionCoverItemListener userSsCollectionCoverItemListener) {
        validateExecutor(mRequestExecutor);

        // Carries only userData. The collection owner is taken from the stored token pair.
        UserSsCollectionCoverItemRequest request = new UserSsCollectionCoverItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new UserSsCollectionCoverItemContext(userData),
                userSsCollectionCoverItemListener);
        return new WebRequestFuture<UserSsCollectionCoverItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * フレンド(被招待者)のソーシャルコレクションの代表アイテム一覧を取得します
     * @param userData 任意のユーザーデータ
     * @param friendsSsCollectionCoverItemListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<FriendsSsCollectionCoverItemResult> postFriendsSsCollectionCoverItemRequest(Object userData, FriendsSsCollectionCoverItemListener friendsSsCollectionCoverItemListener) {
        validateExecutor(mRequestExecutor);

        // Like the user's own cover items, this request carries only userData and relies on the
        // stored token pair.
        FriendsSsCollectionCoverItemRequest request = new FriendsSsCollectionCoverItemRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new FriendsSsCollectionCoverItemContext(userData),
                friendsSsCollectionCoverItemListener);
        return new WebRequestFuture<FriendsSsCollectionCoverItemResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションのサムネイルを取得します
     * @param ssCollectionId コレクションID
     * @param size サムネイルサイズ
     * @param byUrl 取得データURL指定
     * @param userData 任意のユーザーデータ
     * @param ssCollectionCoverThumbListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsCollectionCoverThumbResult> postSsCollectionCoverThumbRequest(String ssCollectionId, String size, boolean byUrl, Object userData, SsCollectionCoverThumbListener ssCollectionCoverThumbListener) {
        validateExecutor(mRequestExecutor);
        // The collection id and the thumbnail size must be non-empty. byUrl is forwarded as given.
        validateNotEmpltyString(ssCollectionId);
        validateNotEmpltyString(size);

        SsCollectionCoverThumbRequest request = new SsCollectionCoverThumbRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                            new SsCollectionCoverThumbContext(userData, ssCollectionId, size, byUrl),
                                            ssCollectionCoverThumbListener);
        return new WebRequestFuture<SsCollectionCoverThumbResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションに端末ライブラリー(アイテム)を追加します
     * @param ssCollectionId コレクションID
     * @param itemIdList 端末ライブラリーID一覧
     * @param userData 任意のユーザーデータ
     * @param addSsCollectionItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<AddSsCollectionItemsResult> postAddSsCollectionItemsRequest(String ssCollectionId, List<String> itemIdList, Object userData, AddSsCollectionItemsListener addSsCollectionItemsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(ssCollectionId);
        // The collection id and a non-empty item list are required. The entries themselves are not
        // checked.
        validateNotEmpltyList(itemIdList);

        AddSsCollectionItemsRequest request = new AddSsCollectionItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new AddSsCollectionItemsContext(userData, ssCollectionId, itemIdList),
                                                        addSsCollectionItemsListener);
        return new WebRequestFuture<AddSsCollectionItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションの端末アイテム一覧を取得します
     * @param ssCollectionId コレクションID
     * @param offset オフセット
     * @param limit 取得アイテム数(最大100)
     * @param orderBy 並び順
     * @param userData 任意のユーザーデータ
     * @param ssCollectionItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsCollectionItemsResult> postSsCollectionItemsRequest(String ssCollectionId, int offset, int limit, String orderBy, Object userData, SsCollectionItemsListener ssCollectionItemsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(ssCollectionId);
        // The offset is checked as a zero-based index, and the limit must be at least 1.
        validateIndexLimit(offset, limit);
        // Adds the upper bound of 100 on top of the shared paging check. For example, a limit of
        // 100 passes and 101 throws.
        if(100 < limit) throw new IllegalArgumentException("100 < limit");

        SsCollectionItemsRequest request = new SsCollectionItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new SsCollectionItemsContext(userData, ssCollectionId, offset, limit, orderBy),
                                                        ssCollectionItemsListener);
        return new WebRequestFuture<SsCollectionItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションに含まれる対象端末ライブラリーアイテムを削除します
     * @param ssCollectionId コレクションID
     * @param itemIds 端末ライブラリーアイテムID一覧
     * @param userData 任意のユーザーデータ
     * @param removeSsCollectionItemsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<RemoveSsCollectionItemsResult> postRemoveSsCollectionItemsRequest(String ssCollectionId, List<String> itemIds, Object userData, RemoveSsCollectionItemsListener removeSsCollectionItemsListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(ssCollectionId);
        // Requires a non-empty collection id and a non-empty item list, like adding items.
        validateNotEmpltyList(itemIds);

        RemoveSsCollectionItemsRequest request = new RemoveSsCollectionItemsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new RemoveSsCollectionItemsContext(userData, ssCollectionId, itemIds),
                                                        removeSsCollectionItemsListener);
        return new WebRequestFuture<RemoveSsCollectionItemsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクション招待用URLを取得します
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param invitationUrlSsCollectionListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<InvitationUrlSsCollectionResult> postInvitationUrlSsCollectionRequest(String ssCollectionId, Object userData, InvitationUrlSsCollectionListener invitationUrlSsCollectionListener) {
        validateExecutor(mRequestExecutor);
        // Only the collection id is needed to request the invitation URL.
        validateNotEmpltyString(ssCollectionId);

        InvitationUrlSsCollectionRequest request = new InvitationUrlSsCollectionRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new InvitationUrlSsCollectionContext(userData, ssCollectionId),
                                                        invitationUrlSsCollectionListener);
        return new WebRequestFuture<InvitationUrlSsCollectionResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションにメールアドレスで招待します
     * @param ssCollectionId コレクションID
     * @param email 招待対象メールアドレス一覧
     * @param userData 任意のユーザーデータ
     * @param inviteSsCollectionByMailListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<InviteSsCollectionByMailResult> postInviteSsCollectionByMailRequest(String ssCollectionId, ArrayList<String> email, Object userData, InviteSsCollectionByMailListener inviteSsCollectionByMailListener) {
        validateExecutor(mRequestExecutor);
        validateNotEmpltyString(ssCollectionId);
        // The list must be non-empty. Then each address must be non-empty, so a null or "" entry
        // throws. Unlike album recipients, the address format is not checked through Validator.
        validateNotEmpltyList(email);
        for(String address: email) {
            validateNotEmpltyString(address);
        }
        // The parameter is declared as an ArrayList, and that same list is placed in the context.
        InviteSsCollectionByMailRequest request = new InviteSsCollectionByMailRequest(mServerUrl, mUserAgent,
                mAccessToken,
                mAccessTokenSecret,
                new InviteSsCollectionByMailContext(userData, ssCollectionId, email),
                inviteSsCollectionByMailListener);
        return new WebRequestFuture<InviteSsCollectionByMailResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * Joinコレクション登録API
     * ソーシャルコレクションに参加登録をします
     * @param lat ユーザートークン
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param joinSsCollectionListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<JoinSsCollectionResult> postJoinSsCollectionRequest(String lat, String ssCollectionId, Object userData, JoinSsCollectionListener joinSsCollectionListener) {
        validateExecutor(mRequestExecutor);
        // Joining needs both the user token and the collection id to be non-empty.
        validateNotEmpltyString(lat);
        validateNotEmpltyString(ssCollectionId);

        JoinSsCollectionRequest request = new JoinSsCollectionRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new JoinSsCollectionContext(userData, lat, ssCollectionId),
                                                        joinSsCollectionListener);
        return new WebRequestFuture<JoinSsCollectionResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクション参加者一覧を（招待者用に）取得します
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param ssCollectionJoinedListListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsCollectionJoinedListResult> postSsCollectionJoinedListRequest(String ssCollectionId, Object userData, SsCollectionJoinedListListener ssCollectionJoinedListListener) {
        validateExecutor(mRequestExecutor);
        // This is the inviter form: a null user token goes into the context, so the request runs
        // under the stored token pair alone.
        validateNotEmpltyString(ssCollectionId);

        SsCollectionJoinedListRequest request = new SsCollectionJoinedListRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new SsCollectionJoinedListContext(userData, null, ssCollectionId),
                                                        ssCollectionJoinedListListener);
        return new WebRequestFuture<SsCollectionJoinedListResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクション参加者一覧を（ゲスト用に）取得します
     * @param lat ユーザートークン
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param ssCollectionJoinedListListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsCollectionJoinedListResult> postSsCollectionJoinedListRequest(String lat, String ssCollectionId, Object userData, SsCollectionJoinedListListener ssCollectionJoinedListListener) {
        validateExecutor(mRequestExecutor);
        // The guest form requires a user token in addition to the collection id.
        validateNotEmpltyString(lat);
        validateNotEmpltyString(ssCollectionId);

        // Builds the same request type as the inviter overload. The only difference is that a
        // non-null user token goes into the context.
        SsCollectionJoinedListRequest request = new SsCollectionJoinedListRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new SsCollectionJoinedListContext(userData, lat, ssCollectionId),
                                                        ssCollectionJoinedListListener);
        return new WebRequestFuture<SsCollectionJoinedListResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ゲストの追放APIを実行します
     * @param ssCollectionId コレクションID
     * @param userIds 追放対象ユーザーID一覧
     * @param userData 任意のユーザーデータ
     * @param expelGuestFromSsCollectionListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<ExpelGuestFromSsCollectionResult> postExpelGuestFromSsCollectionRequest(String ssCollectionId, List<String> userIds, Object userData, ExpelGuestFromSsCollectionListener expelGuestFromSsCollectionListener) {
        validateExecutor(mRequestExecutor);
        // At least one user id must be given. The entries are not checked for emptiness.
        validateNotEmpltyString(ssCollectionId);
        validateNotEmpltyList(userIds);

        ExpelGuestFromSsCollectionRequest request = new ExpelGuestFromSsCollectionRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new ExpelGuestFromSsCollectionContext(userData, ssCollectionId, userIds),
                                                        expelGuestFromSsCollectionListener);
        return new WebRequestFuture<ExpelGuestFromSsCollectionResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションからの脱退APIを実行します
     * @param ssCollectionId コレクションID
     * @param userData 任意のユーザーデータ
     * @param withdrawSsCollectionListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<WithdrawSsCollectionResult> postWithdrawSsCollectionRequest(String ssCollectionId, Object userData, WithdrawSsCollectionListener withdrawSsCollectionListener) {
        validateExecutor(mRequestExecutor);
        // Only the collection id is required to withdraw.
        validateNotEmpltyString(ssCollectionId);

        WithdrawSsCollectionRequest request = new WithdrawSsCollectionRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new WithdrawSsCollectionContext(userData, ssCollectionId),
                                                        withdrawSsCollectionListener);
        return new WebRequestFuture<WithdrawSsCollectionResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * ソーシャルコレクションのゲストユーザーとの関係を取得します
     * @param ssCollectionId コレクションID
     * @param userIds 対象ユーザーID一覧(最大10件)
     * @param userData 任意のユーザーデータ
     * @param ssGuestUserRelationsListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<SsGuestUserRelationsResult> postSsGuestUserRelationsRequest(String ssCollectionId, List<String> userIds, Object userData, SsGuestUserRelationsListener ssGuestUserRelationsListener) {
        validateExecutor(mRequestExecutor);
        // The list check runs first, so a null list throws before size() is called. The collection
        // id is not validated here.
        validateNotEmpltyList(userIds);
        // Caps the list at 10 users. For example, a list of 10 passes and a list of 11 throws.
        if(10 < userIds.size()) throw new IllegalArgumentException("10 < userIds.size()");

        // The context takes the user ids before the collection id, which is the reverse of this
        // method's parameter order.
        SsGuestUserRelationsRequest request = new SsGuestUserRelationsRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                                                        new SsGuestUserRelationsContext(userData, userIds, ssCollectionId),
                                                        ssGuestUserRelationsListener);
        return new WebRequestFuture<SsGuestUserRelationsResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * 指定したPMMGUIDからPMMUUIDを取得します
     * @param pmmGuid 該当ユーザーのPmmGUID
     * @param userData 任意のユーザーデータ
     * @param pmmUuidListener 非同期通知リスナー
     * @return 本リクエストのFuture
     */
    public WebRequestFuture<PmmUuidResult> postPmmUuidRequest(String pmmGuid, Object userData, PmmUuidListener pmmUuidListener) {
        validateExecutor(mRequestExecutor);
        // The GUID must be non-empty. Its format is not checked here.
        validateNotEmpltyString(pmmGuid);
        PmmUuidRequest request = new PmmUuidRequest(mServerUrl, mUserAgent, mAccessToken, mAccessTokenSecret,
                new PmmUuidContext(userData, pmmGuid),
                pmmUuidListener);
        return new WebRequestFuture<PmmUuidResult>(request.getRequestId(), mRequestExecutor.submit(request));
    }

    /**
     * The pool is created in the constructor and set to null by shutdown. Post methods read it
     * through validateExecutor, and isActive checks it for null.
     */
    private ThreadPoolExecutor  mRequestExecutor = null;

    /**
     * Both are set once in the constructor and passed to every request.
     */
    private String mServerUrl = null;
    private String mUserAgent = null;

    /**
     * Both are null until setAccessToken is called. The values current at each post call are
     * passed into that request.
     */
    private String mAccessToken = null;
    private String mAccessTokenSecret = null;
}
