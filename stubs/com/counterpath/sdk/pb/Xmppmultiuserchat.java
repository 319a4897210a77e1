// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Xmppmultiuserchat (chat room
// events), as plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmppmultiuserchat {
    private Xmppmultiuserchat() {}

    /** MultiUserChatListRequestedEvent.xmppMultiUserChatListType values. */
    public static final int ListType_Member = 2;
    public static final int ListType_Owner = 4;

    public static class ConfigurationsListItem {
        private String jid = "";

        public String getJid() { return jid; }
        public void setJid(String v) { jid = v; }
    }

    public static final class XmppMultiUserChatEvents {
        private XmppMultiUserChatEvents() {}

        public static class MultiUserChatErrorEvent {
            private int type;
            private String error = "";

            public int getType() { return type; }
            public void setType(int v) { type = v; }
            public String getError() { return error; }
            public void setError(String v) { error = v; }
        }

        public static class MultiUserChatListRequestedEvent {
            private int xmppMultiUserChatListType;
            private List<ConfigurationsListItem> configurationsListItems = new ArrayList<>();

            public int getXmppMultiUserChatListType() { return xmppMultiUserChatListType; }
            public void setXmppMultiUserChatListType(int v) { xmppMultiUserChatListType = v; }
            public List<ConfigurationsListItem> getConfigurationsListItemsList() { return configurationsListItems; }
            public void setConfigurationsListItemsList(List<ConfigurationsListItem> v) { configurationsListItems = v; }
        }

        public static class MultiUserChatReadyEvent {
            private String room = "";

            public String getRoom() { return room; }
            public void setRoom(String v) { room = v; }
        }

        public static class MultiUserChatNewMessageEvent {
            private String jid = "";
            private String nickname = "";
            private String plain = "";
            private long timestamp;

            public String getJid() { return jid; }
            public void setJid(String v) { jid = v; }
            public String getNickname() { return nickname; }
            public void setNickname(String v) { nickname = v; }
            public String getPlain() { return plain; }
            public void setPlain(String v) { plain = v; }
            public long getTimestamp() { return timestamp; }
            public void setTimestamp(long v) { timestamp = v; }
        }

        public static class MultiUserChatLeftEvent {
            private String room = "";

            public String getRoom() { return room; }
            public void setRoom(String v) { room = v; }
        }
    }
}
