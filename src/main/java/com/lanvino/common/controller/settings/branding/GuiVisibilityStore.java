package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.Map;

/**
 * Reads the GUI element visibilities held in the GuiVisibilities setting.
 */
public class GuiVisibilityStore
{
    private final ISettingsReader<ESetting> mSettings;

    public GuiVisibilityStore(ISettingsReader<ESetting> settings)
    {
        mSettings = settings;
    }

    /** A fresh copy of the current visibilities, by element. */
    public Map<EGuiElement, EGuiVisibility> getGuiVisibilities()
    {
        return mSettings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
    }

    /** The element's visibility; an element without an entry (or null) is Enabled. */
    public EGuiVisibility getGuiVisibility(EGuiElement element)
    {
        EGuiVisibility res = element == null ? null : getGuiVisibilities().get(element);
        return res == null ? EGuiVisibility.Enabled : res;
    }
}
