package com.lanvino.common.uiframework.screens;

/**
 * A group of screens (a tab); the ordinal gives its position.
 */
public interface IScreenSetEnum {
    int ordinal();
}
