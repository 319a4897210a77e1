/*
 * Lists the login activity's screens, each paired with the screen class the framework creates for
 * it and with a parent screen. The coordinator and the login screen have no parent; the about,
 * onboarding and profile list screens sit under the login screen. No login screen belongs to a
 * screen set.
 */
package com.lanvino.voip.ui.login.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.login.authentication.LoginScreen;
import com.lanvino.voip.ui.login.coordinator.LoginCoordinatorScreen;
import com.lanvino.voip.ui.login.multiprofile.ProfileListScreen;
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;

/**
 * Screens of the login activity.
 */
public enum ELoginScreenList implements IScreenEnum {
    LOGIN_COORDINATOR           (LoginCoordinatorScreen.class, null),
    LOGIN_SCREEN                (LoginScreen.class, null),
    /**
     * Parents are named by simple name, so a parent must be declared above the constant that uses
     * it; Java rejects forward references here.
     */
    LOGIN_ABOUT_SCREEN          (AboutScreen.class, LOGIN_SCREEN),
    ONBOARDING_SCREEN           (OnboardingWebViewScreen.class, LOGIN_SCREEN),
    PROFILE_LIST_SCREEN         (ProfileListScreen.class, LOGIN_SCREEN);

    private final Class<? extends AbstractScreen> mClass;
    private final IScreenEnum mParent;

    ELoginScreenList(Class<? extends AbstractScreen> pClass, ELoginScreenList parent) {
        mClass = pClass;
        mParent = parent;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public IScreenSetEnum getScreenSet() {
        // Every constant reports the same empty screen set.
        return DefaultScreenSet.NONE;
    }
}
