package com.lanvino.common.controller.settings.branding;

/**
 * Which ringback tone is played for outgoing calls; provisioned by ordinal.
 */
public enum ERingbackToneType
{
    Local,
    Remote
}
