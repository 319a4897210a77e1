/*
 * Checks that an SMS API account whose remote sync server setting is empty marks a sent text as
 * not sent. It reuses SmsApiTest.newSms with an empty server string, and SmsApiTest.notSentShown
 * to look for the error text on the conversation's rows.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.SmsApiTest.newSms;
import static com.lanvino.voip.ui.main.im.SmsApiTest.notSentShown;
import static com.lanvino.voip.StartProgram.licensedStart;
import static com.lanvino.voip.StartProgram.runUntil;
import static com.lanvino.voip.StartProgram.shownScreens;
import static com.lanvino.voip.ui.main.im.ChatTest.openChatTab;
import static com.lanvino.voip.ui.main.im.ChatTest.send;
import static com.lanvino.voip.ui.main.im.ChatTest.text;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.counterpath.sdk.FarEnd;
import com.google.android.material.tabs.TabLayout;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Without a remote sync server an SMS API account's text shows as not sent (a class of its own: the program's graph outlives a test within a class). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsApiWithoutSyncServerTest {

    @Test
    public void withoutASyncServerTheSmsIsNotSent() throws Exception {
        // An empty server string is what sets this case apart from SmsApiTest, which passes a wss
        // address.
        AbstractActivity main = newSms("", "5550000");
        send(main, "hello by text");
        RecyclerView messages = main.findViewById(R.id.conversation_screen_recycler_view);
        // Frames are drawn on each try, so the error view's visibility is updated in the laid-out
        // rows. The wait ends as soon as any row shows the error.
        runUntil(() -> {
            StartProgram.frames(main);
            return notSentShown(messages);
        });
    }
}
