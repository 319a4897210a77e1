/*
 * Backs a RecyclerView of settings with an AdapterData snapshot that is replaced whole each time
 * the supplied observable emits. Nothing is received until onStart is called with a disposable
 * container. Each emission then swaps the snapshot, redraws every row and hands the new snapshot
 * to onNewData. Rows are bound from Item entries, and a tap reports the holder's current adapter
 * position to onClick.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerPresenter.AdapterData
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerPresenter.Item

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class SettingsViewerAdapter(
        var data: AdapterData,
        private val observableData: Observable<AdapterData>,
        private val onClick: (position: Int) -> Unit,
        private val onNewData: (AdapterData) -> Unit,
        private val branding: Branding) : RecyclerView.Adapter<SettingsViewerAdapter.ViewHolder>() {

    /**
     * The count follows whichever snapshot is current, so it changes after each emission handled
     * in onStart.
     */
    override fun getItemCount() = data.items.size

    fun onStart(startStopDisposables: CompositeDisposable) {
        observableData.subscribeOnStart(startStopDisposables, {
            // The snapshot must be assigned before notifying, because getItemCount and
            // onBindViewHolder read it during the rebind.
            data = it
            notifyDataSetChanged()
            onNewData(data)
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return inflateForRecycler(parent, R.layout.settings_viewer_list_item)
                .let {
                    ViewHolder(it).also { vh ->
                        branding.rippleOnTouchBounded(it, ESetting.ColorSelection)
                        // The position is read when the tap happens, not when the holder is
                        // created. It can be NO_POSITION while the list is changing, and the
                        // screen's handler returns early in that case.
                        it.setOnClickListener { onClick(vh.adapterPosition) }
                    }
                }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        (data.items[position] as Item).let {
            viewHolder.name.text = it.name
            viewHolder.type.text = it.type
            viewHolder.value.text = it.value
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.settings_viewer_list_item_name)
        val type: TextView = itemView.findViewById(R.id.settings_viewer_list_item_type)
        val value: TextView = itemView.findViewById(R.id.settings_viewer_list_item_value)
    }
}
