// Stand-in for the native SIP/XMPP SDK: the far end of every stand-in account, i.e. the
// servers and the other parties. It keeps what the app's accounts send (rosters, vCards, address
// books, sync items, room members, files) and answers from that. A run plays the other party
// through the public static methods below. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Genbandsopi;
import com.counterpath.sdk.pb.Ldap;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem;
import com.counterpath.sdk.pb.Xmppaccount;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmppvcard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FarEnd {
    private FarEnd() {}

    static final Object LOCK = new Object();

    /** Largest file the upload service takes. */
    static final long UPLOAD_MAX_FILE_SIZE = 100L * 1024 * 1024;

    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final List<SipAccount> SIP_ACCOUNTS = new CopyOnWriteArrayList<>();
    private static final List<XmppAccount> XMPP_ACCOUNTS = new CopyOnWriteArrayList<>();
    private static final Map<Integer, SipConversation> CALLS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Xmpproster.RosterItem>> ROSTERS = new HashMap<>();
    private static final Map<String, Presence> PRESENCE = new HashMap<>();
    private static final Map<String, Xmppvcard.XmppVCardDetail> VCARDS = new HashMap<>();
    private static final Map<String, Set<String>> ROOMS = new HashMap<>();
    private static final List<Ldap.LdapDataEntry> DIRECTORY = new CopyOnWriteArrayList<>();
    private static final Map<String, Map<String, Genbandsopi.AddressBookEntry>> ADDRESS_BOOKS = new HashMap<>();
    private static final Map<Long, RemoteSyncItem> SYNC_ITEMS = new LinkedHashMap<>();
    private static final Map<Long, Long> SYNC_ITEM_REVS = new HashMap<>();
    private static final List<SipRemoteSync> SYNCS = new CopyOnWriteArrayList<>();
    private static final List<StrettoNotificationChannel> CHANNELS = new CopyOnWriteArrayList<>();
    private static long syncRevision;
    private static long nextServerId = 1;
    private static int fileCounter;

    // ---------------------------------------------------------------- public API for a run

    /**
     * The far end calls the registered SIP account toAccount (user@domain) from fromUri. Returns the
     * call's handle, or -1 when no such account is registered.
     */
    public static int callIn(String toAccount, String fromUri, String displayName) {
        for (SipAccount a : SIP_ACCOUNTS) {
            if (!a.getUserAtDomain().equals(toAccount)) continue;
            SipConversation c = new SipConversation(SipConversationApi.get(a), true, fromUri,
                    displayName == null ? "" : displayName);
            addCall(c);
            c.announceIncoming();
            return c.handle();
        }
        return -1;
    }

    /** The far end hangs up the call with the given handle. */
    public static void hangUp(int callHandle) {
        SipConversation c;
        synchronized (LOCK) { c = CALLS.get(callHandle); }
        if (c != null) c.remoteHangUp();
    }

    /** Handles of the calls in progress, oldest first. */
    public static List<Integer> activeCalls() {
        synchronized (LOCK) { return new ArrayList<>(CALLS.keySet()); }
    }

    /**
     * The far end from sends text to the connected account toAccount (user@domain): an XMPP chat
     * message, or a SIP MESSAGE when no XMPP account has that address. False when none is there.
     */
    public static boolean sendMessage(String toAccount, String from, String text) {
        for (XmppAccount a : XMPP_ACCOUNTS) {
            if (!a.getJid().equals(toAccount)) continue;
            Xmppaccount.XmppAccountEvents.XmppMessageEvent evt = new Xmppaccount.XmppAccountEvents.XmppMessageEvent();
            evt.setFrom(from);
            evt.setTo(toAccount);
            evt.setContent(text);
            evt.setTimestamp(System.currentTimeMillis());
            a.deliverMessage(evt);
            return true;
        }
        for (SipAccount a : SIP_ACCOUNTS) {
            if (!a.getUserAtDomain().equals(toAccount)) continue;
            Account.AccountEvents.IncomingMessageEvent evt = new Account.AccountEvents.IncomingMessageEvent();
            evt.setFrom(from);
            evt.setTo(toAccount);
            evt.setContent(text);
            a.deliverIncomingMessage(evt);
            return true;
        }
        return false;
    }

    /**
     * The contact jid (user@domain) shows a new presence (canned status as in
     * Xmpproster.CannedPresence: 0 available, 2 away, 4 busy, 10 do not disturb, 14 offline, ...)
     * to every XMPP and SIP account subscribed to it.
     */
    public static void setPresence(String jid, int cannedStatus, String note) {
        synchronized (LOCK) {
            PRESENCE.put(jid, new Presence(cannedStatus, note == null ? "" : note));
            for (XmppAccount a : XMPP_ACCOUNTS) {
                Xmpproster.RosterItem item = rosterOf(a.getJid()).get(jid);
                if (item != null) XmppRoster.get(a).presenceOf(item);
            }
        }
        Presence p = presence(jid);
        for (SipPresenceApi api : SipPresenceApi.all()) api.changed(SipPresenceApi.bare(jid), p);
    }

    /** The contact fromJid asks the connected XMPP account toAccount to see its presence. */
    public static boolean requestSubscription(String toAccount, String fromJid) {
        for (XmppAccount a : XMPP_ACCOUNTS) {
            if (!a.getJid().equals(toAccount)) continue;
            XmppRoster.get(a).subscriptionRequest(fromJid, "");
            return true;
        }
        return false;
    }

    /** The contact fromJid sends a file to the connected XMPP account toAccount. */
    public static boolean sendFile(String toAccount, String fromJid, File file) {
        for (XmppAccount a : XMPP_ACCOUNTS) {
            if (!a.getJid().equals(toAccount)) continue;
            XmppFileTransfer t = new XmppFileTransfer(XmppApiFileTransfer.get(a), true);
            t.newXmppFileTransferItem(file);
            t.announceIncoming(fromJid);
            return true;
        }
        return false;
    }

    /** Adds an entry to the directory that LDAP and Genband global address book searches read. */
    public static void addDirectoryEntry(Ldap.LdapDataEntry entry) { DIRECTORY.add(entry); }

    /** Sends a notification ("PROV", "CSM", ...) to every connected notification channel. */
    public static void pushNotification(String eventType, String eventData) {
        for (StrettoNotificationChannel c : CHANNELS) c.notification(eventType, eventData);
    }

    /** What the far end got so far (calls, messages, presence, files, ...), one line each. */
    public static List<String> received() { return new ArrayList<>(LOG); }

    // ---------------------------------------------------------------- for the stand-in classes

    static void received(String what) { LOG.add(what); }

    static void register(SipAccount a) { if (!SIP_ACCOUNTS.contains(a)) SIP_ACCOUNTS.add(a); }

    static void unregister(SipAccount a) { SIP_ACCOUNTS.remove(a); }

    static void register(XmppAccount a) {
        if (!XMPP_ACCOUNTS.contains(a)) XMPP_ACCOUNTS.add(a);
        XmppRoster.get(a).connected();
        XmppApiFileTransfer.get(a).connected();
    }

    static void unregister(XmppAccount a) { XMPP_ACCOUNTS.remove(a); }

    static void addCall(SipConversation c) { synchronized (LOCK) { CALLS.put(c.handle(), c); } }

    static void removeCall(SipConversation c) { synchronized (LOCK) { CALLS.remove(c.handle()); } }

    static final class Presence {
        final int cannedStatus;
        final String note;

        Presence(int cannedStatus, String note) {
            this.cannedStatus = cannedStatus;
            this.note = note;
        }

        /** The XMPP presence type for the canned status (see Xmpproster.ResourceItem). */
        int presenceType() {
            switch (cannedStatus) {
                case 0: case 1: return 0;
                case 2: case 3: case 5: case 6: case 7: return 2;
                case 12: return 4;
                case 14: return 5;
                default: return 3;
            }
        }
    }

    static Presence presence(String jid) { synchronized (LOCK) { return PRESENCE.get(jid); } }

    static Map<String, Xmpproster.RosterItem> rosterOf(String accountJid) {
        synchronized (LOCK) {
            Map<String, Xmpproster.RosterItem> r = ROSTERS.get(accountJid);
            if (r == null) {
                r = new LinkedHashMap<>();
                ROSTERS.put(accountJid, r);
            }
            return r;
        }
    }

    static Xmppvcard.XmppVCardDetail vCard(String jid) { synchronized (LOCK) { return VCARDS.get(jid); } }

    static void putVCard(String jid, Xmppvcard.XmppVCardDetail detail) { synchronized (LOCK) { VCARDS.put(jid, detail); } }

    static String uploadService(String domain) { return "upload." + domain; }

    /** A copy of the file in the far end's store, or null when the file cannot be read. */
    static File keepFile(File file) {
        if (file == null || !file.isFile()) return null;
        File dir = new File(System.getProperty("java.io.tmpdir"), "farend-files");
        int n;
        synchronized (LOCK) { n = ++fileCounter; }
        File copy = new File(dir, n + "-" + file.getName());
        return XmppFileTransfer.copy(file, copy) ? copy : null;
    }

    static Set<String> roomMembers(String room) {
        synchronized (LOCK) {
            Set<String> m = ROOMS.get(room);
            if (m == null) {
                m = java.util.Collections.synchronizedSet(new LinkedHashSet<>());
                ROOMS.put(room, m);
            }
            return m;
        }
    }

    static List<Ldap.LdapDataEntry> directory() { return new ArrayList<>(DIRECTORY); }

    static Map<String, Genbandsopi.AddressBookEntry> personalAddressBook(String user) {
        synchronized (LOCK) {
            Map<String, Genbandsopi.AddressBookEntry> b = ADDRESS_BOOKS.get(user);
            if (b == null) {
                b = new LinkedHashMap<>();
                ADDRESS_BOOKS.put(user, b);
            }
            return b;
        }
    }

    static void addChannel(StrettoNotificationChannel c) { if (!CHANNELS.contains(c)) CHANNELS.add(c); }

    static void removeChannel(StrettoNotificationChannel c) { CHANNELS.remove(c); }

    static void addSync(SipRemoteSync s) { if (!SYNCS.contains(s)) SYNCS.add(s); }

    static void removeSync(SipRemoteSync s) { SYNCS.remove(s); }

    static long syncRevision() { synchronized (LOCK) { return syncRevision; } }

    /** Stores an item (replacing one with the same account and client ID); returns the stored one. */
    static RemoteSyncItem syncStore(RemoteSyncItem item) {
        synchronized (LOCK) {
            long serverId = 0;
            for (RemoteSyncItem s : SYNC_ITEMS.values()) {
                if (!item.getClientID().isEmpty() && s.getAccount().equals(item.getAccount())
                        && s.getClientID().equals(item.getClientID())) {
                    serverId = s.getServerID();
                }
            }
            if (serverId == 0) serverId = nextServerId++;
            item.setServerID(serverId);
            SYNC_ITEMS.put(serverId, item);
            SYNC_ITEM_REVS.put(serverId, ++syncRevision);
            return item;
        }
    }

    static RemoteSyncItem syncUpdate(long serverId, boolean read, boolean deleted, int state, int duration) {
        synchronized (LOCK) {
            RemoteSyncItem s = SYNC_ITEMS.get(serverId);
            if (s == null) return null;
            s.setItemRead(read);
            s.setItemDeleted(deleted);
            if (state >= 0) s.setState(state);
            if (duration >= 0) s.getCallHistory().setCallDuration(duration);
            SYNC_ITEM_REVS.put(serverId, ++syncRevision);
            return s;
        }
    }

    static void syncFetch(List<String> accounts, List<Integer> itemTypes, long lowRev, long highRev, int count,
                          List<RemoteSyncItem> items, List<Long> deleted) {
        synchronized (LOCK) {
            for (RemoteSyncItem s : SYNC_ITEMS.values()) {
                long rev = SYNC_ITEM_REVS.get(s.getServerID());
                if (rev < lowRev || (highRev > 0 && rev > highRev)) continue;
                if (!accounts.isEmpty() && !accounts.contains(s.getAccount())) continue;
                if (itemTypes != null && !itemTypes.isEmpty() && !itemTypes.contains(s.getItemType())) continue;
                if (s.getItemDeleted()) deleted.add(s.getServerID());
                else items.add(s);
                if (count > 0 && items.size() + deleted.size() >= count) break;
            }
        }
    }

    /** Tells the other connections with an account of the change about it. */
    static void notifySync(SipRemoteSync from, List<RemoteSyncItem> items, List<Remotesync.RemoteSyncItemUpdate> updates) {
        for (SipRemoteSync s : SYNCS) {
            if (s == from) continue;
            Remotesync.RemoteSyncEvents.NotificationUpdateEvent evt = new Remotesync.RemoteSyncEvents.NotificationUpdateEvent();
            evt.setRev(syncRevision());
            for (RemoteSyncItem i : items) if (s.getAccounts().contains(i.getAccount())) evt.getItemsList().add(i);
            for (Remotesync.RemoteSyncItemUpdate u : updates) if (s.getAccounts().contains(u.getAccount())) evt.getItemUpdatesList().add(u);
            if (!evt.getItemsList().isEmpty() || !evt.getItemUpdatesList().isEmpty()) s.notification(evt);
        }
    }
}
