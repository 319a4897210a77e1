// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Remotesync (remote sync of call
// history and messages), as plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Remotesync {
    private Remotesync() {}

    /** ConnectionStateEvent states. */
    public static final int ConnectionState_Disconnected = 0;
    public static final int ConnectionState_Connecting = 1;
    public static final int ConnectionState_Connected = 2;
    public static final int ConnectionState_Failed = 3;

    public static class ClientDeviceInfo {
        private String clientDeviceHash = "", clientDeviceName = "", clientDevicePlatform = "";

        public String getClientDeviceHash() { return clientDeviceHash; }
        public void setClientDeviceHash(String v) { clientDeviceHash = v; }
        public String getClientDeviceName() { return clientDeviceName; }
        public void setClientDeviceName(String v) { clientDeviceName = v; }
        public String getClientDevicePlatform() { return clientDevicePlatform; }
        public void setClientDevicePlatform(String v) { clientDevicePlatform = v; }
    }

    public static class RemoteSyncSettings {
        private WebSocketSettings webSocketSettings = new WebSocketSettings();
        private List<String> accounts = new ArrayList<>();
        private ClientDeviceInfo clientDeviceInfo = new ClientDeviceInfo();
        private String password = "";

        public WebSocketSettings getWebSocketSettings() { return webSocketSettings; }
        public void setWebSocketSettings(WebSocketSettings v) { webSocketSettings = v; }
        public List<String> getAccounts() { return accounts; }
        public void setAccounts(List<String> v) { accounts = new ArrayList<>(v); }
        public ClientDeviceInfo getClientDeviceInfo() { return clientDeviceInfo; }
        public void setClientDeviceInfo(ClientDeviceInfo v) { clientDeviceInfo = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
    }

    public static class RemoteSyncCallHistory {
        private String remoteName = "", associatedUri = "", associatedNumber = "", primaryDeviceHash = "",
                primaryDeviceName = "";
        private int callDuration;
        private int statusCode;

        public String getRemoteName() { return remoteName; }
        public void setRemoteName(String v) { remoteName = v; }
        public String getAssociatedUri() { return associatedUri; }
        public void setAssociatedUri(String v) { associatedUri = v; }
        public String getAssociatedNumber() { return associatedNumber; }
        public void setAssociatedNumber(String v) { associatedNumber = v; }
        public String getPrimaryDeviceHash() { return primaryDeviceHash; }
        public void setPrimaryDeviceHash(String v) { primaryDeviceHash = v; }
        public String getPrimaryDeviceName() { return primaryDeviceName; }
        public void setPrimaryDeviceName(String v) { primaryDeviceName = v; }
        /** Seconds. */
        public int getCallDuration() { return callDuration; }
        public void setCallDuration(int v) { callDuration = v; }
        /** SIP status code that ended the call, 0 when none. */
        public int getStatusCode() { return statusCode; }
        public void setStatusCode(int v) { statusCode = v; }
    }

    public static class RemoteSyncItem {
        private long serverID;
        private String clientID = "", uniqueID = "", account = "", from = "", to = "", content = "",
                contentType = "", conversationID = "";
        private int itemType, source, state;
        private long clientTimestamp;
        private boolean itemRead, itemDeleted;
        private RemoteSyncCallHistory callHistory = new RemoteSyncCallHistory();

        public long getServerID() { return serverID; }
        public void setServerID(long v) { serverID = v; }
        public String getClientID() { return clientID; }
        public void setClientID(String v) { clientID = v; }
        public String getUniqueID() { return uniqueID; }
        public void setUniqueID(String v) { uniqueID = v; }
        public String getAccount() { return account; }
        public void setAccount(String v) { account = v; }
        public String getFrom() { return from; }
        public void setFrom(String v) { from = v; }
        public String getTo() { return to; }
        public void setTo(String v) { to = v; }
        public String getContent() { return content; }
        public void setContent(String v) { content = v; }
        public String getContentType() { return contentType; }
        public void setContentType(String v) { contentType = v; }
        public String getConversationID() { return conversationID; }
        public void setConversationID(String v) { conversationID = v; }
        /** 0 IM, 3 call history. */
        public int getItemType() { return itemType; }
        public void setItemType(int v) { itemType = v; }
        /** 0 incoming (remote), 1 outgoing (local). */
        public int getSource() { return source; }
        public void setSource(int v) { source = v; }
        /** Bits from SipRemoteSync's call history helpers. */
        public int getState() { return state; }
        public void setState(int v) { state = v; }
        public long getClientTimestamp() { return clientTimestamp; }
        public void setClientTimestamp(long v) { clientTimestamp = v; }
        public boolean getItemRead() { return itemRead; }
        public void setItemRead(boolean v) { itemRead = v; }
        public boolean getItemDeleted() { return itemDeleted; }
        public void setItemDeleted(boolean v) { itemDeleted = v; }
        public RemoteSyncCallHistory getCallHistory() { return callHistory; }
        public void setCallHistory(RemoteSyncCallHistory v) { callHistory = v; }
    }

    /** A change of a stored item: read or deleted flags, state. */
    public static class RemoteSyncItemUpdate {
        private long serverID;
        private String clientID = "", account = "", conversationID = "";
        private boolean itemRead, itemDeleted;
        private int itemState;
        private long clientCreatedTime;

        public long getServerID() { return serverID; }
        public void setServerID(long v) { serverID = v; }
        public String getClientID() { return clientID; }
        public void setClientID(String v) { clientID = v; }
        public String getAccount() { return account; }
        public void setAccount(String v) { account = v; }
        public String getConversationID() { return conversationID; }
        public void setConversationID(String v) { conversationID = v; }
        public boolean getItemRead() { return itemRead; }
        public void setItemRead(boolean v) { itemRead = v; }
        public boolean getItemDeleted() { return itemDeleted; }
        public void setItemDeleted(boolean v) { itemDeleted = v; }
        public int getItemState() { return itemState; }
        public void setItemState(int v) { itemState = v; }
        public long getClientCreatedTime() { return clientCreatedTime; }
        public void setClientCreatedTime(long v) { clientCreatedTime = v; }
    }

    public static final class RemoteSyncEvents {
        private RemoteSyncEvents() {}

        public static class ConnectionStateEvent {
            private int previousState, currentState;

            public int getPreviousState() { return previousState; }
            public void setPreviousState(int v) { previousState = v; }
            public int getCurrentState() { return currentState; }
            public void setCurrentState(int v) { currentState = v; }
        }

        /** Answer to SyncItems: the stored items with their server IDs. */
        public static class SyncItemsCompleteEvent {
            private long requestID, rev;
            private List<RemoteSyncItemUpdate> items = new ArrayList<>();

            public long getRequestID() { return requestID; }
            public void setRequestID(long v) { requestID = v; }
            public long getRev() { return rev; }
            public void setRev(long v) { rev = v; }
            public List<RemoteSyncItemUpdate> getItemsList() { return items; }
        }

        /** Answer to a fetch: the stored items of the range, and the server IDs deleted. */
        public static class FetchRangeCompleteEvent {
            private long requestID;
            private List<RemoteSyncItem> items = new ArrayList<>();
            private List<Long> deletedServerIDs = new ArrayList<>();

            public long getRequestID() { return requestID; }
            public void setRequestID(long v) { requestID = v; }
            public List<RemoteSyncItem> getItemsList() { return items; }
            public List<Long> getDeletedServerIDsList() { return deletedServerIDs; }
        }

        public static class UpdateItemCompleteEvent {
            private long requestID, rev;
            private RemoteSyncItemUpdate delta = new RemoteSyncItemUpdate();

            public long getRequestID() { return requestID; }
            public void setRequestID(long v) { requestID = v; }
            public long getRev() { return rev; }
            public void setRev(long v) { rev = v; }
            public RemoteSyncItemUpdate getDelta() { return delta; }
            public void setDelta(RemoteSyncItemUpdate v) { delta = v; }
        }

        public static class UpdateItemsCompleteEvent {
            private long requestID, rev;
            private List<Long> serverIDs = new ArrayList<>();
            private boolean isRead, isDeleted;

            public long getRequestID() { return requestID; }
            public void setRequestID(long v) { requestID = v; }
            public long getRev() { return rev; }
            public void setRev(long v) { rev = v; }
            public List<Long> getServerIDsList() { return serverIDs; }
            public boolean getIsRead() { return isRead; }
            public void setIsRead(boolean v) { isRead = v; }
            public boolean getIsDeleted() { return isDeleted; }
            public void setIsDeleted(boolean v) { isDeleted = v; }
        }

        /** Pushed by the server when another client changed the store. */
        public static class NotificationUpdateEvent {
            private long rev;
            private List<RemoteSyncItem> items = new ArrayList<>();
            private List<RemoteSyncItemUpdate> itemUpdates = new ArrayList<>();

            public long getRev() { return rev; }
            public void setRev(long v) { rev = v; }
            public List<RemoteSyncItem> getItemsList() { return items; }
            public List<RemoteSyncItemUpdate> getItemUpdatesList() { return itemUpdates; }
        }

        public static class TimestampResponseEvent {
            private long requestID, timestamp;

            public long getRequestID() { return requestID; }
            public void setRequestID(long v) { requestID = v; }
            public long getTimestamp() { return timestamp; }
            public void setTimestamp(long v) { timestamp = v; }
        }

        public static class OnErrorEvent {
            private long requestID;
            private String errorCode = "", errorMessage = "";

            public long getRequestID() { return requestID; }
            public void setRequestID(long v) { requestID = v; }
            public String getErrorCode() { return errorCode; }
            public void setErrorCode(String v) { errorCode = v; }
            public String getErrorMessage() { return errorMessage; }
            public void setErrorMessage(String v) { errorMessage = v; }
        }
    }
}
