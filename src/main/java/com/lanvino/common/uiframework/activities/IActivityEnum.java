package com.lanvino.common.uiframework.activities;

import android.app.Activity;

/**
 * Names an activity that Orion can start.
 */
public interface IActivityEnum {
    Class<? extends Activity> getActivityClass();
}
