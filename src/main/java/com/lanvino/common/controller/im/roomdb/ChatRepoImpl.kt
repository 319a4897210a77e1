/*
 * Keeps one open ImProviderDb for the current owner and routes every room and message call through
 * its two DAOs. Each write goes to the database first and is then announced on a serialized
 * PublishSubject, exposed read-only as an observable. The count flowables do not listen to those
 * subjects; they use Room's table-change queries as triggers and re-query on each one. Every
 * method reads the db field anew, so calls made after changeOwner returns reach the new owner's
 * database.
 */
package com.lanvino.common.controller.im.roomdb

import android.content.Context
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.RoomMessageCrossRef
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ScheduledExecutorService

private const val TAG = "ChatRepoImpl"

/**
 * The chat rooms and their messages of the current owner, in [ImProviderDb]; tells listeners
 * about each change. [changeOwner] switches to another owner's database.
 */
class ChatRepoImpl(
    private val context: Context,
    owner: String,
    private val imExecutorService: ScheduledExecutorService,
) {
    /**
     * Volatile so that methods without the lock see the instance that changeOwner swapped in.
     */
    @Volatile
    private var db: ImProviderDb = ImProviderDb.create(context, owner)
    /**
     * Written only inside the synchronized changeOwner; it is the only way to detect a repeat call
     * for the same owner.
     */
    private var currentOwner = owner

    /** The rooms that the chat servers listed, for joining. */
    val serverRoomsRepo = ServerRoomsRepo()

    /**
     * toSerialized lets any thread call onNext without overlapping emissions; being
     * PublishSubjects, they give subscribers only events after they subscribe, with no replay.
     */
    private val roomAdded: Subject<ChatRoom> = PublishSubject.create<ChatRoom>().toSerialized()
    private val roomUpdated: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    private val roomRead: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    private val roomRemoved: Subject<ChatRoom> = PublishSubject.create<ChatRoom>().toSerialized()
    private val messageAdded: Subject<Message> = PublishSubject.create<Message>().toSerialized()
    private val messagesRemoved: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    private val messagesUpdated: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    private val messagesRead: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()

    /**
     * hide() keeps callers from casting back to a Subject and emitting events themselves.
     */
    val onRoomAddedObservable: Observable<ChatRoom> get() = roomAdded.hide()
    val onRoomUpdatedObservable: Observable<List<ChatRoom>> get() = roomUpdated.hide()
    val onRoomReadObservable: Observable<List<ChatRoom>> get() = roomRead.hide()
    val onRoomRemovedObservable: Observable<ChatRoom> get() = roomRemoved.hide()
    val onMessageAddedObservable: Observable<Message> get() = messageAdded.hide()
    val onMessagesRemovedObservable: Observable<List<Message>> get() = messagesRemoved.hide()
    val onMessagesUpdatedObservable: Observable<List<Message>> get() = messagesUpdated.hide()
    val onMessagesReadObservable: Observable<List<Message>> get() = messagesRead.hide()

    /** Opens the database of [owner] unless it is the current one. */
    @Synchronized
    fun changeOwner(owner: String) {
        // A repeat call for the same owner keeps the open database and the server room list as
        // they are.
        if (owner == currentOwner) return
        Log.d(TAG, "changeOwner: $owner")
        // The old database is closed before the new one is opened, and the server rooms are
        // cleared because they were listed for the previous owner.
        db.close()
        db = ImProviderDb.create(context, owner)
        currentOwner = owner
        serverRoomsRepo.clear()
    }

    // --- rooms

    /** Stores a new room; returns it with its id set. */
    fun addChatRoom(chatRoom: ChatRoom): ChatRoom {
        // The passed object itself gets the new row id, so listeners and the caller share the same
        // instance with its id set.
        chatRoom.id = db.chatRoomDao().insertRoom(chatRoom)
        roomAdded.onNext(chatRoom)
        return chatRoom
    }

    fun getChatRoom(id: Long): ChatRoom? = db.chatRoomDao().getRoom(id)

    /**
     * Rooms are keyed by the JID's full form in the roomKey column.
     */
    fun getChatRoomByJid(jid: Jid): ChatRoom? = db.chatRoomDao().getRoomByRoomKey(jid.fullJid)

    fun updateChatRoom(chatRoom: ChatRoom) {
        db.chatRoomDao().updateChatRoom(chatRoom)
        // Listeners get a one-element list; the DAO update reports no row count, so this is
        // emitted whether or not a row matched.
        roomUpdated.onNext(listOf(chatRoom))
    }

    /** Removes the room and its messages. */
    fun removeChatRoom(chatRoom: ChatRoom) {
        // Messages go first because they are found through the room's RoomMessageCrossRef rows;
        // the room row itself is deleted after that.
        db.messageDao().deleteAllMessagesForRoom(chatRoom.id)
        db.chatRoomDao().deleteRoom(chatRoom)
        roomRemoved.onNext(chatRoom)
    }

    /** Whether a room with this JID is stored. */
    fun cachedRoomsContainJid(jid: Jid): Boolean = getChatRoomByJid(jid) != null

    /** Public and private rooms, collab chats included; group chats are not rooms. */
    val allChatRooms: List<ChatRoom>
        get() = db.chatRoomDao().getAllRooms(listOf(ChatType.CHAT_ROOM.typeId, ChatType.PCR.typeId)).blockingGet()

    /**
     * Only PCR_GROUPCHAT rooms, ordered as getAllRooms sorts them.
     */
    val allGroupChats: List<ChatRoom>
        get() = db.chatRoomDao().getAllRooms(listOf(ChatType.PCR_GROUPCHAT.typeId)).blockingGet()

    fun getRoomIdsFlowable(): Flowable<List<Long>> = db.chatRoomDao().getRoomIds()

    /**
     * The query's row is thrown away; only the fact that ChatRoom_Table changed is passed on.
     */
    fun trackAllRoomChanges(): Flowable<GenericSignal> = db.chatRoomDao().trackAllRoomChanges().map { GenericSignal }

    fun trackAllMessageChanges(): Flowable<GenericSignal> = db.messageDao().trackAllMessageChanges().map { GenericSignal }

    // --- messages

    /** Stores a message of the room [Message.chatId]; returns its new id. */
    fun addMessage(message: Message): Long {
        // Order matters: the insert yields the id that the cross-ref needs, and the room's
        // lastInteractionTime then becomes the message's creationTime, which moves the room in
        // getAllRooms' ordering.
        val id = db.messageDao().insertMessage(message)
        message.id = id
        db.chatRoomDao().addToRoom(RoomMessageCrossRef(message.chatId, id))
        db.chatRoomDao().updateChatTime(message.creationTime, message.chatId)
        messageAdded.onNext(message)
        return id
    }

    /**
     * The DAO may return null instead of a Maybe; that case becomes an empty Maybe.
     */
    fun getMessageById(id: Long): Maybe<Message> = db.messageDao().getMessageById(id) ?: Maybe.empty()

    fun getMessageByIdSynchronously(id: Long): Message? = db.messageDao().getMessageByIdSynchronously(id)

    fun getMessageByExternalId(externalId: String): Message? = db.messageDao().getMessageByExternalId(externalId)

    fun updateMessages(messages: List<Message>) {
        // Listeners hear only when at least one row was changed; the same applies to
        // deleteMessages below.
        if (db.messageDao().updateMessages(messages) > 0) messagesUpdated.onNext(messages)
    }

    fun deleteMessages(messages: List<Message>) {
        if (db.messageDao().deleteMessages(messages) > 0) messagesRemoved.onNext(messages)
    }

    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int): Single<List<Message>> =
        db.messageDao().getNMessageWithOffsetForChat(id, offset, limit)

    fun getAllMessagesForChat(chatId: Long): Single<List<Message>> = db.messageDao().getAllMessagesForChat(chatId)

    fun getLastMessageForConversation(chatId: Long): Message? = db.messageDao().getLastMessageForConversation(chatId)

    fun getNumberOfUnreadMessagesForConversation(chatId: Long): Int =
        db.messageDao().getNumberOfUnreadMessagesForConversation(chatId)

    /** Marks the room's incoming messages read. */
    fun markRoomRead(chatRoom: ChatRoom) {
        // The unread list is read before markReadChat runs, since afterwards the same query would
        // find nothing.
        val unread = db.chatRoomDao().getUnreadMessagesForChatRoom(chatRoom.id).blockingGet()
        db.messageDao().markReadChat(chatRoom.id)
        if (unread.isNotEmpty()) {
            // The fetched objects get MESSAGE_READ in memory, so listeners see the new status
            // without a second query.
            unread.forEach { it.status = Message.MESSAGE_READ }
            messagesRead.onNext(unread)
        }
        // The room read event is emitted even when nothing was unread.
        roomRead.onNext(listOf(chatRoom))
    }

    fun getUnreadNotSwipedGroupChatMessages(): List<Message> =
        db.chatRoomDao().getUnreadNotSwipedGroupChatMessages(ChatType.PCR_GROUPCHAT)

    fun getTextMessagesForChatRoomWithErrorStatus(id: Long): List<Message> =
        db.chatRoomDao().getTextMessagesForChatRoomWithErrorStatus(id, ImStatusData.OUTGOING_ERROR_STATE_LIST.toIntArray())

    /** The number of rooms (not group chats, not collab chats) with unread messages. */
    fun getUnreadNonCollabThreadCountFlowable(): Flowable<Int> =
        unreadThreadCount { !it.collab && !it.isGroupChat }

    /** The number of group chats with unread messages. */
    fun getUnreadGroupChatThreadCountFlowable(): Flowable<Int> = unreadThreadCount { it.isGroupChat }

    /** The unread messages of the room with the JID [chatJid]; 0 while there is no such room. */
    fun getFlowableUnreadMessageCount(chatJid: String): Flowable<Int> =
        db.messageDao().trackAllMessageChanges().startWith(0).map {
            // startWith(0) only gives an immediate first trigger; the value is ignored. Each
            // trigger looks the room up again by JID, so a room created later starts being
            // counted, and distinctUntilChanged drops repeated counts.
            getChatRoomByJid(Jid.fromString(chatJid))?.let {
                db.messageDao().getNumberOfUnreadMessagesForConversation(it.id)
            } ?: 0
        }.distinctUntilChanged()

    /**
     * A change in either table triggers a full recount on the thread that delivers the change,
     * using blocking queries.
     */
    private fun unreadThreadCount(which: (ChatRoom) -> Boolean): Flowable<Int> =
        Flowable.merge(db.messageDao().trackAllMessageChanges(), db.chatRoomDao().trackAllRoomChanges()).startWith(0).map {
            // Loads rooms of every ChatType, applies the predicate, and counts rooms with at least
            // one unread message; matching rooms with 0, 2 and 5 unread give 2.
            db.chatRoomDao().getAllRooms(ChatType.values().map { it.typeId }).blockingGet()
                .filter(which)
                .count { db.messageDao().getNumberOfUnreadMessagesForConversation(it.id) > 0 }
        }.distinctUntilChanged()
}
