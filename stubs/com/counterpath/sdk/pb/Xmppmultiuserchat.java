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

    public static class RoomListItem {
        private String jid = "";
        private String name = "";

        public String getJid() { return jid; }
        public void setJid(String v) { jid = v; }
        public String getName() { return name; }
        public void setName(String v) { name = v; }
    }

    /** A room kept in the account's private storage on the server, with the client's notification level. */
    public static class RoomBookmark {
        private String jid = "";
        private int notificationsLevel;

        public String getJid() { return jid; }
        public void setJid(String v) { jid = v; }
        public int getNotificationsLevel() { return notificationsLevel; }
        public void setNotificationsLevel(int v) { notificationsLevel = v; }
    }

    public static final class XmppMultiUserChatEvents {
        private XmppMultiUserChatEvents() {}

        public static class RoomListRetrievedEvent {
            private List<RoomListItem> rooms = new ArrayList<>();

            public List<RoomListItem> getRoomsList() { return rooms; }
        }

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

        public static class MultiUserChatInvitationReceivedEvent {
            private String room = "";
            private String jid = "";
            private String reason = "";

            public String getRoom() { return room; }
            public void setRoom(String v) { room = v; }
            public String getJid() { return jid; }
            public void setJid(String v) { jid = v; }
            public String getReason() { return reason; }
            public void setReason(String v) { reason = v; }
        }

        public static class RoomBookmarksReceivedEvent {
            private List<RoomBookmark> bookmarks = new ArrayList<>();

            public List<RoomBookmark> getBookmarksList() { return bookmarks; }
        }

        public static class MultiUserChatLeftEvent {
            private String room = "";

            public String getRoom() { return room; }
            public void setRoom(String v) { room = v; }
        }
    }
}
