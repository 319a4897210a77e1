package com.lanvino.voip.ui.wizard.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;

/**
 * The microphone permission page: asks for RECORD_AUDIO, or can be skipped for good.
 */
public class MicrophonePermissionPresenter extends AbstractPermissionPresenter {

    @Override
    public String getTitle() {
        return getString(R.string.tMicrophonePermission);
    }

    @Override
    public String getDescription() {
        return getString(R.string.tPermissionRecordAudio);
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
        return R.drawable.ic_action_microphone;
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
            BriaGraph.INSTANCE.getSettings().set(ESetting.MicrophonePermissionNeverShow, true);
        }
    }
}
