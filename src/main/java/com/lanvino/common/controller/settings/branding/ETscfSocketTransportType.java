package com.lanvino.common.controller.settings.branding;

/**
 * TSCF media tunnel transport; provisioned by ordinal.
 */
public enum ETscfSocketTransportType
{
    Tcp,
    Udp
}
