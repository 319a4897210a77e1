package com.lanvino.common.ui.util;

import com.lanvino.common.uiframework.screens.IScreenSetEnum;

/**
 * The tabs of the main screen. The tab index follows the ordinal, in this order; GENERAL is for
 * screens outside the tabs.
 */
public enum EScreenSet implements IScreenSetEnum {
    DIALER,
    CONTACTS,
    HISTORY,
    CHAT,
    SETTINGS,
    GENERAL
}
