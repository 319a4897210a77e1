// Stand-in for the native SIP/XMPP SDK interface handler.XmppMultiUserChatHandler: chat room
// events, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.XmppMultiUserChatApi;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

public interface XmppMultiUserChatHandler {
    default void onMultiUserChatReady(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatReadyEvent evt) {}
    default void onMultiUserChatNewMessage(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatNewMessageEvent evt) {}
    default void onMultiUserChatListRequested(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatListRequestedEvent evt) {}
    default void onMultiUserChatError(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatErrorEvent evt) {}
    default void onRoomListRetrieved(XmppMultiUserChatApi api, XmppMultiUserChatEvents.RoomListRetrievedEvent evt) {}
    default void onMultiUserChatInvitationReceived(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent evt) {}
    default void onRoomBookmarksReceived(XmppMultiUserChatApi api, XmppMultiUserChatEvents.RoomBookmarksReceivedEvent evt) {}
    default void onMultiUserChatLeft(XmppMultiUserChat chat, XmppMultiUserChatEvents.MultiUserChatLeftEvent evt) {}
}
