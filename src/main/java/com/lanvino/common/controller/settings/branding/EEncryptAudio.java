package com.lanvino.common.controller.settings.branding;

/**
 * Whether call audio is encrypted (SRTP); provisioned by ordinal.
 */
public enum EEncryptAudio
{
    Never,
    Always,
    Optional
}
