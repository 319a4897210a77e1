package com.lanvino.common.uiframework.helpers;

import android.app.Application;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Once the program has started it publishes its launcher shortcuts; the new message shortcut,
 * launched as the launcher does, opens the chat list; each recent caller gets a call shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaShortcutManagerTest {

    private static ShortcutInfo composeShortcut(ShortcutManager shortcuts) {
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            if ("composeIM".equals(shortcut.getId())) {
                return shortcut;
            }
        }
        return null;
    }

    @Test
    public void theNewMessageShortcutOpensTheChatList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        StartProgram.runUntil(() -> composeShortcut(shortcuts) != null);

        AbstractActivity main = Robolectric.buildActivity(MainActivity.class, composeShortcut(shortcuts).getIntent()).setup().get();
        StartProgram.runUntil(() -> StartProgram.shownScreens(main).contains(EMainScreenList.CONVERSATION_LIST));

        // Each recent caller gets a call shortcut of their own, beside the new message one.
        StartProgram.runUntil(() -> BriaGraph.INSTANCE.getAccounts().getAccount(0).getState() == ERegistrationState.Registered);
        for (String caller : new String[] {"carol", "dave"}) {
            int call = FarEnd.callIn("alice@example.org", "sip:" + caller + "@example.org", caller);
            StartProgram.runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null);
            FarEnd.hangUp(call);
            StartProgram.runUntil(() -> BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() == null);
        }
        StartProgram.runUntil(() -> shortcuts.getDynamicShortcuts().size() == 3);
    }
}
