// Stand-in for the native SIP/XMPP SDK protobuf messages of message waiting (MWI), as plain Java
// classes.
package com.counterpath.sdk.pb;

public final class SipMwi {
    private SipMwi() {}

    public static final class SipMwiEvents {
        private SipMwiEvents() {}

        /**
         * A notification of the account's message summary: whether messages wait and, when the
         * server counts them, the new and saved voice messages. Without a summary the server
         * keeps no mailbox for the account.
         */
        public static class MessageWaitingEvent {
            private boolean hasSummary;
            private boolean messagesWaiting;
            private boolean hasVoiceMessageCounts;
            private int newMessages;
            private int savedMessages;

            public boolean hasSummary() { return hasSummary; }
            public void setHasSummary(boolean v) { hasSummary = v; }
            public boolean getMessagesWaiting() { return messagesWaiting; }
            public void setMessagesWaiting(boolean v) { messagesWaiting = v; }
            public boolean hasVoiceMessageCounts() { return hasVoiceMessageCounts; }
            public void setHasVoiceMessageCounts(boolean v) { hasVoiceMessageCounts = v; }
            public int getNewMessages() { return newMessages; }
            public void setNewMessages(int v) { newMessages = v; }
            public int getSavedMessages() { return savedMessages; }
            public void setSavedMessages(int v) { savedMessages = v; }
        }
    }
}
