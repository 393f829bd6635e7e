/*
 * Turns JSON objects and arrays from the server API into the library's result objects, using the
 * org.json classes. Most list converters reject a null array, size an ArrayList to the array
 * length, create one fresh result object per element and pass it to the matching single-object
 * converter. That converter copies each key it knows into the caller's object and returns the same
 * object. An absent key leaves the target field as it was, apart from the guest id list, which is
 * always replaced. Null arguments and values of the wrong JSON type raise JSONException, and a
 * failing element stops the whole conversion.
 */
package com.draratro.pmo.pmoa.pmolib.util;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.api.result.UserInfoResult;
import com.draratro.pmo.pmoa.pmolib.api.result.data.AlbumItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.AppItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.ErrorItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.LibraryItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.RecipientItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SharedAlbumItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsParticipantItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsRecipientItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.SsUserRelationItem;
import com.draratro.pmo.pmoa.pmolib.api.result.data.UpdatedItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so calls interfere with each other only when they share the same target object
 * or list.
 */
public class JsonHelper {

    // ----------------------------------------------------
    // LibraryItem
    // ----------------------------------------------------
    public static List<LibraryItem> toLibraryItemList(JSONArray jsonArray) throws JSONException {
        // The array is required: a null array fails here with JSONException instead of producing
        // an empty list, while an array of length zero yields an empty list.
        if(jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        // Capacity is set to the element count so the list does not grow while it fills, and
        // element i of the array ends up at index i of the list.
        List<LibraryItem> libraryItemList = new ArrayList<LibraryItem>(length);

        for (int i = 0; i < jsonArray.length(); i++) {
            // getJSONObject throws JSONException when element i is not an object, such as a bare
            // string or number, which aborts the whole list so no partial list is returned.
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            LibraryItem item = new LibraryItem();
            // The return value is ignored because toLibraryItem fills the object passed in and
            // returns that same reference.
            toLibraryItem(jsonItem, item);
            libraryItemList.add(item);
        }

        return libraryItemList;
    }

    /**
     * Fills the given LibraryItem from a library item JSON object and returns the same instance.
     * Each key is tested with has() first, so a missing key leaves the field untouched. A key
     * holding an unconvertible value, such as a non-numeric width, makes the typed getter throw
     * after earlier fields were already written. Both arguments must be non-null.
     */
    public static LibraryItem toLibraryItem(final JSONObject json, LibraryItem item) throws JSONException {
        if(json == null) {
            throw new JSONException("json == null");
        }
        if(item == null) {
            throw new JSONException("item == null");
        }

        if(json.has("item_id")) {
            item.mId = json.getString("item_id");
        }
        if(json.has("owner_id")) {
            item.mOwnerId = json.getString("owner_id");
        }
        if(json.has("hash")) {
            item.mHash = json.getString("hash");
        }
        if(json.has("mime_type")) {
            item.mMimeType = json.getString("mime_type");
        }
        if(json.has("file_name")) {
            item.mFileName = json.getString("file_name");
        }
        if(json.has("file_size")) {
            // File size is read as a long, so values above the int range such as 3000000000 fit
            // without overflow.
            item.mFileSize = json.getLong("file_size");
        }
        if(json.has("framing_info")) {
            item.mFramingInfo = json.getString("framing_info");
        }
        if(json.has("recorded_date")) {
            // The date strings are handed to Iso8601Format.parse; the top-level recorded_date set
            // here can be overwritten further down by metadata.recorded_date.
            item.mRecordedDate = Iso8601Format.parse(json.getString("recorded_date"));
        }
        if(json.has("uploaded_date")) {
            item.mUploadedDate = Iso8601Format.parse(json.getString("uploaded_date"));
        }
        if(json.has("modified_date")) {
            item.mModifiedDate = Iso8601Format.parse(json.getString("modified_date"));
        }

        if(json.has("content_modified_date")) {
            item.mContentModifiedDate = Iso8601Format.parse(json.getString("content_modified_date"));
        }

        if(json.has("meta_modified_date")) {
            item.mMetaModifiedDate = Iso8601Format.parse(json.getString("meta_modified_date"));
        }

        // org.json's getBoolean accepts a JSON boolean and also the strings "true" or "false" in
        // any case; any other value throws.
        if(json.has("is_panoramic")) {
            item.mIsPanoramic = json.getBoolean("is_panoramic");
        }
        if(json.has("is_original")) {
            item.mIsOriginal = json.getBoolean("is_original");
        }
        if(json.has("width")) {
            item.mWidth = json.getInt("width");
        }
        if(json.has("height")) {
            item.mHeight = json.getInt("height");
        }
        // score is read as a double, so an integer value such as 7 is stored as 7.0.
        if(json.has("score")) {
            item.mScore = json.getDouble("score");
        }
        if(json.has("status")) {
            item.mStatus = json.getString("status");
        }
        // Nested metadata supplies the descriptive fields; if metadata is present but not an
        // object, getJSONObject throws and the item stays partly filled.
        if(json.has("metadata")) {
            JSONObject metadata = json.getJSONObject("metadata");
            if(metadata != null) {
                if(metadata.has("title")) {
                    item.mTitle = metadata.getString("title");
                }
                if(metadata.has("description")) {
                    item.mDescription = metadata.getString("description");
                }
                if(metadata.has("orientation")) {
                    item.mOrientation = metadata.getInt("orientation");
                }
                if(metadata.has("thumbnail_orientation")) {
                    item.mThumbnailOrientation = metadata.getInt("thumbnail_orientation");
                }
                if(metadata.has("rating")) {
                    item.mRating = metadata.getInt("rating");
                }
                // Because this runs after the top-level read, the metadata date wins when both
                // exist: top-level A and metadata B leave mRecordedDate = B, while with only the
                // top-level key A stays.
                if(metadata.has("recorded_date")) {
                    item.mRecordedDate = Iso8601Format.parse(metadata.getString("recorded_date"));
                }
                // Device make and model sit one level deeper, under metadata.device, and each is
                // optional.
                if(metadata.has("device")) {
                    JSONObject device = metadata.getJSONObject("device");
                    if(device != null) {
                        if(device.has("make")) {
                            item.mMake = device.getString("make");
                        }
                        if(device.has("model")) {
                            item.mModel = device.getString("model");
                        }
                    }
                }
                // GPS values come from metadata.gps, with altitude, latitude and longitude read as
                // doubles and mapdatum as text, each only when present; a gps object holding only
                // latitude and longitude leaves altitude unchanged.
                if(metadata.has("gps")) {
                    JSONObject gps = metadata.getJSONObject("gps");
                    if(gps != null) {
                        if(gps.has("altitude")) {
                            item.mGpsAltitude = gps.getDouble("altitude");
                        }
                        if(gps.has("latitude")) {
                            item.mGpsLatitude = gps.getDouble("latitude");
                        }
                        if(gps.has("longitude")) {
                            item.mGpsLongitude = gps.getDouble("longitude");
                        }
                        if(gps.has("mapdatum")) {
                            item.mGpsMapdatum = gps.getString("mapdatum");
                        }
                    }
                }
            }
        }

        // Video fields are read from the top level, not from metadata: duration as an int, plus
        // the 3GP status and URL strings.
        if (json.has("duration")) {
            item.mVideoDuration = json.getInt("duration");
        }
        if (json.has("status_three_gp")) {
            item.mVideoStatus = json.getString("status_three_gp");
        }
        if (json.has("url_3gp_video")) {
            item.mVideoUrl = json.getString("url_3gp_video");
        }
        // Sound photo data is nested two levels deep, soundphoto then aac; an aac object missing
        // some of duration, status or url fills only the keys it has.
        if (json.has("soundphoto")) {
            JSONObject soundphoto = json.getJSONObject("soundphoto");
            if (soundphoto != null) {
                if (soundphoto.has("aac")) {
                    JSONObject soundphoto_aac = soundphoto.getJSONObject("aac");
                    if (soundphoto_aac != null) {
                        if(soundphoto_aac.has("duration")) {
                            item.mSoundPhotoDuration = soundphoto_aac.getInt("duration");
                        }
                        if(soundphoto_aac.has("status")) {
                            item.mSoundPhotoStatus = soundphoto_aac.getString("status");
                        }
                        if(soundphoto_aac.has("url")) {
                            item.mSoundPhotoUrl = soundphoto_aac.getString("url");
                        }
                    }
                }
            }
        }

        // The caller's object is returned, so the result can be used inline or ignored.
        return item;
    }

    // ----------------------------------------------------
    // UpdatedItem
    // ----------------------------------------------------
    public static List<UpdatedItem> toUpdatedItemList(JSONArray jsonArray) throws JSONException {
        // Same contract as toLibraryItemList, but each element becomes an UpdatedItem that also
        // carries the deletion flag.
        if (jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        List<UpdatedItem> updatedItemList = new ArrayList<UpdatedItem>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            UpdatedItem item = new UpdatedItem();
            // toLibraryItem accepts the UpdatedItem as its target, so all library fields are
            // filled first and the update-only flag is added afterwards on the same object.
            toLibraryItem(jsonItem, item);
            if(jsonItem != null) {
                // is_deleted is optional; when absent, mIsDeleted keeps the value a new
                // UpdatedItem starts with.
                if(jsonItem.has("is_deleted")) {
                    item.mIsDeleted = jsonItem.getBoolean("is_deleted");
                }
            }
            updatedItemList.add(item);
        }

        return updatedItemList;
    }

    // ----------------------------------------------------
    // AlbumItem
    // ----------------------------------------------------
    public static List<AlbumItem> toAlbumItemList(JSONArray jsonArray) throws JSONException {
        // Builds one AlbumItem per array element in array order; a null array throws and an empty
        // array gives an empty list.
        if(jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        List<AlbumItem> albumItemList = new ArrayList<AlbumItem>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            AlbumItem item = new AlbumItem();
            toAlbumItem(jsonItem, item);
            albumItemList.add(item);
        }

        return albumItemList;
    }

    /**
     * Works like toAlbumItemList, but each element becomes a SharedAlbumItem: toAlbumItem fills
     * the album fields on it, then shared_date is read from the same JSON object.
     */
    public static List<SharedAlbumItem> toSharedAlbumItemList(JSONArray jsonArray) throws JSONException {
        if(jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        List<SharedAlbumItem> albumItemList = new ArrayList<SharedAlbumItem>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            SharedAlbumItem item = new SharedAlbumItem();
            toAlbumItem(jsonItem, item);
            // shared_date is optional and is parsed with the same Iso8601Format helper as the
            // other dates.
            if(jsonItem.has("shared_date")) {
                item.mSharedDate = Iso8601Format.parse(jsonItem.getString("shared_date"));
            }
            albumItemList.add(item);
        }

        return albumItemList;
    }

    /**
     * Fills an AlbumItem from an album JSON object and returns the same instance, leaving fields
     * unchanged for absent keys. The JSON key names differ from the field names: album_id goes to
     * mId and album_name to mTitle. Counts are read with getInt, so org.json also accepts a count
     * sent as the string "12", while "abc" throws.
     */
    public static AlbumItem toAlbumItem(final JSONObject json, AlbumItem item) throws JSONException {
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (item == null) {
            throw new JSONException("item == null");
        }

        if (json.has("album_id")) {
            item.mId = json.getString("album_id");
        }
        if (json.has("owner_id")) {
            item.mOwnerId = json.getString("owner_id");
        }
        if (json.has("total_recipient_count")) {
            item.mTotalRecipients = json.getInt("total_recipient_count");
        }
        if (json.has("total_item_count")) {
            item.mTotalItems = json.getInt("total_item_count");
        }
        if (json.has("total_image_count")) {
            item.mTotalImages = json.getInt("total_image_count");
        }
        if (json.has("total_video_count")) {
            item.mTotalVideos = json.getInt("total_video_count");
        }
        if (json.has("album_name")) {
            item.mTitle = json.getString("album_name");
        }
        if (json.has("description")) {
            item.mDescription = json.getString("description");
        }
        if (json.has("created_date")) {
            item.mCreatedDate = Iso8601Format.parse(json.getString("created_date"));
        }
        if (json.has("modified_date")) {
            item.mModifiedDate = Iso8601Format.parse(json.getString("modified_date"));
        }

        return item;
    }

    /**
     * Fills a RecipientItem from a recipient JSON object: recipient_email goes to mEmail, user_id
     * to mId, and the names are copied as given; missing keys leave fields untouched.
     */
    public static RecipientItem toRecipientItem(final JSONObject json, RecipientItem item) throws JSONException {
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (item == null) {
            throw new JSONException("item == null");
        }

        if (json.has("recipient_email")) {
            item.mEmail = json.getString("recipient_email");
        }
        if (json.has("first_name")) {
            item.mFirstName = json.getString("first_name");
        }
        if (json.has("last_name")) {
            item.mLastName = json.getString("last_name");
        }
        if (json.has("user_id")) {
            item.mId = json.getString("user_id");
        }

        return item;
    }

    /**
     * Converts each array element into a new RecipientItem through toRecipientItem, keeping order;
     * a null array throws and an empty array gives an empty list.
     */
    public static List<RecipientItem> toRecipientItemList(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        List<RecipientItem> recipientItemList = new ArrayList<RecipientItem>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            RecipientItem item = new RecipientItem();
            toRecipientItem(jsonItem, item);
            recipientItemList.add(item);
        }

        return recipientItemList;
    }

    // ----------------------------------------------------
    // ErrorItem
    // ----------------------------------------------------
    public static List<ErrorItem> toErrorItemList(JSONArray jsonArray) throws JSONException {
        // Builds one ErrorItem per element, so an error array of three objects yields a
        // three-element list in the same order.
        if (jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        List<ErrorItem> errorItemList = new ArrayList<ErrorItem>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            ErrorItem item = new ErrorItem();
            toErrorItem(jsonItem, item);
            errorItemList.add(item);
        }

        return errorItemList;
    }

    /**
     * Fills an ErrorItem from one error JSON object; code is read with getString, so a numeric
     * code such as 404 is stored as the text "404".
     */
    public static ErrorItem toErrorItem(final JSONObject json, ErrorItem item) throws JSONException {
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (item == null) {
            throw new JSONException("item == null");
        }

        if (json.has("code")) {
            item.mCode = json.getString("code");
        }
        if (json.has("key")) {
            item.mKey = json.getString("key");
        }
        if (json.has("message")) {
            item.mMessage = json.getString("message");
        }
        if (json.has("item_id")) {
            item.mItemId = json.getString("item_id");
        }
        // wait_time is read as a long: 30 becomes 30L, and a fractional 1.5 is truncated to 1 by
        // org.json's number conversion.
        if (json.has("wait_time")) {
            item.mWaitTime = json.getLong("wait_time");
        }

        return item;
    }

    // ----------------------------------------------------
    // AppItem
    // ----------------------------------------------------
    public static List<AppItem> toAppItemList(JSONArray jsonArray) throws JSONException {
        // Converts each element with toAppItem into a new AppItem, keeping array order; a null
        // array throws and an empty array gives an empty list.
        if (jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        List<AppItem> appItemList = new ArrayList<AppItem>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            AppItem item = new AppItem();
            toAppItem(jsonItem, item);
            appItemList.add(item);
        }

        return appItemList;
    }

    /**
     * Fills an AppItem from an app JSON object: app_id, app_name and service_status are copied as
     * strings, and the app_urls array becomes a list of name and URL pairs.
     */
    public static AppItem toAppItem(final JSONObject json, AppItem item) throws JSONException {
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (item == null) {
            throw new JSONException("item == null");
        }

        if (json.has("app_id")) {
            item.mAppId = json.getString("app_id");
        }
        if (json.has("app_name")) {
            item.mAppName = json.getString("app_name");
        }
        if (json.has("service_status")) {
            item.mStatus = json.getString("service_status");
        }
        if (json.has("app_urls")) {
            // A new list replaces any earlier mAppUrlList as soon as the key exists, so an empty
            // app_urls array leaves an empty list rather than the old entries; without the key the
            // old list is kept.
            item.mAppUrlList = new ArrayList<AppItem.AppUrlItem>();

            // getJSONArray throws if app_urls holds something other than an array.
            JSONArray array = json.getJSONArray("app_urls");
            if (array != null && array.length() > 0) {
                JSONObject obj;
                AppItem.AppUrlItem appUrlItem;
                for (int i = 0; i < array.length(); i++) {
                    obj = array.getJSONObject(i);
                    appUrlItem = new AppItem.AppUrlItem();
                    // In each entry the JSON key value maps to mUrl and name to mName; either may
                    // be missing, which leaves that field at its default in the fresh AppUrlItem.
                    if (obj.has("name")) {
                        appUrlItem.mName = obj.getString("name");
                    }
                    if (obj.has("value")) {
                        appUrlItem.mUrl = obj.getString("value");
                    }

                    item.mAppUrlList.add(appUrlItem);
                }
            }
        }

        return item;
    }

    //user info
    public static UserInfoResult toUserInfo(final JSONObject json, UserInfoResult userInfo) throws JSONException {
        // Fills the caller's UserInfoResult from a user JSON object and returns it; both arguments
        // must be non-null, and missing keys leave fields as they were.
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (userInfo == null) {
            throw new JSONException("userInfo == null");
        }

        if (json.has("user_id")) {
            userInfo.mUserId = json.getString("user_id");
        }
        if (json.has("first_name")) {
            userInfo.mFirstName = json.getString("first_name");
        }
        if (json.has("last_name")) {
            userInfo.mLastName = json.getString("last_name");
        }
        if (json.has("country")) {
            userInfo.mCountry = json.getString("country");
        }
        if (json.has("language")) {
            userInfo.mLanguage = json.getString("language");
        }
        // Space figures are read as longs, so values above 2147483647 fit.
        if (json.has("used_space")) {
            userInfo.mUsedSpace = json.getLong("used_space");
        }
        if (json.has("max_storage")) {
            userInfo.mMaxStorage = json.getLong("max_storage");
        }
        if (json.has("avatar_update_date")) {
            // The JSON key avatar_update_date feeds mAvatarUpdatedDate through
            // Iso8601Format.parse.
            userInfo.mAvatarUpdatedDate = Iso8601Format.parse(json.getString("avatar_update_date"));
        }
        if (json.has("email")) {
            userInfo.mEmail = json.getString("email");
        }
        if (json.has("account_status")) {
            userInfo.mAccountStatus = json.getString("account_status");
        }
        if (json.has("account_type")) {
            userInfo.mAccountType = json.getString("account_type");
        }
        // The threshold is read as text and parsed by Integer.valueOf: a JSON 50 or "50" becomes
        // 50 because getString turns the number into text, but "50.5" or "abc" throws
        // NumberFormatException, which is not a JSONException.
        if (json.has("image_content_threshold")) {
            userInfo.mImageContentThreshold = Integer.valueOf(json.getString("image_content_threshold"));
        }

        return userInfo;
    }

    // jsonItem -> SsCollectionItem
    public static List<SsCollectionItem> toSsCollectionItems(JSONArray jsonArray) throws JSONException {
        // Builds one SsCollectionItem per element via toSsCollectionItem, keeping array order; a
        // null array throws and an empty array gives an empty list.
        if(jsonArray == null) {
            throw new JSONException("jsonArray == null");
        }

        int length = jsonArray.length();
        if (length < 0) {
            throw new JSONException("invalid length: " + length);
        }

        List<SsCollectionItem> albumItemList = new ArrayList<SsCollectionItem>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            SsCollectionItem item = new SsCollectionItem();
            toSsCollectionItem(jsonItem, item);
            albumItemList.add(item);
        }

        return albumItemList;
    }

    /**
     * Fills an SsCollectionItem from a collection JSON object and returns it; openalbum_id goes to
     * mSsCollectionId and album_name to mTitle, and missing keys leave fields unchanged.
     */
    public static SsCollectionItem toSsCollectionItem(final JSONObject json, SsCollectionItem item) throws JSONException {
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (item == null) {
            throw new JSONException("item == null");
        }

        if(json.has("openalbum_id")) {
            item.mSsCollectionId = json.getString("openalbum_id");
        }

        if(json.has("album_name")) {
            item.mTitle = json.getString("album_name");
        }
        if(json.has("description")) {
            item.mDescription = json.getString("description");
        }
        if(json.has("created_date")) {
            item.mCreatedDate = Iso8601Format.parse(json.getString("created_date"));
        }
        if(json.has("joined_date")) {
            item.mJoinedDate = Iso8601Format.parse(json.getString("joined_date"));
        }
        if(json.has("modified_date")) {
            item.mModifiedDate = Iso8601Format.parse(json.getString("modified_date"));
        }
        if(json.has("participant_count")) {
            item.mTotalParticipants = json.getInt("participant_count");
        }
        if(json.has("total_image_count")) {
            item.mTotalImages = json.getInt("total_image_count");
        }
        if(json.has("total_video_count")) {
            item.mTotalVideos = json.getInt("total_video_count");
        }
        if(json.has("cover_item_id")) {
            item.mCoverItemId = json.getString("cover_item_id");
        }
        // status_share maps to an SsShareStatus by exact, case-sensitive match: "host" gives HOST,
        // while "Host" or any other unlisted text gives UNKNOWN.
        if(json.has("status_share")) {
            String userState = json.getString("status_share");
            // An empty string skips the mapping entirely, so mShareState keeps its previous value
            // instead of becoming UNKNOWN.
            if(!TextUtils.isEmpty(userState)) {
                if(userState.compareTo("none") == 0) {
                    item.mShareState = SsCollectionItem.SsShareStatus.NONE;
                } else if(userState.compareTo("host") == 0) {
                    item.mShareState = SsCollectionItem.SsShareStatus.HOST;
                } else if(userState.compareTo("member") == 0) {
                    item.mShareState = SsCollectionItem.SsShareStatus.MEMBER;
                } else if(userState.compareTo("guest") == 0) {
                    item.mShareState = SsCollectionItem.SsShareStatus.GUEST;
                } else {
                    item.mShareState = SsCollectionItem.SsShareStatus.UNKNOWN;
                }
            }
        }
        if(json.has("owner_id")) {
            item.mOwnerId = json.getString("owner_id");
        }

        return item;
    }

    //SsCollection invitation
    public static List<SsRecipientItem> toSsRecipientItemList(final JSONObject json, List<SsRecipientItem> recipientItemList) throws JSONException {
        // Appends one SsRecipientItem per entry of the recipients array to the caller's list and
        // returns that same list, so existing entries stay: a list already holding 2 items plus 3
        // recipients returns 5.
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (recipientItemList == null) {
            throw new JSONException("itemList == null");
        }

        // A response without the recipients key returns null rather than the list, so callers must
        // handle null as well as the filled list.
        if (json.has("recipients") == false) {
            return null;
        }

        JSONArray jsonArray = json.getJSONArray("recipients");
        // A present but empty recipients array throws JSONException before anything is appended.
        if (jsonArray == null || jsonArray.length() <= 0) {
            throw new JSONException("jsonArray == empty");
        }

        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);
            SsRecipientItem item = new SsRecipientItem();
            toSsRecipientItem(jsonItem, item);
            // Items are added one by one, so if element i fails to convert, elements 0 to i-1 are
            // already in the caller's list when the exception propagates.
            recipientItemList.add(item);
        }

        return recipientItemList;
    }

    /**
     * Fills an SsRecipientItem from one recipient entry: the location value is stored as
     * mInvitaionUrl and email as mEmail, each only when present.
     */
    public static SsRecipientItem toSsRecipientItem(final JSONObject json, SsRecipientItem item) throws JSONException {

        if (json == null) {
            throw new JSONException("json == null");
        }
        if (item == null) {
            throw new JSONException("item == null");
        }

        if(json.has("location")) {
            item.mInvitaionUrl = json.getString("location");
        }

        if(json.has("email")) {
            item.mEmail = json.getString("email");
        }
        return item;
    }

    //SsCollection participant
    public static SsParticipantItem toSsParticipantItem(final JSONObject json, SsParticipantItem item) throws JSONException {
        // Fills an SsParticipantItem from a participant JSON object and returns it; both arguments
        // must be non-null.
        if (json == null) {
            throw new JSONException("json == null");
        }
        if (item == null) {
            throw new JSONException("item == null");
        }

        if(json.has("user_id")) {
            item.mUserId = json.getString("user_id");
        }
        // participant_type maps host, member and guest by exact match. Unlike the collection share
        // state it has no none value, so "none" becomes UNKNOWN, while an empty string leaves
        // mParticipantType unchanged.
        if(json.has("participant_type")) {
            String userTypeStr = json.getString("participant_type");
            if(!TextUtils.isEmpty(userTypeStr)) {
                if(userTypeStr.compareTo("host") == 0) {
                    item.mParticipantType = SsParticipantItem.ParticipantType.HOST;
                } else if(userTypeStr.compareTo("member") == 0) {
                    item.mParticipantType = SsParticipantItem.ParticipantType.MEMBER;
                } else if(userTypeStr.compareTo("guest") == 0) {
                    item.mParticipantType = SsParticipantItem.ParticipantType.GUEST;
                } else {
                    item.mParticipantType = SsParticipantItem.ParticipantType.UNKNOWN;
                }
            }
        }
        if(json.has("first_name")) {
            item.mFirstName = json.getString("first_name");
        }
        if(json.has("last_name")) {
            item.mLastName = json.getString("last_name");
        }
        // Modified and joined dates are both optional and parsed with Iso8601Format.
        if(json.has("modified_date")) {
            item.mModifiedDate = Iso8601Format.parse(json.getString("modified_date"));
        }
        if(json.has("joined_date")) {
            item.mJoinedDate = Iso8601Format.parse(json.getString("joined_date"));
        }
        return item;
    }

    //user relation
    public static SsUserRelationItem toSsUserRelationItem(final JSONObject json, SsUserRelationItem item) throws JSONException {
        // Fills an SsUserRelationItem and returns it; both arguments must be non-null.
        if (json == null) {
            throw new JSONException("json is null.");
        }
        if (item == null) {
            throw new JSONException("item is null.");
        }

        if(json.has("user_id")) {
            item.mUserId = json.getString("user_id");
        }

        // The guest list is replaced with a new empty list before the key check, so when
        // guest_user_ids is absent the item ends with an empty list, never with earlier values.
        item.mGuestUserIds = new ArrayList<String>();
        if(json.has("guest_user_ids")) {
            // guest_user_ids must be an array when present, because getJSONArray throws otherwise.
            JSONArray jsonGuestUserIds = json.getJSONArray("guest_user_ids");
            if (jsonGuestUserIds == null) {
                throw new JSONException("jsonGuestUserIds is null.");
            }

            final int len = jsonGuestUserIds.length();
            for (int i = 0; i < len; ++i) {
                // getString converts each element to text, so a numeric id 42 is stored as "42".
                String guestUserId = jsonGuestUserIds.getString(i);
                // An empty id aborts with JSONException naming index i, and ids before i are
                // already in mGuestUserIds: ["a","","b"] leaves ["a"] when the exception is
                // thrown.
                if(TextUtils.isEmpty(guestUserId)) {
                    throw new JSONException("guestUserId is null. At : " + i);
                }
                item.mGuestUserIds.add(guestUserId);
            }
        }

        return item;
    }

}
