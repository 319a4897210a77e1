/*
 * Presents the member list of one chat room and the actions on its members: calling, messaging,
 * inviting, removing and re-inviting. Participants reach participantsSubject from three places:
 * the room record for public rooms, repository room-update events, or a local removal. The data
 * property combines that set with the debounced search text, buddy presence, name formatter, query
 * filter and comparator to build filtered, sorted Items. Results and failures reach the view as
 * presenter events. initForRoom must run first, because it sets chatRoomId and loads chatRoom, and
 * inviteMembers, activeMembers and tentativeMembers throw while chatRoom is still null.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.graphics.Bitmap
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class ChatRoomMembersPresenter : AbstractPresenter() {
    /**
     * DATA_LOADED carries a Boolean that is true when there is nothing to show, whether because
     * the list is empty or because a request failed; DATA_LOADING is fired before the room is
     * read.
     */
    enum class Events: IPresenterEventTypeEnum {
        SHOW_NUMBER_CHOOSER_FOR_CALL,
        GO_TO_IM_CONVERSATION,
        SHOW_MESSAGE_LONG,
        DATA_LOADED,
        DATA_LOADING,
        GO_UP,
        SHOW_SNACK,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG
    }

    /**
     * Serialized so that onNext calls from different threads are delivered one at a time;
     * addMemberVisibleObservable emits nothing until initForRoom pushes a room here.
     */
    private val chatRoomSubject = BehaviorSubject.create<ChatRoom>().toSerialized()
    /**
     * Starts with an empty set so the combined data stream can emit before any members arrive;
     * later values replace the whole set rather than adding to it.
     */
    private val participantsSubject = BehaviorSubject.createDefault(setOf<Participant>())
    /**
     * Starts empty so queryTokens emits once without any user input, which combineLatest in data
     * needs.
     */
    private val searchStringSubject = BehaviorSubject.createDefault<String>("")

    /**
     * These getters read BriaGraph on every access, so nothing is cached in the presenter.
     */
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val singleTouchToCallHelper: SingleTouchToCallHelper get() = BriaGraph.singleTouchToCallHelper
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val chatRoomApi: ChatRoomApiImpl get() = BriaGraph.chatRoomApi
    private val chatRoomRepo: ChatRepoImpl get() = BriaGraph.CHAT_REPO
    private val toaster: Toaster get() = BriaGraph.toaster
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val queryFilter: Observable<QueryFilter> get() = BriaGraph.queryFilter
    private val xmppBuddyComparator: Flowable<XmppBuddyComparator> get() = BriaGraph.xmppBuddyComparator
    private val networkStateReceiver: NetworkStateReceiver get() = BriaGraph.networkStateReceiver

    /**
     * Replaced by initForRoom and then filled from the loaded room.
     */
    var adapterState = ChatRoomMembersAdapter.State()
    /**
     * Every repository room update is matched against this id, so its current value decides which
     * updates reach participantsSubject.
     */
    var chatRoomId: Long = 0

    /**
     * Stays null until initForRoom loads the room; most methods skip work when it is null, but a
     * few use !! and throw.
     */
    var chatRoom: ChatRoom? = null
    val compositeDisposable = CompositeDisposable()

    init {
        // Updates arrive as lists of rooms and are flattened and kept only for this room. For
        // group chats only members are published; for other types owners are added in, so for
        // example 1 owner plus 3 members yields 4 participants.
        chatRoomRepo.onRoomUpdatedObservable
            .flatMapIterable { roomMembers -> roomMembers }
            .filter { it.id == chatRoomId }
            .subscribe({ room ->
                this.participantsSubject.onNext (
                    (if (room.isGroupChat)
                        room.members
                    else
                        room.owners + room.members)
                            as Set<Participant>
                )
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(compositeDisposable)

        // A failure for this room's chat key shows a retry message and ends the loading state by
        // reporting an empty result.
        chatRoomApi.onErrorEventObservable
            .filter { it.chatKey == chatRoom?.chatKey }
            .subscribe({
                firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                firePresenterEvent(Events.DATA_LOADED, true)
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(compositeDisposable)
    }

    /**
     * Resets per-room state and clears the search, then loads the room away from the caller.
     * Public rooms publish owners plus members straight from the record. Private rooms ask the
     * server for the member list, and the answer arrives through the room-update subscription in
     * init. When that request cannot be sent, loading ends with an error message. A missing room
     * navigates up.
     */
    fun initForRoom(chatRoomId: Long) {
        this.chatRoomId = chatRoomId
        adapterState = ChatRoomMembersAdapter.State()

        filterBy("")

        firePresenterEvent(Events.DATA_LOADING)

        offloadLightWork {
            chatRoom = chatRoomRepo.getChatRoom(chatRoomId)

            if (chatRoom == null) {
                CrashInDebug.with("ChatRoomMembersPresenter", "Chat room not found for id: $chatRoomId")
                firePresenterEvent(Events.GO_UP)
                return@offloadLightWork
            }

            chatRoom?.let {
                chatRoomSubject.onNext(it)

                adapterState.isPublicRoom = it.publicRoom
                // isGroupChat is true only when the stored type id equals PCR_GROUPCHAT's.
                adapterState.isGroupChat = it.type == ChatType.PCR_GROUPCHAT.typeId
                adapterState.isOwner = it.isUserOwner
                if (it.publicRoom) {
                    participantsSubject.onNext((it.owners + it.members))
                } else {
                    val requestSent = chatRoomApi.requestMembersList(it)
                    if (!requestSent) {
                        firePresenterEvent(Events.DATA_LOADED, true)
                        firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tSomethingWrongTryAgain))
                    }
                }
            }
        }
    }

    /**
     * Messaging needs the buddy's own account to be registered, and that account must either be of
     * Xmpp type or have IM presence enabled. On success the view gets a bundle holding one buddy
     * key and the XMPP conversation type.
     */
    fun sendMessageTo(buddy: XmppBuddy){
        val profile = accounts.getAccount(buddy.key.accountIdentifier)

        if (profile != null
            && profile.state == ERegistrationState.Registered
            && (profile.getType() == EAccountType.Xmpp || profile.getBool(EAccountSetting.IsIMPresence))
        ) {
            val bundle = Bundle()
            val buddyIds = ArrayList<String>()
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(buddy)
            buddyIds.add(buddyKey)
            bundle.putStringArrayList("BUDDY_IDS", buddyIds)
            bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
            firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
        }
    }

    /**
     * Sends the removal and at once publishes the loaded room's owners plus members without that
     * participant, without waiting for the server. A participant whose key cannot be converted
     * yields null, never equals the given key, and so stays in the list.
     */
    fun removeFromChatRoom(xmppChatParticipantKey: XmppChatParticipantKey) {
        chatRoom?.let {
            chatRoomApi.removeMember(it, xmppChatParticipantKey.jid)

            offloadLightWork {
                participantsSubject.onNext(
                    (it.owners + it.members).filterNot { participant ->
                        BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(participant.key) == xmppChatParticipantKey
                    }.toSet()
                )
            }
        }
    }

    /**
     * With no primary account nothing is looked up. One number is called at once, several make the
     * view show a chooser, and none is only logged.
     */
    fun call(buddy: XmppBuddy) {
        if (accounts.primaryAccount == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))
            return
        }

        val numbers = ChooseNumberOfBuddyPresenter.getNumbers(buddy)

        when {
            numbers.isEmpty() -> Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
            numbers.size == 1 -> callXmppNumber(buddy, numbers.first())
            numbers.size > 1 -> {
                firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_FOR_CALL, buddy)
            }
        }
    }

    /**
     * Resolves the key to a buddy by scanning all known buddies; a null key or an unknown buddy
     * ends the call silently, apart from the debug crash report.
     */
    fun callXmppNumber(xmppChatParticipantKey: XmppChatParticipantKey?, number: String?) {
        if (xmppChatParticipantKey == null) {
            return
        }
        val xmppBuddy = xmppBuddies.allBuddies.firstOrNull() {
            it.key == xmppChatParticipantKey
        }

        if (xmppBuddy == null) {
            CrashInDebug.with(TAG, "buddy not found for xmppChatParticipantKey: $xmppChatParticipantKey")
            return
        }

        callXmppNumber(xmppBuddy, number)
    }

    /**
     * Uses the primary account, not the buddy's account. With single-touch calling on, the number
     * is dialed at once; otherwise the view gets a dialog built around the number wrapped as a
     * softphone phone number.
     */
    private fun callXmppNumber(buddy: XmppBuddy, number: String?) {
        val account = accounts.primaryAccount

        if (account == null) {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoActiveAccount))

            return
        }

        if (number.isNullOrBlank()) {
            Log.fail(TAG, "Number is blank.")
            return
        }

        val displayName = xmppBuddyNameFormatterHolder.current.formatNameForDisplay(buddy).toString()

        if (singleTouchToCallHelper.shouldCallOnSingleTouch(account)) {
            phoneCtrl.call(number, account, displayName)
        } else {
            val params = PhoneActionsDialogParams(
                contactName = displayName,
                phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, number))
            firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, params)
        }
    }

    /**
     * Payload of SHOW_PHONE_ITEM_ACTIONS_DIALOG.
     */
    data class PhoneActionsDialogParams(
        val contactName: String?,
        val phoneNumber : PhoneNumber
    )

    /**
     * A null search becomes "", so clearing the field resets the filter instead of leaving the
     * last query.
     */
    fun filterBy(searchString: String?) = searchStringSubject.onNext(searchString ?: "")

    /**
     * Only the network state is checked; the invitation-sent message is shown as soon as the
     * request is handed to the API, whatever the server later answers.
     */
    fun resendInvitation(buddy: XmppBuddy) {
        if (networkStateReceiver.activeNetworkEvent.hasNetwork) {
            chatRoomApi.reInviteToPrivateRoom(chatRoomId, buddy)
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tChatRoomInvitationSent))
        } else {
            firePresenterEvent(Events.SHOW_SNACK, getString(R.string.tNoInternetConnection))
        }
    }

    override fun onDestroy() {
        // clear() disposes the init subscriptions while leaving the container usable.
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Replaces the room's invited set with exactly the given buddies, then sends the invitations.
     * Public rooms only get a message, chosen by whether there is network. Private rooms go on to
     * trackSuccessOfInvite.
     */
    fun inviteMembers(buddies: List<XmppBuddy>) {
        chatRoom!!.let {
            it.invited.clear()
            val buddyKeys = buddies.map { buddyKey -> buddyKey.buddyKey }.toSet()
            it.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyKeys))
            chatRoomApi.inviteMembers(it)

            if (chatRoom == null || chatRoom?.publicRoom == true) {
                firePresenterEvent(
                    Events.SHOW_SNACK,
                    if (networkStateReceiver.activeNetworkEvent.hasNetwork) {
                        getString(R.string.tCollab_Error_InviteViaChatSuccess)
                    } else {
                        getString(R.string.tNoInternetConnection)
                    }
                )
            } else {
                trackSuccessOfInvite(
                    it,
                    buddyKeys
                )
            }
        }
    }

    /**
     * The check takes about four seconds: it waits two seconds, asks for the member list, waits
     * two more and then reads the stored room. For example, if a and b were invited and only a is
     * now a member or owner, containsAll is false and a long toast names the room.
     */
    private fun trackSuccessOfInvite(chatRoom: ChatRoom, newBuddyKeys: Set<String>) {
        // Re-request the member list and warn if any invitee is still missing from the room
        offloadLightWork {
            Thread.sleep(2000)
            chatRoomApi.requestMembersList(chatRoom)
            Thread.sleep(2000)
            val updatedChatRoom = chatRoomRepo.getChatRoom(chatRoom.id)

            if (updatedChatRoom == null) {
                CrashInDebug.with("ChatRoomMembersPresenter", "Chat room not found.")
                return@offloadLightWork
            }

            val chatRoomMembers = updatedChatRoom.members.setOfBuddyKeys + updatedChatRoom.owners.setOfBuddyKeys
            if (!chatRoomMembers.containsAll(newBuddyKeys)) {
                val tChatRoomFailedToAddMembersToRoom  = String.format(getString(R.string.tChatRoomFailedToAddMembersToRoom), chatRoom.name)
                toaster.toastLongWhenInForeground(tChatRoomFailedToAddMembersToRoom)
            }
        }
    }
    /**
     * False when no room is loaded yet.
     */
    fun amIOwner(): Boolean {
        return chatRoom?.isUserOwner ?: false
    }

    /**
     * The 200 ms debounce turns a burst of keystrokes into a single token set; each access builds
     * a new chain.
     */
    private val queryTokens: Observable<QueryFilter.QueryTokens> get() =
        searchStringSubject
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { QueryFilter.getQueryTokens(it) }

    /**
     * Builds a new stream on each access. Presence is seeded with startWith(1) because
     * combineLatest emits only after every source has emitted once. The 300 ms debounce collapses
     * bursts, such as a presence change arriving together with a new member set, into a single
     * rebuild.
     */
    val data: Observable<List<Item>>
        get() {
            val buddyStatusStream = xmppBuddies.buddyPresenceChangedFlowable.toObservable().startWith(1)
            val buddyNameFormatterStream = xmppBuddyNameFormatterHolder.flowable.toObservable()
            val queryFilterStream = queryFilter
            val comparatorStream = xmppBuddyComparator.toObservable()

            return combineLatest(
                participantsSubject,
                queryTokens,
                buddyStatusStream,
                buddyNameFormatterStream,
                queryFilterStream,
                comparatorStream
            )
                .debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (xmppParticipants, queryTokens, _, xmppBuddyNameFormatter, queryFilter, xmppBuddyComparator) ->

                    val participantsKeyList = xmppParticipants.map {
                        // Keys that cannot be converted are reported and then dropped by
                        // filterNotNull, so they never appear as items.
                        val buddyKey = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(it.key)
                        if(buddyKey == null) CrashInDebug.with("ChatRoomMembersPresenter", "Could not convert '${it.key}' to chatParticipantKey")
                        buddyKey
                    }.filterNotNull()

                    val filteredParticipantsKeyList = participantsKeyList.filter {
                        // Drops the user's own entry, found by comparing the participant's raw jid
                        // with the room's account id.
                        it.jid.rawValue != chatRoom?.accountId
                    }

                    val participantBuddyPairs = filteredParticipantsKeyList.map {
                        // The buddy may be null for participants who are not known buddies; such
                        // rows fall back to the raw jid for matching, sorting and display.
                        it to xmppBuddies.getBuddy(it)
                    }

                    val matchingParticipantBuddyPairs = participantBuddyPairs.filter {
                        val nameInfo = it.second?.let { xmppBuddyNameFormatter.formatNameForDisplay(it) }
                            ?: it.first.jid.rawValue

                        queryFilter.isMatch(nameInfo, queryTokens)
                    }


                    // Sorts by the formatter's sort name or the raw jid, then distinct removes
                    // pairs whose key and buddy are both equal.
                    val sortedKeysList = matchingParticipantBuddyPairs.sortedBy {
                        it.second?.let { xmppBuddyNameFormatter.formatNameForSorting(it).toString() }
                            ?: it.first.jid.rawValue
                    }.distinct()

                    val itemsList = sortedKeysList.map {
                        val displayName = it.second?.let { xmppBuddyNameFormatter.formatNameForDisplayAndSignifySortOrder(it) }
                            ?: it.first.jid.rawValue

                        // colorizeMatches marks the matched query tokens in the name; a null
                        // result becomes an empty name.
                        val nameForDisplay = queryFilter.colorizeMatches(displayName, queryTokens) ?: ""

                        Item(
                            xmppChatParticipantKey = it.first,
                            xmppBuddy = it.second,
                            nameForDisplay = nameForDisplay,
                            rawAvatar = it.second?.vCard?.rawAvatar,
                            avatarIcon = it.second?.avatarIcon
                        )
                    }

                    // Fired inside map on the debounce's computation scheduler, before the list is
                    // passed downstream; true tells the view the filtered list is empty.
                    firePresenterEvent(Events.DATA_LOADED, itemsList.isEmpty())

                    itemsList
                }
        }

    /**
     * Taken from the loaded room record, not from participantsSubject, so local removals and later
     * server updates are not reflected.
     */
    val activeMembers: Set<String>
        get() {
            return this.chatRoom!!.let {
                (it.members + it.owners).map { participant -> participant.key }.toSet()
            }
        }

    /**
     * Keys of the room's invited set, which inviteMembers replaces.
     */
    val tentativeMembers: Set<String>
        get() {
            return this.chatRoom!!.let {
                 it.invited.map { contactId -> contactId.key }.toSet()
            }
        }

    val settings: Settings
        get() {
            return BriaGraph.settings
        }

    /**
     * Public rooms always show the add action; private rooms show it to owners, or for any group
     * chat. BehaviorSubject replays the latest room to late subscribers.
     */
    val addMemberVisibleObservable: Observable<Boolean>
        get() = chatRoomSubject.map {
            when (it.publicRoom) {
                false -> amIOwner() || it.type == ChatType.PCR_GROUPCHAT.typeId
                true -> true
            }
        }

    /**
     * Equality looks only at nameForDisplay and the avatar bytes, ignoring the key and the buddy.
     * Two participants with the same display name and no avatars therefore compare equal. hashCode
     * uses the name alone, which keeps equal items hashing alike.
     */
    class Item(
        val xmppChatParticipantKey: XmppChatParticipantKey,
        val xmppBuddy: XmppBuddy?,
        var nameForDisplay: CharSequence,
        val rawAvatar: ByteArray?,
        val avatarIcon: Bitmap?
    ) {
        override fun equals(other: Any?): Boolean {
            val sameClass = other?.javaClass == this.javaClass
            if (!sameClass) {
                return false
            }
            val otherItem = other as Item

            return this.nameForDisplay == otherItem.nameForDisplay &&
                    (this.rawAvatar contentEquals otherItem.rawAvatar)
        }

        override fun hashCode(): Int {
            return nameForDisplay.hashCode()
        }
    }
}

private const val TAG = "ChatRoomMembersPresenter"
