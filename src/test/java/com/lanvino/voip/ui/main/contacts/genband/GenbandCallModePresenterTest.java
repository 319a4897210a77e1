/*
 * Checks which call modes the presenter lists for a call, given the account flags in slot 0. A
 * helper builds a fresh presenter and passes the callee under FRIEND_NAME in its configuration
 * bundle. It then builds the mode list and returns the modes in the order listed. With all three
 * flags on, a numeric callee gets VOIP, CS and CTC while a name gets VOIP and CTC. Turning the
 * app-wide AllowVoipCalls setting off then drops VOIP and leaves CTC.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.ui.wizard.WizardActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static com.lanvino.common.controller.accounts.core.TestAccounts.writeSlot;
import static org.junit.Assert.assertEquals;

/** The calling modes offered for a call: those the account enables; circuit switched only for a number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WizardActivityTest.TestApplication.class)
public class GenbandCallModePresenterTest {

    /**
     * A new presenter for each call keeps each returned list tied to the current settings and the
     * given callee alone.
     */
    private static List<GenbandCallModePresenter.CallModeType> modesFor(String friend) {
        GenbandCallModePresenter presenter = new GenbandCallModePresenter();
        Bundle call = new Bundle();
        call.putString("FRIEND_NAME", friend);
        presenter.setConfiguration(call);
        presenter.initCallModeList();
        List<GenbandCallModePresenter.CallModeType> modes = new ArrayList<>();
        for (GenbandCallModePresenter.Item item : presenter.getItems()) {
            modes.add(item.getCallModeType());
        }
        return modes;
    }

    @Test
    public void theAccountsModesAreOfferedAndCircuitSwitchedOnlyForANumber() {
        Settings settings = BriaGraph.INSTANCE.getSettings();
        // Slot 0 gets a SIP account with GenbandAccEnableCMVoIP, GenbandAccEnableCMCS and
        // GenbandAccEnableClickToCall all true, so only the callee decides which modes are
        // dropped.
        writeSlot(settings, 0, data(EAccountType.Sip, "alice", "example.org", EAccountSetting.GenbandAccEnableCMVoIP, true,
                EAccountSetting.GenbandAccEnableCMCS, true, EAccountSetting.GenbandAccEnableClickToCall, true));
        assertEquals(List.of(GenbandCallModePresenter.CallModeType.VOIP, GenbandCallModePresenter.CallModeType.CS,
                GenbandCallModePresenter.CallModeType.CTC), modesFor("5551234"));
        assertEquals(List.of(GenbandCallModePresenter.CallModeType.VOIP, GenbandCallModePresenter.CallModeType.CTC),
                modesFor("bob"));
        // AllowVoipCalls is an app setting rather than an account setting, yet turning it off
        // removes VOIP even though the account still enables it.
        settings.set(ESetting.AllowVoipCalls, false);
        assertEquals(List.of(GenbandCallModePresenter.CallModeType.CTC), modesFor("bob"));
    }
}
