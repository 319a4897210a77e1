/*
 * Drives the Web API end to end in one test. It picks a free port, starts the app with a SIP
 * account, sends the handshake link with a callback scheme and checks that the link sent back
 * carries the server address on that port. A WebSocket client then gets 401 for a status request.
 * After the test presses the allow action on the access notification, the same request gets a 200
 * answer, and after the API preference is switched in the security settings it gets 401 again.
 * Answers pass from the client's callback thread to the test through a blocking queue.
 */
package com.lanvino.common.briaapi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.StartProgram;
import com.lanvino.voip.service.BriaVoipService;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EMainScreenList;
import com.lanvino.voip.ui.main.settings.SettingsSteps;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Web API: another application's handshake link starts the WebSocket server and gets its
 * address; the server refuses the application's requests until the user allows it in the
 * notification, then answers them; turning the API off in the security settings refuses it again.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    private static final String CLIENT = "Dialer Helper";
    /**
     * Request line, User-Agent naming the client, Transaction-ID, blank line, then an XML body.
     * The notification lookup and the security page check later find the client by this User-Agent
     * name.
     */
    private static final String STATUS_REQUEST = "GET /status\r\nUser-Agent: " + CLIENT + "\r\nTransaction-ID: 7\r\n\r\n"
            + "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<status><type>phone</type></status>";

    /**
     * Filled on the WebSocket client's thread and read by the test thread; polling with a timeout
     * lets the test wait without hanging.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * The next message in the queue is taken as the answer, so unread messages must be drained
     * first, as is done after connecting. If nothing arrives within 10 seconds, assertNotNull
     * fails the test.
     */
    private String ask(WebSocketClient client) throws InterruptedException {
        client.send(STATUS_REQUEST);
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        return answer;
    }

    @Test
    public void aLocalClientIsAnsweredOnlyOnceTheUserAllowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed again so the app
        // can listen on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set before the app starts so that its server listens on the chosen port.
        BriaGraph.INSTANCE.getSettings().set(ESetting.BriaApiListenPort, port);
        AbstractActivity activity = StartProgram.licensedStart(app, TestAccounts.data(EAccountType.Sip, "alice", "example.org"));

        // the client application, which opens the callback link of its handshake
        ComponentName clientApp = new ComponentName("com.example.helper", "com.example.helper.Answer");
        // A fake client activity that handles the helper scheme gives the callback link a target,
        // so the answer shows up as the next started activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clientApp);
        IntentFilter callback = new IntentFilter(Intent.ACTION_VIEW);
        callback.addDataScheme("helper");
        callback.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clientApp, callback);
        // The handshake link goes to MainActivity as a VIEW intent, with the callback link as a
        // query parameter.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(app.getString(R.string.ws_api_scheme) + "://handshake?callback=helper://answer"))).setup();
        Intent answer = shadowOf(app).getNextStartedActivity();
        // The callback's address parameter must end with the chosen port, for example ":5050" for
        // port 5050.
        assertTrue(answer.getData().getQueryParameter("address").endsWith(":" + port));

        // The client sends the same name in its User-Agent header as the requests do.
        WebSocketClient client = new WebSocketClient(new URI("ws://localhost:" + port), Collections.singletonMap("User-Agent", CLIENT)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                answers.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        // The first message after connecting is discarded so that ask sees the answer to its own
        // request; this poll's result is not checked.
        answers.poll(10, TimeUnit.SECONDS);
        // Before the user allows the client, the request is refused with 401.
        assertTrue(ask(client).startsWith("HTTP/1.1 401"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a notification whose title names the client, not just for any notification.
        StartProgram.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty()
                && findAccessNotification(notifications) != null);
        Notification asking = findAccessNotification(notifications);
        assertEquals(app.getString(R.string.tWebApiAccessAllow), asking.actions[0].title.toString());
        // The intent saved in the allow action's PendingIntent is handed straight to the service's
        // onStartCommand, with start id 2.
        BriaVoipService.get().onStartCommand(shadowOf(asking.actions[0].actionIntent).getSavedIntent(), 0, 2);
        // Allowing shows up as an entry in the WebSocket user list; waiting for it keeps the next
        // request from running before the setting is stored.
        StartProgram.runUntil(() -> !BriaGraph.INSTANCE.getSettings().getList(ESetting.WebSocketApiUserList, Object.class).isEmpty());

        String status = ask(client);
        // The answer must start with 200, echo Transaction-ID 7 and contain a phone element; the
        // full answer is the failure message.
        assertTrue(status, status.startsWith("HTTP/1.1 200") && status.contains("Transaction-ID: 7") && status.contains("<phone>"));

        SettingsSteps.openSettingsRow(activity, activity.getString(R.string.tSecuritySettings));
        SettingsSteps.settle();
        // The security page lists the allowed client by name.
        StartProgram.runUntil(() -> SettingsSteps.findText(activity.getWindow().getDecorView(), CLIENT) != null);
        // the page's toolbar shows its title and the up arrow
        Toolbar bar = activity.getNewScreenManager().getScreen(EMainScreenList.SECURITY).getToolbar();
        // The security page's toolbar must be shown, have an up icon and carry the page title.
        assertTrue(bar.isShown() && bar.getNavigationIcon() != null && activity.getString(R.string.tSecuritySettings).contentEquals(bar.getTitle()));
        // The API had been answering, so this click turns it off and the next request is refused
        // again.
        SettingsSteps.clickPreference(activity, "BriaApiEnabled");
        assertTrue(ask(client).startsWith("HTTP/1.1 401"));
        client.closeBlocking();
    }

    /**
     * Returns the first notification whose title contains the client name, or null when there is
     * none.
     */
    private static Notification findAccessNotification(NotificationManager notifications) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().contains(CLIENT)) {
                return n;
            }
        }
        return null;
    }
}
