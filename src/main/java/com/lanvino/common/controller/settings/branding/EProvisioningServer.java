package com.lanvino.common.controller.settings.branding;

/**
 * Provisioning servers offered for choice on the login screen. Custom stands for a URL the user
 * enters.
 */
public enum EProvisioningServer
{
    Custom("Custom", "");

    private final String mDisplayName;
    private final String mUrl;

    EProvisioningServer(String displayName, String url)
    {
        mDisplayName = displayName;
        mUrl = url;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public String getUrl()
    {
        return mUrl;
    }
}
