package com.lanvino.common.controller.settings.branding;

/**
 * Reliable provisional responses (PRACK) mode; provisioned by ordinal.
 */
public enum EPrackMode
{
    Disabled,
    Supported,
    Required
}
