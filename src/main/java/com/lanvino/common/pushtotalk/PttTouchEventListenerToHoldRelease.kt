package com.lanvino.common.pushtotalk

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Turns the touches of the talk button into two events: Hold when the finger goes down, Release
 * when it comes up or the gesture is cancelled.
 */
class PttTouchEventListenerToHoldRelease(private val onEvent: (Event) -> Unit) : View.OnTouchListener {

    enum class Event { Hold, Release }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onEvent(Event.Hold)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> onEvent(Event.Release)
        }
        return true
    }
}
