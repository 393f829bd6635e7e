/*
 * Holds the inputs for updating a device token: the same token, app, language, country, time zone,
 * offset and client fields as RegistDeviceTokenContext, plus a user id. All nine fields are final
 * and fixed at construction.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class UpdateDeviceTokenContext extends WebRequestContext {
    private final String mDeviceToken;
    private final String mSnsAppName;
    private final String mDeviceLang;
    private final String mDeviceCountry;
    private final String mUserId;
    private final long mDeviceUtcOffsetMills;
    private final String mDeviceTimezone;
    private final String mClientName;
    private final String mClientVersion;

    /* コンストラクタ */
    public UpdateDeviceTokenContext(Object userData, String deviceToken,
            String snsAppName, String deviceLang, String deviceCountry, String userId,
            String deviceTimezone, long deviceUtcOffsetMills, String clientName, String clientVersion) {
        super(userData);

        // userId sits between deviceCountry and deviceTimezone, both also Strings, so passing them
        // in the wrong order at a call site still compiles.
        mDeviceToken = deviceToken;
        mSnsAppName = snsAppName;
        mDeviceLang = deviceLang;
        mDeviceCountry = deviceCountry;
        mUserId = userId;
        mDeviceTimezone = deviceTimezone;
        mDeviceUtcOffsetMills = deviceUtcOffsetMills;
        mClientName = clientName;
        mClientVersion = clientVersion;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public String getSnsAppName() {
        return mSnsAppName;
    }

    public String getDeviceLang() {
        return mDeviceLang;
    }

    public String getDeviceCountry() {
        return mDeviceCountry;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDeviceTimeZone() {
        return mDeviceTimezone;
    }

    /**
     * Returns the offset as given; it is not derived from mDeviceTimezone, so the two values can
     * disagree.
     */
    public long getDeviceUtcOffsetMills() {
        return mDeviceUtcOffsetMills;
    }

    public String getClientName() {
        return mClientName;
    }

    public String getClientVersion() {
        return mClientVersion;
    }
}
