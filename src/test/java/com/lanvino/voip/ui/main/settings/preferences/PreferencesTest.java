package com.lanvino.voip.ui.main.settings.preferences;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The preferences page shows the user's preferences and a change takes effect: turning off
 * instant messaging and SMS there removes the chat tab (and the page stays); its colours entry
 * opens the colour picker.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void turningChatOffInThePreferencesRemovesTheChatTab() throws Exception {
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        TabsLayout tabs = activity.findViewById(R.id.main_navigation_tabs);
        assertTrue(tabs.hasTab(EScreenSet.CHAT));
        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tSettingsPreferences));
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.PREFERENCES));

        SettingsSteps.clickPreference(activity, "GlobalIMPres");
        SettingsSteps.clickPreference(activity, "GlobalSMS");
        assertFalse(BriaGraph.INSTANCE.getSettings().getBool(ESetting.ImPresence));
        StartProgram.runUntil(() -> !tabs.hasTab(EScreenSet.CHAT));
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.PREFERENCES));

        SettingsSteps.clickPreference(activity, "CustomColor");
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.COLOR_PICKER));
    }
}
