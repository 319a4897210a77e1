/*
 * Keeps the sorted display list for one open conversation, which is either an IM conversation or a
 * chat room, and publishes it as an Rx stream. Local commands (reload, load more, filter, clean)
 * and repository change events for messages are merged in sourceOfMessages, handled one at a time
 * on imExecutorService, and applied to the shared list. The list is then text-filtered and
 * emitted. Message selection is tracked alongside it and drives the copy and delete helpers.
 * source() or sourceOfMessages() must be subscribed before setChatData or
 * reloadConversationMessages are called, because the PublishProcessor commands reach only current
 * subscribers.
 */
package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "InstantMessageDataProvider"
/**
 * Page size for loadMoreMessages, and the minimum number of messages fetched when a conversation
 * is (re)loaded.
 */
private const val NUMBER_OF_LOADED_MESSAGES_IN_TIME_WINDOW = 50
/**
 * Five minutes in milliseconds, which is 300000. Messages closer than this on the same local day
 * share one date divider check.
 */
private const val TIME_WINDOW_MS = 1000 * 60 * 5L

/**
 * The list holds real messages plus synthetic items: date dividers, an unread bar, a group-chat
 * header and a no-more-messages marker. It is kept in the order given by
 * MessageListItemData.compareTo.
 */
class InstantMessageDataProvider(
        val mContext: Context,
        private val onListLoaded: (theNumberOfMessages: Int) -> Unit,
        internal val imExecutorService: ScheduledExecutorService,
        private val fileUpload: FileUpload,
        internal val imData: ImData) {

    /**
     * The source for the IM path. It is used only when chatRoom is null, in loading, deletion and
     * string lookups.
     */
    internal var imConversationData: ImConversationData? = null
    /**
     * Copy-on-write list, so UI-side readers can iterate it while the executor thread mutates it.
     * Every mutation goes through sorted insertion, so index lookups depend on that order.
     */
    internal var list = CopyOnWriteArrayList<MessageListItemData>()
    val disposables = CompositeDisposable()
    /**
     * Collects ids of deleted or join/leave items that addMessagesToList dropped. It is cleared on
     * a new list or a clean.
     */
    private val removedMessagesId = hashSetOf<Long>()

    /**
     * Selected message ids in the order they were selected. The getSelected* lookups iterate in
     * this order.
     */
    private val selectedIms = CopyOnWriteArrayList<Long>()
    /**
     * Starts at 0 so a new subscriber gets a count at once. Serialized because selection changes
     * arrive from both the caller thread and the executor thread.
     */
    private val mSelectedMessageCountObservable: Subject<Int> = BehaviorSubject.createDefault(0).toSerialized()
    /**
     * True from reloadConversationMessages until the NEW_LIST_EVENT has fetched its messages.
     */
    var loading: AtomicBoolean = AtomicBoolean(false)
    /**
     * Case-insensitive substring applied at the end of every event in sourceOfMessages. Blank
     * means no filtering.
     */
    var filter: String = ""

    /**
     * When non-null, the chat-room repository is used instead of imConversationData for loading,
     * deleting and reading message text.
     */
    var chatRoom: ChatRoom? = null
    /**
     * Carries commands that rebuild or reset the list: new list, clean and filter. The list in the
     * pair is unused for these.
     */
    private val sourceOfNewConversation = PublishProcessor.create<Pair<Event, List<MessageListItemData>>>()
    private val sourceOfLoadedMoreMessages = PublishProcessor.create<Pair<Event, List<MessageListItemData>>>()
    /**
     * Emits the list as it stands after selection changes. It bypasses the event handling and the
     * text filter.
     */
    private val sourceOfManuallyChangedList = PublishProcessor.create<List<MessageListItemData>>()

    init {
        // When the repository removes the conversation now shown, the selection and the list are
        // dropped. The id is compared at emission time, so later setChatData calls are honoured.
        disposables.add(imData.conversationRemoved
                .filter { it.id == imConversationData?.id }
                .subscribe({ clean() }, { e -> CrashInDebug.with(TAG, e) }))
    }

    val isSms: Boolean get() = imConversationData?.let {ChatType.typeFromInt(it.type)?.isSMS } ?: false
    val isGroupChat: Boolean get() = chatRoom != null && chatRoom!!.type == ChatType.PCR_GROUPCHAT.typeId
    /**
     * Counts loaded items other than date dividers and the no-more marker, with a floor of the
     * page size. For example, 30 messages with 4 dividers gives 50, while 120 messages gives 120.
     * A reload then fetches as many messages as were already shown.
     */
    private fun numberOfLoadedMessages() = list.filter { it !is MessageListItemData.DateDivider }.filter { it !is MessageListItemData.NoMoreMessagesDivider }.size.let { if (it < NUMBER_OF_LOADED_MESSAGES_IN_TIME_WINDOW) NUMBER_OF_LOADED_MESSAGES_IN_TIME_WINDOW else it }

    fun filterData(textFilter: String) {
        filter = textFilter
        // FILTER_LIST_EVENT leaves the list unchanged. It only forces a new emission that applies
        // the updated filter.
        sourceOfNewConversation.onNext(Pair(Event.FILTER_LIST_EVENT, emptyList()))
    }

    fun clean() {
        Log.d(TAG, "Clean")
        clearSelection()
        cleanData()
    }

    private fun cleanData() {
        Log.d(TAG, "CleanData")
        // Clearing happens on the executor thread when the event is handled, not in this call.
        sourceOfNewConversation.onNext(Pair(Event.CLEAN_LIST, emptyList()))
    }

    @get:JvmName("getIMKind")
    val imKind get() = imConversationData?.kind

    val isSip get() = imConversationData?.type == ChatType.SIP.typeId

    fun setChatData(imConversationData: ImConversationData?, chatRoom: ChatRoom?) {
        Log.d(TAG, "Set Im Conversation: oldId: " + getConversationId(this.imConversationData, this.chatRoom) + ", new id: " + getConversationId(imConversationData, chatRoom))
        // Only a change of conversation id clears the selection and reloads. Setting the same
        // conversation again does nothing.
        if (getConversationId(this.imConversationData, this.chatRoom) != getConversationId(imConversationData, chatRoom)) {
            this.imConversationData = imConversationData
            this.chatRoom = chatRoom
            clearSelection()
            reloadConversationMessages()
        }
    }

    fun reloadConversationMessages() {
        Log.d(TAG, "Loading messages...")
        loading.set(true)
        // The actual fetch runs when sourceOfMessages handles NEW_LIST_EVENT, which resets loading
        // and calls onListLoaded.
        sourceOfNewConversation.onNext(Pair(Event.NEW_LIST_EVENT, emptyList()))
    }

    fun loadMoreMessages() {
        // Uses a separate processor from the new-list commands, but both are merged into the same
        // handler.
        sourceOfLoadedMoreMessages.onNext(Pair(Event.MORE_MESSAGES_EVENT, emptyList()))
    }

    private fun getMessagePosition(messageList: List<MessageListItemData>, messageId: Long): Int = messageList.indexOfFirst {messageId == it.id}
    /**
     * Returns null instead of -1 when no item has that id.
     */
    fun getMessagePosition(id: Long): Int? = getMessagePosition(list, id).let { if (it == -1) null else it }
    fun getMessageAtPosition(pos: Int): MessageListItemData? = if (pos in 0 until list.size) list[pos] else null
    fun getMessageWithId(id: Long): MessageListItemData? = list.firstOrNull { it.id == id }

    /**
     * Inserts at the sorted index unless an item equal by compareTo with the same id is already
     * there. A returned index of -1 means the item was appended at the end.
     */
    private fun addMessageToTheList(messageList: MutableList<MessageListItemData>, message: MessageListItemData): Pair<MessageListItemData, Int> {
        val pair = calculateMessagePosition(messageList, message)
        if (!pair.first) {
            if (pair.second == -1) messageList.add(message) else messageList.add(pair.second, message)
        }
        return Pair(message, pair.second)
    }

    @Synchronized
    private fun addMessagesToList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>, event: Event): ArrayList<MessageListItemData> {
        val newMessagesList = arrayListOf<MessageListItemData>()

        removedMessagesId.addAll(inputList.asSequence().filter { it.deleted || it.isJoinedLeavedLocalMessage }.map { it.id }.toList())

        val newInputList = inputList.filter { !(it.deleted || it.isJoinedLeavedLocalMessage) }
        newInputList.forEach {
            it.parseLink()
            // Linear id check across the whole list. It catches duplicates that sorted insertion
            // might place at a different index.
            if (outputList.none {oldElements -> oldElements.id == it.id}) {
                addMessageToTheList(outputList, it)
                newMessagesList.add(it)
            }
        }

        if (event == Event.NEW_LIST_EVENT) {
            addUnreadBar(outputList)
        }

        addDateTimeDividers(outputList, event == Event.MORE_MESSAGES_EVENT)
        return newMessagesList
    }

    @Synchronized
    private fun removeMessagesFromList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        inputList.forEach {
            val position = getMessagePosition(outputList, it.id)
            if (position > 0) {
                outputList.removeAt(position)
            }
            if (selectedIms.contains(it.id)) {
                selectedIms.remove(it.id)
                mSelectedMessageCountObservable.onNext(selectedIms.size)
            }
            // position - 1 is the item that sat just before the removed one. For example, removing
            // m1 from [D1, m1, D2, m2] leaves [D1, D2, m2], and D1 is then dropped.
            checkDateTimeDividers(outputList, position - 1)
        }
    }

    /**
     * Collects a divider for each day that starts a group of messages, then inserts them in sorted
     * order. Inserting after the scan keeps the list, and the subList view taken from it,
     * unchanged while it is iterated.
     */
    private fun addDateTimeDividers(outputList: MutableList<MessageListItemData>, isMoreMessagesEvent: Boolean) {
        if (outputList.isEmpty()) return

        val newDateTimeDividersList = arrayListOf<MessageListItemData>()
        var previousMessage: MessageListItemData? = null
        // Loading more prepends older messages, so the whole list is rescanned. Other events only
        // add at the end, so the scan starts at the last existing divider.
        val currentListOfMessagesToCheck = if (isMoreMessagesEvent) {
            outputList
        } else {
            val lastDateDivider = outputList.lastOrNull { it is MessageListItemData.DateDivider }
            if(lastDateDivider == null) {
                outputList.subList(0, outputList.size)
            } else {
                outputList.subList(outputList.indexOf(lastDateDivider), outputList.size)
            }
        }

        currentListOfMessagesToCheck
                .filter { it.time > 0 }
                .forEach {
            val timeInMillis = ImpsUtils.getLocalMidnightTime(it.time)
            // With no previous message, 0 is used, and the first scanned item always reaches the
            // divider check.
            val previousMessageTimeInMillis = previousMessage?.time ?: 0L
            // A message within five minutes of the previous checked message, on the same local
            // day, gets no new divider.
            if(previousMessage != null && previousMessageTimeInMillis + TIME_WINDOW_MS >= it.time
                    && ImpsUtils.getLocalMidnightTime(previousMessageTimeInMillis) == timeInMillis) {
                previousMessage = it
                return@forEach
            }

            // An existing divider for the day is found by looking for an item whose id equals the
            // midnight value. Dividers already pending in this batch are not checked here.
            // addMessageToTheList skips an item when an equal one with the same id is already in
            // the list.
            if(getMessagePosition(outputList, timeInMillis) == -1) {
                newDateTimeDividersList.add(MessageListItemData.DateDivider.build(timeInMillis))
            }

            previousMessage = it
        }

        newDateTimeDividersList.forEach { addMessageToTheList(outputList, it) }
    }

    /**
     * Removes the divider at previousPosition when the next item is also a divider, meaning its
     * day has no messages left. A negative or out-of-range index is a no-op.
     */
    private fun checkDateTimeDividers(list: MutableList<MessageListItemData>, previousPosition: Int) {
        val previousMessage = list.getOrNull(previousPosition)

        if (previousMessage == null || previousMessage !is MessageListItemData.DateDivider) return

        val nextMessage = list.getOrNull(previousPosition + 1)

        if (nextMessage != null && nextMessage is MessageListItemData.DateDivider) {
            list.removeAt(previousPosition)
        }
    }

    /**
     * Adds a bar only when none exists. The count covers every unread item, where transfers use
     * their own unread flag. Its time is one millisecond before the first unread item in list
     * order. For example, unread items at 1000, 2000 and 3000 give a bar at 999 with a count of 3,
     * sorted just before them.
     */
    private fun addUnreadBar(outputList: MutableList<MessageListItemData>) {
        if (outputList.any {it is MessageListItemData.UnreadMessagesBar}) return

        val unreadList = outputList.filter { if(it.isTransfer) it.isFileTransferUnread else !it.isRead}
        val earliestUnread = unreadList.firstOrNull()

        if (earliestUnread != null) {
            val count = unreadList.size
            val unreadBar = MessageListItemData.UnreadMessagesBar.build(count, earliestUnread.time - 1)
            addMessageToTheList(outputList, unreadBar)
        }
    }

    @Synchronized
    private fun updateOrRemoveUnreadBar(list: MutableList<MessageListItemData>) {
        val unreadBar = list.filterIsInstance<MessageListItemData.UnreadMessagesBar>().firstOrNull()

        if (unreadBar != null) {
            val unreadBarIndex = list.indexOf(unreadBar)
            val messagesAfterReadFlag = list.subList(unreadBarIndex + 1, list.size)

            if(unreadBarIndex + 1 > list.size - 1) {
                list.remove(unreadBar)
            } else if (messagesAfterReadFlag.isNotEmpty()) {
                val outgoingMessageAfterReadFlag = messagesAfterReadFlag.firstOrNull { it.isOutgoing || it.isOutgoingFT }
                if (outgoingMessageAfterReadFlag == null) {
                    val incomingCount = messagesAfterReadFlag.count { it.isIncoming || it.isIncomingFT }
                    unreadBar.numberOfUnreadMessages = incomingCount
                } else {
                    list.remove(unreadBar)
                }
            } else {
                list.remove(unreadBar)
            }
        }
    }

    @Synchronized
    private fun updateMessages(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        val listToUpdate = inputList.map {Pair(it, getMessagePosition(outputList, it.id))}

        listToUpdate
                .filter { it.second > 0}
                .forEach {
                    val newMessage = it.first
                    val messagePosition = it.second
                    newMessage.selected = outputList.removeAt(messagePosition).selected
                    newMessage.parseLink()
                    outputList.add(messagePosition, newMessage)
                }
    }

    private fun dbListToUIList(oldLIst: List<InstantMessageData>): List<MessageListItemData> {
        // A conversion failure is reported through CrashInDebug and yields an empty batch, so the
        // event then changes nothing.
        return try {oldLIst.map { MessageListItemData(it) }} catch (e: Exception) {CrashInDebug.with(InstantMessageDataProvider::class.java.simpleName, e); emptyList() }
    }

    private fun roomDbListToUIList(oldLIst: List<Message>): List<MessageListItemData> {
        return try {oldLIst.map { MessageListItemData(it) }} catch (e: Exception) {CrashInDebug.with(InstantMessageDataProvider::class.java.simpleName, e); emptyList() }
    }

    /**
     * Each repository source buffers without limit, moves to the executor, and keeps only events
     * for the chat room current at emission time. Each one is mapped to a typed event for
     * sourceOfMessages.
     */
    private fun sourceOfChatAddedMessages() = imData.chatRepo.onMessageAddedObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.chatId == chatRoom?.id }
            .map { listOf(it) }
            .map { roomDbListToUIList(it) }
            .map { Pair(Event.MESSAGES_ADDED_EVENT, it) }

    private fun sourceOfChatRoomRemovedMessages() = imData.chatRepo.onMessagesRemovedObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && it[0].chatId == chatRoom?.id }
            .map { roomDbListToUIList(it) }
            .map { Pair(Event.MESSAGES_REMOVED_EVENT, it) }

    private fun sourceOfChatRoomUpdatedMessages() = imData.chatRepo.onMessagesUpdatedObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && it[0].chatId == chatRoom?.id }
            .map { roomDbListToUIList(it) }
            .map { Pair(Event.MESSAGES_UPDATED_EVENT, it)}

    /**
     * Read notifications are handled as updates. The read items replace their copies in the list.
     */
    private fun sourceOfChatRoomReadMessages() = imData.chatRepo.onMessagesReadObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && it[0].chatId == chatRoom?.id }
            .map { roomDbListToUIList(it) }
            .map { Pair(Event.MESSAGES_UPDATED_EVENT, it)}

    /**
     * A room-level read marks every loaded unread item as read in place. The same objects are then
     * emitted as an update so updateMessages puts them back at their positions.
     */
    private fun sourceOfChatRoomRead() = imData.chatRepo.onRoomReadObservable
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it[0].id == chatRoom?.id }
            .map { list.filter { !it.isRead } }
            .map { it.forEach { it.isRead = true }; it }
            .map { Pair(Event.MESSAGES_UPDATED_EVENT, it)}

    /**
     * These IM counterparts filter on the conversation id of the first item, so a batch is assumed
     * to belong to a single conversation. Empty batches are dropped.
     */
    private fun sourceOfAddedMessages() = imData.messagesAdded
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && it[0].conversationId == imConversationData?.id }
            .map { dbListToUIList(it) }
            .map { Pair(Event.MESSAGES_ADDED_EVENT, it)}

    private fun sourceOfRemovedMessages() = imData.messagesRemoved
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && it[0].conversationId == imConversationData?.id }
            .map { dbListToUIList(it) }
            .map { Pair(Event.MESSAGES_REMOVED_EVENT, it) }

    private fun sourceOfUpdatedMessages() = imData.messagesUpdated
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && it[0].conversationId == imConversationData?.id }
            .map { dbListToUIList(it) }
            .map { Pair(Event.MESSAGES_UPDATED_EVENT, it) }

    private fun sourceOfReadMessages() = imData.messagesRead
            .toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.from(imExecutorService))
            .filter { it.isNotEmpty() && it[0].conversationId == imConversationData?.id }
            .map { dbListToUIList(it) }
            .map { Pair(Event.MESSAGES_UPDATED_EVENT, it) }

    fun source(): Flowable<List<MessageListItemData>> {
        // combineLatest emits only after both the message stream and the upload stream have
        // emitted once. After that, a change in either re-emits with the latest value of the
        // other.
        val fileUploadSource: Flowable<Collection<FileUpload.Upload>> = fileUpload.flowable
        return Flowables.combineLatest(sourceOfMessages(), fileUploadSource) { msgs: List<MessageListItemData>, uploads: Collection<FileUpload.Upload> ->

            msgs.map { item ->
                var mappedMessage: MessageListItemData = item

                val conversationMessage = item.conversationMessage
                // A file-upload item is rebuilt as a FileUploadMessage from its entity, with the
                // matching upload attached by message id. The upload is null when none matches.
                // The current upload-enabled flag is also copied in.
                if (conversationMessage != null && conversationMessage.isFileUpload) {
                    mappedMessage = when (conversationMessage) {
                        is ConversationMessage.OneOnOne -> MessageListItemData.FileUploadMessage(conversationMessage.entity)
                        is ConversationMessage.ChatRoom -> MessageListItemData.FileUploadMessage(conversationMessage.entity)
                    }
                    (mappedMessage as MessageListItemData.FileUploadMessage).upload = uploads.firstOrNull { it.messageId == conversationMessage.id }
                    (mappedMessage as MessageListItemData.FileUploadMessage).uploadEnabled = fileUpload.enabled
                }
                mappedMessage
            }
        }
    }

    /**
     * Every command and repository event is applied to the shared list in arrival order on the
     * executor thread. Each event then yields the filtered list, and manual selection changes are
     * merged in unfiltered.
     */
    fun sourceOfMessages(): Flowable<List<MessageListItemData>> = sourceOfNewConversation
            .mergeWith(sourceOfLoadedMoreMessages)
            .mergeWith(sourceOfAddedMessages())
            .mergeWith(sourceOfRemovedMessages())
            .mergeWith(sourceOfUpdatedMessages())
            .mergeWith(sourceOfReadMessages())
            .mergeWith(sourceOfChatAddedMessages())
            .mergeWith(sourceOfChatRoomRemovedMessages())
            .mergeWith(sourceOfChatRoomUpdatedMessages())
            .mergeWith(sourceOfChatRoomReadMessages())
            .mergeWith(sourceOfChatRoomRead())
            .observeOn(Schedulers.from(imExecutorService))
            .map { Log.d(TAG, "Event: " + it.first); it}
            .map {
                ensure {
                    when (it.first) {

                        Event.NEW_LIST_EVENT -> {

                            val offset = 0
                            // The count is computed before the list is cleared, so a reload
                            // fetches at least as many messages as were shown.
                            val listOfAdditionalMessages = getNewListOfMessages(offset, numberOfLoadedMessages())
                            loading.set(false)
                            // onListLoaded receives the fetched count before the list is rebuilt.
                            // That count includes the no-more marker when one is returned.
                            onListLoaded(listOfAdditionalMessages.size)
                            removedMessagesId.clear()
                            list.clear()
                            clearSelection()
                            addMessagesToList(listOfAdditionalMessages, list, Event.NEW_LIST_EVENT)
                        }

                        Event.MORE_MESSAGES_EVENT -> {

                            // Calculating the offset(messagesOverlap) to load the next batch of the messages,
                            // taking into account that sometimes we create message dividers or remove messages.
                            // If we didn't calculate messagesOverlap, we might load messages we already have.
                            val messagesOverlap = calculateOffset()
                            // If this page is empty, getNewListOfMessages returns a single
                            // NoMoreMessagesDivider, which is inserted like a message.
                            val listOfAdditionalMessages = getNewListOfMessages(messagesOverlap, NUMBER_OF_LOADED_MESSAGES_IN_TIME_WINDOW)
                            addMessagesToList(listOfAdditionalMessages, list, Event.MORE_MESSAGES_EVENT)

                        }

                        Event.MESSAGES_ADDED_EVENT -> {

                            addMessagesToList(it.second, list, Event.MESSAGES_ADDED_EVENT)
                            // A new incoming message increases the unread count, and an outgoing
                            // one removes the bar.
                            updateOrRemoveUnreadBar(list)

                        }

                        Event.MESSAGES_REMOVED_EVENT -> {

                            removeMessagesFromList(it.second, list)
                            updateOrRemoveUnreadBar(list)

                        }

                        Event.MESSAGES_UPDATED_EVENT -> {

                            // Updates only replace items already in the list. Items that are not
                            // loaded are ignored.
                            updateMessages(it.second, list)

                        }

                        Event.CLEAN_LIST -> {
                            list.clear()
                            removedMessagesId.clear()
                        }

                        Event.FILTER_LIST_EVENT -> { Unit }

                    }

                    // The group header is added once and then kept by the duplicate check. It is
                    // placed by sorted insertion like any other item.
                    if (isGroupChat) {
                        val groupChatHeader = list.filterIsInstance<MessageListItemData.GroupChatHeader>()
                        if(groupChatHeader.isEmpty()) {
                            addMessageToTheList(list, MessageListItemData.GroupChatHeader)
                        }
                    }

                    // message type 3 is excluded from text filtering
                    val finalList: List<MessageListItemData> = if(filter.isBlank()) list else
                        list.filter {
                            (it.getMessage(mContext).contains(filter, ignoreCase = true)
                                    && it.msgType != 3
                                    && it !is MessageListItemData.DateDivider
                                    && it !is MessageListItemData.UnreadMessagesBar
                                    && it !is MessageListItemData.GroupChatHeader)
                            || it is MessageListItemData.NoMoreMessagesDivider
                        }
                    // When the filter is blank, the live shared list itself is emitted, not a
                    // copy.
                    finalList
                }
            }
            .mergeWith(sourceOfManuallyChangedList)


    /**
     * Fetches one page synchronously on the calling thread. The chat-room path takes precedence,
     * and the IM path requires imConversationData to be set. An empty page at a non-zero offset
     * becomes a single no-more marker. An empty first page stays empty.
     */
    private fun getNewListOfMessages(offset: Int, numberOfLoadedMessages: Int): List<MessageListItemData> {

            return chatRoom?.let {
                val id = it.id
                Log.d(TAG, "Retrieving chat room messages for id $id")
                roomDbListToUIList(imData.chatRepo.getNMessageWithOffsetForChat(id, offset, numberOfLoadedMessages).blockingGet())
            } ?: let {
                val id = imConversationData?.id
                Log.d(TAG, "Retrieving IM messages for id $id")
                dbListToUIList(imData.getNMessageWithOffsetForConversation(id!!, offset, numberOfLoadedMessages))
        }
            .let { if (it.isEmpty() && offset > 0) listOf(MessageListItemData.NoMoreMessagesDivider) else it }

    }

    /*
     *  Calculates what's the position of the new message in the sorted message list.
     *  @return answers two questions: 1. Is already in the list?; 2. If it's not, in where to add it?
     */
    private fun calculateMessagePosition(list: List<MessageListItemData>, message: MessageListItemData): Pair<Boolean, Int> {
        // Binary search over the list's compareTo order. It returns whether an equal item with the
        // same id exists, and otherwise the index to insert at. An empty list inserts at 0.
        if (list.isEmpty())
            return Pair(false, 0)

        // The message is the last one.
        if (message.compareTo(list[list.size - 1]) > 0)
            // -1 tells addMessageToTheList to append. This skips the search for the common case of
            // a new latest message.
            return Pair(false, -1)

        var leftIndex = 0
        var rightIndex = list.size - 1
        var midIndex: Int
        var comparisonResult: Int
        while (leftIndex <= rightIndex) {
            midIndex = (rightIndex + leftIndex) / 2
            comparisonResult = message.compareTo(list[midIndex])
            when {
                comparisonResult > 0 -> leftIndex = midIndex + 1
                comparisonResult < 0 -> rightIndex = midIndex - 1
                // When an item compares equal but has a different id, it is inserted at that
                // index, ahead of the existing one.
                comparisonResult == 0 -> {
                    // for both IM and SMS
                    return if (list[midIndex].id == message.id) {
                        Pair(true, midIndex)
                    } else {
                        Pair(false, midIndex)
                    }
                }
            }
        }

        // After the loop, leftIndex is the first item greater than the message. For a, b, c with
        // the new item between b and c, the search ends with leftIndex 2.
        return Pair(false, leftIndex) // puts message before the message with bigger index.
    }


    /**
     * Ids not in the list are ignored. Otherwise the item's flag and the id set change together,
     * and both the count and the list are pushed to subscribers.
     */
    fun toggleSelection(id: Long) {
        val messageToSelect = list.firstOrNull { it.id == id }
        if (messageToSelect != null) {
            messageToSelect.selected = !messageToSelect.selected
            if (messageToSelect.selected)
                selectedIms.add(id)
            else
                selectedIms.remove(id)
            mSelectedMessageCountObservable.onNext(selectedIms.size)
            sourceOfManuallyChangedList.onNext(list)
        }
    }

    fun clearSelection() {
        // Also runs at construction-time clears and on every conversation switch, so subscribers
        // get a count of 0 and an updated list then.
        list.forEach { it.selected = false }
        selectedIms.clear()
        sourceOfManuallyChangedList.onNext(list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    val selectedMessagesCount: Int get() = selectedIms.size
    val selectedMessageCountObservable: Observable<Int> get() = mSelectedMessageCountObservable

    fun isEmpty() = list.isEmpty()

    fun hasTransferMessagesInSelection(): Boolean {
        return getSelectedUIMessages().any { it.isTransfer }
    }

    /**
     * The displayed list is not changed here. It changes only when the matching removed-message
     * events come back through sourceOfMessages. The chat-room path resolves and deletes on an io
     * thread. The IM path resolves selected messages on the calling thread.
     */
    fun deleteSelectedMessages() {
        if(chatRoom != null) {
            disposables.add(Observable
                    .fromCallable { getSelectedMessagesNew() }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe( { imData.chatRepo.deleteMessages(it) }, { e -> CrashInDebug.with(TAG, e) }))
        } else {
            val messages = getSelectedMessages()
            if (messages.isEmpty()) return
            imData.removeBulkMessages(messages) //TODO: what to do with large deletion task?
        }
    }

    /**
     * Runs only while an IM conversation is set. The lookup and delete run on an io thread, and an
     * unknown id is ignored.
     */
    fun deleteMessageWithDbId(messageDbId: Long) {
        imConversationData?.let {
            Completable.fromAction {
                val messageToDelete = imData.getMessageById(messageDbId)
                messageToDelete?.let {
                    imData.removeBulkMessages(listOf(messageToDelete))
                }
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({}, { e -> CrashInDebug.with(TAG, e) })
                    .addTo(disposables)
        }
    }

    /**
     * Returns null when the id is not loaded. Room items read the room message text, and IM items
     * read the stored IM message.
     */
    fun getSelectedMessageAsString(selectedMessageId: Long): String? {
        val messageListItemData = getMessageWithId(selectedMessageId)
        return if (chatRoom != null) {
            messageListItemData?.message?.text
        } else {
            messageListItemData?.instantMessageData?.message
        }
    }

    /**
     * Loads each selected id from the IM store. Ids that are no longer found are skipped silently.
     */
    private fun getSelectedMessages(): List<InstantMessageData> {
        val selectedMessages = mutableListOf<InstantMessageData>()

        selectedIms.forEach {
            imData.getMessageById(it)?.let { selectedMessages.add(it) }
        }
        return selectedMessages
    }

    private fun getSelectedUIMessages(): List<MessageListItemData> {
        return list.filter { it.id in selectedIms }
    }

    val selectedFileTransferMessages get() = getSelectedUIMessages().filter { it.isTransfer }
    private fun getSelectedNonFileTransferMessages() = getSelectedUIMessages().filter { !it.isTransfer }

    private fun getSelectedMessagesNew(): List<Message> {
        val selectedMessages = mutableListOf<Message>()

        selectedIms.forEach {
            // Blocks once per selected id, so callers should be on a background thread, as
            // deleteSelectedMessages is.
            imData.chatRepo.getMessageById(it).blockingGet()?.let { selectedMessages.add(it) }
        }
        return selectedMessages
    }

    //check selected messages and return text from message
    data class GetSelectedMessagesAsStringResult(val text: String, val someWereSkipped: Boolean)

    /**
     * Room messages are all joined, sorted by timestamp, and nothing is reported as skipped. On
     * the IM path, file transfers are left out of the text and someWereSkipped reports whether any
     * were selected.
     */
    val selectedMessagesAsString: GetSelectedMessagesAsStringResult get() {

        if (chatRoom != null) {
            val text = getSelectedMessagesNew().sortedBy { it.timestamp }.joinToString(separator = System.lineSeparator(), transform = { it.text })
            return GetSelectedMessagesAsStringResult(text, false)
        } else {
            val text = getSelectedNonFileTransferMessages().sortedBy { it.time }.joinToString(separator = System.lineSeparator(), transform = { it.rawText })
            val someWereSkipped = selectedFileTransferMessages.any()
            return GetSelectedMessagesAsStringResult(text, someWereSkipped)
        }
    }

    /**
     * Runs on every add and update. checkedForArticle stops reprocessing only once a room invite
     * or a conference link has been found, so plain messages are parsed again each time.
     */
    private fun MessageListItemData.parseLink() {
        if (checkedForArticle) return

        val resolvedJoinRoomInfo = ImHelper.parseRoomInvite(rawText)
        if (resolvedJoinRoomInfo != null) {
            val (jid, name) = resolvedJoinRoomInfo
            // 10: outgoing room invite, 11: incoming room invite
            msgType = if (isOutgoing) 10 else 11
            checkedForArticle = true
            roomInviteJid = jid
            roomInviteName = name

        } else {

            var modifiedRawText = rawText
            val legacyPrefix = "Please join my conference "
            if (modifiedRawText.startsWith(legacyPrefix)) {
                // The legacy prefix is removed from rawText itself, so the stored display text
                // changes even if no conference link follows.
                rawText = modifiedRawText.substringAfter(legacyPrefix)
                modifiedRawText = rawText
            }

            // Conference links are detected only while collaboration is available. Otherwise the
            // message keeps its current type.
            if (BriaGraph.collaborationController.isCollabAvailable) {
                val parseLink = BriaGraph.collaborationController.parseLink(modifiedRawText)

                val isConferenceLink = (parseLink != null && !TextUtils.isEmpty(parseLink.outWebSocketURL))
                if (isConferenceLink) {
                    // 15: outgoing conference link, 16: incoming conference link
                    msgType = if (isOutgoing) 15 else 16
                    checkedForArticle = true
                }
            }
        }
    }

    /**
     * Internal commands and repository changes are both mapped onto these values. Read
     * notifications share MESSAGES_UPDATED_EVENT.
     */
    enum class Event {
        NEW_LIST_EVENT,
        MESSAGES_ADDED_EVENT, MESSAGES_REMOVED_EVENT, MESSAGES_UPDATED_EVENT,
        MORE_MESSAGES_EVENT,
        CLEAN_LIST,
        FILTER_LIST_EVENT }
}
