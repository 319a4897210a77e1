package com.lanvino.common.controller.settings.branding;

/**
 * How video is fitted into its view; the ordinal is passed to the video surface.
 */
public enum EVideoRenderingMode
{
    CenterCrop,
    CenterInside
}
