/*
 * Each launch is first checked against ActivityResolver. If the resolved intent names another
 * activity class, that activity is started and this one finishes before any layout is set.
 * Otherwise the layout is inflated, and its top view becomes the root handed to the ScreenManager.
 * Lifecycle, intent, result, permission, key and back events are then forwarded to that manager. A
 * static weak reference records which instance holds window focus, and a global layout listener
 * turns window-height changes into keyboard open and closed events.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

import java.lang.ref.WeakReference;

/**
 * Activity that shows one coordinator screen, named by {@link #determineCoordinatorDescriptor()},
 * inside the layout of {@link #getLayoutResourceId()}; its ScreenManager carries the life cycle to
 * the screens.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * Weak, so a focused activity can still be garbage collected. It is replaced on focus gain and
     * cleared only by the instance it points to.
     */
    private static WeakReference<AbstractActivity> sFocusedActivity = new WeakReference<>(null);

    private final ScreenManager mScreenManager = new ScreenManager(this);
    /**
     * Last keyboard state reported, so checkSoftKeyboard notifies the screens only when it
     * changes.
     */
    private boolean mSoftKeyboardOpen;

    /**
     * The activity that has the window focus, or null.
     */
    public static AbstractActivity getFocusedActivity() {
        return sFocusedActivity.get();
    }

    public ScreenManager getNewScreenManager() {
        return mScreenManager;
    }

    public abstract IScreenBranding getScreenBranding();

    protected abstract IScreenEnum determineCoordinatorDescriptor();

    public abstract int getLayoutResourceId();

    /**
     * Colors the status bar with the darkened brand color and gives the task (recents) the app's
     * name, icon and brand color.
     */
    public void recolorStatusBar(int appName, int appIcon) {
        int brandColor = com.lanvino.common.uiframework.coloring.Coloring.decodeColor(
            BriaGraph.INSTANCE.getSettings().getStr(com.lanvino.common.controller.settings.ESetting.ColorBrandDefault));
        getWindow().setStatusBarColor(com.lanvino.common.uiframework.coloring.Coloring.darkenColor(brandColor));
        setTaskDescription(new android.app.ActivityManager.TaskDescription(getString(appName), appIcon, brandColor));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every launch goes through the resolver: while the app's state asks for another activity
        // (splash, wizard, login), that one is started instead of this one.
        BriaGraph graph = BriaGraph.INSTANCE;
        Intent resolved = new ActivityResolver(graph.getSettings(), graph.getProvisioning(), graph.getWizardManager(),
            graph.getPhoneCtrl()).convertIntent(getIntent(), savedInstanceState, this);
        // A redirect returns before setContentView, so the screen manager is never told that this
        // instance was created.
        if (!getClass().getName().equals(resolved.getComponent().getClassName())) {
            startActivity(resolved);
            finish();
            return;
        }
        setContentView(getLayoutResourceId());
        ViewGroup content = findViewById(android.R.id.content);
        // The first child of the content frame is the layout's own top view; it is passed to the
        // ScreenManager as its root.
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        // Runs on every layout pass of the content, which is how a keyboard appearing or leaving
        // is noticed.
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> checkSoftKeyboard(content));
        // The launching intent's extras go along with the coordinator descriptor, and handleIntent
        // then sees the same intent.
        mScreenManager.onActivityCreated(savedInstanceState, root, determineCoordinatorDescriptor(), getIntent().getExtras());
        mScreenManager.handleIntent(getIntent());
    }

    /**
     * The soft keyboard counts as open while it covers more than 15% of the window.
     */
    private void checkSoftKeyboard(View content) {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int windowHeight = content.getRootView().getHeight();
        int keyboardHeight = windowHeight - visible.bottom;
        // Example: window height 2000 px and visible bottom 1300 give a 700 px keyboard, above the
        // 300 px threshold, so open. A visible bottom of 1900 gives 100, so closed.
        boolean open = keyboardHeight > windowHeight * 0.15;
        if (open != mSoftKeyboardOpen) {
            mSoftKeyboardOpen = open;
            if (open) {
                mScreenManager.onSoftKeyboardOpen(keyboardHeight);
            } else {
                mScreenManager.onSoftKeyboardClosed();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored first, so later getIntent calls see this intent rather than the one that launched
        // the activity.
        setIntent(intent);
        mScreenManager.handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mScreenManager.onActivityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScreenManager.onActivityResumed();
    }

    @Override
    protected void onPause() {
        // The screen manager hears of pause and stop before the framework handles them.
        // isFinishing tells it whether the activity is going away for good.
        mScreenManager.onActivityPaused(isFinishing());
        super.onPause();
    }

    @Override
    protected void onStop() {
        mScreenManager.onActivityStopped(isFinishing());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mScreenManager.onActivityDestroyed(isFinishing());
        // Cleared only when this instance is the one recorded, so destroying an unfocused activity
        // leaves another's focus in place.
        if (sFocusedActivity.get() == this) {
            sFocusedActivity = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mScreenManager.onActivitySaveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mScreenManager.onActivityRestoringState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus always takes the slot, but losing it clears the slot only when this
        // instance holds it. Another activity may already have taken it.
        if (hasFocus) {
            sFocusedActivity = new WeakReference<>(this);
        } else if (sFocusedActivity.get() == this) {
            sFocusedActivity = new WeakReference<>(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mScreenManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach the presenter manager before the screens.
        BriaGraph.INSTANCE.getPresenterManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
        mScreenManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the framework only when no screen consumed it.
        if (!mScreenManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The framework's handler runs only when the screen manager returns false.
        return mScreenManager.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        mScreenManager.onUserLeaveHint();
    }
}
