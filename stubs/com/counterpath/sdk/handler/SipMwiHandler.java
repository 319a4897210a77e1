// Stand-in for the native SIP/XMPP SDK interface of message waiting (MWI) events, delivered on
// the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipMwiApi;
import com.counterpath.sdk.pb.SipMwi.SipMwiEvents;

public interface SipMwiHandler {
    /** The voicemail server notifies the account's message summary. */
    void onMessageWaiting(SipMwiApi api, SipMwiEvents.MessageWaitingEvent evt);
}
