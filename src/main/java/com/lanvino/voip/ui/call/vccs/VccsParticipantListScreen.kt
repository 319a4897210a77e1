/*
 * Shows a conference's participants in three lists: active, invited, and those who have left.
 * onCreate builds one adapter per list from the presenter's data. Presenter events then refresh
 * the matching adapter and the visibility of each section. Events arrive only between onResume and
 * onPause, because that is when the screen subscribes. Moderators get menu actions for mute,
 * bridge-mute lock and adding people; added people come back from the buddy picker and are passed
 * to presenter.invitePeople.
 */
package com.lanvino.voip.ui.call.vccs

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.call.vccs.VccsActiveParticipantsAdapter.OnParticipantActionClickListener
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen
import kotlin.reflect.KFunction1

@Menu(R.menu.participant_list_menu)
@Layout(R.layout.vccs_participant_list_screen)
class VccsParticipantListScreen : AbstractScreen<VccsParticipantListPresenter>() {
    @InjectView(R.id.vccs_participants_empty)
    private lateinit var noActiveParticipantsLabel: TextView

    @InjectView(R.id.vccs_participants_recycler_active)
    private lateinit var activeParticipantsRecycler: RecyclerView

    @InjectView(R.id.vccs_participants_invited)
    private lateinit var invitedParticipantsLabel: TextView

    @InjectView(R.id.vccs_participants_recycler_invited)
    private lateinit var invitedParticipantsRecycler: RecyclerView

    @InjectView(R.id.vccs_participants_left)
    private lateinit var participantsThatHaveLeftLabel: TextView

    @InjectView(R.id.vccs_participants_recycler_left)
    private lateinit var participantsThatHaveLeftRecycler: RecyclerView

    /**
     * These three adapters are created only in onCreate. Presenter events use them, which is safe
     * because the subscription starts in onResume, after onCreate.
     */
    private lateinit var activeParticipantsAdapter: VccsActiveParticipantsAdapter

    private lateinit var invitedParticipantsAdapter: VccsInvitedParticipantsAdapter

    private lateinit var participantsThatHaveLeftAdapter: VccsParticipantListParticipantsThatHaveLeftAdapter

    /**
     * Read from BriaGraph on every access rather than cached in the screen.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder

    /**
     * Handles row actions from the active participants adapter, which receives this object in
     * onCreate.
     */
    private val participantActionClickListener: OnParticipantActionClickListener =
        object : OnParticipantActionClickListener {
            // TextUtils.isEmpty is true for both null and "". A missing buddy key therefore shows
            // the "no active XMPP accounts" toast and launches nothing. Otherwise MainActivity
            // gets a START_CHAT intent carrying a one-element key list.
            override fun onPrivateChatClick(jid: String) {
                Log.d(TAG, "Requested a private chat with $jid.")

                val intent = Intent(activity, MainActivity::class.java)
                val buddyKeys = ArrayList<String>()
                val buddyKey = presenter.getBuddyKeyForJid(jid)
                if (TextUtils.isEmpty(buddyKey)) {
                    toastLong(R.string.tNoActiveXmppAccounts)
                } else {
                    buddyKeys.add(buddyKey)

                    intent.setAction("com.lanvino.voip.action.START_CHAT")
                    intent.putExtra("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                    intent.putExtra("BUDDY_IDS", buddyKeys)

                    // The holder dialog is dismissed first so it does not stay over the chat that
                    // MainActivity opens.
                    dismissScreenHolderDialog()
                    activity.startActivity(intent)
                }
            }

            // The presenter takes the new state first and the id second, the reverse of this
            // callback's parameters.
            override fun onMuteToggleClick(id: Int, newState: Boolean) {
                presenter.muteParticipant(newState, id)
                Log.d(TAG, "onMuteToggleClick:Mute clicked on ID = " + id + ", now is: " + (if (newState) "ON" else "OFF"))
            }

            // A null participant throws NullPointerException at the !! below. A designated
            // participant maps to the host's id rather than its own handle. For example,
            // designated handle 7 with host 3 calls setScreenSharePresenter(3); a non-designated
            // handle 7 calls it with 7.
            override fun onPresenterIconClick(participant: ParticipantListItemData?) {
                val participantHandle = participant!!.participantHandle
                val sharePresenterId: Int
                if (participant.isDesignated) {
                    sharePresenterId = presenter.hostParticipantId
                } else {
                    sharePresenterId = participantHandle
                }
                presenter.setScreenSharePresenter(sharePresenterId)
            }

            // Works as a toggle. Handle 5 without the floor sends 5, and the same participant
            // already holding the floor sends -1.
            override fun onAssignVideoFloorClick(participant: ParticipantListItemData?) {
                // -1 takes the video floor away from the participant holding it
                presenter.setVideoFloor(if (participant!!.hasVideoFloor) -1 else participant.participantHandle)
            }

            override fun onRemoveParticipantClick(participantHandle: Int) {
                presenter.kickParticipant(participantHandle)
            }
        }

    /**
     * Passed to the active adapter so it can turn string resource ids into text.
     */
    private val getStringFunction: KFunction1<Int, String>
        get() = BriaGraph::getString

    /**
     * Events whose type is not VccsParticipantListPresenter.Events are ignored. That check makes
     * the cast below safe.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.getType() !is VccsParticipantListPresenter.Events) {
            return
        }
        val events = event.getType() as VccsParticipantListPresenter.Events
        debug("Presenter event logged: " + events)

        when (events) {
            // Only the "left" list takes new items here. The active list is replaced on
            // ACTIVE_PARTICIPANTS_UPDATED instead.
            VccsParticipantListPresenter.Events.PARTICIPANTS_UPDATED -> {
                participantsThatHaveLeftAdapter!!.setItems(presenter.getParticipantsThatHaveLeft())
                updateVisibilities()
            }
            VccsParticipantListPresenter.Events.ACTIVE_PARTICIPANTS_UPDATED -> {
                activeParticipantsAdapter!!.setNewItems(presenter.activeParticipants)
                updateVisibilities()
            }
            // No new list is fetched here; the "left" adapter just redraws whatever items it
            // already holds.
            VccsParticipantListPresenter.Events.CONFERENCE_FINISHED -> {
                participantsThatHaveLeftAdapter!!.notifyDataSetChanged()
                updateVisibilities()
            }
            // The event data must be an Int participant id. Any other type throws
            // ClassCastException at this cast.
            VccsParticipantListPresenter.Events.PARTICIPANT_CHANGED -> activeParticipantsAdapter!!.notifyItemChangedFor(
                event.getData() as Int
            )
            VccsParticipantListPresenter.Events.INVITE_SUCCESS -> toastLong(R.string.tCollab_Error_InviteViaChatSuccess)
            VccsParticipantListPresenter.Events.INVITE_FAIL -> toastLong(R.string.tCollab_Error_InviteViaChatFailure)
            // Updates only the invited section's visibility, not the other sections.
            VccsParticipantListPresenter.Events.INVITED_PARTICIPANTS_CHANGED -> {
                invitedParticipantsAdapter!!.setNewData(presenter.invitedParticipants)

                // Same rule as updateVisibilities: the invited label and list show only when at
                // least one invite exists.
                val participantsInviteListEmpty: Boolean =
                    presenter.invitedParticipants.isEmpty()
                invitedParticipantsLabel!!.setVisible(!participantsInviteListEmpty)
                invitedParticipantsRecycler!!.setVisible(!participantsInviteListEmpty)
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The moderator and hidePrivateChat flags are plain Booleans copied once here. Later
        // changes to them in the presenter do not reach this adapter.
        activeParticipantsAdapter = VccsActiveParticipantsAdapter(
            presenter.activeParticipantsAdapterState,
            presenter.activeParticipants,
            branding,
            getStringFunction,
            presenter.isCurrentUserModerator,
            presenter.hidePrivateChat,
            participantActionClickListener
        )
        activeParticipantsRecycler.setAdapter(activeParticipantsAdapter)
        activeParticipantsRecycler.addItemDecoration(
            DividerItemDecoration(
                activity,
                DividerItemDecoration.VERTICAL
            )
        )
        activeParticipantsRecycler.setLayoutManager(
            LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )
        )

        // The name formatter is read once, so the adapter keeps the formatter that was current at
        // creation.
        invitedParticipantsAdapter = VccsInvitedParticipantsAdapter(
            presenter.invitedParticipants,
            xmppBuddyNameFormatterHolder.current,
            ::onMessageClicked,
            branding
        )
        invitedParticipantsRecycler.setLayoutManager(
            LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )
        )
        invitedParticipantsRecycler.setAdapter(invitedParticipantsAdapter)

        participantsThatHaveLeftAdapter =
            VccsParticipantListParticipantsThatHaveLeftAdapter(presenter.getParticipantsThatHaveLeft())
        participantsThatHaveLeftRecycler.setLayoutManager(
            LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )
        )
        participantsThatHaveLeftRecycler.setAdapter(participantsThatHaveLeftAdapter)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        // Sets section visibility from the presenter's current data before any event arrives.
        updateVisibilities()
    }

    override fun onResume() {
        super.onResume()
        // Paired with unsubscribe in onPause, so no events reach the screen while it is paused.
        presenter.subscribe(this)
    }

    override fun onPause(destroy: Boolean) {
        super.onPause(destroy)

        presenter.unsubscribe()
    }

    /**
     * An empty active list shows the "none active" label and hides its recycler, and the reverse
     * when it has items. The invited and "left" sections each show both label and list only when
     * non-empty.
     */
    private fun updateVisibilities() {
        val activeListEmpty: Boolean = presenter.activeParticipants.isEmpty()
        noActiveParticipantsLabel!!.visibility =
            if (!activeListEmpty) View.GONE else View.VISIBLE
        activeParticipantsRecycler!!.visibility =
            if (!activeListEmpty) View.VISIBLE else View.GONE

        val participantsInviteListEmpty: Boolean = presenter.invitedParticipants.isEmpty()
        invitedParticipantsLabel!!.setVisible(!participantsInviteListEmpty)
        invitedParticipantsRecycler!!.setVisible(!participantsInviteListEmpty)

        val hasParticipantsThatHaveLeft = presenter.getParticipantsThatHaveLeft().size > 0
        participantsThatHaveLeftLabel!!.setVisible(hasParticipantsThatHaveLeft)
        participantsThatHaveLeftRecycler!!.setVisible(hasParticipantsThatHaveLeft)
    }

    /**
     * Invoked by the invited adapter. Unlike onPrivateChatClick, it sends the buddy's key without
     * checking that it is empty.
     */
    private fun onMessageClicked(xmppBuddy: XmppBuddy) {
        Log.d(TAG, "Requested a private chat with " + xmppBuddy.getKey())

        val intent = Intent(activity, MainActivity::class.java)
        intent.setAction("com.lanvino.voip.action.START_CHAT")
        intent.putExtra("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        val buddyKeys = ArrayList<String>()
        val buddyKey = xmppBuddy.getBuddyKey()
        buddyKeys.add(buddyKey)
        intent.putExtra("BUDDY_IDS", buddyKeys)

        dismissScreenHolderDialog()
        activity.startActivity(intent)
    }

    /**
     * Non-moderators lose all five moderation items. Moderators keep exactly one of lock/unlock:
     * when the bridge mute is not locked, the unlock item is removed and the lock item stays.
     */
    override fun updateMenuItems(
        menu: android.view.Menu,
        updateKey: String
    ) {
        super.updateMenuItems(menu, updateKey)

        if (!presenter.isCurrentUserModerator) {
            menu.removeItem(R.id.mi_add_participant)
            menu.removeItem(R.id.mi_unmute_all_participants)
            menu.removeItem(R.id.mi_mute_all_participants)
            menu.removeItem(R.id.mi_unlock_bridge_mute)
            menu.removeItem(R.id.mi_lock_bridge_mute)
        } else {
            if (!presenter.isLockBridgeMute()) {
                menu.removeItem(R.id.mi_unlock_bridge_mute)
            } else {
                menu.removeItem(R.id.mi_lock_bridge_mute)
            }
        }
    }

    override fun onNewMessageObject(
        message: Any,
        sender: IScreenEnum
    ) {
        // A buddy picker result is cast to ChatRoomMembersPickerScreen.Result and its buddies are
        // invited. Messages from any other sender go to the base class.
        if (sender == ECallScreenList.BUDDY_PICKER) {
            val result = message as ChatRoomMembersPickerScreen.Result
            presenter.invitePeople(result.buddies)
            return
        }

        super.onNewMessageObject(message, sender)
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val itemId = menuItem.getItemId()
        // Add participant opens the picker for a result. The dialog is built in
        // createDialogForResult and the chosen people arrive in onNewMessageObject.
        if (itemId == R.id.mi_add_participant) {
            this.showScreenForResult(ECallScreenList.BUDDY_PICKER)
            return true
        } else if (itemId == R.id.mi_mute_all_participants) {
            presenter.toggleMuteAllParticipant(true)
            // invalidateMenu reruns updateMenuItems, so the menu can reflect the new state. The
            // lock and unlock items swap the same way after the presenter's toggleLockBridgeMute.
            invalidateMenu()
            return true
        } else if (itemId == R.id.mi_unmute_all_participants) {
            presenter.toggleMuteAllParticipant(false)
            invalidateMenu()
            return true
        } else if (itemId == R.id.mi_lock_bridge_mute) {
            presenter.toggleLockBridgeMute(true)
            invalidateMenu()
            return true
        } else if (itemId == R.id.mi_unlock_bridge_mute) {
            presenter.toggleLockBridgeMute(false)
            invalidateMenu()
            return true
        }

        return super.onMenuItemClick(menuItem)
    }

    override fun createDialogForResult(
        whichScreen: IScreenEnum,
        iData: Bundle
    ): ScreenHolderDialog {
        // In tablet mode the picker is a popup anchored under the toolbar's conversation_list_new
        // view, and its arrow and background use the toolbar color. toolbar!! throws if there is
        // no toolbar. Otherwise it is a style 4 dialog with a white background.
        if (whichScreen == ECallScreenList.BUDDY_PICKER) {
            val dialog: ScreenHolderDialog
            if (this.isInTabletMode) {
                val backgroundColor: Int = Coloring.decodeColor(presenter.getToolbarColor())
                dialog = ScreenHolderDialog.builder(activity)
                    .screen(ECallScreenList.BUDDY_PICKER)
                    .anchorView(toolbar!!.findViewById<View?>(R.id.conversation_list_new))
                    .gravity(Gravity.BOTTOM)
                    .arrowColor(backgroundColor)
                    .backgroundColor(backgroundColor)
                    .bundle(iData)
                    .build()
            } else {
                dialog = ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(4)
                    .bundle(iData)
                    .backgroundColor(Color.WHITE)
                    .build()
            }
            return dialog
        }

        return super.createDialogForResult(whichScreen, iData)
    }

    override fun getTitle(): String {
        return getString(R.string.tCollab_ParticipantsTitle)
    }

    override fun getPresenterClass(): Class<out VccsParticipantListPresenter> {
        return VccsParticipantListPresenter::class.java
    }

    companion object {
        /**
         * Log tag used by the chat-request and mute messages.
         */
        private const val TAG = "VccsParticipantListScreen"
    }
}
