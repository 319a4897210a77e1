package com.lanvino.common.controller.settings.branding;

/**
 * User profile sent by a Bria X login response.
 */
public enum EBriaXUserType
{
    None(""),
    Solo("Solo"),
    Managed("Managed");

    private final String mXmlValue;

    EBriaXUserType(String xmlValue)
    {
        mXmlValue = xmlValue;
    }

    /** The profile value as written in the login response. */
    public String getXmlValue()
    {
        return mXmlValue;
    }
}
