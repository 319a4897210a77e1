// Stand-in for the native SIP/XMPP SDK protobuf messages of XMPP accounts (settings, status,
// one-to-one messages), as plain Java classes.
package com.counterpath.sdk.pb;

public final class Xmppaccount {
    private Xmppaccount() {}

    public enum XmppAccountStatus { Connecting, Connected, Disconnecting, Disconnected, Failure }

    public static class XmppAccountSettings {
        private String username = "";
        private String domain = "";
        private String password = "";
        private String resource = "";
        private String displayName = "";

        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public String getDomain() { return domain; }
        public void setDomain(String v) { domain = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public String getResource() { return resource; }
        public void setResource(String v) { resource = v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
    }

    public static final class XmppAccountEvents {
        private XmppAccountEvents() {}

        public static class XmppAccountStatusChangedEvent {
            private XmppAccountStatus accountStatus = XmppAccountStatus.Disconnected;
            private String errorText = "";

            public XmppAccountStatus getAccountStatus() { return accountStatus; }
            public void setAccountStatus(XmppAccountStatus v) { accountStatus = v; }
            public String getErrorText() { return errorText; }
            public void setErrorText(String v) { errorText = v; }
        }

        /** A chat message that came in for the account. */
        public static class XmppMessageEvent {
            private String from = "";
            private String to = "";
            private String content = "";
            private String threadId = "";
            private long timestamp;

            public String getFrom() { return from; }
            public void setFrom(String v) { from = v; }
            public String getTo() { return to; }
            public void setTo(String v) { to = v; }
            public String getContent() { return content; }
            public void setContent(String v) { content = v; }
            public String getThreadId() { return threadId; }
            public void setThreadId(String v) { threadId = v; }
            public long getTimestamp() { return timestamp; }
            public void setTimestamp(long v) { timestamp = v; }
        }

        /** The far end (from) starts or stops typing a chat message to the account. */
        public static class XmppChatStateEvent {
            private String from = "";
            private boolean composing;

            public String getFrom() { return from; }
            public void setFrom(String v) { from = v; }
            public boolean isComposing() { return composing; }
            public void setComposing(boolean v) { composing = v; }
        }

        /** The far end got a message that XmppAccount.sendMessage sent. */
        public static class XmppMessageDeliveredEvent {
            private int messageHandle;
            private String to = "";

            public int getMessageHandle() { return messageHandle; }
            public void setMessageHandle(int v) { messageHandle = v; }
            public String getTo() { return to; }
            public void setTo(String v) { to = v; }
        }

        /** XmppAccount.sendMessage could not send (the account is not connected). */
        public static class XmppMessageFailureEvent {
            private int messageHandle;

            public int getMessageHandle() { return messageHandle; }
            public void setMessageHandle(int v) { messageHandle = v; }
        }
    }
}
