// Stand-in for the native SIP/XMPP SDK call object (SIP conversation). An outgoing call goes
// LocalOriginated, RemoteRinging, then Connected (the far end answers); it ends with Ended when
// either side hangs up. An incoming call (FarEnd.callIn) comes as RemoteOriginated and connects
// on accept(). No native code, no media, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Conversation.ConversationEvents;
import com.counterpath.sdk.pb.Conversation.ConversationState;
import com.counterpath.sdk.pb.Conversation.ConversationType;
import com.counterpath.sdk.pb.Conversation.EndReason;

public class SipConversation {
    private final SipConversationApi api;
    private final int handle = SipPhone.newHandle();
    private final boolean incoming;
    private String remoteAddress;
    private String remoteDisplayName;
    private volatile ConversationState state;
    private boolean localHold;
    private boolean audioMuted;
    private final StringBuilder dtmf = new StringBuilder();

    SipConversation(SipConversationApi api, boolean incoming, String remoteAddress, String remoteDisplayName) {
        this.api = api;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.remoteDisplayName = remoteDisplayName;
        this.state = incoming ? ConversationState.RemoteOriginated : null;
    }

    public int handle() { return handle; }

    public SipAccount getAccount() { return api.getAccount(); }

    public boolean isIncoming() { return incoming; }

    public String getRemoteAddress() { return remoteAddress; }

    public String getRemoteDisplayName() { return remoteDisplayName; }

    public ConversationState getState() { return state; }

    public boolean isLocalHold() { return localHold; }

    public boolean isAudioMuted() { return audioMuted; }

    /** The DTMF digits sent on this call so far. */
    public String getDtmfSent() { synchronized (dtmf) { return dtmf.toString(); } }

    public void addParticipant(String uri) { remoteAddress = uri; }

    /** Places the outgoing call. */
    public void start() {
        if (incoming || state != null) return;
        state = ConversationState.LocalOriginated;
        FarEnd.addCall(this);
        FarEnd.received("Call from " + getAccount().getUserAtDomain() + " to " + remoteAddress);
        announce(ConversationType.Outgoing);
        setState(ConversationState.RemoteRinging, 300);
        setState(ConversationState.Connected, 1000);
    }

    /** Answers an incoming call. */
    public void accept() {
        if (state == ConversationState.RemoteOriginated) setState(ConversationState.Connected, 0);
    }

    /** Declines an incoming call. */
    public void reject() {
        if (state == ConversationState.RemoteOriginated) ended(EndReason.UserTerminatedLocally, 486);
    }

    /** Hangs up. */
    public void end() {
        if (state != null && state != ConversationState.Ended) ended(EndReason.UserTerminatedLocally, 0);
    }

    public void hold() { localHold = true; stateEvent(); }

    public void unhold() { localHold = false; stateEvent(); }

    public void setAudioMuted(boolean muted) { audioMuted = muted; }

    public void startDtmfTone(String digit) {
        synchronized (dtmf) { dtmf.append(digit); }
        FarEnd.received("DTMF " + digit + " on call " + handle);
    }

    /** Blind transfer: the far end takes the call to the target, and this call ends. */
    public void transfer(String targetUri) {
        FarEnd.received("Call " + handle + " transferred to " + targetUri);
        ended(EndReason.UserTerminatedLocally, 0);
    }

    void remoteHangUp() {
        if (state != null && state != ConversationState.Ended) ended(EndReason.UserTerminatedRemotely, 200);
    }

    void announceIncoming() { announce(ConversationType.Incoming); }

    /** New call, then its first state, in one go on the event thread. */
    private void announce(ConversationType type) {
        final ConversationEvents.NewConversationEvent evt = new ConversationEvents.NewConversationEvent();
        evt.setConversationType(type);
        evt.setRemoteAddress(remoteAddress);
        evt.setRemoteDisplayName(remoteDisplayName);
        final ConversationEvents.ConversationStateChangedEvent first = stateChanged();
        api.fire(h -> {
            h.onNewConversation(this, evt);
            h.onConversationStateChanged(this, first);
        });
    }

    private void setState(ConversationState newState, long delayMs) {
        api.getAccount().getPhone().post(delayMs, () -> {
            if (state == ConversationState.Ended) return;
            state = newState;
            final ConversationEvents.ConversationStateChangedEvent evt = stateChanged();
            for (com.counterpath.sdk.handler.SipConversationHandler h : api.getHandlers()) {
                h.onConversationStateChanged(this, evt);
            }
        });
    }

    private void stateEvent() {
        final ConversationEvents.ConversationStateChangedEvent evt = stateChanged();
        api.fire(h -> h.onConversationStateChanged(this, evt));
    }

    private ConversationEvents.ConversationStateChangedEvent stateChanged() {
        ConversationEvents.ConversationStateChangedEvent evt = new ConversationEvents.ConversationStateChangedEvent();
        evt.setConversationState(state);
        evt.setRemoteAddress(remoteAddress);
        evt.setRemoteDisplayName(remoteDisplayName);
        evt.setLocalHold(localHold);
        return evt;
    }

    private void ended(EndReason reason, int code) {
        state = ConversationState.Ended;
        FarEnd.removeCall(this);
        final ConversationEvents.ConversationStateChangedEvent changed = stateChanged();
        final ConversationEvents.ConversationEndedEvent evt = new ConversationEvents.ConversationEndedEvent();
        evt.setEndReason(reason);
        evt.setSignalingEndCode(code);
        api.fire(h -> {
            h.onConversationStateChanged(this, changed);
            h.onConversationEnded(this, evt);
        });
    }
}
