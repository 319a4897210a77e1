/*
 * Lists the push-to-talk activity's screens, and the screen framework reads each screen's class
 * through the IScreenEnum getters. All three constants have no parent. All three also belong to no
 * screen set.
 */
package com.lanvino.voip.ui.ptt;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;


/**
 * The push-to-talk call screen, and the screens that it shows in dialogs.
 */
public enum EPttScreenList implements IScreenEnum {
    PTT_CALL                    (PttCallScreen.class, null),
    PTT_MUTE_CHOICES            (PttMuteChoicesScreen.class, null),
    PTT_AUDIO_DEVICE_CHOICE     (PttAudioDeviceChoiceScreen.class, null);

    private final Class<? extends AbstractScreen> mClass;
    /**
     * Null for each constant here, so getParent returns null.
     */
    private final IScreenEnum mParent;

    EPttScreenList(Class<? extends AbstractScreen> pClass, EPttScreenList parent) {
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
        // Fixed for every constant: these screens sit outside any named screen set.
        return DefaultScreenSet.NONE;
    }
}
