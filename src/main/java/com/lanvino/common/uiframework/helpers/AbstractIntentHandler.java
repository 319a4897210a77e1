/*
 * Base for intent handlers. It holds the activity, screen manager and coordinator given at
 * construction. Subclasses use them through the getters when handle decides whether an intent is
 * theirs.
 */
package com.lanvino.common.uiframework.helpers;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * Handles the intents delivered to a coordinator's activity.
 */
public abstract class AbstractIntentHandler {

    private final Activity mActivity;
    private final ScreenManager mManager;
    private final ICoordinator mCoordinator;

    /**
     * The three references are stored as given and never replaced, so each handler stays tied to
     * one activity.
     */
    public AbstractIntentHandler(Activity activity, ScreenManager screenManager, ICoordinator coordinator) {
        mActivity = activity;
        mManager = screenManager;
        mCoordinator = coordinator;
    }

    /**
     * @return true when the intent was handled
     */
    public abstract boolean handle(Intent intent);

    public Activity getActivity() {
        return mActivity;
    }

    public ScreenManager getManager() {
        return mManager;
    }

    public ICoordinator getCoordinator() {
        return mCoordinator;
    }
}
