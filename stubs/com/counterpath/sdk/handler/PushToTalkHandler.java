// Stand-in for the native SIP/XMPP SDK's push-to-talk handler: service status and session events,
// delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.PushToTalkApi;
import com.counterpath.sdk.PushToTalkSession;
import com.counterpath.sdk.pb.PushToTalk.PttEvents;

public interface PushToTalkHandler {
    void onServiceStatusChanged(PushToTalkApi api, PttEvents.ServiceStatusChangedEvent evt);
    void onIncomingSession(PushToTalkSession session, PttEvents.IncomingSessionEvent evt);
    void onSessionStateChanged(PushToTalkSession session, PttEvents.SessionStateChangedEvent evt);
}
