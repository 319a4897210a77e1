/*
 * Rows come from the data observable after onStart. Each emission replaces the list and redraws
 * it, and the subscription is tied to the caller's disposables. Each row is built in code from an
 * avatar, the name taking the spare width, and call and message icons. Listeners are set once at
 * creation and find their member through holder.item() at event time, so a recycled row acts on
 * the member it now shows. Every action is passed to ActionsHandler. The State flags are read when
 * a long press happens, not at bind time, so the caller can change them without a redraw.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The members of a chat room. A row shows the member's avatar and name; a member who is a
 * buddy can be opened, called and messaged, and a long press offers what the user may do with
 * the member in this room (see [State]).
 */
class ChatRoomMembersAdapter(
        private val recyclerView: RecyclerView,
        private val actionsHandler: ActionsHandler,
        private val data: Observable<List<ChatRoomMembersPresenter.Item>>,
        private val state: State,
        private val branding: Branding
) : RecyclerView.Adapter<ChatRoomMembersAdapter.ViewHolder>() {

    interface ActionsHandler {
        fun onBuddyClicked(buddy: XmppBuddy)
        fun onCallClicked(buddy: XmppBuddy)
        fun onMessageClicked(buddy: XmppBuddy)
        fun onRemoveClicked(xmppChatParticipantKey: XmppChatParticipantKey)
        fun onResendInvitationClicked(buddy: XmppBuddy)
    }

    /** What the room allows: owners of private rooms may remove members and invite them again. */
    class State {
        var isPublicRoom = false
        var isGroupChat = false
        /**
         * All three flags default to false, so a long press offers nothing until the caller marks
         * the user as owner.
         */
        var isOwner = false
    }

    private var items: List<ChatRoomMembersPresenter.Item> = emptyList()

    fun onStart(disposables: CompositeDisposable) {
        data.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    items = it
                    notifyDataSetChanged()
                }, { CrashInDebug.with(TAG, it) })
                .addTo(disposables)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val avatar = ImageView(context)
        row.addView(avatar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val name = TextView(context)
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val call = ImageView(context)
        call.setImageResource(R.drawable.btn_call_small)
        row.addView(call, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val message = ImageView(context)
        message.setImageResource(android.R.drawable.sym_action_chat)
        row.addView(message, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val holder = ViewHolder(row, avatar, name, call, message)

        // Members without an XmppBuddy ignore clicks; bind also hides their call and message
        // icons.
        row.setOnClickListener { holder.item()?.xmppBuddy?.let { actionsHandler.onBuddyClicked(it) } }
        call.setOnClickListener { holder.item()?.xmppBuddy?.let { actionsHandler.onCallClicked(it) } }
        message.setOnClickListener { holder.item()?.xmppBuddy?.let { actionsHandler.onMessageClicked(it) } }
        // Returns false when the position is gone or no menu is shown, so the long press is not
        // consumed.
        row.setOnLongClickListener { holder.item()?.let { showMemberActions(holder, it) } ?: false }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.avatar.loadAvatar(Avatar.of(item.avatarIcon))
        holder.name.text = item.nameForDisplay
        // Call and message both need a buddy, because the handler methods take an XmppBuddy.
        holder.call.setVisible(item.xmppBuddy != null)
        holder.message.setVisible(item.xmppBuddy != null)
        branding.rippleOnTouchBounded(holder.itemView, ESetting.ColorSelection)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Owners of private rooms (not group chats) may remove a member or invite a buddy again.
     * @return false when there is nothing to offer.
     */
    private fun showMemberActions(holder: ViewHolder, item: ChatRoomMembersPresenter.Item): Boolean {
        // For example, the owner of a public room, or anyone in a group chat, gets false and no
        // menu.
        if (!state.isOwner || state.isPublicRoom || state.isGroupChat) {
            return false
        }
        val popup = PopupMenu(recyclerView.context, holder.itemView)
        // Remove is offered whenever the menu opens and goes by participant key, so members who
        // are not buddies can still be removed.
        popup.menu.add(0, MENU_REMOVE, 0, R.string.tChatRoomRemoveMember)
        if (item.xmppBuddy != null) {
            // Resend needs a buddy to invite; order 1 keeps it below Remove.
            popup.menu.add(0, MENU_RESEND_INVITATION, 1, R.string.tChatRoomResendInvitation)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                MENU_REMOVE -> actionsHandler.onRemoveClicked(item.xmppChatParticipantKey)
                MENU_RESEND_INVITATION -> item.xmppBuddy?.let { actionsHandler.onResendInvitationClicked(it) }
            }
            // Every menu click is reported as handled, including an id that matches neither entry.
            true
        }
        popup.show()
        return true
    }

    /**
     * An inner class, so item() reads the adapter's current items rather than a copy taken at
     * creation.
     */
    inner class ViewHolder(row: LinearLayout, val avatar: ImageView, val name: TextView,
                           val call: ImageView, val message: ImageView) : RecyclerView.ViewHolder(row) {
        /**
         * Returns null at NO_POSITION; otherwise it returns the item from the most recent emission
         * at that position.
         */
        fun item(): ChatRoomMembersPresenter.Item? =
                adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { items[it] }
    }

    companion object {
        private const val TAG = "ChatRoomMembersAdapter"
        private const val MENU_REMOVE = 1
        private const val MENU_RESEND_INVITATION = 2
    }
}
