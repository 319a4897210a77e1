package com.lanvino.common.uiframework.screens;

import android.os.Bundle;

import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;

import java.util.Set;

/**
 * A screen that hosts other screens and moves between them.
 */
public interface ICoordinator {
    INavigationFlow.NavigationProxy flow();

    INavigationFlow.NavigationProxy flow(Bundle bundle);

    INavigationFlow flow2();

    AbstractIntentHandler getIntentHandler();

    Set<IScreenEnum> getVisibleScreens();
}
