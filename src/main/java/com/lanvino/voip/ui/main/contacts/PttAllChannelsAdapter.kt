/*
 * Lists the push-to-talk channels and turns taps, star clicks and long presses into channel
 * actions. onStart subscribes to the channel stream and replaces the whole list on every emission;
 * the caller's CompositeDisposable owns that subscription, so clearing it stops the updates. Each
 * row's listeners are set once at creation and read the channel the holder was last bound to, so
 * they act on the channel currently shown.
 */
package com.lanvino.voip.ui.main.contacts

import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * Every provisioned push-to-talk channel, one row each: a tap opens the channel (a disabled one
 * only toasts), the star pins or unpins it, a long press offers default and enable/disable.
 */
class PttAllChannelsAdapter(
    private val showPopupMenu: (PopupMenu) -> Unit,
    private val openUIForChannel: (PttChannel) -> Unit,
    private val toast: (String) -> Unit,
    private val pttChannels: PttChannels
) : RecyclerView.Adapter<PttAllChannelsAdapter.ViewHolder>() {

    private var list: List<PttChannel> = listOf()

    override fun getItemCount() = list.size

    /**
     * Rows appear only after this has been called and the stream has emitted. Emissions are
     * handled on the main thread, where the RecyclerView must be changed. Errors go to
     * CrashInDebug.
     */
    fun onStart(startStopDisposables: CompositeDisposable) {
        pttChannels.allChannelsObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ channels ->
                list = channels
                notifyDataSetChanged()
            }, { CrashInDebug.with(TAG, it) })
            .addTo(startStopDisposables)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(inflateForRecycler(parent, R.layout.ptt_channels_pinned_channel_item))
        // The listeners read holder.pttChannel at tap time, not at creation, so they follow each
        // rebind of the holder.
        holder.itemView.setOnClickListener {
            if (holder.pttChannel.enabled) {
                openUIForChannel(holder.pttChannel)
            } else {
                toast(it.context.getString(R.string.tPttChannelIsDisabled))
            }
        }
        holder.pinStar.setOnClickListener {
            if (holder.pttChannel.enabled) {
                pttChannels.togglePinnedState(holder.pttChannel)
            } else {
                toast(it.context.getString(R.string.tPttChannelIsDisabled))
            }
        }
        holder.itemView.setOnLongClickListener { showChannelMenu(it, holder.pttChannel) }
        return holder
    }

    /**
     * Returns true so the long press counts as handled. Menu items are matched by identity in the
     * click listener. The set-default item is hidden for a disabled channel, and the toggle's
     * label is fixed when the menu opens.
     */
    private fun showChannelMenu(anchor: View, channel: PttChannel): Boolean {
        val popup = PopupMenu(anchor.context, anchor)
        val setDefault = popup.menu.add(R.string.tPttSetAsDefaultChannel)
        val toggle = popup.menu.add(if (channel.enabled) R.string.tPttDisableChannel else R.string.tPttEnableChannel)
        setDefault.isVisible = channel.enabled
        popup.setOnMenuItemClickListener {
            when (it) {
                setDefault -> pttChannels.setDefaultChannel(channel)
                toggle -> pttChannels.toggleEnabledState(channel)
            }
            true
        }
        showPopupMenu(popup)
        return true
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = list[position]
        holder.pttChannel = channel
        holder.textViewId.text = channel.name
        holder.textViewId.isEnabled = channel.enabled
        // Disabled comes before pinned, so a pinned channel that is disabled shows the disabled
        // star.
        holder.pinStar.setImageResource(
            if (!channel.enabled) R.drawable.ic_ptt_pin_star_disabled
            else if (channel.pinned) R.drawable.ic_ptt_pin_star
            else R.drawable.ic_ptt_pin_star_border)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned only in onBindViewHolder; the listeners set at creation depend on a bind having
         * happened before any tap.
         */
        lateinit var pttChannel: PttChannel
        val textViewId: TextView = itemView.findViewById(R.id.ptt_channel_id)
        val pinStar: ImageView = itemView.findViewById(R.id.ptt_channel_pin_star)
    }

    companion object {
        private const val TAG = "PttAllChannelsAdapter"
    }
}
