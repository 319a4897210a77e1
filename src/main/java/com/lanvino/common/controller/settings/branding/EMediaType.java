package com.lanvino.common.controller.settings.branding;

/**
 * Media kind of a provisioned codec list.
 */
public enum EMediaType
{
    Audio,
    Video
}
