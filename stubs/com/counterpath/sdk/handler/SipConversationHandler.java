// Stand-in for the native SIP/XMPP SDK interface handler.SipConversationHandler: events of
// SIP calls, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation;

public interface SipConversationHandler {
    default void onNewConversation(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent evt) {}
    default void onConversationStateChanged(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent evt) {}
    default void onConversationEnded(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent evt) {}
    default void onConversationMediaChanged(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent evt) {}
    default void onConversationStatisticsUpdated(SipConversation conversation, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent evt) {}
}
