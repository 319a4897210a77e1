// Stand-in for the native SIP/XMPP SDK class XmppAccount: an XMPP account that connects at
// once when enabled; its messages and presence reach the stand-in far end (FarEnd). No native
// code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppAccountHandler;
import com.counterpath.sdk.pb.Xmppaccount;
import com.counterpath.sdk.pb.Xmppaccount.XmppAccountEvents;
import com.counterpath.sdk.pb.Xmppaccount.XmppAccountStatus;

public class XmppAccount extends SdkApi<XmppAccountHandler> {
    private final SipPhone phone;
    private final int handle = SipPhone.newHandle();
    private Xmppaccount.XmppAccountSettings settings;
    private volatile XmppAccountStatus status = XmppAccountStatus.Disconnected;
    private int presenceType = 5;
    private String presenceNote = "";

    public XmppAccount(SipPhone phone, Xmppaccount.XmppAccountSettings settings) {
        this.phone = phone;
        this.settings = settings;
    }

    public int handle() { return handle; }

    public SipPhone getPhone() { return phone; }

    public Xmppaccount.XmppAccountSettings getSettings() { return settings; }

    public void configure(Xmppaccount.XmppAccountSettings settings) { this.settings = settings; }

    /** The bare jid user@domain of the account. */
    public String getJid() { return settings.getUsername() + "@" + settings.getDomain(); }

    public XmppAccountStatus getStatus() { return status; }

    public boolean isConnected() { return status == XmppAccountStatus.Connected; }

    /**
     * Connects: the handlers get Connecting, then Connected; then the roster of the account comes
     * (XmppRoster) and the file-transfer service is announced (XmppApiFileTransfer).
     */
    public void enable() {
        setStatus(XmppAccountStatus.Connecting, XmppAccountStatus.Connected);
        FarEnd.register(this);
    }

    public void disable() {
        FarEnd.unregister(this);
        setStatus(XmppAccountStatus.Disconnecting, XmppAccountStatus.Disconnected);
    }

    public void destroy() {
        if (status == XmppAccountStatus.Connected) disable();
    }

    /**
     * Publishes the account's own presence (0 available, 2 away, 3 busy/dnd, 4 invisible,
     * 5 unavailable) with a status note; the far end keeps it (FarEnd.presenceOf).
     */
    public void publishPresence(int presenceType, String note) {
        this.presenceType = presenceType;
        this.presenceNote = note == null ? "" : note;
        FarEnd.received("Presence of " + getJid() + ": " + presenceType + " " + presenceNote);
    }

    public int getPresenceType() { return presenceType; }

    public String getPresenceNote() { return presenceNote; }

    /** Sends a chat message; returns its handle. onMessageDelivered follows when connected. */
    public int sendMessage(String to, String content) {
        final int messageHandle = SipPhone.newHandle();
        if (isConnected()) {
            FarEnd.received("XMPP message from " + getJid() + " to " + to + ": " + content);
            final XmppAccountEvents.XmppMessageDeliveredEvent evt = new XmppAccountEvents.XmppMessageDeliveredEvent();
            evt.setMessageHandle(messageHandle);
            evt.setTo(to);
            deliver(phone, 0, h -> h.onMessageDelivered(this, evt));
        } else {
            final XmppAccountEvents.XmppMessageFailureEvent evt = new XmppAccountEvents.XmppMessageFailureEvent();
            evt.setMessageHandle(messageHandle);
            deliver(phone, 0, h -> h.onMessageFailure(this, evt));
        }
        return messageHandle;
    }

    /** Tells the far end whether the user is typing to the jid to (an XMPP chat state). */
    public void setIsComposing(String to, boolean composing) {
        if (isConnected()) FarEnd.received("XMPP typing from " + getJid() + " to " + to + ": " + composing);
    }

    void deliverChatState(XmppAccountEvents.XmppChatStateEvent evt) {
        deliver(phone, 0, h -> h.onChatState(this, evt));
    }

    void deliverMessage(XmppAccountEvents.XmppMessageEvent evt) {
        deliver(phone, 0, h -> h.onMessage(this, evt));
    }

    /** Goes through the given states; the handlers get each in turn, in one go. */
    private void setStatus(XmppAccountStatus... states) {
        status = states[states.length - 1];
        final java.util.List<XmppAccountEvents.XmppAccountStatusChangedEvent> events = new java.util.ArrayList<>();
        for (XmppAccountStatus st : states) {
            XmppAccountEvents.XmppAccountStatusChangedEvent evt = new XmppAccountEvents.XmppAccountStatusChangedEvent();
            evt.setAccountStatus(st);
            events.add(evt);
        }
        deliver(phone, 0, h -> {
            for (XmppAccountEvents.XmppAccountStatusChangedEvent evt : events) h.onAccountStatusChanged(this, evt);
        });
    }
}
