/*
 * Rows come from the data observable only after onStart subscribes; until then the list is empty.
 * Each emission replaces the whole list and redraws it. The subscription is added to the caller's
 * disposables, so disposing them ends it. The checked state lives only in State.selectedItems,
 * keyed by LocalRoomInfo, and every bind copies it back into the reused check box.
 * State.roomsAskedForInfo records which rooms have had details requested, so scrolling back or a
 * new emission does not ask again.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The server rooms the user can join, each with a check box; the checked rooms are kept in
 * [State], which the presenter holds so the choice survives recreation. A room's details are
 * asked for once, when its row is first shown.
 */
class JoinRoomAdapter(
        private val settings: Settings,
        private val getRoomInfoFor: (LocalRoomInfo) -> Unit,
        private val data: Observable<List<JoinRoomPresenter.Item>>,
        private val state: State
) : RecyclerView.Adapter<JoinRoomAdapter.ViewHolder>() {

    class State {
        /**
         * LinkedHashSet keeps the rooms in the order they were checked and ignores a second add of
         * the same room.
         */
        val selectedItems: MutableSet<LocalRoomInfo> = LinkedHashSet()
        /**
         * Rooms for which getRoomInfoFor has already been called; entries are only added, never
         * removed.
         */
        internal val roomsAskedForInfo: MutableSet<LocalRoomInfo> = HashSet()
    }

    private var items: List<JoinRoomPresenter.Item> = emptyList()

    fun onStart(disposables: CompositeDisposable) {
        // Results are moved to the main thread because items and notifyDataSetChanged are read and
        // used there by the RecyclerView.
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
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val checkBox = CheckBox(context)
        checkBox.buttonTintList = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
        row.addView(checkBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        val name = TextView(context)
        val created = TextView(context)
        val description = TextView(context)
        val topic = TextView(context)
        texts.addView(name)
        texts.addView(created)
        texts.addView(description)
        texts.addView(topic)
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val holder = ViewHolder(row, checkBox, name, created, description, topic)
        // Tapping anywhere on the row toggles the box, which runs the listener below, so both
        // paths update the selection the same way.
        row.setOnClickListener { holder.checkBox.toggle() }
        // Setting isChecked in onBindViewHolder also fires this listener. It then writes the same
        // state back for the same room, leaving the set as it was.
        checkBox.setOnCheckedChangeListener { _, checked ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val room = items[position].localRoomInfo
                if (checked) state.selectedItems.add(room) else state.selectedItems.remove(room)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val room = item.localRoomInfo
        holder.name.text = item.roomName
        holder.created.text = item.createdText
        holder.description.text = item.description
        holder.topic.text = item.topic
        holder.checkBox.isChecked = state.selectedItems.contains(room)
        // add returns true only the first time for a given room. For example, a room bound,
        // scrolled away and bound again gets one request, not two.
        if (state.roomsAskedForInfo.add(room)) {
            getRoomInfoFor(room)
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(row: LinearLayout, val checkBox: CheckBox, val name: TextView, val created: TextView,
                     val description: TextView, val topic: TextView) : RecyclerView.ViewHolder(row)

    companion object {
        private const val TAG = "JoinRoomAdapter"
    }
}
