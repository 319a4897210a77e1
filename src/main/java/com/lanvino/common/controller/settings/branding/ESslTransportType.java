package com.lanvino.common.controller.settings.branding;

/**
 * TLS version used by an account, with the value the SIP stack uses for it.
 */
public enum ESslTransportType
{
    Highest(0, false),
    SSLv2(1, true),
    SSLv3(2, true),
    TLSv1_0(3, false),
    TLSv1_1(4, false),
    TLSv1_2(5, false);

    private final int mSdkValue;
    private final boolean mDeprecated;

    ESslTransportType(int sdkValue, boolean deprecated)
    {
        mSdkValue = sdkValue;
        mDeprecated = deprecated;
    }

    public int getSdkValue()
    {
        return mSdkValue;
    }

    /** Deprecated versions are no longer accepted from provisioning. */
    public boolean isDeprecated()
    {
        return mDeprecated;
    }

    /** The type with the given SIP stack value, or null. */
    public static ESslTransportType mapSdkValue(int sdkValue)
    {
        for (ESslTransportType type : values())
        {
            if (type.mSdkValue == sdkValue)
                return type;
        }
        return null;
    }
}
