/*
 * Starts the program with one SIP account and follows two incoming calls. The first rings and
 * posts a call-category notification: its content intent opens CallActivity, its second action
 * answers the call, and the call ends when the far end hangs up. The second call is rejected
 * through the Telecom connection that Robolectric records. After each step the test polls the
 * audio mode and the far end's received messages. The call reminder test also uses
 * incomingCallNotification.
 */
package com.lanvino.common.notification;

import static com.lanvino.voip.StartProgram.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import com.counterpath.sdk.FarEnd;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.ui.call.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * An incoming call from the start: it rings, shows its notification, which opens the call screen;
 * answered from the notification it connects, declined through Telecom it ends, and the far end
 * sees both.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationIncomingCallTest {

    /** The incoming call's notification, or null while none shows. */
    public static Notification incomingCallNotification(NotificationManager manager) {
        // Returns the first posted notification in the call category, or null while none is
        // posted.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (Notification.CATEGORY_CALL.equals(n.category)) return n;
        }
        return null;
    }

    @Test
    public void anIncomingCallRingsShowsAndIsAnsweredOrDeclined() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));
        runUntil(() -> BriaGraph.INSTANCE.getAccounts().getAccount(0).getState() == ERegistrationState.Registered);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        AudioManager audio = app.getSystemService(AudioManager.class);

        // callIn returns the call's id, which is used to match the far end's reports.
        int call = FarEnd.callIn("alice@example.org", "sip:bob@example.org", "Bob");
        runUntil(() -> incomingCallNotification(manager) != null);
        Notification ringing = incomingCallNotification(manager);
        // The content text is the user part of the caller's SIP address followed by the display
        // name: user bob and name Bob give "bob Bob".
        assertEquals("bob Bob", shadowOf(ringing).getContentText().toString());
        // While the call rings, the audio manager is in ringtone mode.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

        // the notification opens the incoming call's screen
        ringing.contentIntent.send();
        // The content intent started CallActivity, as Robolectric recorded it.
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Answer, as the notification's action sends it to the service
        assertEquals("Answer", ringing.actions[1].title.toString());
        // Sending the action's intent only queues a service command; deliverServiceCommand hands
        // that command to the service so the answer is carried out.
        ringing.actions[1].actionIntent.send();
        StartProgram.deliverServiceCommand(app);
        runUntil(() -> FarEnd.received().contains("Call " + call + " answered by alice@example.org"));
        // Once answered, audio moves to in-communication mode and the call notification is
        // removed.
        runUntil(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION && incomingCallNotification(manager) == null);
        FarEnd.hangUp(call);
        // After the far end hangs up, audio returns to normal mode.
        runUntil(() -> audio.getMode() == AudioManager.MODE_NORMAL);

        // a second call is declined through Telecom, which the app told of it
        int second = FarEnd.callIn("alice@example.org", "sip:carol@example.org", "Carol");
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // Telecom recorded the first call as well, so the second brings the count to two.
        runUntil(() -> telecom.getAllIncomingCalls().size() == 2);
        // allowIncomingCall returns the connection the app supplied for the latest call, which
        // starts out ringing.
        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // onReject rejects the call through the connection, the way Telecom would.
        connection.onReject();
        runUntil(() -> FarEnd.received().contains("Call " + second + " declined by alice@example.org"));
        // The call ends on both sides: the connection is disconnected and the far end has no
        // active call left.
        runUntil(() -> connection.getState() == Connection.STATE_DISCONNECTED && FarEnd.activeCalls().isEmpty());
    }
}
