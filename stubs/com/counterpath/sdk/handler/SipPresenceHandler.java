// Stand-in for the native SIP/XMPP SDK interface of SIP presence events, delivered on the
// SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPresenceApi;
import com.counterpath.sdk.pb.SipPresence.SipPresenceEvents;

public interface SipPresenceHandler {
    void onPresenceChanged(SipPresenceApi api, SipPresenceEvents.PresenceChangedEvent evt);

    /** A watcher asks to see the account's presence (answer with the API's accept or reject). */
    default void onIncomingSubscription(SipPresenceApi api, SipPresenceEvents.IncomingSubscriptionEvent evt) {}
}
