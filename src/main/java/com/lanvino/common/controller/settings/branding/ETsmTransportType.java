package com.lanvino.common.controller.settings.branding;

/**
 * TSM transport; provisioned values are one less than the ordinal (-1 is None).
 */
public enum ETsmTransportType
{
    None,
    Tcp,
    Udp,
    Tls
}
