/*
 * Shows the details of one chat room. setChatId loads the room from the repository on a background
 * worker, caches it in chatRoom and creatorName, and fires UPDATE_SCREEN so the view reads the
 * derived getters. onCreate subscribes to repository room updates and swaps in any updated room
 * with the cached id; onDestroy disposes that subscription. Leaving and inviting go through the
 * chat room API and report results as SHOW_INFO events or toasts. Most getters fall back to empty
 * or false without a room, but getActiveMembers and inviteMembers need setChatId to have loaded
 * one first.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.os.Bundle
import android.text.format.DateUtils

import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class ChatRoomDetailsPresenter : AbstractPresenter() {
    /**
     * Each of these getters reads BriaGraph on every access instead of holding the dependency.
     */
    private val chatRoomRepo: ChatRepoImpl get() = BriaGraph.CHAT_REPO
    private val chatApi: ChatApi get() = BriaGraph.chatApi
    private val chatRoomApi: ChatRoomApiImpl get() = chatApi.chatRoomApi
    private val toaster: Toaster get() = BriaGraph.toaster
    private val networkStateReceiver: NetworkStateReceiver get() = BriaGraph.networkStateReceiver
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val buddies: Buddies get() = BriaGraph.buddies

    /**
     * Captured at construction; setChatId refreshes it so names are formatted with the holder's
     * current formatter.
     */
    private var xmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current
    var chatRoom: ChatRoom? = null
        private set
    var creatorName = ""
    private var leaveRoomDisposable: Disposable? = null
    private var roomUpdatedDisposable: Disposable? = null

    fun setChatId(chatId: Long) {
        xmppBuddyNameFormatter = xmppBuddyNameFormatterHolder.current
        offloadLightWork(Runnable {
            // When the repository returns null, nothing is changed and no event fires, so a room
            // cached for an earlier id stays.
            chatRoomRepo.getChatRoom(chatId)?.let { data ->
                chatRoom = data
                // Only the first owner counts, and only when it is an XmppBuddy; any other case
                // leaves creatorName empty.
                creatorName = data.owners?.firstParticipant?.let {
                    (it as? XmppBuddy)?.let {
                        xmppBuddyNameFormatter.formatNameForDisplay(it)
                    }?.toString()
                } ?: ""
                firePresenterEvent(Events.UPDATE_SCREEN)
            }
        })
    }

    val name: String
        get() = chatRoom?.name ?: ""

    val description: String
        get() = chatRoom?.description ?: ""

    val topic: String
        get() = chatRoom?.topic ?: ""

    /**
     * Owners see the creation time together with creatorName, and everyone else sees their join
     * time. Both are made relative to now at day resolution, with FORMAT_SHOW_DATE for the date
     * form.
     */
    val creationInfo: String
        get() {
            chatRoom?.let {
                return if (it.isUserOwner) {
                    val time = DateUtils.getRelativeTimeSpanString(
                            it.creationTime,
                            System.currentTimeMillis(),
                            DateUtils.DAY_IN_MILLIS,
                            DateUtils.FORMAT_SHOW_DATE
                    )
                    context.getString(R.string.tChatRoomCreatedInfo, time, creatorName)
                } else {
                    val time = DateUtils.getRelativeTimeSpanString(
                            it.joinTime,
                            System.currentTimeMillis(),
                            DateUtils.DAY_IN_MILLIS,
                            DateUtils.FORMAT_SHOW_DATE
                    )
                    context.getString(R.string.tChatRoomJoinedInfo, time)
                }
            } ?: return ""
        }

    /**
     * Falls back to -1, while getChatRoomData puts 0 in its bundle when no room is loaded.
     */
    val id: Long
        get() = chatRoom?.id ?: -1

    fun leaveRoom() {
        // Disposing first drops the callbacks of any earlier leave request, so a repeated call
        // reports only once.
        leaveRoomDisposable?.dispose()
        val room = chatRoom
        if (room == null) {
            CrashInDebug.with("ChatRoomDetailsPresenter", "No room.")
            return
        }
        // Checked per account, so the user gets the not-ready message without a request being
        // sent.
        if (!chatApi.isServiceAvailable(room.accountId)) {
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tChatRoomServiceNotReady))
            return
        }
        // If deletion does not complete within 2 seconds, the timeout routes to the error branch
        // and the retry message. On success, GO_UP carries the room id bundle.
        leaveRoomDisposable = chatApi.chatRoomApi.deleteRoomCompletable(room)
                .timeout(2, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe(
                        {
                            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSessionDeleted))
                            firePresenterEvent(Events.GO_UP, getChatRoomData())
                        },
                        { e: Throwable ->
                            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSomethingWrongTryAgain))
                            CrashInDebug.with("ChatRoomDetailsPresenter", e)
                        }
                )
    }


    /**
     * Keys shared by members and owners collapse into one entry. Throws if no room is loaded.
     */
    fun getActiveMembers(): Set<String> =
            (chatRoom!!.members + chatRoom!!.owners).asSequence().map { it.key }.toSet()

    fun getChatRoomData(): Bundle {
        val b = Bundle(1)
        b.putLong("CHAT_ROOM", chatRoom?.id ?: 0)
        return b
    }

    /**
     * Replaces the invited set with exactly these buddies' keys before sending. Private rooms are
     * then checked in the background, while public rooms get a message chosen only by whether a
     * network is present.
     */
    fun inviteMembers(buddies: List<XmppBuddy>) {
        chatRoom!!.invited.clear()
        val newMembersXmppKeys = buddies.map { it.buddyKey }.toSet()
        chatRoom!!.invited = ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(newMembersXmppKeys))
        chatRoomApi.inviteMembers(chatRoom!!)
        if (chatRoom?.publicRoom == false) {
            trackSuccessOfInvite(chatRoom!!, newMembersXmppKeys)
        } else {
            firePresenterEvent(Events.SHOW_INFO, if (networkStateReceiver.activeNetworkEvent.hasNetwork)
                getString(R.string.tCollab_Error_InviteViaChatSuccess) else getString(R.string.tNoInternetConnection))
        }
    }

    /**
     * Waits 2 seconds, asks for the member list, waits 2 more, then rereads the room from the
     * database. For example, inviting {a, b} when the database shows members {a} and owners {c}
     * leaves b missing, so the failure toast appears.
     */
    private fun trackSuccessOfInvite(room: ChatRoom, newBuddyKeys: Set<String>) {
        offloadLightWork(Runnable {
            // check if the invited users were really added to the chat room
            Thread.sleep(2000)
            chatRoomApi.requestMembersList(room)
            Thread.sleep(2000)
            val roomUpdatedFromDb = chatRoomRepo.getChatRoom(room.id)
            if (roomUpdatedFromDb == null) {
                CrashInDebug.with("ChatRoomDetailsPresenter", "Chat room not found.")
                return@Runnable
            }
            val memberCurrrent = roomUpdatedFromDb.members.getSetOfBuddyKeys()
            val ownersCurrent = roomUpdatedFromDb.owners.getSetOfBuddyKeys()
            if (!(memberCurrrent + ownersCurrent).containsAll(newBuddyKeys)) {
                toaster.toastLongWhenInForeground(
                        String.format(getString(R.string.tChatRoomFailedToAddMembersToRoom), room.name)
                )
            }
        })
    }

    /**
     * A missing room maps to ALL. The when covers every level, so it needs no else branch.
     */
    fun getNotificationValue(): String =
            when (chatRoom?.notificationsLevel ?: ChatRoomNotificationLevel.ALL) {
                ChatRoomNotificationLevel.ALL -> context.getString(R.string.tAllNewMessages)
                ChatRoomNotificationLevel.MENTIONS -> context.getString(R.string.tMentions)
                ChatRoomNotificationLevel.MUTE -> context.getString(R.string.tMute)
            }

    fun isPublic(): Boolean =
            chatRoom?.publicRoom ?: false

    val isUserOwner: Boolean
        get() = chatRoom?.isUserOwner ?: false

    /**
     * Subscriptions stay active; the update filter then matches nothing until setChatId loads a
     * room again.
     */
    fun cleanup() {
        chatRoom = null
        creatorName = ""
    }

    val isLeft: Boolean
        get() = chatRoom?.state == ChatRoomState.LEFT

    override fun onCreate() {
        super.onCreate()
        roomUpdatedDisposable?.dispose()
        // Each emission is a batch of rooms, so it is flattened first. The id filter reads the
        // cached room at emission time, so a later setChatId takes effect without resubscribing.
        // The empty error handler ends the stream quietly.
        roomUpdatedDisposable = chatRoomRepo.onRoomUpdatedObservable
                .flatMapIterable { it }
                .filter { it.id == chatRoom?.id }
                .subscribe({
                    room ->
                    chatRoom = room
                    firePresenterEvent(Events.UPDATE_SCREEN)
                }, { })

    }

    override fun onDestroy() {
        roomUpdatedDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Unlike creatorName, this looks up the first owner through buddies by key and formats the
     * result. It gives an empty string when there is no room or owner, or when the buddy is not an
     * XmppBuddy.
     */
    val owner: CharSequence
        get() {
            chatRoom?.let {
                (it.owners?.firstOrNull()?.let {
                    (buddies.getBuddyByNewKey(it.key) as? XmppBuddy)?.let { xmppBuddyNameFormatter.formatNameForDisplay(it) }
                } ?: "").let {
                    return it
                }
            }
            return ""
        }

    /**
     * UPDATE_SCREEN asks the view to re-read the getters, SHOW_INFO carries a message string, and
     * GO_UP carries the room id bundle.
     */
    enum class Events : IPresenterEventTypeEnum {
        UPDATE_SCREEN, SHOW_INFO, GO_UP
    }
}
