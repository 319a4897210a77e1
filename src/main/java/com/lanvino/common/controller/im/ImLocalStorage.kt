/*
 * Keeps one owner's instant-messaging conversations and messages in a local database and turns
 * writes into change events. Some writes run on the caller's thread: the Blocking and
 * Synchronously variants and the physical removals. The others are wrapped in a Single or
 * Completable scheduled on the IO pool. Most successful writes then push the affected data into
 * serialized PublishSubjects, which callers see as read-only Observables. Adding or removing
 * messages also moves the owning conversation's modTime. Construction opens the database, starts a
 * conversion when either meta marker is missing, and registers for account changes so
 * conversations of removed XMPP accounts are purged; destroy() unregisters it.
 */
package com.lanvino.common.controller.im

import android.content.Context
import android.util.ArraySet
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.ImDatabase
import com.lanvino.common.controller.im.storiodb.convert.ImDbConverter
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.statusDescription
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * owner is used only during init to pick the database and the converter; it is not kept as a
 * property.
 */
class ImLocalStorage(
    private val mContext: Context,
    private val mImData: ImData,
    private val mSettings: Settings,
    private val mAccounts: IAccounts,
    owner: String,
) :
    IAccountsChangeObserver {
    /**
     * Assigned in init before convertDB runs, because the conversion checks query this database.
     */
    private val mDatabase: ImDatabase
    /**
     * Only onAccountsChanged adds subscriptions here, one per purge of removed accounts'
     * conversations.
     */
    private val composite = CompositeDisposable()

    // All message processing logic is performed on RX Threads. So, we need to make Subjects serialized
    private val messagesAddedSub: Subject<List<InstantMessageData>> =
        PublishSubject.create<List<InstantMessageData>>().toSerialized()
    /**
     * Carries each added message on its own, while messagesAddedSub carries the same additions as
     * one list. A batch add therefore gives one list event followed by one event per message.
     */
    private val messageAddedSub: Subject<InstantMessageData> =
        PublishSubject.create<InstantMessageData>().toSerialized()
    private val messagesRemovedSub: Subject<List<InstantMessageData>> =
        PublishSubject.create<List<InstantMessageData>>().toSerialized()
    private val messagesReadSub: Subject<List<InstantMessageData>> =
        PublishSubject.create<List<InstantMessageData>>().toSerialized()
    private val messagesUpdatedSub: Subject<List<InstantMessageData>> =
        PublishSubject.create<List<InstantMessageData>>().toSerialized()

    /**
     * Emits a conversation after its insert has set the row id on it, and after a delete or soft
     * delete has affected at least one row.
     */
    private val conversationAddedSub = PublishSubject.create<ImConversationData>().toSerialized()
    private val conversationRemovedSub = PublishSubject.create<ImConversationData>().toSerialized()

    /**
     * The payload type varies by caller: a conversation, a message, a list of messages, or the
     * id-to-message map from batch inserts. Subscribers should treat it as a change signal rather
     * than rely on its type.
     */
    private val onDataChanged = PublishSubject.create<Any>().toSerialized()

    /**
     * Property initializers above run first, in declaration order. So the subjects and composite
     * already exist when convertDB hands this to the converter. The account observer is attached
     * last.
     */
    init {
        Log.d(TAG, "owner: $owner")
        mDatabase = ImDatabase.get(mContext, owner)
        convertDB(mContext, owner, mImData)
        mAccounts.attachChangeObserver(this)
    }

    private fun convertDB(context: Context, owner: String, imData: ImData) {
        // Conversion reruns when either marker is missing. conversationsConverted and
        // messagesConverted each write one of the two markers.
        if (!areConversationsConverted() || !areMessagesConverted()) {
            val converter = ImDbConverter(context, owner)
            converter.setupConvert(imData, this)
        }
    }

    /**
     * Only the presence of the meta row matters, not its content. The query runs synchronously on
     * the caller's thread.
     */
    fun areConversationsConverted(): Boolean {
        return mDatabase.imMetaDao.getMetaData(
            "conversations",
            "conversations converted"
        ) != null
    }

    fun areMessagesConverted(): Boolean {
        return mDatabase.imMetaDao.getMetaData(
            "messages",
            "messages converted"
        ) != null
    }

    /**
     * Gives direct DAO access; writes made through it bypass this class and emit none of its
     * events.
     */
    fun getSyncDao(): ImSyncDao {
        return mDatabase.syncDao
    }

    /**
     * Only moves modTime forward. With a conversation at 500, a message time of 400 changes
     * nothing, while 600 sets modTime to 600. The conversation write itself is then scheduled
     * asynchronously by updateConversation.
     */
    private fun updateConversationModTime(modTime: Long, conversationId: Long) {
        val conversation = getConversationById(conversationId)
        if (conversation != null && conversation.modTime < modTime) {
            conversation.modTime = modTime
            updateConversation(conversation)
        }
    }

    /**
     * Acts only when the removed message's modTime is at or after the conversation's, meaning it
     * may have been the newest. Example: conversation 500, removed message 500, newest remaining
     * message 300 gives modTime 300. If no message remains, modTime is left as is.
     */
    private fun updateConversationModTimeForRemovedMessage(modTime: Long, conversationId: Long) {
        val conversation = getConversationById(conversationId)
        if (conversation != null && conversation.modTime >= modTime) {
            val lastMessageForConversation = getLastMessageForConversation(conversationId)
            if (lastMessageForConversation != null) {
                conversation.modTime = lastMessageForConversation.modTime
                updateConversation(conversation)
            }
        }
    }

    /**
     * Reacts only to account removals. It builds user@domain keys for the removed XMPP accounts
     * and physically deletes every stored conversation whose account field matches one of those
     * keys.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        if (!changes.hasRemovedAccounts()) return

        // When the provisioning feature is on and provisioning is not logged in, removals are
        // ignored and no conversation is deleted.
        if (mSettings.getBool(ESetting.FeatureProvisioning)
            && BriaGraph.provisioning.getLoginState() != EProvisioningState.LoggedIn
        ) {
            return
        }

        val accounts = changes.removedAccounts

        val removedAccounts = ArraySet<String?>()
        for (accountSettings in accounts) {
            if (accountSettings.getType() !== EAccountType.Xmpp) continue
            // A domain carrying a port suffix such as d:5222 is cut to d, so the key becomes
            // user@d and matches the account stored on conversations.
            var domain = accountSettings.getStr(EAccountSetting.Domain)
            val portMarkSeparator = domain.indexOf(':')
            if (portMarkSeparator != -1) {
                domain = domain.substring(0, portMarkSeparator)
            }
            removedAccounts.add(
                "${accountSettings.getStr(EAccountSetting.UserName)}@$domain"
            )
        }
        // Non-XMPP removals leave the set empty, and no database work is started.
        if (removedAccounts.isEmpty()) return

        // getAllConversations is evaluated immediately on the caller's thread; only the filtering
        // and deletions run on the IO pool.
        val allXmppConversations = Observable.fromIterable<ImConversationData>(getAllConversations())

        // conversations of removed accounts are deleted from the database
        val subscription =
            allXmppConversations.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .filter { conversation -> removedAccounts.contains(conversation.account) }
                .flatMapSingle { conversation ->
                    Single.fromCallable { physicalRemoveConversation(conversation) }
                }
                .subscribe({ }, { e -> Log.e(TAG, "Error occurred", e) })

        composite.plusAssign(subscription)
    }

    /**
     * No subscribeOn is applied, so the insert runs synchronously on the calling thread. Errors go
     * to CrashInDebug instead of being thrown to the caller.
     */
    fun addConversation(conversation: ImConversationData) {
        val t: Single<Any?> = Single.fromCallable<Any?> {
            this.addConversationNew(conversation)
        }
        t.subscribe(
            { o: Any? -> },
            { e: Throwable -> CrashInDebug.with(TAG, e) }
        )
    }

    /**
     * Runs on the caller's thread and returns the DAO's id. A negative id counts as failure and
     * emits nothing. On success the id is set on the passed object before the events fire, so
     * subscribers see the row id.
     */
    fun addConversationNew(conversation: ImConversationData): Long {
        val insertedId = mDatabase.conversationDao.insert(conversation)
        if (insertedId >= 0) {
            conversation.setId(insertedId)
            conversationAddedSub.onNext(conversation)
            val list: MutableList<ImConversationData?> =
                ArrayList<ImConversationData?>()
            list.add(conversation)
            onDataChanged.onNext(conversation)
        } else {
            CrashInDebug.with(TAG, "Failed to insert conversation. id: $insertedId")
        }
        return insertedId
    }

    /**
     * Fire-and-forget: the insert runs on the IO pool and the caller gets no result.
     */
    fun addMessage(im: InstantMessageData) {
        Log.d(TAG, "Add to db: ${im.externalId}, conv: ${im.conversationId} no callback method")
        addMessageInternalNonBlocking(im) { }
    }

    /**
     * Despite taking a callback, this inserts on the caller's thread and invokes onInserted before
     * returning, and only when the id is non-negative.
     */
    fun addMessageBlocking(im: InstantMessageData, onInserted: (Long) -> Unit) {
        Log.d(
            TAG,
            "Add to db: ${im.externalId} conv: ${im.conversationId} with callback blocking method "
        )
        addMessageInternalBlocking(im, onInserted = onInserted)
    }

    /**
     * The success callback runs on an IO thread. Its order is: list event, single event,
     * conversation modTime, dataChanged, then onInserted. A negative id or an error skips all of
     * them.
     */
    private fun addMessageInternalNonBlocking(
        im: InstantMessageData,
        onInserted: (Long) -> Unit,
    ) {
        Log.d(TAG, "addMessage internal")
        Single.fromCallable { mDatabase.messageDao.insert(im) }
            .subscribeOn(Schedulers.io())
            .subscribe({ insertedId: Long ->
                Log.d(TAG, "insertedId: $insertedId")
                if (insertedId >= 0) {
                    im.setId(insertedId)
                    val messages = ArrayList<InstantMessageData>()
                    messages.add(im)
                    messagesAddedSub.onNext(messages)
                    messageAddedSub.onNext(im)
                    // Reads the conversation synchronously on this IO thread, but its update is
                    // scheduled separately. So the conversation row may change after onInserted
                    // has run.
                    updateConversationModTime(im.getTime(), im.getConversationId())
                    onDataChanged.onNext(im)
                    onInserted(insertedId)
                }
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    private fun addMessageInternalBlocking(
        im: InstantMessageData,
        onInserted: (Long) -> Unit,
    ) {
        Log.d(TAG, "addMessage internal blocking")
        val insertedId = mDatabase.messageDao.insert(im)
        Log.d(TAG, "insertedId: $insertedId")
        // Same success sequence as the non-blocking variant, but it runs entirely on the caller's
        // thread.
        if (insertedId >= 0) {
            im.setId(insertedId)
            val messages = ArrayList<InstantMessageData>()
            messages.add(im)
            messagesAddedSub.onNext(messages)
            messageAddedSub.onNext(im)
            updateConversationModTime(im.getTime(), im.getConversationId())
            onDataChanged.onNext(im)
            onInserted(insertedId)
        }
    }

    fun addMessages(listIm: List<InstantMessageData>) {
        Log.d(TAG, "addMessages: no callback")
        addMessagesInternal(listIm, { })
    }

    /**
     * Inserts the whole list in one DAO call on the IO pool and maps the returned ids back onto
     * the messages by position.
     */
    private fun addMessagesInternal(
        listIm: List<InstantMessageData>, onInserted: (List<Long>) -> Unit,
    ) {
        Log.d(TAG, "addMessages: internal")
        val messages: MutableList<InstantMessageData> =
            ArrayList<InstantMessageData>()
        val id2stuff: MutableMap<Long, InstantMessageData> = HashMap<Long, InstantMessageData>()
        Single.fromCallable { mDatabase.messageDao.insert(listIm) }
            .subscribeOn(Schedulers.io())
            .subscribe({ insertedIds: List<Long> ->
                Log.d(TAG, "onNext, size: " + listIm.size)
                // An empty id list means nothing is reported: no events and no callback.
                if (!insertedIds.isEmpty()) {
                    if (!listIm.isEmpty()) {
                        // Ids are matched to messages by index. If the counts differ, no ids are
                        // set and the added events carry an empty list, but modTimes are still
                        // updated and onInserted still gets the raw ids.
                        if (insertedIds.size == listIm.size) {
                            for (i in listIm.indices) {
                                val im = listIm[i]
                                val id = insertedIds[i]
                                id2stuff.put(id, im)
                                im.setId(id)
                                Log.d("FT_TEST", "file transfer msg ID: $id")
                                messages.add(im)
                            }
                        } else {
                            CrashInDebug.with(
                                TAG,
                                "Sizes differ: " + insertedIds.size + " vs " + listIm.size
                            )
                        }
                    }
                    if (!(listIm.isEmpty())) {
                        // get latest messages per conversation,
                        // and update their conversation's modTime
                        val latestMessagesPerConversation =
                            findLastMessagePerConversation(listIm)
                        for (im in latestMessagesPerConversation) {
                            updateConversationModTime(im.getTime(), im.getConversationId())
                        }
                    }
                    messagesAddedSub.onNext(messages)
                    for (message in messages) {
                        messageAddedSub.onNext(message)
                    }
                    // dataChanged receives the map from row id to message, which is empty when the
                    // sizes differed.
                    onDataChanged.onNext(id2stuff)
                    onInserted(insertedIds)
                }
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Zero affected rows is reported through CrashInDebug. A conversation flagged deleted is then
     * passed to removeConversation. That method writes through the DAO directly, so this path does
     * not loop back here.
     */
    fun updateConversation(conversation: ImConversationData) {
        Single.fromCallable { mDatabase.conversationDao.update(conversation) }
            .subscribeOn(Schedulers.io())
            .subscribe({ affectedRows: Int ->
                if (affectedRows > 0) {
                    if (conversation.isDeleted()) {
                        removeConversation(conversation)
                    }
                    onDataChanged.onNext(conversation)
                } else {
                    CrashInDebug.with(TAG, "No rows affected for " + conversation.getId())
                }
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Runs on the caller's thread. Only a positive update count emits messagesUpdated and
     * dataChanged.
     */
    fun updateMessageSynchronously(im: InstantMessageData) {
        Log.d(
            TAG,
            "UpdateMessage: ${im.externalId}, conv: ${im.conversationId}, isRead: ${im.isRead}, revision: ${im.syncRev}"
        )
        val rowsUpdated = mDatabase.messageDao.update(im)
        if (rowsUpdated > 0) {
            val messages = ArrayList<InstantMessageData>()
            messages.add(im)
            messagesUpdatedSub.onNext(messages)
            onDataChanged.onNext(im)
        } else {
            CrashInDebug.with(TAG, "No rows affected for " + im.getId())
        }
    }

    /**
     * Same events as updateMessageSynchronously, but the write runs on the IO pool and events fire
     * on an IO thread.
     */
    fun updateMessage(im: InstantMessageData) {
        Log.d(
            TAG,
            "UpdateMessage: ${im.externalId}, conv: ${im.conversationId}, isRead: ${im.isRead}, revision: ${im.syncRev}"
        )
        Single.fromCallable { mDatabase.messageDao.update(im) }
            .subscribeOn(Schedulers.io())
            .subscribe({ affectedRows: Int ->
                if (affectedRows > 0) {
                    Log.d("FileTransfer", "Message Status: " + im.statusDescription)
                    val messages = ArrayList<InstantMessageData>()
                    messages.add(im)
                    messagesUpdatedSub.onNext(messages)
                    onDataChanged.onNext(im)
                } else {
                    CrashInDebug.with(TAG, "No rows affected for " + im.getId())
                }
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Emits the whole input list once any row changed, even if only some rows matched. Nothing is
     * emitted when no row changed.
     */
    fun updateMessages(listIm: List<InstantMessageData>) {
        Single.fromCallable { mDatabase.messageDao.update(listIm) }
            .subscribeOn(Schedulers.io())
            .subscribe({ affectedRows: Int ->
                if (affectedRows > 0) {
                    messagesUpdatedSub.onNext(listIm)
                    onDataChanged.onNext(listIm)
                }
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Messages are deleted first. The conversation is then soft-deleted (flag plus update) when
     * remote sync is enabled, or deleted outright otherwise. Only the row count of that last
     * conversation write decides the events; the message delete count is ignored.
     */
    fun removeConversation(conversation: ImConversationData) {
        Single.fromCallable {
            Log.i(TAG, "Removing conversation: ${conversation.getId()}.")
            mDatabase.messageDao.deleteMessagesForConversation(conversation.getId())
            if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
                conversation.setDeleted(true)
                mDatabase.conversationDao.update(conversation)
            } else {
                mDatabase.conversationDao.delete(conversation)
            }
        }.subscribeOn(Schedulers.io()).subscribe(
            { affectedRows: Int ->
                if (affectedRows > 0) {
                    conversationRemovedSub.onNext(conversation)
                    onDataChanged.onNext(conversation)
                } else {
                    CrashInDebug.with(
                        TAG,
                        "Affected rows: " + affectedRows + " id: " + conversation.getId()
                    )
                }
            },
            { e: Throwable? -> CrashInDebug.with(TAG, e) }
        )
    }

    /**
     * Synchronous hard delete on the caller's thread. It emits only on conversationRemovedSub and
     * returns the affected row count.
     */
    fun physicalRemoveConversation(conversation: ImConversationData): Int {
        Log.i(TAG, "Removing conversation: ${conversation.getId()}.")
        val affectedRows = mDatabase.conversationDao.delete(conversation)
        if (affectedRows != 0) {
            conversationRemovedSub.onNext(conversation)
        }
        return affectedRows
    }

    /**
     * Returns 0 without touching the database when no conversation matches the remote key and
     * session type.
     */
    fun physicalRemoveConversationByRemoteKey(remoteKey: String, sessionType: Int): Int {
        val conversation =
            mDatabase.conversationDao.getConversationByRemoteKeyAndType(remoteKey, sessionType)
        if (conversation == null) {
            CrashInDebug.with(
                TAG,
                "Trying to delete non existent conversation with remote key: $remoteKey and type: $sessionType"
            )
            return 0
        }
        Log.i(TAG, "Removing conversation: ${conversation.getId()}.")
        val affectedRows = mDatabase.conversationDao.delete(conversation)
        if (affectedRows > 0) {
            conversationRemovedSub.onNext(conversation)
            onDataChanged.onNext(conversation)
        } else {
            CrashInDebug.with(TAG, "Affected rows: " + affectedRows + " id: " + conversation.getId())
        }
        return affectedRows
    }

    /**
     * After a successful delete, the conversation's modTime is first pulled back if this message
     * may have been its newest, and then the removal events fire.
     */
    fun removeMessage(im: InstantMessageData) {
        Log.d(TAG, "RemoveMessage: ${im.externalId}, conv: ${im.conversationId}")
        Single.fromCallable { mDatabase.messageDao.delete(im) }
            .subscribeOn(Schedulers.io())
            .subscribe({ affectedRows: Int ->
                if (affectedRows > 0) {
                    updateConversationModTimeForRemovedMessage(im.modTime, im.conversationId)
                    val messages = ArrayList<InstantMessageData>()
                    messages.add(im)
                    messagesRemovedSub.onNext(messages)
                    onDataChanged.onNext(im)
                } else {
                    CrashInDebug.with(TAG, "No rows affected for " + im.getId())
                }
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Deletes on the caller's thread. The modTime adjustment needs at least one deleted row, but
     * messagesRemoved and dataChanged fire even when nothing was deleted.
     */
    fun removeMessagesBlocking(listIm: List<InstantMessageData>) {
        val ids: MutableList<Long?> = ArrayList<Long?>(listIm.size)
        for (message in listIm) {
            ids.add(message.id)
        }
        Log.i(TAG, "Removing messages: $ids.")
        if (mDatabase.messageDao.delete(listIm) > 0) {
            updateConversationModTime(listIm)
        }
        messagesRemovedSub.onNext(listIm)
        onDataChanged.onNext(listIm)
    }

    /**
     * The asynchronous form of removeMessagesBlocking with the same event rules; events fire on an
     * IO thread.
     */
    fun removeMessagesNonBlocking(listIm: List<InstantMessageData>) {
        val ids: MutableList<Long?> = ArrayList<Long?>(listIm.size)
        for (message in listIm) {
            ids.add(message.getId())
        }
        Log.i(TAG, "Removing messages: $ids.")

        Single.fromCallable { mDatabase.messageDao.delete(listIm) }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ affectedRows: Int ->
                if (affectedRows > 0) {
                    updateConversationModTime(listIm)
                }
                messagesRemovedSub.onNext(listIm)
                onDataChanged.onNext(listIm)
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Soft delete. The deleted flag is set on the caller's own objects inside the IO callable,
     * before the update. Subscribers learn of it through messagesRemoved, not messagesUpdated.
     */
    fun markMessagesAsDeleted(listIm: List<InstantMessageData>) {
        Single.fromCallable {
            for (im in listIm) {
                im.setDeleted(true)
            }
            val ids: MutableList<Long?> = ArrayList<Long?>(listIm.size)
            for (message in listIm) {
                ids.add(message.getId())
            }
            Log.i(TAG, "Marking as deleted: $ids.")
            mDatabase.messageDao.update(listIm)
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
            { affectedRows: Int ->
                if (affectedRows > 0) {
                    updateConversationModTime(listIm)
                }
                messagesRemovedSub.onNext(listIm)
                onDataChanged.onNext(listIm)
            },
            { e: Throwable? -> CrashInDebug.with(TAG, e) }
        )
    }

    /**
     * Keeps one message from the list by comparing times and adjusts only that message's
     * conversation through updateConversationModTimeForRemovedMessage. An empty list changes
     * nothing.
     */
    private fun updateConversationModTime(listIm: List<InstantMessageData>) {
        var latestMessage: InstantMessageData? = null
        for (messageData in listIm) {
            if (latestMessage == null || latestMessage.getTime() >= messageData.getTime()) {
                latestMessage = messageData
            }
        }

        if (latestMessage != null) {
            updateConversationModTimeForRemovedMessage(
                latestMessage.modTime,
                latestMessage.conversationId
            )
        }
    }

    /**
     * Persists whatever state the messages already carry, since the read state is not set here.
     * messagesRead and dataChanged fire only if at least one row changed.
     */
    fun markMessagesRead(listIm: List<InstantMessageData>) {
        Log.d(TAG, "markMessagesRead " + listIm.size + " without callback")
        Single.fromCallable { mDatabase.messageDao.update(listIm) }
            .subscribeOn(Schedulers.io())
            .subscribe({ updatedRows: Int ->
                if (updatedRows > 0) {
                    messagesReadSub.onNext(listIm)
                    onDataChanged.onNext(listIm)
                }
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Splits the conversation's unread messages. Status-10 messages move to 11 through one bulk
     * query. All others are marked with markRead and written row by row through
     * markMessagesRead(list).
     */
    fun markMessagesRead(conversationData: ImConversationData) {
        Log.d(TAG, "markMessagesRead : without callback")
        val conversationId = conversationData.getId()
        // Fetched synchronously on the caller's thread; an empty result returns before any write.
        val unreadMessagesForConversation = getUnreadMessagesForConversation(conversationId)
        if (unreadMessagesForConversation.isEmpty()) return

        val unreadNonFtList: MutableList<InstantMessageData> = ArrayList()
        val unreadsList: MutableList<InstantMessageData> = ArrayList()
        for (imData in unreadMessagesForConversation) {
            // status 10 is an unread text message, 11 the read one
            if (imData.getStatus() == 10) {
                // This only updates the objects that are emitted later; the database change for
                // these rows comes from the bulk query below.
                imData.setStatus(11)
                unreadNonFtList.add(imData)
            } else {
                markRead(imData)
                unreadsList.add(imData)
            }
        }
        // This write and the bulk query below are independent IO tasks, so the order of their
        // messagesRead events is not fixed.
        markMessagesRead(unreadsList)

        // now change all relevant statuses in DB
        Completable.fromRunnable {
            // Updates every status-10 row in the conversation, including rows that were not in the
            // fetched list.
            mDatabase.messageDao.markMessagesInConversationRead(
                conversationData.getId(),
                10,
                11
            )
        }
            .subscribeOn(Schedulers.io())
            .subscribe({
                messagesReadSub.onNext(unreadNonFtList)
                onDataChanged.onNext(unreadNonFtList)
            },
                { e: Throwable? -> CrashInDebug.with(TAG, e) })
    }

    /**
     * Synchronous, and emits no event.
     */
    fun markConversationSwiped(conversationId: Long) {
        mDatabase.messageDao.markConversationSwiped(conversationId)
    }

    fun getAllMessagesForConversation(
        conversationId: Long,
        isSync: Boolean,
    ): List<InstantMessageData> {
        // isSync chooses between two DAO queries; the constant arguments are passed through
        // unchanged.
        if (isSync) {
            return mDatabase.messageDao.getAllMessagesForConversationIsSync(
                conversationId,
                0,
                0
            )
        } else {
            return mDatabase.messageDao.getAllMessagesForConversationIsNotSync(
                conversationId,
                0
            )
        }
    }

    /**
     * The outgoing error states are turned into an IntArray so the DAO can match against them.
     */
    fun getAllTextMessagesForConversationWithErrorStatus(conversationId: Long): List<InstantMessageData> {
        return mDatabase.messageDao.getAllTextMessagesForConversationWithErrorStatus(
            conversationId, ImStatusData.OUTGOING_ERROR_STATE_LIST.toIntArray()
        )
    }

    fun getConversationById(conversationId: Long): ImConversationData? {
        return mDatabase.conversationDao.getById(conversationId)
    }

    fun getAllConversations(): List<ImConversationData> {
        return mDatabase.conversationDao.getAll()
    }

    fun getAllConversationsByType(type: Int): List<ImConversationData> {
        return mDatabase.conversationDao.getAllConversationsByType(type)
    }

    fun getConversationByParticipants(participants: String): ImConversationData? {
        return mDatabase.conversationDao.getConversationByParticipants(participants)
    }

    fun getConversationByRemoteKeyAndType(
        remoteKey: String,
        sessionType: Int,
    ): ImConversationData? {
        return mDatabase.conversationDao.getConversationByRemoteKeyAndType(remoteKey, sessionType)
    }

    fun getMessageByExternalId(externalId: String): InstantMessageData? {
        return mDatabase.messageDao.getMessageByExternalId(externalId)
    }

    fun getMessageByServerId(serverId: Long): InstantMessageData? {
        return mDatabase.messageDao.getMessageByServerId(serverId)
    }

    fun getMessageById(id: Long): InstantMessageData? {
        return mDatabase.messageDao.getById(id)
    }

    fun getLastMessageForConversation(conversationId: Long): InstantMessageData? {
        return mDatabase.messageDao.getLastMessageForConversation(
            conversationId, 0, 20
        )
    }

    fun getLastMessageForConversationDeleteFlagExcluded(conversationId: Long): InstantMessageData? {
        return mDatabase.messageDao.getLastMessageForConversation2(
            conversationId, 20
        )
    }

    fun getNMessageWithOffsetForConversation(
        conversationId: Long,
        offset: Int,
        numberOfMessages: Int,
    ): List<InstantMessageData> {
        return mDatabase.messageDao.getNMessageWithOffsetForConversation(
            conversationId, 0, offset, numberOfMessages
        )
    }

    /**
     * Counts only messages whose status is in InstantMessageData.getUnreadInts().
     */
    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int {
        val typesToConsider = InstantMessageData.getUnreadInts()
        return mDatabase.messageDao.getNumberOfUnreadMessagesForConversation(
            conversationId, typesToConsider,
            0
        )
    }

    fun getNumberOfMessages(
        conversationTypes: IntArray, statuses: IntArray,
        deleted: Int,
    ): Int {
        return mDatabase.messageDao.getNumberOfMessages(conversationTypes, statuses, deleted)
    }

    fun getUnreadMessages(): Single<List<InstantMessageData>> {
        val typesToConsider = InstantMessageData.getUnreadInts()
        return mDatabase.messageDao
            .getUnreadMessages(typesToConsider, 0)
    }

    fun getUnreadMessagesNotSwiped(): Single<List<InstantMessageData>> {
        val typesToConsider = InstantMessageData.getUnreadInts()
        return mDatabase.messageDao
            .getUnreadMessagesNotSwiped(typesToConsider, 0, 0)
    }

    fun getUnreadIMsNotSwiped(): Single<List<InstantMessageData>> {
        val typesToConsider = ImConversationData.isIMInts()
        val statusesToConsider = InstantMessageData.getUnreadInts()
        return mDatabase.messageDao.getUnreadIMsNotSwiped(
            typesToConsider,
            statusesToConsider, 0
        )
    }

    /**
     * Uses the same DAO query as getUnreadIMsNotSwiped; only the conversation type set passed in
     * differs.
     */
    fun getUnreadSMSsNotSwiped(): Single<List<InstantMessageData>> {
        val typesToConsider = ImConversationData.isSMSInts()
        val statusesToConsider = InstantMessageData.getUnreadInts()
        return mDatabase.messageDao.getUnreadIMsNotSwiped(
            typesToConsider,
            statusesToConsider, 0
        )
    }

    fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData> {
        val typesToConsider = InstantMessageData.getUnreadInts()
        return mDatabase.messageDao.getUnreadMessagesForConversation(
            conversationId, typesToConsider,
            0
        )
    }

    /**
     * The IM list covers the SIP and XMPP chat types, while getAllSmsConversationsByModTime covers
     * SMS and SMS_API.
     */
    fun getAllImConversationsByModTime(): List<ImConversationData> {
        return mDatabase.conversationDao.getAllImConversationsByModTime(
            ChatType.SIP.typeId,
            ChatType.XMPP.typeId
        )
    }

    fun getAllSmsConversationsByModTime(): List<ImConversationData> {
        return mDatabase.conversationDao.getAllSmsConversationsByModTime(
            ChatType.SMS.typeId,
            ChatType.SMS_API.typeId
        )
    }

    /**
     * Uses <= on time, so a later list entry with the same time replaces the earlier one for that
     * conversation. Times 100 (a) and 100 (b) in one conversation keep b.
     */
    private fun findLastMessagePerConversation(listIm: List<InstantMessageData>): MutableCollection<InstantMessageData> {
        val latestMessagePerConversation: MutableMap<Long, InstantMessageData> =
            HashMap<Long, InstantMessageData>()
        for (message in listIm) {
            if (!latestMessagePerConversation.containsKey(message.getConversationId())
                || latestMessagePerConversation[message.getConversationId()]!!.getTime() <= message.getTime()
            ) {
                latestMessagePerConversation.put(message.getConversationId(), message)
            }
        }
        return latestMessagePerConversation.values
    }

    /**
     * The marker is written asynchronously, so areConversationsConverted stays false until the
     * insert completes.
     */
    fun conversationsConverted() {
        val metaData =
            ImMetaData("conversations", "conversations converted")
        Completable.fromRunnable { mDatabase.imMetaDao.insert(metaData) }
            .subscribeOn(Schedulers.io())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {}
                override fun onComplete() {}
                override fun onError(e: Throwable) {
                    CrashInDebug.with(TAG, e)
                }
            })
    }

    /**
     * Written the same way as the conversations marker; an error is passed only to CrashInDebug.
     */
    fun messagesConverted() {
        val metaData =
            ImMetaData("messages", "messages converted")
        Completable.fromRunnable { mDatabase.imMetaDao.insert(metaData) }
            .subscribeOn(Schedulers.io())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {}
                override fun onComplete() {}
                override fun onError(e: Throwable) {
                    CrashInDebug.with(TAG, e)
                }
            })
    }

    /**
     * hide() keeps callers from pushing into the subject. Being a PublishSubject, it replays
     * nothing, so only events after subscription arrive.
     */
    fun messagesAdded(): Observable<List<InstantMessageData>> {
        return messagesAddedSub.hide()
    }

    fun messageAdded(): Observable<InstantMessageData> {
        return messageAddedSub.hide()
    }

    fun messagesRemoved(): Observable<List<InstantMessageData>> {
        return messagesRemovedSub.hide()
    }

    fun messagesRead(): Observable<List<InstantMessageData>> {
        return messagesReadSub.hide()
    }

    fun messagesUpdated(): Observable<List<InstantMessageData>> {
        return messagesUpdatedSub.hide()
    }

    fun conversationAdded(): Observable<ImConversationData> {
        return conversationAddedSub.hide()
    }

    fun conversationRemoved(): Observable<ImConversationData> {
        return conversationRemovedSub.hide()
    }


    /**
     * Fires for every change source in this class, with a payload whose type differs per source.
     */
    fun dataChanged(): Observable<Any> {
        return onDataChanged.hide()
    }

    fun getUnfinishedFileTransfers(): List<InstantMessageData> {
        return mDatabase.messageDao.getUnfinishedFileTransfers(InstantMessageData.getUnfinishedFTInts())
    }

    /**
     * A null count from the DAO becomes 0 before it reaches subscribers.
     */
    fun getUnreadSmsThreadCountFlowable(): Flowable<Int> {
        return mDatabase.messageDao.getFlowableThreadCountBy(
            ImConversationData.isSMSInts(),
            InstantMessageData.getUnreadInts()
        ).map { it ?: 0 }
    }

    fun getUnreadImThreadCountFlowable(): Flowable<Int> {
        return mDatabase.messageDao.getFlowableThreadCountBy(
            ImConversationData.isIMInts(),
            InstantMessageData.getUnreadInts()
        ).map { it ?: 0 }
    }

    /**
     * Stops account-change callbacks, so later account removals no longer purge conversations.
     */
    fun destroy() {
        mAccounts.detachChangeObserver(this)
    }

    /**
     * Every emission is turned into the GenericSignal object, dropping the payload; subscribers
     * must re-query to see what changed.
     */
    fun trackAllOneOnOneConversationChanges(): Flowable<GenericSignal> {
        return mDatabase.conversationDao.trackAllConversationChanges()
            .map { GenericSignal }
    }

    fun trackAllOneOnOneMessageChanges(): Flowable<GenericSignal> {
        return mDatabase.messageDao.trackAllMessageChanges().map { GenericSignal }
    }

    /**
     * Converting to a set drops duplicate ids and ignores their order.
     */
    fun getConversationIdsFlowable(): Flowable<Set<Long>> {
        return mDatabase.conversationDao
            .getConversationIdsFlowable()
            .map { it.toSet() }
    }

    companion object {
        /**
         * Log tag, the simple name of this class.
         */
        private val TAG: String = ImLocalStorage::class.java.getSimpleName()
    }
}
