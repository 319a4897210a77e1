package com.lanvino.voip.ui.call.vccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.counterpath.sdk.FarEnd;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A conference link opened from another app joins the conference, from the program's start: the
 * conference asks for its PIN, a wrong PIN is refused, the right one joins and the conference call
 * goes to the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PinEntryTest {

    @Test
    public void aLinkJoinsTheConferenceOnceItsPinIsGiven() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = FarEnd.startConference("bob@example.org", "Bob", "4321");
        Conferences.start(app);
        Conferences.openLink(app, link);

        StartProgram.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pin_edit) != null);
        Dialog pinEntry = ShadowDialog.getLatestDialog();
        EditText pin = pinEntry.findViewById(R.id.pin_edit);
        Conferences.typePin(pinEntry, "1111");
        StartProgram.runUntil(() -> app.getString(R.string.tCollab_WrongPinEntered_Msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", pin.getText().toString());

        Conferences.typePin(pinEntry, "4321");
        StartProgram.runUntil(() -> FarEnd.received().contains("Call from alice@example.org to sip:bob@localhost"));
        StartProgram.runUntil(() -> FarEnd.conferenceParticipants(link).stream()
                .anyMatch(p -> p.getSipUsername().equals("alice@example.org")));
        assertFalse(pinEntry.isShowing());
    }
}
