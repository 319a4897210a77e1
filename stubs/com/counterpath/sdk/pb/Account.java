// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Account (SIP account settings,
// status and messages), as plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Account {
    private Account() {}

    public enum AccountStatus { Registering, Registered, Unregistering, Unregistered, Failure }

    public static class AccountSettings {
        private String username = "";
        private String domain = "";
        private String password = "";
        private String displayName = "";

        public String getUsername() { return username; }
        public void setUsername(String v) { username = v; }
        public String getDomain() { return domain; }
        public void setDomain(String v) { domain = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
    }

    /** A SIP header outside the standard set, as "Name: value" pieces. */
    public static class SipHeader {
        private String header = "";
        private String value = "";

        public SipHeader() {}
        public SipHeader(String header, String value) { this.header = header; this.value = value; }

        public String getHeader() { return header; }
        public void setHeader(String v) { header = v; }
        public String getValue() { return value; }
        public void setValue(String v) { value = v; }

        @Override public String toString() { return header + ": " + value; }
    }

    public static final class AccountEvents {
        private AccountEvents() {}

        public static class AccountStatusChangedEvent {
            private AccountStatus accountStatus = AccountStatus.Unregistered;
            private int signalingStatusCode;
            private String reason = "";

            public AccountStatus getAccountStatus() { return accountStatus; }
            public void setAccountStatus(AccountStatus v) { accountStatus = v; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public void setSignalingStatusCode(int v) { signalingStatusCode = v; }
            public String getReason() { return reason; }
            public void setReason(String v) { reason = v; }
        }

        /** A SIP MESSAGE that came in for the account. */
        public static class IncomingMessageEvent {
            private String from = "";
            private String to = "";
            private String content = "";
            private String mimeType = "text/plain";
            private String messageType = "";
            private List<SipHeader> nonStandardHeaders = new ArrayList<>();

            public String getFrom() { return from; }
            public void setFrom(String v) { from = v; }
            public String getTo() { return to; }
            public void setTo(String v) { to = v; }
            public String getContent() { return content; }
            public void setContent(String v) { content = v; }
            public String getMimeType() { return mimeType; }
            public void setMimeType(String v) { mimeType = v; }
            /** The message type parameter of the message ("sms", "im", ...), empty when none. */
            public String getMessageType() { return messageType; }
            public void setMessageType(String v) { messageType = v; }
            public List<SipHeader> getNonStandardHeaders() { return nonStandardHeaders; }
            public void setNonStandardHeaders(List<SipHeader> v) { nonStandardHeaders = v; }
        }

        /** The result of SipAccount.sendMessage. */
        public static class MessageSentEvent {
            private int messageHandle;
            private boolean success;
            private int signalingStatusCode;

            public int getMessageHandle() { return messageHandle; }
            public void setMessageHandle(int v) { messageHandle = v; }
            public boolean getSuccess() { return success; }
            public void setSuccess(boolean v) { success = v; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public void setSignalingStatusCode(int v) { signalingStatusCode = v; }
        }
    }
}
