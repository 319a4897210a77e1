package com.lanvino.common.controller.settings;

/**
 * Read and write access to settings keyed by T.
 */
public interface ISettings<T> extends ISettingsReader<T>
{
    /**
     * Sets the value, converted to the setting's type (an AbstractSettingValue gives its value).
     *
     * @throws IllegalArgumentException when the value does not fit the setting's type
     */
    void set(T setting, Object value);
}
