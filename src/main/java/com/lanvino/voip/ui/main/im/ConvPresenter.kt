/*
 * Runs the conversation screen for a single one-on-one conversation (IM, SIP, SMS or SMS API) or a
 * multi-user chat room. The presenter stores whichever of `imConversationData` or `chatRoom` a
 * Bundle parses to, and derives everything else from that state every time it is read: type,
 * title, participants, account, send permission and menu visibility. `onCreate` attaches buddy,
 * account and settings observers. `initConversation` then parses the bundle on an io thread and
 * hands the result to `InitConversationConsumer`, which restores the draft, sends forwarded text
 * or files and starts watching for removal. Results reach the view as presenter events or as Rx
 * streams fed by `conversationUpdatedSubject` and `buddiesChangeProcessor`. Subscriptions tied to
 * a conversation live in `disposables`, which `clean()` and `onDestroy` clear.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState.Registered
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.accountType
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom.Kind.ChatRoom as CHAT_ROOM
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom.Kind.Collab as COLLAB
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom.Kind.GroupChat as GROUP_CHAT
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState.ACTIVE
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting.IsIMPresence
import com.lanvino.common.controller.settings.EAccountSetting.IsSMS
import com.lanvino.common.controller.settings.EAccountSetting.RemoteSyncEnabled
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ESetting.ImPresence
import com.lanvino.common.controller.settings.ESetting.Sms
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.messagingandpresence.userAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.Optional
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/*
Utility methods for Conversation screen.
*/

private fun Array<out String>.addFilesToInfo(presenter: ConvPresenter): List<FileInfo.FilePath> {
    // Wraps each path string in a `FileInfo.FilePath` and keeps the array order. An empty array
    // yields an empty list.
    return map { FileInfo.FilePath(it) }
}

/**
 * Post-parse setup for `initConversation`. It receives the parse flag after `imConversationData`
 * or `chatRoom` has been assigned, so every step below reads the newly parsed conversation.
 */
private class InitConversationConsumer(val presenter: ConvPresenter, val bundle: Bundle) : Consumer<Boolean> {
    override fun accept(isCorrect: Boolean) {
        // A failed parse clears the presenter and fires GO_UP. None of the later steps (draft,
        // forwarded text, files, removal watch) run in that case.
        if (!isCorrect) {
            Log.w("ConvPresenter", "Parsing of bundle failed.")
            presenter.cleanAndGoUp()
            return
        }

        val isSms = presenter.isSmsType
        if (isSms) {
            // The `!!` throws if an SMS type was derived while `imConversationData` is null.
            val imConversationData = presenter.imConversationData!!

            // The remote key becomes an address. A null result turns into "", which skips the
            // lookup. When a contact is found, the lookup later sets the title on the main thread.
            val address = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData.remoteKey) ?: ""
            if (address.isNotEmpty()) {
                presenter.findContactByNumberAsync(address)
            }
        } else {

            // Only the plain chat-room kind subscribes to room-state changes; group chats and
            // collab rooms do not. The subscription is added to `disposables`, so a later
            // `clean()` or `onDestroy` ends it.
            if (presenter.chatRoom?.kind == ChatRoom.Kind.ChatRoom) {
                presenter.getChatApi().chatRoomApi.onChatRoomStateObservable
                        .filter(ChatRoomStateFilter(presenter))
                        .subscribe(ChatRoomStateConsumer(presenter), ChatRoomStateErrorHandler)
                        .addTo(presenter.disposables)
            }

        }

        Log.d("ConvPresenter", "Init Conversation")
        // Order matters here. The search view is closed first, the data provider gets the parsed
        // conversation so the message list loads, the view is told to refresh, and only then is
        // the input text restored for the now-known `conversationId`.
        presenter.firePresenterEvent(ConvPresenter.Events.CLOSE_SEARCH_VIEW)
        presenter.dataProvider.setChatData(presenter.imConversationData, presenter.chatRoom)
        presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
        // A missing key yields "". `prepareInputText` ignores blank incoming text, so the stored
        // draft, if any, is shown unchanged.
        presenter.prepareInputText(bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", ""))

        // check for forwarded messages
        if (bundle.containsKey("INPUT_TEXT")) {
            // `containsKey` can be true while the stored value is null, which is why the null
            // branch below exists.
            val text = bundle.getString("INPUT_TEXT")
            Log.d("ConvPresenter", "Trying to send message")
            if (text == null) {
                Log.d("ConvPresenter", "Message retrieved from bundle is null. Sending message failed.")
            }
            else {
                // `sendMessage` trims the text and returns false for blank input; that result is
                // not used here.
                presenter.sendMessage(text)
            }
        }
        if (bundle.containsKey("FILES_TO_SEND")) {
            val filesPaths: Array<String>? = bundle.getStringArray("FILES_TO_SEND")

            // A null array skips sending. Otherwise every path is wrapped and passed to
            // `sendFiles`, which chooses upload or file transfer.
            filesPaths?.apply {
                presenter.sendFiles(addFilesToInfo(presenter))
            }
        }

        if (bundle.containsKey("KEY_FILE_MESSAGE_ID")) {
            // The message is looked up by database id. A missing message is skipped silently; a
            // found one goes through the storage-permission flow before being accepted.
            val messageId = bundle.getLong("KEY_FILE_MESSAGE_ID")
            val message = presenter.getImData().getMessageById(messageId)

            if (message != null) presenter.acceptIncomingFileClicked(MessageListItemData(message))
        }

        // watch whether this convo was removed - if so, immediately go up
        presenter.getImData().conversationRemoved
                .filter { it.id == presenter.imConversationData?.id }
                .subscribe(Consumer { presenter.firePresenterEvent(ConvPresenter.Events.GO_UP) },
                        Consumer { CrashInDebug.with("ConvPresenter", it) })
                .addTo(presenter.disposables)
    }
}

/**
 * Builds a forwarding request for a set of buddies. With more than one buddy it first creates a
 * group chat and forwards into that room. With one buddy it picks the conversation type from the
 * buddy key and fires FORWARD_MESSAGES with the text, files and buddy ids.
 */
private class ForwardSelectedMessagesRunnable(val presenter: ConvPresenter, val buddyList: Collection<Buddy>,
                                              val message: String,
                                              private val files: List<String>) : Runnable {

    override fun run() {

        // `isBuddyListValid` requires a registered account for every SIP and XMPP buddy. If any
        // buddy fails the check, nothing is forwarded and only a toast is shown.
        if (!presenter.isBuddyListValid(buddyList)) {
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
            return
        }

        var tempMessage = message

        val bundle = Bundle()
        // Buddy keys are taken as-is from each buddy, in collection order.
        bundle.putStringArrayList("BUDDY_IDS", ArrayList<String>(buddyList.map { it.buddyKey }))

        if (files.isNotEmpty()) {
            bundle.putStringArray("FILES_TO_SEND", files.toTypedArray())
        }

        // XMPP is the default. It changes only when a single buddy's key parses as SIP or SMS API.
        var conversationType = ChatType.XMPP.typeId

        // Worked example: a 1500-character message is cut by `SdkStringCutter` to 1000 and a toast
        // warns the user. A message of exactly 1000 characters passes unchanged.
        if (tempMessage.length > 1000) {
            tempMessage = SdkStringCutter.truncate(tempMessage, 1000)
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
        }

        if (buddyList.isNotEmpty()) {
            // Any earlier pending group-chat creation is disposed, so only the latest request can
            // fire FORWARD_MESSAGES. On Success a fresh bundle carries the non-blank text and the
            // new room id. Error and Timeout only toast.
            if (buddyList.size > 1) {
                presenter.forwardToGroupChatDisposable?.dispose()
                presenter.forwardToGroupChatDisposable = presenter.getChatApi().chatRoomApi.createGroupChat(buddyList
                        .map { it.buddyKey })
                        .subscribe(Consumer {
                            ensure {
                            when (it) {
                                is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                    with(Bundle()) {
                                        if (tempMessage.isNotBlank()) {
                                            putString("INPUT_TEXT", tempMessage)
                                        }
                                        // The receiver opens the conversation by this room id, the
                                        // same "CHAT_ROOM" key used by `addParticipants` and
                                        // `goToChatRoom`.
                                        putLong("CHAT_ROOM", it.chatRoom.id)

                                        presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, this)
                                    }
                                }
                                is ChatRoomApiImpl.StartNewGroupChatResult.Error ->
                                    presenter.toaster.toastLongWhenInForeground(it.message)
                                is ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> presenter.toaster.toastLongWhenInForeground(presenter.getString(R.string.tOperationHasTimedOut))
                            }
                            }
                        }, Consumer {
                    CrashInDebug.with("ConvPresenter", it)
                })
                // The group path returns here, so the single-buddy bundle below is never fired for
                // it.
                return
            } else {
                // The `Participant` built from the first buddy key supplies the account type. Sip
                // maps to SIP and SmsApi to SMS_API; every other type keeps XMPP.
                val type = Participant(buddyList.first().buddyKey).type
                when (type) {
                    EAccountType.Sip -> {
                        conversationType = ChatType.SIP.typeId
                    }
                    EAccountType.SmsApi -> {
                        conversationType = ChatType.SMS_API.typeId
                    }
                    else -> {}
                }
            }
        }

        // Blank text is left out of the bundle, so the receiver gets no INPUT_TEXT key rather than
        // an empty string.
        if (tempMessage.isNotBlank()) {
            bundle.putString("INPUT_TEXT", tempMessage)
        }
        bundle.putInt("CONVERSATION_TYPE", conversationType)
        presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, bundle)
    }
}

private const val TAG = "ConvPresenter"

/**
 * Presenter for one open conversation. It is open so that subclasses can override presence icon,
 * subtitle, calling and buddy-saving rules. Most members read `chatRoom` and `imConversationData`
 * on every access instead of caching derived values.
 */
open class ConvPresenter : AbstractPresenter() {
    /**
     * Holds the subscriptions bound to the current conversation. `CompositeDisposable.clear`
     * disposes them but keeps the container usable, so `initConversation` can add new ones after
     * `clean()`.
     */
    val disposables = CompositeDisposable()
    val imListAdapterMentionsHelper get() = BriaGraph.imListAdapterMentionsHelper
    /**
     * `chatRoom` and `imConversationData` hold the conversation. Most getters check `chatRoom`
     * first, while `participantsSet`, `id`, `conversationId` and `conversation` check
     * `imConversationData` first.
     */
    var chatRoom: ChatRoom? = null
        private set
    var imConversationData: ImConversationData? = null
        private set
    /**
     * Result of `findContactByNumberAsync`. It is null before a lookup or when no contact matched.
     * `canSaveContact` and `getParticipantBundle` read it.
     */
    private var contact: FindContactResult? = null
    var lastVisibleItemPosition: Int = 0
    private val settings get() = BriaGraph.settings
    /**
     * Single-operation handles: each is disposed before it is replaced, so only the newest request
     * can deliver a result. They are held apart from `disposables`, so `clean()` does not end
     * them.
     */
    private var addParticipantsDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null
    private var mInviteDisposable: Disposable? = null

    var forwardToGroupChatDisposable: Disposable? = null

    /**
     * Only changes to these two settings reach `settingsObserver`.
     */
    private val observedSettings = EnumSet.of(ImPresence, Sms)
    private val accounts get() = BriaGraph.accounts
    /**
     * A BehaviorSubject replays the latest conversation to late subscribers, so the
     * menu-visibility flowables get a value at once. `toSerialized` lets `onNext` be called from
     * the io thread in `initConversation` without overlapping emissions.
     */
    private val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create<Conversation>().toSerialized()
    val networkStateReceiver get() = BriaGraph.networkStateReceiver
    fun getImData() = BriaGraph.imData
    private val imExecutorService get() = BriaGraph.imExecutorService
    private val xmppBuddies get() = BriaGraph.xmppBuddies
    val buddies get() = BriaGraph.buddies
    val ownPresenceManager get() = BriaGraph.ownPresenceManager
    fun getChatApi() = BriaGraph.chatApi
    private val provisioning get() = BriaGraph.provisioning
    private val phoneCtrl get() = BriaGraph.phoneCtrl
    private val isComposingSource get() = BriaGraph.isComposingSource
    /**
     * A function reference, so each call performs a fresh lookup; results are not cached between
     * calls.
     */
    private val findContactByNumber get() = BriaGraph::findContactByNumber
    val toaster get() = BriaGraph.toaster
    private val sipBuddyAccounts get() = BriaGraph.sipBuddyAccounts
    private val drafts get() = BriaGraph.draftInstantMessages
    private val systemServices get() = BriaGraph.systemServices
    private val fileTransfer get() = BriaGraph.fileTransfer
    private val fileUpload get() = BriaGraph.fileUpload
    private val xmppBuddyNameFormatterHolder get() = BriaGraph.xmppBuddyNameFormatterHolder
    val collaborationController get() = BriaGraph.collaborationController

    /**
     * Built once from graph instances. `parseFromBundle` uses it both to validate and to parse
     * bundles.
     */
    private val chatInitializer = ChatInitializer(getImData(), getChatApi(), accounts)
    private var mConversationTitle = ""
    /**
     * Starts with one `GenericSignal`, so the merged participant flowables can emit before any
     * buddy change happens. Buddy observers push a new signal to force a rebuild.
     */
    private val buddiesChangeProcessor =
        BehaviorProcessor.createDefault(GenericSignal)
    /**
     * `onListLoaded` is called back with the loaded message count and decides whether the
     * conversation stays highlighted in the list.
     */
    val dataProvider = InstantMessageDataProvider(context, ::onListLoaded,
            imExecutorService, fileUpload, getImData())
    /**
     * Computed once when the presenter is built, so policy changes made later are not reflected.
     * Copying needs both conditions to hold.
     */
    val mdmAllowsCopying = !Utils.Build.isGoodDynamicsBuild(context) && !MdmUtils.isDataLeakagePolicyEnforced()

    /**
     * The selected count only triggers a recompute; the value itself is ignored. `startWith(0)`
     * gives an initial emission. The text is built on io. `replay(1).autoConnect(0)` connects
     * immediately and hands the latest result to late subscribers without re-running upstream.
     */
    val copySelectedVisibleObservable: Observable<Boolean> =
        dataProvider.selectedMessageCountObservable
                .startWith(0)
                .observeOn(Schedulers.io())
                .map { !dataProvider.selectedMessagesAsString.text.isBlank()
                        && mdmAllowsCopying }
                .replay(1)
                .autoConnect(0)

    // forwarding is possible with selected text, or else with at least one forwardable file
    val forwardSelectedVisibleObservable: Observable<Boolean> =
        dataProvider.selectedMessageCountObservable
                .startWith(0)
                .observeOn(Schedulers.io())
                .map {
                    // Without selected text, the item shows only if a selected file transfer can
                    // be forwarded. Example: two selected files, one invalid and one valid, give
                    // true; no selection gives false.
                    if (dataProvider.selectedMessagesAsString.text.isBlank()) {
                        val selectedFileTransferMessages = dataProvider.selectedFileTransferMessages
                        selectedFileTransferMessages.any { it.isTransferValidForForwarding() }
                    } else {
                        true
                    }
                }
                .replay(1)
                .autoConnect(0)

    /**
     * Any settings-owner change closes the conversation and fires GO_UP.
     */
    private val settingsOwnerObserver = ISettingsOwnerObserver { cleanAndGoUp() }

    private val settingsObserver =
            ISettingsObserver { changedSettings ->
                if (changedSettings.contains(ImPresence)) {
                    val isImAndForbidden = !settings.getBool(ImPresence)
                    if (isImAndForbidden) {
                        if (chatRoom == null && imConversationData != null && EnumSet.of(ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip).contains(imConversationData!!.kind)) {
                            firePresenterEvent(Events.GO_UP)
                        } else if (chatRoom != null) { //is a chat!
                            firePresenterEvent(Events.GO_UP)
                        }
                    }
                }
                // When SMS is turned off, only Sms and SmsApi one-on-ones are closed.
                if (changedSettings.contains(Sms) && !settings.getBool(Sms) && imConversationData != null
                        && EnumSet.of(ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi).contains(imConversationData!!.kind)) {
                    firePresenterEvent(Events.GO_UP)
                }
            }

    private val mChatApiObserver = object : IChatApiObserver {
        override fun onMessageDeliveryFailed(status: EStandardSipStatus, reasonString: String, messageId: ConversationId.OneOnOneId) {
            // Only failures for this conversation's id raise a toast, formatted as "<delivery
            // failed text>: <status> - <reason>".
            if (conversationId == messageId) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeliveryFailed) + ": " + status + " - " + reasonString)
            }
        }
    }

    private val accountsStateObserver = object: IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // `account` is recomputed from the current conversation on each callback, so events
            // for other accounts are ignored.
            if (this@ConvPresenter.account == account) {
                firePresenterEvent(Events.CHAT_STATE_CHANGED)
            }
        }

        // Per-channel registration changes are ignored; only whole-account state changes matter
        // here.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    private val mBuddyCtrlObserver = object : Buddies.IObserver {
        // Removal refreshes the action bar and the participant streams even when the removed buddy
        // is not a participant, unlike presence changes.
        override fun onBuddyRemoved(buddyId: Buddy) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
            handleBuddyPresenceChanged(buddy)
        }

        override fun onBuddyListUpdated() {
            buddiesChangeProcessor.onNext(GenericSignal)
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

    private fun handleBuddyPresenceChanged(buddy: Buddy) {
        // `participantsSet` is rebuilt on each access, so membership is checked against the
        // current conversation. Presence changes of other buddies are ignored.
        if (participantsSet.containtsBuddyKey(buddy.buddyKey)) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)
        }
    }

    private val accountsChangeObserver = IAccountsChangeObserver { accountsChangeInfo ->
        val hasRegChanged = accountsChangeInfo.addedAccounts + accountsChangeInfo.removedAccounts + accountsChangeInfo.updatedAccounts
        if (account != null && hasRegChanged.contains(account)) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    /**
     * Composing events are filtered against the current `conversationId`, de-duplicated, then
     * debounced by 100 ms. Example: true then false within 50 ms emits only false, 100 ms after
     * the last change.
     */
    val isTypingVisible: Observable<Boolean> = isComposingSource
            .observable
            .filter { conversationId == it.conversationId }
            .map { it.isComposing }
            .distinctUntilChanged()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

    /**
     * `chatRoom` takes precedence. The stored int is mapped through `ChatType.typeFromInt`, and
     * INVALID is returned when neither is set.
     */
    val type: ChatType
        get() {
            return if (chatRoom != null) {
                ChatType.typeFromInt(chatRoom!!.type)
            } else if (imConversationData != null) {
                ChatType.typeFromInt(imConversationData!!.type.toInt())
            } else {
                ChatType.INVALID
            }
        }

    val isSmsType  get() = type.isSMS

    val isImType  get() = type.isIm

    val isChatRoom: Boolean
        get() = chatRoom?.kind == CHAT_ROOM

    val isGroupChat: Boolean
        get() = chatRoom?.kind == GROUP_CHAT

    val isCollabChat: Boolean
        get() = chatRoom?.kind == COLLAB

    /**
     * The stored title is reset first so a stale contact name is not reused. A valid bundle makes
     * `parseFromBundle` call `clean()` synchronously before this subscription is added, so the old
     * conversation's subscriptions end and this one survives. Work and events then run on an io
     * thread.
     */
    fun initConversation(bundle: Bundle) {
        mConversationTitle = ""
        parseFromBundle(bundle)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({
                    conversation?.let { conversationUpdatedSubject.onNext(it) }
                    // `validateConversation` may clear the conversation and fire GO_UP when IM or
                    // SMS is disabled. The consumer is called afterwards either way.
                    validateConversation()
                    // The message list, the incoming text and the bundle's actions follow the
                    // parsed conversation; the draft is looked up by conversationId, which is null
                    // until imConversationData or chatRoom is set.
                    InitConversationConsumer(this, bundle).accept(it)
                    if (imConversationData != null) {
                        // For one-on-ones, the first participant's address is looked up so the
                        // title can switch to a contact's display name.
                        participantsSet.list.firstOrNull()?.let { findContactByNumberAsync(it.remoteAddress) }
                    }
                }, {
                    CrashInDebug.with(TAG, it)
                })
                .addTo(disposables)
    }

    /**
     * Merges text handed in from outside with the stored draft, then fires SET_INPUT_TEXT.
     * Example: draft "hello" plus incoming "world" gives "hello world"; no draft plus "x" gives
     * "x". Blank incoming text leaves the draft unchanged, and that may be null.
     */
    fun prepareInputText(incomingTextForTextEdit: String?) {
        val conversationId = conversationId
        var previousDraft = conversationId?.let { drafts.retrieve(it) }

        if (incomingTextForTextEdit != null && incomingTextForTextEdit.isNotBlank()) {
            if (previousDraft == null) {
                previousDraft = SpannableStringBuilder()
            }
            if (!previousDraft.isBlank()) {
                previousDraft.append(" ")
            }
            previousDraft.append(incomingTextForTextEdit)
        }
        firePresenterEvent(Events.SET_INPUT_TEXT, previousDraft)
    }

    /**
     * Network events invalidate the options menu on the main thread; `networkDisposable` is
     * disposed in `onDestroy`. Each conversation pushed to `conversationUpdatedSubject`, including
     * the replayed one, fires CONVERSATION_UPDATED.
     */
    public override fun onCreate() {
        super.onCreate()
        networkDisposable = networkStateReceiver.networkEventFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { Log.e(TAG, "onCreate: Error", it) },
                        onComplete = { Log.d(TAG, "onCreate: OnComplete") },
                        onNext = { firePresenterEvent(Events.INVALIDATE_MENU) })

        conversationUpdatedSubject.subscribe(
                { firePresenterEvent(Events.CONVERSATION_UPDATED) },
                { Log.v(TAG, "onCreate: Failed to connect to subject.", it) }
        ).addTo(disposables)

        // Buddy and settings observers are attached weakly and the account observers normally.
        // `onDestroy` detaches the buddy, account and settings observers.
        buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountsStateObserver)
        settings.attachWeakObserver(settingsObserver, observedSettings)
        settings.attachWeakOwnerObserver(settingsOwnerObserver)
    }

    /**
     * The chat API observer is attached only while the view is subscribed, so delivery-failure
     * toasts appear only between `onSubscribe` and `onUnsubscribe`.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        getChatApi().attachObserver(mChatApiObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        getChatApi().detachObserver(mChatApiObserver)
    }

    /**
     * Observers are detached and subscriptions cleared before `super.onDestroy`, so no callback
     * fires events on a destroyed presenter.
     */
    public override fun onDestroy() {
        buddies.observable.detachObserver(mBuddyCtrlObserver)
        accounts.detachChangeObserver(accountsChangeObserver)
        accounts.detachStateObserver(accountsStateObserver)
        settings.detachObserver(settingsObserver)
        networkDisposable?.dispose()
        dataProvider.clean()
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Example: an SMS conversation with three participant keys shows the group SMS title. Group
     * chats and collab rooms share one title, and anything else falls back to `conversationTitle`.
     */
    val title: String
        get() = when {
            type == ChatType.SMS && participantList.size > 1 -> {
                getString(R.string.tGroupSms)
            }
            chatRoom?.kind == GROUP_CHAT -> {
                getString(R.string.tGroupChat)
            }
            chatRoom?.kind == COLLAB -> {
                getString(R.string.tGroupChat)
            }
            else -> {
                conversationTitle
            }
        }

    /**
     * Chat rooms and collab rooms have no icon. A group chat is available only while ACTIVE. XMPP
     * and SIP use the buddy's presence icon, or the unknown icon when the participant is not a
     * buddy. SMS kinds use a fixed icon.
     */
    open val presenceIcon: Int?
        get() = when {
            chatRoom != null -> when (chatRoom!!.kind) {
                CHAT_ROOM -> null
                GROUP_CHAT -> {
                    if (chatRoom!!.state == ACTIVE)
                        R.drawable.icon_group_available
                    else
                        R.drawable.icon_group_disabled
                }
                COLLAB -> null
            }
            imConversationData != null -> when (imConversationData!!.kind) {
                ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip -> buddyIfAvailable
                        ?.let { it.presence.status.iconResourceId } ?: R.drawable.ic_presence_unknown
                ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> R.drawable.im_sms_icon
            }
            else -> null
        }

    /**
     * Plain chat rooms show their topic, and XMPP/SIP one-on-ones show the buddy's presence note.
     * Every other case, including a missing buddy or topic, returns "".
     */
    open val subtitleText: String
        get() {
            val subtitleText: String? = when {
                chatRoom != null -> when (chatRoom!!.kind) {
                    CHAT_ROOM -> chatRoom!!.topic
                    GROUP_CHAT, COLLAB -> null
                }
                imConversationData != null -> when (imConversationData!!.kind) {
                    ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip -> {
                        val participants = imConversationData!!.participants
                        val buddy: Buddy? = participants?.let { buddies.getBuddyByNewKey(it) }
                        buddy?.presence?.getPresenceNote(context)
                    }
                    ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> null
                }
                else -> null
            }

            return subtitleText ?: ""
        }

    /**
     * Example: "  hi  " is trimmed to "hi", emoticons are injected, and the text goes to the room
     * or the one-on-one, with the room taking precedence. After sending, the conversation is
     * highlighted in the list. Blank input, or no open conversation, returns false.
     */
    fun sendMessage(message: String): Boolean {
        Log.d(TAG, "Sending message...")
        val trimmedMessage = message.trim()
        if (trimmedMessage.isEmpty()) {
            Log.w(TAG, "Blank message.")
            return false
        }
        val messageToSend = EmoticonUtils.injectEmoticons(trimmedMessage)
        if (chatRoom != null) {
            getChatApi().sendMessage(chatRoom!!, messageToSend)
            highlightConversation()
            return true
        } else if (imConversationData != null) {
            getChatApi().sendMessage(imConversationData!!, messageToSend)
            highlightConversation()
            return true
        }
        return false
    }

    /**
     * Resends the item's raw text, not the displayed text, together with its external id. The
     * "sending" toast is fired before the send is attempted.
     */
    fun resendMessage(messageItem: MessageListItemData?) {
        if (null == messageItem) {
            Log.e(TAG, "resendMessage: item is NULL!")
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageNotFound))
            return
        }

        Log.d(TAG, "resendMessage: " + ImpsUtils.privateStringToLogFormat(messageItem.rawText)
                + " with status: " + messageItem.status)

        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))
        if (chatRoom != null) {
            getChatApi().sendMessage(chatRoom!!, messageItem.rawText, messageItem.externalId)
        } else if (imConversationData != null) {
            getChatApi().sendMessage(imConversationData!!, messageItem.rawText, messageItem.externalId)
        }
    }

    /**
     * Runs on the IM executor and reads `chatRoom` or `imConversationData` when the task runs, not
     * when it was queued. Each stored text message with an error status is resent with its own
     * external id.
     */
    fun resendAllMessages() {
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))
        imExecutorService.execute {
            if (null != chatRoom) {
                val chatRepo = getImData().chatRepo
                val dbMessages = chatRepo.getTextMessagesForChatRoomWithErrorStatus(chatRoom!!.id)
                for (m in dbMessages) {
                    Log.d(TAG, "resendAllMessages: externalId: [" + m.externalId + "] status: [" + m.status + "]")
                    getChatApi().sendMessage(chatRoom!!, m.text, m.externalId)
                }
            } else if (null != imConversationData) {
                val dbMessages = getImData().getAllTextMessagesForConversationWithErrorStatus(imConversationData!!.id)
                for (m in dbMessages) {
                    Log.d(TAG, "resendAllMessages: externalId: [" + m.externalId + "] status: [" + m.status + "]")
                    getChatApi().sendMessage(imConversationData!!, m.message, m.externalId)
                }
            }
        }
    }

    /**
     * Wraps the current conversation (null if none) so the list view can select it.
     */
    private fun highlightConversation() {
        Log.d(TAG, "highlightConversation")
        val conversationData = conversation
        val conversation = ConvScreen.SelectConversation(conversationData)
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, conversation)
    }

    /**
     * A null conversation tells the list to drop its selection.
     */
    private fun deselectConversation() {
        Log.d(TAG, "deselectConversation")
        val conversation = ConvScreen.SelectConversation(null)
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, conversation)
    }

    /**
     * The lookup runs on io and the result arrives on the main thread. `contact` is overwritten
     * even with null. A display name becomes the stored title and is sent with TITLE_UPDATED, with
     * 100 as an extra argument. INVALIDATE_MENU follows each successful lookup.
     */
    fun findContactByNumberAsync(number: String) {
        Single.fromCallable { Optional.fromNullable(findContactByNumber(number)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { contactOpt ->
                            contact = if (contactOpt.hasValue) contactOpt.value else null
                            contact?.legacyContactResult?.displayName?.also { newDisplayName ->
                                mConversationTitle = newDisplayName
                                firePresenterEvent(Events.TITLE_UPDATED, newDisplayName, 100)
                            }
                            firePresenterEvent(Events.INVALIDATE_MENU)
                        }
                        ,
                        {
                            Log.e(TAG, "findContactByNumberAsync: Error", it)
                        }
                ).addTo(disposables)
    }

    /**
     * The Wi-Fi message is chosen only when registration is Wi-Fi-only and there is no Wi-Fi;
     * otherwise the generic SMS/IM-disabled text is used.
     */
    private val smsimPresenceErrorMsg: Int
        get() = when {
            isWifiOnlyRegistration() && noWiFiConnectivity() -> R.string.tNotConnectedToWiFi
            else -> R.string.tSMSandIMDisabled
        }

    /**
     * Returns 0 when sending is allowed; otherwise it returns the string resource explaining why
     * not. Checks run in order: a locked keyguard wins over everything. Example: an SMS
     * conversation on an unregistered account returns `smsimPresenceErrorMsg`, while an
     * unregistered XMPP account passes the registration checks.
     */
    fun canSendMessages(): Int {

        if (systemServices.keyguardManager.isKeyguardLocked) {
            return R.string.tCallQuickResponsesErrorHint
        }

        val account = account
        if (account != null) {
            if (account.state != ERegistrationState.Registered && isSmsType) {
                return smsimPresenceErrorMsg
            }
            if (account.state != ERegistrationState.Registered && isImType && account.type != EAccountType.Xmpp) {
                return R.string.tIMAccountIsDisabled
            }
            if (isImType && account.type != EAccountType.Xmpp && !account.getBool(IsIMPresence)) {
                return R.string.tIMAndPresenceDisabledForThisAccount
            }
            if (isSmsType && !account.getBool(IsSMS)) {
                return R.string.tSmsDisabledForThisAccount
            }

            when {
                // A plain chat room that was left or is offline reports "user left". An offline
                // group chat reports that the buddies are not group-chat capable.
                chatRoom?.kind == CHAT_ROOM && chatRoom?.state == ChatRoomState.LEFT -> return R.string.tUserLeftChatRoom
                chatRoom?.kind == CHAT_ROOM -> {
                    if (null != chatRoom && chatRoom!!.isOffline()) {
                        return R.string.tUserLeftChatRoom
                    }
                }
                chatRoom?.kind == GROUP_CHAT -> {
                    if (null != chatRoom && chatRoom!!.isOffline()) {
                        return R.string.tBuddiesGroupChatNotCapable
                    }
                }
            }

            // The room's active state is checked only when the chat service is available for the
            // account. An inactive room then reports the waiting status. A null chat key yields an
            // empty Jid string.
            if (chatRoom?.kind == CHAT_ROOM) {
                if (getChatApi().isServiceAvailable(account.userAtDomain)) {
                    val chatRoomApi = getChatApi().chatRoomApi
                    if (!chatRoomApi.isChatRoomActive(Jid.fromString(chatRoom?.chatKey?.userAtDomain ?: ""))) {
                        return R.string.tWaitingStatus
                    }
                }
            }
        } else if (conversation != null) {
            Log.w(TAG, "Account is NULL")
            return R.string.tNoAccountActive
        }

        return 0
    }

    /**
     * Returns the raw account id of whichever conversation is set, chat room first, or "" when
     * none is.
     */
    fun getAccountUserAtDomain(): String {
        return when {
            chatRoom != null -> chatRoom!!.accountId
            imConversationData != null -> imConversationData!!.accountId
            else -> ""
        }
    }

    /**
     * Rooms are always matched as XMPP accounts through ALL_USER_AT_DOMAIN. One-on-ones use the
     * conversation's own account type through USER_AT_DOMAIN. The value is recomputed on every
     * read.
     */
    val account: Account?
        get() = when {
            chatRoom != null -> accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(chatRoom!!.accountId, EAccountType.Xmpp))
            imConversationData != null -> accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, imConversationData!!.accountType))
            else -> null
        }

    /**
     * Drafts are keyed by `conversationId`. With no conversation, nothing is read and null is
     * returned.
     */
    fun getLastUnsentMessage(): Editable? {
        val id = conversationId
        return if (id != null) {
            drafts.retrieve(id)
        } else {
            null
        }
    }

    /**
     * Storing null is how `handleDeleteConversation` drops the draft. Nothing happens when no
     * conversation is open.
     */
    fun setLastUnsentMessage(lastUnsentMessage: Editable?) {
        val id = conversationId
        if (id != null) {
            drafts.store(id, lastUnsentMessage)
        }
    }

    /**
     * Sends nothing unless both a conversation and its account exist.
     */
    fun sendTypingNotification(isTyping: Boolean) {
        if (conversation != null) {
            val account = account
            if (account != null) {
                getChatApi().setComposingMessage(conversation!!, account, isTyping)
            }
        }
    }

    /**
     * Returns false when the key is absent. `id` falls back to -1 when no conversation is set.
     */
    fun isSameId(bundle: Bundle): Boolean {
        return bundle.containsKey("CONVERSATION_ID") && bundle.getLong("CONVERSATION_ID") == id
    }

    /**
     * Requires a registered account. Group chats allow more participants while members + owners +
     * invited are fewer than 10 and the room is ACTIVE; for example, 4 + 1 + 5 = 10 blocks adding.
     * XMPP one-on-ones defer to `isGroupChatCapable`, and every other kind returns false.
     */
    fun canAddMoreParticipants(): Boolean {
        return account?.state == ERegistrationState.Registered && when {
            chatRoom != null -> when (chatRoom!!.kind) {
                CHAT_ROOM -> false
                GROUP_CHAT -> {
                    val participantsCount = (chatRoom!!.members + chatRoom!!.owners + chatRoom!!.invited).size
                    val isParticipantCountTooLarge = participantsCount >= 10
                    !isParticipantCountTooLarge && chatRoom?.state == ACTIVE
                }
                COLLAB -> false
            }
            imConversationData != null -> when (imConversationData!!.kind) {
                ImConversationData.Kind.Xmpp -> {
                    val participants = imConversationData?.participants ?: ""
                    getChatApi().isGroupChatCapable(participants)
                }
                ImConversationData.Kind.Sip, ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> false
            }
            else -> false
        }
    }

    /**
     * Needs at least one active SIP account. An XMPP buddy is callable if its vCard has a
     * softphone or any phone number. SIP and SMS API are always callable, SMS only with a single
     * participant, and chat rooms never.
     */
    open fun canCall(): Boolean {
        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isNotEmpty() && when {
            chatRoom != null -> false
            imConversationData != null -> when (imConversationData!!.kind) {
                ImConversationData.Kind.Xmpp -> {
                    val participants = imConversationData?.participants
                    val xmppBuddy = participants?.let { buddies.getBuddyByNewKey(it) } as XmppBuddy?
                    xmppBuddy?.let { !it.vCard.softphone.isNullOrEmpty() || it.vCard.phoneList.isNotEmpty() } == true
                }
                ImConversationData.Kind.Sip, ImConversationData.Kind.SmsApi -> true
                ImConversationData.Kind.Sms -> ParticipantsSet(
                        imConversationData!!.participants).size == 1
            }
            else -> false
        }
    }

    /**
     * `&&` binds tighter than `||`, so any one-on-one qualifies, while a room qualifies only when
     * it has the PCR group-chat type.
     */
    val isDeleteConversationMenuItemVisible: Boolean
        get() = imConversationData != null || chatRoom != null && chatRoom!!.type == ChatType.PCR_GROUPCHAT.typeId

    val isDeleteSelectedMessagesVisible: Boolean
        get() = imConversationData != null

    /**
     * Shown only to the owner of an active plain chat room.
     */
    val isDeleteChatRoomMenuItemVisible: Boolean
        get() = chatRoom?.kind == CHAT_ROOM
                && getChatApi().chatRoomApi.isChatRoomActive(chatRoom!!.chatKey)
                && null != chatRoom && chatRoom!!.isUserOwner

    /**
     * Shown to non-owners of an active plain chat room, or to anyone in an offline plain chat room
     * regardless of ownership.
     */
    val isLeaveRoomMenuItemVisible: Boolean
        get() = (chatRoom?.kind == CHAT_ROOM
                && getChatApi().chatRoomApi.isChatRoomActive(chatRoom!!.chatKey)
                && null != chatRoom && !chatRoom!!.isUserOwner)
                || chatRoom?.kind == CHAT_ROOM
                && null != chatRoom && chatRoom!!.isOffline()

    /**
     * Only XMPP or SIP one-on-ones whose participant is not already a buddy qualify. They also
     * need a registered account of that type, and SIP additionally needs IM presence enabled on
     * the account.
     */
    open fun canSaveBuddy(): Boolean {
        when {
            chatRoom != null -> {
                // no buddies for groupchats
                return false
            }
            imConversationData != null -> {
                val purposes = when (imConversationData!!.kind) {
                    ImConversationData.Kind.Xmpp -> {
                        val buddy = imConversationData!!.participants?.let { buddies.getBuddyByNewKey(it) }
                        val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Xmpp))
                        buddy == null && account?.state == Registered
                    }
                    ImConversationData.Kind.Sip -> {
                        val buddy = imConversationData!!.participants?.let { buddies.getBuddyByNewKey(it) }
                        val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Sip))
                        buddy == null && account?.state == Registered && account.getBool(IsIMPresence)
                    }
                    ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> {
                        false
                    }
                }
                return purposes
            }
            else -> return false
        }
    }

    /**
     * Offline own presence blocks adding XMPP buddies. SIP participants open the contact editor
     * with the address stored as a softphone number. XMPP participants open the add-buddy screen
     * with the remote address and account identifier. Other participant types do nothing.
     */
    open fun handleSaveBuddy() {
        val isOffline = ownPresenceManager.getPresence().isStatusOffline
        if (isOffline && this.account?.type == EAccountType.Xmpp) {
            // can't add xmpp buddy if offline
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
            return
        }
        if (participantsSet.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
            return
        }
        val value = Bundle()
        val first = participantsSet.first()

        val account = account
        account?.let { value.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, it.nickname) }
        when (first.type) {
            EAccountType.Sip -> {
                value.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                value.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, first.remoteAddress)
                value.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
                value.putString(ContactEditPresenter.KEY_DISPLAY_NAME, imConversationData?.displayName)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, value)
            }
            EAccountType.Xmpp -> {
                value.putString("KEY_REMOTE_ADDRESS", first.remoteAddress)
                account?.let { value.putString("KEY_ACCOUNT_IDENTIFIER", it.identifier) }
                firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, value)
            }
            else ->
                Unit
        }
    }

    /**
     * Offered only for SMS conversations with exactly one participant that matched no contact.
     */
    fun canSaveContact(): Boolean {
        return isSmsType && contact == null && participantsSet.size == 1
    }

    fun canAddToExisting(): Boolean {
        // Offered only for SIP-type conversations where saving a buddy or a contact is possible.
        return type == ChatType.SIP && (canSaveBuddy() || canSaveContact())
    }

    fun handleSaveContact() {
        // Returns early without participants. Only SMS conversations open the editor, using the
        // participant's contact number and phone type 2 passed through as-is.
        val participant = imConversationData?.participants?.let { Participant(it) } ?: return

        if (isSmsType) {
            val value = Bundle(4)
            value.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            value.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.numberForContact)
            value.putInt(ContactEditPresenter.KEY_PHONE_TYPE, 2)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, value)
        }
    }

    /**
     * Only SIP participants are handled. The editor opens in edit mode for `contactId`, with the
     * address as a softphone number and the account nickname when the account is found.
     */
    fun handleAddToExisting(contactId: String) {
        val participant = imConversationData?.participants?.let { Participant(it) } ?: return

        if (participant.type == EAccountType.Sip) {
            val value = Bundle(7)
            accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))?.also { value.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, it.nickname) }
            value.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            value.putString("CONTACT_ID", contactId)
            value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            value.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
            value.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, value)
        }
    }

    /**
     * Group chats and plain chat rooms have no single participant, so they return null. IM
     * conversations use the buddy. Other conversations use a matched contact, or null when none
     * matched.
     */
    open fun getParticipantBundle(): Bundle? {
        val value: Bundle? = when {
            chatRoom?.kind == GROUP_CHAT || isChatRoom -> null
            isImType -> buddyIfAvailable?.let { buddyToBundle(it) }
            contact != null -> contact?.let { getContactBundle(it) }
            else -> null
        }
        return value
    }

    /**
     * SIP buddies are identified by contact id and XMPP buddies by buddy key. Any other buddy type
     * reports through CrashInDebug and returns an empty Bundle.
     */
    private fun buddyToBundle(buddy: Buddy): Bundle {
        when (buddy) {
            is SipBuddy -> {
                val value = Bundle()
                value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                value.putString("CONTACT_SUB_TYPE", "SIP")
                value.putString("CONTACT_ID", buddy.contactId)
                return value
            }
            is XmppBuddy -> {
                val value = Bundle()
                value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                value.putString("CONTACT_SUB_TYPE", "XMPP")
                value.putString("KEY_BUDDY_ID", buddy.buddyKey)
                return value
            }
            else -> {
                CrashInDebug.with(TAG, "Buddy..? $buddy")
                return Bundle()
            }
        }
    }

    /**
     * Friends are identified by their unique identifier under the FRIENDS contact type.
     */
    open fun friendToBundle(friendDataObject: FriendDataObject): Bundle {
        val value = Bundle()
        value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
        value.putString("FRIEND_KEY", friendDataObject.uniqueIdentifier)
        return value
    }

    /**
     * XMPP results reuse `buddyToBundle`. Voicemail, local and LDAP results all map to a SIP buddy
     * bundle keyed by the legacy contact id.
     */
    private fun getContactBundle(contact: FindContactResult): Bundle {
        val value = when (contact) {
            is FindContactResult.Xmpp -> buddyToBundle(contact.buddy)
            is FindContactResult.Genband -> friendToBundle(contact.friendDataObject)
            is FindContactResult.VoiceMail -> {
                val value = Bundle()
                value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                value.putString("CONTACT_SUB_TYPE", "SIP")
                value.putString("CONTACT_ID", contact.legacyContactResult.id)
                value
            }
            is FindContactResult.LocalContact -> {
                val value = Bundle()
                value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                value.putString("CONTACT_SUB_TYPE", "SIP")
                value.putString("CONTACT_ID", contact.legacyContactResult.id)
                value
            }
            is FindContactResult.Ldap -> {
                val value = Bundle()
                value.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                value.putString("CONTACT_SUB_TYPE", "SIP")
                value.putString("CONTACT_ID", contact.legacyContactResult.id)
                value
            }
        }
        return value
    }

    /**
     * A fresh copy of the buddy keys on each access, so callers can modify it freely.
     */
    val participantList: ArrayList<String>
        get() = ArrayList(participantsSet.setOfBuddyKeys)

    /**
     * Stops when provisioning is enabled but not logged in, or when `canCall` fails. SIP, SMS and
     * SMS API dial the first participant, XMPP resolves the buddy's numbers, and chat rooms (null
     * kind) do nothing.
     */
    fun call() {
        if (settings.getBool(ESetting.FeatureProvisioning) && provisioning.getLoginState() !== EProvisioningState.LoggedIn) {
            Log.w(TAG, "call - Trying to call when logged out")
            return
        } else if (!canCall()) {
            Log.w(TAG, "call - Trying to call with no registered accounts")
            return
        }

        when (imConversationData?.kind) {
            ImConversationData.Kind.Sip, ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> callInSipOrSmsConversation()
            ImConversationData.Kind.Xmpp -> callXmppBuddy()
            null -> {}
        }
    }

    /**
     * For SMS API the primary account is always used. Otherwise the conversation's account is
     * used, falling back to the primary account. A missing key or an empty nickname stops
     * silently. A failed call fires ON_IM_ERROR with `phoneCtrl.lastError`, when present.
     */
    open fun callInSipOrSmsConversation() {
        val firstBuddyKey = participantsSet.firstParticipantKey
        if (TextUtils.isEmpty(firstBuddyKey)) {
            return
        }

        val address = BuddyKeyUtils.getImAdressFromNewBuddyKey(firstBuddyKey!!)
        val displayName = conversationTitle
        var account = account
        if (type == ChatType.SMS_API) {
            account = accounts.primaryAccount
        }

        if (account == null) {
            account = accounts.primaryAccount
        }

        val accountNickname = account?.nickname
        if (TextUtils.isEmpty(accountNickname)) {
            return
        }

        BIAnalytics.get().reportUIClick("dial-from-IM")

        if (!phoneCtrl.call(address, accountNickname, displayName, CallData.ECallType.Generic)) {
            phoneCtrl.lastError?.let { firePresenterEvent(Events.ON_IM_ERROR, it) }
        }
    }

    /**
     * Zero numbers are only logged and one number is dialled directly. Several numbers open a
     * chooser, whose pick comes back through `callXmppNumber`.
     */
    private fun callXmppBuddy() {
        val buddy = buddyIfAvailable
        if (buddy == null) {
            CrashInDebug.with(TAG, "Buddy not found.")
            return
        }
        val xmppBuddy = buddy as? XmppBuddy
        if (xmppBuddy == null) {
            CrashInDebug.with(TAG, "Not an XMPP buddy.")
            return
        }
        val numbers = ChooseNumberOfBuddyPresenter.getNumbers(xmppBuddy)
        when {
            numbers.isEmpty() -> Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
            numbers.size == 1 -> callXmppNumber(numbers[0])
            numbers.size > 1 -> firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, xmppBuddy)
        }
    }

    /**
     * Always dials through the primary account. The display name is formatted by the current XMPP
     * name formatter, or "" when the participant is not an XMPP buddy.
     */
    fun callXmppNumber(number: String?) {
        val buddy = buddyIfAvailable
        val displayName = (buddy as? XmppBuddy)?.let { xmppBuddyNameFormatterHolder.current.formatNameForDisplay(it) } ?: ""
        phoneCtrl.call(number, accounts.primaryAccount, displayName.toString())
    }

    /**
     * Only the first matching rule applies. IM conversations and any chat room need the IM
     * presence setting, and SMS needs the SMS setting.
     */
    fun validateConversation() {
        when {
            (isImType || chatRoom != null) && !settings.getBool(ImPresence) -> cleanAndGoUp()
            isSmsType && !settings.getBool(Sms) -> cleanAndGoUp()
        }
    }

    /**
     * Deletes the selected messages through the data provider, and rejects any selected
     * file-transfer messages through `fileTransfer`.
     */
    fun deleteSelectedMessages() {
        dataProvider.deleteSelectedMessages()
        dataProvider.selectedFileTransferMessages.forEach {
            fileTransfer.rejectMessage(it.instantMessageData!!)
        }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    /**
     * A null id only reports through CrashInDebug. Otherwise the message is deleted, and if the
     * stored message is a transfer it is also rejected.
     */
    fun deleteSelectedMessage(id: Long?) {
        if (id != null) {
            dataProvider.deleteMessageWithDbId(id)
            val filetransfer = getImData().getMessageById(id)?.takeIf { it.isTransfer }
            if (filetransfer != null) {
                fileTransfer.rejectMessage(filetransfer)
            }
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeleteSuccess))
        } else {
            CrashInDebug.with(TAG, "Id us null")
        }
    }

    /**
     * A null result, meaning no text for that id, shows a copy-failure toast instead.
     */
    fun copySelectedMessages(id: Long) {
        offloadLightWork {
            val message = dataProvider.getSelectedMessageAsString(id)
            if (message != null) {
                firePresenterEvent(Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD, message)
            } else {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFailedToCopyMessageClipboard))
            }
        }
    }

    /**
     * Typing is stopped and the draft cleared first, because both need the current
     * `conversationId`. `cleanAndGoUp` at the end nulls the conversation. Rooms are deleted
     * asynchronously.
     */
    fun handleDeleteConversation() {
        offloadLightWork {
            sendTypingNotification(false)
            setLastUnsentMessage(null)
            imConversationData?.let {
                getImData().removeConversation(it)
            }
            chatRoom?.let {
                getChatApi().chatRoomApi.deleteRoomAsync(it)
            }
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
            cleanAndGoUp()
        }
    }

    /**
     * A forwardable transfer is sent as its file path (null becomes "") with empty text. Any other
     * item forwards its raw text. An unknown id does nothing.
     */
    fun forwardMessageAtPosition(buddyList: Collection<Buddy>, id: Long) {
        val item = dataProvider.getMessageWithId(id)
        if (item != null) {
            val emails = ArrayList<String>() // files
            val rawText: String?
            if (item.isTransferValidForForwarding()) {
                emails.add(item.filePath ?: "")
                rawText = ""
            } else {
                rawText = item.rawText // message text
            }
            forwardSelectedMessagesTo(buddyList, rawText, emails)
        }
    }

    /**
     * Non-forwardable transfers produce a toast but do not stop the rest. Valid file paths are
     * collected here, and the selected text is built on the IM executor before forwarding.
     */
    fun forwardSelectedMessages(buddyList: Collection<Buddy>) {
        val selectedTransfers = dataProvider.selectedFileTransferMessages

        if (selectedTransfers.any { !it.isTransferValidForForwarding() }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }

        val files = dataProvider.selectedFileTransferMessages
                .filter { it.isTransferValidForForwarding() }
                .map { it.filePath ?: "" }
        imExecutorService.execute {
            val messageText = dataProvider.selectedMessagesAsString.text
            forwardSelectedMessagesTo(buddyList, messageText, files)
        }
    }

    /**
     * Invalid buddies abort with a toast. The bundle carries the text, the file paths, new-format
     * buddy keys and this conversation's own type.
     */
    private fun forwardSelectedMessagesTo(buddyList: Collection<Buddy>, message: String?, files: List<String>) {
        offloadLightWork {
            if (!isBuddyListValid(buddyList)) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
                return@offloadLightWork
            }
            val bundle = Bundle()
            bundle.putString("INPUT_TEXT", message)
            bundle.putStringArray("FILES_TO_SEND", files.toTypedArray())
            bundle.putStringArrayList("BUDDY_IDS", buddyList.mapTo(ArrayList<String>()) { BuddyKeyUtils.getNewBuddyKey(it) })
            bundle.putInt("CONVERSATION_TYPE", type.typeId)
            firePresenterEvent(Events.FORWARD_MESSAGES, bundle)
        }
    }

    /**
     * `all` returns true for an empty list. Buddies of other types always pass.
     */
    fun isBuddyListValid(buddyList: Collection<Buddy>): Boolean {
        return buddyList.all {
            when (it) {
                is SipBuddy -> {
                    sipBuddyAccounts.findRegisteredAccountForServer(it.key.server).hasValue
                }
                is XmppBuddy -> {
                    accounts.getAccount(it.key.accountIdentifier)?.state == Registered
                }
                else -> true
            }
        }
    }

    /**
     * Does nothing when no text exists for that id.
     */
    fun forwardSMSMessageTo(numbers: ArrayList<PhoneNumber>, id: Long) {
        val text = dataProvider.getSelectedMessageAsString(id)
        if (text != null) {
            forwardSMSTo(numbers, text)
        }
    }

    fun forwardSelectedSMSMessagesTo(numbers: ArrayList<PhoneNumber>) {
        forwardSMSTo(numbers, dataProvider.selectedMessagesAsString.text)
    }

    /**
     * Exactly one account must match the SMSAPI filter; zero or several clear the selection and
     * show a toast. An SmsApi account forwards as SMS_API and any other as SMS, carrying the raw
     * numbers and the text.
     */
    private fun forwardSMSTo(numbers: ArrayList<PhoneNumber>, message: String) {
        offloadLightWork {
            val account = accounts.getAccounts(AccountsFilter.SMSAPI).let {
                if (it.size == 1) {
                    it[0]
                } else {
                    null
                }
            }
            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                return@offloadLightWork
            }

            val bundle = Bundle()

            if (account.type == EAccountType.SmsApi) {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
            } else {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
            }
            bundle.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account.identifier)
            bundle.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
            bundle.putString("INPUT_TEXT", message)

            firePresenterEvent(Events.FORWARD_MESSAGES, bundle)
        }
    }

    /**
     * For anything other than a group chat, creates a new group chat from the added buddies plus
     * the current participants and opens it on success. A PCR group chat instead adds JIDs to the
     * room, and a false result shows a toast. Other group chats are not changed.
     */
    fun addParticipants(buddyList: Collection<XmppBuddy>) {
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }

        if (chatRoom?.kind != GROUP_CHAT) {
            val participants = ArrayList<String>()
            buddyList.forEach {
                participants.add(it.buddyKey)
            }

            addParticipantsDisposable?.dispose()

            addParticipantsDisposable = getChatApi().chatRoomApi.createGroupChat((participants + participantsSet.map { it.key })).subscribe(
                    { result ->
                        ensure {
                            when (result) {
                                ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                                is ChatRoomApiImpl.StartNewGroupChatResult.Error -> toaster.toastLongWhenInForeground(result.message)
                                is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                    val bundle = Bundle()
                                    bundle.putLong("CHAT_ROOM", result.chatRoom.id)
                                    firePresenterEvent(Events.START_CONVERSATION, bundle)
                                }
                            }
                        }
                    }, {
                Log.e(TAG, "addParticipants: Error", it)
            })
        } else if (chatRoom != null && chatRoom!!.type == ChatType.PCR_GROUPCHAT.typeId) {
            val participants = ArrayList<String>()
            buddyList.forEach {
                participants.add(it.key.jid.rawValue)
            }

            if (!getChatApi().chatRoomApi.addParticipantsToGroupChat(chatRoom!!, participants)) {
                firePresenterEvent(Events.SHOW_TOAST, R.string.tSomethingWrongTryAgain)
            }
        }
    }

    /**
     * True only for XMPP one-on-ones whose account is registered and has remote sync enabled.
     * `account` is resolved twice.
     */
    fun remoteSyncEnabled(): Boolean {
        val remoteSyncEnabled = imConversationData?.type == ChatType.XMPP.typeId
                && account?.state == Registered
                && account?.getBool(RemoteSyncEnabled) == true
        return remoteSyncEnabled
    }

    /**
     * Resets the stored title, drops the conversation and its subscriptions, then fires GO_UP.
     */
    fun cleanAndGoUp() {
        mConversationTitle = ""
        clean()
        Log.getCallerStackStr(20)
        firePresenterEvent(Events.GO_UP)
    }

    /**
     * Precedence is room name, then the contact name stored by `findContactByNumberAsync`, then
     * the participants string, then "". The `!!` throws for a room with a null name.
     */
    private val conversationTitle: String
        get() {
            when {
                chatRoom != null -> {
                    Log.d(TAG, "Using chat room title.")
                    return chatRoom?.name!!
                }
                mConversationTitle.isNotBlank() -> {
                    Log.d(TAG, "Using stored title.")
                    return mConversationTitle
                }
                imConversationData != null -> {
                    Log.d(TAG, "Using IM title.")
                    return ParticipantsSet(imConversationData!!.participants).participantsString
                }
                else -> {
                    Log.d(TAG, "Using blank title.")
                    return ""
                }
            }
        }

    /**
     * One-on-ones parse their participants string. Rooms combine members, owners and invited from
     * a copy and remove the local user. Without a conversation, an empty set is returned. The set
     * is rebuilt on each access.
     */
    protected val participantsSet: ParticipantsSet
        get() {
            when {
                imConversationData != null -> return ParticipantsSet(imConversationData!!.participants)
                chatRoom != null -> {
                    val room = chatRoom!!.copy()
                    return (room.members + room.owners + room.invited)
                            .let { ParticipantsSet(it) }
                            .removeSelf()
                }
                else -> {
                    return ParticipantsSet()
                }
            }
        }

    /**
     * Only one-on-ones have a buddy; the value is looked up by the participants key on every
     * access.
     */
    val buddyIfAvailable: Buddy?
        get() {
            val participants = imConversationData?.participants
            return participants?.let { buddies.getBuddyByNewKey(it) }
        }

    /**
     * Falls back to the room id, then to -1 when nothing is set or the one-on-one has no id.
     */
    val id: Long
        get() {
            if (imConversationData != null && imConversationData!!.id != null) {
                return imConversationData!!.id!!
            } else if (chatRoom != null) {
                return chatRoom!!.id
            }
            return -1
        }

    /**
     * An invalid bundle emits true without clearing, so `InitConversationConsumer` re-runs on the
     * current conversation. A valid bundle clears first, then assigns only the non-null parts of
     * the parse result.
     */
    private fun parseFromBundle(bundle: Bundle): Observable<Boolean> {
        return if (!chatInitializer.isValid(bundle)) {
            Log.d(TAG, "Bundle not valid.")
            Observable.just(true)
        } else {
            clean()
            chatInitializer.parse(bundle).map { result ->
                result.imConversationData?.let { imConversationData = it }
                result.chatRoom?.let { chatRoom = it }
                result.parsed
            }
        }
    }

    /**
     * Disposes the subscriptions in `disposables` but keeps the container reusable, and empties
     * both conversation fields.
     */
    fun clean() {
        chatRoom = null
        imConversationData = null
        disposables.clear()
    }

    /**
     * Keys drafts, typing events and delivery failures. The one-on-one branch uses `!!`, so the
     * conversation must have a database id.
     */
    val conversationId: ConversationId?
        get() = when {
            imConversationData != null -> ConversationId.OneOnOneId(
                    imConversationData!!.id!!)
            chatRoom != null -> ConversationId.ChatRoomId(chatRoom!!.id)
            else -> null
        }

    val conversation: Conversation?
        get() = when {
            imConversationData != null -> Conversation.OneOnOne(imConversationData!!)
            chatRoom != null -> Conversation.ChatRoom(chatRoom!!)
            else -> null
        }

    /**
     * Events delivered to the view through `firePresenterEvent`; some carry extra arguments such
     * as a Bundle, a string or a resource id.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,
        CANCELED_LOADING,
        ADD_MESSAGE_WORD,
        CLEAR_SELECTION,
        SEND_TO_CLIPBOARD,
        SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        GO_TO_CHAT_ROOM,
        INVALIDATE_MENU,
        CLOSE_SEARCH_VIEW
    }

    companion object {
        const val ACTION_FORWARD_MESSAGES = "FORWARD_MESSAGES"
        const val ACTION_FORWARD_MESSAGE = "FORWARD_MESSAGE"
        const val KEY_CHAT_ACTION = "ACTION"
        const val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
    }

    /**
     * True only when the latest conversation is a one-on-one of SMS type. `distinctUntilChanged`
     * suppresses repeats across updates.
     */
    fun getSmsCharacterCounterVisible(): Flowable<Boolean> {
        return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map {
                    it.getOneOnOne()?.let { data -> ChatType.typeFromInt(data.type.toInt()).isSMS } == true
                }
                .distinctUntilChanged()
    }

    /**
     * Shown to owners of group chats, and to owners of plain chat rooms that are online.
     * One-on-ones give false.
     */
    fun getRoomSetttingsMenuItemVisible(): Flowable<Boolean> {
        return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map {
                    it.getChatRoom()?.let { room ->
                        when (room.kind) {
                            GROUP_CHAT -> room.isUserOwner
                            CHAT_ROOM -> !room.isOffline() && room.isUserOwner
                            COLLAB -> false
                        }
                    } == true
                }
    }

    /**
     * Visible for plain chat rooms and collab rooms, never for group chats or one-on-ones.
     */
    fun getMembersMenuItemVisible(): Flowable<Boolean> {
        return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .map {
                    val kind = it.getChatRoom()?.kind
                    kind == CHAT_ROOM || kind == COLLAB
                }
    }

    /**
     * For rooms: online plain or group chats, or any room in LEFT state. For one-on-ones, only
     * when there is more than one participant, as in group SMS.
     */
    fun isParticipantsContainerVisible(): Flowable<Boolean> {
        return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map {
                    val room = it.getChatRoom()
                    if (room != null) {
                        !room.isOffline() && (room.kind == CHAT_ROOM || room.kind == GROUP_CHAT)
                                || room.state == ChatRoomState.LEFT
                    } else {
                        it.getOneOnOne()?.let { data -> ParticipantsSet(data.participants).size > 1 } == true
                    }
                }
    }

    /**
     * Rebuilt on each conversation update or buddy change. The 100 ms debounce collapses a burst
     * of buddy events into one rebuild.
     */
    fun getParticipantsTextFlowable(): Flowable<CharSequence> {
        return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
            .map { GenericSignal }
            .mergeWith(buddiesChangeProcessor) //in case participants change
            .observeOn(Schedulers.computation())
            .map { getParticipantsText() }
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
    }

    /**
     * Starts with the "To" string, then adds each participant as a rounded span. Every type other
     * than PCR group chat counts as active. Example: one online participant in an ACTIVE PCR group
     * chat gets the active colour, and everyone in a non-ACTIVE one gets the inactive colour.
     */
    fun getParticipantsText(): CharSequence {
        val isActiveRoom = type != ChatType.PCR_GROUPCHAT || chatRoom?.state == ChatRoomState.ACTIVE
        val participantsText = SpannableStringBuilder(context.getString(R.string.tTo))
        val firstBuddy = participantsSet.list
        firstBuddy.forEach {
            val participantDisplayName = findContactByNumber(it.remoteAddress)?.legacyContactResult?.displayName ?: it.name
            val displayParticipantName = SpannableString(" $participantDisplayName ")
            val backgroundColor = when {
                it.isOffline || !isActiveRoom -> R.color.participant_background_inactive_color
                else -> R.color.participant_background_active_color
            }
            displayParticipantName.setSpan(RoundedBackgroundSpan(context, backgroundColor, R.color.black), 0, displayParticipantName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            participantsText.append("  ").append(displayParticipantName)
        }
        return participantsText
    }

    val participantNamesFlowable: Flowable<String>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                .map { GenericSignal }
                .mergeWith(buddiesChangeProcessor) //in case participants change
                .observeOn(Schedulers.computation())
                .map { getParticipantNames() }
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

    /**
     * Each address becomes a matched contact's display name, or the nickname parsed from the
     * number, and the list is shortened for display.
     */
    fun getParticipantNames(): String {
        return participantsSet
                .list
                .map { it.remoteAddress }
                .map { it to findContactByNumber(it) }
                .map { (number, contact) -> if (contact != null) contact.legacyContactResult?.displayName else Participant.getNickName(number) }
                .let { ParticipantsSet.getShortParticipantList(context, it) }
    }

    /**
     * Uses a matched contact's display name, otherwise the nickname parsed from the address.
     */
    fun getParticipantName(addr: String): String? {
        val contact = findContactByNumber(addr)
        val name = (if (contact != null) contact.legacyContactResult.displayName else Participant.getNickName(addr))
        return name
    }

    fun shouldParseHyperlinks(): Boolean {
        return settings.getBool(ESetting.ImHyperlinkPreview)
    }

    /**
     * Upload takes priority over file transfer when both are enabled.
     */
    fun sendImages(selectedImages: List<FileInfo.FilePath>) {
        if (fileUpload.enabled) {
            uploadFiles(selectedImages, true)
        } else if (fileTransfer.enabled) {
            sendImagesWithFileTransfer(selectedImages)
        } else {
            CrashInDebug.with(TAG, "Nothing to send with.")
        }
    }

    /**
     * Sends all images as one transfer and requires a one-on-one conversation (`!!`). A false
     * result shows a toast; success highlights the conversation.
     */
    private fun sendImagesWithFileTransfer(selectedImages: List<FileInfo.FilePath>) {
        fileTransfer.sendImagesAsSingleTransfer(selectedImages, imConversationData!!)
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it == false) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                } else {
                    highlightConversation()
                }
            },
                { Log.e(TAG, "sendImagesWithFileTransfer: Error", it) })
            .addTo(disposables)
    }

    /**
     * Requires `canSendMessages` to return 0, an open conversation, and chat API support for files
     * in that conversation.
     */
    val paperClipButtonVisible: Boolean
        get() = canSendMessages() == 0 && conversation != null && getChatApi().canSendAFile(conversation!!)

    /**
     * Without a live conference, the invite URL is first sent as a message, then collaboration is
     * started. With a live one, the conference is joined instead.
     */
    fun startHostWithParticipantInvite() {
        if (!collaborationController.isConferenceLive) {
            mInviteDisposable?.dispose()
            mInviteDisposable = collaborationController.rx().inviteUrl.subscribe(
                { url ->
                    sendMessage(url.url)
                    collaborationController.startCollaboration(null)
                },
                {
                    Log.e(TAG, "startHostWithParticipantInvite: Error", it)
                }
            )
        } else {
            collaborationController.tryToJoinCollabConference(null)
        }
    }

    /**
     * Disposing the earlier handle means only the newest invite URL request sends a message.
     */
    fun inviteParticipantToJoinConf() {
        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().inviteUrl.subscribe(
            { url ->
                sendMessage(url.url)
            },
            {
                Log.e(TAG, "inviteParticipantToJoinConf: Error", it)
            }
        )
    }

    /**
     * Upload is preferred when enabled, then file transfer; with neither, only a CrashInDebug
     * report is made.
     */
    fun sendFiles(selectedFiles: List<FileInfo.FilePath>) {
        when {
            fileUpload.enabled -> {
                uploadFiles(selectedFiles, false)
            }
            fileTransfer.enabled -> {
                sendFilesWithFileTransfer(selectedFiles)
            }
            else -> {
                CrashInDebug.with(TAG, "Nothing to send with.")
            }
        }
    }

    private fun sendFilesWithFileTransfer(selectedFiles: List<FileInfo.FilePath>) {
        fileTransfer.sendFiles(selectedFiles, imConversationData!!)
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (false == it) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                } else {
                    highlightConversation()
                }
            },
                { Log.e(TAG, "sendFilesWithFileTransfer: error.", it) })
            .addTo(disposables)
    }

    /**
     * OK means the upload continues asynchronously. Missing files toast. Files that are too big
     * fall back to file transfer when possible and are sent together in one batch. AccountNotReady
     * toasts. ServiceNotReady moves the whole selection to file transfer when possible, otherwise
     * it toasts.
     */
    private fun uploadFiles(selectedFiles: List<FileInfo.FilePath>, isImages: Boolean) {
        fun moveTo(filesForFileTransfer: List<FileInfo.FilePath>) {
            when {
                isImages -> sendImagesWithFileTransfer(filesForFileTransfer)
                else -> sendFilesWithFileTransfer(filesForFileTransfer)
            }
        }

        val result = fileUpload.uploadFiles(conversation!!, selectedFiles)
        ensure {
            when (result) {
                FileUpload.InitiateUploadResult.OK -> {
                    // will be done async
                }
                is FileUpload.InitiateUploadResult.FilesFailed -> {
                    val filesForFileTransferExt = mutableListOf<FileInfo.FilePath>()
                    for (fail in result.fails) {
                        ensure {
                            when (fail.reason) {
                                is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileDoesNotExist -> {
                                    toaster.toastLongWhenInBackgroundOrForeground(fail.reason.message)
                                }
                                is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileTooBig -> {
                                    if (fileTransfer.enabled && fileTransfer.canSendAFile(conversation!!)) {
                                        filesForFileTransferExt.add(fail.filePath)
                                    } else {
                                        toaster.toastLongWhenInBackgroundOrForeground(fail.reason.message)
                                    }
                                }
                            }
                        }
                    }

                    if (fileTransfer.enabled && filesForFileTransferExt.any()) {
                        moveTo(filesForFileTransferExt)
                    }
                }
                is FileUpload.InitiateUploadResult.AccountNotReady -> {
                    toaster.toastLongWhenInBackgroundOrForeground(result.message)
                }
                is FileUpload.InitiateUploadResult.ServiceNotReady -> {
                    if (fileTransfer.enabled && fileTransfer.canSendAFile(conversation!!)) {
                        moveTo(selectedFiles)
                    } else {
                        toaster.toastLongWhenInBackgroundOrForeground(result.message)
                    }
                }
            }
        }
    }

    /**
     * An empty one-on-one list drops the selection; chat rooms stay highlighted even with zero
     * messages. Example: count 0 in an XMPP one-on-one deselects, while count 0 in a plain chat
     * room highlights.
     */
    private fun onListLoaded(count: Int) {
        Log.d(TAG, "onListLoaded size $count")
        if (0 == count && !isChatRoom) {
            deselectConversation()
        } else {
            highlightConversation()
        }
    }

    /**
     * True only for rooms whose stored type is PCR; one-on-ones give false.
     */
    val privateChatRoomIconIsVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map { it.getChatRoom()?.type?.toInt() == ChatType.PCR.typeId }

    fun prepareSelectedMessagesForCopying() {
        offloadLightWork {
            val messageText = dataProvider.selectedMessagesAsString
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, messageText)
        }
    }

    /**
     * Granting the storage permission accepts the transfer on the IM executor; refusing it rejects
     * the transfer.
     */
    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        mLazy.permissionHelper
                .executeDependingOnPermission(
                        "android.permission.WRITE_EXTERNAL_STORAGE", { acceptFileTransfer(messageListItemData) },
                        { rejectFileTransfer(messageListItemData) },
                        132,
                        getString(R.string.tFileWritePermissionRequestExplanation))
    }

    private fun acceptFileTransfer(messageListItemData: MessageListItemData) {
        imExecutorService.execute {
            fileTransfer.acceptMessage(messageListItemData.instantMessageData!!)
        }
    }

    /**
     * Unlike accept and reject, the retry runs on the caller's thread.
     */
    fun retryFileTransfer(messageListItemData: MessageListItemData) {
        fileTransfer.retryTransfer(messageListItemData.instantMessageData!!)
    }

    fun rejectFileTransfer(messageListItemData: MessageListItemData) {
        imExecutorService.execute {
            fileTransfer.rejectMessage(messageListItemData.instantMessageData!!)
        }
    }

    /**
     * Both the conversation and the item's conversation message must be non-null.
     */
    fun retryFileUpload(messageListItemData: MessageListItemData): String? {
        return fileUpload.retryUpload(conversation!!, messageListItemData.conversationMessage!!)
    }

    fun cancelFileUpload(upload: FileUpload.Upload) {
        fileUpload.cancelUpload(upload.fileTransfer.handle())
    }

    /**
     * `chatRoom?.isOffline() != true` also holds when there is no room. A missing host link counts
     * as empty.
     */
    fun getStartConferenceMenuItemVisible(): Boolean {
        val isAvailable = collaborationController.isCollabAvailable
        val isNotEmpty = settings.getStr(ESetting.CollabHostConferenceLink)?.isNotEmpty() ?: false
        val isNotSpecialCollaborationRoom = chatRoom?.isOffline() != true

        return isAvailable && isNotEmpty && isNotSpecialCollaborationRoom
    }

    /**
     * Adds a live conference and a moderator role to the start-conference conditions.
     */
    fun getInviteToCurrentConferenceMenuItemVisible(): Boolean {
        val isAvailable = collaborationController.isCollabAvailable
        val isNotEmpty = settings.getStr(ESetting.CollabHostConferenceLink)?.isNotEmpty() ?: false
        val isConferenceLive = collaborationController.isConferenceLive
        val isModerator = ParticipantManager.isCurrentUserModerator()
        val isNotSpecialCollaborationRoom = chatRoom?.isOffline() != true

        return isAvailable && isNotEmpty && isConferenceLive && isModerator && isNotSpecialCollaborationRoom
    }

    /**
     * False without an account. Rooms need to be active, and collab rooms never qualify. SIP
     * depends on the IM presence flag and SMS kinds on the SMS flag.
     */
    fun getQuickResponsesMenuItemVisible(): Boolean {
        val account = account ?: return false
        return when {
            chatRoom != null -> when (chatRoom!!.kind) {
                CHAT_ROOM, GROUP_CHAT -> getChatApi().chatRoomApi.isChatRoomActive(chatRoom!!.chatKey)
                COLLAB -> false
            }
            imConversationData != null -> when (imConversationData!!.kind) {
                ImConversationData.Kind.Xmpp -> true // xmpp doesn't have a capability to disable IM separately
                ImConversationData.Kind.Sip -> account.getBool(IsIMPresence)
                ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> account.getBool(IsSMS)
            }
            else -> false
        }
    }

    /**
     * False when no room is open.
     */
    val isActiveRoom: Boolean
        get() = chatRoom?.let { getChatApi().chatRoomApi.isChatRoomActive(it.chatKey) } ?: false

    fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
        return xmppBuddies.getXmppBuddyByDisplayName(displayName)
    }

    /**
     * Uses the server's known room info, or a new `LocalRoomInfo` stamped with the current time.
     * An already active room navigates at once, or does nothing if its local record is missing.
     * Otherwise an active account with an SDK XMPP account is required before joining.
     */
    fun joinRoom(roomInviteJid: String) {
        val jid = Jid.fromString(roomInviteJid)

        val serverRoomInfo = getImData().chatRepo.serverRoomsRepo[jid]
            ?: LocalRoomInfo("", "", jid, null, false, System.currentTimeMillis())

        if (getChatApi().chatRoomApi.isChatRoomActive(jid)) {
            val existingRoom = getImData().chatRepo.getChatRoomByJid(jid)
                ?: return

            goToChatRoom(existingRoom)
        } else {

            val account = account

            if (account == null || !account.isActive) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tErrorJoiningChatRoom))
                return
            }

            val xmppAccount = account.sdkXmppAccount ?: return

            // Both subscriptions are added before the join request and live in
            // disposables, so the room-added event or a not-found error is seen until clean() or
            // onDestroy. Other error types are ignored.
            getChatApi().chatRoomApi.onErrorEventObservable
                .filter { it.chatKey == jid }
                .subscribe(
                    {
                        when (it.type) {
                            ChatRoomErrorType.RoomNotFound -> {
                                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tRoomNotAvailable))
                            }
                            else -> { }
                        }
                    },
                    {
                        Log.e(TAG, "joinRoom: Error", it)
                    }
                )
                .addTo(disposables)

            // Each matching room-added event navigates, for as long as the subscription stays in
            // `disposables`.
            getImData().chatRepo.onRoomAddedObservable
                .map { it }
                .filter { it.chatKey == jid }
                .subscribe(
                    { goToChatRoom(it) },
                    {
                        Log.e(TAG, "joinRoom: Error", it)
                    }
                )
                .addTo(disposables)

            // The join is requested only after both listeners are attached, so neither the room
            // event nor the not-found error is missed.
            getChatApi().chatRoomApi.joinRooms(listOf(serverRoomInfo), xmppAccount)
        }
    }

    private fun goToChatRoom(it: ChatRoom) {
        val bundle = Bundle(1)
        bundle.putLong("CHAT_ROOM", it.id)
        firePresenterEvent(Events.GO_TO_CHAT_ROOM, bundle)
    }

    /**
     * The first buddy whose IM address matches, ignoring case, is used. Calling `initConversation`
     * replaces the current conversation with a one-on-one of the matching type. Unknown buddy
     * types only report through CrashInDebug.
     */
    fun userWantsToChatWith(address: String) {
        val buddy = buddies.allBuddies.firstOrNull { it.imAddress.equals(address, ignoreCase = true) }

        if (buddy == null) {
            firePresenterEvent(Events.SHOW_TOAST, String.format(getString(R.string.tAddressNotInBuddyList), address))
            return
        }

        if (buddy is XmppBuddy) {
            val bundle = Bundle()
            val buddyKeys = ArrayList<String>()
            buddyKeys.add(BuddyKeyUtils.getNewBuddyKey(buddy))
            bundle.putStringArrayList("BUDDY_IDS", buddyKeys)
            bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
            initConversation(bundle)
        } else if (buddy is SipBuddy) {
            val buddyKeys = ArrayList<String>()
            buddyKeys.add(BuddyKeyUtils.getNewBuddyKey(buddy))
            val bundle = Bundle()
            bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
            bundle.putStringArrayList("BUDDY_IDS", buddyKeys)
            initConversation(bundle)
        } else {
            CrashInDebug.with(TAG, "Unknown buddy type $buddy")
        }
    }

    /**
     * The same address is passed for all three string arguments. A failed call toasts the
     * description of the last error.
     */
    fun userWantsToAudioCall(address: String) {
        if (!phoneCtrl.call(address, address, address, CallData.ECallType.Generic)) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError.description)
        }
    }

    /**
     * Same as the audio case, but through `callVideo`.
     */
    fun userWantsToVideoCall(address: String) {
        if (!phoneCtrl.callVideo(address, address, address)) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError.description)
        }
    }

    /**
     * SMS requires exactly one participant plus a bundle. Every other type needs only a non-null
     * participant bundle.
     */
    open fun canViewContact(): Boolean {
        return when (type) {
            ChatType.SMS -> participantList.size == 1 && getParticipantBundle() != null
            else -> getParticipantBundle() != null
        }
    }

    /**
     * Shown for plain chat rooms that are online and for group chats the user owns; one-on-ones
     * give false.
     */
    fun getSearchMenuItemVisible(): Flowable<Boolean> {
        return conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).map {
            it.getChatRoom()?.let { room ->
                (room.kind == CHAT_ROOM && !room.isOffline())
                    || (room.kind == GROUP_CHAT && room.isUserOwner)
            } == true
        }
    }
}
