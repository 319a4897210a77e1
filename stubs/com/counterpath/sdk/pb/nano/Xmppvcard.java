// Stand-in for the native SIP/XMPP SDK nano protobuf messages pb.nano.Xmppvcard: the raw
// vCard message with public fields, as plain Java classes.
package com.counterpath.sdk.pb.nano;

public final class Xmppvcard {
    private Xmppvcard() {}

    public static class XmppVCardDetail {
        /** The softphone number field of the vCard, empty when none. */
        public String cpsoftphone = "";
    }
}
