package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told which settings changed.
 */
public interface ISettingsObserver
{
    /** Called on the thread that made the change, with the changed settings it observes. */
    void onSettingsChanged(Set<ESetting> changedSettings);
}
