// Stand-in for the native SIP/XMPP SDK protobuf messages pb.PushToTalk, as plain Java classes.
package com.counterpath.sdk.pb;

public final class PushToTalk {
    private PushToTalk() {}

    public static class PttIdentity {
        /** 0 SIP, 1 XMPP. */
        private int identityType;
        private String userName = "";
        private String displayName = "";

        public int getIdentityType() { return identityType; }
        public void setIdentityType(int v) { identityType = v; }
        public String getUserName() { return userName; }
        public void setUserName(String v) { userName = v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
    }
}
