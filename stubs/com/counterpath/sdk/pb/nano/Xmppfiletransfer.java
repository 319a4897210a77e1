// Stand-in for the native SIP/XMPP SDK nano protobuf messages pb.nano.Xmppfiletransfer: raw
// messages with public fields, as plain Java classes.
package com.counterpath.sdk.pb.nano;

public final class Xmppfiletransfer {
    private Xmppfiletransfer() {}

    public static final class XmppFileTransferEvents {
        private XmppFileTransferEvents() {}

        /** Whether the server offers HTTP file upload (XEP-0363); all empty by default. */
        public static class ServiceAvailabilityEvent {
            public String XEP0363_service = "";
            public boolean XEP0363_available;
            public long XEP0363_maxFileSize;
        }
    }
}
