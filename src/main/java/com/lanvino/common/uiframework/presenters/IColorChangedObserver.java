package com.lanvino.common.uiframework.presenters;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told when color settings change.
 */
public interface IColorChangedObserver {
    void onColorsChanged(Set<ESetting> changedSettings);
}
