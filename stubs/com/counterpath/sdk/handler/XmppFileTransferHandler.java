// Stand-in for the native SIP/XMPP SDK interface handler.XmppFileTransferHandler: XMPP file
// transfer events, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppFileTransfer;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

public interface XmppFileTransferHandler {
    void onServiceAvailability(XmppAccount account, XmppFileTransferEvents.ServiceAvailabilityEvent evt);
    void onNewFileTransferEvent(XmppFileTransfer transfer, XmppFileTransferEvents.NewFileTransferEvent evt);
    void onFileTransferEndedEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferEndedEvent evt);
    void onFileTransferItemEndedEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemEndedEvent evt);
    void onFileTransferItemProgressEvent(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferItemProgressEvent evt);
    void onErrorEvent(XmppFileTransfer transfer, XmppFileTransferEvents.ErrorEvent evt);
}
