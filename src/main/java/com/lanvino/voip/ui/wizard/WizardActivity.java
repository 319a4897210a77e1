/*
 * Hosts the first-run wizard. The activity builds its screen branding from the app settings, wraps
 * its content in the shared wrapper layout and names WIZARD_COORDINATOR as the screen that
 * coordinates the wizard pages.
 */
package com.lanvino.voip.ui.wizard;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

/**
 * Activity hosting the first-run wizard; its coordinator pages through the wizard screens.
 */
public class WizardActivity extends AbstractActivity {

    @Override
    public IScreenBranding getScreenBranding() {
        // A new branding object is built on each call from the current settings.
        return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
    }

    @Override
    protected IScreenEnum determineCoordinatorDescriptor() {
        return EWizardScreenList.WIZARD_COORDINATOR;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }
}
