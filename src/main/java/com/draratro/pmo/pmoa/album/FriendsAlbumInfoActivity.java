/*
 * Shows the details of a friend's album that arrives in the launching intent: title, description,
 * recipient count, the owner's avatar and full name, and an underlined link that opens abuse
 * reporting for the album. onCreate reads the album and fills the static text. Each onResume sends
 * two asynchronous requests, one for the owner's avatar through the image cache and one for the
 * owner's user info through the request manager. Their results come back through
 * onAvatarImageFetched and onUserInfoResponse, since this activity is the listener for both. The
 * album object and the image cache are state that these callbacks share.
 */
package com.draratro.pmo.pmoa.album;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pmo.pmoa.abuse.AbuseReportingActivity;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.FetchFailedException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.pmolib.api.context.UserInfoContext;
import com.draratro.pmo.pmoa.pmolib.api.listener.UserInfoListener;
import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.AvatarImageResult;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.Date;

import jp.co.draratro.tablet.PersonalSpace.R;

public class FriendsAlbumInfoActivity extends ActionBarActivity implements FetchImageListener.OnFetchAvatarImageListener, UserInfoListener {
    private final String TAG = FriendsAlbumInfoActivity.class.getSimpleName();

    /**
     * Intent extra key under which the caller must put a serializable AlbumDto; onCreate casts the
     * extra to AlbumDto, so it must be of that type.
     */
    public static final String INTENT_KEY_ALBUM_DTO_FROM_ALBUM_ONE_TO_FRIEND_ALBUM_INFO
            = "INTENT_KEY_ALBUM_DTO_FROM_ALBUM_ONE_TO_FRIEND_ALBUM_INFO";

    /**
     * Width in pixels used both to request the avatar and to size the broken-image placeholder; it
     * is 0 when the layout width is not a positive value.
     */
    private int mAvatarSize;
    private AlbumDto mAlbumDto;
    /**
     * Created lazily in createPmoWebConnect; updateAvatarImage and onAvatarImageFetched rely on it
     * having been created there first.
     */
    private PmoWebImageCache mWebConnect;

    private ImageView mAvatarIv;
    private TextView mTitleTv;
    private TextView mDescriptionTv;
    private TextView mShareNumberTv;
    private TextView mHostFullNameTv;
    private TextView mAbuseReportingTv;

    public FriendsAlbumInfoActivity() {
        super(null);
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity subClass) {
        // The cache is created only once, so repeated calls return the same instance that the
        // avatar methods use.
        if (null == mWebConnect) {
            mWebConnect = new PmoWebImageCache(subClass);
        }
        return mWebConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends_album_info);

        Resources res = getResources();

        // headerLayout
        String title = res.getString(R.string.str_action_general_collectiondetails);
        Drawable icon = res.getDrawable(R.drawable.img_appicon_actionbar_withindicator);
        mActionBar.setMainTitleAndIcon(title, icon, ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);
        mActionBar.setBackgroundSsDefault();

        // get album information.
        Intent intent = getIntent();
        if (null == intent) {
            throw new IllegalStateException("intent == null");
        }
        // The album is read once here and then used by onResume, the abuse link and the callbacks,
        // which all dereference it, so the extra must be present.
        mAlbumDto = (AlbumDto) intent.getSerializableExtra(INTENT_KEY_ALBUM_DTO_FROM_ALBUM_ONE_TO_FRIEND_ALBUM_INFO);

        // get view components
        mAvatarIv = (ImageView) findViewById(R.id.fc_img_host_avatar);
        mTitleTv = (TextView) findViewById(R.id.fc_txt_title);
        mDescriptionTv = (TextView) findViewById(R.id.fc_txt_discription);
        mShareNumberTv = (TextView) findViewById(R.id.fc_share_member);
        mHostFullNameTv = (TextView) findViewById(R.id.fc_txt_host_name);
        mAbuseReportingTv = (TextView) findViewById(R.id.fc_abuse_reporting_txt);

        // The size must be read after findViewById and comes from the layout parameters rather
        // than the measured size, because the view has not been measured yet during onCreate.
        mAvatarSize = getFriendAvatarSize(mAvatarIv); // size of avatar

        // information
        mTitleTv.setText(mAlbumDto.mTitle);
        mDescriptionTv.setText(mAlbumDto.mDescription);

        // The recipient count is substituted into a format string resource.
        mShareNumberTv.setText(res.getString(R.string.str_sharing_member_number,
                mAlbumDto.mTotalRecipients));

        // abuse message
        String abuseMessageTitle = res.getString(R.string.str_abuse_message_title);
        SpannableStringBuilder sb = new SpannableStringBuilder(abuseMessageTitle);
        // Underlines the whole title, from 0 to its length, so it reads as a link; the click
        // listener below makes it act as one.
        sb.setSpan(new UnderlineSpan(), 0, abuseMessageTitle.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAbuseReportingTv.setText(sb);
        mAbuseReportingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReportAbuseActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // display a avatar image.
        updateAvatarImage(mAlbumDto.mOwnerId, mAvatarSize, getRequestAvatarDate());

        // host full name
        getHostFullName();
    }

    // get full name of host
    private void getHostFullName() {
        WebRequestManager reqManager = getRequestManager();
        reqManager.postUserInfoRequest(mAlbumDto.mOwnerId, null, this);
    }

    // avatar image
    private void updateAvatarImage(String userId, int thumbnailSize, Date avatarUpdatedDate) {
        // if no cache then execute web api.
        AvatarImageRequest request = new AvatarImageRequest(
                userId, thumbnailSize, avatarUpdatedDate, true, null);
        // The bitmap returned here is shown at once; when a fetch completes, onAvatarImageFetched
        // sets the final image.
        Bitmap avatar = mWebConnect.requestAvatarImageIfNotCached(request, this);
        mAvatarIv.setImageBitmap(avatar);
    }

    private Date getRequestAvatarDate() {
        Date avatarUpdatedDate;
        // Uses the current time, so each request carries a later date than the one before.
        avatarUpdatedDate = new Date(System.currentTimeMillis());
        return avatarUpdatedDate;
    }

    private int getFriendAvatarSize(ImageView imageView) {
        // get layout parameter
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // Layout widths such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) are not sizes, so they map
        // to 0, while a width of 48 stays 48; the cast requires the image view's parent to be a
        // LinearLayout.
        return (layoutParam.width > 0) ? layoutParam.width : 0;
    }

    @Override
    public void onAvatarImageFetched(AvatarImageResult result) {
        Bitmap avatar = null;
        // Each missing piece (the result, its request or its bitmap) becomes an exception, so one
        // log path handles them all and avatar stays null.
        try {
            if (null == result) {
                throw new FetchFailedException("result == null");
            } else if (null == result.request) {
                throw new FetchFailedException("request == null");
            } else if (null == result.avatar) {
                throw new FetchFailedException("avatar == null");
            }
            avatar = result.avatar;
        } catch (FetchFailedException e) {
            PmoLog.e(TAG, e);
        }

        // Falls back to a square broken-image placeholder of mAvatarSize by mAvatarSize, so a
        // failed fetch still replaces the earlier preview.
        if (null == avatar) {
            avatar = mWebConnect.getRectBrokenImage(mAvatarSize, mAvatarSize);
        }
        mAvatarIv.setImageBitmap(avatar);
    }

    /**
     * onUserInfoResponseListener
     *
     * @param context  コールバックのコンテキスト
     * @param status   通信によるレスポンスの取得状態
     * @param userInfo 取得したユーザ情報
     */
    @Override
    public void onUserInfoResponse(UserInfoContext context, WebRequestManager.ResponseStatus status, UserInfoResult userInfo) {
        // Any exception here, including the one thrown for a null status, is only logged and
        // leaves the screen as it was.
        try {
            if (null == status) {
                throw new IllegalStateException("status is null.");
            }

            switch (status) {
                case SUCCEEDED:
                    // LocaleUtil combines the first and last names into the displayed name.
                    String fullName = LocaleUtil.getFullName(this, userInfo.mFirstName, userInfo.mLastName);
                    mHostFullNameTv.setText(fullName);
                    break;

                // Every non-success status picks a toast message: CONNECTION_ERROR shows the
                // no-network text, and all other statuses show the try-again text.
                default:
                    int messageResId;
                    switch (status) {
                        case SUCCEEDED:
                            // impossible.
                            PmoLog.e(TAG, "invalid sequence.");
                            return;
                        case CONNECTION_ERROR:
                            messageResId = R.string.str_error_general_nonetwork;
                            break;

                        default:
                            messageResId = R.string.str_error_general_tryagainlater;
                            break;
                    }
                    String message = getResources().getString(messageResId);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    break;
            }

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * method that start collection report abuse
     */
    private void startReportAbuseActivity() {
        Intent intent = new Intent(this, AbuseReportingActivity.class);
        // The abuse screen receives only the album ID, under this string key.
        intent.putExtra("INTENT_KEY_FROM_FRIENDS_COLLECTION_TO_ABUSE", mAlbumDto.mId);
        startActivity(intent);
    }

}
