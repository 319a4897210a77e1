/*
 * Swaps a requested main screen for a feature-specific variant before it is shown, reading flags
 * from the settings held by the base class. The dialer and the call log list are the only screens
 * that can be replaced, and any other screen passes through unchanged.
 */
package com.lanvino.voip.ui.main.misc;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.screens.AbstractScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Utils;

/**
 * Screen branding of the main activity: the dialer and the call log list have Genband, Lucky
 * Mobile and BroadWorks variants, shown under their features; every other screen as asked.
 */
public class ScreenBrandingImpl extends AbstractScreenBranding {
    public ScreenBrandingImpl(Context ctx, ISettingsReader<ESetting> settings) {
        super(ctx, settings);
    }

    @Override
    public IScreenEnum brand(IScreenEnum screen) {
        // The checks run top to bottom and the first match wins, so a dialer request with both the
        // first feature flag and the brand check true gets the feature variant, not the brand one.
        if (screen == EMainScreenList.DIALER && mSettings.getBool(ESetting.FeatureGenband)) {
            return EMainScreenList.GENBAND_DIALER;
        } else if (screen == EMainScreenList.DIALER && Utils.Brands.isLuckyMobileBrand(getContext())) {
            return EMainScreenList.LUCKY_MOBILE_DIALER;
        } else if (screen == EMainScreenList.CALL_LOG_LIST && mSettings.getBool(ESetting.FeatureGenband)) {
            return EMainScreenList.GENBAND_CALL_LOG_LIST;
        } else if (screen == EMainScreenList.CALL_LOG_LIST && mSettings.getBool(ESetting.FeatureBroadWorks)
                && mSettings.getBool(ESetting.BroadWorksEnabled) && mSettings.getBool(ESetting.BroadWorksEnterpriseCallLog)
                && !TextUtils.isEmpty(mSettings.getStr(ESetting.BroadWorksXsiServer))) {
            // Reached only when the feature flag, its enabled switch, the enterprise call log
            // switch and a non-empty server setting all hold; an empty server string falls through
            // to the plain list.
            return EMainScreenList.BROADWORKS_CALL_LOG_LIST;
        }
        return screen;
    }
}
