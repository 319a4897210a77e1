package com.lanvino.voip.ui.main.dialer.quickstart;

import android.app.Application;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.StarCodes;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import localhost.CallServers;

import static com.lanvino.common.controller.accounts.core.TestAccounts.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The dialer's quick start menu: the call-back service rings the user back connected to the
 * number typed (a refused request is shown), a star code picked from its list is dialed and the
 * link of the user's conference is copied; the Dialer tab counts the new voicemail messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickStartTest {

    @Test
    public void theQuickStartMenuCallsBackAndDialsStarCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallServers servers = CallServers.start();
        servers.addUser("alice@example.org", "secret");
        Settings settings = BriaGraph.INSTANCE.getSettings();
        settings.set(ESetting.CallBackUrl, servers.callBackUrl());
        settings.set(ESetting.CallBackUserId, "alice@example.org");
        settings.set(ESetting.CallBackPassword, "secret");
        settings.set(ESetting.CallBackLocalNumber, "5550100");
        settings.set(ESetting.StarCodes, Arrays.asList(starCode("Forwarding on", "*72"), starCode("Forwarding off", "*73")));
        // the conference server, as provisioning's vccsUrl sets it
        settings.set(ESetting.VccsUrl, "wss://localhost/vccs");
        AbstractActivity main = StartProgram.licensedStart(app,
                data(EAccountType.Sip, "alice", "example.org", EAccountSetting.VMNumber, "8000", EAccountSetting.NewVMCount, 2));
        StartProgram.runUntil(() -> main.findViewById(R.id.dialer_dial_button).isEnabled());
        // the Dialer tab shows the count of new voicemail messages
        TabsLayout tabs = main.findViewById(R.id.main_navigation_tabs);
        assertTrue(StartProgram.shownWithText(tabs.getChildAt(tabs.indexOf(EScreenSet.DIALER)), "2") != null);
        Button quickStart = main.findViewById(R.id.dialer_voicemail_button);
        assertEquals(app.getString(R.string.tQuickStartMenu), quickStart.getText().toString());

        ((EditText) main.findViewById(R.id.dialer_number)).setText("5551234");
        quickStart.performClick();
        // the menu's title reads on its bar, above the list
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_screen_title) != null);
        assertTrue(StartProgram.readable(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_screen_title)));
        StartProgram.tapInDialog(app.getString(R.string.tQuickStartCallBack));
        StartProgram.runUntil(() -> !FarEnd.activeCalls().isEmpty());
        assertEquals(Collections.singletonList("call back alice@example.org at 5550100 -> 5551234"), servers.requests());
        FarEnd.hangUp(FarEnd.activeCalls().get(0));

        settings.set(ESetting.CallBackPassword, "wrong");
        quickStart.performClick();
        StartProgram.tapInDialog(app.getString(R.string.tQuickStartCallBack));
        StartProgram.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("(403)"));

        quickStart.performClick();
        StartProgram.tapInDialog(app.getString(R.string.tQuickStartStarCodes));
        // the second code shows under the first, as wide as it
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.star_codes_linear_layout) != null);
        View second = StartProgram.shownWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Forwarding off");
        assertTrue(second.getWidth() > 0 && second.getHeight() > 0);
        // a thin line parts the two, not a band as tall as a row
        View first = StartProgram.shownWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Forwarding on");
        assertTrue(second.getTop() - first.getBottom() < second.getHeight() / 4);
        second.performClick();
        StartProgram.runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:*73@example.org"));
        servers.stop();
        assertTrue(FarEnd.activeCalls().size() == 1);
        FarEnd.hangUp(FarEnd.activeCalls().get(0));

        // the link of the user's conference goes on the clipboard
        quickStart.performClick();
        StartProgram.tapInDialog(app.getString(R.string.tQuickStartCopyConferenceLink));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        StartProgram.runUntil(() -> clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://localhost/join/"));
    }

    private static StarCodes starCode(String description, String code) {
        StarCodes starCode = new StarCodes();
        starCode.setDescription(description);
        starCode.setCode(code);
        starCode.setVisible(true);
        return starCode;
    }
}
