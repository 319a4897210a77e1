package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;

/**
 * The battery optimization (doze mode) page: asks to exempt the app, or can be skipped for good.
 */
public class DozeModePresenter extends AbstractPermissionPresenter {

    @Override
    public String getTitle() {
        return getString(R.string.tDozeModeTitle);
    }

    @Override
    public String getDescription() {
        return getString(R.string.tDozeModeDescription);
    }

    @Override
    public String getLabelLeft() {
        return getString(R.string.tSkip);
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

    public boolean shouldShowCheckBoxButton() {
        return true;
    }

    /**
     * Only a true value is written, so an opt-out is never cleared here.
     */
    public void storeNeverShowScreen(boolean neverShowScreen) {
        if (neverShowScreen) {
            BriaGraph.INSTANCE.getSettings().set(ESetting.DozeModeNeverShow, true);
        }
    }
}
