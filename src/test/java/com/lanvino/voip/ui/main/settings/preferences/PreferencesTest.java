/*
 * Checks two effects of the preferences page for a started SIP account. Turning off the instant
 * messaging and SMS preferences must clear ImPresence at once, take the chat tab out of the main
 * tabs, and leave the preferences page shown. The custom colour entry opens the colour picker
 * screen. There a touch on the picker for ColorAboutText sets a colour that the view then reports,
 * and saving stores it as a hex string. The test therefore compares with the view's own colour
 * rather than with a fixed value.
 */
package com.lanvino.voip.ui.main.settings.preferences;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The preferences page shows the user's preferences and a change takes effect: turning off
 * instant messaging and SMS there removes the chat tab (and the page stays); its colours entry
 * opens the colour picker, whose list shows the colours and saves a colour picked from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void turningChatOffInThePreferencesRemovesTheChatTab() throws Exception {
        AbstractActivity activity = StartProgram.licensedStart(RuntimeEnvironment.getApplication(),
                TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        TabsLayout tabs = activity.findViewById(R.id.main_navigation_tabs);
        // The chat tab must be there first, or its absence later would prove nothing.
        assertTrue(tabs.hasTab(EScreenSet.CHAT));
        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tSettingsPreferences));
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.PREFERENCES));

        SettingsSteps.clickPreference(activity, "GlobalIMPres");
        SettingsSteps.clickPreference(activity, "GlobalSMS");
        // Read right after the click, so the setting is expected to change synchronously; the tab
        // goes away only later.
        assertFalse(BriaGraph.INSTANCE.getSettings().getBool(ESetting.ImPresence));
        StartProgram.runUntil(() -> !tabs.hasTab(EScreenSet.CHAT));
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.PREFERENCES));

        SettingsSteps.clickPreference(activity, "CustomColor");
        StartProgram.runUntil(() -> StartProgram.shownScreens(activity).contains(EMainScreenList.COLOR_PICKER));

        // the colours list shows its rows; a colour picked from it is saved
        RecyclerView colours = activity.findViewById(R.id.color_picker_screen_list);
        // A child with a height means the list is laid out, so a row's text can be found and
        // clicked.
        StartProgram.runUntil(() -> colours.getChildCount() > 0 && colours.getChildAt(0).getHeight() > 0);
        SettingsSteps.click(colours, ESetting.ColorAboutText.name());
        View dialog = SettingsSteps.dialog();
        View picker = dialog.findViewById(R.id.single_color_picker_screen_color_picker_view);
        long now = SystemClock.uptimeMillis();
        // Down and up at one point, a third of the way across and 80% of the way down; on a 300 by
        // 200 view that is x 100, y 160.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() / 3f, picker.getHeight() * 0.8f, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, picker.getWidth() / 3f, picker.getHeight() * 0.8f, 0));
        int picked = ((ColorPickerView) picker).getColor();
        StartProgram.tapMenuItem(dialog.findViewById(R.id.toolbar), R.id.mi_single_color_picker_save);
        // %08X gives eight upper-case hex digits including alpha, so an int of 0xFF336699
        // (negative, -13408615) is saved as #FF336699.
        assertEquals(String.format("#%08X", picked), BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorAboutText));
    }
}
