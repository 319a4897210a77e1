// Stand-in for the native SIP/XMPP SDK class XmppRoster: the roster of an XMPP account, kept
// by the stand-in far end (FarEnd) per account jid, so it comes back on the next login. Contacts
// answer presence subscriptions as FarEnd.answerSubscriptionsWith says (at once; accepting unless
// a run says otherwise); their presence is what a run gives FarEnd.setPresence.
// No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmpproster.ChangeItem;
import com.counterpath.sdk.pb.Xmpproster.RosterItem;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class XmppRoster extends SdkApi<XmppRosterHandler> {
    private static final Map<XmppAccount, XmppRoster> INSTANCES = new WeakHashMap<>();

    private final XmppAccount account;
    private final int handle = SipPhone.newHandle();

    private XmppRoster(XmppAccount account) { this.account = account; }

    public static synchronized XmppRoster get(XmppAccount account) {
        XmppRoster r = INSTANCES.get(account);
        if (r == null) {
            r = new XmppRoster(account);
            INSTANCES.put(account, r);
        }
        return r;
    }

    static synchronized XmppRoster peek(XmppAccount account) { return INSTANCES.get(account); }

    public int handle() { return handle; }

    public XmppAccount getAccount() { return account; }

    /** A copy of the roster as the server holds it. */
    public List<RosterItem> getRosterItems() {
        List<RosterItem> res = new ArrayList<>();
        for (RosterItem i : items().values()) res.add(i.copy());
        return res;
    }

    /** A handler added while the account is connected gets the full roster first. */
    @Override
    public void addHandler(XmppRosterHandler handler) {
        super.addHandler(handler);
        if (account.isConnected()) {
            final XmppRosterEvents.XmppRosterUpdateEvent evt = fullUpdate();
            account.getPhone().post(0, () -> handler.onXmppRosterUpdateEvent(this, evt));
        }
    }

    public void addRosterItem(String jid, String displayName, List<String> groups) {
        synchronized (FarEnd.LOCK) {
            RosterItem item = items().get(jid);
            boolean isNew = item == null;
            if (isNew) {
                item = new RosterItem();
                item.setAddress(jid);
                items().put(jid, item);
            }
            item.setDisplayName(displayName == null ? "" : displayName);
            item.setGroupsList(new ArrayList<>(groups));
            changed(item, isNew);
        }
    }

    public void updateRosterItem(String jid, String displayName, List<String> groups) {
        addRosterItem(jid, displayName, groups);
    }

    public void removeRosterItem(String jid) {
        synchronized (FarEnd.LOCK) {
            RosterItem item = items().remove(jid);
            if (item == null) return;
            final XmppRosterEvents.XmppRosterUpdateEvent evt = new XmppRosterEvents.XmppRosterUpdateEvent();
            evt.getRemovedList().add(item.copy());
            deliver(account.getPhone(), 0, h -> h.onXmppRosterUpdateEvent(this, evt));
        }
    }

    /** Asks to see the contact's presence; the far end accepts, refuses or leaves it waiting (FarEnd). */
    public void subscribePresence(String jid, String displayName, String message, List<String> groups) {
        synchronized (FarEnd.LOCK) {
            RosterItem item = items().get(jid);
            if (item == null) {
                addRosterItem(jid, displayName, groups);
                item = items().get(jid);
            }
            FarEnd.received("Presence subscription from " + account.getJid() + " to " + jid);
            FarEnd.SubscriptionAnswer answer = FarEnd.subscriptionAnswer();
            if (answer == FarEnd.SubscriptionAnswer.WAIT) return;
            boolean accepted = answer == FarEnd.SubscriptionAnswer.ACCEPT;
            item.setSubscription(accepted ? item.getSubscription() | Xmpproster.SubscriptionTo
                    : item.getSubscription() & ~Xmpproster.SubscriptionTo);
            changed(item, false);
            if (accepted) presenceOf(item);
        }
    }

    public void unsubscribePresence(String jid) {
        synchronized (FarEnd.LOCK) {
            RosterItem item = items().get(jid);
            if (item == null) return;
            item.setSubscription(item.getSubscription() & ~Xmpproster.SubscriptionTo);
            item.getResourceList().clear();
            changed(item, false);
        }
    }

    public void acceptSubscriptionRequest(String jid) {
        synchronized (FarEnd.LOCK) {
            FarEnd.received("Subscription of " + jid + " accepted by " + account.getJid());
            RosterItem item = items().get(jid);
            if (item == null) return;
            item.setSubscription(item.getSubscription() | Xmpproster.SubscriptionFrom);
            changed(item, false);
        }
    }

    public void rejectSubscriptionRequest(String jid) {
        FarEnd.received("Subscription of " + jid + " rejected by " + account.getJid());
    }

    public void cancelAcceptedSubscription(String jid, String reason) {
        synchronized (FarEnd.LOCK) {
            RosterItem item = items().get(jid);
            if (item == null) return;
            item.setSubscription(item.getSubscription() & ~Xmpproster.SubscriptionFrom);
            changed(item, false);
        }
    }

    private Map<String, RosterItem> items() { return FarEnd.rosterOf(account.getJid()); }

    private void changed(RosterItem item, boolean isNew) {
        final XmppRosterEvents.XmppRosterUpdateEvent evt = new XmppRosterEvents.XmppRosterUpdateEvent();
        (isNew ? evt.getAddedList() : evt.getUpdatedList()).add(new ChangeItem(item.copy()));
        deliver(account.getPhone(), 0, h -> h.onXmppRosterUpdateEvent(this, evt));
    }

    XmppRosterEvents.XmppRosterUpdateEvent fullUpdate() {
        synchronized (FarEnd.LOCK) {
            XmppRosterEvents.XmppRosterUpdateEvent evt = new XmppRosterEvents.XmppRosterUpdateEvent();
            evt.setFullUpdate(true);
            for (RosterItem i : items().values()) evt.getAddedList().add(new ChangeItem(i.copy()));
            return evt;
        }
    }

    /** Called by the far end when the account connects: full roster, then known presences. */
    void connected() {
        final XmppRosterEvents.XmppRosterUpdateEvent evt = fullUpdate();
        deliver(account.getPhone(), 0, h -> h.onXmppRosterUpdateEvent(this, evt));
        synchronized (FarEnd.LOCK) {
            for (RosterItem i : items().values()) presenceOf(i);
        }
    }

    /** Sends the contact's presence, if the far end has one and we are subscribed to it. */
    void presenceOf(RosterItem item) {
        if ((item.getSubscription() & Xmpproster.SubscriptionTo) == 0) return;
        FarEnd.Presence p = FarEnd.presence(item.getAddress());
        if (p == null) return;
        Xmpproster.ResourceItem res = new Xmpproster.ResourceItem();
        // This stub gives each contact a single resource named farend and drops any others. In
        // XMPP, a contact may be online from several resources at once, each with its own
        // presence.
        res.setResource("farend");
        res.setPresenceType(p.presenceType());
        res.setPresenceStatusText(p.note);
        item.getResourceList().clear();
        item.getResourceList().add(res);
        Xmpproster.CannedPresence canned = new Xmpproster.CannedPresence();
        canned.setStatus(p.cannedStatus);
        canned.setNote(p.note);
        final XmppRosterEvents.XmppRosterPresenceEvent evt = new XmppRosterEvents.XmppRosterPresenceEvent();
        evt.setRosterItem(item.copy());
        evt.setResource("farend");
        evt.setCompositeCannedPresence(canned);
        deliver(account.getPhone(), 0, h -> h.onXmppRosterPresenceEvent(this, evt));
    }

    void subscriptionRequest(String fromJid, String msg) {
        final XmppRosterEvents.XmppRosterSubscriptionRequestEvent evt = new XmppRosterEvents.XmppRosterSubscriptionRequestEvent();
        evt.setAddress(fromJid);
        evt.setMsg(msg == null ? "" : msg);
        deliver(account.getPhone(), 0, h -> h.onXmppRosterSubscriptionRequestEvent(this, evt));
    }
}
