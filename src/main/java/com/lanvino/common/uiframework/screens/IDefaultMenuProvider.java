package com.lanvino.common.uiframework.screens;

/**
 * Marks a coordinator whose @Menu is the default menu for the screens it shows.
 */
public interface IDefaultMenuProvider {
}
