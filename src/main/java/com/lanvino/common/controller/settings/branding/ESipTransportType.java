package com.lanvino.common.controller.settings.branding;

/**
 * SIP transport of an account; provisioned by ordinal.
 */
public enum ESipTransportType
{
    UDP,
    TCP,
    TLS
}
