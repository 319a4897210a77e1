package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** A conversation: one-on-one (SIP, XMPP, SMS) or a chat room / group chat. */
sealed class Conversation {
    abstract val id: ConversationId
    abstract val modTime: Long

    /** The stored one-on-one conversation; null for a chat room. */
    fun getOneOnOne(): ImConversationData? = (this as? OneOnOne)?.entity

    /** The stored chat room; null for a one-on-one conversation. */
    fun getChatRoom(): com.lanvino.common.controller.im.roomdb.entities.ChatRoom? = (this as? ChatRoom)?.entity

    class OneOnOne(val entity: ImConversationData) : Conversation() {
        override val id: ConversationId get() = ConversationId.OneOnOneId(entity.id)
        override val modTime: Long get() = entity.modTime
    }

    class ChatRoom(val entity: com.lanvino.common.controller.im.roomdb.entities.ChatRoom) : Conversation() {
        override val id: ConversationId get() = ConversationId.ChatRoomId(entity.id)
        override val modTime: Long
            get() = if (entity.lastInteractionTime > 0) entity.lastInteractionTime else entity.creationTime
    }
}

/** The id of a conversation, in its own table. */
sealed class ConversationId {
    data class OneOnOneId(val id: Long) : ConversationId()
    data class ChatRoomId(val id: Long) : ConversationId()
}

/** The id of a message, in its own table. */
sealed class ConversationMessageId {
    data class OneOnOneId(val id: Long) : ConversationMessageId()
    data class ChatRoomId(val id: Long) : ConversationMessageId()
}

/** The account type of a one-on-one conversation: SIP for SIP and SMS, SMS API, or XMPP. */
val ImConversationData.accountType: EAccountType
    get() = when (kind) {
        ImConversationData.Kind.Sip, ImConversationData.Kind.Sms -> EAccountType.Sip
        ImConversationData.Kind.SmsApi -> EAccountType.SmsApi
        ImConversationData.Kind.Xmpp -> EAccountType.Xmpp
    }

/** The account the conversation belongs to; null when it is gone. */
fun Conversation.getAccount(accounts: IAccounts): Account? = when (this) {
    is Conversation.OneOnOne -> accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(entity.accountId, entity.accountType))
    is Conversation.ChatRoom -> accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(entity.accountId, EAccountType.Xmpp))
}

/** The account of the one-on-one conversation; null when it is gone. */
fun ImConversationData.getAccount(accounts: IAccounts): Account? =
    accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountId, accountType))
