/*
 * Bundles what a device token registration needs: the token, an SNS app name, the device language,
 * country, time zone and UTC offset, and the client name and version. All eight values are final,
 * so an instance cannot change once it is built. The constructor stores them in parameter order
 * without any validation.
 */
package com.draratro.pmo.pmoa.pmolib.api.context;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestContext;

public class RegistDeviceTokenContext extends WebRequestContext {
    private final String mDeviceToken;
    private final String mSnsAppName;
    private final String mDeviceLang;
    private final String mDeviceCountry;
    private final String mDeviceTimezone;
    /**
     * Stored as given, beside mDeviceTimezone; the constructor does not check that the offset and
     * the time zone string agree with each other.
     */
    private final long mDeviceUtcOffsetMills;
    private final String mClientName;
    private final String mClientVersion;

    /* コンストラクタ */
    public RegistDeviceTokenContext(Object userData, String deviceToken, String snsAppName,
            String deviceLang, String deviceCountry, String deviceTimezone,
            long deviceUtcOffsetMills, String clientName, String clientVersion) {
        super(userData);

        // deviceLang, deviceCountry and deviceTimezone are all Strings, so passing them in the
        // wrong order at a call site still compiles.
        mDeviceToken = deviceToken;
        mSnsAppName = snsAppName;
        mDeviceLang = deviceLang;
        mDeviceCountry = deviceCountry;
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

    public String getDeviceTimeZone() {
        return mDeviceTimezone;
    }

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
