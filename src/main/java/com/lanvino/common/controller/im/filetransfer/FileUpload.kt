/*
 * Runs outgoing XMPP file uploads for conversations. It checks the account and the server's upload
 * service, starts one SDK file transfer per file, stores a placeholder message, and tracks each
 * transfer as an Upload whose stage moves from waiting, to in progress, to sent or failed. Service
 * capabilities arrive per account through the handler registered in xmppSdkAccountHasBeenCreated,
 * so uploadFiles and retryUpload report the service as not ready until that call has run. SDK
 * callbacks, setting changes and conversation removals hand their work to imExecutor, which
 * updates the shared uploads list and calls notifyListeners to publish it.
 */
package com.lanvino.common.controller.im.filetransfer

import android.os.Bundle

import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.getAccount
import com.lanvino.common.controller.im.ConversationMessage
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.filetransfer.FileTransferEndReason.*
import com.lanvino.common.controller.im.filetransfer.FileUpload.InitiateUploadResult.AccountNotReady
import com.lanvino.common.controller.im.filetransfer.FileUpload.InitiateUploadResult.FilesFailed
import com.lanvino.common.controller.im.filetransfer.FileUpload.InitiateUploadResult.OK
import com.lanvino.common.controller.im.filetransfer.FileUpload.InitiateUploadResult.ServiceNotReady
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.Sip
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.Sms
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.SmsApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData.Kind.Xmpp
import com.lanvino.common.controller.settings.ESetting.FeatureFileUpload
import com.lanvino.common.controller.settings.ESetting.FileUploadEnabled
import com.lanvino.common.controller.settings.ESetting.ImPresence
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.BoolSettingFlowable
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.XmppFileTransferItem
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.ErrorEvent
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.FileTransferEndedEvent
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemEndedEvent
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemProgressEvent
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.NewFileTransferEvent
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.ServiceAvailabilityEvent

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.Date
import java.util.UUID

/**
 * Builds an outgoing one-on-one message that stands for a file still uploading. It has empty text,
 * the local path and size, and the same instant for time and modification time. It also has status
 * 20 and an external id of FU followed by a random UUID, so each upload gets a distinct id.
 */
fun createOneOnOneMessage(conversation: ImConversationData, filePath: FileInfo.FilePath): ConversationMessage.OneOnOne {
    val builder = InstantMessageData.InstantMessageDataBuilder()
    val timestamp = Date().time
    val message = builder.setConversationId(conversation.id)
        .setFilePath(filePath.filePath)
        .setTime(timestamp)
        .setModTime(timestamp)
        .setStatus(20)
        .setFileSize(filePath.size)
        .setExternalId("FU" + UUID.randomUUID().toString())
        .setRemoteAddress(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey))
        .setMessage("")
        .createInstantMessageData()
    message.isFileUpload = true

    return ConversationMessage.OneOnOne(message)
}

/**
 * Chat-room counterpart of the one-on-one builder. The message is marked as mine and already read,
 * its sender is the room's full JID, and its empty content is replaced by the remote file URI when
 * the upload completes.
 */
fun createChatRoomMessage(chatRoom: ChatRoom, filePath: FileInfo.FilePath): ConversationMessage.ChatRoom {
    val timestamp = Date().time
    val message = Message(conversationId = chatRoom.id,
        type = ChatType.typeFromInt(chatRoom.type.toInt()),
        status = 20,
        time = timestamp,
        modTime = timestamp,
        content = "",
        externalId = "FU" + UUID.randomUUID().toString(),
        mine = true,
        filePath = filePath.filePath,
        readState = MessageReadState.READ,
        sender = chatRoom.chatKey.fullJid)

    return ConversationMessage.ChatRoom(message)
}

/**
 * The when has no else branch, so it relies on OneOnOne and ChatRoom covering every Conversation.
 */
internal fun Conversation.createConversationMessageForUpload(filePath: FileInfo.FilePath) : ConversationMessage =
    when (this) {
        is Conversation.OneOnOne -> createOneOnOneMessage(this.entity, filePath)
        is Conversation.ChatRoom -> createChatRoomMessage(this.entity, filePath)
    }

/**
 * Created with its collaborators. The subscriptions made in the init blocks and the account
 * observer stay active until destroy(), and getString supplies every user-facing error text
 * returned by the upload methods.
 */
class FileUpload (
        private val settings: Settings,
        private val rxSettingsOwner : RxSettingsOwner,
        private val accounts: IAccounts,
        private val imExecutor: Executor,
        private val getString: (stringId: Int) -> String,
        internal val resendPendingMessage: (Conversation, ConversationMessage) -> Unit,
        private val updateNotifications: (Collection<Upload>) -> Unit,
        internal val imData: ImData
) {
    private companion object {
        const val TAG = "FileUpload"
    }

    /**
     * One entry per started transfer. stage is mutated in place by the handler and the observers,
     * so listeners see the same objects change between emissions.
     */
    data class Upload(
            val accountIdentifier: String,
            val conversation: Conversation,
            val messageId: ConversationMessageId,
            val filePath: FileInfo.FilePath,
            val fileTransfer: XmppFileTransfer,
            val fileTransferItem: XmppFileTransferItem,
            var stage: Stage
    ) {
        /**
         * Stages move from WaitingInQueue to InProgress on progress events, then to Sent or
         * FailedToSend on the item-ended event. A failure can also be set directly when the
         * account drops its registration.
         */
        sealed class Stage {
            object WaitingInQueue : Stage()
            data class InProgress(val percent: Int) : Stage()
            object Sent : Stage()
            data class FailedToSend(val reason: FileTransferEndReason) : Stage()
        }
    }

    /**
     * OK means every file passed the checks and was queued. FilesFailed lists only the rejected
     * files; the other files in the same call are still queued.
     */
    sealed class InitiateUploadResult {
        object OK : InitiateUploadResult()
        class AccountNotReady(val message: String) : InitiateUploadResult()
        class ServiceNotReady(val message: String) : InitiateUploadResult()
        class FilesFailed(val fails: List<Fail>) : InitiateUploadResult() {
            class Fail(val filePath: FileInfo.FilePath, val reason: Reason) {
                sealed class Reason(val message: String) {
                    class FileDoesNotExist(message: String) : Reason(message)
                    class FileTooBig(message: String) : Reason(message)
                }
            }
        }
    }

    /**
     * Seeded with an empty event when the SDK account is created, and replaced by each
     * onServiceAvailability callback. The upload methods read it for availability, the service
     * address and the size limit.
     */
    private val accountCapabilities = ConcurrentHashMap<String /*account.identifier*/, ServiceAvailabilityEvent>()
    /**
     * A CopyOnWriteArrayList lets the caller thread, imExecutor tasks and SDK callbacks iterate
     * the list while others add or remove entries, without a ConcurrentModificationException.
     */
    internal val uploads = CopyOnWriteArrayList<Upload>()
    /**
     * Starts with an empty list, so a new subscriber receives a value at once. notifyListeners
     * pushes the live uploads list, not a snapshot.
     */
    private val processor = BehaviorProcessor.createDefault<Collection<Upload>>(emptyList())!!
    val flowable: Flowable<Collection<Upload>> get() = processor
    private val disposables = CompositeDisposable()

    /**
     * Upload counts as enabled only when both the feature flag and the user setting are on.
     */
    val enabled: Boolean
        get() = settings.getBool(FeatureFileUpload)
                && settings.getBool(FileUploadEnabled)

    init {
        // Whenever the set of conversation ids changes, uploads whose conversation no longer
        // exists are ended and dropped. For example, uploads in conversations 3 and 7 with
        // existing ids {3, 5} leave {7}, so the upload in conversation 7 is ended and removed.
        imData.allConversationIdsFlowable
                .onBackpressureLatest()
                .observeOn(Schedulers.from(imExecutor))
                .subscribe(Consumer { existingConversationIds ->
                    val conversationIds = uploads.map { it.conversation.id }.toSet()
                    val uploadsOfRemovedConversations = (conversationIds - existingConversationIds).toSet()
                    val removedUploads = uploads.filter { it.conversation.id in uploadsOfRemovedConversations }
                    for (upload in removedUploads) {
                        Log.d(TAG, "Stopping upload due to missing conversation: ${upload.conversation.id}")
                        upload.fileTransfer.end()
                        uploads.remove(upload)
                        // Listeners are notified once per removed upload, not once per batch.
                        notifyListeners()
                    }
                }, Consumer<Throwable> { Log.e(TAG, it) })
                .addTo(disposables)
    }

    /**
     * Turning ImPresence off ends every transfer. The entries remain in uploads, and
     * notifyListeners runs once for each one.
     */
    private val imPresenceFlowable = BoolSettingFlowable(settings, ImPresence)
            .apply {
                flowable
                        .onBackpressureLatest()
                        .observeOn(Schedulers.from(imExecutor))
                        .subscribe(Consumer { enabled ->
                            if (!enabled) {
                                for (upload in uploads) {
                                    Log.d(TAG, "Stopping upload due to disabled ImPresence: ${upload.conversation.id}")
                                    upload.fileTransfer.end()
                                    notifyListeners()
                                }
                            }
                        }, Consumer<Throwable> { Log.e(TAG, it) })
                        .addTo(disposables)
            }

    /**
     * An XMPP account leaving the Registered state marks all of its uploads FailedToSend with
     * BadConnection. The transfers themselves are not ended here.
     */
    private val accountStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (account.type == EAccountType.Xmpp && state != ERegistrationState.Registered) {
                uploads
                        .filter { it.accountIdentifier == account.identifier }
                        .forEach {
                            it.stage = Upload.Stage.FailedToSend(BadConnection)
                            notifyListeners()
                        }
            }
        }

        // Channel-level changes are ignored; only the overall registration state affects uploads.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        }
    }

    init {
        // Each emission from the settings owner ends every transfer and empties the list.
        // Listeners are notified only when there was something to clear.
        rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.from(imExecutor)) // exec in imThread
                .subscribe(Consumer {
                    for (upload in uploads) {
                        Log.d(TAG, "Stopping upload due to changed user: ${upload.conversation.id}")
                        upload.fileTransfer.end()
                    }
                    if (uploads.any()) {
                        uploads.clear()
                        notifyListeners()
                    }
                }, Consumer<Throwable> { Log.e(TAG, it) })
                .addTo(disposables)

        // Detached again in destroy().
        accounts.attachStateObserver(accountStateObserver)

        Log.d(TAG, "FileUpload created.")
    }

    /**
     * The checks run in order: account, SDK account, service capability, then SDK API. The first
     * failing check returns before any file is examined. Each file is then validated on the
     * caller's thread, while creating the transfer, inserting the message and updating the list
     * are queued to imExecutor, so OK means queued, not started.
     */
    fun uploadFiles(conversation: Conversation, files: List<FileInfo.FilePath>): InitiateUploadResult {
        val account = conversation.getAccount(accounts)
        if (account == null) {
            CrashInDebug.with(TAG, "Account not found for $conversation.")
            return AccountNotReady(getString(R.string.tNoAccountActive))
        }

        val sdkAccount = account.sdkXmppAccount
        if (sdkAccount == null) {
            CrashInDebug.with(TAG, "No SDK account for ${account.identifier}.")
            return AccountNotReady(getString(R.string.tNoAccountActive))
        }

        val capabilities: ServiceAvailabilityEvent? = accountCapabilities[account.identifier]
        // A null entry means xmppSdkAccountHasBeenCreated has not run for this account. An entry
        // with XEP-0363 unavailable means the server's HTTP upload service is not usable.
        if (capabilities == null) {
            Log.w(TAG, "Service not available.")
            return ServiceNotReady(getString(R.string.tFileUploadServiceNotReady))
        } else if (!capabilities.getXEP0363_available()) {
            Log.w(TAG, "Service not available.")
            return ServiceNotReady(getString(R.string.tFileUploadServiceNotReady))
        }

        val fileTransfer = XmppApiFileTransfer.get(sdkAccount)

        if (fileTransfer == null) {
            CrashInDebug.with(TAG, "No SDK API.")
            return AccountNotReady(getString(R.string.tNoAccountActive))
        }

        val fails = mutableListOf<FilesFailed.Fail>()
        for (file in files) {
            when {
                // A missing or zero-byte file is rejected first (see FileInfo.exists). Then
                // file.size is compared directly with the reported maxFileSize; for example, 5000
                // against a limit of 4096 is rejected as too big.
                !file.exists() -> {
                    Log.e(TAG, "File $file does not exist.")
                    val message = getString(R.string.tFileDoesNotExist)
                    fails.add(FilesFailed.Fail(file, FilesFailed.Fail.Reason.FileDoesNotExist(message)))
                }

                file.size > capabilities.getXEP0363_maxFileSize() -> {
                    Log.e(TAG, "File $file bigger than max size.")
                    val message = getString(R.string.tFileIsBiggerThanSupported)
                            .format(file.filePath, file.size, capabilities.getXEP0363_maxFileSize())
                    fails.add(FilesFailed.Fail(file, FilesFailed.Fail.Reason.FileTooBig(message)))
                }

                else -> {
                    // The participant is the upload service address from the capability snapshot
                    // read above. Handler events for this transfer are also posted to imExecutor
                    // and look up the Upload in uploads, so they find it only after this task has
                    // added it.
                    imExecutor.execute {
                        val fileTransfer = fileTransfer.newXmppFileTransfer().apply {
                            addParticipant(capabilities.getXEP0363_service())
                        }
                        val item = fileTransfer.newXmppFileTransferItem(file.file)
                        fileTransfer.start()
                        val message = conversation.createConversationMessageForUpload(file)
                        // The message is stored before the Upload is recorded, so a later Complete
                        // event can load it by messageId.
                        imData.insertSynchronously(message)
                        uploads.add(Upload(
                                accountIdentifier = account.identifier,
                                conversation = conversation,
                                messageId = message.id,
                                filePath = file,
                                fileTransfer = fileTransfer,
                                fileTransferItem = item,
                                stage = Upload.Stage.WaitingInQueue
                        ))
                        notifyListeners()
                    }
                }
            }
        }

        // Files that passed the checks are queued even when others failed, so FilesFailed does not
        // mean that nothing was sent.
        return if (fails.any()) FilesFailed(fails) else OK
    }

    /**
     * Stops the account observer and all Rx subscriptions. Transfers still running are not ended,
     * and the uploads list is not cleared.
     */
    fun destroy() {
        accounts.detachStateObserver(accountStateObserver)
        disposables.dispose()
    }

    /**
     * Runs the same checks as uploadFiles, but returns a user-facing error string, or null once a
     * new transfer has started for the existing message. It creates no new message, and it starts
     * the transfer and edits uploads on the calling thread rather than through imExecutor.
     */
    fun retryUpload(conversation: Conversation, message: ConversationMessage): String? {
        val account = conversation.getAccount(accounts)
        if (account == null) {
            CrashInDebug.with(TAG, "Account not found for $conversation.")
            return getString(R.string.tNoAccountActive)
        }

        val sdkAccount = account.sdkXmppAccount
        if (sdkAccount == null) {
            CrashInDebug.with(TAG, "No SDK account for ${account.identifier}.")
            return getString(R.string.tNoAccountActive)
        }

        val capabilities: ServiceAvailabilityEvent? = accountCapabilities[account.identifier]
        if (capabilities == null) {
            Log.w(TAG, "Service not available.")
            return getString(R.string.tFileUploadServiceNotReady)
        } else if (!capabilities.getXEP0363_available()) {
            Log.w(TAG, "Service not available.")
            return getString(R.string.tFileUploadServiceNotReady)
        }

        val fileTransfer = XmppApiFileTransfer.get(sdkAccount)

        if (fileTransfer == null) {
            CrashInDebug.with(TAG, "No SDK API.")
            return getString(R.string.tNoAccountActive)
        }

        // Starts the SDK transfer immediately and wraps it in a waiting Upload tied to the message
        // being retried.
        fun createUpload(file: FileInfo.FilePath): Upload {
            val fileTransfer = fileTransfer.newXmppFileTransfer().apply {
                addParticipant(capabilities.getXEP0363_service())
            }
            val item = fileTransfer.newXmppFileTransferItem(file.file)
            fileTransfer.start()
            return Upload(
                    accountIdentifier = account.identifier,
                    conversation = conversation,
                    messageId = message.id,
                    filePath = file,
                    fileTransfer = fileTransfer,
                    fileTransferItem = item,
                    stage = Upload.Stage.WaitingInQueue
            )
        }

        // The stored path is parsed again. A path with the content prefix yields a ContentUri,
        // which is refused because only a FilePath carries the File that the SDK item needs.
        val file = FileTransferUtils.getFileInfoFromFilePath(message.filePath)
        val failMessage: String? = when (file) {

            is FileInfo.ContentUri -> {
                CrashInDebug.with(TAG, "Expecting FileInfo.FilePath instead of ContentUri $file")
                getString(R.string.tFileDoesNotExist)
            }

            is FileInfo.FilePath -> when {
                !file.exists() -> {
                    Log.e(TAG, "File ${file.filePath} does not exist.")
                    getString(R.string.tFileDoesNotExist).format(file.filePath)
                }

                file.size > capabilities.getXEP0363_maxFileSize() -> {
                    Log.e(TAG, "File ${file.filePath} bigger than max size.")
                    getString(R.string.tFileIsBiggerThanSupported)
                            .format(file.filePath, file.size, capabilities.getXEP0363_maxFileSize())
                }

                else -> null
            }
        }

        if (failMessage == null) {
            val newUpload = createUpload(file as FileInfo.FilePath)
            // The old entry for this message, if any, is removed without ending its transfer; only
            // the first match by messageId is replaced.
            uploads.find { it.messageId == message.id }?.let { uploads.remove(it) }
            uploads += newUpload
            notifyListeners()
        }

        return failMessage
    }

    /**
     * Must be called for each new SDK account. It seeds an empty capability event so the account
     * has an entry, then registers a Handler whose availability callback replaces that entry.
     */
    fun xmppSdkAccountHasBeenCreated(account: Account, sdkAccount: XmppAccount) {
        accountCapabilities[account.identifier] = ServiceAvailabilityEvent(
                com.counterpath.sdk.pb.nano.Xmppfiletransfer.XmppFileTransferEvents.ServiceAvailabilityEvent())
        XmppApiFileTransfer.get(sdkAccount)
                ?.addHandler(Handler(account, sdkAccount))
    }

    /**
     * Receives SDK callbacks for one account. The callbacks that touch uploads post their work to
     * imExecutor instead of changing the list directly.
     */
    private inner class Handler(private val account: Account, private val sdkAccount: XmppAccount) : XmppFileTransferHandler {
        override fun onServiceAvailability(xmppAccount: XmppAccount, evt: ServiceAvailabilityEvent) {
            Log.d(TAG,"onServiceAvailability h: ${xmppAccount.handle()}, service: ${evt.getXEP0363_service()}, " +
                    "available: ${evt.getXEP0363_available()}, maxFileSize: ${evt.getXEP0363_maxFileSize()}")
            // The latest event wins; uploadFiles and retryUpload read only the current entry.
            accountCapabilities[account.identifier] = evt
        }

        override fun onFileTransferEndedEvent(xmppFileTransfer: XmppFileTransfer, msg: FileTransferEndedEvent) {
            Log.d(TAG,"onFileTransferEndedEvent: ${xmppFileTransfer.handle()} Reason: ${msg.endReason}")
        }

        /**
         * Only records an analytics event that a transfer was requested; no upload state changes
         * here.
         */
        override fun onNewFileTransferEvent(transfer: XmppFileTransfer, msg: NewFileTransferEvent) {
            Log.d(TAG,"onNewFileTransferEvent: ${msg.fileTransferType}")
            val bundle = Bundle()
            bundle.putString("mode", "Upload")
            bundle.putString("state", "Requesting")
            bundle.putString("direction", "outgoing")
            Analytics.send("file_transfer", bundle)
        }

        /**
         * Matches the event to an Upload by both the transfer object and the item handle. Complete
         * marks it Sent, writes the remote file URI into the stored message's text with status 1,
         * and passes the message to resendPendingMessage. Every other reason records FailedToSend
         * with that reason.
         */
        override fun onFileTransferItemEndedEvent(xmppFileTransfer: XmppFileTransfer, msg: FileTransferItemEndedEvent) {
            val endReason = FileTransferEndReason.fromSdkValue(msg.endReason)
            Log.d(TAG,"onFileTransferItemEndedEvent: ${msg.fileTransferItemHandle} Reason: ${endReason}")
            val bundle = Bundle()
            bundle.putString("mode", "Upload")
            bundle.putString("direction", "outgoing")
            imExecutor.execute {
                fun sendNotification() = notifyListeners()

                val upload = uploads.find {
                    it.fileTransfer == xmppFileTransfer &&
                            it.fileTransferItem.handle() == msg.fileTransferItemHandle
                }
                if (upload == null) {
                    Log.d(TAG,"Unknown upload.")
                    return@execute
                }
                Log.d(TAG,"End reason: ${endReason}")
                // Every end reason is listed, so the when covers the whole enum with no else
                // branch.
                when (endReason) {
                    Complete -> {
                        upload.stage = Upload.Stage.Sent
                        val message = imData.getMessage(upload.messageId)
                        if (message == null) {
                            Log.e(TAG,"Unknown message: ${upload.messageId}")
                            // This return skips sendNotification, so the Sent stage is published
                            // only by a later notifyListeners call.
                            return@execute
                        }
                        message.run {
                            text = msg.remoteFileURI
                            status = 1
                            imData.updateMessageSynced(this)
                            resendPendingMessage(upload.conversation, this)
                            bundle.putString("state", "Succeeded")
                        }
                    }

                    LocalCancel,
                    RemoteCancel,
                    BadConnection,
                    BadFile,
                    FileTooLarge,
                    Failed,
                    Unknown,
                    Interrupted -> {
                        Log.e(TAG,"Failed to upload: $endReason")
                        upload.stage = Upload.Stage.FailedToSend(endReason)
                        bundle.putString("state", "Failed")
                    }
                }
                sendNotification()
            }
            Analytics.send("file_transfer",bundle)
        }

        /**
         * The progress lookup and stage change run on imExecutor, like the other handlers that
         * touch uploads.
         */
        override fun onFileTransferItemProgressEvent(xmppFileTransfer: XmppFileTransfer, msg: FileTransferItemProgressEvent) {
            Log.inDebug(TAG,"onFileTransferItemProgressEvent: ${msg.fileTransferItemHandle} percent: ${msg.percent}")
            imExecutor.execute(ItemProgressTask(msg, xmppFileTransfer))
        }

        private inner class ItemProgressTask(
                private val msg: FileTransferItemProgressEvent,
                private val xmppFileTransfer: XmppFileTransfer
            ): Runnable {
            override fun run() {
                val upload = uploads.find {
                    it.fileTransfer == xmppFileTransfer &&
                            it.fileTransferItem.handle() == msg.fileTransferItemHandle
                }
                if (upload == null) {
                    Log.d(TAG,"Unknown upload.")
                    return
                }
                // Each progress event replaces the stage with a new InProgress value, for example
                // 40 and then 75.
                upload.stage = Upload.Stage.InProgress(percent = msg.percent)
                notifyListeners()
            }
        }

        override fun onErrorEvent(xmppFileTransfer: XmppFileTransfer, msg: ErrorEvent) {
            Log.e(TAG,"onErrorEvent: ${msg.errorText} Handle: ${xmppFileTransfer.handle()}")
        }
    }

    /**
     * Looks up the upload by the transfer handle, not the item handle. It ends the transfer and
     * removes the entry, so any end event that follows finds no Upload and is logged as unknown.
     */
    fun cancelUpload(fileTransferHandle: Int) {
        val upload = uploads.find { it.fileTransfer.handle() == fileTransferHandle }
        if (upload == null) {
            Log.w(TAG, "Upload not found. Ignoring...")
            return
        }

        upload.fileTransfer.end()
        uploads.remove(upload)
        notifyListeners()
    }

    /**
     * Among one-on-one conversations only XMPP ones can carry files; SIP and SMS kinds cannot.
     * Chat rooms always can.
     */
    fun canSendAFile(conversation: Conversation) = when (conversation) {
        is Conversation.OneOnOne -> when (conversation.entity.kind) {
            Xmpp -> true
            Sip, Sms, SmsApi -> false
        }
        is Conversation.ChatRoom -> true
    }

    /**
     * Emits the live list to flowable subscribers and to the notification callback, on whichever
     * thread calls it.
     */
    internal fun notifyListeners() {
        processor.onNext(uploads)
        updateNotifications(uploads)
    }
}
