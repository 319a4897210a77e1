package com.lanvino.common.controller.settings.gui;

/**
 * Kind of a GUI element: screens and categories group other elements, settings stand for a global
 * (ESetting) or an account (EAccountSetting) setting, actions are buttons and menu items.
 */
public enum EGuiElementType
{
    Screen,
    Category,
    GlobalSetting,
    AccountSetting,
    Action
}
