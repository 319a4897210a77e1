package com.lanvino.common.controller.settings.core.utils;

import com.lanvino.common.util.Log;

/**
 * Logging for the settings code.
 */
public class SettingsLog
{
    private static final String PREFIX = "Settings.";

    public static void d(String tag, String msg)
    {
        Log.d(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg)
    {
        Log.w(PREFIX + tag, msg);
    }

    /** The owner as shown to people: the default owner ("") shows as "<default>". */
    public static String getOwnerDisplayStr(String owner)
    {
        return owner == null || owner.isEmpty() ? "<default>" : owner;
    }
}
