// Stand-in for the native SIP/XMPP SDK class XmppMultiUserChat: one chat room. The stand-in
// far end (FarEnd) keeps each room's members (who joined or was invited); the room reflects each
// message back to its sender, as a chat room does. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppmultiuserchat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

public class XmppMultiUserChat {
    private final XmppMultiUserChatApi api;
    private final int handle = SipPhone.newHandle();
    private String room = "";
    private String nickname = "";
    private boolean joined;

    XmppMultiUserChat(XmppMultiUserChatApi api) { this.api = api; }

    public int handle() { return handle; }

    public XmppMultiUserChatApi getApi() { return api; }

    public String getRoom() { return room; }

    public boolean isJoined() { return joined; }

    /** Joins (or creates) the room; onMultiUserChatReady follows. */
    public void join(String roomJid, String nickname, String password) {
        this.room = roomJid;
        this.nickname = nickname;
        if (!api.getAccount().isConnected()) {
            final XmppMultiUserChatEvents.MultiUserChatErrorEvent err = new XmppMultiUserChatEvents.MultiUserChatErrorEvent();
            err.setType(0);
            err.setError("Not connected");
            api.fire(h -> h.onMultiUserChatError(this, err));
            return;
        }
        joined = true;
        FarEnd.roomMembers(roomJid).add(api.getAccount().getJid());
        final XmppMultiUserChatEvents.MultiUserChatReadyEvent evt = new XmppMultiUserChatEvents.MultiUserChatReadyEvent();
        evt.setRoom(roomJid);
        api.fire(h -> h.onMultiUserChatReady(this, evt));
    }

    public void leave() {
        if (!joined) return;
        joined = false;
        FarEnd.roomMembers(room).remove(api.getAccount().getJid());
        final XmppMultiUserChatEvents.MultiUserChatLeftEvent evt = new XmppMultiUserChatEvents.MultiUserChatLeftEvent();
        evt.setRoom(room);
        api.fire(h -> h.onMultiUserChatLeft(this, evt));
    }

    /** Declines an invitation to the room. */
    public void decline(String reason) {
        FarEnd.received("Invitation to " + room + " declined by " + api.getAccount().getJid());
    }

    public void invite(String jid, String reason) {
        FarEnd.roomMembers(room).add(jid);
        FarEnd.received("Invitation to " + room + " for " + jid);
    }

    public void sendMessage(String text) {
        FarEnd.received("Room " + room + " message from " + api.getAccount().getJid() + ": " + text);
        final XmppMultiUserChatEvents.MultiUserChatNewMessageEvent evt = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent();
        evt.setJid(api.getAccount().getJid());
        evt.setNickname(nickname);
        evt.setPlain(text);
        evt.setTimestamp(System.currentTimeMillis());
        api.fire(h -> h.onMultiUserChatNewMessage(this, evt));
    }

    /** Asks for the room's member (2) or owner (4) list. */
    public void requestList(int listType) {
        final XmppMultiUserChatEvents.MultiUserChatListRequestedEvent evt = new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent();
        evt.setXmppMultiUserChatListType(listType);
        for (String jid : FarEnd.roomMembers(room)) {
            Xmppmultiuserchat.ConfigurationsListItem item = new Xmppmultiuserchat.ConfigurationsListItem();
            item.setJid(jid);
            evt.getConfigurationsListItemsList().add(item);
        }
        api.fire(h -> h.onMultiUserChatListRequested(this, evt));
    }
}
