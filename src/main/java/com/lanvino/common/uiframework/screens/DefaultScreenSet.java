package com.lanvino.common.uiframework.screens;

/**
 * Screen set for screens that belong to no tab.
 */
public enum DefaultScreenSet implements IScreenSetEnum {
    NONE
}
