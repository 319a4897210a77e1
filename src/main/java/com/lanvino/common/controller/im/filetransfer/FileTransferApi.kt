/*
 * Connects the XMPP SDK's file-transfer callbacks to the app's IM message store. Outgoing files
 * become stored messages plus SDK transfer items, and an incoming offer becomes a conversation
 * plus one message per offered file. Progress events, item-end events and the user's accept or
 * reject actions then move those messages' statuses. Each live transfer is a FileTransferInfo in
 * one of two lists, mapping SDK item handles to MessageInfo records that hold the message id,
 * status, progress and file path. The instance adds itself as SDK handler when an account's XMPP
 * channel registers and the feature is enabled. It removes itself, after cancelling that account's
 * items, when the channel leaves that state.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.os.Bundle
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.getAccount
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingImage
import com.lanvino.common.controller.im.storiodb.entities.isWaitingForUserPrompt
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToReceive
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToSend
import com.lanvino.common.controller.im.storiodb.entities.moveToNotExists
import com.lanvino.common.controller.im.storiodb.entities.moveToRemoteCancel
import com.lanvino.common.controller.im.storiodb.entities.moveToSentStatus
import com.lanvino.common.controller.im.storiodb.entities.moveToUnknownError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.IOFactory
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppSdkAccountSampleDependant
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.XmppFileTransferItem
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.counterpath.sdk.pb.Xmppfiletransfer
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.io.File
import java.util.Date
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * The SDK calls this handler for every registered XMPP account. Work that reads or writes many
 * messages, such as accept, reject, retry, cleanup and startup fixing, is posted to imExecutor
 * rather than run on the caller's thread.
 */
class FileTransferApi(
        private val context: Context,
        private val settings: Settings,
        private val accounts: IAccounts,
        private val imExecutor: Executor,
        private val imData: ImData,
        private val ioFactory: IOFactory) : XmppFileTransferHandler, XmppSdkAccountSampleDependant {

    /**
     * Holds transfers this side started, through sendFiles* or retryTransfer. An entry leaves the
     * list in onFileTransferItemEndedEvent once allItemsFinished reports true.
     */
    private val outgoingTransfers = LinkedList<FileTransferInfo>()
    /**
     * Holds offers received in onNewFileTransferEvent. An entry leaves the list only in
     * onFileTransferEndedEvent, matched by the SDK transfer handle.
     */
    private val incomingTransfers = LinkedList<FileTransferInfo>()
    /**
     * Serialized, so onNext calls from different SDK threads reach the progressDisposable
     * subscriber one at a time.
     */
    private val progressEvent: Subject<Map<Int, Int>> = PublishSubject.create<Map<Int, Int>>().toSerialized()
    /**
     * Maps item handle to the last percent below 100. The whole map is emitted on each event, so
     * every still-active item's percent is reapplied, not just the one that changed.
     */
    private val activeProgresses = ConcurrentHashMap<Int, Int>()

    /**
     * Holds the conversationRemoved subscription. It is cleared and rebuilt on an owner change and
     * disposed in destroy.
     */
    private val disposables = CompositeDisposable()

    /**
     * Reacts only to changes on the XMPP registration channel. Whole-account state changes are
     * ignored.
     */
    private val accountStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {}

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            if (channel.channel == ERegistrationChannel.Xmpp) {
                if (state.state == ERegistrationState.Registered) {
                    accountConnected(account)
                } else {
                    // Any XMPP channel state other than Registered, including intermediate ones,
                    // counts as a disconnect and cancels that account's tracked items.
                    accountDisconnected(account)
                }
            }
        }
    }

    /**
     * Messages left unfinished in the store are marked failed before conversation removals and
     * account states are observed. The marking itself runs later on imExecutor.
     */
    init {
        fixUnfinishedFileTransfers()
        attachImDataObservers()
        accounts.attachStateObserver(accountStateObserver)
    }

    // Kept as a field because the settings hold the owner observer only weakly
    private val settingsOwnerObserver = object : ISettingsOwnerObserver {
        // A new settings owner means a different message store view. Stale transfers are fixed
        // again and the conversationRemoved subscription is rebuilt. clear() disposes the old
        // subscription but, unlike dispose(), keeps the composite usable.
        override fun onOwnerChanged() {
            fixUnfinishedFileTransfers()
            disposables.clear()
            attachImDataObservers()
        }
    }

    /**
     * This block must sit below settingsOwnerObserver because Kotlin runs property initializers
     * and init blocks top to bottom. Placed earlier, it would pass a field that is not yet set.
     */
    init {
        settings.attachWeakOwnerObserver(settingsOwnerObserver)
    }

    /**
     * When a conversation is deleted, its outgoing transfers are ended and its incoming ones
     * rejected. The lists themselves are only changed later, by the SDK's end callbacks.
     */
    private fun attachImDataObservers() {
        disposables.add(imData.conversationRemoved.subscribe({ conversationData ->
            val outgoingToRemove = outgoingTransfers.filterTo(ArrayList()) { it.conversation.id == conversationData.id }
            // filterTo copies the matches first, so end() and reject() never run while the live
            // list is being iterated.
            outgoingToRemove.forEach { it.fileTransfer.end() }
            val incomingToRemove = incomingTransfers.filterTo(ArrayList()) { it.conversation.id == conversationData.id }
            incomingToRemove.forEach { it.fileTransfer.reject() }
        }, {
            // Errors are only logged. Under RxJava rules the subscription stops after an error,
            // until it is rebuilt on an owner change.
            Log.e(TAG, "Error handling removed conversation " + it.message)
        }))
    }

    /**
     * Undoes construction: stops account observation, removes this handler from every XMPP account
     * and drops all tracked transfers. Calling dispose() on the composite means the instance
     * cannot be revived by a later owner change.
     */
    fun destroy() {
        accounts.detachStateObserver(accountStateObserver)
        for (account in accounts.getAccounts(AccountsFilter.XMPP)) account.sdkXmppAccount?.let { XmppApiFileTransfer.get(it)?.removeHandler(this) }
        incomingTransfers.clear()
        outgoingTransfers.clear()
        progressDisposable.dispose()
        disposables.dispose()
    }

    /**
     * Subscribed at construction. An empty map, which appears when the last active item reaches
     * 100 and is removed, produces no work. Each handle is looked up in both lists. Example:
     * {7=40} where item 7 is pending sets that message to in-progress with progress 40, then
     * writes it.
     */
    val progressDisposable: Disposable = progressEvent.filter { handleToProgress -> handleToProgress.isNotEmpty() }.subscribe({
        progress ->
        val messagesToUpdate = LinkedHashSet<MessageInfo>()
        for ((handle, percent) in progress) {
            var transfer = incomingTransfers.find { it.messages.contains(handle) }
            if (transfer != null) {
                val message = transfer.messages[handle]
                if (message != null) {
                    Log.d(TAG, "message ${message.messageId} progress: ${message.progress}")
                    // Only waiting, pending or in-progress messages take the percent. A late
                    // progress event therefore cannot overwrite a completed, failed or rejected
                    // status already written by an end event.
                    if (message.status.isInProgress() || message.status.isWaitingForUserPrompt() || message.status.isOutgoingPending()) {
                        message.status.moveToProgress()
                        message.progress = percent
                        messagesToUpdate.add(message)
                    }
                }
            }

            // The same handle is also checked against outgoing transfers, because the progress map
            // does not record direction.
            transfer = outgoingTransfers.find { it.messages.contains(handle) }
            if (transfer != null) {
                val message = transfer.messages[handle]
                if (message != null) {
                    Log.d(TAG, "message ${message.messageId} progress: ${message.progress}")
                    if (message.status.isInProgress() || message.status.isWaitingForUserPrompt() || message.status.isOutgoingPending()) {
                        message.status.moveToProgress()
                        message.progress = percent
                        messagesToUpdate.add(message)
                    }
                }
            }
        }

        // One batched write per emission. updateDbFromMessageInfos skips messages that were
        // deleted meanwhile.
        updateDbFromMessageInfos(messagesToUpdate)
    }, { error ->
        Log.e(TAG, "Failed to update progress of file transfer item ${error.message}")
    })

    /**
     * Emits false at once, without creating messages, when the conversation's account is missing,
     * not registered or has no SDK XMPP account. Otherwise all files go into one transfer.
     */
    fun sendFiles(selectedFiles: List<FileInfo.FilePath>, conversation: ImConversationData): Observable<Boolean> {
        val account = conversation.getAccount(accounts)

        if (account == null) {
            Log.w(TAG, "No account.");
            return Observable.just(false)
        }

        if (account.state != ERegistrationState.Registered || account.sdkXmppAccount == null) {
            return Observable.just(false)
        }

        return sendFilesAsSingleTransfer(selectedFiles, conversation)
    }

    /**
     * Same as sendFilesAsSingleTransfer, except the messages get the outgoing-image status instead
     * of the outgoing-file status.
     */
    fun sendImagesAsSingleTransfer(selectedFiles: List<FileInfo.FilePath>, imConversationData: ImConversationData): Observable<Boolean> = sendFilesAsSingleTransferFull(selectedFiles, imConversationData, true)

    fun sendFilesAsSingleTransfer(selectedFiles: List<FileInfo.FilePath>, imConversationData: ImConversationData): Observable<Boolean> = sendFilesAsSingleTransferFull(selectedFiles, imConversationData, false)

    private fun sendFilesAsSingleTransferFull(selectedFiles: List<FileInfo.FilePath>,
                                              imConversationData: ImConversationData,
                                              areFilesImages: Boolean = false): Observable<Boolean> {
        // Nothing happens until the Observable is subscribed. The blocking store writes then run
        // on the subscriber's scheduler. The result is true once at least one message was written.
        // It is false when the account id or remote address is missing, or no SDK transfer could
        // be prepared.
        return Observable.fromCallable {
            val account = imConversationData.accountId
            val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData.remoteKey)
            if (account == null || remoteAddress == null) {
                return@fromCallable false
            }
            var processed = false

            // A null result, meaning the account is unregistered or the SDK API is unavailable,
            // skips the loop, so no messages are written and false is emitted.
            var fileTransfer = prepareFileTransfer(account, remoteAddress)

            if (fileTransfer != null) {

                val messages: MutableMap<Int, MessageInfo> = HashMap()

                // Every selected file gets a stored message, including files that no longer exist.
                // Only existing files get an SDK item, so a missing file stays as a message with
                // no handle entry.
                for (selectedFile in selectedFiles) {

                    var fileTransferItem: XmppFileTransferItem? = null
                    if (selectedFile.exists()) {
                        fileTransferItem = fileTransfer.newXmppFileTransferItem(selectedFile.file)
                    }

                    // One timestamp serves as both creation and modification time, so a new
                    // message starts unmodified.
                    val time = Date().time
                    // outgoing image or file status, additionally flagged when the file is missing
                    val imStatusFlag =
                            (if (areFilesImages) 512 else 256) or
                                    (if (selectedFile.exists()) 0 else 266)

                    val imMessageData = InstantMessageData.InstantMessageDataBuilder()
                            .setMessage(
                                    "File: ${selectedFile.name} Size: ${FileTransferUtils.readableFileSize(selectedFile.size)}")
                            .setConversationId(imConversationData.id)
                            .setFilePath(selectedFile.path)
                            .setTime(time)
                            .setModTime(time)
                            .setRemoteAddress(remoteAddress)
                            .setFileSize(selectedFile.size)
                            .setStatus(imStatusFlag)
                            .setExternalId("FT" + UUID.randomUUID())
                            .createInstantMessageData()
                    // Written synchronously before start() is called, so the message already
                    // exists when SDK events for its item look it up by id.
                    imData.addMessageBlocking(imMessageData)


                    if (fileTransferItem != null) {
                        messages[fileTransferItem.handle()] = MessageInfo.fromMessage(imMessageData)
                    }

                    // Set for any file, even a missing one, so a send whose files are all missing
                    // still emits true.
                    processed = true
                }


                // Registered before start() so that any callback triggered by starting finds the
                // transfer in outgoingTransfers. The entry is added even when its handle map is
                // empty.
                outgoingTransfers.add(FileTransferInfo(imConversationData, fileTransfer, messages))

                Log.trace(TAG)
                fileTransfer.start()
            }
            return@fromCallable processed
        }
    }

    /**
     * Looks the account up by its user@domain id. It returns a new SDK transfer with the remote
     * address as its only participant. It returns null when the account is missing, not
     * Registered, lacks an SDK XMPP account, or has no file-transfer API.
     */
    private fun prepareFileTransfer(accountId: String, remoteAddress: String): XmppFileTransfer? {
        val acc = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountId, EAccountType.Xmpp))
        if (acc != null && acc.state == ERegistrationState.Registered) {
            val xmppAccount = acc.sdkXmppAccount
            if (xmppAccount != null) {
                val xmppApiFileTransfer = XmppApiFileTransfer.get(xmppAccount)
                val fileTransfer = xmppApiFileTransfer?.newXmppFileTransfer()
                fileTransfer?.addParticipant(remoteAddress)
                return fileTransfer
            }
        }

        return null
    }

    /**
     * Only logs the server's upload service capability. Nothing here changes the sending path.
     */
    override fun onServiceAvailability(xmppAccount: XmppAccount, evt: Xmppfiletransfer.XmppFileTransferEvents.ServiceAvailabilityEvent) {
        Log.d(TAG, "onServiceAvailability h: ${xmppAccount.handle()}, " +
                "service: ${evt.getXEP0363_service()}, " +
                "available: ${evt.getXEP0363_available()}, " +
                "maxFileSize: ${evt.getXEP0363_maxFileSize()}")
    }

    /**
     * Both directions are reported to analytics, using the two type codes that the code tags as
     * outgoing and incoming. Only the incoming code builds a conversation and waiting messages. A
     * type matching neither code sends analytics without a direction.
     */
    override fun onNewFileTransferEvent(transfer: XmppFileTransfer, msg: Xmppfiletransfer.XmppFileTransferEvents.NewFileTransferEvent) {
        Log.d(TAG, "onNewFileTransferEvent: ")
        val params = Bundle()
        params.putString("mode", "P2P")
        params.putString("state", "Requesting")

        if (msg.fileTransferType == 1210) {
            BIAnalytics.get().reportFireTransferSent()
            params.putString("direction", "outgoing")
        } else if (msg.fileTransferType == 1200) {
            BIAnalytics.get().reportFireTransferReceived()
            params.putString("direction", "incoming")
        }
        Analytics.send("file_transfer", params)

        // incoming new file transfer
        if (msg.fileTransferType == 1200) {
            val xmppApiFileTransfer = transfer.api
            val xmppAccount = xmppApiFileTransfer.account
            // Built as username@domain, the same form the USER_AT_DOMAIN filter and
            // conversation.accountId use elsewhere in this class.
            val accountId = xmppAccount.settings.username + "@" + xmppAccount.settings.domain
            val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountId, EAccountType.Xmpp))
            if (account == null) {
                Log.w(TAG, "Account not found: " + accountId)
            } else {
                val bareJid = BareJid.from(msg.remoteAddress)
                if (bareJid == null) {
                    CrashInDebug.with(TAG, "Could not create bare jid from " + msg.remoteAddress)
                    // The offer is left untracked, so its SDK item events later find no matching
                    // transfer.
                    return
                }

                val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, bareJid.rawValue)
                // An existing XMPP conversation with the same remote key is reused. Otherwise one
                // is created with the remote key as its only participant and stored synchronously,
                // so its id is available for the messages.
                var conversation = imData.getConversationByRemoteKeyAndType(remoteKey, ChatType.XMPP.typeId)
                if (conversation == null) {
                    conversation = ImConversationData.ImConversationDataBuilder()
                            .setAccountId(accountId)
                            .setDisplayName(msg.remoteDisplayName)
                            .setModTime(Date().time)
                            .setRemoteKey(remoteKey)
                            .setType(ChatType.XMPP.typeId)
                            .setParticipants(remoteKey)
                            .createImConversationData()
                    imData.addConversationBlocking(conversation)
                }
                val messages = HashMap<Int, MessageInfo>()
                // The transfer is listed before its map is filled. The same HashMap instance is
                // filled below, so the listed entry sees every message.
                incomingTransfers.add(FileTransferInfo(conversation, transfer, messages))
                for (fileItem in msg.fileItemsList) {
                    // The remote name is cut to its last path segment, whichever separator it
                    // uses, and its extension is lowercased. Example: "docs\\Report.PDF" gives
                    // "Report.pdf" in the Files folder. Collisions with existing files are
                    // resolved only at accept time by getUniqueFile.
                    val newFile = ioFactory.newFile(getFilesFolder(), fixUppercaseExtension(lastPathSegment(fileItem.remotefileName)))
                    val fileNameSizeMessage = context.resources.getString(R.string.tFileNameSize, newFile.name, FileTransferUtils.readableFileSize(fileItem.fileSizeBytes))
                    val imMessageData = InstantMessageData.InstantMessageDataBuilder()
                            .setMessage(fileNameSizeMessage)
                            .setConversationId(conversation.id)
                            .setFilePath(newFile.path)
                            .setTime(Date().time)
                            .setModTime(Date().time)
                            .setRemoteAddress(conversation.remoteKey)
                            .setFileSize(fileItem.fileSizeBytes)
                            .setStatus(768)
                            .setExternalId("FT" + UUID.randomUUID())
                            .createInstantMessageData()
                    imData.addMessageBlocking(imMessageData)

                    // Keyed by the SDK item handle, which is how progress and item-end events map
                    // back to this message.
                    messages[fileItem.fileTransferItemHandle] = MessageInfo.fromMessage(imMessageData)
                }
            }
        }
    }

    @Synchronized
    override fun onFileTransferEndedEvent(xmppFileTransfer: XmppFileTransfer,
                                          msg: Xmppfiletransfer.XmppFileTransferEvents.FileTransferEndedEvent) {
        Log.d(TAG, "onFileTransferEndedEvent: " + xmppFileTransfer.handle() + " Reason: " + msg.endReason)

        val toRemove = ArrayList<FileTransferInfo>()
        for (transfers in arrayOf(incomingTransfers)) {
            // Matches are collected into toRemove first and removed afterwards, so the list is not
            // changed while it is being filtered.
            transfers.filterTo(ArrayList()) { it.fileTransfer.handle() == xmppFileTransfer.handle() }.toCollection(toRemove)
            toRemove.forEach { transfers.remove(it) }
            toRemove.clear()
        }
    }

    /**
     * The message is reloaded from the store by id, and the end reason picks both a status move
     * and an analytics state. A reason matching no branch leaves the status unchanged, but the
     * message is still written and analytics are sent without a state.
     */
    @Synchronized
    override fun onFileTransferItemEndedEvent(xmppFileTransfer: XmppFileTransfer,
                                              msg: Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemEndedEvent) {
        Log.d(TAG, "onFileTransferItemEndedEvent: ${msg.fileTransferItemHandle} Reason: ${msg.endReason}")

        val params = Bundle()
        var trans = outgoingTransfers.find { it.fileTransfer.handle() == xmppFileTransfer.handle() }
        if (trans != null) {
            params.putString("direction", "outgoing")
            val imMessageInfo = trans.messages[msg.fileTransferItemHandle]
            if (imMessageInfo != null) {
                val im = imData.getMessageById(imMessageInfo.messageId)
                if (im != null) {
                    when (msg.endReason) {
                        1300 -> {
                            Log.d(TAG, "Completed [" + msg.fileTransferItemHandle + "]")
                            moveToSentStatus(im)
                            params.putString("state", "Succeeded")
                        }
                        1310 -> {
                            Log.d(TAG, "Interrupted [" + msg.fileTransferItemHandle + "]")
                            moveToFailToSend(im)
                            params.putString("state", "Failed")
                        }
                        1320 -> {
                            Log.d(TAG, "Failed [" + msg.fileTransferItemHandle + "]")
                            moveToFailToSend(im)
                            params.putString("state", "Failed")
                        }
                        1330 -> {
                            Log.d(TAG, "Local Cancel [" + msg.fileTransferItemHandle + "]")
                            moveToFailToSend(im)
                            params.putString("state", "Declined")
                        }
                        1340 -> {
                            Log.d(TAG, "Remote Cancel [" + msg.fileTransferItemHandle + "]")
                            moveToRemoteCancel(im)
                            params.putString("state", "Declined")
                        }
                        1350 -> {
                            Log.d(TAG, "Bad File [" + msg.fileTransferItemHandle + "]")
                            moveToNotExists(im)
                            params.putString("state", "Failed")
                        }
                        1360 -> {
                            moveToFailToSend(im)
                            params.putString("state", "Failed")
                        }
                        1399 -> {
                            Log.d(TAG, "Unknown [" + msg.fileTransferItemHandle + "]")
                            moveToUnknownError(im)
                            params.putString("state", "Failed")
                        }
                    }

                    // The info's status is refreshed from what was just stored, so
                    // allItemsFinished and later accept or reject checks see the final state.
                    imMessageInfo.status = MessageStatus.Companion.fromStatusId(im.status)

                    // The transfer is dropped only after its last item ends. Earlier item ends
                    // keep it tracked.
                    if (trans.allItemsFinished()) {
                        outgoingTransfers.remove(trans)
                        Log.d(TAG, "OutgoingTransfers removed " + msg.fileTransferItemHandle)
                    }

                    imData.updateMessageSynced(im)
                }
            }
        }

        trans = incomingTransfers.find { it.fileTransfer.handle() == xmppFileTransfer.handle() }
        if (trans != null) {
            params.putString("direction", "incoming")
            val imMessageInfo = trans.messages[msg.fileTransferItemHandle]
            if (imMessageInfo != null) {
                val im = imData.getMessageById(imMessageInfo.messageId)
                if (im != null) {
                    // For incoming items, bit 0 of the old status, the read flag, is kept and the
                    // rest of the status is replaced. Since every constant here is even, adding
                    // the flag equals or-ing it: a read message gets 1 + 778 = 779, the same as 1
                    // or 778.
                    when (msg.endReason) {
                        1300 -> {
                            Log.d(TAG, "Completed")

                            // fileTransferState holds the progress percent, the same field
                            // updateDbFromMessageInfos fills from MessageInfo.progress. 100 marks
                            // completion, and every other branch resets it to 0.
                            im.fileTransferState = 100
                            im.status = im.getFileReadFlag() or 774
                            params.putString("state", "Succeeded")
                        }
                        1310 -> {
                            Log.d(TAG, "Interrupted")
                            im.fileTransferState = 0
                            im.status = im.getFileReadFlag() or 772
                            params.putString("state", "Failed")
                        }
                        1320 -> {
                            Log.d(TAG, "Failed")
                            im.fileTransferState = 0
                            im.status = im.getFileReadFlag() or 772
                            params.putString("state", "Failed")
                        }
                        1330 -> {
                            Log.d(TAG, "Local Cancel")
                            im.fileTransferState = 0
                            im.status = im.getFileReadFlag() + 778
                            params.putString("state", "Declined")
                        }
                        1340 -> {
                            Log.d(TAG, "Remote Cancel")
                            im.fileTransferState = 0
                            im.status = im.getFileReadFlag() + 780
                            params.putString("state", "Declined")
                        }
                        1350 -> {
                            Log.d(TAG, "Bad File for incomming file ??")
                            im.fileTransferState = 0
                            im.status = im.getFileReadFlag() or 772
                            params.putString("state", "Failed")
                        }
                        1360 -> {
                            Log.d(TAG, "Bad Connection")
                            im.fileTransferState = 0
                            im.status = im.getFileReadFlag() or 772
                            params.putString("state", "Failed")
                        }
                        1399 -> {
                            Log.d(TAG, "Unknown")
                            im.fileTransferState = 0
                            im.status = im.getFileReadFlag() + 782
                            params.putString("state", "Failed")
                        }
                    }

                    imMessageInfo.status = MessageStatus.Companion.fromStatusId(im.status)
                    imData.updateMessageSynced(im)
                }
            }
        }

        // One analytics event is sent per item end. Direction and state may be absent if the
        // handle matched no tracked message.
        params.putString("mode", "P2P")
        Analytics.send("file_transfer", params)
    }

    /**
     * Not synchronized. activeProgresses is a ConcurrentHashMap, and the map instance itself is
     * emitted, so the subscriber reads whatever entries it holds when it iterates.
     */
    override fun onFileTransferItemProgressEvent(xmppFileTransfer: XmppFileTransfer,
                                                 msg: Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemProgressEvent) {
        Log.d(TAG, "onFileTransferItemProgressEvent: ${msg.fileTransferItemHandle} percent: ${msg.percent}")

        // items that reached 100 percent are no longer tracked as active
        if (msg.percent < 100) {
            activeProgresses[msg.fileTransferItemHandle] = msg.percent
        } else {
            activeProgresses.remove(msg.fileTransferItemHandle)
        }

        progressEvent.onNext(activeProgresses)
    }

    override fun onErrorEvent(xmppFileTransfer: XmppFileTransfer, msg: Xmppfiletransfer.XmppFileTransferEvents.ErrorEvent) {
        Log.e(TAG, "onErrorEvent: ${msg.errorText} Handle: ${xmppFileTransfer.handle()}")
    }

    @Synchronized
    fun acceptMessage(message: InstantMessageData) {

        if (!createImageAndFileTransferFolders()) {
            Log.e(TAG, "acceptMessage: storage permission not accepted")
            Log.e(TAG, "External storage is not available, File Transfer should be disabled");
            return
        }

        Log.d(TAG, "acceptMessage")
        val params = Bundle()

        params.putString("mode", "P2P")
        params.putString("state", "Accepted")
        params.putString("direction", if (message.isIncoming) "incoming" else "outgoing")
        Analytics.send("file_transfer", params)

        // Created on the calling thread but filled and written only inside the executor task.
        val messagesToUpdate = LinkedHashSet<MessageInfo>()
        imExecutor.execute {
            // Every incoming transfer is scanned. Items whose message id matches are accepted, and
            // each transfer is then checked for whole-transfer acceptance.
            for (transfer in incomingTransfers) {
                val messages = transfer.messages.filterValues { it.messageId.equals(message.id) }
                for ((handle, imMessageInfo) in messages) {
                    val xmppFileTransferItem = transfer.fileTransfer.getXmppFileTransferItem(handle)
                    val filePath = message.filePath
                    if (filePath != null) {
                        // The stored path is only a suggestion. If it is taken, a numbered variant
                        // is used, and that final path is saved back on the message.
                        val file = getUniqueFile(filePath)
                        xmppFileTransferItem.acceptItem(file)

                        // Uses the flag on the passed-in message, not the tracked info. A message
                        // that was not waiting is accepted at the SDK level but its stored status
                        // is not rewritten.
                        if (message.isWaitingForUserPrompt) {
                            imMessageInfo.status.setFlag(MessageFlag.INCOMING_FT_RECEIVING)
                            Log.d(TAG, "update message; ")
                            imMessageInfo.filePath = file.path
                            messagesToUpdate.add(imMessageInfo)
                            // The transfer's other still-waiting items get the show-info flag and
                            // are written along with the accepted one.
                            messagesToUpdate.addAll(updateInfoOnMessages(transfer.messages.values))
                        }
                    }
                }

                // The transfer as a whole is accepted only when no item still waits for the user
                // and at least one item is incoming.
                if (shouldAcceptFileTransfer(transfer)) {
                    transfer.fileTransfer.accept()
                }
            }
            updateDbFromMessageInfos(messagesToUpdate)
        }
    }

    /**
     * Runs entirely on imExecutor, over both lists. There are three cases: before the transfer
     * starts, while an item is in progress, and while an outgoing item is still pending.
     */
    @Synchronized
    fun rejectMessage(message: InstantMessageData) {
        imExecutor.execute {
            Log.d(TAG, "rejectMessage")
            val transfers = arrayOf(incomingTransfers, outgoingTransfers)
            val messagesToUpdate = LinkedHashSet<MessageInfo>()

            val params = Bundle()

            params.putString("mode", "P2P")
            params.putString("state", "Rejected")
            params.putString("direction", if (message.isIncoming) "incoming" else "outgoing")
            Analytics.send("file_transfer", params)

            for (infos in transfers) {
                for (transfer in infos) {
                    // Normally one message id matches one handle, but the loop handles any number
                    // of matches.
                    val messages = transfer.messages.filterValues { it.messageId.equals(message.id) }
                    for ((handle, imMessageInfo) in messages) {
                        val xmppFileTransferItem = transfer.fileTransfer.getXmppFileTransferItem(handle)
                        messagesToUpdate.add(imMessageInfo)

                        // Before a transfer starts, a rejected item is declined on its own; the
                        // whole transfer is rejected only when all of its items ended up
                        // rejected, and accepted when every item has been decided.
                        if (transferNotStarted(transfer)) {
                            xmppFileTransferItem.rejectItem()
                            imMessageInfo.status.setFlag(MessageFlag.INCOMING_FT_REJECTED)
                            imMessageInfo.progress = 0
                            messagesToUpdate.addAll(updateInfoOnMessages(transfer.messages.values))

                            if (shouldRejectFileTransfer(transfer)) {
                                transfer.fileTransfer.reject()
                            } else if (shouldAcceptFileTransfer(transfer)) {
                                transfer.fileTransfer.accept()
                            }
                            continue
                        }

                        // An in-progress item is only cancelled here. Its stored status changes
                        // when the SDK's item-end event arrives.
                        if (imMessageInfo.status.isInProgress()) {
                            xmppFileTransferItem.cancelItem(null, 0)
                            continue
                        }

                        // A pending outgoing item is marked as locally cancelled at once. The
                        // transfer is ended when no other item is still pending.
                        if (imMessageInfo.status.isOutgoingPending()) {
                            imMessageInfo.status.setFlag(MessageFlag.OUT_FT_LOCAL_CANCEL)
                            imMessageInfo.progress = 0
                            xmppFileTransferItem.cancelItem(null, 0)

                            if (transfer.messages.filterValues { it.status.isOutgoingPending() }.isEmpty()) {
                                transfer.fileTransfer.end()
                            }
                            continue
                        }
                    }
                }
            }
            updateDbFromMessageInfos(messagesToUpdate)
        }
    }

    /**
     * Reloads each message, skipping missing or deleted ones. It copies the status int, the
     * progress into fileTransferState, and the path only when one was set, then does one batched
     * not-synced write. An empty set still makes one call with an empty list.
     */
    private fun updateDbFromMessageInfos(updatedInfos: Set<MessageInfo>) {
        val messagesToUpdate = ArrayList<InstantMessageData>()
        for (uInfo in updatedInfos) {
            val actMsg = imData.getMessageById(uInfo.messageId)?.takeIf { !it.deleted }
            if (actMsg != null) {
                actMsg.status = uInfo.status.intValue
                actMsg.fileTransferState = uInfo.progress
                val filePath = uInfo.filePath
                if (filePath != null) {
                    actMsg.filePath = filePath
                }
                messagesToUpdate.add(actMsg)
            }
        }
        imData.updateMessagesNotSynced(messagesToUpdate)
    }

    /**
     * Changes the infos in place: every waiting item gets the show-info flag. Only those changed
     * infos are returned, so callers can add them to their write batch.
     */
    private fun updateInfoOnMessages(messages: Collection<MessageInfo>): List<MessageInfo> {
        val messagesWithInfo = ArrayList<MessageInfo>()
        messages
                .filterTo(ArrayList()) { it.status.isWaitingForUserPrompt() }
                .forEach { message ->
                    message.status.setFlag(MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO)
                    messagesWithInfo.add(message)
                }
        return messagesWithInfo
    }

    /**
     * Messages the store lists as unfinished, for example ones left over when a previous process
     * stopped mid-transfer, are marked failed to receive or failed to send by direction. Each is
     * written on its own. Null entries are skipped.
     */
    fun fixUnfinishedFileTransfers() {
        imExecutor.execute {
            imData.unfinishedFileTransfers.forEach {
                if (it != null) {
                    if (it.isIncomingFT) {
                        moveToFailToReceive(it)
                    } else {
                        moveToFailToSend(it)
                    }

                    imData.updateMessageSynced(it)
                }
            }
        }

    }

    /**
     * Example: items {waiting, receiving} return false at the first waiting item. {receiving,
     * rejected} returns true if at least one counts as incoming. An empty transfer returns false.
     */
    private fun shouldAcceptFileTransfer(transfer: FileTransferInfo): Boolean {
        var hasIncoming = false
        for ((_, imMessageInfo) in transfer.messages) {
            if (imMessageInfo.status.isWaitingForUserPrompt()) {
                return false
            }
            if (imMessageInfo.status.isIncomingFT()) {
                hasIncoming = true
            }
        }

        return hasIncoming
    }

    /**
     * True while any item still waits for the user's decision. Once every item is decided, rejects
     * cancel items instead of declining them.
     */
    private fun transferNotStarted(transfer: FileTransferInfo): Boolean {
        for ((_, imMessageInfo) in transfer.messages) {
            if (imMessageInfo.status.isWaitingForUserPrompt()) {
                return true
            }
        }

        return false
    }

    /**
     * Returns true when every item is rejected, and also for an empty transfer.
     */
    private fun shouldRejectFileTransfer(transfer: FileTransferInfo): Boolean {
        // Example: {rejected, waiting} returns false at the second item, so rejectMessage goes on
        // to the accept check. That check also fails while an item waits.
        for ((_, imMessageInfo) in transfer.messages) {
            if (!imMessageInfo.status.isRejected()) {
                return false
            }
        }

        return true
    }

    /**
     * The suffix is built from the current candidate, not the original name. Example: if "a.pdf"
     * and "a(1).pdf" both exist, the result is "a(1)(2).pdf".
     */
    private fun getUniqueFile(filename: String): File {
        var index = 1
        var file = ioFactory.newFile(filename)
        while (file.exists()) {
            file = ioFactory.newFile(file.parent, file.nameWithoutExtension + "(" + index + ")." + file.extension)
            index++
        }

        return file
    }

    /**
     * Images and Files sit directly under the recording folder. mkdir, unlike mkdirs, needs that
     * parent to exist already.
     */
    private fun getImagesFolder(): String {
        return RecordingUtils.getRecordingFolder(context) + File.separatorChar + "Images"
    }

    private fun getFilesFolder(): String {
        return RecordingUtils.getRecordingFolder(context) + File.separatorChar + "Files"
    }

    /**
     * Creates the recording folder first, because the mkdir calls below do not create parents.
     * Returns false on any failed step or exception. A folder that already exists counts as
     * success.
     */
    private fun createImageAndFileTransferFolders(): Boolean {
        if (!RecordingUtils.createRecordingFolder(context)) {
            return false
        }

        val imagesFolder = ioFactory.newFile(getImagesFolder())
        try {
            if (!imagesFolder.isDirectory) {
                Log.d(TAG, "Creating folder: " + imagesFolder.path)
                if (!imagesFolder.mkdir()) {
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to create folder: " + imagesFolder.path)
            return false
        }

        val filesFolder = ioFactory.newFile(getFilesFolder())
        try {
            var result = filesFolder.isDirectory
            if (!result) {
                Log.d(TAG, "Creating folder: " + filesFolder.path)
                result = filesFolder.mkdir()
            }
            return result
        } catch (e: Exception) {
            Log.e(TAG, "Unable to create folder: " + filesFolder.path)
            return false
        }
    }

    /**
     * Returns bit 0 of the status, so always 0 or 1. As a member extension it can only be called
     * inside this class.
     */
    fun InstantMessageData.getFileReadFlag(): Int {
        return status and 1
    }


    /**
     * Every tracked item of the account is cancelled and marked failed (only while waiting, pending or
     * in progress), but the transfers stay in the lists until their end events arrive.
     */
    fun clearCacheForAccount(account: Account) {
        // The user@domain id is compared with each conversation's accountId to pick that account's
        // transfers.
        val accountId = account.getUserAtDomain()

        imExecutor.execute {
            val messagesToSave: ArrayList<InstantMessageData> = ArrayList()

            for (transfer in incomingTransfers.filterTo(ArrayList<FileTransferInfo>(),
                    { t -> t.conversation.accountId == accountId })) {
                for ((handle, imMessageInfo) in transfer.messages) {
                    val message = imData.getMessageById(imMessageInfo.messageId)
                    if (message != null && (imMessageInfo.status.isWaitingForUserPrompt() || imMessageInfo.status.isInProgress())) {
                        moveToFailToReceive(message)
                        messagesToSave.add(message)
                    }
                    // Every item of a matching transfer is cancelled, whatever its status. Only
                    // the statuses of active ones are changed above.
                    transfer.fileTransfer.getXmppFileTransferItem(handle).cancelItem(null, 0)
                }
            }

            for (transfer in outgoingTransfers.filterTo(ArrayList<FileTransferInfo>(),
                    { t -> t.conversation.accountId == accountId })) {
                for ((handle, imMessageInfo) in transfer.messages) {
                    val message = imData.getMessageById(imMessageInfo.messageId)
                    if (message != null && (imMessageInfo.status.isOutgoingPending() || imMessageInfo.status.isInProgress())) {
                        moveToFailToSend(message)
                        messagesToSave.add(message)
                    }
                    transfer.fileTransfer.getXmppFileTransferItem(handle).cancelItem(null, 0)
                }
            }

            // All failed messages are written in one batch. Transfers stay listed until the SDK's
            // end events remove them.
            imData.updateMessagesNotSynced(messagesToSave)
        }
    }

    /**
     * Strips directories using either separator. A name made only of dots gets a leading
     * underscore, so it cannot name the current or parent directory. Examples: "x/y\\c.txt" gives
     * "c.txt", ".." gives "_..", and an empty name gives "_".
     */
    private fun lastPathSegment(filename: String): String {
        val baseName = filename.substringAfterLast('/').substringAfterLast('\\')
        return if (baseName.all { it == '.' }) "_$baseName" else baseName
    }

    /**
     * Only the text after the last dot is lowercased. Examples: "Photo.JPG" gives "Photo.jpg",
     * "a.tar.GZ" gives "a.tar.gz", and "README" or "name." stay unchanged.
     */
    private fun fixUppercaseExtension(filename: String): String {
        var extension = filename.substringAfterLast('.', "");
        if (extension.isNotEmpty()) {
            extension = extension.lowercase()
            return "${filename.substringBeforeLast(".")}.$extension"
        }
        return filename
    }

    /**
     * Builds a fresh SDK transfer for one existing message, keeping its id, on imExecutor. The
     * message's status is reset the same way sendFiles sets it and saved. The transfer is tracked
     * and started only when the file exists. Otherwise the message just keeps its missing-file
     * status.
     */
    fun retryTransfer(message: InstantMessageData) {
        imExecutor.execute {
            val conversation = imData.getConversationById(message.conversationId)
            val messages = HashMap<Int, MessageInfo>()

            if (conversation != null) {
                val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey)

                if (remoteAddress != null) {
                    val fileTransfer = prepareFileTransfer(conversation.accountId, remoteAddress)
                    if (fileTransfer == null) {
                        return@execute
                    }

                    var fileTransferItem: XmppFileTransferItem? = null
                    val filePath = message.filePath
                    val fileInfo = FileTransferUtils.getFileInfoFromFilePath(filePath)

                    // Only plain paths can become SDK items here. A content URI stops the retry
                    // before the status is touched.
                    if (fileInfo is FileInfo.ContentUri) {
                        // We are using only FileInfoFilePath in this Api
                        Log.e(TAG, "Expecting FileInfo.FilePath instead of ContentUri $fileInfo")
                        return@execute
                    }

                    if (fileInfo is FileInfo.FilePath && fileInfo.exists()) {
                        fileTransferItem = fileTransfer.newXmppFileTransferItem(fileInfo.file)
                    }

                    // The image-or-file choice comes from the message's current status, so a
                    // retried image stays an image.
                    var imStatusFlag = if (isOutgoingImage(message)) {
                        512
                    } else {
                        256
                    }
                    imStatusFlag = imStatusFlag or if (fileInfo.exists()) {
                        0
                    } else {
                        266
                    }

                    message.status = imStatusFlag
                    imData.updateMessageSynced(message)

                    if (fileTransferItem != null) {
                        messages[fileTransferItem.handle()] = MessageInfo.fromMessage(message)
                        this.outgoingTransfers.add(FileTransferInfo(conversation, fileTransfer, messages))
                        fileTransfer.start()
                    }
                }
            }
        }
    }

    /**
     * The when is exhaustive over every conversation kind, so adding a kind forces a decision
     * here. Only one-to-one XMPP chats can send files.
     */
    fun canSendAFile(conversation: Conversation): Boolean = when (conversation) {
        is Conversation.OneOnOne -> when (conversation.entity.kind) {
            ImConversationData.Kind.Xmpp -> true
            ImConversationData.Kind.Sip,
            ImConversationData.Kind.Sms,
            ImConversationData.Kind.SmsApi -> false
        }
        is Conversation.ChatRoom -> false
    }


    /**
     * Both the feature switch and the user setting must be true. It is read fresh on each access,
     * so it is checked whenever a handler is attached or removed.
     */
    val enabled: Boolean get() = settings.getBool(ESetting.FeatureFileTransfer) && settings.getBool(ESetting.FileTransferEnabled)

    /**
     * A newly created SDK account is treated like a registration, so the handler can be attached
     * before any channel state change arrives.
     */
    override fun xmppSdkAccountHasBeenCreated(account: Account, sdkAccount: XmppAccount) = accountConnected(account)

    /**
     * The contains check keeps repeated Registered callbacks from adding this handler twice to the
     * same SDK API.
     */
    private fun accountConnected(account: Account) {
        account.sdkXmppAccount?.let {
            if (this.enabled) {
                XmppApiFileTransfer.get(it)?.let {
                    if (!it.handlers.contains(this)) {
                        it.addHandler(this)
                    }
                }
            }
        }
    }

    /**
     * clearCacheForAccount runs whatever the enabled setting is. Handler removal is gated by
     * enabled in the same way as attachment.
     */
    private fun accountDisconnected(account: Account) {
        account.sdkXmppAccount?.let {
            Log.d(TAG, "accountDisconnected")

            clearCacheForAccount(account)

            if (this.enabled) {
                XmppApiFileTransfer.get(it)?.let {
                    if (it.handlers.contains(this)) {
                        it.removeHandler(this)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "FileTransferApi"
    }
}
