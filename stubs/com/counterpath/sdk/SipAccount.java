// Stand-in for the native SIP/XMPP SDK class SipAccount: a SIP account that registers at
// once when enabled. Messages it sends reach the stand-in far end (FarEnd). No native code, no
// network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import java.util.List;

public class SipAccount extends SdkApi<SipAccountHandler> {
    private final SipPhone phone;
    private final int handle = SipPhone.newHandle();
    private Account.AccountSettings settings = new Account.AccountSettings();
    private volatile Account.AccountStatus status = Account.AccountStatus.Unregistered;

    public SipAccount(SipPhone phone) {
        this.phone = phone;
    }

    public int handle() { return handle; }

    public SipPhone getPhone() { return phone; }

    public Account.AccountSettings getSettings() { return settings; }

    public void configure(Account.AccountSettings settings) { this.settings = settings; }

    /** user@domain of the account. */
    public String getUserAtDomain() { return settings.getUsername() + "@" + settings.getDomain(); }

    public Account.AccountStatus getStatus() { return status; }

    /** Registers: the handlers get Registering, then Registered. */
    public void enable() {
        FarEnd.register(this);
        setStatus(Account.AccountStatus.Registering, Account.AccountStatus.Registered);
    }

    /** Unregisters: the handlers get Unregistering, then Unregistered. */
    public void disable() {
        FarEnd.unregister(this);
        setStatus(Account.AccountStatus.Unregistering, Account.AccountStatus.Unregistered);
    }

    public void destroy() {
        if (status == Account.AccountStatus.Registered) disable();
    }

    /** Goes through the given states; the handlers get each in turn, in one go. */
    private void setStatus(Account.AccountStatus... states) {
        status = states[states.length - 1];
        final java.util.List<Account.AccountEvents.AccountStatusChangedEvent> events = new java.util.ArrayList<>();
        for (Account.AccountStatus st : states) {
            Account.AccountEvents.AccountStatusChangedEvent evt = new Account.AccountEvents.AccountStatusChangedEvent();
            evt.setAccountStatus(st);
            evt.setSignalingStatusCode(st == Account.AccountStatus.Registered ? 200 : 0);
            events.add(evt);
        }
        deliver(phone, 0, h -> {
            for (Account.AccountEvents.AccountStatusChangedEvent evt : events) h.onAccountStatusChanged(this, evt);
        });
    }

    /**
     * Sends a SIP MESSAGE; returns its handle. The handlers get onMessageSent with success while
     * the account is registered (the far end takes it), else a failure.
     */
    public int sendMessage(String to, String content, String mimeType, List<Account.SipHeader> headers) {
        final int messageHandle = SipPhone.newHandle();
        final boolean ok = status == Account.AccountStatus.Registered;
        if (ok) FarEnd.received("SIP message from " + getUserAtDomain() + " to " + to + ": " + content);
        final Account.AccountEvents.MessageSentEvent evt = new Account.AccountEvents.MessageSentEvent();
        evt.setMessageHandle(messageHandle);
        evt.setSuccess(ok);
        evt.setSignalingStatusCode(ok ? 200 : 408);
        deliver(phone, 0, h -> h.onMessageSent(this, evt));
        return messageHandle;
    }

    void deliverIncomingMessage(Account.AccountEvents.IncomingMessageEvent evt) {
        deliver(phone, 0, h -> h.onIncomingMessage(this, evt));
    }
}
