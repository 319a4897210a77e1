// Stand-in for the native SIP/XMPP SDK protobuf messages of SIP presence, as plain Java
// classes.
package com.counterpath.sdk.pb;

public final class SipPresence {
    private SipPresence() {}

    public static final class SipPresenceEvents {
        private SipPresenceEvents() {}

        /** A watched contact's presence; status as in Xmpproster.CannedPresence. */
        public static class PresenceChangedEvent {
            private String uri = "";
            private int status;
            private String note = "";

            public String getUri() { return uri; }
            public void setUri(String v) { uri = v; }
            public int getStatus() { return status; }
            public void setStatus(int v) { status = v; }
            public String getNote() { return note; }
            public void setNote(String v) { note = v; }
        }

        /** A watcher (uri) asks to see the account's presence; answered by its subscription handle. */
        public static class IncomingSubscriptionEvent {
            private int subscription;
            private String uri = "";

            public int getSubscription() { return subscription; }
            public void setSubscription(int v) { subscription = v; }
            public String getUri() { return uri; }
            public void setUri(String v) { uri = v; }
        }
    }
}
