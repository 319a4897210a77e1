/*
 * Runs one-on-one messaging for XMPP and SIP accounts. It attaches its SDK handlers to each
 * account when that account's channel registers, and moves every SDK callback onto executor before
 * it touches storage. Incoming messages go into the conversation found by buddy key and chat type,
 * which is created on first contact. Outgoing messages are stored as pending, then sent; the SDK
 * handle stays in pending until a sent, delivered or failure callback sets the final status. The
 * constructor attaches everything and destroy detaches it again.
 */
package com.lanvino.common.controller.im

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.handler.SipAccountHandler
import com.counterpath.sdk.handler.XmppAccountHandler
import com.counterpath.sdk.pb.Account.AccountEvents
import com.counterpath.sdk.pb.Account.SipHeader
import com.counterpath.sdk.pb.Xmppaccount.XmppAccountEvents
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.remotestorage.AddImItem
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.messagingandpresence.ChatParserResult
import com.lanvino.common.messagingandpresence.ChatRooms
import com.lanvino.common.messagingandpresence.SipMessageType
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.rx.Optional
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.xmpp.BareJid
import io.reactivex.Single
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor


/**
 * One-on-one messaging over the SDK: SIP MESSAGEs (IM and SMS) and XMPP chat messages, sent and
 * received, kept in [imData]; chat rooms go through [chatRoomApi].
 */
class ChatApi(
    private val settings: Settings,
    private val accounts: IAccounts,
    private val imData: ImData,
    val chatRoomApi: ChatRoomApiImpl,
    private val chatRooms: ChatRooms,
    private val groupChat: GroupChat,
    private val executor: Executor,
    private val resolveIncomingSipMessageType: (Account, String, List<SipHeader>) -> SipMessageType,
    private val isComposingSource: IsComposingSource,
    private val fileUpload: FileUpload,
    private val fileTransfer: FileTransferApi,
) {
    /**
     * Copy-on-write: the loop in onMessageSent works on a snapshot, so an attach or detach during
     * dispatch does not disturb it.
     */
    private val observers = CopyOnWriteArrayList<IChatApiObserver>()

    /** Sent messages waiting for their result, by SDK message handle. */
    private val pending = ConcurrentHashMap<Int, Long>()

    /**
     * Each callback only queues work on executor, so the SDK's thread just enqueues and returns.
     */
    private val xmppHandler = object : XmppAccountHandler {
        override fun onMessage(account: XmppAccount, evt: XmppAccountEvents.XmppMessageEvent) {
            executor.execute { incomingXmppMessage(account, evt) }
        }

        override fun onChatState(account: XmppAccount, evt: XmppAccountEvents.XmppChatStateEvent) {
            executor.execute {
                // A sender that does not parse as a bare JID is dropped; typing is reported only
                // for a conversation that already exists, and none is created here.
                val from = BareJid.from(evt.from) ?: return@execute
                val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, account.jid, from.rawValue)
                imData.getConversationByRemoteKeyAndType(buddyKey, ChatType.XMPP.typeId)?.let {
                    isComposingSource.onComposing(ConversationId.OneOnOneId(it.id), evt.isComposing)
                }
            }
        }

        override fun onMessageDelivered(account: XmppAccount, evt: XmppAccountEvents.XmppMessageDeliveredEvent) {
            // XMPP has no separate sent step: a pending message moves straight to delivered or to
            // failed.
            executor.execute { setSentStatus(evt.messageHandle, InstantMessageData.STATUS_OUT_DELIVERED) }
        }

        override fun onMessageFailure(account: XmppAccount, evt: XmppAccountEvents.XmppMessageFailureEvent) {
            // setSentStatus removes the handle, so only the first delivered or failure callback
            // for a message takes effect.
            executor.execute { setSentStatus(evt.messageHandle, InstantMessageData.STATUS_OUT_SEND_FAILED) }
        }
    }

    private val sipHandler = object : SipAccountHandler {
        override fun onIncomingMessage(account: SipAccount, evt: AccountEvents.IncomingMessageEvent) {
            executor.execute { incomingSipMessage(account, evt) }
        }

        override fun onMessageSent(account: SipAccount, evt: AccountEvents.MessageSentEvent) {
            executor.execute {
                // A SIP success only reaches the sent status; no delivered status comes from SIP
                // here.
                if (evt.success) {
                    setSentStatus(evt.messageHandle, InstantMessageData.STATUS_OUT_SENT)
                } else {
                    // Observers hear of the failure only when the handle was pending and its
                    // message still exists, that is, when a conversation id came back.
                    val conversationId = setSentStatus(evt.messageHandle, InstantMessageData.STATUS_OUT_SEND_FAILED)
                    if (conversationId != null) {
                        // The SDK's signaling code is turned into a standard SIP status, whose
                        // description goes to the observers with it.
                        val status = EStandardSipStatus.lookup(evt.signalingStatusCode)
                        for (observer in observers) {
                            observer.onMessageDeliveryFailed(status, status.description, ConversationId.OneOnOneId(conversationId))
                        }
                    }
                }
            }
        }
    }

    /**
     * Overall registration changes are ignored; only per-channel changes attach handlers.
     */
    private val accountStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {}

        override fun onChannelStateChanged(
            account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState
        ) {
            // Only a channel that reaches Registered gets a handler attached; other states change
            // nothing here.
            if (state.state != ERegistrationState.Registered) return
            when (channel.channel) {
                ERegistrationChannel.Xmpp -> account.sdkXmppAccount?.let {
                    // The contains check keeps a channel that registers again from getting a
                    // second copy of the same handler.
                    if (!it.handlers.contains(xmppHandler)) it.addHandler(xmppHandler)
                }
                ERegistrationChannel.Sip -> sipAccountOf(account)?.let {
                    if (!it.handlers.contains(sipHandler)) it.addHandler(sipHandler)
                }
                else -> {}
            }
        }
    }

    /**
     * The observer is attached before the scan, so accounts that register later are handled by
     * onChannelStateChanged.
     */
    init {
        accounts.attachStateObserver(accountStateObserver)
        // Accounts registered before this was made get their handlers now.
        for (account in accounts.getAccounts(AccountsFilter.XMPP)) {
            // XMPP accounts are checked with canPerformXmppOperations, while SIP accounts need the
            // Registered state.
            if (account.canPerformXmppOperations()) account.sdkXmppAccount?.addHandler(xmppHandler)
        }
        for (account in accounts.getAccounts(AccountsFilter.SIP)) {
            if (account.state == ERegistrationState.Registered) sipAccountOf(account)?.addHandler(sipHandler)
        }
    }

    /** An invitation to a room shows in the conversation with its inviter as the room's join link. */
    private val invitations = chatRoomApi.onInvitationObservable.subscribe {
        // The message text is "xmpp:", then the room's user@domain, then "?join"; it has no thread
        // id and is stamped with the current time. The subscription starts after the init block,
        // because property initializers run in declaration order.
        storeIncoming(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, it.accountJid, it.from), ChatType.XMPP, it.accountJid,
            it.from, "xmpp:${it.room.userAtDomain}?join", null, System.currentTimeMillis())
    }

    /**
     * Undoes the constructor: detaches the state observer, stops the invitation subscription and
     * removes both handlers from every XMPP and SIP account.
     */
    fun destroy() {
        accounts.detachStateObserver(accountStateObserver)
        invitations.dispose()
        for (account in accounts.getAccounts(AccountsFilter.XMPP)) account.sdkXmppAccount?.removeHandler(xmppHandler)
        for (account in accounts.getAccounts(AccountsFilter.SIP)) sipAccountOf(account)?.removeHandler(sipHandler)
    }

    fun attachObserver(observer: IChatApiObserver) {
        // addIfAbsent keeps an observer that is attached twice from being notified twice.
        observers.addIfAbsent(observer)
    }

    fun detachObserver(observer: IChatApiObserver) {
        observers.remove(observer)
    }

    fun chatRoomsEnabled(): Boolean = chatRooms.isEnabled

    /** Whether the XMPP account user@domain is connected. */
    fun isServiceAvailable(accountId: String): Boolean =
        accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountId, EAccountType.Xmpp))?.canPerformXmppOperations() == true

    /** Whether the participants (XMPP buddy keys) can be taken into a group chat. */
    fun isGroupChatCapable(buddyKeys: String): Boolean {
        // False when group chat is switched off, when there are no participants, or when any
        // participant is not an XMPP buddy whose account is connected; a single SIP participant is
        // enough to make it false.
        if (!groupChat.isEnabled) return false
        val keys = ParticipantsSet(buddyKeys)
        return keys.isNotEmpty() && keys.all {
            it.type == EAccountType.Xmpp && isServiceAvailable(BuddyKeyUtils.getAccountFromNewBuddyKey(it.key))
        }
    }

    /** Whether a file can go into the conversation: by upload, or else by file transfer (as the conversation sends files). */
    fun canSendAFile(conversation: Conversation): Boolean =
        fileUpload.enabled && fileUpload.canSendAFile(conversation) || fileTransfer.enabled && fileTransfer.canSendAFile(conversation)

    /** Tells the other side of an XMPP chat whether the user is typing (a chat state). */
    fun setComposingMessage(conversation: Conversation, account: Account, isTyping: Boolean) {
        // Only XMPP one-on-one conversations send chat states; any other conversation returns
        // without sending.
        val chat = conversation.getOneOnOne()?.takeIf { it.kind == ImConversationData.Kind.Xmpp } ?: return
        // Without an address in the remote key, nothing is sent.
        val to = BuddyKeyUtils.getImAdressFromNewBuddyKey(chat.remoteKey) ?: return
        // Sent only when the account can perform XMPP operations at this moment.
        account.takeIf { it.canPerformXmppOperations() }?.sdkXmppAccount?.setIsComposing(to, isTyping)
    }

    fun updateRoomList() = chatRoomApi.updateRoomList()

    // --- conversations

    /** Finds or starts the XMPP or SIP chat with the participants (buddy keys). */
    fun initImConversation(participants: ParticipantsSet): ChatParserResult {
        // An empty set gives a result with no chat. The first participant alone picks the type:
        // SIP gives a SIP chat, and every other type gives an XMPP chat.
        val first = participants.first ?: return ChatParserResult()
        val type = if (first.type == EAccountType.Sip) ChatType.SIP else ChatType.XMPP
        return ChatParserResult(chat = findOrCreateConversation(participants, type))
    }

    /** Finds or starts the SMS conversation with the participants (buddy keys). */
    fun initSMSConversation(participants: ParticipantsSet): ChatParserResult {
        val first = participants.first ?: return ChatParserResult()
        // Here an SMS-API first participant gives SMS_API, and every other type gives plain SMS.
        val type = if (first.type == EAccountType.SmsApi) ChatType.SMS_API else ChatType.SMS
        return ChatParserResult(chat = findOrCreateConversation(participants, type))
    }

    private fun findOrCreateConversation(participants: ParticipantsSet, type: ChatType): ImConversationData {
        // Conversations are keyed by the serialized participant keys together with the type, so
        // the same buddy has one conversation per chat type.
        val remoteKey = participants.serializedParticipantKeys
        imData.getConversationByRemoteKeyAndType(remoteKey, type.typeId)?.let { return it }
        val first = participants.first
        // A new conversation takes its account and display name from the first participant.
        val conversation = ImConversationData.ImConversationDataBuilder()
            .setType(type.typeId)
            .setParticipants(remoteKey)
            .setRemoteKey(remoteKey)
            .setAccountId(first.account)
            .setDisplayName(first.name)
            .setModTime(System.currentTimeMillis())
            .createImConversationData()
        imData.addConversationBlocking(conversation)
        return conversation
    }

    /**
     * Joins the chat room of a collaboration conference with the XMPP account; the room's id, or
     * nothing when this user is in that room already.
     */
    fun initCollabChat(chatJid: String, username: String, password: String, account: Account): Single<Optional<Long>> =
        Single.fromCallable {
            val jid = Jid.fromString(chatJid)
            val existing = imData.chatRepo.getChatRoomByJid(jid)
            // Joined and active already: nothing to do, so the result is empty.
            if (existing != null && chatRoomApi.isChatRoomActive(jid)) return@fromCallable Optional.missing<Long>()
            val now = System.currentTimeMillis()
            // A stored but inactive room is reused as it is; otherwise a new active collaboration
            // room is stored under the part of the JID before '@', for example "room1" from
            // "room1@conf".
            val room = existing ?: imData.chatRepo.addChatRoom(ChatRoom(
                type = ChatType.PCR.typeId,
                chatKey = jid,
                accountId = account.getUserAtDomain(),
                name = jid.userAtDomain.substringBefore('@'),
                nickname = username,
                collab = true,
                state = ChatRoomState.ACTIVE,
                creationTime = now, joinTime = now, modTime = now,
            ))
            // Refreshes the joined-room list so the room is joined through chatRoomApi.
            chatRoomApi.updateJoinedRooms()
            Optional.strict(room.id)
        }

    // --- sending

    /** Sends [text] to each participant, in a conversation of the given kind with them. */
    fun sendMessage(participants: ParticipantsSet, text: String, kind: ImConversationData.Kind) {
        // Each participant gets its own one-on-one conversation and its own copy of the message;
        // no group conversation is made.
        for (participant in participants) {
            val single = ParticipantsSet(listOf(participant))
            val result = when (kind) {
                ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> initSMSConversation(single)
                ImConversationData.Kind.Sip, ImConversationData.Kind.Xmpp -> initImConversation(single)
            }
            // A participant for whom no conversation could be made is skipped.
            result.chat?.let { sendMessage(it, text) }
        }
    }

    fun sendMessage(chatRoom: ChatRoom, text: String) {
        // Room sends also run on executor, in order with the one-on-one sends.
        executor.execute { chatRoomApi.sendMessage(chatRoom, text) }
    }

    /** Sends again the room message with [externalId]. */
    fun sendMessage(chatRoom: ChatRoom, text: String, externalId: String) {
        executor.execute { chatRoomApi.sendMessage(chatRoom, text, externalId) }
    }

    fun sendMessage(conversation: ImConversationData, text: String) {
        // A null external id means a new message rather than a resend.
        sendMessage(conversation, text, null)
    }

    /**
     * Stores the message as pending (or takes the stored one with [externalId], to send it
     * again) and sends it through the conversation's account.
     */
    fun sendMessage(conversation: ImConversationData, text: String, externalId: String?) {
        executor.execute {
            val now = System.currentTimeMillis()
            // An external id with no stored message falls through to building a new one, with a
            // fresh random external id.
            val stored = externalId?.let { imData.getMessageByExternalId(it) }
            val message = stored ?: InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.id)
                .setMessage(text)
                .setStatus(InstantMessageData.STATUS_OUT_PENDING)
                .setTime(now)
                .setModTime(now)
                .setExternalId(UUID.randomUUID().toString())
                .setRemoteAddress(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey) ?: "")
                .createInstantMessageData()
                .also { imData.addMessageBlocking(it) }
            // A resend reuses the stored row: it takes the new text, goes back to pending and gets
            // a new modification time, while its external id stays.
            if (stored != null) {
                stored.message = text
                stored.status = InstantMessageData.STATUS_OUT_PENDING
                stored.modTime = now
                imData.updateMessageNotSyncedSynchronously(stored)
            }
            // the remote store of an SMS API account sends its messages (ImData's sync module)
            if (conversation.kind == ImConversationData.Kind.SmsApi) {
                // SMS API conversations never use the SDK; only a resent stored message is handed
                // to the remotes, as an AddImItem.
                if (stored != null) imData.sendToRemotes(AddImItem(stored))
                return@execute
            }
            // The message row already exists at this point, so a send that cannot start is marked
            // failed on that row.
            val handle = send(conversation, message)
            if (handle == null) {
                message.status = InstantMessageData.STATUS_OUT_SEND_FAILED
                imData.updateMessageNotSyncedSynchronously(message)
            } else {
                // The handle links the SDK's later callbacks back to this message id.
                pending[handle] = message.id
            }
        }
    }

    /** The SDK handle of the sent message; null when the account cannot send now. */
    private fun send(conversation: ImConversationData, message: InstantMessageData): Int? {
        // The address comes from the message, not the conversation, so a resend goes to the
        // address it was first stored with.
        val to = message.remoteAddress
        return when (conversation.kind) {
            // XMPP sends the bare address, and only while the account can perform XMPP operations.
            ImConversationData.Kind.Xmpp -> accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, EAccountType.Xmpp))
                ?.takeIf { it.canPerformXmppOperations() }?.sdkXmppAccount?.sendMessage(to, message.message)
            // SIP and SMS prefix the address with "sip:" and send text/plain with no extra
            // headers, but only from a registered account.
            ImConversationData.Kind.Sip, ImConversationData.Kind.Sms -> accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, EAccountType.Sip))
                ?.takeIf { it.state == ERegistrationState.Registered }?.let { sipAccountOf(it) }
                ?.sendMessage("sip:$to", message.message, "text/plain", emptyList())
            // No SDK handle exists for SMS API, which sendMessage has already dealt with before
            // this point.
            ImConversationData.Kind.SmsApi -> null
        }
    }

    /** Sets the status of the sent message with the handle; its conversation's id, or null when unknown. */
    private fun setSentStatus(handle: Int, status: Int): Long? {
        // The handle is removed before the message is looked up, so it is gone even when the
        // message no longer exists.
        val id = pending.remove(handle) ?: return null
        val message = imData.getMessageById(id) ?: return null
        message.status = status
        // This write uses the synced update, while the sending path writes with the not-synced
        // one.
        imData.updateMessageSynced(message)
        return message.conversationId
    }

    // --- receiving

    private fun incomingXmppMessage(xmppAccount: XmppAccount, evt: XmppAccountEvents.XmppMessageEvent) {
        // A sender that does not parse as a bare JID is ignored.
        val from = BareJid.from(evt.from) ?: return
        val accountId = xmppAccount.jid
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, from.rawValue)
        // A timestamp of zero or less is replaced with the current time.
        storeIncoming(buddyKey, ChatType.XMPP, accountId, from.rawValue, evt.content, evt.threadId,
            if (evt.timestamp > 0) evt.timestamp else System.currentTimeMillis())
    }

    private fun incomingSipMessage(sipAccount: SipAccount, evt: AccountEvents.IncomingMessageEvent) {
        // Finds the app account that owns this SDK account, by identity; a message for an unknown
        // account is dropped.
        val account = accounts.getAccounts(AccountsFilter.SIP).firstOrNull { sipAccountOf(it) === sipAccount } ?: return
        // For example, "sip:alice@host" becomes "alice@host", which serves as both the buddy key
        // part and the display name.
        val from = evt.from.removePrefix("sip:")
        val accountId = account.getUserAtDomain()
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, accountId, from)
        // The resolver chooses IM or SMS from the message type and the non-standard headers.
        val type = when (resolveIncomingSipMessageType(account, evt.messageType, evt.nonStandardHeaders)) {
            SipMessageType.IM -> ChatType.SIP
            SipMessageType.Sms -> ChatType.SMS
        }
        // The content is processed according to its MIME type; SIP messages always get the current
        // time.
        storeIncoming(buddyKey, type, accountId, from, ImHelper.processIncomingMessage(evt.content, evt.mimeType), null,
            System.currentTimeMillis())
    }

    /**
     * Shared by the XMPP, SIP and invitation paths; it creates the conversation before the
     * duplicate check, so a dropped duplicate can still leave a new empty conversation behind.
     */
    private fun storeIncoming(buddyKey: String, type: ChatType, accountId: String, from: String, text: String,
                              threadId: String?, time: Long) {
        var conversation = imData.getConversationByRemoteKeyAndType(buddyKey, type.typeId)
        if (conversation == null) {
            // A first message from a sender creates the conversation, named after that sender.
            conversation = ImConversationData.ImConversationDataBuilder()
                .setType(type.typeId)
                .setParticipants(buddyKey)
                .setRemoteKey(buddyKey)
                .setAccountId(accountId)
                .setDisplayName(from)
                .setModTime(time)
                .createImConversationData()
            imData.addConversationBlocking(conversation)
        }
        val message = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(conversation!!.id)
            .setRemoteAddress(from)
            .setStatus(InstantMessageData.STATUS_IN_UNREAD)
            .setMessage(text)
            .setXmppThreadId(threadId)
            .setExternalId(UUID.randomUUID().toString())
            .setTime(time)
            .setModTime(time)
            .createInstantMessageData()
        // Only the last added message is compared, so a repeat that arrives after some other
        // message is stored again.
        if (ImHelper.isDuplicate(message, imData.lastAddedMessage)) return
        imData.addMessageBlocking(message)
    }

    /**
     * Null when the account has no SIP channel data, or when its SDK account entry is not a
     * SipAccount.
     */
    private fun sipAccountOf(account: Account): SipAccount? =
        account.getChannelData(ERegistrationChannel.Sip)?.get(ERegistrationChannelData.SdkAccount) as? SipAccount
}
