package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

/**
 * The phone state permission page; without the permission the app cannot go on, so the left
 * button quits.
 */
public class PhoneStatePresenter extends AbstractPermissionPresenter {

    /** Whether the permission was already asked for and denied. */
    private boolean mPermissionPresented;

    @Override
    public String getTitle() {
        return getString(R.string.tPhonePermission);
    }

    @Override
    public String getDescription() {
        return LocalString.getExtStr(getContext(), R.string.tPhoneStateDescription);
    }

    @Override
    public String getLabelLeft() {
        return getString(R.string.tNo);
    }

    @Override
    public String getLabelRight() {
        return getString(R.string.tOk);
    }

    @Override
    public int getLogo() {
        return R.drawable.ic_security;
    }

    public boolean shouldShowLeftButton() {
        return true;
    }

    public boolean isDebugMode() {
        return ClientConfig.get().isDebugMode();
    }

    /**
     * The backdoor leaves out every later wizard page (see WizardManager).
     */
    public void activateBackdoor() {
        BriaGraph.INSTANCE.getSettings().set(ESetting.WizardBackdoor, true);
    }

    public boolean permissionPresented() {
        return mPermissionPresented;
    }

    public void storeRequestPermission() {
        mPermissionPresented = true;
    }

    /**
     * Now that the device id can be read: with onboarding (an onboarding page) and device
     * registration, registers this device with the onboarding server.
     */
    public void registerOnboardingDevice() {
        ISettings<ESetting> settings = BriaGraph.INSTANCE.getSettings();
        if (settings.getBool(ESetting.FeatureDeviceRegistration) && !settings.getStr(ESetting.UrlToOnboardingWebPage).isEmpty()) {
            BriaGraph.INSTANCE.getOnboardingModule().registerDevice();
        }
    }
}
