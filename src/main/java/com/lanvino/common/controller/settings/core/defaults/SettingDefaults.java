package com.lanvino.common.controller.settings.core.defaults;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.EnumMap;
import java.util.Map;

/**
 * The default value of every setting, as read when nothing is stored.
 */
public class SettingDefaults extends AbstractSettingsReader<ESetting>
{
    private static SettingDefaults sInstance;

    private SettingDefaults()
    {
    }

    public static synchronized SettingDefaults get(Context context)
    {
        if (sInstance == null)
            sInstance = new SettingDefaults();
        return sInstance;
    }

    /** The default of the setting; every GUI element is Enabled by default. */
    public Object getDefault(ESetting setting)
    {
        if (setting == ESetting.GuiVisibilities)
            return getGuiVisibilities();
        return setting.getDefaultValue();
    }

    /** A new map with the default visibility (Enabled) of every GUI element. */
    public Map<EGuiElement, EGuiVisibility> getGuiVisibilities()
    {
        Map<EGuiElement, EGuiVisibility> res = new EnumMap<>(EGuiElement.class);
        for (EGuiElement element : EGuiElement.values())
            res.put(element, EGuiVisibility.Enabled);
        return res;
    }

    /** A new default generic template of the account type. */
    public AccountTemplate getGenericTemplate(EAccountType type)
    {
        return AccountTemplatesProvider.createGenericTemplate(type);
    }

    @Override
    protected SettingType getSettingType(ESetting setting)
    {
        return setting.getType();
    }

    @Override
    protected Object getValue(ESetting setting)
    {
        return getDefault(setting);
    }
}
