// Stand-in for the native SIP/XMPP SDK class SipRemoteSync: one connection to the stand-in
// far end's sync store (FarEnd keeps the items per account, with server IDs and revisions). Every
// request returns a request ID and is answered by an event to the connection's handler. No native
// code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItemUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class SipRemoteSync {
    private static final AtomicLong NEXT_REQUEST = new AtomicLong(1);

    private final SipRemoteSyncApi api;
    private final SipRemoteSyncHandler handler;
    private final int handle = SipPhone.newHandle();
    private Remotesync.RemoteSyncSettings settings = new Remotesync.RemoteSyncSettings();
    private List<String> accounts = new ArrayList<>();
    private volatile int state = Remotesync.ConnectionState_Disconnected;

    SipRemoteSync(SipRemoteSyncApi api, SipRemoteSyncHandler handler) {
        this.api = api;
        this.handler = handler;
    }

    public int handle() { return handle; }

    public void ConfigureSettings(Remotesync.RemoteSyncSettings settings) {
        this.settings = settings;
        this.accounts = new ArrayList<>(settings.getAccounts());
    }

    public void setAccounts(List<String> accounts) { this.accounts = new ArrayList<>(accounts); }

    public List<String> getAccounts() { return accounts; }

    public long Connect() {
        long id = NEXT_REQUEST.getAndIncrement();
        setState(Remotesync.ConnectionState_Connecting);
        // Unlike the SDK, which opens the WebSocket and learns the outcome from the server, this
        // stub only checks that the URL is non-empty, so any other URL reaches Connected before
        // Connect returns.
        if (settings.getWebSocketSettings().getWebSocketURL().isEmpty()) {
            setState(Remotesync.ConnectionState_Failed);
        } else {
            FarEnd.addSync(this);
            setState(Remotesync.ConnectionState_Connected);
        }
        return id;
    }

    public long Disconnect() {
        long id = NEXT_REQUEST.getAndIncrement();
        FarEnd.removeSync(this);
        setState(Remotesync.ConnectionState_Disconnected);
        return id;
    }

    /** Stores the items; an item whose account and client ID are stored already replaces it. */
    public long SyncItems(List<RemoteSyncItem> items) {
        final long id = NEXT_REQUEST.getAndIncrement();
        if (!connected(id)) return id;
        final RemoteSyncEvents.SyncItemsCompleteEvent evt = new RemoteSyncEvents.SyncItemsCompleteEvent();
        evt.setRequestID(id);
        List<RemoteSyncItem> stored = new ArrayList<>();
        synchronized (FarEnd.LOCK) {
            for (RemoteSyncItem item : items) {
                RemoteSyncItem s = FarEnd.syncStore(item);
                stored.add(s);
                FarEnd.received("Sync item of " + s.getAccount() + " from " + s.getFrom() + " to " + s.getTo());
                // an SMS API account's outgoing message: the server texts it
                if (s.getAccount().startsWith("tel:") && s.getSource() == 1) {
                    FarEnd.received("SMS from " + s.getFrom() + " to " + s.getTo() + ": " + s.getContent());
                }
                evt.getItemsList().add(update(s));
            }
            evt.setRev(FarEnd.syncRevision());
        }
        fire(h -> h.onSyncItemsComplete(this, evt));
        FarEnd.notifySync(this, stored, new ArrayList<>());
        return id;
    }

    /**
     * The stored items of the account (all accounts of the connection when empty) whose revision
     * lies in lowRevision..highRevision (0 = no upper bound), of the given item types (all when
     * empty), at most count (0 = all), and the server IDs deleted in that range.
     */
    public long FetchRangeRevision(long lowRevision, long highRevision, List<Integer> itemTypes, String account, int count) {
        final long id = NEXT_REQUEST.getAndIncrement();
        if (!connected(id)) return id;
        final RemoteSyncEvents.FetchRangeCompleteEvent evt = new RemoteSyncEvents.FetchRangeCompleteEvent();
        evt.setRequestID(id);
        List<String> wanted = account == null || account.isEmpty() ? accounts : java.util.Collections.singletonList(account);
        FarEnd.syncFetch(wanted, itemTypes, lowRevision, highRevision, count, evt.getItemsList(), evt.getDeletedServerIDsList());
        fire(h -> h.onFetchRangeComplete(this, evt));
        return id;
    }

    public long UpdateItem(long serverID, String clientID, boolean isRead, boolean isDeleted, int itemState, int callDuration) {
        final long id = NEXT_REQUEST.getAndIncrement();
        if (!connected(id)) return id;
        RemoteSyncItem s = FarEnd.syncUpdate(serverID, isRead, isDeleted, itemState, callDuration);
        if (s == null) {
            error(id, "404", "No item " + serverID);
            return id;
        }
        final RemoteSyncEvents.UpdateItemCompleteEvent evt = new RemoteSyncEvents.UpdateItemCompleteEvent();
        evt.setRequestID(id);
        evt.setRev(FarEnd.syncRevision());
        RemoteSyncItemUpdate u = update(s);
        u.setClientID(clientID);
        evt.setDelta(u);
        fire(h -> h.onUpdateItemComplete(this, evt));
        List<RemoteSyncItemUpdate> ups = new ArrayList<>();
        ups.add(u);
        FarEnd.notifySync(this, new ArrayList<>(), ups);
        return id;
    }

    public long UpdateItems(List<String> accounts, List<Integer> itemTypes, List<String> conversationIDs,
                            List<Long> serverIDs, boolean isRead, boolean isDeleted) {
        final long id = NEXT_REQUEST.getAndIncrement();
        if (!connected(id)) return id;
        final RemoteSyncEvents.UpdateItemsCompleteEvent evt = new RemoteSyncEvents.UpdateItemsCompleteEvent();
        evt.setRequestID(id);
        evt.setIsRead(isRead);
        evt.setIsDeleted(isDeleted);
        List<RemoteSyncItemUpdate> ups = new ArrayList<>();
        // without server IDs, the items of the conversations
        if (serverIDs.isEmpty()) serverIDs = FarEnd.syncConversationItems(accounts, itemTypes, conversationIDs);
        for (Long serverID : serverIDs) {
            RemoteSyncItem s = FarEnd.syncUpdate(serverID, isRead, isDeleted, -1, -1);
            if (s == null) continue;
            evt.getServerIDsList().add(serverID);
            ups.add(update(s));
        }
        evt.setRev(FarEnd.syncRevision());
        fire(h -> h.onUpdateItemsComplete(this, evt));
        FarEnd.notifySync(this, new ArrayList<>(), ups);
        return id;
    }

    /** The server's clock, to work out the client's offset from it. */
    public long GetServerTimestamp() {
        final long id = NEXT_REQUEST.getAndIncrement();
        final RemoteSyncEvents.TimestampResponseEvent evt = new RemoteSyncEvents.TimestampResponseEvent();
        evt.setRequestID(id);
        // This stub reports the local System.currentTimeMillis() rather than a clock read from a
        // server, so a client offset worked out from it comes to about zero.
        evt.setTimestamp(System.currentTimeMillis());
        fire(h -> h.onTimestampResponse(this, evt));
        return id;
    }

    // Call history item state: bits 0-7 the call type, bits 8-15 the feature utilization.

    public int GetCallHistoryTypeHelper(int state) { return state & 0xff; }

    public int SetCallHistoryTypeBitsHelper(int callType, int state) { return (state & ~0xff) | (callType & 0xff); }

    public int GetCallFeatureUtilizationHelper(int state) { return (state >> 8) & 0xff; }

    public int SetCallFeatureUtilizationBitsHelper(int utilization, int state) {
        return (state & ~0xff00) | ((utilization & 0xff) << 8);
    }

    void notification(final RemoteSyncEvents.NotificationUpdateEvent evt) {
        fire(h -> h.onNotificationUpdate(this, evt));
    }

    private boolean connected(long id) {
        if (state == Remotesync.ConnectionState_Connected) return true;
        error(id, "503", "Not connected");
        return false;
    }

    private void error(long id, String code, String message) {
        final RemoteSyncEvents.OnErrorEvent evt = new RemoteSyncEvents.OnErrorEvent();
        evt.setRequestID(id);
        evt.setErrorCode(code);
        evt.setErrorMessage(message);
        fire(h -> h.onError(this, evt));
    }

    private static RemoteSyncItemUpdate update(RemoteSyncItem s) {
        RemoteSyncItemUpdate u = new RemoteSyncItemUpdate();
        u.setServerID(s.getServerID());
        u.setClientID(s.getClientID());
        u.setAccount(s.getAccount());
        u.setConversationID(s.getConversationID());
        u.setItemRead(s.getItemRead());
        u.setItemDeleted(s.getItemDeleted());
        u.setItemState(s.getState());
        u.setClientCreatedTime(s.getClientTimestamp());
        return u;
    }

    private void setState(int newState) {
        final RemoteSyncEvents.ConnectionStateEvent evt = new RemoteSyncEvents.ConnectionStateEvent();
        evt.setPreviousState(state);
        evt.setCurrentState(newState);
        state = newState;
        fire(h -> h.onConnectionState(this, evt));
    }

    private void fire(SdkApi.Each<SipRemoteSyncHandler> each) {
        api.getPhone().post(0, () -> {
            if (api.getHandlers().contains(handler)) each.call(handler);
        });
    }
}
