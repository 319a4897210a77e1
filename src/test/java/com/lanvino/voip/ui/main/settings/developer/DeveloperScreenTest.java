/*
 * Unlocks developer mode on the about page and checks that the developer menu opens both the
 * developer settings and the settings viewer. openFromDeveloperMenu waits for the developer
 * screen, taps a menu item on that screen's toolbar, and waits for the target screen, so each call
 * needs the developer screen to be on its way. The test clicks the logo three times and then
 * long-clicks it three times. It then backs out to the settings list to open the developer options
 * row, and visits the two screens with a back step between them.
 */
package com.lanvino.voip.ui.main.settings.developer;

import static com.lanvino.voip.StartProgram.tapMenuItem;
import android.graphics.Rect;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Developer mode, unlocked by the logo's click sequence on the about page, adds the developer
 * options to the settings; their menu opens the developer settings and the settings viewer, which
 * lists the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreenTest {

    private static void openFromDeveloperMenu(AbstractActivity activity, int menuItem, EMainScreenList screen) {
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.DEVELOPER_SCREEN));
        AbstractScreen<?> developer = activity.getNewScreenManager().getScreen(EMainScreenList.DEVELOPER_SCREEN);
        tapMenuItem(developer.getToolbar(), menuItem);
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(screen));
    }

    @Test
    public void developerModeOpensTheDeveloperSettingsAndTheSettingsViewer() throws Exception {
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tAbout));
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.ABOUT_SCREEN));
        View logo = activity.findViewById(R.id.about_screen_company_logo);
        for (int i = 0; i < 3; i++) {
            logo.performClick();
        }
        for (int i = 0; i < 3; i++) {
            logo.performLongClick();
        }
        // Back from the about page to the settings list, where the developer options row is then
        // clicked.
        activity.onBackPressed();
        SettingsSteps.click(activity.getWindow().getDecorView(), activity.getString(R.string.tDeveloperOptions));
        openFromDeveloperMenu(activity, R.id.developer_menu_settings, EMainScreenList.DEVELOPER_SETTINGS);
        // Back from the developer settings to the developer screen, which the next
        // openFromDeveloperMenu call waits for.
        activity.onBackPressed();
        openFromDeveloperMenu(activity, R.id.developer_menu_settings_viewer, EMainScreenList.SETTINGS_VIEWER);
        // the viewer lists the settings beside its A-Z index
        RecyclerView settings = activity.findViewById(R.id.settings_viewer_list);
        // Besides there being more than one child, the first child must be at least partly on
        // screen, which getGlobalVisibleRect reports as true.
        StartProgram.runUntil(() -> settings.getChildCount() > 1 && settings.getChildAt(0).getGlobalVisibleRect(new Rect()));
    }
}
