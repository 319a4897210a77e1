package com.lanvino.common.uiframework.screens;

import java.io.Serializable;

/**
 * Describes one screen: its class, the screen it is opened under (null for a root) and the set
 * (tab) it belongs to. Implemented by the screen-list enums; kept in bundles as Serializable.
 */
public interface IScreenEnum extends Serializable {
    Class<? extends AbstractScreen> getScreenClass();

    IScreenEnum getParent();

    IScreenSetEnum getScreenSet();
}
