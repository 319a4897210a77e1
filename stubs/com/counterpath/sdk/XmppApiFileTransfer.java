// Stand-in for the native SIP/XMPP SDK class XmppApiFileTransfer: the file transfer API of an
// XMPP account. When the account connects it announces the far end's upload service
// (upload.<domain>). No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

import java.util.Map;
import java.util.WeakHashMap;

public class XmppApiFileTransfer extends SdkApi<XmppFileTransferHandler> {
    private static final Map<XmppAccount, XmppApiFileTransfer> INSTANCES = new WeakHashMap<>();

    private final XmppAccount account;

    private XmppApiFileTransfer(XmppAccount account) { this.account = account; }

    public static synchronized XmppApiFileTransfer get(XmppAccount account) {
        XmppApiFileTransfer api = INSTANCES.get(account);
        if (api == null) {
            api = new XmppApiFileTransfer(account);
            INSTANCES.put(account, api);
        }
        return api;
    }

    static synchronized XmppApiFileTransfer peek(XmppAccount account) { return INSTANCES.get(account); }

    public XmppAccount getAccount() { return account; }

    public XmppFileTransfer newXmppFileTransfer() {
        return new XmppFileTransfer(this, false);
    }

    /** A handler added while the account is connected learns the upload service first. */
    @Override
    public void addHandler(XmppFileTransferHandler handler) {
        super.addHandler(handler);
        if (account.isConnected()) {
            final XmppFileTransferEvents.ServiceAvailabilityEvent evt = availability();
            account.getPhone().post(0, () -> handler.onServiceAvailability(account, evt));
        }
    }

    void connected() {
        final XmppFileTransferEvents.ServiceAvailabilityEvent evt = availability();
        fire(h -> h.onServiceAvailability(account, evt));
    }

    void fire(Each<XmppFileTransferHandler> each) { deliver(account.getPhone(), 0, each); }

    void fireLater(long delayMs, Each<XmppFileTransferHandler> each) { deliver(account.getPhone(), delayMs, each); }

    private XmppFileTransferEvents.ServiceAvailabilityEvent availability() {
        com.counterpath.sdk.pb.nano.Xmppfiletransfer.XmppFileTransferEvents.ServiceAvailabilityEvent nano =
                new com.counterpath.sdk.pb.nano.Xmppfiletransfer.XmppFileTransferEvents.ServiceAvailabilityEvent();
        // This stub always reports the upload service as available, with the far end's fixed
        // service name and size limit. With XEP-0363, a real server's upload service and its
        // limits are found through service discovery, and the service may be absent.
        nano.XEP0363_available = true;
        nano.XEP0363_service = FarEnd.uploadService(account.getSettings().getDomain());
        nano.XEP0363_maxFileSize = FarEnd.uploadMaxFileSize();
        return new XmppFileTransferEvents.ServiceAvailabilityEvent(nano);
    }
}
