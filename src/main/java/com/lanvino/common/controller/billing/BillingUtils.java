package com.lanvino.common.controller.billing;

import android.content.pm.PackageManager;

import com.lanvino.common.modules.BriaGraph;

/**
 * Billing helpers.
 */
public final class BillingUtils {

    /** The Google Play Store app, through which Play billing is done. */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private BillingUtils() {
    }

    /**
     * Whether in-app billing can be used on this device: Google Play billing needs the Play Store
     * app. This says nothing about a purchase; purchases are checked by the billing controller.
     */
    public static boolean isBillingAvailable() {
        try {
            BriaGraph.application.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
