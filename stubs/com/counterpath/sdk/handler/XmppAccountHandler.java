// Stand-in for the native SIP/XMPP SDK interface handler.XmppAccountHandler: events of an
// XMPP account, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmppaccount.XmppAccountEvents;

public interface XmppAccountHandler {
    default void onAccountStatusChanged(XmppAccount account, XmppAccountEvents.XmppAccountStatusChangedEvent evt) {}
    default void onMessage(XmppAccount account, XmppAccountEvents.XmppMessageEvent evt) {}
    default void onMessageDelivered(XmppAccount account, XmppAccountEvents.XmppMessageDeliveredEvent evt) {}
    default void onChatState(XmppAccount account, XmppAccountEvents.XmppChatStateEvent evt) {}
    default void onMessageFailure(XmppAccount account, XmppAccountEvents.XmppMessageFailureEvent evt) {}
}
