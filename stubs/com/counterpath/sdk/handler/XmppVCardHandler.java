// Stand-in for the native SIP/XMPP SDK interface handler.XmppVCardHandler: vCard events of an
// XMPP account, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppVCard;
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents;

public interface XmppVCardHandler {
    default void onVCardFetched(XmppVCard vCard, XmppVCardEvents.VCardFetchedEvent evt) {}
}
