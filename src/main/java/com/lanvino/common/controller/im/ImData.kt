/*
 * Keeps a single, process-wide store of one-on-one instant message and SMS data, sends each read
 * or write to a per-owner ImLocalStorage, and sends chat room and group chat data to ChatRepoImpl.
 * Some writes are also passed to every attached SyncModule as SyncTask objects. When getInstance
 * is called with a different owner, a new ImLocalStorage takes the place of the old one, chatRepo
 * is switched to that owner, and mLocalStorageSubject emits the new storage. The reactive getters
 * switchMap over that subject, so subscribers move to the new storage's streams without
 * subscribing again. Unread counts are combined with feature flags, so a disabled feature reports
 * zero.
 */
package com.lanvino.common.controller.im

import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.EAccountSetting
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.remotestorage.AddImItem
import com.lanvino.common.controller.im.remotestorage.FetchMoreMessages
import com.lanvino.common.controller.im.remotestorage.RemoveConItem
import com.lanvino.common.controller.im.remotestorage.RemoveImItems
import com.lanvino.common.controller.im.remotestorage.SyncModule
import com.lanvino.common.controller.im.remotestorage.SyncTask
import com.lanvino.common.controller.im.remotestorage.UpdateConAsSeen
import com.lanvino.common.controller.im.remotestorage.UpdateImsAsSeen
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.messagingandpresence.ChatRooms
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Flowables
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.ScheduledExecutorService

/**
 * The constructor is private, so instances come only from getInstance. imExecutorService is used
 * only to build chatRepo in init, and application is only passed back into getInstance when the
 * owner changes.
 */
class ImData private constructor(
    context: Context, owner: String, imExecutorService: ScheduledExecutorService,
    private val mSettings: Settings,
    private val mAccounts: IAccounts,
    private val rxSettings: RxSettings,
    private val chatRooms: ChatRooms,
    private val groupChat: GroupChat,
    private val application: Application,
) {
    /**
     * This field is replaced on every owner change. A caller that kept the object returned by
     * localStorage still holds the previous owner's storage.
     */
    private var mLocalStorage: ImLocalStorage
    /**
     * A BehaviorSubject replays its latest value, so a switchMap subscriber starts at once on the
     * current storage instead of waiting for the next owner change.
     */
    private val mLocalStorageSubject =
        BehaviorSubject.create<ImLocalStorage>() // emits the latest mLocalStorage instance

    private var mLastAddedMessage: InstantMessageData? = null
    /**
     * It has no replay, so a subscriber sees only counts pushed after it subscribes. toSerialized
     * lets onNext come from the settings callback and from getInstance without overlapping
     * emissions.
     */
    private val mObservableCounterChanged: Subject<List<InstantMessageData>>
    /**
     * Modules run each task in the order they were attached. The list allows duplicates, so a
     * module attached twice executes every task twice.
     */
    private val remotes: MutableList<SyncModule> = ArrayList()

    //notified when the settings owner changes
    private val settingsOwnerObserver: ISettingsOwnerObserver
    /**
     * Kept in a field so the observer stays reachable while this object lives, because it is
     * registered through attachWeakObserver.
     */
    private val settingsObserver: ISettingsObserver
    /**
     * Serves chat room and group chat data. It is built in init from mSettings.owner and then
     * switched with changeOwner whenever the storage owner changes.
     */
    val chatRepo: ChatRepoImpl
    /**
     * Detaches both observers first, so later owner or setting changes no longer reach this
     * instance, and then destroys the current storage. chatRepo and attached modules are not
     * touched here.
     */
    private fun destroy() {
        mSettings.detachObserver(settingsObserver)
        mSettings.detachOwnerObserver(settingsOwnerObserver)
        mLocalStorage.destroy()
    }

    val localStorage: ImLocalStorage
        get() = mLocalStorage

    /**
     * The new storage receives this object as a back-reference along with the settings and
     * accounts.
     */
    private fun createLocalStorage(context: Context, owner: String): ImLocalStorage {
        return ImLocalStorage(context, this, mSettings, mAccounts, owner)
    }

    /**
     * The field is assigned before notifying, so the subject emission and the module suppliers
     * both see the new instance.
     */
    private fun recreateLocalStorage(
        context: Context,
        owner: String
    ) {
        mLocalStorage = createLocalStorage(context, owner)
        notifyLocalStorageChanged(owner)
    }

    /**
     * chatRepo is switched first, then the storage is emitted, then the modules are initialised.
     * Each module gets a lambda that reads mLocalStorage when called, so it also sees any later
     * replacement.
     */
    private fun notifyLocalStorageChanged(owner: String) {
        chatRepo.changeOwner(owner)

        mLocalStorageSubject.onNext(mLocalStorage)
        for (module in remotes) {
            module.initStorage { mLocalStorage }
        }
    }

    /**
     * Runs the unread query on the calling thread through blockingGet and pushes the full list to
     * counter subscribers.
     */
    private fun recreateUnreadCounter() {
        mObservableCounterChanged.onNext(getUnreadMessages())
    }

    fun addConversation(conversation: ImConversationData) {
        mLocalStorage.addConversation(conversation)
    }

    //add conversation to database in current thread
    fun addConversationBlocking(conversation: ImConversationData): Long {
        // Unlike addConversation, this waits for the insert and returns the id produced by
        // addConversationNew.
        return mLocalStorage.addConversationNew(conversation)
    }

    /**
     * add a new message to database and set the auto-generated id on it
     * called on calling thread
     */
    fun addMessageBlocking(im: InstantMessageData, sendToRemotes: Boolean = true) {
        // This is assigned before the insert is attempted.
        mLastAddedMessage = im
        // The remote task is built inside the id callback, so AddImItem always carries the
        // database id. insertSynchronously passes false here to keep a message local.
        mLocalStorage.addMessageBlocking(im) { id: Long ->
            //message is saved to local DB and there is generated unique id for it,
            //this id has to be set also to the im data object
            im.setId(id)

            if (sendToRemotes) {
                sendToRemotes(AddImItem(im))
            }
        }
    }

    fun addMessages(listIm: List<InstantMessageData>) {
        // Only the local store is written. No AddImItem reaches remotes, unlike
        // addMessageBlocking.
        mLocalStorage.addMessages(listIm)
    }

    // update in local DB && sync to remotes
    fun updateMessageSynced(im: InstantMessageData) {
        // don't sync im to remote if it already was synced
        if (!im.isAlreadySynced && im.status == 2) {
            // For example, a message with status 2 that is not yet synced goes to remotes; a
            // synced one, or one with any other status, is only updated locally. The remote task
            // is issued before the local update.
            sendToRemotes(AddImItem(im))
        }
        mLocalStorage.updateMessage(im)
    }

    // just update in local DB
    fun updateMessageNotSyncedSynchronously(im: InstantMessageData) {
        // Runs the update on the calling thread and never creates a remote task.
        mLocalStorage.updateMessageSynchronously(im)
    }

    fun updateMessagesNotSynced(listIm: List<InstantMessageData>) {
        mLocalStorage.updateMessages(listIm)
    }

    fun updateConversation(conversation: ImConversationData) {
        mLocalStorage.updateConversation(conversation)
    }

    fun removeConversation(conversation: ImConversationData) {
        // The remote removal task goes out before the local row is removed.
        sendToRemotes(RemoveConItem(conversation))
        mLocalStorage.removeConversation(conversation)
    }

    fun removeBulkMessages(listIm: List<InstantMessageData>) {
        // The remote task is always sent. With FeatureRemoteSync on, the rows are only marked as
        // deleted; otherwise they are removed without blocking the caller.
        sendToRemotes(RemoveImItems(listIm))
        if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
            mLocalStorage.markMessagesAsDeleted(listIm)
        } else {
            mLocalStorage.removeMessagesNonBlocking(listIm)
        }
    }

    fun markMessagesRead(listIm: List<InstantMessageData>) {
        // Here the local update comes before the remote task, the reverse of the conversation
        // overload below.
        mLocalStorage.markMessagesRead(listIm)
        sendToRemotes(UpdateImsAsSeen(listIm))
    }

    /**
     * Sends nothing and changes nothing when the conversation id is unknown or the conversation
     * has no unread messages. This avoids a remote UpdateConAsSeen for a conversation that is
     * already read.
     */
    fun markMessagesRead(conversationId: Long) {
        val con: ImConversationData? = mLocalStorage.getConversationById(conversationId)

        if (con == null) {
            CrashInDebug.with("ImData", "Unable to find conversation with id: $conversationId")
            return
        }

        val unreadMessages = mLocalStorage.getUnreadMessagesForConversation(conversationId)
        if (unreadMessages.isEmpty()) {
            return
        }

        sendToRemotes(UpdateConAsSeen(con))
        mLocalStorage.markMessagesRead(con)
    }

    fun getConversationById(conversationId: Long): ImConversationData? {
        return mLocalStorage.getConversationById(conversationId)
    }

    fun getConversationByParticipants(participants: String): ImConversationData? {
        return mLocalStorage.getConversationByParticipants(participants)
    }

    fun getConversationByRemoteKeyAndType(
        remoteKey: String,
        sessionType: Int
    ): ImConversationData? {
        return mLocalStorage.getConversationByRemoteKeyAndType(remoteKey, sessionType)
    }

    fun getMessageByExternalId(externalId: String): InstantMessageData? {
        return mLocalStorage.getMessageByExternalId(externalId)
    }

    fun getMessageById(id: Long): InstantMessageData? {
        return mLocalStorage.getMessageById(id)
    }

    fun getLastMessageForConversation(conversationId: Long): InstantMessageData? {
        return mLocalStorage.getLastMessageForConversation(conversationId)
    }

    fun getNMessageWithOffsetForConversation(
        conversationId: Long,
        offset: Int,
        numberOfMessages: Int
    ): List<InstantMessageData> {
        // With remote sync on, the same page (offset, count) is also requested from the remotes.
        // The returned list still holds only what local storage has at call time.
        if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
            val con = getConversationById(conversationId)
            if (con != null) {
                sendToRemotes(FetchMoreMessages(con, offset, numberOfMessages))
            }
        }
        return mLocalStorage.getNMessageWithOffsetForConversation(conversationId, offset, numberOfMessages)
    }

    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int {
        return mLocalStorage.getNumberOfUnreadMessagesForConversation(conversationId)
    }

    val numberOfOneToOneUnreadMessages: Int
        get() {
            // The LinkedHashSet merges IM and SMS type ints without duplicates. If neither
            // ImPresence nor Sms is on, an empty type array is passed to the count query.
            val set: MutableSet<Int> = LinkedHashSet()
            if (mSettings.getBool(ESetting.ImPresence)) set.addAll(
                ImConversationData.isIMInts().toList()
            )
            if (mSettings.getBool(ESetting.Sms)) set.addAll(
                ImConversationData.isSMSInts().toList()
            )
            val types = set.toIntArray()
            val isRead = InstantMessageData.getUnreadInts()
            return mLocalStorage.getNumberOfMessages(types, isRead, 0)
        }

    /**
     * switchMap moves to the new storage's count after an owner change. combineLatest emits only
     * after both the Sms flag and the count have emitted once. For example, enabled false with
     * count 4 gives 0, and enabled true gives 4.
     */
    fun getUnreadSmsThreadCountFlowable(): Flowable<Int> {
        // Check current enabledness to decide whether to proceed with unread count or to send 0 instead.
        val dbFlowable: Flowable<Int> = mLocalStorageSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { it.getUnreadSmsThreadCountFlowable() }

        return Flowables.combineLatest(
            rxSettings.getSms().toFlowable(BackpressureStrategy.LATEST),
            dbFlowable
        ) { enabled, count -> if (enabled) count else 0 }
    }

    /**
     * Same shape as the SMS variant, but the result is gated by the ImPresence setting.
     */
    fun getUnreadImThreadCountFlowable(): Flowable<Int> {
        // Check current enabledness to decide whether to proceed with unread count or to send 0 instead.
        val dbFlowable: Flowable<Int> = mLocalStorageSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .switchMap { it.getUnreadImThreadCountFlowable() }

        return Flowables.combineLatest(
            rxSettings.getImPresence().toFlowable(BackpressureStrategy.LATEST),
            dbFlowable
        ) { enabled, count -> if (enabled) count else 0 }
    }

    /**
     * Gated by chatRooms.areEnabledFlowable rather than by a setting. The count comes straight
     * from chatRepo, so it does not follow mLocalStorageSubject.
     */
    fun getUnreadRoomCountFlowable(): Flowable<Int> {
        val unreadNonCollabThreadCountFlowable: Flowable<Int> = chatRepo.getUnreadNonCollabThreadCountFlowable()

        return Flowables.combineLatest(
            chatRooms.areEnabledFlowable,
            unreadNonCollabThreadCountFlowable
        ) { enabled, count -> if (enabled) count else 0 }
    }

    /**
     * Group chat unread counts are gated by the ImPresence setting, not by groupChat.isEnabled.
     */
    fun getUnreadGroupChatThreadCountFlowable(): Flowable<Int> {
        val dbFlowable: Flowable<Int> = chatRepo.getUnreadGroupChatThreadCountFlowable()

        return Flowables.combineLatest(
            rxSettings.getImPresence().toFlowable(BackpressureStrategy.LATEST),
            dbFlowable
        ) { enabled, count -> if (enabled) count else 0 }
    }

    /**
     * Emits only once all four sources have emitted, then on any change. For example, im 2, sms 1,
     * group chats 0 and rooms 3 give 6.
     */
    fun getNumberOfUnreadThreadsFlowable(): Flowable<Int> {
        return Flowables.combineLatest(
            getUnreadImThreadCountFlowable(),
            getUnreadSmsThreadCountFlowable(),
            getUnreadGroupChatThreadCountFlowable(),
            getUnreadRoomCountFlowable()
        ) { im, sms, groupChats, rooms -> im + sms + groupChats + rooms }
    }

    /**
     * @return only not swiped messages
     */
    val unreadNotSwipedMessagesRx: Single<List<InstantMessageData>>
        get() {
            // With ImPresence off, the SMS query is chosen whatever the Sms setting is. With both
            // settings on, the combined query is used.
            return if (mSettings.getBool(ESetting.ImPresence)
                && mSettings.getBool(ESetting.Sms)
            ) {
                mLocalStorage.getUnreadMessagesNotSwiped()
            } else if (mSettings.getBool(ESetting.ImPresence)) {
                mLocalStorage.getUnreadIMsNotSwiped()
            } else {
                mLocalStorage.getUnreadSMSsNotSwiped()
            }
        }

    val unreadNotSwipedMessagesWithGroupChatSingle: Single<UnreadNotSwipedMessages>
        get() {
            return unreadNotSwipedMessagesRx
                .map {
                    // The group chat query runs synchronously inside map, on whatever thread the
                    // one-on-one Single emits on.
                    val groupChatMessages =
                        chatRepo.getUnreadNotSwipedGroupChatMessages()

                    return@map UnreadNotSwipedMessages(it, groupChatMessages)
                }
        }

    /**
     * @return list of all unread messages (not swiped and swiped)
     */
    fun getUnreadMessages(): List<InstantMessageData> {
        // Blocks the calling thread until the storage Single delivers the list.
        return mLocalStorage.getUnreadMessages().blockingGet()
    }

    fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData> {
        return mLocalStorage.getUnreadMessagesForConversation(conversationId)
    }

    /**
     * Room conversations are added only while groupChat.isEnabled. The merged list is sorted
     * newest first by modTime, and the sort is stable, so on equal modTime one-on-one entries stay
     * ahead of rooms.
     */
    val allConversationsForPeopleTab: List<Conversation>
        get() {
            val imConversations: List<ImConversationData> =
                mLocalStorage.getAllImConversationsByModTime()
            val allOneOnOneConversations: List<Conversation> =
                imConversations.map { Conversation.OneOnOne(it) }
            val allGroupChatConversations = mutableListOf<Conversation>()
            if (groupChat.isEnabled) {
                val groupChatConversations: List<ChatRoom> = chatRepo.allGroupChats
                allGroupChatConversations.addAll(groupChatConversations.map { Conversation.ChatRoom(it) })
            }
            return (allOneOnOneConversations + allGroupChatConversations).sortedByDescending {
                it.modTime
            }
        }

    fun getAllSmsConversationsByModTime(): List<ImConversationData> =
        mLocalStorage.getAllSmsConversationsByModTime()

    fun getAllConversationsByType(chatType: ChatType): List<ImConversationData> =
        mLocalStorage.getAllConversationsByType(chatType.typeId)

    fun conversationsConverted() {
        mLocalStorage.conversationsConverted()
    }

    fun messagesConverted() {
        mLocalStorage.messagesConverted()
    }

    fun areConversationsConverted(): Boolean {
        return mLocalStorage.areConversationsConverted()
    }

    val unfinishedFileTransfers: List<InstantMessageData>
        get() = mLocalStorage.getUnfinishedFileTransfers()

    fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long): List<InstantMessageData> {
        return mLocalStorage.getAllTextMessagesForConversationWithErrorStatus(conversationId)
    }

    /**
     * Exposes the serialized counter subject read-only. Late subscribers receive nothing until the
     * next recreateUnreadCounter.
     */
    val observableOnCounterChanged: Observable<List<InstantMessageData>>
        get() = mObservableCounterChanged

    /**
     * It's posted when at least one data is added
     *
     * @return messages
     */
    val messagesAdded: Observable<List<InstantMessageData>>
        get() = mLocalStorageSubject.switchMap { it.messagesAdded() }

    /**
     * It's posted when single data is added
     *
     * @return message
     */
    val messageAdded: Observable<InstantMessageData>
        get() = mLocalStorageSubject.switchMap { it.messageAdded() }

    /**
     * It's posted when at least one data is removed
     *
     * @return messages
     */
    val messagesRemoved: Observable<List<InstantMessageData>>
        get() = mLocalStorageSubject.switchMap { it.messagesRemoved() }

    /**
     * It's posted when at least one data is read
     *
     * @return messages
     */
    val messagesRead: Observable<List<InstantMessageData>>
        get() = mLocalStorageSubject.switchMap { it.messagesRead() }

    /**
     * It's posted when at least one data is updated
     *
     * @return messages
     */
    val messagesUpdated: Observable<List<InstantMessageData>>
        get() = mLocalStorageSubject.switchMap { it.messagesUpdated() }

    /**
     * It's posted when single conversation data is added
     *
     * @return conversation
     */
    val conversationAdded: Observable<ImConversationData>
        get() = mLocalStorageSubject.switchMap { it.conversationAdded() }

    /**
     * It's posted when a conversation is removed
     *
     * @return conversation
     */
    val conversationRemoved: Observable<ImConversationData>
        get() = mLocalStorageSubject.switchMap { it.conversationRemoved() }

    /**
     * It's posted every time the ImLocalStorage data is changed
     */
    val dataChanged: Observable<Any>
        get() = mLocalStorageSubject.switchMap { it.dataChanged() }


    /**
     * Notify dynamic local DB holder with its initial holding interface implementation
     *
     * @param module sync module to attach
     */
    fun attachSyncModule(module: SyncModule) {
        // The storage supplier is handed over before the module joins remotes, so the module has
        // storage before its first task arrives.
        module.initStorage { mLocalStorage }
        remotes.add(module)
    }

    fun detachSyncModule(module: SyncModule) {
        // Removes only the first matching entry, so a module attached twice stays attached once.
        remotes.remove(module)
    }

    val lastAddedMessage: InstantMessageData?
        /**
         * return last message added to current account db
         *
         * Note: it is not reset between account changes, so it can still hold the
         * message of the previous account and should not be relied on after account changes
         */
        get() = mLastAddedMessage

    fun sendToRemotes(task: SyncTask) {
        // Every module receives the same task object.
        if (remotes.isNotEmpty()) {
            for (module in remotes) {
                module.execute(task)
            }
        } else {
            // without remotes a task is only unexpected when remote sync or the SMS API is enabled
            val remoteSync = mSettings.getBool(ESetting.FeatureRemoteSync)
                    && !mAccounts.getAccounts { it.getBool(EAccountSetting.RemoteSyncEnabled) }.isEmpty()
            // For example, FeatureRemoteSync on with no account that has RemoteSyncEnabled, and
            // FeatureSMSApi off, drops the task silently.
            if (remoteSync || mSettings.getBool(ESetting.FeatureSMSApi)) {
                CrashInDebug.with(TAG, "No remotes but task is received! Task: " + task.javaClass)
            }
        }
    }

    /**
     * LATEST keeps only the newest storage if emissions outpace the consumer. switchMap drops the
     * previous storage's id stream once a new storage is emitted.
     */
    val conversationIdsFlowable: Flowable<Set<Long>>
        get() = mLocalStorageSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.getConversationIdsFlowable()
        }

    /**
     * Tracks all changes of one-on-one conversations in the mLocalStorage
     * @return not distinct flowable, there are changes in mLocalStorage, you have to filter them
     */
    fun trackAllOneOnOneConversationChanges(): Flowable<GenericSignal> =
        mLocalStorageSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.trackAllOneOnOneConversationChanges()
        }

    /**
     * Like the conversation tracker, this follows the current storage through switchMap and does
     * not drop repeated signals.
     */
    fun trackAllOneOnOneMessageChanges(): Flowable<GenericSignal> =
        mLocalStorageSubject.toFlowable(BackpressureStrategy.LATEST)
            .switchMap { it.trackAllOneOnOneMessageChanges() }

    /**
     * Each change in rooms, room messages, one-on-one conversations or one-on-one messages
     * produces its own signal. Nothing is combined or filtered.
     */
    fun trackAll(): Flowable<GenericSignal> {
        return chatRepo.trackAllRoomChanges()
            .mergeWith(chatRepo.trackAllMessageChanges())
            .mergeWith(trackAllOneOnOneConversationChanges())
            .mergeWith(trackAllOneOnOneMessageChanges())
    }

    /**
     * The id subtype decides the store. The result is null when that store has no message with the
     * id.
     */
    fun getMessage(id: ConversationMessageId): ConversationMessage? {
        return when (id) {
            is ConversationMessageId.OneOnOneId -> {
                localStorage.getMessageById(id.id)?.let { ConversationMessage.OneOnOne(it) }
            }
            is ConversationMessageId.ChatRoomId -> {
                chatRepo.getMessageByIdSynchronously(id.id)?.let { ConversationMessage.ChatRoom(it) }
            }
        }
    }

    fun updateMessageSynced(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> {
                // One-on-one messages go through the status and sync rule above. Chat room
                // messages below are updated in chatRepo with no remote task.
                updateMessageSynced(message.entity)
            }
            is ConversationMessage.ChatRoom -> {
                chatRepo.updateMessages(listOf(message.entity))
            }
        }
    }

    val allConversationIdsFlowable: Flowable<Set<ConversationId>>
        get() {
            val roomsFlowable: Flowable<Set<ConversationId>> =
                chatRepo.getRoomIdsFlowable().map { ids -> ids.map { ConversationId.ChatRoomId(it) }.toSet() }
            val oneOnOneFlowable: Flowable<Set<ConversationId>> =
                conversationIdsFlowable.map { ids -> ids.map { ConversationId.OneOnOneId(it) }.toSet() }
            // Emits only after both id sets have emitted. Each emission is the union of room ids
            // and one-on-one ids, each wrapped in its own ConversationId subtype.
            return Flowables.combineLatest(roomsFlowable, oneOnOneFlowable)
                .map { (roomIds, oneOnOneIds) ->
                    roomIds + oneOnOneIds
                }
        }

    fun insertSynchronously(message: ConversationMessage) {
        when (message) {
            is ConversationMessage.OneOnOne -> addMessageBlocking(message.entity, false)
            is ConversationMessage.ChatRoom -> chatRepo.addMessage(message.entity)
        }
    }

    companion object {
        private const val TAG = "ImData"

        // --- Singleton ---------------------
        private var mInstance: ImData? = null
        /**
         * The owner the current storage was built for, compared on later getInstance calls.
         */
        private var mOwner: String? = null
        private val mLock = Any()

        /**
         * The first call builds the instance. A later call with a different owner
         * (TextUtils.equals also handles null) rebuilds the local storage and refills the unread
         * counter, and the same owner just returns the instance. After creation, all arguments
         * except context and owner are ignored.
         */
        fun getInstance(
            context: Context, owner: String, settings: Settings,
            accounts: IAccounts,
            imExecutorService: ScheduledExecutorService,
            rxSettings: RxSettings,
            chatRooms: ChatRooms,
            groupChat: GroupChat,
            application: Application,
        ): ImData {
            if (mInstance == null) {
                synchronized(mLock) {
                    if (mInstance == null) {
                        mOwner = owner
                        mInstance = ImData(
                            context,
                            owner,
                            imExecutorService,
                            settings,
                            accounts,
                            rxSettings,
                            chatRooms,
                            groupChat,
                            application
                        )
                    }
                }
            } else if (!TextUtils.equals(mOwner, owner)) {
                mOwner = owner
                mInstance!!.recreateLocalStorage(context, owner)
                mInstance!!.recreateUnreadCounter()
            }
            return mInstance!!
        }

        fun destroyInstance() {
            // The next getInstance call after this builds a fresh instance with new observers and
            // a new chatRepo.
            mInstance!!.destroy()
            mInstance = null
        }
    }

    /**
     * Holds the unread, not swiped one-on-one messages and group chat messages together for a
     * single Single result.
     */
    class UnreadNotSwipedMessages(
        val oneOnOneMessages: List<InstantMessageData>, val groupChatMessages: List<Message>
    )

    /**
     * chatRepo must exist before notifyLocalStorageChanged, because that method calls
     * chatRepo.changeOwner. The counter value pushed last has no subscribers yet, so it is not
     * kept.
     */
    init {
        mLocalStorage = createLocalStorage(context, owner)
        mObservableCounterChanged =
            PublishSubject.create<List<InstantMessageData>>().toSerialized()
        settingsOwnerObserver = object : ISettingsOwnerObserver {
            override fun onOwnerChanged() {
                // Sends owner changes through getInstance, which rebuilds storage only when
                // mSettings.owner differs from the stored owner.
                getInstance(
                    BriaGraph.application,
                    mSettings.owner,
                    mSettings,
                    mAccounts,
                    BriaGraph.imExecutorService,
                    rxSettings,
                    chatRooms,
                    groupChat,
                    application
                )
            }
        }

        settingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                // Only a change to Sms refills the counter; other setting changes are ignored.
                if (changedSettings.contains(ESetting.Sms)) {
                    recreateUnreadCounter()
                }
            }
        }
        mSettings.attachWeakObserver(settingsObserver)
        mSettings.attachWeakOwnerObserver(settingsOwnerObserver)
        /**
         * Built with mSettings.owner. notifyLocalStorageChanged on the next line then switches it
         * to the owner passed to this constructor.
         */
        chatRepo = ChatRepoImpl(context, mSettings.owner, imExecutorService)
        notifyLocalStorageChanged(owner)
        recreateUnreadCounter()
    }
}
