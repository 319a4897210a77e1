package com.lanvino.common.controller.settings.branding;

/**
 * How DTMF digits are sent; provisioned by ordinal.
 */
public enum EDtmfType
{
    Rfc2833,
    SipInfo,
    InBand
}
