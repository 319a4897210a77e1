/*
 * Declares the navigation calls of a coordinator's flow, each taking an optional bundle, and a
 * proxy that holds one bundle and forwards every call to a wrapped flow along with it.
 */
package com.lanvino.common.uiframework.screens;

import android.os.Bundle;

/**
 * Navigation between the screens of a coordinator.
 */
public interface INavigationFlow {
    void goTo(IScreenEnum screen, Bundle params);

    void goToReplaceTop(IScreenEnum screen, Bundle params);

    boolean goBack(Bundle params);

    boolean goUp(Bundle params);

    /**
     * Carries an optional bundle to the navigation calls, so callers can write
     * {@code flow(bundle).goTo(screen)}.
     */
    final class NavigationProxy {
        private final INavigationFlow mFlow;
        /**
         * Null until withBundle sets it; each later call on this proxy reuses it.
         */
        private Bundle mBundle;

        public NavigationProxy(INavigationFlow flow) {
            mFlow = flow;
        }

        /**
         * Returning this lets the bundle and the navigation call chain on one line.
         */
        public NavigationProxy withBundle(Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        public void goTo(IScreenEnum screen) {
            mFlow.goTo(screen, mBundle);
        }

        public void goToReplaceTop(IScreenEnum screen) {
            mFlow.goToReplaceTop(screen, mBundle);
        }

        /**
         * Passes the wrapped flow's result through unchanged.
         */
        public boolean goBack() {
            return mFlow.goBack(mBundle);
        }

        public boolean goUp() {
            return mFlow.goUp(mBundle);
        }
    }
}
