package com.lanvino.common.uiframework.screens;

/**
 * Maps a requested screen to the variant that the device or the settings call for.
 */
public interface IScreenBranding {
    IScreenEnum brand(IScreenEnum screen);
}
