package com.lanvino.common.controller.settings.core.storage;

/**
 * Where a stored setting value came from.
 */
public enum ESettingDataOrigin
{
    /** Set by the application or the user. */
    User,
    /** Written from a provisioning response. */
    Provisioning,
    /** Written by a validity check (such as an empty push token with a network up). */
    Validator
}
