package com.lanvino.voip.ui.main.misc;

import android.app.Activity;

import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

/**
 * Activities of the phone application that Orion starts. Each entry names its activity class; the
 * class is loaded when asked for, so LOGIN can name the login activity, which is not in the tree
 * yet (its getActivityClass() fails until it is).
 */
public enum EPhoneActivityList implements IActivityEnum {
    MAIN(MainActivity.class.getName()),
    CALL(CallActivity.class.getName()),
    LOGIN("com.lanvino.voip.ui.login.LoginActivity");

    private final String mClassName;

    EPhoneActivityList(String className) {
        mClassName = className;
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        try {
            return Class.forName(mClassName).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Activity class not found: " + mClassName, e);
        }
    }
}
