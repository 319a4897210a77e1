/*
 * Hosts the push-to-talk screens. The framework always starts it on the push-to-talk call screen,
 * inside the wrapper layout, with branding built from the settings.
 */
package com.lanvino.voip.ui.ptt;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

/**
 * Activity hosting the push-to-talk call screen (opened from the push-to-talk notification).
 */
public class PttActivity extends AbstractActivity {

    @Override
    public IScreenBranding getScreenBranding() {
        // Builds a new branding object on each request, from the settings as they are then.
        return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
    }

    @Override
    protected IScreenEnum determineCoordinatorDescriptor() {
        return EPttScreenList.PTT_CALL;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }
}
