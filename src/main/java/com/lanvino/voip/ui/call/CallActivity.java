/*
 * Hosts the call UI, picking the coordinator screen from picture-in-picture state and device form
 * factor, and supplying a branding object that may swap that screen for a variant based on
 * settings. On Android R and later, each picture-in-picture change recreates the activity, so the
 * coordinator is chosen again for the new mode.
 */
package com.lanvino.voip.ui.call;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

public class CallActivity extends AbstractActivity
{
    private static final String TAG                         = "CallActivity";
    public static final String  ACTION_KILL_CALL_ACTIVITY   = "ACTION_KILL_CALL_ACTIVITY";

    @Override
    public IScreenBranding getScreenBranding()
    {
        return new CallScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        getNewScreenManager().onActivityRestoringState(savedInstanceState);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Recreating makes determineCoordinatorDescriptor run again, switching between the PIP
        // coordinator and the full phone or tablet one. Below R the activity is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(TAG, "onPictureInPictureModeChanged: isInPictureInPictureMode : "+isInPictureInPictureMode);
            recreate();
        }
    }

    @Override
    protected IScreenEnum determineCoordinatorDescriptor()
    {
        // The PIP check comes first, so a phone in picture-in-picture still gets the PIP
        // coordinator. Any device that is not a phone falls through to the tablet coordinator.
        if (AndroidUtils.isInPictureInPictureMode(this)) {
            return ECallScreenList.CALL_COORDINATOR_PIP;
        } else if (AndroidUtils.Screen.isPhone(this)) {
            return ECallScreenList.CALL_COORDINATOR_PHONE;
        }
        return ECallScreenList.CALL_COORDINATOR_TABLET;
    }

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.activity_layout_wrapper_v2;
    }
}
