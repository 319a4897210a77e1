package com.lanvino.common.controller.settings.branding;

/**
 * IP version used by an account. Provisioning values 0 and 1 are swapped relative to this order.
 */
public enum EIpVersionType
{
    IPv6,
    IPv4,
    Auto
}
