// Stand-in for the native SIP/XMPP SDK: the far end of every stand-in account, i.e. the
// servers and the other parties. It keeps what the app's accounts send (rosters, vCards, address
// books, sync items, room members and owners, files; conferences: VccsBridge) and answers from
// that. A run plays the other party through the public static methods below. No native code, no
// network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Genbandsopi;
import com.counterpath.sdk.pb.Ldap;
import com.counterpath.sdk.pb.PushToTalk;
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

    /** Largest file the upload service takes (announced to accounts as they connect). */
    private static volatile long uploadMaxFileSize = 100L * 1024 * 1024;

    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final List<SipAccount> SIP_ACCOUNTS = new CopyOnWriteArrayList<>();
    private static final List<XmppAccount> XMPP_ACCOUNTS = new CopyOnWriteArrayList<>();
    private static final Map<Integer, SipConversation> CALLS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Xmpproster.RosterItem>> ROSTERS = new HashMap<>();
    private static final Map<String, Presence> PRESENCE = new HashMap<>();
    private static final Map<String, Xmppvcard.XmppVCardDetail> VCARDS = new HashMap<>();
    private static final Map<String, Set<String>> ROOMS = new LinkedHashMap<>();
    private static final Map<String, String> ROOM_OWNERS = new HashMap<>();
    private static final List<XmppMultiUserChat> ROOM_CHATS = new CopyOnWriteArrayList<>();
    private static final Map<String, Map<String, Integer>> BOOKMARKS = new HashMap<>();
    private static final List<Ldap.LdapDataEntry> DIRECTORY = new CopyOnWriteArrayList<>();
    private static final Map<String, Map<String, Genbandsopi.AddressBookEntry>> ADDRESS_BOOKS = new HashMap<>();
    private static final Map<Long, RemoteSyncItem> SYNC_ITEMS = new LinkedHashMap<>();
    private static final Map<Long, Long> SYNC_ITEM_REVS = new HashMap<>();
    private static final List<SipRemoteSync> SYNCS = new CopyOnWriteArrayList<>();
    private static final List<StrettoNotificationChannel> CHANNELS = new CopyOnWriteArrayList<>();
    private static volatile int outgoingAnswer = 200;
    private static volatile float lossPercent;
    private static volatile int jitter = 10;
    private static final List<PushToTalkApi> PTT_SERVICES = new CopyOnWriteArrayList<>();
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

    /**
     * How the far end answers the calls placed from now on: 200 answers (the default), another
     * SIP status ends the call after it rang (486 busy, 603 declined, 480 no answer).
     */
    public static void answerOutgoingWith(int sipStatus) { outgoingAnswer = sipStatus; }

    /** The far end puts the call with the given handle on hold (true) or takes it off hold. */
    public static void hold(int callHandle, boolean hold) {
        SipConversation c;
        synchronized (LOCK) { c = CALLS.get(callHandle); }
        if (c != null) c.remoteHold(hold);
    }

    /** The network between the app and the far end, as the calls' statistics report it. */
    public static void setNetworkQuality(float packetLossPercent, int jitterMs) {
        lossPercent = packetLossPercent;
        jitter = jitterMs;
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
        return sendMessage(toAccount, from, text, "");
    }

    /**
     * As sendMessage; a SIP MESSAGE carries the message type (SipMessageType: "IM", "SMS", ...,
     * empty for none).
     */
    public static boolean sendMessage(String toAccount, String from, String text, String sipMessageType) {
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
            evt.setMessageType(sipMessageType);
            a.deliverIncomingMessage(evt);
            return true;
        }
        return false;
    }

    /**
     * The far end from starts (true) or stops (false) typing to the connected XMPP account
     * toAccount (an XMPP chat state). False when no such account is there.
     */
    public static boolean typing(String toAccount, String from, boolean composing) {
        for (XmppAccount a : XMPP_ACCOUNTS) {
            if (!a.getJid().equals(toAccount)) continue;
            Xmppaccount.XmppAccountEvents.XmppChatStateEvent evt = new Xmppaccount.XmppAccountEvents.XmppChatStateEvent();
            evt.setFrom(from);
            evt.setComposing(composing);
            a.deliverChatState(evt);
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

    /**
     * The contact fromJid asks the connected XMPP account toAccount to see its presence, or (a SIP
     * presence subscription) the registered SIP account toAccount. False when neither is there.
     */
    public static boolean requestSubscription(String toAccount, String fromJid) {
        for (XmppAccount a : XMPP_ACCOUNTS) {
            if (!a.getJid().equals(toAccount)) continue;
            XmppRoster.get(a).subscriptionRequest(fromJid, "");
            return true;
        }
        for (SipAccount a : SIP_ACCOUNTS) {
            if (!a.getUserAtDomain().equals(toAccount)) continue;
            SipPresenceApi.get(a).subscriptionRequest(fromJid);
            return true;
        }
        return false;
    }

    /** How XMPP contacts answer the user's presence subscription requests: accept, refuse or leave them waiting. */
    public enum SubscriptionAnswer { ACCEPT, REFUSE, WAIT }

    private static volatile SubscriptionAnswer subscriptionAnswer = SubscriptionAnswer.ACCEPT;

    /** Contacts answer the user's presence subscription requests so from then on (ACCEPT at first). */
    public static void answerSubscriptionsWith(SubscriptionAnswer answer) { subscriptionAnswer = answer; }

    static SubscriptionAnswer subscriptionAnswer() { return subscriptionAnswer; }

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

    /** The voicemail server notifies the SIP account (user@domain) of its new and saved messages. */
    public static void voicemail(String account, int newCount, int savedCount) {
        SipMwiApi.mailbox(account, newCount > 0, true, newCount, savedCount);
    }

    /** The voicemail server notifies the SIP account only whether messages wait, with no counts. */
    public static void voicemail(String account, boolean waiting) { SipMwiApi.mailbox(account, waiting, false, 0, 0); }

    /**
     * The user owner (user@domain) starts its conference at the conference bridge, titled title,
     * with the participant PIN pin ("" none), and joins it as its moderator. Returns its join link.
     */
    public static String startConference(String owner, String title, String pin) {
        return VccsBridge.start(owner, title, pin);
    }

    /**
     * A participant joins the conference of the join link; returns its participant number, or -1
     * when the conference is unknown or locked.
     */
    public static int joinConference(String link, String displayName, String sipUser) {
        return VccsBridge.join(link, displayName, sipUser);
    }

    /** The host of the conference of the join link locks it (no one else joins) or unlocks it. */
    public static void lockConference(String link, boolean locked) {
        VccsBridge.lock(link, locked);
    }

    /** The conference of the join link as the bridge keeps it (PIN, moderation, options), or null. */
    public static com.counterpath.sdk.pb.VccsConference.ConferenceDetails conference(String link) {
        return VccsBridge.details(link);
    }

    /** The participants of the conference of the join link, with their states. */
    public static List<com.counterpath.sdk.pb.VccsConference.ParticipantStatus> conferenceParticipants(String link) {
        return VccsBridge.participants(link);
    }

    /**
     * The user's other device (deviceName) logged a call of the account (user@domain) with
     * remoteUri: the sync server stores it as a call history item (callType as the SDK's call
     * history types: 0 incoming, 1 outgoing, 2 missed) and tells the account's connected syncs.
     * Returns the item's server ID.
     */
    public static long callHistoryFromAnotherDevice(String account, String remoteUri, String remoteName, int callType,
                                                    String deviceName) {
        RemoteSyncItem item = new RemoteSyncItem();
        item.setAccount("sip:" + account);
        item.setItemType(3);
        item.setState(callType);
        item.setFrom(callType == 1 ? item.getAccount() : remoteUri);
        item.setTo(callType == 1 ? remoteUri : item.getAccount());
        item.setClientTimestamp(System.currentTimeMillis());
        Remotesync.RemoteSyncCallHistory history = new Remotesync.RemoteSyncCallHistory();
        history.setRemoteName(remoteName);
        history.setPrimaryDeviceHash(deviceName);
        history.setPrimaryDeviceName(deviceName);
        item.setCallHistory(history);
        return syncItemFromAnotherDevice(item);
    }

    /** The user's other device stored the item at the sync server, which tells the account's connected syncs; returns its server ID. */
    public static long syncItemFromAnotherDevice(RemoteSyncItem item) {
        RemoteSyncItem stored = syncStore(item);
        notifySync(null, java.util.Collections.singletonList(stored), new ArrayList<>());
        return stored.getServerID();
    }

    /** The items the sync server keeps. */
    public static List<RemoteSyncItem> syncItems() { synchronized (LOCK) { return new ArrayList<>(SYNC_ITEMS.values()); } }

    /**
     * The far end (username, displayName) takes the floor in the push-to-talk channel, in every
     * connected service that listens to it. Returns how many sessions hear it.
     */
    public static int pttTalk(String channelId, String username, String displayName) {
        PushToTalk.PttIdentity talker = new PushToTalk.PttIdentity();
        talker.setUserName(username);
        talker.setDisplayName(displayName == null ? "" : displayName);
        int heard = 0;
        for (PushToTalkApi api : PTT_SERVICES) if (api.remoteTalks(channelId, talker)) heard++;
        return heard;
    }

    /** The far end lets go of the floor in the push-to-talk channel. */
    public static void pttStopTalking(String channelId) {
        for (PushToTalkApi api : PTT_SERVICES) api.remoteStops(channelId);
    }

    /** The rooms of the far end's chat room service (their JIDs), oldest first. */
    public static List<String> rooms() {
        synchronized (LOCK) { return new ArrayList<>(ROOMS.keySet()); }
    }

    /** The member fromJid says text in the room: the app's accounts in the room get it. False when none is in it. */
    public static boolean sayInRoom(String room, String fromJid, String text) {
        roomMember(room, fromJid);
        return roomMessage(room, fromJid, fromJid.split("@")[0], text) > 0;
    }

    /**
     * The member fromJid invites the connected XMPP account toAccount to the room (made when new)
     * with the reason. False when no such account is connected or none listens to its rooms.
     */
    public static boolean inviteToRoom(String toAccount, String room, String fromJid, String reason) {
        for (XmppAccount a : XMPP_ACCOUNTS) {
            if (!a.getJid().equals(toAccount) || !a.isConnected() || XmppMultiUserChatApi.get(a).getHandlers().isEmpty()) continue;
            roomMember(room, fromJid);
            XmppMultiUserChatApi.get(a).newMultiUserChat().invited(room, fromJid, reason);
            return true;
        }
        return false;
    }

    /**
     * The rooms that the server's private storage keeps for the account, with their notification
     * levels (0 all, 1 mentions, 2 none), as the app (or another device of the user) stored them.
     */
    public static Map<String, Integer> roomBookmarks(String accountJid) {
        synchronized (LOCK) { return new LinkedHashMap<>(BOOKMARKS.getOrDefault(accountJid, new LinkedHashMap<>())); }
    }

    /** Another device of the user bookmarks the room for the account, with the notification level. */
    public static void bookmarkRoom(String accountJid, String room, int notificationsLevel) {
        roomMembers(room);
        synchronized (LOCK) { BOOKMARKS.computeIfAbsent(accountJid, k -> new LinkedHashMap<>()).put(room, notificationsLevel); }
    }

    /** What the far end got so far (calls, messages, presence, files, ...), one line each. */
    public static List<String> received() { return new ArrayList<>(LOG); }

    // ---------------------------------------------------------------- for the stand-in classes

    static void received(String what) { LOG.add(what); }

    static int outgoingAnswer() { return outgoingAnswer; }

    static float packetLossPercent() { return lossPercent; }

    static int jitterMs() { return jitter; }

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

    /** The far end keeps the vCard of jid (a run gives a buddy one; the app stores its own here). */
    public static void putVCard(String jid, Xmppvcard.XmppVCardDetail detail) { synchronized (LOCK) { VCARDS.put(jid, detail); } }

    static String uploadService(String domain) { return "upload." + domain; }

    static long uploadMaxFileSize() { return uploadMaxFileSize; }

    /** Sets the largest file the upload service takes, for the accounts that connect from then on. */
    public static void setUploadMaxFileSize(long bytes) { uploadMaxFileSize = bytes; }

    /** A copy of the file in the far end's store, or null when the file cannot be read. */
    static File keepFile(File file) {
        if (file == null || !file.isFile()) return null;
        File dir = new File(System.getProperty("java.io.tmpdir"), "farend-files");
        int n;
        synchronized (LOCK) { n = ++fileCounter; }
        File copy = new File(dir, n + "-" + file.getName());
        return XmppFileTransfer.copy(file, copy) ? copy : null;
    }

    /** A joined (true) or left room of an app's account. */
    static void roomChat(XmppMultiUserChat chat, boolean joined) {
        if (joined) ROOM_CHATS.add(chat); else ROOM_CHATS.remove(chat);
    }

    /** Hands the room's message to each app account in the room; returns how many got it. */
    static int roomMessage(String room, String fromJid, String nickname, String text) {
        int n = 0;
        for (XmppMultiUserChat c : ROOM_CHATS) {
            if (!c.getRoom().equals(room)) continue;
            c.deliver(fromJid, nickname, text);
            n++;
        }
        return n;
    }

    static void roomBookmarks(String accountJid, Map<String, Integer> bookmarks) {
        synchronized (LOCK) { BOOKMARKS.put(accountJid, new LinkedHashMap<>(bookmarks)); }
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

    /** jid joins, speaks in or invites to the room: a member of it, and its owner when it is the room's first. */
    static void roomMember(String room, String jid) {
        synchronized (LOCK) {
            roomMembers(room).add(jid);
            ROOM_OWNERS.putIfAbsent(room, jid);
        }
    }

    /** The room's owner list: who made it (none while no one joined, spoke in or invited to it). */
    static List<String> roomOwners(String room) {
        synchronized (LOCK) { return ROOM_OWNERS.containsKey(room) ? List.of(ROOM_OWNERS.get(room)) : List.of(); }
    }

    static List<Ldap.LdapDataEntry> directory() { return new ArrayList<>(DIRECTORY); }

    public static Map<String, Genbandsopi.AddressBookEntry> personalAddressBook(String user) {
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

    static void addPttService(PushToTalkApi api) {
        if (!PTT_SERVICES.contains(api)) PTT_SERVICES.add(api);
        PushToTalk.PttServiceSettings s = api.getSettings();
        StringBuilder ranges = new StringBuilder();
        for (PushToTalk.PttUnicastIpRange r : s.getUnicastIpRangesList()) ranges.append(' ').append(r.getStart()).append('-').append(r.getEnd());
        received("PTT service of " + s.getLocalIdentity().getUserName() + " on port " + s.getUnicastPort() + ", ranges"
                + ranges + ", conference service " + s.getConfServiceAddress() + ", channels " + s.getChannelsList());
    }

    static void removePttService(PushToTalkApi api) { PTT_SERVICES.remove(api); }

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

    /** The server IDs of the stored items of the conversations (of the accounts and item types; all when empty). */
    static List<Long> syncConversationItems(List<String> accounts, List<Integer> itemTypes, List<String> conversationIDs) {
        List<RemoteSyncItem> items = new ArrayList<>();
        syncFetch(accounts, itemTypes, 0, 0, 0, items, new ArrayList<>());
        List<Long> ids = new ArrayList<>();
        for (RemoteSyncItem s : items) if (conversationIDs.contains(s.getConversationID())) ids.add(s.getServerID());
        return ids;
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
