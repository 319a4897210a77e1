package com.lanvino.voip.ui.call.vccs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.MainActivity;

import org.robolectric.Robolectric;

/** Conference runs: the user alice@example.org and the conference server on this machine. */
public final class Conferences {
    private Conferences() {}

    /** A licensed start with alice's SIP account registered and the conference server set. */
    public static AbstractActivity start(Application app) throws Exception {
        // the conference server, as provisioning's vccsUrl sets it
        BriaGraph.INSTANCE.getSettings().set(ESetting.VccsUrl, "wss://localhost/vccs");
        AbstractActivity main = StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        StartProgram.runUntil(() -> BriaGraph.INSTANCE.getAccounts().getPrimaryAccount().getState() == ERegistrationState.Registered);
        return main;
    }

    /** Opens the conference's join link as another app hands it on (with the collaboration scheme). */
    public static Activity openLink(Application app, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("https:", app.getString(R.string.collaboration_scheme) + ":")));
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    /** Types the digits on the PIN pad, then checks them. */
    public static void typePin(Dialog pinEntry, String digits) {
        int[] keys = {R.id.pin_button_0, R.id.pin_button_1, R.id.pin_button_2, R.id.pin_button_3, R.id.pin_button_4,
                R.id.pin_button_5, R.id.pin_button_6, R.id.pin_button_7, R.id.pin_button_8, R.id.pin_button_9};
        for (char c : digits.toCharArray()) {
            pinEntry.findViewById(keys[c - '0']).performClick();
        }
        pinEntry.findViewById(R.id.pin_button_check).performClick();
    }
}
