/*
 * Ties the rooms stored in chatRepo to the SDK's multi-user chats of each XMPP account. XMPP
 * channel changes from the accounts observer, and most SDK callbacks, are moved onto executor, so
 * joins, state changes and stored messages are handled in order there. ChatRoomCache maps room
 * JIDs to SDK chat objects and their join state. join puts an entry into it before asking the SDK.
 * onMultiUserChatReady later marks the entry JOINED, stores the room as ACTIVE, records it with
 * the account's JoinedRoomSyncApi and emits the JID on readySubject, which createAndJoin waits on.
 * Leaving, deleting and disconnecting remove cache entries, and leaving and disconnecting mark
 * rooms LEFT or OFFLINE and announce them on the state observable.
 */
package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.XmppMultiUserChatApi
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.xmpp.BareJid
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

private const val TAG = "ChatRoomApi"

/**
 * The chat rooms and group chats of the XMPP accounts, through the SDK's multi-user chats:
 * creating, joining, leaving and deleting rooms, members and invitations, and the room messages,
 * which [chatRepo] keeps.
 */
class ChatRoomApiImpl(
    private val accounts: IAccounts,
    val chatRepo: ChatRepoImpl,
    private val executor: Executor,
) : XmppMultiUserChatHandler {

    /**
     * Room JID to SDK chat and join state. An entry exists while a join is pending or done, or an
     * invitation is open. Leaving, deleting and disconnecting remove it.
     */
    internal val cache = ChatRoomCache()
    /**
     * One JoinedRoomSyncApi per SDK account, made by the first mucApi call for that account. Its
     * keys are also the accounts that destroy removes this handler from.
     */
    internal val joinedRoomSyncApis: MutableMap<XmppAccount, JoinedRoomSyncApi> = ConcurrentHashMap()
    internal val joinedRoomsToSync: MutableList<JoinedRoomData> = ArrayList()
    /**
     * Serialized, so emissions from several threads do not overlap. It is internal, unlike the
     * other subjects, so code elsewhere in the module can emit errors to it.
     */
    internal val errorEventObservable: Subject<ChatRoomErrorEvent> = PublishSubject.create<ChatRoomErrorEvent>().toSerialized()
    private val chatRoomStateSubject: Subject<ChatRoom> = PublishSubject.create<ChatRoom>().toSerialized()
    /**
     * JIDs of rooms the server has confirmed as joined. A PublishSubject does not replay, so a
     * subscriber sees only confirmations that arrive after it subscribes.
     */
    private val readySubject: Subject<Jid> = PublishSubject.create<Jid>().toSerialized()
    private val invitationSubject: Subject<RoomInvitation> = PublishSubject.create<RoomInvitation>().toSerialized()

    /** The room errors the server reports. */
    val onErrorEventObservable: Observable<ChatRoomErrorEvent> get() = errorEventObservable.hide()

    /** An invitation to a room: the invited account's JID, the inviter's JID and the room. */
    class RoomInvitation(val accountJid: String, val from: String, val room: Jid)

    /** The invitations to rooms that this user is not in. */
    val onInvitationObservable: Observable<RoomInvitation> get() = invitationSubject.hide()

    /** A room whose state (active, left, offline) changed. */
    val onChatRoomStateObservable: Observable<ChatRoom> get() = chatRoomStateSubject.hide()

    /**
     * The outcome of createRoomSingle. ErrorTimeout means no confirmation arrived within ten
     * seconds; Error covers any other failure.
     */
    sealed class CreateRoomResultPublic {
        class Success(val chatRoom: ChatRoom) : CreateRoomResultPublic()
        object ErrorTimeout : CreateRoomResultPublic()
        object Error : CreateRoomResultPublic()
    }

    /**
     * The outcome of createGroupChat. Error carries the exception's message, or an empty string
     * when it has none.
     */
    sealed class StartNewGroupChatResult {
        class Success(val chatRoom: ChatRoom) : StartNewGroupChatResult()
        object Timeout : StartNewGroupChatResult()
        class Error(val message: String) : StartNewGroupChatResult()
    }

    /**
     * Only the XMPP channel counts. Registered rejoins the account's rooms, and any other channel
     * state takes them offline. Both run on executor, in order with the SDK events.
     */
    private val accountStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {}

        override fun onChannelStateChanged(
            account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState
        ) {
            if (channel.channel != ERegistrationChannel.Xmpp) return
            if (state.state == ERegistrationState.Registered) {
                executor.execute { accountConnected(account) }
            } else {
                executor.execute { accountDisconnected(account) }
            }
        }
    }

    /**
     * The observer is attached before the already connected accounts are queued, so a connection
     * during construction is not missed.
     */
    init {
        accounts.attachStateObserver(accountStateObserver)
        // Accounts connected before this was made rejoin their rooms now.
        for (account in accounts.getAccounts(AccountsFilter.XMPP).filter { it.canPerformXmppOperations() }) {
            executor.execute { accountConnected(account) }
        }
    }

    /**
     * The handler is removed from the accounts that have a JoinedRoomSyncApi; mucApi creates one
     * for each account it adds the handler to.
     */
    fun destroy() {
        accounts.detachStateObserver(accountStateObserver)
        for (xmppAccount in joinedRoomSyncApis.keys) XmppMultiUserChatApi.get(xmppAccount).removeHandler(this)
    }

    // --- state

    /** Whether this user is in the room now. */
    fun isChatRoomActive(jid: Jid): Boolean = cache.getChatRoomCacheItem(jid)?.state == ChatRoomCacheState.JOINED

    /**
     * True when at least one XMPP account can perform XMPP operations now.
     */
    fun isServiceAvailableForAnyAccount(): Boolean = accounts.getAccounts(AccountsFilter.XMPP).any { it.canPerformXmppOperations() }

    /**
     * Stored rooms name their account as user@domain, and it is looked up as an XMPP account.
     */
    private fun accountOf(room: ChatRoom): Account? =
        accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(room.accountId, EAccountType.Xmpp))

    /**
     * Null when the account is gone or cannot perform XMPP operations now.
     */
    private fun sdkAccountOf(room: ChatRoom): XmppAccount? =
        accountOf(room)?.takeIf { it.canPerformXmppOperations() }?.sdkXmppAccount

    /**
     * The methods that talk to the SDK get the API here. The contains check means repeated calls
     * add this handler once, and the account's JoinedRoomSyncApi is made on first use.
     */
    private fun mucApi(xmppAccount: XmppAccount): XmppMultiUserChatApi {
        val api = XmppMultiUserChatApi.get(xmppAccount)
        if (!api.handlers.contains(this)) api.addHandler(this)
        joinedRoomSyncApis.getOrPut(xmppAccount) { JoinedRoomSyncApi(api) }
        return api
    }

    /** Rejoins the account's stored rooms that were not left, and asks for its room bookmarks. */
    private fun accountConnected(account: Account) {
        // Without an SDK account nothing happens. The bookmark reply is handled in
        // onRoomBookmarksReceived.
        val xmppAccount = account.sdkXmppAccount ?: return
        mucApi(xmppAccount).getRoomBookmarks()
        val accountId = account.getUserAtDomain()
        val rooms = chatRepo.allChatRooms + chatRepo.allGroupChats
        // Rooms of other accounts and rooms marked LEFT are skipped, so ACTIVE and OFFLINE rooms
        // are rejoined.
        for (room in rooms.filter { it.accountId == accountId && it.state != ChatRoomState.LEFT }) {
            join(xmppAccount, room, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
        }
    }

    /** The account's rooms go offline until it connects again. */
    private fun accountDisconnected(account: Account) {
        val accountId = account.getUserAtDomain()
        // Cache entries whose room is not stored are skipped and stay cached. For this account,
        // every entry is removed, but only ACTIVE rooms become OFFLINE and are announced; LEFT
        // rooms keep their state.
        for (item in cache.allItems()) {
            val room = chatRepo.getChatRoomByJid(item.chatKey) ?: continue
            if (room.accountId != accountId) continue
            cache.remove(item.xmppChat)
            if (room.state == ChatRoomState.ACTIVE) {
                room.state = ChatRoomState.OFFLINE
                chatRepo.updateChatRoom(room)
                chatRoomStateSubject.onNext(room)
            }
        }
    }

    /**
     * The nickname is the room's, or else the account username, and the password is empty.
     */
    private fun join(xmppAccount: XmppAccount, room: ChatRoom, state: ChatRoomCacheState): XmppMultiUserChat {
        // An invited room is joined with the chat of its invitation.
        val chat = cache.getChatRoomCacheItem(room.chatKey)?.takeIf { it.state == ChatRoomCacheState.INVITED }?.xmppChat
            ?: mucApi(xmppAccount).newMultiUserChat()
        // Put before join, so the ready event, handled later on executor, finds the chat in the
        // cache.
        cache.put(ChatRoomCacheItem(room.chatKey, chat, state, room.collab))
        chat.join(room.chatKey.userAtDomain, room.nickname.ifEmpty { xmppAccount.settings.username }, "")
        return chat
    }

    private fun newRoomJid(xmppAccount: XmppAccount, name: String): Jid {
        val slug = name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "room" }
        return Jid.fromString("$slug-${UUID.randomUUID().toString().substring(0, 8)}@conference.${xmppAccount.settings.domain}")
    }

    /** Stores the room, joins it, and waits up to ten seconds for the server to confirm. */
    private fun createAndJoin(room: ChatRoom): Single<ChatRoom> {
        // Callers map this error to their Error result.
        val xmppAccount = sdkAccountOf(room) ?: return Single.error(IllegalStateException("No connected XMPP account"))
        // Only a room without a usable JID gets a new one; an existing JID is kept.
        if (room.chatKey.userAtDomain.isEmpty() || room.chatKey is InvalidJid) {
            room.chatKey = newRoomJid(xmppAccount, room.name)
        }
        room.nickname = room.nickname.ifEmpty { xmppAccount.settings.username }
        // Stored as ACTIVE before the server confirms the join.
        room.state = ChatRoomState.ACTIVE
        // Captured here so the filter compares against the key chosen above. Waiting ends at this
        // JID's first ready event. After ten seconds the Single fails with TimeoutException, which
        // callers turn into their timeout result. On success, the room is read back by id, falling
        // back to this object.
        val jid = room.chatKey
        // The server's confirmation is listened for before the join is asked for.
        return Single.create<Jid> { emitter ->
            emitter.setDisposable(readySubject.filter { it == jid }.firstOrError().subscribe(emitter::onSuccess, emitter::onError))
            // When a room with this JID is already stored, this object takes its id instead of
            // being stored a second time.
            executor.execute {
                val stored = chatRepo.getChatRoomByJid(jid)
                if (stored == null) chatRepo.addChatRoom(room) else room.id = stored.id
                join(xmppAccount, room, ChatRoomCacheState.WAITING_TO_JOIN)
            }
        }
            .timeout(10, TimeUnit.SECONDS, Schedulers.computation())
            .map { chatRepo.getChatRoom(room.id) ?: room }
    }

    // --- rooms

    fun createRoomSingle(chatRoom: ChatRoom): Single<CreateRoomResultPublic> {
        // The type is set on the caller's object before it is stored: CHAT_ROOM when public,
        // otherwise PCR.
        chatRoom.type = if (chatRoom.publicRoom) ChatType.CHAT_ROOM.typeId else ChatType.PCR.typeId
        // Invitations go out only after the join is confirmed. A failure is logged, and a
        // TimeoutException gives ErrorTimeout while any other error gives Error.
        return createAndJoin(chatRoom)
            .doOnSuccess { inviteMembers(it) }
            .map<CreateRoomResultPublic> { CreateRoomResultPublic.Success(it) }
            .onErrorReturn {
                Log.e(TAG, "createRoom failed", it)
                if (it is java.util.concurrent.TimeoutException) CreateRoomResultPublic.ErrorTimeout else CreateRoomResultPublic.Error
            }
    }

    /** A new group chat of the buddies with the given buddy keys, on the account of the first. */
    fun createGroupChat(buddyKeys: List<String>): Single<StartNewGroupChatResult> {
        // The account comes from the first buddy key. An empty list, or a first key that yields no
        // account, returns Error("No participants") without creating anything.
        val accountId = buddyKeys.firstOrNull()?.let { BuddyKeyUtils.getAccountFromNewBuddyKey(it) }
            ?: return Single.just(StartNewGroupChatResult.Error("No participants"))
        // All three times are the same moment. The name joins the participants' names with ", ".
        // The sole owner is the account itself, as a buddy key of its own address. members and
        // invited start as copies of the same set.
        val now = System.currentTimeMillis()
        val members = ParticipantsSet(buddyKeys.map { Participant(it) })
        val room = ChatRoom(
            type = ChatType.PCR_GROUPCHAT.typeId,
            accountId = accountId,
            name = members.map { it.name }.joinToString(", "),
            owners = ParticipantsSet(listOf(Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, accountId)))),
            members = ParticipantsSet(members),
            invited = ParticipantsSet(members),
            creationTime = now, joinTime = now, modTime = now,
        )
        // The invited participants are sent invitations once the server confirms the room.
        return createAndJoin(room)
            .doOnSuccess { inviteMembers(it) }
            .map<StartNewGroupChatResult> { StartNewGroupChatResult.Success(it) }
            .onErrorReturn {
                // A TimeoutException gives Timeout. Any other error gives Error with its message,
                // or an empty string when there is none.
                if (it is java.util.concurrent.TimeoutException) StartNewGroupChatResult.Timeout
                else StartNewGroupChatResult.Error(it.message ?: "")
            }
    }

    /** Invites the given JIDs to a group chat; false when the room is not reachable now. */
    fun addParticipantsToGroupChat(chatRoom: ChatRoom, jids: List<String>): Boolean {
        // Any cache entry will do, whatever its state. Each JID is invited and added to members,
        // then the room is saved once.
        val chat = cache.getChatRoomCacheItem(chatRoom.chatKey)?.xmppChat ?: return false
        for (jid in jids) {
            chat.invite(jid, "")
            chatRoom.members.add(Participant(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, chatRoom.accountId, jid)))
        }
        chatRepo.updateChatRoom(chatRoom)
        return true
    }

    /** Joins the listed rooms with the given account. */
    fun joinRooms(infos: Collection<LocalRoomInfo>, sdkAccount: XmppAccount) {
        // The rooms are joined on executor, one after another in collection order.
        executor.execute { for (info in infos) joinRoom(info, sdkAccount) }
    }

    private fun joinRoom(info: LocalRoomInfo, sdkAccount: XmppAccount): ChatRoom {
        // The account id is built as user@domain from the SDK account's settings.
        val accountId = "${sdkAccount.settings.username}@${sdkAccount.settings.domain}"
        val now = System.currentTimeMillis()
        val room = chatRepo.getChatRoomByJid(info.jid) ?: chatRepo.addChatRoom(ChatRoom(
            type = if (info.publicRoom) ChatType.CHAT_ROOM.typeId else ChatType.PCR.typeId,
            chatKey = info.jid,
            accountId = accountId,
            name = info.name.ifEmpty { info.jid.userAtDomain.substringBefore('@') },
            description = info.description,
            topic = info.topic,
            nickname = sdkAccount.settings.username,
            publicRoom = info.publicRoom,
            creationTime = info.creationTime, joinTime = now, modTime = now,
        ))
        // Joined whatever its stored state, including LEFT.
        join(sdkAccount, room, ChatRoomCacheState.WAITING_TO_JOIN)
        return room
    }

    /** Asks the chat servers of the connected accounts for the rooms they host (onRoomListRetrieved). */
    fun updateRoomList() {
        // The replies arrive in onRoomListRetrieved.
        for (account in accounts.getAccounts(AccountsFilter.XMPP).filter { it.canPerformXmppOperations() }) {
            account.sdkXmppAccount?.let { mucApi(it).getRoomList() }
        }
    }

    /** Joins again the stored rooms of the connected accounts that are not active. */
    fun updateJoinedRooms() {
        // isChatRoomActive checks only for JOINED, so a room still waiting to join is joined again
        // here.
        executor.execute {
            for (account in accounts.getAccounts(AccountsFilter.XMPP).filter { it.canPerformXmppOperations() }) {
                val accountId = account.getUserAtDomain()
                val xmppAccount = account.sdkXmppAccount ?: continue
                for (room in (chatRepo.allChatRooms + chatRepo.allGroupChats)
                    .filter { it.accountId == accountId && it.state != ChatRoomState.LEFT && !isChatRoomActive(it.chatKey) }) {
                    join(xmppAccount, room, ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC)
                }
            }
        }
    }

    /** The details of a listed room, to show before joining; the server listing already has them. */
    fun getRoomInfo(localRoomInfo: LocalRoomInfo) {
        // Nothing is asked of the server; the given info is put into the server rooms store as it
        // is.
        chatRepo.serverRoomsRepo.put(listOf(localRoomInfo))
    }

    /** Leaves the room and removes it with its messages. */
    fun deleteRoomCompletable(room: ChatRoom): Completable = Completable.fromRunnable {
        // The room is left only if it has a cache entry; removal from chatRepo happens either way.
        // subscribeOn puts this work on executor.
        cache.getChatRoomCacheItem(room.chatKey)?.let {
            it.xmppChat.leave()
            cache.remove(it.xmppChat)
            // Drops the room from the account's joined-room sync data.
            joinedRoomSyncApis[it.xmppChat.api.account]?.removeJoinedRoom(JoinedRoomData(room.chatKey))
        }
        chatRepo.removeChatRoom(room)
    }.subscribeOn(Schedulers.from(executor))

    fun deleteRoomAsync(room: ChatRoom) {
        // Errors are only logged.
        deleteRoomCompletable(room).subscribe({}, { Log.e(TAG, "deleteRoom failed", it) })
    }

    /** Sends the invitations of the room's invited participants and stores them on the room. */
    fun inviteMembers(room: ChatRoom) {
        // Without a cache entry, no invitations are sent and the room is not saved. Every call
        // invites everyone in invited again.
        val chat = cache.getChatRoomCacheItem(room.chatKey)?.xmppChat ?: return
        for (participant in room.invited) chat.invite(participant.remoteAddress, "")
        chatRepo.updateChatRoom(room)
    }

    /**
     * Does nothing when the room is not stored or has no cache entry.
     */
    fun reInviteToPrivateRoom(chatRoomId: Long, buddy: XmppBuddy) {
        val room = chatRepo.getChatRoom(chatRoomId) ?: return
        cache.getChatRoomCacheItem(room.chatKey)?.xmppChat?.invite(buddy.key.jid.rawValue, "")
    }

    /** Drops the member from the room's lists. */
    fun removeMember(room: ChatRoom, jid: BareJid) {
        // The bare JID text is matched against remoteAddress in all three lists. This changes only
        // the stored room, not the server.
        val address = jid.rawValue
        room.members.removeAll { it.remoteAddress == address }
        room.owners.removeAll { it.remoteAddress == address }
        room.invited.removeAll { it.remoteAddress == address }
        chatRepo.updateChatRoom(room)
    }

    /** Asks the server for the member (or, in a public room, owner) list; false when the room is not reachable. */
    fun requestMembersList(room: ChatRoom): Boolean {
        // Public rooms ask for the owner list, others for the member list. The reply goes through
        // onMultiUserChatListRequested.
        val chat = cache.getChatRoomCacheItem(room.chatKey)?.xmppChat ?: return false
        chat.requestList(if (room.publicRoom) Xmppmultiuserchat.ListType_Owner else Xmppmultiuserchat.ListType_Member)
        return true
    }

    /** Stores the room's edited name, description and topic and sends them to the room (the topic as its subject). */
    fun updateRoom(room: ChatRoom) {
        // Stored first, but sent to the server only while the room is JOINED. A null topic is sent
        // as an empty subject.
        chatRepo.updateChatRoom(room)
        cache.getChatRoomCacheItem(room.chatKey)?.takeIf { it.state == ChatRoomCacheState.JOINED }?.xmppChat?.let {
            it.changeSubject(room.topic ?: "")
            it.changeConfiguration(room.name, room.description)
        }
    }

    /** Stores the room's notification level, here and with the account's room bookmarks on the server. */
    fun updateNotificationInPrivateData(room: ChatRoom) {
        chatRepo.updateChatRoom(room)
        // The server side is updated only when the account is connected and already has a
        // JoinedRoomSyncApi.
        sdkAccountOf(room)?.let { joinedRoomSyncApis[it]?.setNotificationLevel(JoinedRoomData(room.chatKey), room.notificationsLevel) }
    }

    // --- messages

    /** Stores the message as ours and sends it to the room; false when the room is not reachable now. */
    fun sendMessage(room: ChatRoom, text: String, externalId: String? = null): Boolean {
        // With an externalId that is already stored, that message is reused rather than adding
        // another. The text passed in is what gets sent.
        val existing = externalId?.let { chatRepo.getMessageByExternalId(it) }
        // A new message is stored as mine and read before any send attempt, so it shows even when
        // sending fails.
        val message = existing ?: Message(
            conversationId = room.id,
            type = ChatType.typeFromInt(room.type),
            status = Message.MESSAGE_READ,
            time = System.currentTimeMillis(),
            content = text,
            externalId = UUID.randomUUID().toString(),
            mine = true,
            readState = MessageReadState.READ,
            sender = room.accountId,
        ).also { chatRepo.addMessage(it) }
        // Sending happens only in a JOINED room. Otherwise errorStatus 1 marks the message as
        // failed and false is returned.
        val chat = cache.getChatRoomCacheItem(room.chatKey)?.takeIf { it.state == ChatRoomCacheState.JOINED }?.xmppChat
        if (chat == null) {
            message.errorStatus = 1
            chatRepo.updateMessages(listOf(message))
            return false
        }
        chat.sendMessage(text)
        // A retry that gets through clears the earlier error mark; a first send writes nothing
        // more.
        if (message.errorStatus != 0) {
            message.errorStatus = 0
            chatRepo.updateMessages(listOf(message))
        }
        return true
    }

    // --- SDK events

    override fun onMultiUserChatReady(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatReadyEvent) {
        executor.execute {
            // Events for chats that are not in the cache, such as those removed on disconnect, are
            // ignored.
            val item = cache.getChatRoomCacheItem(chat) ?: return@execute
            item.state = ChatRoomCacheState.JOINED
            // The room is recorded as joined in the account's sync data.
            joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(listOf(JoinedRoomData(item.chatKey)))
            chatRepo.getChatRoomByJid(item.chatKey)?.let { room ->
                if (room.state != ChatRoomState.ACTIVE) {
                    room.state = ChatRoomState.ACTIVE
                    chatRepo.updateChatRoom(room)
                }
                // The list is asked for on every join, so members refresh after a reconnect.
                requestMembersList(room)
                chatRoomStateSubject.onNext(room)
            }
            // Emitted even when the room is not stored, which completes any createAndJoin waiting
            // on this JID.
            readySubject.onNext(item.chatKey)
        }
    }

    override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) {
        executor.execute {
            // Messages from chats that are not cached, or rooms that are not stored, are dropped.
            val chatKey = cache.getChatKeyByChat(chat) ?: return@execute
            val room = chatRepo.getChatRoomByJid(chatKey) ?: return@execute
            // The room sends our own messages back to us; they are stored already.
            if (evt.jid == chat.api.account.jid) return@execute
            // A timestamp of zero or less is replaced with the current time. Others' messages are
            // stored as unread and NOT_SWIPED.
            chatRepo.addMessage(Message(
                conversationId = room.id,
                type = ChatType.typeFromInt(room.type),
                status = Message.MESSAGE_UNREAD,
                time = if (evt.timestamp > 0) evt.timestamp else System.currentTimeMillis(),
                content = evt.plain,
                externalId = UUID.randomUUID().toString(),
                mine = false,
                readState = MessageReadState.NOT_SWIPED,
                sender = evt.jid,
            ))
        }
    }

    override fun onMultiUserChatListRequested(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) {
        // The runnable gets this instance and does the work on executor.
        executor.execute(OnMultiUserChatListRequestedRunnable(this, evt, chat))
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatErrorEvent) {
        // The runnable gets this instance and does the work on executor.
        executor.execute(OnMultiUserChatErrorRunnable(this, evt, chat))
    }

    override fun onRoomListRetrieved(api: XmppMultiUserChatApi, evt: XmppMultiUserChatEvents.RoomListRetrievedEvent) {
        // Runs on the SDK's callback thread, not on executor. Each listed room is taken as public,
        // with an empty description, no topic and creation time 0.
        chatRepo.serverRoomsRepo.put(evt.roomsList.map { LocalRoomInfo(it.name, "", Jid.fromString(it.jid), null, true, 0) })
    }

    override fun onMultiUserChatInvitationReceived(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) {
        // Invitations to rooms that are already JOINED are ignored. Otherwise an INVITED entry
        // keeps the invitation's chat, and join later reuses it.
        executor.execute {
            val jid = Jid.fromString(evt.room)
            if (isChatRoomActive(jid)) return@execute
            cache.put(ChatRoomCacheItem(jid, chat, ChatRoomCacheState.INVITED))
            invitationSubject.onNext(RoomInvitation(chat.api.account.jid, evt.jid, jid))
        }
    }

    /** The account's bookmarked rooms: those not stored here are joined, the stored ones take their notification level. */
    override fun onRoomBookmarksReceived(api: XmppMultiUserChatApi, evt: XmppMultiUserChatEvents.RoomBookmarksReceivedEvent) {
        executor.execute {
            // associate keeps the last level when a JID appears twice.
            val bookmarks = evt.bookmarksList.associate { JoinedRoomData(Jid.fromString(it.jid)) to ChatRoomNotificationLevel.fromValue(it.notificationsLevel) }
            // The account's sync data takes the bookmarks before any room is joined here.
            joinedRoomSyncApis[api.account]?.restore(bookmarks)
            for ((data, level) in bookmarks) {
                // A bookmarked room that is not stored is joined as non-public and unnamed, so its
                // name becomes the JID's local part. Stored rooms are not joined here.
                val room = chatRepo.getChatRoomByJid(data.jid) ?: joinRoom(LocalRoomInfo("", "", data.jid, null, false, 0), api.account)
                // The room is saved only when its level actually changes.
                if (room.notificationsLevel != level) {
                    room.notificationsLevel = level
                    chatRepo.updateChatRoom(room)
                }
            }
        }
    }

    override fun onMultiUserChatLeft(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatLeftEvent) {
        executor.execute {
            val chatKey = cache.getChatKeyByChat(chat) ?: return@execute
            // The room becomes LEFT, so accountConnected and updateJoinedRooms skip it afterwards.
            cache.remove(chat)
            chatRepo.getChatRoomByJid(chatKey)?.let { room ->
                room.state = ChatRoomState.LEFT
                chatRepo.updateChatRoom(room)
                chatRoomStateSubject.onNext(room)
            }
        }
    }
}
