package com.lanvino.voip.ui.main.settings.bw;

import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.ui.main.contacts.tabscreen.BroadworksTabTest.licensedBroadWorksStart;

import android.widget.EditText;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import localhost.XsiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A BroadWorks service changed on its settings page reaches the XSI server, and so do the locations added and removed there. */
@RunWith(RobolectricTestRunner.class)
public class BwSettingsTest {

    /** Opens the BroadWorks settings page with the key from the settings tab. */
    private static void openPage(AbstractActivity activity, String key) {
        // the contacts' BroadWorks tab carries the same word: the row is looked for on the settings list
        SettingsSteps.openSettingsTab(activity);
        SettingsSteps.click(activity.getNewScreenManager().getScreen(EMainScreenList.SETTINGS).getLayout(),
                activity.getString(R.string.tBroadWorks));
        SettingsSteps.clickPreference(activity, key);
    }

    @Test
    public void doNotDisturbSwitchedOnReachesTheServer() throws Exception {
        XsiServer[] xsi = new XsiServer[1];
        AbstractActivity activity = licensedBroadWorksStart(xsi);
        openPage(activity, "BroadworksDoNotDisturb");
        // the page shows the service once the server has given it
        runUntil(() -> BriaGraph.INSTANCE.getBroadWorksModule().getDoNotDisturb() != null);
        SettingsSteps.clickPreference(activity, "DoNotDisturb.active");
        runUntil(() -> xsi[0].service("DoNotDisturb").contains("<active>true</active>"));
    }

    @Test
    public void anAnywhereLocationAddedAndRemovedReachesTheServer() throws Exception {
        XsiServer[] xsi = new XsiServer[1];
        AbstractActivity activity = licensedBroadWorksStart(xsi);
        openPage(activity, "BroadworksAnywhere");
        runUntil(() -> BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAnywhere() != null);
        SettingsSteps.clickPreference(activity, "BroadWorksAnywhere.addLocation");
        ((EditText) SettingsSteps.dialog().findViewById(android.R.id.edit)).setText("5550300");
        SettingsSteps.dialog().findViewById(android.R.id.button1).performClick();
        runUntil(() -> xsi[0].locations.containsKey("5550300"));

        // the location the module reloads from the server is offered for removal
        runUntil(() -> !BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAnywhere().getLocations().getLocations().isEmpty());
        SettingsSteps.clickPreference(activity, "BroadWorksAnywhere.removeLocation");
        SettingsSteps.clickItem(SettingsSteps.dialog(), "5550300");
        runUntil(() -> xsi[0].locations.isEmpty());
    }
}
