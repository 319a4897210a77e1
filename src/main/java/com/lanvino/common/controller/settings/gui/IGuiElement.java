package com.lanvino.common.controller.settings.gui;

import java.util.List;

/**
 * A node of the GUI element tree whose visibility can be provisioned.
 */
public interface IGuiElement
{
    /** The element's key, as used in visibility maps keyed by name. */
    String getName();

    EGuiElementType getType();

    /** The ESetting or EAccountSetting the element edits, or null. */
    Enum<?> getSetting();

    /** Whether the element groups other elements (a screen or a category). */
    boolean isGroup();

    List<IGuiElement> getChildren();
}
