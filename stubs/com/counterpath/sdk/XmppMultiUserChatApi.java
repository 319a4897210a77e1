// Stand-in for the native SIP/XMPP SDK chat room API of an XMPP account: makes chat room
// objects, lists the far end's rooms, keeps the account's room bookmarks at the far end (the
// server's private storage) and keeps the handlers. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;
import com.counterpath.sdk.pb.Xmppmultiuserchat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class XmppMultiUserChatApi extends SdkApi<XmppMultiUserChatHandler> {
    private static final Map<XmppAccount, XmppMultiUserChatApi> INSTANCES = new WeakHashMap<>();

    private final XmppAccount account;

    private XmppMultiUserChatApi(XmppAccount account) { this.account = account; }

    public static synchronized XmppMultiUserChatApi get(XmppAccount account) {
        XmppMultiUserChatApi api = INSTANCES.get(account);
        if (api == null) {
            api = new XmppMultiUserChatApi(account);
            INSTANCES.put(account, api);
        }
        return api;
    }

    public XmppAccount getAccount() { return account; }

    public XmppMultiUserChat newMultiUserChat() { return new XmppMultiUserChat(this); }

    /** Asks the account's chat room service for its rooms; onRoomListRetrieved follows. */
    public void getRoomList() {
        final Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent evt = new Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent();
        for (String jid : FarEnd.rooms()) {
            if (!jid.endsWith("@conference." + account.getSettings().getDomain())) continue;
            Xmppmultiuserchat.RoomListItem item = new Xmppmultiuserchat.RoomListItem();
            item.setJid(jid);
            item.setName(jid.substring(0, jid.indexOf('@')));
            evt.getRoomsList().add(item);
        }
        fire(h -> h.onRoomListRetrieved(this, evt));
    }

    /** Replaces the account's room bookmarks in the server's private storage. */
    public void setRoomBookmarks(List<Xmppmultiuserchat.RoomBookmark> bookmarks) {
        Map<String, Integer> kept = new LinkedHashMap<>();
        for (Xmppmultiuserchat.RoomBookmark b : bookmarks) kept.put(b.getJid(), b.getNotificationsLevel());
        FarEnd.roomBookmarks(account.getJid(), kept);
    }

    /** Asks the server's private storage for the account's room bookmarks; onRoomBookmarksReceived follows. */
    public void getRoomBookmarks() {
        final Xmppmultiuserchat.XmppMultiUserChatEvents.RoomBookmarksReceivedEvent evt = new Xmppmultiuserchat.XmppMultiUserChatEvents.RoomBookmarksReceivedEvent();
        for (Map.Entry<String, Integer> e : FarEnd.roomBookmarks(account.getJid()).entrySet()) {
            Xmppmultiuserchat.RoomBookmark b = new Xmppmultiuserchat.RoomBookmark();
            b.setJid(e.getKey());
            b.setNotificationsLevel(e.getValue());
            evt.getBookmarksList().add(b);
        }
        fire(h -> h.onRoomBookmarksReceived(this, evt));
    }

    void fire(Each<XmppMultiUserChatHandler> each) { deliver(account.getPhone(), 0, each); }
}
