package com.lanvino.voip.ui.main.misc;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * Screen branding of the main activity. EMainScreenList has no variant entries, so every screen
 * is shown as asked.
 */
public class ScreenBrandingImpl extends AbstractScreenBranding {
    public ScreenBrandingImpl(Context ctx, ISettingsReader<ESetting> settings) {
        super(ctx, settings);
    }

    @Override
    public IScreenEnum brand(IScreenEnum screen) {
        return screen;
    }
}
