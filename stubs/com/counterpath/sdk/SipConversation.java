// Stand-in for the native SIP/XMPP SDK call object (SIP conversation). An outgoing call goes
// LocalOriginated, RemoteRinging, then Connected (the far end answers) or Ended with the code the
// far end answers with (FarEnd.answerOutgoingWith); it ends with Ended when either side hangs up.
// An incoming call (FarEnd.callIn) comes as RemoteOriginated and connects on accept(). A connected
// call reports media statistics every few seconds (FarEnd.setNetworkQuality). Recording writes a
// silent WAV file as long as the recording. A call to a conference bridge's address joins its
// caller to the conference (VccsBridge) once connected. No native code, no media, no network.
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
    private boolean remoteHold;
    private boolean anonymous;
    private boolean encrypted;
    private boolean video;
    private String recordingFile;
    private long recordingStart;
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

    /** The far end sees the caller as anonymous (number display blocking). */
    public void setAnonymousMode(boolean anonymous) { this.anonymous = anonymous; }

    /** The call's audio is offered encrypted (SRTP); the far end accepts it. */
    public void setMediaEncryption(boolean encrypted) { this.encrypted = encrypted; }

    /** Places the outgoing call. */
    public void start() {
        if (incoming || state != null) return;
        state = ConversationState.LocalOriginated;
        FarEnd.addCall(this);
        FarEnd.received("Call from " + (anonymous ? "anonymous" : getAccount().getUserAtDomain()) + " to " + remoteAddress);
        announce(ConversationType.Outgoing);
        setState(ConversationState.RemoteRinging, 300);
        final int answer = FarEnd.outgoingAnswer();
        if (answer == 200) {
            setState(ConversationState.Connected, 1000);
        } else {
            getAccount().getPhone().post(1000, () -> {
                if (state == ConversationState.Ended) return;
                FarEnd.received("Call " + handle + " to " + remoteAddress + " refused with " + answer);
                ended(EndReason.ServerRejected, answer);
            });
        }
    }

    /** Declines an incoming call with the SIP status code. */
    public void rejectWithCode(int code) {
        if (state != ConversationState.RemoteOriginated) return;
        FarEnd.received("Call " + handle + " declined with " + code);
        ended(EndReason.UserTerminatedLocally, code);
    }

    /**
     * Disposes of an incoming call at the server: mode 0 sends it to voicemail, mode 1 redirects
     * it to address (the user's mobile). The call ends with 302.
     */
    public boolean disposition(int mode, String address) {
        if (state != ConversationState.RemoteOriginated) return false;
        FarEnd.received("Call " + handle + (mode == 1 ? " pushed to " + address : " sent to voicemail"));
        ended(EndReason.UserTerminatedLocally, 302);
        return true;
    }

    /** Answers an incoming call. */
    public void accept() {
        if (state != ConversationState.RemoteOriginated) return;
        FarEnd.received("Call " + handle + " answered by " + getAccount().getUserAtDomain());
        setState(ConversationState.Connected, 0);
    }

    /** Declines an incoming call. */
    public void reject() {
        if (state != ConversationState.RemoteOriginated) return;
        FarEnd.received("Call " + handle + " declined by " + getAccount().getUserAtDomain());
        ended(EndReason.UserTerminatedLocally, 486);
    }

    /** Hangs up. */
    public void end() {
        if (state != null && state != ConversationState.Ended) ended(EndReason.UserTerminatedLocally, 0);
    }

    public void hold() {
        localHold = true;
        FarEnd.received("Call " + handle + " held");
        stateEvent();
    }

    public void unhold() {
        if (localHold) FarEnd.received("Call " + handle + " resumed");
        localHold = false;
        stateEvent();
    }

    /** The far end hears silence while muted. */
    public void setAudioMuted(boolean muted) {
        if (muted != audioMuted) FarEnd.received("Call " + handle + (muted ? " muted" : " unmuted"));
        audioMuted = muted;
    }

    public void startDtmfTone(String digit) {
        synchronized (dtmf) { dtmf.append(digit); }
        FarEnd.received("DTMF " + digit + " on call " + handle);
    }

    /** Blind transfer: the far end takes the call to the target, and this call ends. */
    public void transfer(String targetUri) {
        FarEnd.received("Call " + handle + " transferred to " + targetUri);
        ended(EndReason.UserTerminatedLocally, 0);
    }

    /** Attended transfer: the far end of this call is joined to the far end of other; both end here. */
    public void transfer(SipConversation other) {
        FarEnd.received("Call " + handle + " transferred to call " + other.handle + " (" + other.remoteAddress + ")");
        ended(EndReason.UserTerminatedLocally, 0);
        other.ended(EndReason.UserTerminatedLocally, 0);
    }

    /** Mixes this call's audio with other's in a local conference: each far end hears both. */
    public void joinConference(SipConversation other) {
        FarEnd.received("Calls " + other.handle + " and " + handle + " in a local conference");
    }

    /** Takes this call out of the local conference. */
    public void leaveConference() {
        FarEnd.received("Call " + handle + " left the local conference");
    }

    /** Adds video to the connected call; the far end accepts it and sends its own. */
    public void startVideo() {
        if (state != ConversationState.Connected || video) return;
        video = true;
        FarEnd.received("Video on call " + handle);
        mediaChanged(true);
    }

    /** Removes the video of the call. */
    public void stopVideo() {
        if (!video) return;
        video = false;
        FarEnd.received("Video off on call " + handle);
        mediaChanged(false);
    }

    /** The camera that sends the call's video. */
    public void setCamera(boolean front) {
        if (video) FarEnd.received("Call " + handle + " video from the " + (front ? "front" : "back") + " camera");
    }

    /** Records the call's audio into file (a WAV file, written when the recording stops). */
    public void startRecording(String file, boolean playTone) {
        if (recordingFile != null) return;
        recordingFile = file;
        recordingStart = System.currentTimeMillis();
        if (playTone) FarEnd.received("Recording tone on call " + handle);
    }

    public void stopRecording() {
        String file = recordingFile;
        recordingFile = null;
        if (file != null) writeSilentWav(file, System.currentTimeMillis() - recordingStart);
    }

    /** The far end puts the call on hold, or takes it off hold. */
    void remoteHold(boolean hold) {
        if (state != ConversationState.Connected) return;
        remoteHold = hold;
        stateEvent();
    }

    void remoteHangUp() {
        if (state != null && state != ConversationState.Ended) ended(EndReason.UserTerminatedRemotely, 200);
    }

    private void mediaChanged(boolean on) {
        final ConversationEvents.ConversationMediaChangedEvent evt = new ConversationEvents.ConversationMediaChangedEvent();
        evt.setLocalVideo(on);
        evt.setRemoteVideo(on);
        api.fire(h -> h.onConversationMediaChanged(this, evt));
    }

    /** Statistics while connected, every five seconds. */
    private void reportStatistics(long delayMs) {
        api.getAccount().getPhone().post(delayMs, () -> {
            if (state != ConversationState.Connected) return;
            final ConversationEvents.ConversationStatisticsUpdatedEvent evt = new ConversationEvents.ConversationStatisticsUpdatedEvent();
            evt.setAudioCodec("OPUS");
            evt.setPacketLossPercent(FarEnd.packetLossPercent());
            evt.setJitterMs(FarEnd.jitterMs());
            evt.setRoundTripMs(2 * FarEnd.jitterMs());
            evt.setEncrypted(encrypted);
            for (com.counterpath.sdk.handler.SipConversationHandler h : api.getHandlers()) {
                h.onConversationStatisticsUpdated(this, evt);
            }
            reportStatistics(5000);
        });
    }

    /** A mono 8 kHz 16-bit WAV file of silence as long as the recording. */
    private static void writeSilentWav(String file, long millis) {
        int dataSize = (int) (millis * 16);
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        } catch (java.io.IOException e) {
            Log.e("SipConversation", "Cannot write the recording " + file + ": " + e);
        }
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
            if (newState == ConversationState.Connected) {
                VccsBridge.callConnected(this);
                reportStatistics(200);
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
        evt.setRemoteHold(remoteHold);
        return evt;
    }

    private void ended(EndReason reason, int code) {
        stopRecording();
        state = ConversationState.Ended;
        FarEnd.removeCall(this);
        VccsBridge.callEnded(this);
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
