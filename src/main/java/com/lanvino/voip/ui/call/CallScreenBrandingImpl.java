/*
 * Maps a requested call screen to the variant that is actually shown. The video screen becomes the
 * tablet video screen on tablets. The call screen and both coordinators become their Genband
 * variants when FeatureGenband is on. Every other screen is returned unchanged.
 */
package com.lanvino.voip.ui.call;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

public class CallScreenBrandingImpl extends AbstractScreenBranding {
    public CallScreenBrandingImpl(Context ctx, ISettingsReader<ESetting> settings) {super(ctx, settings);}

    @Override
    public IScreenEnum brand(IScreenEnum screen) {

        // Checks run in order and the first match wins. For example, CALL_COORDINATOR_PHONE with
        // FeatureGenband false matches no branch and is returned as is.
        if (screen == ECallScreenList.VIDEO && AndroidUtils.Screen.isTablet(getContext())) {
            return ECallScreenList.VIDEO_TABLET;
        } else if (screen == ECallScreenList.CALL && mSettings.getBool(ESetting.FeatureGenband)) {
            return ECallScreenList.GENBAND_CALL;
        } else if (screen == ECallScreenList.CALL_COORDINATOR_TABLET && mSettings.getBool(ESetting.FeatureGenband)) {
            return ECallScreenList.GENBAND_CALL_COORDINATOR_TABLET;
        } else if (screen == ECallScreenList.CALL_COORDINATOR_PHONE && mSettings.getBool(ESetting.FeatureGenband)) {
            return ECallScreenList.GENBAND_CALL_COORDINATOR_PHONE;
        }

        return screen;
    }
}
