/*
 * Maps each phone screen identifier to the Activity class that the UI framework launches for it,
 * through getActivityClass. Each constant keeps its class in a final field that the constructor
 * sets once.
 */
package com.lanvino.voip.ui.main.misc;

import android.app.Activity;

import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.MainActivity;

/**
 * Activities of the phone application that Orion starts.
 */
public enum EPhoneActivityList implements IActivityEnum {
    MAIN(MainActivity.class),
    CALL(CallActivity.class),
    LOGIN(LoginActivity.class);

    private final Class<? extends Activity> mClass;

    EPhoneActivityList(Class<? extends Activity> activityClass) {
        mClass = activityClass;
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return mClass;
    }
}
