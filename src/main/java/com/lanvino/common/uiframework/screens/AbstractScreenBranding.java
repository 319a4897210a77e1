package com.lanvino.common.uiframework.screens;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

/**
 * Base of the screen brandings: keeps the context and the settings the mapping reads.
 */
public abstract class AbstractScreenBranding implements IScreenBranding {
    private final Context mContext;
    protected final ISettingsReader<ESetting> mSettings;

    public AbstractScreenBranding(Context ctx, ISettingsReader<ESetting> settings) {
        mContext = ctx;
        mSettings = settings;
    }

    protected Context getContext() {
        return mContext;
    }
}
