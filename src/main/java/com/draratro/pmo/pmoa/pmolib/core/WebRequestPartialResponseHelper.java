/*
 * Translates integer field IDs into slash-separated field paths for a partial-response request,
 * and tests whether an ID is among a requested set. Each public ID constant is used directly as an
 * index into the private path table sId2ParamMap. getParamValueForPartialResponse turns an ID
 * array into a list of path strings by positional lookup, after checking every index.
 * getApiKeyNameForPartialResponse hands out the fixed key name, and hasIdInPartialIdList tells a
 * caller whether one ID appears in a requested set. Every member is static, and no method writes
 * to any field, so calls need no set-up and may come in any order.
 */
package com.draratro.pmo.pmoa.pmolib.core;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * No constructor or instance member is declared, so callers reach everything through the class
 * name; the only state is the constants and the path table, which no method modifies.
 */
public class WebRequestPartialResponseHelper {

    /**
     * Log tag passed to every PmoLog call in this class, covering both the debug message for empty
     * input and the error messages for bad IDs or lists.
     */
    private static final String TAG = "WebRequestPartialResponseHelper";
    /**
     * Key name returned unchanged by getApiKeyNameForPartialResponse; no other method reads it.
     */
    private static final String PARAMKEY_PARTIALRESPONSE = "fields";

    //******************************************************
    //******************************************************
    // IDs
    public final static int ID_ContentModifiedDate = 0;
    /**
     * IDs run consecutively from 0 (ID_ContentModifiedDate) to 221 with no gaps, because each
     * value is used directly as a position in sId2ParamMap; ID_Digests = 1 picks the second table
     * entry, "digests". Renumbering one constant without moving its table entry silently maps it
     * to a neighbour's path instead of failing.
     */
    public final static int ID_Digests = 1;
    /**
     * The Digests group spans 1 to 58: the group node itself, two of its own leaves (2 and 3), the
     * nested DigestItems subtree from 4 to 55, and three totals from 56 to 58, all with paths
     * beginning "digests/".
     */
    public final static int ID_Digests_DigestId = 2;
    public final static int ID_Digests_DigestItemCount = 3;
    /**
     * ID 4 is a parent node: its table entry "digests/digest_items" carries no leaf remark, and
     * the per-item fields 5 to 55 follow it directly, each path extending it by one or more
     * segments.
     */
    public final static int ID_Digests_DigestItems = 4;
    public final static int ID_Digests_DigestItems_ContentModifiedDate = 5;
    public final static int ID_Digests_DigestItems_Duration = 6;
    public final static int ID_Digests_DigestItems_FileName = 7;
    public final static int ID_Digests_DigestItems_FileSize = 8;
    public final static int ID_Digests_DigestItems_FramingInfo = 9;
    public final static int ID_Digests_DigestItems_Hash = 10;
    public final static int ID_Digests_DigestItems_Height = 11;
    public final static int ID_Digests_DigestItems_Is3d = 12;
    public final static int ID_Digests_DigestItems_IsOriginal = 13;
    public final static int ID_Digests_DigestItems_IsPanoramic = 14;
    public final static int ID_Digests_DigestItems_ItemId = 15;
    public final static int ID_Digests_DigestItems_ItemWebUrl = 16;
    public final static int ID_Digests_DigestItems_MetaModifiedDate = 17;
    /**
     * Metadata at 18 is a parent whose children run from 19 to 36, including three deeper parents,
     * Device (20), Gps (23) and Meta3d (28), each followed immediately by its own leaves.
     */
    public final static int ID_Digests_DigestItems_Metadata = 18;
    public final static int ID_Digests_DigestItems_Metadata_Description = 19;
    public final static int ID_Digests_DigestItems_Metadata_Device = 20;
    public final static int ID_Digests_DigestItems_Metadata_Device_Make = 21;
    public final static int ID_Digests_DigestItems_Metadata_Device_Model = 22;
    /**
     * ID 23 maps to "digests/digest_items/metadata/gps", and its four leaves 24 to 27 add
     * altitude, latitude, longitude and mapdatum as a fifth path segment.
     */
    public final static int ID_Digests_DigestItems_Metadata_Gps = 23;
    public final static int ID_Digests_DigestItems_Metadata_Gps_Altitude = 24;
    public final static int ID_Digests_DigestItems_Metadata_Gps_Latitude = 25;
    public final static int ID_Digests_DigestItems_Metadata_Gps_Longitude = 26;
    public final static int ID_Digests_DigestItems_Metadata_Gps_Mapdatum = 27;
    /**
     * Meta3d at 28 is a parent for the three 3D leaves 29 to 31, whose paths end in cross_eyed_3d,
     * enable_3d and format_type_3d.
     */
    public final static int ID_Digests_DigestItems_Metadata_Meta3d = 28;
    public final static int ID_Digests_DigestItems_Metadata_Meta3d_CrossEyed3d = 29;
    public final static int ID_Digests_DigestItems_Metadata_Meta3d_Enable3d = 30;
    public final static int ID_Digests_DigestItems_Metadata_Meta3d_FormatType3d = 31;
    public final static int ID_Digests_DigestItems_Metadata_Orientation = 32;
    public final static int ID_Digests_DigestItems_Metadata_Rating = 33;
    public final static int ID_Digests_DigestItems_Metadata_RecordedDate = 34;
    public final static int ID_Digests_DigestItems_Metadata_ThumbnailOrientation = 35;
    public final static int ID_Digests_DigestItems_Metadata_Title = 36;
    public final static int ID_Digests_DigestItems_MimeType = 37;
    public final static int ID_Digests_DigestItems_ModifiedDate = 38;
    public final static int ID_Digests_DigestItems_OwnerId = 39;
    public final static int ID_Digests_DigestItems_Score = 40;
    /**
     * SoundPhoto nests two levels: 41 is "digests/digest_items/soundphoto", 42 adds "/aac", and 43
     * to 46 are the codec, duration, status and url leaves under that.
     */
    public final static int ID_Digests_DigestItems_SoundPhoto = 41;
    public final static int ID_Digests_DigestItems_SoundPhoto_Aac = 42;
    public final static int ID_Digests_DigestItems_SoundPhoto_Aac_Codec = 43;
    public final static int ID_Digests_DigestItems_SoundPhoto_Aac_Duration = 44;
    public final static int ID_Digests_DigestItems_SoundPhoto_Aac_Status = 45;
    public final static int ID_Digests_DigestItems_SoundPhoto_Aac_Url = 46;
    /**
     * The four status leaves 47 to 50 pair with the three video URL leaves 52 to 54, each with its
     * own path segment.
     */
    public final static int ID_Digests_DigestItems_Status = 47;
    public final static int ID_Digests_DigestItems_StatusFlv = 48;
    public final static int ID_Digests_DigestItems_StatusMp4 = 49;
    /**
     * Maps to "digests/digest_items/status_three_gp", with the number spelled out, while the URL
     * leaf at 52 keeps "url_3gp_video"; the same split repeats in the Items, top-level and
     * UpdatedItems groups.
     */
    public final static int ID_Digests_DigestItems_Status3gp = 50;
    public final static int ID_Digests_DigestItems_UploadedDate = 51;
    public final static int ID_Digests_DigestItems_Url3gpVideo = 52;
    public final static int ID_Digests_DigestItems_UrlFlvVideo = 53;
    public final static int ID_Digests_DigestItems_UrlMp4Video = 54;
    public final static int ID_Digests_DigestItems_Width = 55;
    /**
     * The three Digests totals 56 to 58 are leaves directly under "digests", not under
     * digest_items, e.g. 57 yields "digests/total_item_count".
     */
    public final static int ID_Digests_TotalImageCount = 56;
    public final static int ID_Digests_TotalItemCount = 57;
    public final static int ID_Digests_TotalVideoCount = 58;
    /**
     * From 59 the IDs return to top-level fields with single-segment paths, so ID_Duration = 59
     * yields just "duration"; more top-level entries appear later, between and after the Items,
     * Metadata, SoundPhoto and UpdatedItems groups.
     */
    public final static int ID_Duration = 59;
    public final static int ID_FileName = 60;
    public final static int ID_FileSize = 61;
    public final static int ID_FramingInfo = 62;
    public final static int ID_Hash = 63;
    public final static int ID_Height = 64;
    public final static int ID_Is3d = 65;
    public final static int ID_IsOriginal = 66;
    public final static int ID_IsPanoramic = 67;
    public final static int ID_ItemId = 68;
    public final static int ID_ItemWebUrl = 69;
    /**
     * Items spans 70 to 121 and repeats the digest-item field set with a one-segment prefix, so
     * ID_Items_ItemId = 81 yields "items/item_id" where ID_Digests_DigestItems_ItemId = 15 yields
     * "digests/digest_items/item_id".
     */
    public final static int ID_Items = 70;
    public final static int ID_Items_ContentModifiedDate = 71;
    public final static int ID_Items_Duration = 72;
    public final static int ID_Items_FileName = 73;
    public final static int ID_Items_FileSize = 74;
    public final static int ID_Items_FramingInfo = 75;
    public final static int ID_Items_Hash = 76;
    public final static int ID_Items_Height = 77;
    public final static int ID_Items_Is3d = 78;
    public final static int ID_Items_IsOriginal = 79;
    public final static int ID_Items_IsPanoramic = 80;
    public final static int ID_Items_ItemId = 81;
    public final static int ID_Items_ItemWebUrl = 82;
    public final static int ID_Items_MetaModifiedDate = 83;
    /**
     * Items_Metadata (84) is a parent, with Device (86), Gps (89) and Meta3d (94) as nested
     * parents inside it, laid out exactly as under DigestItems but shifted by 66.
     */
    public final static int ID_Items_Metadata = 84;
    public final static int ID_Items_Metadata_Description = 85;
    public final static int ID_Items_Metadata_Device = 86;
    public final static int ID_Items_Metadata_Device_Make = 87;
    public final static int ID_Items_Metadata_Device_Model = 88;
    public final static int ID_Items_Metadata_Gps = 89;
    public final static int ID_Items_Metadata_Gps_Altitude = 90;
    public final static int ID_Items_Metadata_Gps_Latitude = 91;
    public final static int ID_Items_Metadata_Gps_Longitude = 92;
    public final static int ID_Items_Metadata_Gps_Mapdatum = 93;
    public final static int ID_Items_Metadata_Meta3d = 94;
    public final static int ID_Items_Metadata_Meta3d_CrossEyed3d = 95;
    public final static int ID_Items_Metadata_Meta3d_Enable3d = 96;
    public final static int ID_Items_Metadata_Meta3d_FormatType3d = 97;
    public final static int ID_Items_Metadata_Orientation = 98;
    public final static int ID_Items_Metadata_Rating = 99;
    public final static int ID_Items_Metadata_RecordedDate = 100;
    public final static int ID_Items_Metadata_ThumbnailOrientation = 101;
    public final static int ID_Items_Metadata_Title = 102;
    /**
     * LastUpdatedDate (122) and MetaModifiedDate (123) are top-level leaves mapping to
     * "last_updated_date" and "meta_modified_date".
     */
    public final static int ID_Items_MimeType = 103;
    public final static int ID_Items_ModifiedDate = 104;
    /**
     * ID_Metadata = 124 is a top-level parent ("metadata"); its children 125 to 142 mirror the
     * nested metadata groups without any item prefix, so ID_Metadata_Gps_Latitude = 131 yields
     * "metadata/gps/latitude".
     */
    public final static int ID_Items_OwnerId = 105;
    public final static int ID_Items_Score = 106;
    public final static int ID_Items_SoundPhoto = 107;
    public final static int ID_Items_SoundPhoto_Aac = 108;
    public final static int ID_Items_SoundPhoto_Aac_Codec = 109;
    public final static int ID_Items_SoundPhoto_Aac_Duration = 110;
    public final static int ID_Items_SoundPhoto_Aac_Status = 111;
    public final static int ID_Items_SoundPhoto_Aac_Url = 112;
    public final static int ID_Items_Status = 113;
    public final static int ID_Items_StatusFlv = 114;
    public final static int ID_Items_StatusMp4 = 115;
    public final static int ID_Items_Status3gp = 116;
    public final static int ID_Items_UploadedDate = 117;
    public final static int ID_Items_Url3gpVideo = 118;
    public final static int ID_Items_UrlFlvVideo = 119;
    public final static int ID_Items_UrlMp4Video = 120;
    public final static int ID_Items_Width = 121;
    public final static int ID_LastUpdatedDate = 122;
    public final static int ID_MetaModifiedDate = 123;
    public final static int ID_Metadata = 124;
    public final static int ID_Metadata_Description = 125;
    public final static int ID_Metadata_Device = 126;
    /**
     * RecallType (146) and RecallTypeDescription (147) are top-level leaves with no counterpart in
     * any of the three item groups.
     */
    public final static int ID_Metadata_Device_Make = 127;
    public final static int ID_Metadata_Device_Model = 128;
    public final static int ID_Metadata_Gps = 129;
    /**
     * Top-level SoundPhoto at 149 is a parent, 150 maps to "soundphoto/aac", and 151 to 154 are
     * its leaves.
     */
    public final static int ID_Metadata_Gps_Altitude = 130;
    public final static int ID_Metadata_Gps_Latitude = 131;
    public final static int ID_Metadata_Gps_Longitude = 132;
    public final static int ID_Metadata_Gps_Mapdatum = 133;
    public final static int ID_Metadata_Meta3d = 134;
    public final static int ID_Metadata_Meta3d_CrossEyed3d = 135;
    public final static int ID_Metadata_Meta3d_Enable3d = 136;
    public final static int ID_Metadata_Meta3d_FormatType3d = 137;
    public final static int ID_Metadata_Orientation = 138;
    public final static int ID_Metadata_Rating = 139;
    /**
     * The plain totals 159, 160 and 164 surround the updated-item totals 161 to 163; all six are
     * top-level leaves such as "total_updated_item_count" for 162.
     */
    public final static int ID_Metadata_RecordedDate = 140;
    public final static int ID_Metadata_ThumbnailOrientation = 141;
    public final static int ID_Metadata_Title = 142;
    public final static int ID_MimeType = 143;
    public final static int ID_ModifiedDate = 144;
    public final static int ID_OwnerId = 145;
    /**
     * UpdatedItems spans 165 to 216 with the same per-item fields as Items under the prefix
     * "updated_items/", except that IsDeleted (174) stands where Items has IsOriginal.
     */
    public final static int ID_RecallType = 146;
    public final static int ID_RecallTypeDescription = 147;
    public final static int ID_Score = 148;
    public final static int ID_SoundPhoto = 149;
    public final static int ID_SoundPhoto_Aac = 150;
    public final static int ID_SoundPhoto_Aac_Codec = 151;
    public final static int ID_SoundPhoto_Aac_Duration = 152;
    public final static int ID_SoundPhoto_Aac_Status = 153;
    public final static int ID_SoundPhoto_Aac_Url = 154;
    public final static int ID_Status = 155;
    public final static int ID_StatusFlv = 156;
    public final static int ID_StatusMp4 = 157;
    public final static int ID_Status3gp = 158;
    public final static int ID_TotalImageCount = 159;
    public final static int ID_TotalItemCount = 160;
    public final static int ID_TotalUpdatedImageCount = 161;
    public final static int ID_TotalUpdatedItemCount = 162;
    public final static int ID_TotalUpdatedVideoCount = 163;
    public final static int ID_TotalVideoCount = 164;
    public final static int ID_UpdatedItems = 165;
    public final static int ID_UpdatedItems_ContentModifiedDate = 166;
    public final static int ID_UpdatedItems_Duration = 167;
    public final static int ID_UpdatedItems_FileName = 168;
    public final static int ID_UpdatedItems_FileSize = 169;
    public final static int ID_UpdatedItems_FramingInfo = 170;
    public final static int ID_UpdatedItems_Hash = 171;
    public final static int ID_UpdatedItems_Height = 172;
    public final static int ID_UpdatedItems_Is3d = 173;
    /**
     * Maps to "updated_items/is_deleted"; this leaf occurs only in the UpdatedItems group, which
     * in turn has no IsOriginal entry.
     */
    public final static int ID_UpdatedItems_IsDeleted = 174;
    public final static int ID_UpdatedItems_IsPanoramic = 175;
    public final static int ID_UpdatedItems_ItemId = 176;
    public final static int ID_UpdatedItems_ItemWebUrl = 177;
    public final static int ID_UpdatedItems_MetaModifiedDate = 178;
    public final static int ID_UpdatedItems_Metadata = 179;
    public final static int ID_UpdatedItems_Metadata_Description = 180;
    public final static int ID_UpdatedItems_Metadata_Device = 181;
    public final static int ID_UpdatedItems_Metadata_Device_Make = 182;
    public final static int ID_UpdatedItems_Metadata_Device_Model = 183;
    public final static int ID_UpdatedItems_Metadata_Gps = 184;
    public final static int ID_UpdatedItems_Metadata_Gps_Altitude = 185;
    public final static int ID_UpdatedItems_Metadata_Gps_Latitude = 186;
    public final static int ID_UpdatedItems_Metadata_Gps_Longitude = 187;
    public final static int ID_UpdatedItems_Metadata_Gps_Mapdatum = 188;
    public final static int ID_UpdatedItems_Metadata_Meta3d = 189;
    public final static int ID_UpdatedItems_Metadata_Meta3d_CrossEyed3d = 190;
    public final static int ID_UpdatedItems_Metadata_Meta3d_Enable3d = 191;
    public final static int ID_UpdatedItems_Metadata_Meta3d_FormatType3d = 192;
    public final static int ID_UpdatedItems_Metadata_Orientation = 193;
    public final static int ID_UpdatedItems_Metadata_Rating = 194;
    public final static int ID_UpdatedItems_Metadata_RecordedDate = 195;
    public final static int ID_UpdatedItems_Metadata_ThumbnailOrientation = 196;
    public final static int ID_UpdatedItems_Metadata_Title = 197;
    public final static int ID_UpdatedItems_MimeType = 198;
    public final static int ID_UpdatedItems_ModifiedDate = 199;
    /**
     * Spelled Ownerid, unlike the OwnerId constants of the other groups, yet it maps to the same
     * segment, "updated_items/owner_id"; callers must use this exact constant name.
     */
    public final static int ID_UpdatedItems_Ownerid = 200;
    public final static int ID_UpdatedItems_Score = 201;
    public final static int ID_UpdatedItems_SoundPhoto = 202;
    public final static int ID_UpdatedItems_SoundPhoto_Aac = 203;
    public final static int ID_UpdatedItems_SoundPhoto_Aac_Codec = 204;
    public final static int ID_UpdatedItems_SoundPhoto_Aac_Duration = 205;
    public final static int ID_UpdatedItems_SoundPhoto_Aac_Status = 206;
    public final static int ID_UpdatedItems_SoundPhoto_Aac_Url = 207;
    public final static int ID_UpdatedItems_Status = 208;
    public final static int ID_UpdatedItems_StatusFlv = 209;
    public final static int ID_UpdatedItems_StatusMp4 = 210;
    public final static int ID_UpdatedItems_Status3gp = 211;
    public final static int ID_UpdatedItems_UploadedDate = 212;
    public final static int ID_UpdatedItems_Url3gpVideo = 213;
    public final static int ID_UpdatedItems_UrlFlvVideo = 214;
    public final static int ID_UpdatedItems_UrlMp4Video = 215;
    public final static int ID_UpdatedItems_Width = 216;
    /**
     * The final IDs 217 to 221 are top-level leaves again, ending at ID_Width = 221, whose table
     * entry "width" is the last one in sId2ParamMap.
     */
    public final static int ID_UploadedDate = 217;
    public final static int ID_Url3gpVideo = 218;
    public final static int ID_UrlFlvVideo = 219;
    public final static int ID_UrlMp4Video = 220;
    public final static int ID_Width = 221;

    /**
     * Equals the number of IDs, 222, one past the last; hasIdInPartialIdList uses it as the
     * exclusive upper bound. sId2ParamMap below holds one path per ID in the same order, and
     * entries without an "is leaf" remark are parent nodes such as "items/metadata". A new ID
     * needs a value below this constant, this constant raised by one, and a table entry placed at
     * the same position.
     */
    public final static int ID_ZZZ_SENTINEL = 222; // 番兵

    //******************************************************
    //******************************************************
    // API Key Map (indexed by ID)
    //******************************************************
    //******************************************************
    private static final String[] sId2ParamMap = {
                        "content_modified_date", // is leaf
        /* ID_Digests */    "digests",
        /* ID_Digests_DigestId */    "digests/digest_id", // is leaf
        /* ID_Digests_DigestItemCount */    "digests/digest_item_count", // is leaf
        /* ID_Digests_DigestItems */        "digests/digest_items",
        /* ID_Digests_DigestItems_ContentModifiedDate */            "digests/digest_items/content_modified_date", // is leaf
        /* ID_Digests_DigestItems_Duration */            "digests/digest_items/duration", // is leaf
        /* ID_Digests_DigestItems_FileName */                "digests/digest_items/file_name", // is leaf
        /* ID_Digests_DigestItems_FileSize */            "digests/digest_items/file_size", // is leaf
        /* ID_Digests_DigestItems_FramingInfo */            "digests/digest_items/framing_info", // is leaf
        /* ID_Digests_DigestItems_Hash */            "digests/digest_items/hash", // is leaf
        /* ID_Digests_DigestItems_Height */            "digests/digest_items/height", // is leaf
        /* ID_Digests_DigestItems_Is3d */            "digests/digest_items/is_3d", // is leaf
        /* ID_Digests_DigestItems_IsOriginal */            "digests/digest_items/is_original", // is leaf
        /* ID_Digests_DigestItems_IsPanoramic */            "digests/digest_items/is_panoramic", // is leaf
        /* ID_Digests_DigestItems_ItemId */            "digests/digest_items/item_id", // is leaf
        /* ID_Digests_DigestItems_ItemWebUrl */            "digests/digest_items/item_web_url", // is leaf
        /* ID_Digests_DigestItems_MetaModifiedDate */            "digests/digest_items/meta_modified_date", // is leaf
        /* ID_Digests_DigestItems_Metadata */            "digests/digest_items/metadata",
        /* ID_Digests_DigestItems_Metadata_Description */                "digests/digest_items/metadata/description", // is leaf
        /* ID_Digests_DigestItems_Metadata_Device */                "digests/digest_items/metadata/device",
        /* ID_Digests_DigestItems_Metadata_Device_Make */                    "digests/digest_items/metadata/device/make", // is leaf
        /* ID_Digests_DigestItems_Metadata_Device_Model */                    "digests/digest_items/metadata/device/model", // is leaf
        /* ID_Digests_DigestItems_Metadata_Gps */                "digests/digest_items/metadata/gps",
        /* ID_Digests_DigestItems_Metadata_Gps_Altitude */                    "digests/digest_items/metadata/gps/altitude", // is leaf
        /* ID_Digests_DigestItems_Metadata_Gps_Latitude */                    "digests/digest_items/metadata/gps/latitude", // is leaf
        /* ID_Digests_DigestItems_Metadata_Gps_Longitude */                    "digests/digest_items/metadata/gps/longitude", // is leaf
        /* ID_Digests_DigestItems_Metadata_Gps_Mapdatum */                    "digests/digest_items/metadata/gps/mapdatum", // is leaf
        /* ID_Digests_DigestItems_Metadata_Meta3d */                "digests/digest_items/metadata/meta3d",
        /* ID_Digests_DigestItems_Metadata_Meta3d_CrossEyed3d */                    "digests/digest_items/metadata/meta3d/cross_eyed_3d", // is leaf
        /* ID_Digests_DigestItems_Metadata_Meta3d_Enable3d */                    "digests/digest_items/metadata/meta3d/enable_3d", // is leaf
        /* ID_Digests_DigestItems_Metadata_Meta3d_FormatType3d */                    "digests/digest_items/metadata/meta3d/format_type_3d", // is leaf
        /* ID_Digests_DigestItems_Metadata_Orientation */                "digests/digest_items/metadata/orientation", // is leaf
        /* ID_Digests_DigestItems_Metadata_Rating */                "digests/digest_items/metadata/rating", // is leaf
        /* ID_Digests_DigestItems_Metadata_RecordedDate */                "digests/digest_items/metadata/recorded_date", // is leaf
        /* ID_Digests_DigestItems_Metadata_ThumbnailOrientation */                "digests/digest_items/metadata/thumbnail_orientation", // is leaf
        /* ID_Digests_DigestItems_Metadata_Title */                "digests/digest_items/metadata/title", // is leaf
        /* ID_Digests_DigestItems_MimeType */            "digests/digest_items/mime_type", // is leaf
        /* ID_Digests_DigestItems_ModifiedDate */            "digests/digest_items/modified_date", // is leaf
        /* ID_Digests_DigestItems_OwnerId */            "digests/digest_items/owner_id", // is leaf
        /* ID_Digests_DigestItems_Score */            "digests/digest_items/score", // is leaf
        /* ID_Digests_DigestItems_SoundPhoto */            "digests/digest_items/soundphoto",
        /* ID_Digests_DigestItems_SoundPhoto_Aac */                "digests/digest_items/soundphoto/aac",
        /* ID_Digests_DigestItems_SoundPhoto_Aac_Codec */                    "digests/digest_items/soundphoto/aac/codec", // is leaf
        /* ID_Digests_DigestItems_SoundPhoto_Aac_Duration */                    "digests/digest_items/soundphoto/aac/duration", // is leaf
        /* ID_Digests_DigestItems_SoundPhoto_Aac_Status */                    "digests/digest_items/soundphoto/aac/status", // is leaf
        /* ID_Digests_DigestItems_SoundPhoto_Aac_Url */                    "digests/digest_items/soundphoto/aac/url", // is leaf
        /* ID_Digests_DigestItems_Status */            "digests/digest_items/status", // is leaf
        /* ID_Digests_DigestItems_StatusFlv */            "digests/digest_items/status_flv", // is leaf
        /* ID_Digests_DigestItems_StatusMp4 */            "digests/digest_items/status_mp4", // is leaf
        /* ID_Digests_DigestItems_Status3gp */                "digests/digest_items/status_three_gp", // is leaf
        /* ID_Digests_DigestItems_UploadedDate */            "digests/digest_items/uploaded_date", // is leaf
        /* ID_Digests_DigestItems_Url3gpVideo */            "digests/digest_items/url_3gp_video", // is leaf
        /* ID_Digests_DigestItems_UrlFlvVideo */            "digests/digest_items/url_flv_video", // is leaf
        /* ID_Digests_DigestItems_UrlMp4Video */            "digests/digest_items/url_mp4_video", // is leaf
        /* ID_Digests_DigestItems_Width */            "digests/digest_items/width", // is leaf
        /* ID_Digests_TotalImageCount */        "digests/total_image_count", // is leaf
        /* ID_Digests_TotalItemCount */        "digests/total_item_count", // is leaf
        /* ID_Digests_TotalVideoCount */        "digests/total_video_count", // is leaf
                        "duration", // is leaf
                        "file_name", // is leaf
                        "file_size", // is leaf
                        "framing_info", // is leaf
                        "hash", // is leaf
                        "height", // is leaf
                        "is_3d", // is leaf
                        "is_original", // is leaf
                        "is_panoramic", // is leaf
                        "item_id", // is leaf
                        "item_web_url", // is leaf
        /* ID_Items */    "items",
        /* ID_Items_ContentModifiedDate */            "items/content_modified_date", // is leaf
        /* ID_Items_Duration */            "items/duration", // is leaf
        /* ID_Items_FileName */                "items/file_name", // is leaf
        /* ID_Items_FileSize */            "items/file_size", // is leaf
        /* ID_Items_FramingInfo */            "items/framing_info", // is leaf
        /* ID_Items_Hash */            "items/hash", // is leaf
        /* ID_Items_Height */            "items/height", // is leaf
        /* ID_Items_Is3d */            "items/is_3d", // is leaf
        /* ID_Items_IsOriginal */            "items/is_original", // is leaf
        /* ID_Items_IsPanoramic */            "items/is_panoramic", // is leaf
        /* ID_Items_ItemId */            "items/item_id", // is leaf
        /* ID_Items_ItemWebUrl */            "items/item_web_url", // is leaf
        /* ID_Items_MetaModifiedDate */            "items/meta_modified_date", // is leaf
        /* ID_Items_Metadata */            "items/metadata",
        /* ID_Items_Metadata_Description */                "items/metadata/description", // is leaf
        /* ID_Items_Metadata_Device */                "items/metadata/device",
        /* ID_Items_Metadata_Device_Make */                    "items/metadata/device/make", // is leaf
        /* ID_Items_Metadata_Device_Model */                    "items/metadata/device/model", // is leaf
        /* ID_Items_Metadata_Gps */                "items/metadata/gps",
        /* ID_Items_Metadata_Gps_Altitude */                    "items/metadata/gps/altitude", // is leaf
        /* ID_Items_Metadata_Gps_Latitude */                    "items/metadata/gps/latitude", // is leaf
        /* ID_Items_Metadata_Gps_Longitude */                    "items/metadata/gps/longitude", // is leaf
        /* ID_Items_Metadata_Gps_Mapdatum */                    "items/metadata/gps/mapdatum", // is leaf
        /* ID_Items_Metadata_Meta3d */                "items/metadata/meta3d",
        /* ID_Items_Metadata_Meta3d_CrossEyed3d */                    "items/metadata/meta3d/cross_eyed_3d", // is leaf
        /* ID_Items_Metadata_Meta3d_Enable3d */                    "items/metadata/meta3d/enable_3d", // is leaf
        /* ID_Items_Metadata_Meta3d_FormatType3d */                    "items/metadata/meta3d/format_type_3d", // is leaf
        /* ID_Items_Metadata_Orientation */                "items/metadata/orientation", // is leaf
        /* ID_Items_Metadata_Rating */                "items/metadata/rating", // is leaf
        /* ID_Items_Metadata_RecordedDate */                "items/metadata/recorded_date", // is leaf
        /* ID_Items_Metadata_ThumbnailOrientation */                "items/metadata/thumbnail_orientation", // is leaf
        /* ID_Items_Metadata_Title */                "items/metadata/title", // is leaf
        /* ID_Items_MimeType */            "items/mime_type", // is leaf
        /* ID_Items_ModifiedDate */            "items/modified_date", // is leaf
        /* ID_Items_OwnerId */            "items/owner_id", // is leaf
        /* ID_Items_Score */            "items/score", // is leaf
        /* ID_Items_SoundPhoto */            "items/soundphoto",
        /* ID_Items_SoundPhoto_Aac */                "items/soundphoto/aac",
        /* ID_Items_SoundPhoto_Aac_Codec */                    "items/soundphoto/aac/codec", // is leaf
        /* ID_Items_SoundPhoto_Aac_Duration */                    "items/soundphoto/aac/duration", // is leaf
        /* ID_Items_SoundPhoto_Aac_Status */                    "items/soundphoto/aac/status", // is leaf
        /* ID_Items_SoundPhoto_Aac_Url */                    "items/soundphoto/aac/url", // is leaf
        /* ID_Items_Status */            "items/status", // is leaf
        /* ID_Items_StatusFlv */            "items/status_flv", // is leaf
        /* ID_Items_StatusMp4 */            "items/status_mp4", // is leaf
        /* ID_Items_Status3gp */                "items/status_three_gp", // is leaf
        /* ID_Items_UploadedDate */            "items/uploaded_date", // is leaf
        /* ID_Items_Url3gpVideo */            "items/url_3gp_video", // is leaf
        /* ID_Items_UrlFlvVideo */            "items/url_flv_video", // is leaf
        /* ID_Items_UrlMp4Video */            "items/url_mp4_video", // is leaf
        /* ID_Items_Width */            "items/width", // is leaf
                        "last_updated_date", // is leaf
                        "meta_modified_date", // is leaf
                        "metadata",
        /* ID_Metadata_Description */        "metadata/description", // is leaf
        /* ID_Metadata_Device */        "metadata/device",
        /* ID_Metadata_Device_Make */            "metadata/device/make", // is leaf
        /* ID_Metadata_Device_Model */            "metadata/device/model", // is leaf
        /* ID_Metadata_Gps */        "metadata/gps",
        /* ID_Metadata_Gps_Altitude */            "metadata/gps/altitude", // is leaf
        /* ID_Metadata_Gps_Latitude */            "metadata/gps/latitude", // is leaf
        /* ID_Metadata_Gps_Longitude */            "metadata/gps/longitude", // is leaf
        /* ID_Metadata_Gps_Mapdatum */            "metadata/gps/mapdatum", // is leaf
        /* ID_Metadata_Meta3d */        "metadata/meta3d",
        /* ID_Metadata_Meta3d_CrossEyed3d */            "metadata/meta3d/cross_eyed_3d", // is leaf
        /* ID_Metadata_Meta3d_Enable3d */            "metadata/meta3d/enable_3d", // is leaf
        /* ID_Metadata_Meta3d_FormatType3d */            "metadata/meta3d/format_type_3d", // is leaf
        /* ID_Metadata_Orientation */        "metadata/orientation", // is leaf
        /* ID_Metadata_Rating */        "metadata/rating", // is leaf
        /* ID_Metadata_RecordedDate */        "metadata/recorded_date", // is leaf
        /* ID_Metadata_ThumbnailOrientation */        "metadata/thumbnail_orientation", // is leaf
        /* ID_Metadata_Title */        "metadata/title", // is leaf
                        "mime_type", // is leaf
                        "modified_date", // is leaf
                        "owner_id", // is leaf
                        "recall_type", // is leaf
                        "recall_type_description", // is leaf
                        "score", // is leaf
                        "soundphoto",
        /* ID_SoundPhoto_Aac */        "soundphoto/aac",
        /* ID_SoundPhoto_Aac_Codec */            "soundphoto/aac/codec", // is leaf
        /* ID_SoundPhoto_Aac_Duration */            "soundphoto/aac/duration", // is leaf
        /* ID_SoundPhoto_Aac_Status */            "soundphoto/aac/status", // is leaf
        /* ID_SoundPhoto_Aac_Url */            "soundphoto/aac/url", // is leaf
                        "status", // is leaf
                        "status_flv", // is leaf
                        "status_mp4", // is leaf
                        "status_three_gp", // is leaf
                        "total_image_count", // is leaf
                        "total_item_count", // is leaf
        /* ID_TotalUpdatedImageCount */        "total_updated_image_count", // is leaf
        /* ID_TotalUpdatedItemCount */        "total_updated_item_count", // is leaf
        /* ID_TotalUpdatedVideoCount */        "total_updated_video_count", // is leaf
                        "total_video_count", // is leaf
        /* ID_UpdatedItems */    "updated_items",
        /* ID_UpdatedItems_ContentModifiedDate */            "updated_items/content_modified_date", // is leaf
        /* ID_UpdatedItems_Duration */            "updated_items/duration", // is leaf
        /* ID_UpdatedItems_FileName */                "updated_items/file_name", // is leaf
        /* ID_UpdatedItems_FileSize */            "updated_items/file_size", // is leaf
        /* ID_UpdatedItems_FramingInfo */            "updated_items/framing_info", // is leaf
        /* ID_UpdatedItems_Hash */            "updated_items/hash", // is leaf
        /* ID_UpdatedItems_Height */            "updated_items/height", // is leaf
        /* ID_UpdatedItems_Is3d */            "updated_items/is_3d", // is leaf
        /* ID_UpdatedItems_IsDeleted */            "updated_items/is_deleted", // is leaf
        /* ID_UpdatedItems_IsPanoramic */            "updated_items/is_panoramic", // is leaf
        /* ID_UpdatedItems_ItemId */            "updated_items/item_id", // is leaf
        /* ID_UpdatedItems_ItemWebUrl */            "updated_items/item_web_url", // is leaf
        /* ID_UpdatedItems_MetaModifiedDate */            "updated_items/meta_modified_date", // is leaf
        /* ID_UpdatedItems_Metadata */            "updated_items/metadata",
        /* ID_UpdatedItems_Metadata_Description */                "updated_items/metadata/description", // is leaf
        /* ID_UpdatedItems_Metadata_Device */                "updated_items/metadata/device",
        /* ID_UpdatedItems_Metadata_Device_Make */                    "updated_items/metadata/device/make", // is leaf
        /* ID_UpdatedItems_Metadata_Device_Model */                    "updated_items/metadata/device/model", // is leaf
        /* ID_UpdatedItems_Metadata_Gps */                "updated_items/metadata/gps",
        /* ID_UpdatedItems_Metadata_Gps_Altitude */                    "updated_items/metadata/gps/altitude", // is leaf
        /* ID_UpdatedItems_Metadata_Gps_Latitude */                    "updated_items/metadata/gps/latitude", // is leaf
        /* ID_UpdatedItems_Metadata_Gps_Longitude */                    "updated_items/metadata/gps/longitude", // is leaf
        /* ID_UpdatedItems_Metadata_Gps_Mapdatum */                    "updated_items/metadata/gps/mapdatum", // is leaf
        /* ID_UpdatedItems_Metadata_Meta3d */                "updated_items/metadata/meta3d",
        /* ID_UpdatedItems_Metadata_Meta3d_CrossEyed3d */                    "updated_items/metadata/meta3d/cross_eyed_3d", // is leaf
        /* ID_UpdatedItems_Metadata_Meta3d_Enable3d */                    "updated_items/metadata/meta3d/enable_3d", // is leaf
        /* ID_UpdatedItems_Metadata_Meta3d_FormatType3d */                    "updated_items/metadata/meta3d/format_type_3d", // is leaf
        /* ID_UpdatedItems_Metadata_Orientation */                "updated_items/metadata/orientation", // is leaf
        /* ID_UpdatedItems_Metadata_Rating */                "updated_items/metadata/rating", // is leaf
        /* ID_UpdatedItems_Metadata_RecordedDate */                "updated_items/metadata/recorded_date", // is leaf
        /* ID_UpdatedItems_Metadata_ThumbnailOrientation */                "updated_items/metadata/thumbnail_orientation", // is leaf
        /* ID_UpdatedItems_Metadata_Title */                "updated_items/metadata/title", // is leaf
        /* ID_UpdatedItems_MimeType */            "updated_items/mime_type", // is leaf
        /* ID_UpdatedItems_ModifiedDate */            "updated_items/modified_date", // is leaf
        /* ID_UpdatedItems_Ownerid */            "updated_items/owner_id", // is leaf
        /* ID_UpdatedItems_Score */            "updated_items/score", // is leaf
        /* ID_UpdatedItems_SoundPhoto */            "updated_items/soundphoto",
        /* ID_UpdatedItems_SoundPhoto_Aac */                "updated_items/soundphoto/aac",
        /* ID_UpdatedItems_SoundPhoto_Aac_Codec */                    "updated_items/soundphoto/aac/codec", // is leaf
        /* ID_UpdatedItems_SoundPhoto_Aac_Duration */                    "updated_items/soundphoto/aac/duration", // is leaf
        /* ID_UpdatedItems_SoundPhoto_Aac_Status */                    "updated_items/soundphoto/aac/status", // is leaf
        /* ID_UpdatedItems_SoundPhoto_Aac_Url */                    "updated_items/soundphoto/aac/url", // is leaf
        /* ID_UpdatedItems_Status */            "updated_items/status", // is leaf
        /* ID_UpdatedItems_StatusFlv */            "updated_items/status_flv", // is leaf
        /* ID_UpdatedItems_StatusMp4 */            "updated_items/status_mp4", // is leaf
        /* ID_UpdatedItems_Status3gp */                "updated_items/status_three_gp", // is leaf
        /* ID_UpdatedItems_UploadedDate */            "updated_items/uploaded_date", // is leaf
        /* ID_UpdatedItems_Url3gpVideo */            "updated_items/url_3gp_video", // is leaf
        /* ID_UpdatedItems_UrlFlvVideo */            "updated_items/url_flv_video", // is leaf
        /* ID_UpdatedItems_UrlMp4Video */            "updated_items/url_mp4_video", // is leaf
        /* ID_UpdatedItems_Width */            "updated_items/width", // is leaf
                        "uploaded_date", // is leaf
                        "url_3gp_video", // is leaf
                        "url_flv_video", // is leaf
                        "url_mp4_video", // is leaf
                        "width", // is leaf
    };

    //******************************************************
    //******************************************************
    public static final List<String> getParamValueForPartialResponse(int[] _idList) {
        // Null or empty input returns null rather than an empty list, logged only at debug level,
        // so callers must null-check the result before iterating it.
        if (_idList == null || _idList.length == 0) {
            PmoLog.d(TAG, "partialIdList == empty");
            // Returning here avoids building an empty ArrayList, so "nothing requested" and "bad
            // request" both come back as null.
            return null;
        }

        // Bounds come from the table length rather than ID_ZZZ_SENTINEL, so the accepted range is
        // 0 to sId2ParamMap.length - 1; the two agree only while the table has exactly one entry
        // per ID.
        int mapSize = sId2ParamMap.length;
        // Output keeps input order and duplicates: {124, 124} yields "metadata" twice, and a
        // parent with its child, {70, 81}, yields both "items" and "items/item_id" with no
        // merging.
        List<String> _retList = new ArrayList<String>();

        // Checking is all-or-nothing: the first bad ID returns null and discards paths already
        // collected, so {81, 999} yields null rather than ["items/item_id"].
        for (int partilId : _idList) {
            // Negative IDs and IDs at or past the table length are rejected here because either
            // would make the array lookup below throw ArrayIndexOutOfBoundsException.
            if (partilId < 0 || mapSize <= partilId) {
                PmoLog.e(TAG, "invalid partilId: " + partilId);
                // Null again signals failure; the error log names only the first offending ID, not
                // any later ones in the array.
                return null;
            }

            // Direct positional lookup: ID_Items_ItemId = 81 reads entry 81, "items/item_id", and
            // ID_TotalItemCount = 160 reads "total_item_count".
            String value = sId2ParamMap[partilId];
            // TextUtils.isEmpty treats both null and "" as empty, so a table slot holding either
            // is reported as an invalid ID and fails the whole call.
            if (TextUtils.isEmpty(value)) {
                PmoLog.e(TAG, "invalid partilId: " + partilId);
                return null;
            }

            // Strings are taken straight from the table without trimming, prefixing or escaping,
            // so the list holds exactly the stored paths.
            _retList.add(value);
        }

        // A new list is built on each call, so callers may change it without affecting the table
        // or later calls; its size equals the input array length.
        return _retList;
    }

    /**
     * Returns the constant "fields" on every call; it takes no input, has no failure case and logs
     * nothing.
     */
    public static final String getApiKeyNameForPartialResponse() {
        return PARAMKEY_PARTIALRESPONSE;
    }

    /**
     * Null or empty lists return false with an error log, so "not requested" and "no list given"
     * look the same to the caller; entries of the list itself are never range-checked, only _id
     * is.
     */
    public static final boolean hasIdInPartialIdList(int _id, int[] _partialIdList) {
        if ( _partialIdList == null || _partialIdList.length <= 0 ) {
            PmoLog.e(TAG, "invalid partialIds");
            return false;
        }

        // The range check uses ID_ZZZ_SENTINEL, so 0 to 221 are accepted; 222 or a negative value
        // returns false before the search even when the list contains it, e.g. id 222 with list
        // {222} gives false.
        if (_id < 0 || ID_ZZZ_SENTINEL <= _id) {
            PmoLog.e(TAG, "invalid id: " + _id);
            return false;
        }

        // Linear search over the requested IDs
        for (int elem : _partialIdList ) {
            // Stops at the first match, so duplicates in the list make no difference: id 81 in
            // {70, 81, 81} returns true after two comparisons; cost grows with the list length.
            if (_id == elem) {
                return true;
            }
        }

        // Reached only when no element equals _id; unlike the invalid cases above, this path logs
        // nothing.
        return false;
    }
}
