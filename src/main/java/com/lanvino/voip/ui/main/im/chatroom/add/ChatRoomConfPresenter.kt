/*
 * Presenter for a chat-room creation screen. It keeps one mutable ChatRoom draft that the UI
 * setters fill in, and it reports every outcome to the view through presenter events, not return
 * values. handleAccept picks the first registered XMPP account and checks the draft on the io
 * scheduler: field rules first, then duplicate names locally and on the server. Only when both
 * checks pass does it create the room through the chat room API. A BehaviorSubject flag marks a
 * save in progress and rejects a second accept, and cleanup swaps in a fresh draft after success
 * or a forced dismiss.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.ChatRoomFieldValidator
import com.lanvino.common.controller.im.chatroom.getAvatarColor
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class ChatRoomConfPresenter : AbstractPresenter() {
    /**
     * This field is only stored and returned through its getter and setter, so it holds whatever
     * state the view hands in.
     */
    private var stateBundle: Bundle? = null
    private var chatRoomRepo = BriaGraph.CHAT_REPO
    /**
     * This is the draft that every getter and setter works on. cleanup replaces it with a new
     * instance, so any earlier reference to it goes stale.
     */
    private var chatRoom = ChatRoom()
    var title: String
    private val accountsApi: IAccounts
        get() = BriaGraph.accounts
    private val chatRoomApi: ChatRoomApiImpl
        get() = BriaGraph.chatApi.chatRoomApi
    /**
     * It starts as false. It is serialized because values are pushed both from the caller's thread
     * and from the io-scheduler thread that runs validation.
     */
    private val mIsSavingSubject = BehaviorSubject.createDefault(false).toSerialized()
    var disposable = CompositeDisposable()

    init {
        title = context.getString(R.string.tCreatChatRoom)
    }


    enum class SaveError { Timeout }

    enum class Events : IPresenterEventTypeEnum {
        INVALIDATE_MENU,
        PROPERTY_VALIDATION_FAILED,
        ROOM_NAME_DUPLICATED,
        UPDATE_SCREEN,
        NO_ACTIVE_ACCOUNT,
        UPDATE_AVATAR_COLOR,
        DISMISSED,
        SHOW_DISCARD_CHANGES_DIALOG,
        UPDATE_INITIALS,
        CHAT_ROOM_SAVED,
        TOAST
    }


    fun handleAccept() {
        // createDefault makes sure the subject always has a value, so blockingFirst returns the
        // current flag at once.
        if (mIsSavingSubject.blockingFirst() == true) {
            firePresenterEvent(Events.TOAST, getString(R.string.tStillWorking))
            return
        }

        // The name is trimmed before validation, so the duplicate checks compare the trimmed name.
        chatRoom.name = chatRoom.name.trim().trimStart()

        val accounts = accountsApi.getAccounts(AccountsFilter.XMPP)
        // The first registered XMPP account wins. If there is none, the method returns before the
        // saving flag is set.
        var currentAccount = accounts.firstOrNull { it.state == ERegistrationState.Registered }
        if (currentAccount == null) {
            firePresenterEvent(Events.NO_ACTIVE_ACCOUNT)
            return
        }
        // Only set the owner and account ID when no account is assigned yet.
        if (chatRoom.accountId.isEmpty()) {
            chatRoom.owners = ParticipantsSet(getSelfInfoKey(currentAccount))
            chatRoom.accountId = currentAccount.getUserAtDomain()
        }

        // The flag is raised before subscribing, so a second accept during the validation sleep
        // shows the still-working toast.
        mIsSavingSubject.onNext(true)

        // There is no observeOn, so these callbacks and the creation request they start run on the
        // io thread, and events are fired from there.
        disposable.add(
            validateRoom()
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { valid ->
                        if (valid) {
                            dataValidCreateChatRoom()
                        } else {
                            mIsSavingSubject.onNext(false)
                        }
                    }, {
                        mIsSavingSubject.onNext(false)
                        CrashInDebug.with(TAG, it)
                    }
                )
        )
    }

    private fun dataValidCreateChatRoom() {
        // One timestamp is shared, so creation, join and modification times are equal for a new
        // room.
        val now = System.currentTimeMillis()
        chatRoom.creationTime = now
        chatRoom.joinTime = now
        chatRoom.modTime = now

        // A public room drops any pending invitations before it is sent.
        if (chatRoom.publicRoom) chatRoom.invited.clear()

        val disp = chatRoomApi.createRoomSingle(chatRoom)
            .doAfterTerminate {
                mIsSavingSubject.onNext(false)
            }
            .subscribe(
                { rez ->
                    when (rez) {
                        is ChatRoomApiImpl.CreateRoomResultPublic.Success -> {
                            // The created room's id is passed to the view under the "CHAT_ROOM"
                            // key.
                            val args = Bundle(1).apply { putLong("CHAT_ROOM", rez.chatRoom.id) }
                            cleanup()
                            firePresenterEvent(Events.CHAT_ROOM_SAVED, args)
                        }
                        ChatRoomApiImpl.CreateRoomResultPublic.ErrorTimeout -> {
                            Log.d(TAG, "Saving of chat room timed out.")
                            firePresenterEvent(Events.TOAST, getString(R.string.tOperationHasTimedOut))
                        }
                        ChatRoomApiImpl.CreateRoomResultPublic.Error -> {
                            Log.d(TAG, "Generic error while creating chat room.")
                            firePresenterEvent(Events.TOAST, getString(R.string.tAnErrorOccuredWhileCreatingTheChatRoom))
                        }
                    }
                }, {
                    CrashInDebug.with(TAG, it)
                }
            )
        disp.addTo(disposable)
    }

    private fun validateRoom(): Single<Boolean> {
        Log.d(TAG, "ValidateRoom 1")
        // Every early return yields false, and the matching event tells the view why. For example,
        // a local room named "Team" with a different chatKey rejects the name "Team", while the
        // room's own chatKey is excluded.
        return Single.fromCallable {
            val result = ChatRoomFieldValidator.validate(chatRoom, context)
            if (result.isValid) {
                Log.d(TAG, "ValidateRoom 3 checking local room list")
                val list = chatRoomRepo.allChatRooms
                val dupName = list.firstOrNull { it.name == chatRoom.name && it.chatKey != chatRoom.chatKey }
                if (dupName != null) {
                    // Inform caller that the duplicate name check has failed.
                    firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
                    return@fromCallable false
                }

                // Get Room list
                Log.d(TAG, "ValidateRoom 4 get Room list")
                // The server list is requested, and then this thread is blocked for a fixed time.
                // The check below sees only the rooms that arrived within those 2 seconds.
                chatRoomApi.updateRoomList()

                // Wait for the server room list to sync
                Thread.sleep(2000)

                Log.d(TAG, "ValidateRoom 45 Room list Received")

                val serverRooms = chatRoomRepo.serverRoomsRepo.allRooms

                // Check duplicate room
                val duplicate = serverRooms.any { it.name == chatRoom.name }
                if (duplicate) {
                    // Inform caller that the duplicate name check has failed.
                    firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
                }
                // Unlike the local check, the server check compares names only, not chatKeys. It
                // returns true only when no server room has that name.
                return@fromCallable !duplicate

            } else {
                Log.d(TAG, "ValidateRoom 2 not valid property")
                // The validator result goes to the view, so it can show which field failed.
                firePresenterEvent(Events.PROPERTY_VALIDATION_FAILED, result)
                return@fromCallable false
            }
        }
    }

    fun invitedMembersUpdated(buddyList: MutableList<String>) {
        chatRoom.invited.clear()
        // The buddy keys are turned into their string form and wrapped in a new ParticipantsSet
        // that replaces the invited set.
        chatRoom.invited =
            ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyList.toSet()))
    }

    fun getMembersText(): String {
        // The summary covers current members plus pending invitations.
        val all = ParticipantsSet(chatRoom.members)
        all.addAll(chatRoom.invited)

        return all.getShortParticipantList(context)
    }

    fun getInvitedMembers(): String {
        return chatRoom.invited.serializedParticipantKeys
    }

    fun getNameText(): String? {
        return chatRoom.name
    }

    fun getOwnersText(): String = chatRoom.owners.participantsString

    fun getTopicText(): String? = chatRoom.topic

    fun updateTopic(topic: String) {
        chatRoom.topic = topic
    }

    /**
     * Owners count as active members. Both sets hold remote addresses, so an address that appears
     * twice shows up once.
     */
    fun getActiveMembers(): Set<String> = (chatRoom.members + chatRoom.owners).map{ it.remoteAddress }.toSet()
    fun getTentativeMembers(): Set<String> = chatRoom.invited.map{ it.remoteAddress }.toSet()

    fun updateName(name: String) {
        chatRoom.name = name
        // The view is told to refresh the initials and avatar color, because both are derived from
        // the name.
        firePresenterEvent(Events.UPDATE_INITIALS, getInitials())
        firePresenterEvent(Events.UPDATE_AVATAR_COLOR)
    }

    /**
     * When a name gives no initials, for example an empty name, "#" is shown.
     */
    fun getInitials(): String = chatRoom.initials.ifEmpty { "#" }

    fun getAvatarColor() = chatRoom.getAvatarColor()

    /**
     * The account's user@domain is passed for both of the last two key arguments.
     */
    private fun getSelfInfoKey(account: Account) =
        BuddyKeyUtils.getNewBuddyKey(
            EAccountType.Xmpp,
            account.getUserAtDomain(),
            account.getUserAtDomain()
        )

    /**
     * The up and back keys both just fire DISMISSED; neither one shows the discard-changes dialog.
     */
    fun handleDismissRoomUpKey() {
        firePresenterEvent(Events.DISMISSED)
    }

    fun handleDismissRoomBackKey() {
        firePresenterEvent(Events.DISMISSED)
    }

    fun updateDescription(description: String) {
        chatRoom.description = description
    }

    /**
     * This chooses the account the same way handleAccept does, but it overwrites owners and
     * accountId every time. With no registered account it leaves the draft untouched and still
     * fires UPDATE_SCREEN.
     */
    fun setActionNew() {
        val accounts = accountsApi.getAccounts(AccountsFilter.XMPP)
        accounts.asSequence().filter { it.state == ERegistrationState.Registered }.firstOrNull()?.let { acc ->
            chatRoom.owners = ParticipantsSet(getSelfInfoKey(acc))
            chatRoom.accountId = acc.getUserAtDomain()
        }
        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    fun isPublicRoom(): Boolean {
        return chatRoom.publicRoom
    }

    fun getDescriptionText(): String? {
        return chatRoom.description
    }

    /**
     * The draft and the saving flag are reset together, so the next screen starts empty and accept
     * works again.
     */
    fun cleanup() {
        chatRoom = ChatRoom()
        mIsSavingSubject.onNext(false)
    }

    /**
     * The draft is discarded before DISMISSED fires, so nothing unsaved carries over.
     */
    fun forceDismissChatRoom() {
        cleanup()
        firePresenterEvent(Events.DISMISSED)
    }

    fun getStateBundle(): Bundle? {
        return stateBundle
    }

    fun setStateBundle(stateBundle: Bundle?) {
        this.stateBundle = stateBundle
    }

    fun setIsPublic(isPublic: Boolean) {
        chatRoom.publicRoom = isPublic
    }

    /**
     * The subject itself is returned, typed as Subject, so observers get the current flag on
     * subscribe.
     */
    fun isSavingObservable(): Subject<Boolean> = mIsSavingSubject

    companion object {
        private const val TAG = "ChatRoomConfPresenter"
    }
}
