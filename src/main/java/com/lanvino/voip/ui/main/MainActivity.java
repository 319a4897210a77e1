/*
 * Hosts the main screen flow: the activity supplies branding built from the shared settings and a
 * wrapper layout, and picks the coordinator screen to start with. Push-to-talk-only mode takes
 * priority over device type; otherwise phones get the portrait coordinator and every other device
 * gets the tablet one.
 */
package com.lanvino.voip.ui.main;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

public class MainActivity extends AbstractActivity {

    @Override
    public IScreenBranding getScreenBranding() {
        // A new branding object is built on each call, reading the settings from the shared graph
        // each time.
        return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
    }

    private Boolean isPttOnly(){
        return BriaGraph.INSTANCE.getPushToTalk().getPttOnly();
    }

    @Override
    protected IScreenEnum determineCoordinatorDescriptor() {
        if(isPttOnly()){
            return EMainScreenList.PUSH_TO_TALK_COORDINATOR;
        } else if (AndroidUtils.Screen.isPhone(this)) {
            return EMainScreenList.PHONE_PORTRAIT_COORDINATOR;

        } else {
            return EMainScreenList.TABLET_COORDINATOR;
        }

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }
}
