// Stand-in for the native SIP/XMPP SDK collaboration (VCCS) conference account: a connection to
// a conference server's WebSocket URL (ws:// or wss://) as a user. The server is the stand-in
// conference bridge (VccsBridge), which keeps the conferences; no native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.VccsAccountHandler;
import com.counterpath.sdk.pb.VccsConference;

import java.net.URI;

public class VccsAccount extends SdkApi<VccsAccountHandler> {
    private final SipPhone phone;
    private final int handle = SipPhone.newHandle();
    private final String webSocketUrl;
    private final String userName;
    private final String displayName;
    private volatile String host;

    /** userName is user@domain; displayName is shown to the other participants. */
    public VccsAccount(SipPhone phone, String webSocketUrl, String userName, String displayName) {
        this.phone = phone;
        this.webSocketUrl = webSocketUrl;
        this.userName = userName;
        this.displayName = displayName;
    }

    public int handle() { return handle; }

    public String getUserName() { return userName; }

    public String getDisplayName() { return displayName; }

    /** The server's host while connected, else null. */
    public String getHost() { return host; }

    /** Connects: the handlers get onAccountStateChanged. */
    public void enable() {
        String h = null;
        try {
            URI uri = new URI(webSocketUrl);
            if ("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme())) h = uri.getHost();
        } catch (Exception e) {
            h = null;
        }
        if (h == null || userName.isEmpty()) {
            fire(x -> x.onAccountStateChanged(this, false, "Cannot connect to " + webSocketUrl));
            return;
        }
        host = h;
        fire(x -> x.onAccountStateChanged(this, true, ""));
    }

    /** Disconnects, leaving any subscribed conference. */
    public void disable() {
        if (host == null) return;
        VccsBridge.disconnect(this);
        host = null;
        fire(x -> x.onAccountStateChanged(this, false, ""));
    }

    /** Asks for the conferences that the user owns (the server makes one when there is none). */
    public void queryConferenceList() { if (connected()) VccsBridge.sendOwnConferences(this); }

    /** Sets the participant PIN ("" none), moderation and overrun of an own conference. */
    public void setConferenceConfig(int conferenceId, String participantPin, boolean moderated, int overrunMinutes) {
        if (connected()) VccsBridge.configure(this, conferenceId, participantPin, moderated, overrunMinutes);
    }

    /** Subscribes to the conference with the code, with its PIN ("" none). */
    public void subscribe(String code, String pin) { if (connected()) VccsBridge.subscribe(this, code, pin); }

    public void unsubscribe(int conferenceId) { if (connected()) VccsBridge.unsubscribe(this, conferenceId); }

    /** Mutes a participant at the bridge (any participant for a moderator, else only oneself). */
    public void muteParticipant(int conferenceId, int participant, boolean mute) {
        if (connected()) VccsBridge.mute(this, conferenceId, participant, mute);
    }

    /** Removes a participant from the conference (moderators only). */
    public void kickParticipant(int conferenceId, int participant) {
        if (connected()) VccsBridge.kick(this, conferenceId, participant);
    }

    /** Sets an option of the conference (moderators only). */
    public void setOption(int conferenceId, VccsConference.Option option, int value) {
        if (connected()) VccsBridge.setOption(this, conferenceId, option, value);
    }

    void fire(Each<VccsAccountHandler> each) { deliver(phone, 0, each); }

    private boolean connected() {
        if (host != null) return true;
        fire(x -> x.onAccountStateChanged(this, false, "Not connected"));
        return false;
    }
}
