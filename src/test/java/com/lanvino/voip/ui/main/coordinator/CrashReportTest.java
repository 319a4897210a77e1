package com.lanvino.voip.ui.main.coordinator;

import android.app.Application;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.store.GoodReviewDriver;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What the main screen's start offers: after a week of use the app rater asks (its choices in
 * words; the user is reminded later), and a kept crash has the next start offer to send the log
 * (whose fatal message is the crash).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReportTest {

    @Test
    public void theRaterAsksAfterAWeekOfUseAndACrashIsOfferedOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a week of use: nine starts of the main screen over eight days, the tenth is this one
        GoodReviewDriver reviews = BriaGraph.INSTANCE.getGoodReviewDriver();
        for (int i = 0; i < 9; i++) reviews.onMainScreenStarted(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8 - i));
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        // each page's question and choices read whole, in words
        assertTrue(StartProgram.readable(SettingsSteps.dialog().findViewById(R.id.are_you_enjoying_bria)));
        assertTrue(StartProgram.readable((TextView) StartProgram.shownWithText(SettingsSteps.dialog(), app.getString(R.string.tYes))));
        StartProgram.tapInDialog(app.getString(R.string.tYes));
        StartProgram.runUntil(() -> StartProgram.readable(SettingsSteps.dialog().findViewById(R.id.rate_assist_us)));
        for (int choice : new int[] {R.string.tAppRatingRateFiveStars, R.string.tAppRatingNoThanks, R.string.tAppRatingRemindMeLater}) {
            StartProgram.runUntil(() -> StartProgram.shownWithText(SettingsSteps.dialog(), app.getString(choice)) instanceof TextView
                    && StartProgram.readable((TextView) StartProgram.shownWithText(SettingsSteps.dialog(), app.getString(choice))));
        }
        StartProgram.tapInDialog(app.getString(R.string.tAppRatingRemindMeLater));
        StartProgram.runUntil(() -> reviews.getLastUserAction() == GoodReviewDriver.UserAction.WantsToBeReminded);

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("the crash");
        }, "crashing");
        crashing.start();
        crashing.join();
        File fatal = new File(app.getFilesDir(), "fatal_message.txt");
        assertTrue(new String(Files.readAllBytes(fatal.toPath())).contains("the crash"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(SettingsSteps.findText(SettingsSteps.dialog(), app.getString(R.string.tSendingLogTitle)));
    }
}
