package com.lanvino.common.pushtotalk

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * The push-to-talk volume slider: a seek bar whose position is a volume from 0 to 1. The callback
 * hears each position while the user drags, and the final one when the user lets go.
 */
class PttVolumeSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSeekBar(context, attrs) {

    interface Callback {
        fun adjusting(volumeZeroToOne: Float)
        fun adjusted(volumeZeroToOne: Float)
    }

    var callback: Callback? = null

    /** The slider's position as a volume from 0 to 1. */
    var volumeZeroToOne: Float
        get() = progress.toFloat() / max
        set(value) {
            progress = (value * max).toInt()
        }

    init {
        max = STEPS
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) callback?.adjusting(volumeZeroToOne)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                callback?.adjusted(volumeZeroToOne)
            }
        })
    }

    private companion object {
        const val STEPS = 100
    }
}
