// Stand-in for the native SIP/XMPP SDK class XmppMultiUserChat: one chat room. The stand-in
// far end (FarEnd) keeps each room's members (who joined or was invited) and its owner (who made
// it: its first member, never one invited); the room hands each message to every member in it,
// its sender too, as a chat room does. No native code, no network.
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
        FarEnd.roomMember(roomJid, api.getAccount().getJid());
        FarEnd.roomChat(this, true);
        final XmppMultiUserChatEvents.MultiUserChatReadyEvent evt = new XmppMultiUserChatEvents.MultiUserChatReadyEvent();
        evt.setRoom(roomJid);
        api.fire(h -> h.onMultiUserChatReady(this, evt));
    }

    public void leave() {
        if (!joined) return;
        joined = false;
        FarEnd.roomMembers(room).remove(api.getAccount().getJid());
        FarEnd.received("Room " + room + " left by " + api.getAccount().getJid());
        FarEnd.roomChat(this, false);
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
        FarEnd.roomMessage(room, api.getAccount().getJid(), nickname, text);
    }

    /** fromJid invites this account to the room: onMultiUserChatInvitationReceived on a new chat of it. */
    void invited(String roomJid, String fromJid, String reason) {
        this.room = roomJid;
        final XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent evt = new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent();
        evt.setRoom(roomJid);
        evt.setJid(fromJid);
        evt.setReason(reason);
        api.fire(h -> h.onMultiUserChatInvitationReceived(this, evt));
    }

    /** Sets the room's subject. */
    public void changeSubject(String subject) {
        FarEnd.received("Room " + room + " subject from " + api.getAccount().getJid() + ": " + subject);
    }

    /** Sets the room's name and description in its configuration. */
    public void changeConfiguration(String name, String description) {
        FarEnd.received("Room " + room + " configured by " + api.getAccount().getJid() + ": " + name + " / " + description);
    }

    /** A message said in the room reaches this member. */
    void deliver(String fromJid, String fromNickname, String text) {
        final XmppMultiUserChatEvents.MultiUserChatNewMessageEvent evt = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent();
        evt.setJid(fromJid);
        evt.setNickname(fromNickname);
        evt.setPlain(text);
        evt.setTimestamp(System.currentTimeMillis());
        api.fire(h -> h.onMultiUserChatNewMessage(this, evt));
    }

    /** Asks for the room's member (2) or owner (4) list: its members, or the one who made it. */
    public void requestList(int listType) {
        final XmppMultiUserChatEvents.MultiUserChatListRequestedEvent evt = new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent();
        evt.setXmppMultiUserChatListType(listType);
        for (String jid : listType == Xmppmultiuserchat.ListType_Owner ? FarEnd.roomOwners(room) : FarEnd.roomMembers(room)) {
            Xmppmultiuserchat.ConfigurationsListItem item = new Xmppmultiuserchat.ConfigurationsListItem();
            item.setJid(jid);
            evt.getConfigurationsListItemsList().add(item);
        }
        api.fire(h -> h.onMultiUserChatListRequested(this, evt));
    }
}
