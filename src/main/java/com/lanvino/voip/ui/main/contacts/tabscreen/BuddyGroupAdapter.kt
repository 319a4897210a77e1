/*
 * Shows buddies under group headers. Tapping a header inserts or removes that group's ChildItems
 * directly below it, in a local mutable copy of the streamed list. The names of expanded groups
 * live in the shared AdapterState. After each toggle the edited list is written back as
 * cachedItems, so a new adapter built from the same state starts with the same rows. Each emission
 * from the stream replaces the local list entirely, including any rows added by toggles. Child
 * rows get BuddyRowViews with click, long-click and push-to-talk handlers. Headers, the end marker
 * and the empty note use text rows.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The buddy tab by groups: a header per group, a tap on it shows or hides its buddies (the
 * expanded groups are kept in the adapter state).
 */
class BuddyGroupAdapter(
    private val itemsFlowable: Flowable<List<BaseItemForGroupAdapter>>,
    private val onChildClicked: (BaseItemForGroupAdapter.ChildItem) -> Unit,
    private val onChildLongClicked: (View, BaseItemForGroupAdapter.ChildItem) -> Unit,
    private val onPttClicked: (XmppBuddy) -> Unit,
    private val branding: Branding,
    private val adapterState: AdapterState
) : BuddyTabAdapter<RecyclerView.ViewHolder>() {

    /**
     * A GroupItem carries its own children, so toggleGroup can insert them without asking the
     * stream again.
     */
    sealed class BaseItemForGroupAdapter {
        class GroupItem(val group: String, val buddyItems: List<ChildItem>) : BaseItemForGroupAdapter()

        class ChildItem(
            val key: ChatParticipantKey,
            val avatar: Avatar,
            val presenceIcon: Int,
            val name: CharSequence,
            val presenceNote: String,
            val isOneToOnePttEnabled: Boolean
        ) : BaseItemForGroupAdapter() {
            /**
             * Set outside the constructor. It must be assigned before a push-to-talk tap reads it,
             * or that read throws.
             */
            lateinit var buddy: Buddy
        }

        /** The end of a non-empty list. */
        object LastItem : BaseItemForGroupAdapter()

        /** The only row of an empty list. */
        object EmptyItem : BaseItemForGroupAdapter()
    }

    class AdapterState(
        var cachedItems: List<BaseItemForGroupAdapter>,
        val expandedGroups: MutableSet<String>,
        var selectedKey: ChatParticipantKey?
    )

    /**
     * A mutable copy because toggleGroup edits the list in place; neither the cached list nor the
     * streamed ones are edited.
     */
    private var items: MutableList<BaseItemForGroupAdapter> = adapterState.cachedItems.toMutableList()
    private var disposable: Disposable? = null

    override fun start() {
        disposable?.dispose()
        // Delivered on the main thread. Each emission replaces the list and rebinds every row,
        // which drops the local expand and collapse edits.
        disposable = itemsFlowable.observeOn(AndroidSchedulers.mainThread()).subscribe {
            items = it.toMutableList()
            notifyDataSetChanged()
        }
    }

    override fun stop() {
        disposable?.dispose()
        disposable = null
    }

    override fun getItemCount() = items.size

    /**
     * Every item that is not a child is type 1 and gets a text row. That includes headers, which
     * onBindViewHolder tells apart by their item.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is BaseItemForGroupAdapter.ChildItem -> 0
        else -> 1
    }

    class ChildViewHolder(val views: BuddyRowViews) : RecyclerView.ViewHolder(views.root) {
        lateinit var item: BaseItemForGroupAdapter.ChildItem
    }

    class TextViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != 0) {
            val holder = TextViewHolder(textRow(parent))
            // Every text row gets this listener, but only a header reacts; the end and empty rows
            // fail the cast. The position is read at tap time because toggles shift rows. While an
            // update is pending it is NO_POSITION (-1), getOrNull returns null and the tap is
            // ignored.
            holder.itemView.setOnClickListener {
                val position = holder.bindingAdapterPosition
                (items.getOrNull(position) as? BaseItemForGroupAdapter.GroupItem)?.let { toggleGroup(position, it) }
            }
            return holder
        }
        val holder = ChildViewHolder(BuddyRowViews(parent, branding))
        /**
         * The listeners read holder.item when tapped, so a recycled row acts on the buddy bound to
         * it last.
         */
        holder.itemView.setOnClickListener { onChildClicked(holder.item) }
        holder.itemView.setOnLongClickListener {
            onChildLongClicked(it, holder.item)
            true
        }
        /**
         * Only an XmppBuddy starts push-to-talk; for any other buddy type the tap does nothing.
         */
        holder.views.ptt.setOnClickListener { (holder.item.buddy as? XmppBuddy)?.let(onPttClicked) }
        return holder
    }

    /** Shows or hides the group's buddies right under its header. */
    private fun toggleGroup(position: Int, group: BaseItemForGroupAdapter.GroupItem) {
        // remove returns true only if the group was expanded, so one call both tests and
        // collapses. The group's children must sit right after its header. For example, a header
        // at 3 with 4 children clears indices 4 to 7 and reports 4 rows removed from position 4.
        if (adapterState.expandedGroups.remove(group.group)) {
            items.subList(position + 1, position + 1 + group.buddyItems.size).clear()
            notifyItemRangeRemoved(position + 1, group.buddyItems.size)
        } else {
            // Marks the group expanded before inserting, so a later tap on the same header
            // collapses it.
            adapterState.expandedGroups.add(group.group)
            // The children go right after the header. With the header at 3 and 4 children, they
            // take positions 4 to 7, and every row after them moves down by 4.
            items.addAll(position + 1, group.buddyItems)
            notifyItemRangeInserted(position + 1, group.buddyItems.size)
        }
        // Stores a snapshot of the edited list, so an adapter rebuilt from this state restores the
        // expanded rows.
        adapterState.cachedItems = items.toList()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is BaseItemForGroupAdapter.ChildItem -> with(holder as ChildViewHolder) {
                // Saved on the holder so that the tap listeners set in onCreateViewHolder reach
                // this child.
                this.item = item
                views.avatar.loadAvatar(item.avatar)
                views.name.text = item.name
                views.presenceNote.text = item.presenceNote
                views.presenceIcon.setImageResource(item.presenceIcon)
                views.ptt.visibility = if (item.isOneToOnePttEnabled) View.VISIBLE else View.GONE
            }
            is BaseItemForGroupAdapter.GroupItem -> (holder as TextViewHolder).text.text = "${item.group} (${item.buddyItems.size})"
            // The text is cleared because a recycled text row may still show a header or the empty
            // note.
            BaseItemForGroupAdapter.LastItem -> (holder as TextViewHolder).text.text = ""
            BaseItemForGroupAdapter.EmptyItem -> (holder as TextViewHolder).text.setText(R.string.tNoMatchesFound)
        }
    }
}
