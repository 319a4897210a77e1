// Stand-in for the native SIP/XMPP SDK interface handler.StrettoNotificationServiceHandler:
// notification channel events, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.StrettoNotificationChannel;
import com.counterpath.sdk.pb.NotificationService.NotificationHandlerEvents;

public interface StrettoNotificationServiceHandler {
    void onNotification(StrettoNotificationChannel channel, NotificationHandlerEvents.OnNotificationEvent evt);
    void onChannelStateChanged(StrettoNotificationChannel channel, NotificationHandlerEvents.OnChannelStateChangedEvent evt);
    void onError(StrettoNotificationChannel channel, NotificationHandlerEvents.onErrorEvent evt);
}
