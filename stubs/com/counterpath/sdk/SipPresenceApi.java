// Stand-in for the native SIP/XMPP SDK SIP presence API of a SIP account: watches contacts'
// presence (what a run gives FarEnd.setPresence for user@domain), publishes the account's own, and
// hands on the far end's requests to watch it (FarEnd.requestSubscription), which the app accepts
// or rejects. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipPresenceHandler;
import com.counterpath.sdk.pb.SipPresence.SipPresenceEvents;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class SipPresenceApi extends SdkApi<SipPresenceHandler> {
    private static final Map<SipAccount, SipPresenceApi> INSTANCES = new WeakHashMap<>();

    private final SipAccount account;
    private final Set<String> watched = new CopyOnWriteArraySet<>();
    /** The incoming subscriptions not answered yet: handle and watcher (user@domain). */
    private final Map<Integer, String> requests = new ConcurrentHashMap<>();
    private int status = 14;
    private String note = "";

    private SipPresenceApi(SipAccount account) { this.account = account; }

    public static synchronized SipPresenceApi get(SipAccount account) {
        SipPresenceApi api = INSTANCES.get(account);
        if (api == null) {
            api = new SipPresenceApi(account);
            INSTANCES.put(account, api);
        }
        return api;
    }

    static synchronized Iterable<SipPresenceApi> all() { return new java.util.ArrayList<>(INSTANCES.values()); }

    public SipAccount getAccount() { return account; }

    /** Watches the contact (sip:user@domain or user@domain); its presence comes when known. */
    public void subscribe(String uri) {
        String key = bare(uri);
        watched.add(key);
        FarEnd.Presence p = FarEnd.presence(key);
        if (p != null) changed(key, p);
    }

    public void unsubscribe(String uri) { watched.remove(bare(uri)); }

    /** Publishes the account's own presence (a status code: 1000 available, 1200 away, 1600 offline, ...). */
    public void publish(int status, String note) {
        this.status = status;
        this.note = note == null ? "" : note;
        FarEnd.received("Presence of " + account.getUserAtDomain() + ": " + status + " " + this.note);
    }

    /** Lets the watcher of the incoming subscription see the account's presence. */
    public void acceptSubscriptionRequest(int subscription) { answer(subscription, "accepted"); }

    /** Refuses the watcher of the incoming subscription. */
    public void rejectSubscriptionRequest(int subscription) { answer(subscription, "rejected"); }

    private void answer(int subscription, String how) {
        String watcher = requests.remove(subscription);
        if (watcher != null) FarEnd.received("Presence subscription of " + watcher + " " + how + " by " + account.getUserAtDomain());
    }

    public int getStatus() { return status; }

    public String getNote() { return note; }

    void changed(String bareUri, FarEnd.Presence p) {
        if (!watched.contains(bareUri)) return;
        final SipPresenceEvents.PresenceChangedEvent evt = new SipPresenceEvents.PresenceChangedEvent();
        evt.setUri("sip:" + bareUri);
        evt.setStatus(p.cannedStatus);
        evt.setNote(p.note);
        deliver(account.getPhone(), 0, h -> h.onPresenceChanged(this, evt));
    }

    /** The far end fromUri asks to watch the account's presence: an incoming subscription. */
    void subscriptionRequest(String fromUri) {
        final SipPresenceEvents.IncomingSubscriptionEvent evt = new SipPresenceEvents.IncomingSubscriptionEvent();
        evt.setSubscription(SipPhone.newHandle());
        evt.setUri("sip:" + bare(fromUri));
        requests.put(evt.getSubscription(), bare(fromUri));
        deliver(account.getPhone(), 0, h -> h.onIncomingSubscription(this, evt));
    }

    static String bare(String uri) { return uri.startsWith("sip:") ? uri.substring(4) : uri; }
}
