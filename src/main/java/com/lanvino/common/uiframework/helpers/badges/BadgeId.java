package com.lanvino.common.uiframework.helpers.badges;

/**
 * The badges of the main coordinators' tabs.
 */
public enum BadgeId {
    PHONE,
    CONTACTS,
    HISTORY,
    CHAT,
    SETTINGS
}
