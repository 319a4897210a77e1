/*
 * Starts the activity named by an IActivityEnum and picks the launching context from the current
 * activity's state. If a current activity exists and its screen manager reports a state other than
 * NONE or DESTROYED, the intent starts from that activity, which can then be finished. Otherwise
 * the intent starts from the stored Application with FLAG_ACTIVITY_NEW_TASK, which Android
 * requires when starting from a non-activity context. Callers obtain the shared instance through
 * get.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.Log;

public final class Orion {
    
    private static final String TAG = "Orion";

    /**
     * Fallback launching context, used when no live activity is available.
     */
    private final Application mApplication;
    
    public Orion(Application aApplication) {
        Log.i(TAG, "Created Orion");
        mApplication = aApplication;
    }
    
    /**
     * Returns the instance held by the dependency graph rather than creating a new one.
     */
    public static Orion get() {
        return BriaGraph.INSTANCE.getOrion();
    }
    
    /**
     * Convenience form without extras; it delegates to the four-argument overload.
     */
    public void showActivity(final AbstractActivity aCurrentActivity, final IActivityEnum aActivityEnum, final boolean aFinishCurrent) {
        showActivity(aCurrentActivity, aActivityEnum, null, aFinishCurrent);
    }
    
    public void showActivity(final AbstractActivity aCurrentActivity, final IActivityEnum aActivityEnum,
            final Bundle aBundle, final boolean aFinishCurrent) {
        Log.d(TAG, "Starting activity: " + aActivityEnum + ", current activity: " + aCurrentActivity);
        // The screen manager is read only when an activity is given, and the null check that opens
        // the condition below keeps the null case out of the state comparisons.
        final ScreenManager currentActivityScreenManager = (aCurrentActivity == null) ? null : aCurrentActivity.getNewScreenManager();
        if (aCurrentActivity != null 
                && currentActivityScreenManager.getActivityState() != EActivityState.NONE 
                && currentActivityScreenManager.getActivityState() != EActivityState.DESTROYED) {            
            // Starting from the activity keeps the new activity in the current task, so no task
            // flag is set.
            Intent intent = new Intent(aCurrentActivity, aActivityEnum.getActivityClass());
            
            if (aBundle != null) {
                intent.putExtras(aBundle);
            }        
            
            aCurrentActivity.startActivity(intent);
            
            // The activity is finished only after startActivity; in the Application branch below,
            // aFinishCurrent has no effect.
            if (aFinishCurrent) {
                aCurrentActivity.finish();
            }
        } else {
            Intent intent = new Intent(mApplication, aActivityEnum.getActivityClass());
            
            if (aBundle != null) {
                intent.putExtras(aBundle);
            }        
            // setFlags replaces any existing flags rather than adding to them, so only NEW_TASK
            // remains.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplication.startActivity(intent);
        }
    }
    
    /**
     * Behaves like the overload above but also sets the action. Unlike that overload, it returns
     * without starting anything if no Application was given.
     */
    public void showActivity(final AbstractActivity aCurrentActivity, final IActivityEnum aActivityEnum,
            final String aAction, final Bundle aBundle, final boolean aFinishCurrent) {
        
        Log.d(TAG, "Starting activity: " + aActivityEnum + ", current activity: " + aCurrentActivity);
        final ScreenManager currentActivityScreenManager = (aCurrentActivity == null) ? null : aCurrentActivity.getNewScreenManager();
        if (aCurrentActivity != null 
                && currentActivityScreenManager.getActivityState() != EActivityState.NONE 
                && currentActivityScreenManager.getActivityState() != EActivityState.DESTROYED) {
            Intent intent = new Intent(aCurrentActivity, aActivityEnum.getActivityClass());
            intent.setAction(aAction);
            
            if (aBundle != null) {
                intent.putExtras(aBundle);
            }        
            
            aCurrentActivity.startActivity(intent);
            
            if (aFinishCurrent) {
                aCurrentActivity.finish();
            }
        } else {
            if (mApplication == null) {
                return;
            }
            Intent intent = new Intent(mApplication, aActivityEnum.getActivityClass());
            intent.setAction(aAction);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            if (aBundle != null) {
                intent.putExtras(aBundle);
            }        
            
            mApplication.startActivity(intent);
        }
        
    }
    
}
