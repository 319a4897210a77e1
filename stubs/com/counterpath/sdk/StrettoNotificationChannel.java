// Stand-in for the native SIP/XMPP SDK class StrettoNotificationChannel: a channel to the
// stand-in far end's notification service; it connects when it has a WebSocket URL and then gets
// what a run sends with FarEnd.pushNotification. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.NotificationService;
import com.counterpath.sdk.pb.NotificationService.NotificationHandlerEvents;

public class StrettoNotificationChannel {
    private final StrettoNotificationServiceApi api;
    private final int handle = SipPhone.newHandle();
    private NotificationService.ChannelSettings settings = new NotificationService.ChannelSettings();
    private volatile int state = NotificationService.ChannelState_Disconnected;

    StrettoNotificationChannel(StrettoNotificationServiceApi api) { this.api = api; }

    public int handle() { return handle; }

    public NotificationService.ChannelSettings getSettings() { return settings; }

    public void ConfigureChannelSettings(NotificationService.ChannelSettings settings) { this.settings = settings; }

    public void Connect() {
        setState(NotificationService.ChannelState_Connecting);
        // As in SipRemoteSync, only an empty WebSocket URL fails here; any other URL connects at
        // once, with no handshake with a server.
        if (settings.getWebSocketSettings().getWebSocketURL().isEmpty()) {
            final NotificationHandlerEvents.onErrorEvent err = new NotificationHandlerEvents.onErrorEvent();
            err.setErrNum(1);
            err.setErrorText("No WebSocket URL");
            api.fire(h -> h.onError(this, err));
            setState(NotificationService.ChannelState_Failed);
            return;
        }
        FarEnd.addChannel(this);
        FarEnd.received("SNS channel of " + settings.getUsername() + " connected");
        setState(NotificationService.ChannelState_Connected);
    }

    public void Disconnect() {
        FarEnd.removeChannel(this);
        if (state != NotificationService.ChannelState_Disconnected) setState(NotificationService.ChannelState_Disconnected);
    }

    void notification(String eventType, String eventData) {
        final NotificationHandlerEvents.OnNotificationEvent evt = new NotificationHandlerEvents.OnNotificationEvent();
        evt.setEventType(eventType);
        evt.setEventData(eventData);
        evt.setEventDateMillis(System.currentTimeMillis());
        api.fire(h -> h.onNotification(this, evt));
    }

    private void setState(int newState) {
        final NotificationHandlerEvents.OnChannelStateChangedEvent evt = new NotificationHandlerEvents.OnChannelStateChangedEvent();
        evt.setOldState(state);
        evt.setNewState(newState);
        state = newState;
        api.fire(h -> h.onChannelStateChanged(this, evt));
    }
}
