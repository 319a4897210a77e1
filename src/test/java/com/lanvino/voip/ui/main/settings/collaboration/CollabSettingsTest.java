/*
 * Drives the collaboration settings page of a started program against the conference bridge that
 * FarEnd stands for, checking that the page reads the conference's moderation and writes the
 * moderation and the participant PIN back. The test goes from the settings tab to the conference
 * settings row, waits for the moderation text to read unmoderated, picks a moderation choice, and
 * waits for the bridge and then the text to change. It then ticks the PIN requirement, opens the
 * PIN pad, types a PIN, and waits for the bridge and the page to show it. Every check of an update
 * is a StartProgram.runUntil wait, since these updates come after the clicks return.
 */
package com.lanvino.voip.ui.main.settings.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.vccs.Conferences;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The collaboration settings page, from the program's start: it shows the own conference's
 * configuration that the bridge holds, and saves the moderation and the participant PIN there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollabSettingsTest {

    @Test
    public void thePageReadsAndSavesTheConferenceConfiguration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Conferences.start(app);
        // FarEnd.conference(link) reads the bridge's state of the conference behind this join
        // link.
        String link = "https://localhost/join/alice";

        View root = main.getWindow().getDecorView();
        SettingsSteps.openSettingsTab((AbstractActivity) main);
        StartProgram.runUntil(() -> StartProgram.shownWithText(root, app.getString(R.string.tCollabConferenceSettings)) != null);
        // The row is looked up again for the click, because the wait above keeps only whether it
        // was found.
        StartProgram.shownWithText(root, app.getString(R.string.tCollabConferenceSettings)).performClick();
        TextView moderation = main.findViewById(R.id.collab_settings_conference_moderation_text);
        StartProgram.runUntil(() -> moderation != null && moderation.isShown()
                && app.getString(R.string.tCollab_ConferenceModerationUnmoderated).equals(moderation.getText().toString()));

        main.findViewById(R.id.collab_settings_conference_moderation).performClick();
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the dialog's second entry; the waits below expect it to make the
        // conference moderated and the label read overrun.
        choice.getListView().performItemClick(choice.getListView().getChildAt(1), 1, 1);
        StartProgram.runUntil(() -> FarEnd.conference(link).getModerated());
        StartProgram.runUntil(() -> app.getString(R.string.tCollab_ConferenceModerationOverrun).equals(moderation.getText().toString()));

        main.findViewById(R.id.collab_settings_require_pin_label).performClick();
        main.findViewById(R.id.collab_settings_pin_entry_container).performClick();
        // Waiting for pin_edit tells the PIN dialog apart from the moderation dialog, which
        // ShadowDialog may still report as the latest.
        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pin_edit) != null);
        Dialog pinEntry = ShadowDialog.getLatestDialog();
        // the PIN pad's words and keys read whole
        for (String shown : new String[] {app.getString(R.string.tCollab_PinPasscodeRequired), app.getString(R.string.tDelete), "5"}) {
            assertTrue(StartProgram.readable(SettingsSteps.findText(pinEntry.getWindow().getDecorView(), shown)));
        }
        StartProgram.runUntil(() -> !pinEntry.findViewById(R.id.pin_button_check).isEnabled()); // no empty PIN is taken
        Conferences.typePin(pinEntry, "5678");
        StartProgram.runUntil(() -> "5678".equals(FarEnd.conference(link).getParticipantPin()));
        // the page shows the saved PIN at once, under its title
        TextView pin = main.findViewById(R.id.collab_settings_pin_entry_text);
        StartProgram.runUntil(() -> pin.isShown() && "5678".equals(pin.getText().toString()));
        // After the PIN is typed, the require-PIN box is still ticked and the page keeps its
        // conference settings title.
        assertTrue(((Checkable) main.findViewById(R.id.collab_settings_require_pin_checkbox)).isChecked());
        assertEquals(app.getString(R.string.tCollabConferenceSettings),
                ((AbstractActivity) main).getNewScreenManager().getScreen(EMainScreenList.COLLAB_SETTINGS).getToolbar().getTitle().toString());
    }
}
