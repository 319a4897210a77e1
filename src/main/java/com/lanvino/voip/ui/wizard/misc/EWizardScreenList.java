/*
 * Lists the wizard pages for the screen framework. Each constant pairs a screen class with a
 * parent, and all of them report the NONE screen set. Every parent is null, so no page nests under
 * another.
 */
package com.lanvino.voip.ui.wizard.misc;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.wizard.screens.CallHeadScreen;
import com.lanvino.voip.ui.wizard.screens.DataCollectionScreen;
import com.lanvino.voip.ui.wizard.screens.DozeModeScreen;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;
import com.lanvino.voip.ui.wizard.screens.LocationServiceScreen;
import com.lanvino.voip.ui.wizard.screens.MicrophonePermissionScreen;
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionIntroScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionScreen;
import com.lanvino.voip.ui.wizard.screens.WhatsNewScreen;
import com.lanvino.voip.ui.wizard.screens.WizardCoordinatorScreen;

/**
 * Pages of the first-run wizard. PAGE_NEXT and PAGE_KILL are no screens: the wizard coordinator's
 * navigation takes them as "next page" and "quit the application".
 */
public enum EWizardScreenList implements IScreenEnum {
    WIZARD_COORDINATOR          (WizardCoordinatorScreen.class, null),
    EULA                        (EulaScreen.class, null),
    PHONE_STATE                 (PhoneStateScreen.class, null),
    /**
     * Same screen class as PHONE_STATE under its own constant, so code that must tell these two
     * pages apart has to compare constants, not classes.
     */
    SUBSCRIPTION_PHONE_STATE    (PhoneStateScreen.class, null),
    LOCATION_SERVICES           (LocationServiceScreen.class, null),
    DOZE_MODE                   (DozeModeScreen.class, null),
    CALL_HEAD                   (CallHeadScreen.class, null),
    MICROPHONE_PERMISSION       (MicrophonePermissionScreen.class, null),
    DATA_COLLECTION             (DataCollectionScreen.class, null),
    WHATS_NEW                   (WhatsNewScreen.class, null),
    SUBSCRIPTION_INTRO          (SubscriptionIntroScreen.class, null),
    SUBSCRIPTION                (SubscriptionScreen.class, null),
    /**
     * No screen class: getScreenClass returns null for this constant and for PAGE_KILL, so code
     * that builds a screen from a constant must handle these two separately.
     */
    PAGE_NEXT                   (null, null),
    PAGE_KILL                   (null, null);

    private final Class<? extends AbstractScreen> mClass;
    private final IScreenEnum mParent;

    /**
     * The parent is typed as this enum but stored and returned as the wider IScreenEnum.
     */
    EWizardScreenList(Class<? extends AbstractScreen> pClass, EWizardScreenList parent) {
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
        // The same set is returned for every constant.
        return DefaultScreenSet.NONE;
    }
}
