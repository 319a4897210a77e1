/*
 * Hosts the login flow: the screen framework starts at the login coordinator screen, inside the
 * shared wrapper layout, with branding built from the current settings.
 */
package com.lanvino.voip.ui.login;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

/**
 * Activity hosting the login (provisioning) screens.
 */
public class LoginActivity extends AbstractActivity {

    @Override
    public IScreenBranding getScreenBranding() {
        // A new branding object is built on each call, from the settings as they are at that
        // moment.
        return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
    }

    @Override
    protected IScreenEnum determineCoordinatorDescriptor() {
        return ELoginScreenList.LOGIN_COORDINATOR;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }
}
