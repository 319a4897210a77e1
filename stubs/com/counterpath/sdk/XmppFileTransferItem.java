// Stand-in for the native SIP/XMPP SDK class XmppFileTransferItem: one file of an XMPP file
// transfer. No native code, no network.
package com.counterpath.sdk;

import java.io.File;

public class XmppFileTransferItem {
    enum State { Pending, Accepted, Rejected, Done }

    private final XmppFileTransfer transfer;
    private final int handle = SipPhone.newHandle();
    /** Outgoing: the file to send. Incoming: the far end's file. */
    final File source;
    /** Incoming: where acceptItem asked the file to go. */
    File target;
    volatile State state = State.Pending;

    XmppFileTransferItem(XmppFileTransfer transfer, File source) {
        this.transfer = transfer;
        this.source = source;
    }

    public int handle() { return handle; }

    public XmppFileTransfer getTransfer() { return transfer; }

    /** Incoming item: take it into the given file (when the transfer is accepted). */
    public void acceptItem(File file) {
        target = file;
        state = State.Accepted;
    }

    /** Incoming item: decline it. */
    public void rejectItem() {
        if (state == State.Done) return;
        state = State.Rejected;
        transfer.itemEnded(this, com.counterpath.sdk.pb.Xmppfiletransfer.EndReason_LocalCancel, "");
    }

    /** Stops the item; it ends with a local cancel. */
    public void cancelItem(String reason, int code) {
        if (state == State.Done) return;
        transfer.itemEnded(this, com.counterpath.sdk.pb.Xmppfiletransfer.EndReason_LocalCancel, "");
    }
}
