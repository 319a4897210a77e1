/*
 * Shows the teams list in a RecyclerView, starting from cached list data and then following a
 * flowable of newer snapshots once onStart is called. Each snapshot is diffed against the one
 * before it on the computation scheduler. On the main thread the adapter then swaps in the new
 * data and dispatches the diff, so only changed rows rebind. The selection object is shared with
 * bound rows: in tablet mode a click records the selected buddy and the old and new rows are
 * refreshed, and bind highlights the selected one; otherwise rows get a branded ripple.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.ListBasedDiffUtilCallback
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class TeamsTabAdapter(cachedData: TeamsTabPresenter.ListData,
                      private val dataFlowable: Flowable<TeamsTabPresenter.ListData>,
                      private val selectionData: TeamsTabPresenter.SelectionData,
                      private val isTabletMode: Boolean,
                      private val itemClicked: (item: TeamsTabPresenter.Item) -> Unit,
                      private val itemLongClicked: (item: TeamsTabPresenter.Item, anchorView: View) -> Unit,
                      private val branding: Branding) : RecyclerView.Adapter<TeamsTabAdapter.ViewHolder>(), SectionIndexer {
    /**
     * Replaced as a whole on the main thread, so items and sections always come from the same
     * snapshot and section positions match the item count.
     */
    private var data = cachedData

    override fun getItemCount(): Int {
        return data.items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.teams_list_item)
        val holder = ViewHolder(view, isTabletMode, branding)

        // The listener is set once per holder, so it reads holder.item, which bind updates each
        // time the view is reused for another row.
        view.setOnClickListener {
            itemClicked(holder.item)
            if (isTabletMode) {
                // Refresh both the previously selected row and the newly selected one
                val oldPosition = data.items.indexOfFirst { it.buddyKey == selectionData.selectedBuddy }
                selectionData.selectedBuddy = holder.item.buddyKey
                val newPosition = data.items.indexOfFirst { it.buddyKey == selectionData.selectedBuddy }
                notifyItemChanged(oldPosition)
                notifyItemChanged(newPosition)
            }
        }

        view.setOnLongClickListener(
                View.OnLongClickListener {
                    // Returning true consumes the long press, so no ordinary click follows it.
                    itemLongClicked(holder.item, view)
                    true
                })

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data.items[position], selectionData)
    }

    /**
     * Fast-scroll section queries are answered by the current snapshot's sections, so they follow
     * each data swap.
     */
    override fun getSections(): Array<String> {
        return data.sections.sections
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return data.sections.getPositionForSection(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        return data.sections.getSectionForPosition(position)
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        // Starts from the items the adapter currently shows, so the first diff turns the cached
        // list into the first emitted one.
        var lastItems = data.items
        dataFlowable
                .observeOn(Schedulers.computation())
                .map {
                    // The diff runs on the computation scheduler against the list of the previous
                    // update, so each diff compares against the list the one before it produced.
                    val result = DiffUtil.calculateDiff(DiffUtilCallback(lastItems, it.items))
                    lastItems = it.items
                    it to result
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // data is swapped before dispatching so that, as RecyclerView applies the
                    // inserts, removes and moves, it sees the new item count and binds the new
                    // items.
                    data = it.first
                    it.second.dispatchUpdatesTo(this)
                }, Consumer<Throwable> {
                    // After an error the Rx subscription ends, so the list stays as it is until
                    // onStart subscribes again.
                    Log.e("TeamsTabAdapter", "Failed to update teams list", it)
                })
                .addTo(startStopDisposables)
    }

    class ViewHolder(itemView: View, private val isTabletMode: Boolean, private val branding: Branding) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set by bind and read by the click listeners, so it always holds the item last bound to
         * this row.
         */
        lateinit var item: TeamsTabPresenter.Item

        private val avatar = itemView.findViewById(R.id.teams_list_item_avatar) as ImageView
        private val presenceIcon = itemView.findViewById(R.id.teams_list_item_presence_image) as ImageView
        private val name = itemView.findViewById(R.id.teams_list_item_name) as TextView
        private val presenceNote = itemView.findViewById(R.id.teams_list_item_status) as TextView

        fun bind(item: TeamsTabPresenter.Item, selectionData: TeamsTabPresenter.SelectionData) {
            this.item = item

            // In tablet mode the background is set whether or not the row is selected, so a reused
            // row drops a highlight left from its previous item.
            if (isTabletMode) {
                val color = if (selectionData.selectedBuddy == item.buddy.key)
                {
                    itemView.resources.getColor(R.color.DefColorSelection)
                }
                else
                {
                    Color.TRANSPARENT
                }
                itemView.setBackgroundColor(color)
            } else {
                branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            }

            // Falls back to the default avatar so a reused row does not keep the previous buddy's
            // bitmap.
            item.buddy.avatarIcon?.also { avatar.setImageBitmap(it); } ?: avatar.setImageResource(R.drawable.default_avatar)

            presenceIcon.setImageResource(item.presenceIcon);
            name.text = item.nameForDisplay;
            presenceNote.text = item.presenceText;
        }
    }

    /**
     * Rows count as the same when buddyKey matches, so a moved or edited entry animates as one
     * row; when Item equality fails, that row is rebound with its new content.
     */
    private class DiffUtilCallback constructor(oldData: List<TeamsTabPresenter.Item>, newData: List<TeamsTabPresenter.Item>)
        : ListBasedDiffUtilCallback<TeamsTabPresenter.Item>(oldData, newData) {
        override fun areItemsTheSame(l: TeamsTabPresenter.Item, r: TeamsTabPresenter.Item): Boolean {
            return l.buddyKey == r.buddyKey
        }

        override fun areContentsTheSame(l: TeamsTabPresenter.Item, r: TeamsTabPresenter.Item): Boolean {
            return l == r
        }
    }
}
