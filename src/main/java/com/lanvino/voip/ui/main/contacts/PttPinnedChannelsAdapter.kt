/*
 * Shows the pinned push-to-talk channels as a row of square tiles and turns taps into actions.
 * onStart subscribes to the channel stream, keeps only the pinned channels and replaces the whole
 * list on the main thread. onBindViewHolder then paints each tile from its channel. Click
 * listeners are set once per holder and read the channel bound at click time, so recycled tiles
 * act on their current channel. Taps on a disabled channel only show a toast. Otherwise the star
 * toggles pinning through PttChannels, and the tile opens the channel's UI through the given
 * callback.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class PttPinnedChannelsAdapter(
    private val openUIForChannel: (PttChannel) -> Unit,
    private val toast: (String) -> Unit,
    private val pttChannels: PttChannels
) : RecyclerView.Adapter<PttPinnedChannelsAdapter.ViewHolder>() {
    /**
     * Empty until the first emission after onStart, then replaced as a whole on each emission and
     * never edited in place.
     */
    private var list: List<PttChannel> = listOf()

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflateForRecycler(parent,
            R.layout.ptt_channels_pinned_channel_item
        )
        val width = AndroidUtils.convertDpsToPixels(parent.context, 80)
        // The tile side is the parent width over 3.4, or over 2.4 when that is under 80 dp. At
        // density 3 (80 dp = 240 px), a 1080 px parent gives 1080 / 3.4 ≈ 317 px tiles. A 720 px
        // parent gives 720 / 3.4 ≈ 211.8 < 240, so the tile becomes 720 / 2.4 = 300 px.
        var widthDouble = parent.width / 3.4

        // Fall back to bigger tiles when the regular ones would be too small
        if (widthDouble < width) {
            widthDouble = parent.width / 2.4
        }
        val marginRight = AndroidUtils.convertDpsToPixels(parent.context, 8)
        // Width and height are equal, so tiles are square, and marginEnd spaces them 8 dp apart.
        val lParams = ViewGroup.MarginLayoutParams(widthDouble.toInt(), widthDouble.toInt())
        lParams.marginEnd = marginRight.toInt()
        itemView.layoutParams = lParams

        val holder =
            ViewHolder(itemView)
        // Both listeners read holder.pttChannel when clicked, not when created, so they follow
        // whatever bind last stored.
        holder.pinStar.setOnClickListener { pinChannelClick(holder.pinStar.context, holder.pttChannel) }
        itemView.setOnClickListener {
            handleClick(holder.pinStar.context, holder.pttChannel)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    /**
     * The subscription is added to the caller's CompositeDisposable, so the caller decides when it
     * ends; each call adds another subscription. An error is passed to CrashInDebug and ends the
     * stream, leaving the last list on screen.
     */
    fun onStart(startStopDisposables: CompositeDisposable) {
        pttChannels.allChannelsObservable
            .map { channels -> channels.filter { it.pinned } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { channelList ->
                list = channelList
                notifyDataSetChanged()
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(startStopDisposables)
    }

    private fun pinChannelClick(context: Context, pttChannel: PttChannel) {
        if (!pttChannel.enabled) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Clicked on disabled channel.")
            return
        }
        // If the toggle changes the pinned flag and the stream emits again, the channel leaves the
        // filtered list.
        pttChannels.togglePinnedState(pttChannel)
    }

    private fun handleClick(context: Context, pttChannel: PttChannel) {
        if (!pttChannel.enabled) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Clicked on disabled channel.")
            return
        }
        openUIForChannel(pttChannel)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var pttChannel: PttChannel
        val textViewId: TextView = itemView.findViewById(R.id.ptt_channel_id)
        val pinStar: ImageView = itemView.findViewById(R.id.ptt_channel_pin_star)

        fun bind(channel: PttChannel) {
            pttChannel = channel
            textViewId.text = channel.name
            itemView.setBackgroundColor(ContextCompat.getColor(
                itemView.context,
                if (channel.enabled) R.color.ptt_channel_pinned_background
                else R.color.ptt_tile_background_disabled
            ))
            textViewId.setTextColor(
                ContextCompat.getColor(textViewId.context, if (channel.enabled) R.color.ptt_channel_text_dark
                else R.color.ptt_channel_grid_text_disabled))
            // The star has three looks: the disabled icon for any disabled channel, filled when
            // enabled and pinned, and outlined when enabled and unpinned.
            pinStar.setImageResource(if (channel.enabled) { if (channel.pinned) R.drawable.ic_ptt_pin_star
                    else R.drawable.ic_ptt_pin_star_border }
                else R.drawable.ic_ptt_pin_star_disabled)
        }
    }

    companion object {
        private const val TAG = "PttPinnedChannelsAdapter"
    }
}
