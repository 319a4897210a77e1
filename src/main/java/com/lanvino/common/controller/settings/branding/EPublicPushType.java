package com.lanvino.common.controller.settings.branding;

/**
 * Public push mode of an account; provisioned by ordinal.
 */
public enum EPublicPushType
{
    Disabled,
    Enabled
}
