/*
 * Maintains the participant list for a VCCS conference call screen. It turns ParticipantManager
 * statuses into ParticipantListItemData, and also tracks invited XMPP buddies and participants who
 * have left. The calls listener and the weak collaboration observer are registered in onCreate,
 * and they drive incremental updates; onSubscribe does a full reload, and onDestroy detaches both.
 * The three lists are changed under mParticipantsLock. The setters of activeParticipants and
 * invitedParticipants fire their own presenter events, so every assignment notifies the view. Chat
 * invitations are queued, then sent once the invite URL observable emits.
 */
package com.lanvino.voip.ui.call.vccs

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.LinkedList
import java.util.Queue

class VccsParticipantListPresenter
    : AbstractPresenter() {

    // These getters read BriaGraph on every access rather than caching the dependency once.
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val chatApi: ChatApi get() = BriaGraph.chatApi
    private val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    // Holds a function reference, so it is invoked as findContactByNumber(number) inside
    // convertToSimpleItem.
    private val findContactByNumber get() = BriaGraph::findContactByNumber
    private val accounts: IAccounts get() = BriaGraph.accounts

    val activeParticipantsAdapterState = VccsActiveParticipantsAdapter.AdapterState(LinkedHashSet())

    private var mInviteDisposable: Disposable? = null

    // Each assignment is sorted by participantHandle in ascending order and then fires
    // ACTIVE_PARTICIPANTS_UPDATED; for example, handles [5, 2, 9] are stored as [2, 5, 9].
    var activeParticipants: List<ParticipantListItemData> = emptyList()
        private set(value) {
            field = value.sortedWith(Comparator { o1, o2 -> o1.participantHandle.compareTo(o2.participantHandle) })
            firePresenterEvent(Events.ACTIVE_PARTICIPANTS_UPDATED)
        }

    // Stored in the order given; each assignment fires INVITED_PARTICIPANTS_CHANGED.
    var invitedParticipants: List<XmppBuddy> = emptyList()
        private set(value) {
            field = value
            firePresenterEvent(Events.INVITED_PARTICIPANTS_CHANGED)
        }

    // Kept sorted by timeLeft, newest first, via sortParticipants; outside callers get only a copy
    // from getParticipantsThatHaveLeft.
    private val participantsThatHaveLeft: MutableList<ParticipantListItemData> = mutableListOf()
    private val mParticipantsLock = Any()

    // Acts only when the ended call has the same callId as the conference call; other calls ending
    // leave the lists untouched.
    private val mCallsListener: ICallsApiListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            val conferenceCall = collaborationController.conferenceCall
            if (conferenceCall != null && conferenceCall.callId == endedCall.callId) {
                synchronized(mParticipantsLock) {
                    // Clearing through the setters fires ACTIVE_PARTICIPANTS_UPDATED and
                    // INVITED_PARTICIPANTS_CHANGED before CONFERENCE_FINISHED, which is fired
                    // after the lock is released.
                    activeParticipants = emptyList()
                    invitedParticipants = emptyList()
                    participantsThatHaveLeft.clear()
                }

                firePresenterEvent(Events.CONFERENCE_FINISHED)
            }
        }
    }

    // True when no conference is monitored or when the monitored conference uses guest access.
    val hidePrivateChat: Boolean
        get() = collaborationController.monitoredConference.let { it == null || it.isGuestAccess }

    // Gives -1 when there is no monitored conference or it has no details.
    val hostParticipantId: Int
        get() = collaborationController.monitoredConference?.details?.socketParticipantNumber ?: -1
    
    private val mVccsObserver: ICollaborationObserver = object : CollabObserverAdapter() {
        override fun onPresenterInfoChanged() {
            loadAllParticipants()
        }

        override fun onNewParticipantList(participants: List<VccsConference.ParticipantStatus>) {
            loadAllParticipants()
        }

        override fun onParticipantListChanged(added: List<VccsConference.ParticipantStatus>,
                                              removed: List<VccsConference.ParticipantStatus>,
                                              updated: List<VccsConference.ParticipantStatus>) {

            ParticipantManager.getSelf()?.let {
                ParticipantManager.removeParticipant(it, added)
                ParticipantManager.removeParticipant(it, removed)
                ParticipantManager.removeParticipant(it, updated)
            }

            // The three conversions share one snapshot approach: each batch reads the voice
            // activity list and the presenter handle once.
            synchronized(mParticipantsLock) {
                val addedItems = convertAllToSimpleItems(added)
                val removedItems = convertAllToSimpleItems(removed)
                val updatedItems = convertAllToSimpleItems(updated)

                // Entries whose handle appears in removed or updated are dropped, then updated and
                // added items are appended, and the setter re-sorts the result. Example: active
                // [1, 2, 3], removed [2], updated [3'], added [4] gives [1, 3', 4]. An added
                // handle that is already active is kept twice.
                activeParticipants = activeParticipants
                        .filter { a -> !removedItems.any { it.participantHandle == a.participantHandle } }
                        .filter { a -> !updatedItems.any { it.participantHandle == a.participantHandle } }
                        .plus(updatedItems)
                        .plus(addedItems)

                // Invited buddies whose JID matches an added participant's xmppUsername have
                // joined, so they leave the invited list.
                invitedParticipants = invitedParticipants
                        .filter { !added.map { it.xmppUsername }.contains(it.key.jid.rawValue) }
                // A rejoining participant leaves this list only when its new item equals the
                // stored one under ParticipantListItemData equality.
                participantsThatHaveLeft.removeAll(addedItems)
                participantsThatHaveLeft.addAll(removedItems)
                // sortParticipants takes mParticipantsLock again, which works because JVM monitors
                // are reentrant.
                sortParticipants()
            }

            // This batch event is fired outside the lock, after the per-list events the setters
            // fired inside it.
            firePresenterEvent(Events.PARTICIPANTS_UPDATED)
        }

        override fun onParticipantVoiceActivityChanged(voiceActivityChange: VccsConference.OnVoiceActivityChanged) {
            synchronized(mParticipantsLock) {
                // A missing conference call counts as not on hold. While on hold the matching
                // item's voice data is cleared and no PARTICIPANT_CHANGED is fired.
                val onHold = collaborationController.conferenceCall?.onHold ?: false
                activeParticipants
                        .filter { it.participantHandle == voiceActivityChange.vccsConferenceParticipantHandle }
                        .forEach {
                            if (onHold) {
                                it.voiceChanges = null
                            } else {
                                it.voiceChanges = voiceActivityChange
                                firePresenterEvent(Events.PARTICIPANT_CHANGED, it.participantHandle)
                            }
                        }
            }
        }

        // Only moderators carry the recording flag, matching how isRecording is derived in
        // convertToSimpleItem.
        override fun onNetworkRecordingChanged(networkRecording: Boolean) {
            synchronized(mParticipantsLock) {
                activeParticipants
                        .filter { it.isModerator }
                        .forEach {
                            it.setNetworkRecoding(networkRecording)
                            firePresenterEvent(Events.PARTICIPANT_CHANGED, it.participantHandle)
                        }
            }
        }
    }

    // Returns a copy taken under the lock, so callers can iterate it without holding
    // mParticipantsLock.
    fun getParticipantsThatHaveLeft(): List<ParticipantListItemData> =
            synchronized(mParticipantsLock) { ArrayList(participantsThatHaveLeft) }

    // Both registrations are undone in onDestroy; the observer is attached weakly, so
    // mVccsObserver is held in a field to keep it reachable.
    override fun onCreate() {
        super.onCreate()

        phoneCtrl.callsApi.addListener(mCallsListener)
        collaborationController.observable.attachWeakObserver(mVccsObserver)
    }

    // Every new subscription rebuilds the active list from ParticipantManager, so a returning view
    // is not left with stale data.
    override fun onSubscribe() {
        super.onSubscribe()
        loadAllParticipants()
    }

    // Replaces only the active list; invited and left lists are kept. Without a monitored
    // conference it fires CONFERENCE_FINISHED but leaves the lists as they are.
    private fun loadAllParticipants() {
        if (collaborationController.monitoredConference != null) {
            debug("Loading all participants...")

            val participants = ParticipantManager.getParticipants(true)

            synchronized(mParticipantsLock) {
                activeParticipants = convertAllToSimpleItems(participants)
            }
        } else {
            debug("No conference available")
            firePresenterEvent(Events.CONFERENCE_FINISHED)
        }
    }

    private fun sortParticipants() =
            synchronized(mParticipantsLock) { participantsThatHaveLeft.sortByDescending { it.timeLeft } }

    // A null list yields an empty result. When there is no presenter, -1 is used as the handle, so
    // no participant is marked as designated presenter.
    private fun convertAllToSimpleItems(participants: List<VccsConference.ParticipantStatus>?): List<ParticipantListItemData> {
        val resultParticipants = LinkedList<ParticipantListItemData>()
        val voiceActivityChangeList = collaborationController.voiceActivityChangeList
        val presenter = ParticipantManager.getPresenter()
        val designatedPresenterHandle = if (presenter != null) presenter.participantNumber else -1
        val xmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current

        if (participants != null) {
            for (i in participants.indices) {
                resultParticipants.add(
                        convertToSimpleItem(
                                participants[i],
                                voiceActivityChangeList.get(participants[i].participantNumber),
                                designatedPresenterHandle,
                                xmppBuddyNameFormatter))
            }
        }

        return resultParticipants
    }

    private fun convertToSimpleItem(participantStatus: VccsConference.ParticipantStatus,
                                    voiceChanges: VccsConference.OnVoiceActivityChanged?,
                                    designatedPresenterHandle: Int,
                                    xmppBuddyNameFormatter: XmppBuddyNameFormatter): ParticipantListItemData {
        val participantHandle = participantStatus.participantNumber
        debug("Converting participant " + participantStatus.displayName + "[" + participantHandle + "] with SIP " + participantStatus.sipUsername)

        // Tests one bit of capabilites, the one the code treats as video; for example, 12 (0b1100)
        // gives true and 4 (0b0100) gives false.
        val hasVideo = participantStatus.capabilites and 0x8 == 0x8
        var displayName = participantStatus.displayName
        // An empty or null display name falls back to the formatted unknown-participant string
        // built from the SIP username.
        if (TextUtils.isEmpty(displayName)) {
            displayName = getString(R.string.tCollab_ParticipantUnknown).format(participantStatus.sipUsername)
        }

        var avatar: Avatar = Avatar.None

        // Name precedence runs as follows: a matching XMPP buddy's formatted name wins. Otherwise
        // a contact found by SIP username is used if its name is non-empty. Otherwise the name
        // resolved above is kept.
        val buddy = xmppBuddies.findByJid(participantStatus.xmppUsername)
        if (buddy != null) {
            avatar = Avatar.of(buddy)
            displayName = xmppBuddyNameFormatter.formatNameForDisplay(buddy).toString()

        } else {
            val result = findContactByNumber(participantStatus.sipUsername)
            val contact = result?.legacyContactResult

            if (contact != null) {
                avatar = contact.avatarObj
                if (!contact.displayName.isNullOrEmpty()) {
                    displayName = contact.displayName
                }
            }

        }

        // Sharing requires the video bit, an active screen share config, and the config's
        // presenterHandle equal to this participant's number.
        val isSharing = if (hasVideo) {
            val screenShareConfig = collaborationController.GetScreenShareConfig()
            screenShareConfig?.isActive == true && participantStatus.participantNumber == screenShareConfig.presenterHandle
        } else false
        // Designated presenter likewise requires the video bit, so a presenter without video shows
        // as neither.
        val isDesignatedPresenter = designatedPresenterHandle == participantStatus.participantNumber && hasVideo
        val isRecording = participantStatus.isModerator && collaborationController.networkRecordingStatus

        return ParticipantListItemData(
                participantHandle,
                displayName,
                avatar,
                participantStatus,
                voiceChanges,
                isSharing,
                isDesignatedPresenter,
                isRecording)
    }

    // Builds the key from the first active XMPP account; it returns an empty string when there is
    // none. A null jid throws only when an account exists.
    fun getBuddyKeyForJid(jid: String?): String {
        val accountList = accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)

        if (accountList.isNotEmpty())
            return BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountList[0].getUserAtDomain(), jid!!)

        return ""
    }

    // Each call queues its buddies and replaces the previous subscription. When the newest
    // subscription gets the invite URL, it sends invites for every queued batch, including batches
    // from earlier calls whose subscriptions were disposed.
    fun invitePeople(buddies: List<XmppBuddy>) {
        val participantsSet = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddies.map { it.buddyKey }.toSet()))
        mPendingChatInvites.add(PendingChatInvite(participantsSet))
        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().inviteUrl
            .subscribe(
                        Consumer<ReactiveCollabApiImpl.ConferenceInvite> { (inviteUrl) ->
                            var successInvite = false
                            // Drains the whole queue, sending the URL to each participant as a
                            // separate XMPP message. INVITE_SUCCESS is fired only if at least one
                            // message was sent; an error from the observable fires INVITE_FAIL
                            // instead.
                            while (!mPendingChatInvites.isEmpty()) {
                                mPendingChatInvites.poll()?.participants?.forEach {
                                    chatApi.sendMessage(ParticipantsSet(it.toString()), inviteUrl, ImConversationData.Kind.Xmpp)
                                    successInvite = true
                                }
                            }

                            if (successInvite) {
                                firePresenterEvent(Events.INVITE_SUCCESS)
                            }
                        },
                        Consumer<Throwable> { firePresenterEvent(Events.INVITE_FAIL) }
                )

        // Buddies already invited are replaced rather than duplicated. Anyone re-invited is
        // removed from the left list, matched by JID.
        synchronized(mParticipantsLock) {
            invitedParticipants = invitedParticipants
                    .filter { !buddies.map { it.key }.contains(it.key) }
                    .plus(buddies)

            participantsThatHaveLeft.removeAll { buddies.map { it.key.jid.rawValue }.contains(it.xmppJid) }
        }

        firePresenterEvent(Events.PARTICIPANTS_UPDATED)
    }

    fun toggleMuteAllParticipant(muteAll: Boolean) {
        collaborationController.setMuteAllParticipant(muteAll)
    }

    fun toggleLockBridgeMute(lockBridgeMute: Boolean) {
        collaborationController.setLockBridgeMute(lockBridgeMute)
    }

    fun isMuteAllParticipantOn(): Boolean {
        return collaborationController.isMuteAllParticipants
    }

    fun isLockBridgeMute(): Boolean {
        return collaborationController.isLockBridgeMute
    }

    fun muteParticipant(newState: Boolean, participantHandle: Int) {
        collaborationController.muteParticipant(newState, participantHandle)
    }

    fun setScreenSharePresenter(id: Int) {
        collaborationController.setScreenSharePresenter(id)
    }

    fun setVideoFloor(id: Int) {
        collaborationController.setVideoFloor(id)
    }

    fun kickParticipant(participantHandle: Int) {
        collaborationController.kickParticipant(participantHandle)
    }

    val isCurrentUserModerator: Boolean
        get() = ParticipantManager.isCurrentUserModerator()

    // The active list is not cleared here, unlike the invited and left lists; pending invites are
    // dropped, so they are never sent.
    override fun onDestroy() {
        super.onDestroy()

        collaborationController.observable.detachObserver(mVccsObserver)
        phoneCtrl.callsApi.removeListener(mCallsListener)
        mPendingChatInvites.clear()

        synchronized(mParticipantsLock) {
            invitedParticipants = emptyList()
            participantsThatHaveLeft.clear()
        }
    }

    enum class Events : IPresenterEventTypeEnum {
        PARTICIPANTS_UPDATED,
        ACTIVE_PARTICIPANTS_UPDATED,
        PARTICIPANT_CHANGED,
        CONFERENCE_FINISHED,
        INVITE_SUCCESS,
        INVITE_FAIL,
        INVITED_PARTICIPANTS_CHANGED
    }

    private val mPendingChatInvites: Queue<PendingChatInvite> = LinkedList()

    // Holds one batch of invitees, waiting until an invite URL arrives.
    private class PendingChatInvite(val participants: ParticipantsSet)
}
