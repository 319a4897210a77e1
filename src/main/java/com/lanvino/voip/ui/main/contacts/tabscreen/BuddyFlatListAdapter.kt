/*
 * Shows a flat buddy list taken from an item stream, and replaces the whole list on each emission
 * between start() and stop(). Each row's form follows the item's subtype. Buddy rows get a
 * BuddyRowViews whose click, long-click and push-to-talk handlers are attached once, when the
 * holder is created. The end marker and the empty note share a plain text row. The section indexer
 * answers from the Sections held in the same ListData as the items, so the rows and the index are
 * replaced in one assignment. The first content comes from the adapter state's cached data, so
 * rows show before the stream emits.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.view.ViewGroup
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The buddy tab as one sorted list (also the search results), with its section indexer.
 */
class BuddyFlatListAdapter(
    private val adapterState: AdapterState,
    private val itemsFlowable: Flowable<ListData>,
    private val onBuddyClicked: (BaseItem.BuddyItem) -> Unit,
    private val onBuddyLongClicked: (View, BaseItem.BuddyItem) -> Unit,
    private val onPttClicked: (XmppBuddy) -> Unit,
    private val branding: Branding
) : BuddyTabAdapter<RecyclerView.ViewHolder>(), SectionIndexer {

    sealed class BaseItem {
        class BuddyItem(
            val key: ChatParticipantKey,
            val avatar: Avatar,
            val presenceIcon: Int,
            val name: CharSequence,
            val presenceNote: String,
            val isOneToOnePttEnabled: Boolean
        ) : BaseItem() {
            /**
             * These are not constructor arguments, so whoever builds the item must assign them. A
             * push-to-talk tap reads buddy, and on an item where it was never set that read throws
             * UninitializedPropertyAccessException.
             */
            lateinit var buddy: Buddy
            lateinit var sortKey: String
        }

        /** The end of a non-empty list. */
        object LastItem : BaseItem()

        /** The only row of an empty list. */
        object EmptyItem : BaseItem()
    }

    /**
     * Items and their sections travel together so that getSections and the position lookups always
     * describe the same list as the rows.
     */
    class ListData(val items: List<BaseItem>, val sections: Sections)

    class AdapterState(
        var cachedData: ListData,
        var selectedKey: ChatParticipantKey?
    )

    /**
     * Starts from the cached list so rows appear before the stream's first emission. Results from
     * the stream are not written back to adapterState here.
     */
    private var data: ListData = adapterState.cachedData
    private var disposable: Disposable? = null

    override fun start() {
        // Disposing any earlier subscription first keeps a repeated start() from leaving two
        // subscriptions that both replace data.
        disposable?.dispose()
        // Emissions are delivered on the main thread because the RecyclerView callbacks read data
        // there. Each emission replaces the whole list and rebinds every row.
        disposable = itemsFlowable.observeOn(AndroidSchedulers.mainThread()).subscribe {
            data = it
            notifyDataSetChanged()
        }
    }

    /**
     * The last list received stays in data, so the rows remain visible until the next start().
     */
    override fun stop() {
        disposable?.dispose()
        disposable = null
    }

    override fun getItemCount() = data.items.size

    /**
     * Type 0 is a buddy, 1 the end marker and 2 the empty note. onCreateViewHolder only tells 0
     * apart from the rest.
     */
    override fun getItemViewType(position: Int) = when (data.items[position]) {
        is BaseItem.BuddyItem -> 0
        BaseItem.LastItem -> 1
        BaseItem.EmptyItem -> 2
    }

    class BuddyViewHolder(val views: BuddyRowViews) : RecyclerView.ViewHolder(views.root) {
        lateinit var item: BaseItem.BuddyItem
    }

    class TextViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * Types 1 and 2 both get a text row; onBindViewHolder sets what it says.
         */
        if (viewType != 0) {
            return TextViewHolder(textRow(parent))
        }
        val holder = BuddyViewHolder(BuddyRowViews(parent, branding))
        /**
         * The listeners read holder.item when tapped, not when created, so a recycled row acts on
         * the buddy bound to it last.
         */
        holder.itemView.setOnClickListener { onBuddyClicked(holder.item) }
        holder.itemView.setOnLongClickListener {
            onBuddyLongClicked(it, holder.item)
            true
        }
        /**
         * Only an XmppBuddy starts push-to-talk; for any other buddy type the tap does nothing.
         */
        holder.views.ptt.setOnClickListener { (holder.item.buddy as? XmppBuddy)?.let(onPttClicked) }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = data.items[position]) {
            is BaseItem.BuddyItem -> with(holder as BuddyViewHolder) {
                this.item = item
                views.avatar.loadAvatar(item.avatar)
                views.name.text = item.name
                views.presenceNote.text = item.presenceNote
                views.presenceIcon.setImageResource(item.presenceIcon)
                // GONE frees the button's width, which goes to the name column because that column
                // has layout weight 1.
                views.ptt.visibility = if (item.isOneToOnePttEnabled) View.VISIBLE else View.GONE
            }
            // The text is cleared because this text row may be recycled from one that showed the
            // empty note.
            BaseItem.LastItem -> (holder as TextViewHolder).text.text = ""
            BaseItem.EmptyItem -> (holder as TextViewHolder).text.setText(R.string.tNoMatchesFound)
        }
    }

    /**
     * All three indexer answers read the current data, so they change with the next emission.
     */
    override fun getSections(): Array<String> = data.sections.sections
    override fun getPositionForSection(sectionIndex: Int) = data.sections.getPositionForSection(sectionIndex)
    override fun getSectionForPosition(position: Int) = data.sections.getSectionForPosition(position)
}
