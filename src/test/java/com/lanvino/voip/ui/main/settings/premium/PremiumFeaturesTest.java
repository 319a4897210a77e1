package com.lanvino.voip.ui.main.settings.premium;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the Play store on the device, the main screen shows the store's billing notice (its billing
 * answers unpaid); the premium features page lists each item of the store with its state: no store
 * here has sold any of them, so each one shows as not purchased.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumFeaturesTest {

    @Test
    public void eachPremiumFeatureShowsThatItIsNotPurchased() throws Exception {
        // the Play store is on the device: the main screen opens with its billing notice, closed by its button
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        String notice = activity.getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartProgram.shownWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), notice) != null);
        // its title, message and choice read whole
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(StartProgram.readable(SettingsSteps.findText(dialog, activity.getString(R.string.tBillingErrorTitle))));
        for (int id : new int[] {R.id.billing_notification_default_message, R.id.billing_notification_suppress_checkbox}) {
            assertTrue(StartProgram.readable(dialog.findViewById(id)));
        }
        StartProgram.tapInDialog(activity.getString(R.string.tDismiss));
        StartProgram.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tPremiumFeatures));
        RecyclerView list = activity.findViewById(R.id.premium_features_list);
        StartProgram.runUntil(() -> list.getChildCount() == EBillingItem.values().length);
        // the page's title (under subscription licensing) and up arrow show
        assertTrue(SettingsSteps.titled(activity, EMainScreenList.PREMIUM_FEATURES, R.string.tSubscription, true));
        for (EBillingItem item : EBillingItem.values()) {
            View row = SettingsSteps.findText(list, item.name());
            View state = ((View) row.getParent()).findViewById(android.R.id.text2);
            assertEquals(activity.getString(R.string.tPremiumFeatureNotPurchased), ((TextView) state).getText().toString());
        }
        // a tap: the store cannot sell it here, and says so
        ((View) SettingsSteps.findText(list, EBillingItem.values()[0].name()).getParent()).performClick();
        StartProgram.runUntil(() -> notice.equals(ShadowToast.getTextOfLatestToast()));
    }
}
