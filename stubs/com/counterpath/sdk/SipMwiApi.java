// Stand-in for the native SIP/XMPP SDK message waiting (MWI) API of a SIP account: subscribes to
// the account's mailbox at the far end's voicemail server, which notifies its message summary at
// once and on each change (FarEnd.voicemail). No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipMwiHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.SipMwi.SipMwiEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SipMwiApi extends SdkApi<SipMwiHandler> {
    private static final Map<SipAccount, SipMwiApi> INSTANCES = new WeakHashMap<>();
    /** The voicemail server's mailboxes by account (user@domain), as the far end last set them. */
    private static final Map<String, SipMwiEvents.MessageWaitingEvent> MAILBOXES = new ConcurrentHashMap<>();

    private final SipAccount account;
    private volatile boolean subscribed;

    private SipMwiApi(SipAccount account) { this.account = account; }

    public static synchronized SipMwiApi get(SipAccount account) {
        SipMwiApi api = INSTANCES.get(account);
        if (api == null) {
            api = new SipMwiApi(account);
            INSTANCES.put(account, api);
        }
        return api;
    }

    public SipAccount getAccount() { return account; }

    /**
     * Subscribes to the account's message summary: the server notifies it at once (with no summary
     * when it keeps no mailbox for the account), then on each change.
     */
    public void subscribe() {
        subscribed = true;
        notify(MAILBOXES.get(account.getUserAtDomain()));
    }

    /** The voicemail server's mailbox of the account changes: its subscribers are notified. */
    static void mailbox(String userAtDomain, boolean waiting, boolean counted, int newCount, int savedCount) {
        SipMwiEvents.MessageWaitingEvent summary = new SipMwiEvents.MessageWaitingEvent();
        summary.setHasSummary(true);
        summary.setMessagesWaiting(waiting);
        summary.setHasVoiceMessageCounts(counted);
        summary.setNewMessages(newCount);
        summary.setSavedMessages(savedCount);
        MAILBOXES.put(userAtDomain, summary);
        List<SipMwiApi> apis;
        synchronized (SipMwiApi.class) { apis = new ArrayList<>(INSTANCES.values()); }
        for (SipMwiApi api : apis) {
            if (api.account.getUserAtDomain().equals(userAtDomain)) api.notify(summary);
        }
    }

    /** A notification reaches a subscribed account while it is registered. */
    private void notify(SipMwiEvents.MessageWaitingEvent summary) {
        if (!subscribed || account.getStatus() != Account.AccountStatus.Registered) return;
        final SipMwiEvents.MessageWaitingEvent evt = summary != null ? summary : new SipMwiEvents.MessageWaitingEvent();
        deliver(account.getPhone(), 0, h -> h.onMessageWaiting(this, evt));
    }
}
