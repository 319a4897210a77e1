package com.lanvino.common.controller.settings.core;

/**
 * Told when the settings owner (the logged-in user whose settings are in use) changes.
 */
public interface ISettingsOwnerObserver
{
    void onOwnerChanged();
}
