package com.lanvino.voip.ui.main.settings.bw;

import static com.lanvino.voip.StartProgram.readable;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.contacts.tabscreen.BroadworksTabTest.licensedBroadWorksStart;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import localhost.XsiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.Function;

/** A BroadWorks service changed on its settings page reaches the XSI server, and so do the locations added and removed there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BwSettingsTest {

    /**
     * Starts with a BroadWorks account, opens the BroadWorks settings page with the key from the
     * settings tab, and waits until the page shows the service, once the server has given it.
     */
    private static AbstractActivity openPage(XsiServer[] xsi, String key, Function<BroadworksModule, Object> service) throws Exception {
        AbstractActivity activity = licensedBroadWorksStart(xsi);
        // the contacts' BroadWorks tab carries the same word: the row is looked for on the settings list
        SettingsSteps.openSettingsTab(activity);
        SettingsSteps.click(activity.getNewScreenManager().getScreen(EMainScreenList.SETTINGS).getLayout(),
                activity.getString(R.string.tBroadWorks));
        SettingsSteps.clickPreference(activity, key);
        runUntil(() -> service.apply(BriaGraph.INSTANCE.getBroadWorksModule()) != null);
        return activity;
    }

    /** Clicks the preference with the key, types the text into its dialog and presses OK. */
    private static void enter(AbstractActivity activity, String key, String text) {
        SettingsSteps.clickPreference(activity, key);
        ((EditText) SettingsSteps.dialog().findViewById(android.R.id.edit)).setText(text);
        SettingsSteps.dialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void doNotDisturbSwitchedOnReachesTheServer() throws Exception {
        XsiServer[] xsi = new XsiServer[1];
        AbstractActivity activity = openPage(xsi, "BroadworksDoNotDisturb", BroadworksModule::getDoNotDisturb);
        SettingsSteps.clickPreference(activity, "DoNotDisturb.active");
        runUntil(() -> xsi[0].service("DoNotDisturb").contains("<active>true</active>"));
    }

    @Test
    public void aForwardToNumberShowsOnItsRowOnceEnteredAndReachesTheServer() throws Exception {
        XsiServer[] xsi = new XsiServer[1];
        AbstractActivity activity = openPage(xsi, "BroadworksCallForwardAlways", BroadworksModule::getCallForwardingAlways);
        enter(activity, "CallForwardingAlways.forwardToPhoneNumber", "5550999");
        // once the server holds the number, forwarding is switched on
        runUntil(() -> "5550999".equals(BriaGraph.INSTANCE.getBroadWorksModule().getCallForwardingAlways().getForwardToPhoneNumber()));
        SettingsSteps.clickPreference(activity, "CallForwardingAlways.active");
        // the row shows the number at once, without the page being opened again
        TextView number = SettingsSteps.findText(activity.getWindow().getDecorView(), "5550999");
        assertTrue(number != null && readable(number));
        runUntil(() -> xsi[0].service("CallForwardingAlways").contains("<active>true</active>")
                && xsi[0].service("CallForwardingAlways").contains("5550999"));
    }

    @Test
    public void anAnywhereLocationAddedAndRemovedReachesTheServer() throws Exception {
        XsiServer[] xsi = new XsiServer[1];
        AbstractActivity activity = openPage(xsi, "BroadworksAnywhere", BroadworksModule::getBroadWorksAnywhere);
        enter(activity, "BroadWorksAnywhere.addLocation", "5550300");
        runUntil(() -> xsi[0].locations.containsKey("5550300"));

        // the location the module reloads from the server is offered for removal
        runUntil(() -> !BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAnywhere().getLocations().getLocations().isEmpty());
        SettingsSteps.clickPreference(activity, "BroadWorksAnywhere.removeLocation");
        SettingsSteps.clickItem(SettingsSteps.dialog(), "5550300");
        runUntil(() -> xsi[0].locations.isEmpty());
    }
}
