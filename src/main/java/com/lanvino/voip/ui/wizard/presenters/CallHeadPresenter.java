package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;

/**
 * The call head page: asks for the overlay permission that call heads need, or can be skipped
 * for good.
 */
public class CallHeadPresenter extends AbstractPermissionPresenter {

    @Override
    public String getTitle() {
        return getString(R.string.tCallHeadTitle);
    }

    @Override
    public String getDescription() {
        return getString(R.string.tCallHeadDescription);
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
        return R.drawable.ic_stat_notify_incall;
    }

    /**
     * Only a true value is written, so an opt-out is never cleared here.
     */
    public void storeNeverShowScreen(boolean neverShowScreen) {
        if (neverShowScreen) {
            BriaGraph.INSTANCE.getSettings().set(ESetting.CallHeadNeverShow, true);
        }
    }

    /**
     * Whether call heads are to be used (UseCallHeads): only when the overlay permission was granted.
     */
    public void setUseCallHeads(boolean useCallHeads) {
        BriaGraph.INSTANCE.getSettings().set(ESetting.UseCallHeads, useCallHeads);
    }
}
