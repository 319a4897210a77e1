// Stand-in for the native SIP/XMPP SDK's push-to-talk session: a session with a channel or one
// peer. Initiated, then Active; the floor goes to the local user (requestFloor, Talking with no
// talker) or to the far end (Talking with the talker); it goes back to Active when released and
// ends (Ending, Ended) on end() or after the service's session timeout with nobody talking.
// No native code, no media, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.PushToTalk;
import com.counterpath.sdk.pb.PushToTalk.PttEvents;

public class PushToTalkSession {
    private final PushToTalkApi api;
    private final int handle = SipPhone.newHandle();
    private final String channelId;
    private final PushToTalk.PttIdentity peer;
    private volatile int state = PushToTalk.SessionState_Idle;
    private volatile PushToTalk.PttIdentity talker;
    private volatile boolean localFloor;
    private int idleTimer;

    PushToTalkSession(PushToTalkApi api, String channelId, PushToTalk.PttIdentity peer) {
        this.api = api;
        this.channelId = channelId;
        this.peer = peer;
    }

    public int handle() { return handle; }

    public String getChannelId() { return channelId; }

    public PushToTalk.PttIdentity getPeer() { return peer; }

    public int getState() { return state; }

    /** The local user asks for the floor: granted when nobody talks. */
    public synchronized void requestFloor() {
        if (state != PushToTalk.SessionState_Active) return;
        localFloor = true;
        FarEnd.received("PTT talk " + target() + " from " + api.getSettings().getLocalIdentity().getUserName());
        setState(PushToTalk.SessionState_Talking, null);
    }

    /** The local user lets go of the floor. */
    public synchronized void releaseFloor() {
        if (!localFloor) return;
        localFloor = false;
        FarEnd.received("PTT release " + target());
        setState(PushToTalk.SessionState_Active, null);
    }

    public synchronized void end() {
        if (state == PushToTalk.SessionState_Ended) return;
        localFloor = false;
        talker = null;
        boolean started = state != PushToTalk.SessionState_Idle;
        setState(PushToTalk.SessionState_Ending, null);
        api.ended(this);
        // logged once the service has let the session go, so the far end can open the next one
        if (started) FarEnd.received("PTT end " + target());
        setState(PushToTalk.SessionState_Ended, null);
    }

    synchronized boolean remoteTalks(PushToTalk.PttIdentity who) {
        if (localFloor || state == PushToTalk.SessionState_Ending || state == PushToTalk.SessionState_Ended) return false;
        if (state == PushToTalk.SessionState_Idle) setState(PushToTalk.SessionState_Initiated, null);
        talker = who;
        setState(PushToTalk.SessionState_Talking, who);
        return true;
    }

    synchronized void remoteStops() {
        if (talker == null) return;
        talker = null;
        setState(PushToTalk.SessionState_Active, null);
    }

    String target() { return peer != null ? peer.getUserName() : channelId; }

    synchronized void setState(int newState, PushToTalk.PttIdentity who) {
        state = newState;
        final PttEvents.SessionStateChangedEvent evt = new PttEvents.SessionStateChangedEvent();
        evt.setState(newState);
        evt.setTalker(who);
        api.fire(h -> h.onSessionStateChanged(this, evt));
        if (newState == PushToTalk.SessionState_Active) startIdleTimer();
    }

    /** With nobody talking for the session timeout, the session ends. */
    private void startIdleTimer() {
        int timeout = api.getSettings().getSessionTimeoutSeconds();
        if (timeout <= 0) return;
        final int timer = ++idleTimer;
        api.phone().post(timeout * 1000L, () -> {
            synchronized (this) {
                if (timer == idleTimer && state == PushToTalk.SessionState_Active) end();
            }
        });
    }
}
