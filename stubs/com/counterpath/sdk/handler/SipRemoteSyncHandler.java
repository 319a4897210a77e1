// Stand-in for the native SIP/XMPP SDK interface handler.SipRemoteSyncHandler: remote sync
// events, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;

public interface SipRemoteSyncHandler {
    default void onConnectionState(SipRemoteSync sync, RemoteSyncEvents.ConnectionStateEvent evt) {}
    default void onSyncItemsComplete(SipRemoteSync sync, RemoteSyncEvents.SyncItemsCompleteEvent evt) {}
    default void onFetchRangeComplete(SipRemoteSync sync, RemoteSyncEvents.FetchRangeCompleteEvent evt) {}
    default void onUpdateItemComplete(SipRemoteSync sync, RemoteSyncEvents.UpdateItemCompleteEvent evt) {}
    default void onUpdateItemsComplete(SipRemoteSync sync, RemoteSyncEvents.UpdateItemsCompleteEvent evt) {}
    default void onNotificationUpdate(SipRemoteSync sync, RemoteSyncEvents.NotificationUpdateEvent evt) {}
    default void onTimestampResponse(SipRemoteSync sync, RemoteSyncEvents.TimestampResponseEvent evt) {}
    default void onError(SipRemoteSync sync, RemoteSyncEvents.OnErrorEvent evt) {}
}
