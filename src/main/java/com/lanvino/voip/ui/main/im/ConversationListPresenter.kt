/*
 * Builds the conversation list for three tabs (People, SMS and Rooms) and handles list actions:
 * open, delete, save as contact or buddy, join and create chat rooms, and pick SMS numbers. The
 * `data` stream is the core: it combines a manual refresh signal, contact and buddy changes, the
 * selected tab and the room search string, debounces them, and rebuilds the list from `imData`.
 * Each rebuilt list is stored in `cachedData`, and `SESSIONS_UPDATED` is fired. Settings, presence
 * and IM observers attached in `onCreate` feed that stream or fire presenter events, and
 * `onDestroy` detaches them and disposes the subscriptions. Services are read through getters on
 * the shared graph objects each time they are used, so they are not captured at construction.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.widget.Toast

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.accountType
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.EnumSet
import java.util.concurrent.TimeUnit

open class ConversationListPresenter : AbstractPresenter() {

    /**
     * Pushing any value here forces `data` to rebuild. As a BehaviorProcessor with a default value
     * it has already emitted once, so `combineLatest` does not wait on it. It is serialized so
     * `onNext` may be called from different threads.
     */
    protected val manualSignalProcessor: FlowableProcessor<GenericSignal> =
        BehaviorProcessor.createDefault(GenericSignal).toSerialized()

    /**
     * Holds the room search text and starts empty. Only the Rooms tab filters by it, but every tab
     * passes it on into `ConversationListAdapter.Data`.
     */
    private val searchStringProcessor: FlowableProcessor<String> =
        BehaviorProcessor.createDefault("").toSerialized()

    val adapterState: ConversationListAdapter.AdapterState =
        ConversationListAdapter.AdapterState(null)

    /**
     * Holds the last list emitted by `data`. It starts empty and is only replaced in `data`'s
     * `doOnNext`. `deleteSession(ConversationId)` looks items up here.
     */
    var cachedData: ConversationListAdapter.Data = ConversationListAdapter.Data(emptyList(), "")
        private set

    @Suppress("PrivatePropertyName")
    private var mCurrentOffset: Int = 0

    /**
     * Owns the room-join subscriptions made in `joinSelectedRooms`. They are disposed in
     * `onDestroy`.
     */
    var disposables = CompositeDisposable()

    enum class ConversationTab { People, SMS, Rooms }

    /**
     * Feeds the current tab into `data` and into the menu visibility flowables. It starts on
     * People, the same default as `conversationTab`.
     */
    private val conversationTabProcessor: FlowableProcessor<ConversationTab> =
        BehaviorProcessor.createDefault(ConversationTab.People).toSerialized()

    var conversationTab: ConversationTab = ConversationTab.People
        set(value) {
            // The field is set before the processor is notified, so subscribers that read
            // `conversationTab` see the new tab.
            field = value
            conversationTabProcessor.onNext(value)
        }

    /**
     * Subscribed as soon as the presenter is built. Any chat room change, or any added message,
     * becomes a refresh of the list. The message branch fires `MESSAGE_RECEIVED` for each message
     * before the debounce. The 150 ms debounce then merges a burst of changes into a single
     * `manualSignalProcessor` push.
     */
    var chatRoomChanged: Disposable? = imData.trackAll().onBackpressureLatest().toObservable()
        .map { true }
        .mergeWith(imData.messagesAdded.map {
            firePresenterEvent(Events.MESSAGE_RECEIVED)
            true
        })
        .debounce(150, TimeUnit.MILLISECONDS, Schedulers.computation())
        .subscribe({
            // as long as any of the state changes are published, regardless of value, we refresh
            manualSignalProcessor.onNext(GenericSignal)
        }, {
            // Errors end this subscription, so later changes no longer refresh the list through
            // this path.
            CrashInDebug.with(TAG, it)
        })

    override fun onCreate() {
        super.onCreate()

        // With IM presence off, the People and Rooms tabs are hidden, so the list starts on SMS.
        if (!settings.getBool(ESetting.ImPresence)) {
            conversationTab = ConversationTab.SMS
        }

        // These objects are only weakly referenced, but they are fields of this presenter, so they
        // live as long as it does.
        ownPresenceManager.observable.attachWeakObserver(mSelfPresenceUpdateObserver)
        // Only changes to these three settings reach `mSettingsObserver`.
        val set = EnumSet.of(ESetting.ImPresence, ESetting.Sms, ESetting.PersistentChatRoomsEnabled)
        settings.attachWeakObserver(mSettingsObserver, set)
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)
    }

    override fun onDestroy() {
        ownPresenceManager.observable.detachObserver(mSelfPresenceUpdateObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)
        settings.detachObserver(mSettingsObserver)
        // Disposes the subscriptions added by `joinSelectedRooms`. `chatRoomChanged` is disposed
        // on its own because it is not in `disposables`.
        disposables.dispose()
        chatRoomChanged?.dispose()
        super.onDestroy()
    }

    private val mSelfPresenceUpdateObserver = object : OwnPresenceManager.IObserver {
        override fun onPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence) {
            firePresenterEvent(Events.PRESENCE_UPDATE)
        }
    }

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            // Either setting can hide a tab, so the current tab is moved off a hidden one. For
            // example, on Rooms with IM presence just turned off, the list moves to SMS. On SMS
            // with SMS turned off, it moves to People. `TAB_UPDATE` fires even when the tab stays
            // the same.
            if (changedSettings.contains(ESetting.ImPresence)
                || changedSettings.contains(ESetting.Sms)) {

                if (setOf(ConversationTab.People, ConversationTab.Rooms).contains(conversationTab)
                    && !settings.getBool(ESetting.ImPresence)) {

                    conversationTab = ConversationTab.SMS

                } else if (conversationTab == ConversationTab.SMS
                    && !settings.getBool(ESetting.Sms)) {

                    conversationTab = ConversationTab.People
                }
                firePresenterEvent(Events.TAB_UPDATE)
            }

            // Turning persistent rooms off while on Rooms falls back to People. If both this block
            // and the one above run, `TAB_UPDATE` fires twice.
            if (changedSettings.contains(ESetting.PersistentChatRoomsEnabled)) {
                if (conversationTab == ConversationTab.Rooms
                    && !settings.getBool(ESetting.PersistentChatRoomsEnabled)) {

                    conversationTab = ConversationTab.People
                }
                firePresenterEvent(Events.TAB_UPDATE)
            }
            if (changedSettings.contains(ESetting.ImPresence)) {
                // Clearing the search string rebuilds `data` unfiltered, and the view is told to
                // close its search field.
                searchStringProcessor.onNext("")
                firePresenterEvent(Events.HIDE_SEARCH_VIEW)
            }
        }
    }

    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            // A new settings owner starts the high-water mark over from the top of the list.
            mCurrentOffset = 0
            Log.d(TAG, "mCurrentOffset: $mCurrentOffset")
        }
    }

    /**
     * Stops at the first SIP buddy whose server has no registered account, or the first XMPP buddy
     * whose account is missing or not Registered. Other buddy types are not checked, and an empty
     * list returns true.
     */
    fun isBuddyListValid(buddyList: Collection<Buddy>): Boolean {
        for (buddy in buddyList) {
            if (buddy is SipBuddy
                && !sipBuddyAccounts.findRegisteredAccountForServer(buddy.key.server).hasValue) {
                return false
            }
            if (buddy is XmppBuddy) {
                val account = accounts.getAccount(buddy.key.accountIdentifier)
                if (account == null || account.state != ERegistrationState.Registered) {
                    return false
                }
            }
        }
        return true
    }

    fun getConversationTabFlowable(): Flowable<ConversationTab> {
        // `hide()` exposes the processor only as a Flowable, so callers cannot push tabs into it.
        return conversationTabProcessor.hide()
    }

    val noOfSMSAccounts: Int get() = accounts.getAccounts(AccountsFilter.ACTIVE_SMS).size
    val selectSMSAccountData: Bundle
        get() {
            // Arguments for the account picker, limited to active SMS accounts and titled for SMS
            // account selection.
            val bundle = Bundle(1)
            bundle.putSerializable("ACCOUNT_FILTER", AccountSelectScreen.FilterType.FILTER_SMS_ACTIVE)
            bundle.putString("SCREEN_TITLE", getString(R.string.tSelectSMSAccount))
            return bundle
        }

    fun presenceIconClicked() {
        // There are three outcomes. A missing feature only logs. No registered account logs and
        // shows a toast. Otherwise the presence change screen is opened.
        when (imStatusChangePresenterEditabilityDecider.canChangeAnything()) {
            PresenceChangePresenter.EditingIsPossible.No_FeatureMissing ->
                Log.d(TAG, "Both Status and CustomNote change are disabled, so no PresenceChangeScreen screen!")
            PresenceChangePresenter.EditingIsPossible.No_AcccountMissing -> {
                Log.d(TAG, "There are no registered accounts, so no PresenceChangeScreen screen!")
                Toast.makeText(context, R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show()
            }
            PresenceChangePresenter.EditingIsPossible.Yes -> {
                Log.d(TAG, "Change presence status dialog! Number of registered IMPS accs: ${accounts.getAccounts(AccountsFilter.ACTIVE_IM).size}")
                firePresenterEvent(Events.OPEN_PRESENCE_CHANGE_SCR)
            }
        }
    }

    /**
     * Offline-like states (Unknown, Offline, AppearOffline) always show the status label. Other
     * states show the custom note, or fall back to the label when the note holds only whitespace
     * or control characters.
     */
    private fun getPresenceNote(ownPresence: OwnPresence): String = when (ownPresence.status) {
        EPresenceStatus.Unknown, EPresenceStatus.Offline, EPresenceStatus.AppearOffline -> ownPresence.status.getString(context)
        else -> {
            val note = ownPresence.realPresenceNote
            if (note.trim { it <= ' ' }.isEmpty()) ownPresence.status.getString(context) else note
        }
    }

    /**
     * With IM presence on, the title is the presence caption followed by a space and the status or
     * note. With it off, the title is the text-messages caption.
     */
    fun getTitle(): String {
        if (settings.getBool(ESetting.ImPresence)) {
            // here we show my presence
            val ownPresence = ownPresenceManager.presence
            val presenceStatus = getString(R.string.tMyPresenceStatus)
            val statusNote = getPresenceNote(ownPresence)
            if (!TextUtils.isEmpty(statusNote)) {
                return "$presenceStatus $statusNote"
            }
            return presenceStatus
        }
        return context.getString(R.string.tTextMessages)
    }

    fun getPresenceIcon(): Int {
        if (settings.getBool(ESetting.ImPresence)) {
            // Returns 0 in place of a resource id when IM presence is off.
            return ownPresenceManager.presence.status.iconResourceId
        }
        return 0
    }

    fun listItemClicked(item: ConversationListItemData) {
        // ## handle session item clicks
        val bundle = Bundle(1)
        // A chat room item is opened by room id. Any other item must carry `imConversationData`,
        // or the `!!` throws.
        if (item.chatRoom != null) {
            bundle.putLong("CHAT_ROOM", item.chatRoom!!.id)
        } else {
            bundle.putLong("CONVERSATION_ID", item.imConversationData!!.id)
            bundle.putInt("CONVERSATION_TYPE", item.imConversationData!!.type)
        }
        firePresenterEvent(Events.GO_TO_SESSION_DETAILS, bundle)
    }

    private var mSMSAccount: Account? = null

    /**
     * The SMS account is cached only when exactly one active SMS account exists. With none or
     * several it stays null until `finishAccountSelection` sets it. Once set it is not looked up
     * again.
     */
    fun getSMSAccount(): Account? {
        if (mSMSAccount == null) {
            val list = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            if (list.size == 1) {
                mSMSAccount = list[0]
            }
        }
        return mSMSAccount
    }

    fun deleteSession(item: ConversationListItemData) {
        if (item.chatRoom != null) {
            // Room deletion runs on a worker, while a plain conversation is removed directly.
            // Either way the toast fires right away, without waiting for the async delete.
            offloadLightWork(Runnable { chatApi.chatRoomApi.deleteRoomAsync(item.chatRoom!!) })
        } else {
            imData.removeConversation(item.imConversationData!!)
        }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
    }

    fun deleteSession(conversationId: ConversationId) {
        // Searches only the last emitted list, so a conversation not on the current tab is not
        // found and the error toast is shown.
        val data = cachedData.items.firstOrNull { it.conversationId == conversationId }
        if (data != null) {
            deleteSession(data)
        } else {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSomethingWrongTryAgain))
        }
    }

    /**
     * An unknown account id is ignored. Otherwise it becomes the SMS account, and the contact
     * selector is shown after a 100 ms delay.
     */
    fun finishAccountSelection(accountId: Int) {
        val account = accounts.getAccount(accountId)
        if (account != null) {
            mSMSAccount = account
            firePresenterEventDelayed(Events.SHOW_CONTACT_SELECTOR, 100)
        }
    }

    fun isDeleteImVisible(): Boolean = conversationTab == ConversationTab.People
    fun isDeleteSmsVisible(): Boolean = conversationTab == ConversationTab.SMS
    fun isSwipeRefreshEnabled(): Boolean = conversationTab == ConversationTab.Rooms

    fun getMessageDelFailedErrorTime(): Int {
        val value = settings.getInt(ESetting.MsgDelErrorDisplayTime)

        // Maps the setting to milliseconds, capped at `MAX_ERROR_DISPLAY_TIME`. For example, 5
        // gives (5 − 2) × 1000 + 10 = 3010, and 12 gives 10010, which is capped to 10000.
        var time = (value - 2) * 1000 + 10
        if (time > MAX_ERROR_DISPLAY_TIME) {
            time = MAX_ERROR_DISPLAY_TIME
        }
        return time
    }

    fun updateLastVisibleItem(lastVisibleItem: Int) {
        // Keeps the largest position seen so far. Scrolling back up does not lower it.
        if (lastVisibleItem >= mCurrentOffset) {
            mCurrentOffset = lastVisibleItem
            Log.d(TAG, "mCurrentOffset: $mCurrentOffset")
        }
    }

    fun canSaveBuddy(conversation: ConversationListItemData): Boolean {
        val data = conversation.imConversationData
        if (data != null) {
            // SMS conversations are never saved as buddies. Otherwise the account matching the
            // conversation's id and type must be Registered, and no buddy may exist yet.
            if (data.isSMSType) return false
            val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(data.accountId, data.accountType))
            if (account?.state == ERegistrationState.Registered) {
                return !conversation.hasBuddy
            }
        }
        return false
    }

    fun canSaveContact(conversation: ConversationListItemData): Boolean {
        val data = conversation.imConversationData
        // True only for an SMS conversation with no matched contact and exactly one member in its
        // participant set.
        return data != null
                && data.isSMSType
                && !conversation.isContactMatched
                && ParticipantsSet(data.participants).size == 1
    }

    fun canAddToExisting(conversationListItemData: ConversationListItemData): Boolean {
        val p = getFirstParticipantBy(conversationListItemData)

        // Needs a SIP or SmsApi first participant and must also pass `canSaveBuddy`.
        return p != null
                && (p.type == EAccountType.Sip || p.type == EAccountType.SmsApi)
                && canSaveBuddy(conversationListItemData)
    }

    fun handleSaveContact(item: ConversationListItemData) {
        // Runs on a worker thread. The item must have at least one participant, or `p!!` throws
        // there. The participant's contact number opens the contact editor in add mode as a mobile
        // number.
        offloadLightWork(Runnable {
            val p = getFirstParticipantBy(item)
            val bundle = Bundle(4)
            val number = p!!.numberForContact
            bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            bundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
            bundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
        })
    }

    fun handleSaveBuddy(item: ConversationListItemData) {
        val p = getFirstParticipantBy(item)
        // Adding an XMPP buddy while own presence is offline is refused with a toast. Every other
        // case goes on to the worker.
        if (ownPresenceManager.presence.isStatusOffline
            && p != null
            && p.type == EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
        } else {
            offloadLightWork(Runnable {
                if (p != null) {
                    val bundle = Bundle()
                    // The account is found from the participant's account and the type read from
                    // its buddy key. When it exists, its nickname is passed along.
                    val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(p.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(p.key)))
                    if (account != null) bundle.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
                    // SIP participants open the contact editor as a softphone buddy. XMPP
                    // participants open the dedicated add-buddy screen. Other types, or a null
                    // participant, do nothing.
                    if (p.type == EAccountType.Sip) {
                        bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                        bundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, p.remoteAddress)
                        bundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
                        firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
                    } else if (p.type == EAccountType.Xmpp) {
                        bundle.putString("KEY_REMOTE_ADDRESS", p.remoteAddress)
                        if (account != null) bundle.putString("KEY_ACCOUNT_IDENTIFIER", account.identifier)
                        firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, bundle)
                    }
                }
            })
        }
    }

    private fun handleAddToExisting(contactId: String, conversationListItemData: ConversationListItemData?) {
        val p = getFirstParticipantBy(conversationListItemData)

        // Only SIP and SmsApi participants are handled. A null item or any other type does
        // nothing.
        if (p != null
            && (p.type == EAccountType.Sip || p.type == EAccountType.SmsApi)) {

            val bundle = Bundle(7)
            val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(p.account,
                    BuddyKeyUtils.getAccountTypeFromBuddyKey(p.key)))

            if (account != null) {
                bundle.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
            }

            // Opens the editor in edit mode on the chosen contact, adding the participant's
            // address as a softphone number.
            bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            bundle.putString("CONTACT_ID", contactId)
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            bundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, p.remoteAddress)
            bundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
        }
    }

    /**
     * Returns the first participant in the set's iteration order. It returns null when the item,
     * its IM data or its participants are missing. Each `iterator()` call starts from the
     * beginning, so `next()` yields that first element.
     */
    private fun getFirstParticipantBy(conversationItem: ConversationListItemData?): Participant? {
        if (conversationItem?.imConversationData != null) {
            val pset = ParticipantsSet(conversationItem.imConversationData!!.participants)
            if (pset.iterator().hasNext()) {
                return pset.iterator().next()
            }
        }
        return null
    }

    fun isImTabVisible(): Boolean {
        return settings.getBool(ESetting.ImPresence)
    }

    fun isSMSTabVisible(): Boolean {
        // The SMS tab needs both the SMS feature flag and the SMS setting.
        return settings.getBool(ESetting.FeatureSms)
                && settings.getBool(ESetting.Sms)
    }

    fun isChatRoomTabVisible(): Boolean = chatApi.chatRoomsEnabled()

    fun isFilterBarVisible(): Boolean {
        // The filter bar shows only when more than one tab is available. For example, IM on, SMS
        // off and rooms on gives 2, so the bar is shown.
        val tabCount = (if (isImTabVisible()) 1 else 0) +
                (if (isSMSTabVisible()) 1 else 0) +
                (if (isChatRoomTabVisible()) 1 else 0)

        return tabCount > 1
    }

    fun joinSelectedRooms(infos: Collection<LocalRoomInfo>) {
        // The "joining" toast is shown first, even if no XMPP account turns out to exist. In that
        // case the method returns silently.
        firePresenterEvent(Events.SHOW_TOAST, context.getString(R.string.tJoining))
        val accounts = accounts.getAccounts(AccountsFilter.XMPP)
        if (accounts.isEmpty()) return
        val account = accounts[0]
        // Always uses the first XMPP account. If it has no SDK account, an error toast replaces
        // the join.
        account.getSdkXmppAccount()?.let { xmppAccount ->

            val waitingToJoin: MutableList<LocalRoomInfo> = ArrayList(infos)

            // Subscribes to room-added events before `joinRooms` is called, so no event is missed.
            // The size check happens before removal. For example, joining two rooms: the first
            // event sees size 2 and does not navigate; the second sees size 1 and opens that room.
            // Errors are ignored.
            disposables.add(imData.chatRepo.onRoomAddedObservable
                .map { room -> room }
                .subscribe({ (chatRoomId, _, roomJid, _, roomTitle) ->
                    if (roomJid is InvalidJid) {
                        return@subscribe
                    }

                    firePresenterEvent(Events.SHOW_TOAST, context.getString(R.string.tChatRoomJoinedInfo, roomTitle))
                    if (waitingToJoin.size == 1) {
                        firePresenterEvent(Events.GO_TO_CHAT_ROOM_SCREEN, chatRoomId)
                    }
                    // Removes only the last pending entry with the same JID. Rooms not in the list
                    // leave it unchanged.
                    val joinedInfo = waitingToJoin.lastOrNull { it.jid == roomJid }
                    if (joinedInfo != null) {
                        waitingToJoin.remove(joinedInfo)
                    }
                }, {
                }))

            chatApi.chatRoomApi.joinRooms(infos, xmppAccount)
        } ?: run {
            firePresenterEvent(Events.SHOW_TOAST, context.getString(R.string.tErrorJoiningChatRoom))
        }
    }

    fun shouldShowDeleteChatRoom(conversationListItemData: ConversationListItemData): Boolean {
        val room = conversationListItemData.chatRoom ?: return false
        // Deleting is offered only to the owner of a non-group room, when the room is active or
        // its account's service is available.
        val connected = chatApi.isServiceAvailable(room.accountId)
        val active = chatApi.chatRoomApi.isChatRoomActive(room.chatKey)

        return room.isUserOwner and room.isGroupChat.not() and (active or connected)
    }

    fun shouldShowLeaveChatRoom(conversationListItemData: ConversationListItemData): Boolean {
        val room = conversationListItemData.chatRoom ?: return false
        // Leaving is offered only to a non-owner of a non-group room, when the room is active or
        // its state is OFFLINE.
        val active = chatApi.chatRoomApi.isChatRoomActive(room.chatKey)
        val offline = room.state == ChatRoomState.OFFLINE

        return room.isUserOwner.not() and room.isGroupChat.not() and (active or offline)
    }

    fun canCreateChatRoom(): Boolean {
        return chatApi.chatRoomApi.isServiceAvailableForAnyAccount()
    }

    fun searchForRooms(searchString: String) {
        searchStringProcessor.onNext(searchString)
    }

    fun refreshConversations() {
        // Only the Rooms tab asks the server for an update. This matches `isSwipeRefreshEnabled`.
        // Other tabs do nothing.
        if (conversationTab == ConversationTab.Rooms) {
            chatApi.chatRoomApi.updateJoinedRooms()
        }
    }

    fun checkPermissionsAndShowSmsPicker() {
        // Both callbacks fire `SHOW_SMS_PICKER`, so the picker opens whether or not contacts
        // access is granted.
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.READ_CONTACTS,
                { firePresenterEvent(Events.SHOW_SMS_PICKER) },
                { firePresenterEvent(Events.SHOW_SMS_PICKER) },
                139,
                getString(R.string.tPermissionContacts))
    }

    fun createGroupChat(buddyList: List<String>): Single<ChatRoomApiImpl.StartNewGroupChatResult> {
        return chatApi.chatRoomApi.createGroupChat(buddyList)
    }

    /**
     * Both menu flowables follow the tab stream and are true only on the Rooms tab.
     */
    val menuItemNewVisible: Flowable<Boolean>
        get() = getConversationTabFlowable().map { it == ConversationTab.Rooms }

    val menuItemSearchVisible: Flowable<Boolean>
        get() = getConversationTabFlowable().map { it == ConversationTab.Rooms }

    enum class Events : IPresenterEventTypeEnum {
        OPEN_PRESENCE_CHANGE_SCR, SHOW_BUDDY_SELECTOR, PRESENCE_UPDATE, TAB_UPDATE, REMOTE_PRESENCE_UPDATE, SHOW_ERROR, MESSAGE_RECEIVED,
        GO_TO_SESSION_DETAILS, FILTER_TYPE_CHANGED, SESSIONS_UPDATED, SHOW_CONTACT_SELECTOR, GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_CHAT_ROOM_SCREEN, GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_TOAST, UPDATE_FAB, SHOW_SMS_PICKER, HIDE_SEARCH_VIEW,
        REFRESH_ADAPTER, SHOW_CONTACT_PICKER
    }

    var savedEventData: Any? = null

    private val mAddContactDataToExistingContactSaga: AddContactDataToExistingContactSaga = AddContactDataToExistingContactSaga()

    fun addContactDataToExistingContactSaga(): AddContactDataToExistingContactSaga = mAddContactDataToExistingContactSaga

    /**
     * Holds the selected conversation across the contact-permission request and the contact
     * picker. `conversationSelectedAndPopupItemClicked` must run before `contactSelected`, or
     * `handleAddToExisting` gets null and does nothing.
     */
    inner class AddContactDataToExistingContactSaga {

        private var mConversationListItem: ConversationListItemData? = null

        fun conversationSelectedAndPopupItemClicked(item: ConversationListItemData) {
            mConversationListItem = item
            val permissions = HashSet<String>()
            permissions.add(Manifest.permission.READ_CONTACTS)
            permissions.add(Manifest.permission.WRITE_CONTACTS)

            // The picker is shown only when both contacts permissions are granted. The denial
            // callback is null.
            mLazy.permissionHelper.executeDependingOnMultiplePermissions(permissions, {
                if (mConversationListItem != null) {
                    firePresenterEvent(Events.SHOW_CONTACT_PICKER)
                }
            }, null,
                    133,
                    getString(R.string.tPermissionContacts))

        }

        fun contactSelected(androidContactId: String) {
            handleAddToExisting(androidContactId, mConversationListItem)
        }
    }

    /**
     * These are getters without backing fields, so each use reads the current object from the
     * graph.
     */
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val imStatusChangePresenterEditabilityDecider: PresenceChangePresenter.EditabilityDecider
        get() = BriaSipGraph.imStatusChangePresenterEditabilityDecider

    private val ownPresenceManager: OwnPresenceManager get() = BriaGraph.ownPresenceManager
    private val chatApi: ChatApi get() = BriaGraph.chatApi
    private val imData: ImData get() = BriaGraph.imData

    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val sipBuddies: SipBuddies get() = BriaGraph.sipBuddies

    private val contactsApi: ContactsApi get() = BriaGraph.contactsApi

    private val findContactByNumber: (String) -> FindContactResult? get() = BriaGraph::findContactByNumber

    private val sipBuddyAccounts: SipBuddyAccounts get() = BriaGraph.sipBuddyAccounts
    /**
     * All six sources have emitted before `combineLatest` first fires. The contacts stream gets
     * `startWith` for this, and the two processors have defaults. The 200 ms debounce merges
     * bursts of changes into one rebuild.
     */
    val data: Flowable<ConversationListAdapter.Data> =
        combineLatest(
                manualSignalProcessor,
                contactsApi.observable.toFlowable(BackpressureStrategy.LATEST).startWith(GenericSignal),
                sipBuddies.buddiesFlowable,
                xmppBuddies.buddiesFlowable,
                conversationTabProcessor,
                searchStringProcessor
            )
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { (_, _, _, _, filterType, searchString) ->

                val listItemData = mutableListOf<ConversationListItemData>()
                // Each tab rebuilds its list from scratch. SMS entries come ordered by
                // modification time and are wrapped as one-on-one conversations.
                when (filterType) {
                    ConversationTab.People -> {
                        val conversations = imData.allConversationsForPeopleTab
                        addConversations(conversations, listItemData)
                    }
                    ConversationTab.SMS -> {
                        val conversations = imData.getAllSmsConversationsByModTime().map { Conversation.OneOnOne(it) }
                        addConversations(conversations, listItemData)
                    }
                    ConversationTab.Rooms -> {
                        val allChatRooms = imData.chatRepo.allChatRooms
                                .let { chatRooms ->
                                    if (searchString.isEmpty()) {
                                        chatRooms
                                    } else {
                                        chatRooms
                                            .filter {
                                            // Room search is case-insensitive and matches either
                                            // the name or the description. An empty search keeps
                                            // every room.
                                            it.name.contains(searchString, true) or it.description.contains(searchString, true)
                                        }
                                    }
                                }
                        allChatRooms.forEach { listItemData.add(ConversationListItemData(context, it)) }
                    }
                    else -> throw IllegalArgumentException("Unexpected filter: $filterType")
                }

                // `replay(1).refCount()` shares one upstream between subscribers and hands a new
                // subscriber the latest list. The upstream is dropped when the last subscriber
                // leaves. `doOnNext` comes after `refCount`, so it runs for each subscriber on
                // each list.
                ConversationListAdapter.Data(listItemData, searchString)
            }
            .onBackpressureLatest()
            .replay(1)
            .refCount().doOnNext {
                cachedData = it
                firePresenterEvent(Events.SESSIONS_UPDATED)
            }

    /**
     * Appends items in the input order. One-on-one conversations without a last message date are
     * left out. Chat rooms are always added.
     */
    private fun addConversations(conversations: List<Conversation>, listItemData: MutableList<ConversationListItemData>) {
        // one-on-ones and smses..
        conversations.forEach { conversation ->
            when (conversation) {
                is Conversation.OneOnOne -> {
                    val conversationListItemData = ConversationListItemData(context, conversation.entity)
                    if (conversation.entity.isSMSType) {
                        val participantsSet = ParticipantsSet(conversation.entity.participants)
                        // SMS items are added at once with their raw data. The contact lookup
                        // fills in name and avatar later on a worker thread and fires
                        // `REFRESH_ADAPTER`.
                        findContactByNumberAsync(conversationListItemData, participantsSet)
                    }
                    // Every one-on-one conversation must have a stored id, or the `!!` throws.
                    val id = conversation.entity.id!!
                    conversationListItemData.noOfUnreadMsgs = imData.getNumberOfUnreadMessagesForConversation(id)
                    if (!TextUtils.isEmpty(conversationListItemData.lastMessageDate)) {
                        listItemData.add(conversationListItemData)
                    } else Unit
                }
                is Conversation.ChatRoom -> {
                    val conversationListItemData = ConversationListItemData(context, conversation.entity)
                    listItemData.add(conversationListItemData)
                }
            }.let { ensure }
        }
    }

    /** Note: blocks the calling thread until the search string is available. */
    fun getActiveSearchString(): String {
        // The search processor always has a value (it starts with an empty string), so this
        // returns the latest search text.
        return searchStringProcessor.blockingFirst()
    }

    private fun findContactByNumberAsync(conversationListItemData: ConversationListItemData,
            participantsSet: ParticipantsSet) {

        // Each participant address is paired with its matching contact, or with null when no match
        // is found. Because `let` is not null-safe here, unmatched addresses are kept as null
        // pairs instead of being dropped.
        ThreadExecutors.scheduleWork(Runnable {
            val buddiesAndPhoneNumbers: List<Pair<String, Contact?>> =
                participantsSet.list.map { it.remoteAddress }.map { numOrUri ->
                    findContactByNumber(numOrUri)?.legacyContactResult.let { numOrUri to it }
                }

            if (buddiesAndPhoneNumbers.isNotEmpty()) {
                // For one participant, the item changes only on a match. Name, avatar and the
                // matched flag are set, and then `REFRESH_ADAPTER` fires. No match leaves it as it
                // was.
                if (buddiesAndPhoneNumbers.size == 1) {
                    // set contact name and avatar as presence owner name
                    val contactResult = buddiesAndPhoneNumbers[0].second
                    contactResult?.let {
                        conversationListItemData.updateDisplayData(it.displayName, it.avatarObj)
                        conversationListItemData.isContactMatched = true
                        firePresenterEvent(Events.REFRESH_ADAPTER)
                    }
                } else {
                    // set name unknown list as presence owner name
                    val knownOrUnknownNames: List<String?> = buddiesAndPhoneNumbers.map { (numOrUri, contact) ->
                        if (contact != null) {
                            contact.displayName
                        } else {
                            Participant.getNickName(numOrUri)
                        }
                    }
                    conversationListItemData.setBuddyDispplayName(
                            ParticipantsSet.getShortParticipantList(context, knownOrUnknownNames))

                    // set first Buddy avatar as presence owner avatar
                    buddiesAndPhoneNumbers[0].second?.let {
                        conversationListItemData.setAvatar(it.avatarObj)
                        conversationListItemData.isContactMatched = true
                    }
                    firePresenterEvent(Events.REFRESH_ADAPTER)
                }
            }
        })
    }

    fun handleExplicitUserNavigation() {

        // IM and group chat unread thread counts are added together. Each tab reduces to whether
        // it has any unread thread.
        val imUnread = Flowables.combineLatest(imData.getUnreadImThreadCountFlowable(), imData.getUnreadGroupChatThreadCountFlowable())
            .map { (x, y) -> x.toInt() + y.toInt() }
            .map { it > 0 }
        val smsUnread = imData.getUnreadSmsThreadCountFlowable().map { it > 0 }
        val roomUnread = imData.getUnreadRoomCountFlowable().map { it > 0 }
        var disposable: Disposable? = null
        // `firstOrError` takes only the first combined state and then ends. This subscription is
        // not added to `disposables`.
        disposable = Flowables.combineLatest(imUnread, smsUnread, roomUnread).firstOrError().subscribe({
            val (imUnread, smsUnread, roomUnread) = it
            disposable?.dispose()

            // Tabs are added in the order People, SMS, Rooms. The first one with unread threads
            // wins. For example, if the current tab is People and only SMS and Rooms have unread
            // threads, the list moves to SMS.
            val availableTabsToBeSelected = mutableSetOf<ConversationTab>()
            if (imUnread) {
                availableTabsToBeSelected.add(ConversationTab.People)
            }
            if (smsUnread) {
                availableTabsToBeSelected.add(ConversationTab.SMS)
            }
            if (roomUnread) {
                availableTabsToBeSelected.add(ConversationTab.Rooms)
            }
            if (availableTabsToBeSelected.any()) {
                // If the current tab already has unread threads, or no tab does, the selection
                // stays as it is.
                if (availableTabsToBeSelected.contains(conversationTab).not()) {
                    val newSelectedTab = availableTabsToBeSelected.first()
                    Log.d(TAG, "Overriding selected tab to $newSelectedTab")
                    conversationTab = newSelectedTab
                    firePresenterEvent(Events.TAB_UPDATE)
                }
            }

        }, {})
    }

    fun getSMSNumbers(smsNumbers: ArrayList<PhoneNumber>?): ArrayList<PhoneNumber>? {
        // Uses SmsApi conversations when the SMS account is an SmsApi account, and plain SMS
        // conversations otherwise. This includes when no account is chosen.
        val imConversations = imData.getAllConversationsByType(
                if (getSMSAccount()?.type == EAccountType.SmsApi) ChatType.SMS_API else ChatType.SMS)
        // Rewrites matching numbers in place in the passed list, using the number stored in the
        // conversation. If several conversations match, the last one wins. A null list is returned
        // as null.
        smsNumbers?.forEach {
            val number = it.number
            for (conv in imConversations) {
                val buddy = Participant(conv.remoteKey)
                val strippedBuddyNumber = ImpsUtils.getUsernameFromAddress(buddy.remoteAddress)
                if (ImpsUtils.isSameSMSNumber(strippedBuddyNumber, number)) {
                    Log.d(TAG, "SMS number '$number' matches with '$buddy'")
                    it.number = strippedBuddyNumber
                }
            }
        }
        return smsNumbers
    }

    companion object {
        private const val TAG = "ConversationListPresenter"
        const val KEY_SHOW_SESSION_TYPE = "SESSION_TYPE"

        /**
         * Upper bound in milliseconds for `getMessageDelFailedErrorTime`.
         */
        private const val MAX_ERROR_DISPLAY_TIME = 10000
    }
}
