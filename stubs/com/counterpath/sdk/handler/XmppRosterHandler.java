// Stand-in for the native SIP/XMPP SDK interface handler.XmppRosterHandler: roster events of
// an XMPP account, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

public interface XmppRosterHandler {
    default void onXmppRosterUpdateEvent(XmppRoster roster, XmppRosterEvents.XmppRosterUpdateEvent evt) {}
    default void onXmppRosterPresenceEvent(XmppRoster roster, XmppRosterEvents.XmppRosterPresenceEvent evt) {}
    default void onXmppRosterSubscriptionRequestEvent(XmppRoster roster, XmppRosterEvents.XmppRosterSubscriptionRequestEvent evt) {}
}
