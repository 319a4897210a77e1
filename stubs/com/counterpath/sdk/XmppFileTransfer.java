// Stand-in for the native SIP/XMPP SDK class XmppFileTransfer: an XMPP file transfer with the
// stand-in far end (FarEnd). Outgoing: start() sends each file (to a contact, or to the upload
// service, which gives back a file: URI of the far end's copy), with progress and end events.
// Incoming (FarEnd.sendFile): the items are copied into the files given to acceptItem once the
// transfer is accepted. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppfiletransfer;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class XmppFileTransfer {
    private final XmppApiFileTransfer api;
    private final int handle = SipPhone.newHandle();
    private final boolean incoming;
    private final List<XmppFileTransferItem> items = new ArrayList<>();
    private String remoteAddress = "";
    private boolean started;
    private boolean ended;

    XmppFileTransfer(XmppApiFileTransfer api, boolean incoming) {
        this.api = api;
        this.incoming = incoming;
    }

    public int handle() { return handle; }

    public XmppApiFileTransfer getApi() { return api; }

    public boolean isIncoming() { return incoming; }

    public String getRemoteAddress() { return remoteAddress; }

    public void addParticipant(String address) { remoteAddress = address; }

    public synchronized XmppFileTransferItem newXmppFileTransferItem(File file) {
        XmppFileTransferItem item = new XmppFileTransferItem(this, file);
        items.add(item);
        return item;
    }

    public synchronized XmppFileTransferItem getXmppFileTransferItem(int itemHandle) {
        for (XmppFileTransferItem i : items) if (i.handle() == itemHandle) return i;
        return null;
    }

    /** Outgoing: sends the items to the participant. */
    public synchronized void start() {
        if (incoming || started) return;
        started = true;
        final XmppFileTransferEvents.NewFileTransferEvent evt = newEvent(Xmppfiletransfer.FileTransferType_Outgoing);
        api.fire(h -> h.onNewFileTransferEvent(this, evt));
        boolean upload = remoteAddress.equals(FarEnd.uploadService(api.getAccount().getSettings().getDomain()));
        for (XmppFileTransferItem item : items) {
            File copy = FarEnd.keepFile(item.source);
            if (copy == null) {
                itemEnded(item, Xmppfiletransfer.EndReason_BadFile, "");
                continue;
            }
            FarEnd.received("File " + item.source.getName() + " from " + api.getAccount().getJid() + " to " + remoteAddress);
            runItem(item, upload ? copy.toURI().toString() : "");
        }
        endIfDone();
    }

    /** Incoming: takes the accepted items; items not accepted are declined. */
    public synchronized void accept() {
        if (!incoming || started) return;
        started = true;
        for (XmppFileTransferItem item : items) {
            if (item.state == XmppFileTransferItem.State.Accepted && item.target != null) {
                if (copy(item.source, item.target)) runItem(item, "");
                else itemEnded(item, Xmppfiletransfer.EndReason_Failed, "");
            } else if (item.state == XmppFileTransferItem.State.Pending) {
                itemEnded(item, Xmppfiletransfer.EndReason_LocalCancel, "");
            }
        }
        endIfDone();
    }

    /** Incoming: declines the whole transfer. */
    public synchronized void reject() {
        for (XmppFileTransferItem item : items) itemEnded(item, Xmppfiletransfer.EndReason_LocalCancel, "");
        endTransfer(Xmppfiletransfer.EndReason_LocalCancel);
    }

    /** Ends the transfer; items still running end with a local cancel. */
    public synchronized void end() {
        for (XmppFileTransferItem item : items) itemEnded(item, Xmppfiletransfer.EndReason_LocalCancel, "");
        endTransfer(Xmppfiletransfer.EndReason_LocalCancel);
    }

    private void runItem(final XmppFileTransferItem item, final String remoteUri) {
        // Progress here is fixed: 50 percent after 100 ms and 100 percent after 200 ms, and the
        // item ends at 250 ms, whatever the file's size. A real transfer's progress follows the
        // bytes actually sent.
        for (int percent : new int[] {50, 100}) {
            final XmppFileTransferEvents.FileTransferItemProgressEvent p = new XmppFileTransferEvents.FileTransferItemProgressEvent();
            p.setFileTransferItemHandle(item.handle());
            p.setPercent(percent);
            api.fireLater(percent * 2, h -> {
                if (item.state != XmppFileTransferItem.State.Done) h.onFileTransferItemProgressEvent(this, p);
            });
        }
        api.getAccount().getPhone().post(250, () -> {
            synchronized (this) {
                itemEnded(item, Xmppfiletransfer.EndReason_Complete, remoteUri);
                endIfDone();
            }
        });
    }

    synchronized void itemEnded(XmppFileTransferItem item, int reason, String remoteUri) {
        if (item.state == XmppFileTransferItem.State.Done) return;
        item.state = XmppFileTransferItem.State.Done;
        final XmppFileTransferEvents.FileTransferItemEndedEvent evt = new XmppFileTransferEvents.FileTransferItemEndedEvent();
        evt.setFileTransferItemHandle(item.handle());
        evt.setEndReason(reason);
        evt.setRemoteFileURI(remoteUri);
        api.fire(h -> h.onFileTransferItemEndedEvent(this, evt));
    }

    private void endIfDone() {
        for (XmppFileTransferItem item : items) if (item.state != XmppFileTransferItem.State.Done) return;
        endTransfer(Xmppfiletransfer.EndReason_Complete);
    }

    private void endTransfer(int reason) {
        if (ended) return;
        ended = true;
        final XmppFileTransferEvents.FileTransferEndedEvent evt = new XmppFileTransferEvents.FileTransferEndedEvent();
        evt.setEndReason(reason);
        api.fire(h -> h.onFileTransferEndedEvent(this, evt));
    }

    /** Called by the far end: announces an incoming transfer of the given files. */
    void announceIncoming(String from) {
        remoteAddress = from;
        final XmppFileTransferEvents.NewFileTransferEvent evt = newEvent(Xmppfiletransfer.FileTransferType_Incoming);
        api.fire(h -> h.onNewFileTransferEvent(this, evt));
    }

    private XmppFileTransferEvents.NewFileTransferEvent newEvent(int type) {
        XmppFileTransferEvents.NewFileTransferEvent evt = new XmppFileTransferEvents.NewFileTransferEvent();
        evt.setFileTransferType(type);
        evt.setRemoteAddress(remoteAddress);
        for (XmppFileTransferItem item : items) {
            Xmppfiletransfer.FileItem fi = new Xmppfiletransfer.FileItem();
            fi.setFileTransferItemHandle(item.handle());
            fi.setRemotefileName(item.source.getName());
            fi.setFileSizeBytes(item.source.length());
            evt.getFileItemsList().add(fi);
        }
        return evt;
    }

    static boolean copy(File from, File to) {
        File dir = to.getParentFile();
        if (dir != null) dir.mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
