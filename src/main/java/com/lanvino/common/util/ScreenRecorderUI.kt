package com.lanvino.common.util

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton

/**
 * The stop button of a screen recording, floating over all apps (it needs the "draw over other
 * apps" permission) while the recording runs.
 */
class ScreenRecorderUI(context: Context) {

    private val context: Context = context.applicationContext

    private val windowManager: WindowManager
        get() = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private var stopButton: View? = null

    /** Shows the button; a tap hides it and runs [onStop]. Does nothing while it is shown. */
    fun showStopButtonInOverlay(onStop: Runnable) {
        if (stopButton != null) return
        val button = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_media_pause)
            contentDescription = "Stop recording"
            setOnClickListener {
                hideStopButton()
                onStop.run()
            }
        }
        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
        }
        try {
            windowManager.addView(button, params)
            stopButton = button
        } catch (e: RuntimeException) {
            // No permission to draw over other apps.
            Log.e(TAG, "Can't show the stop button", e)
        }
    }

    fun hideStopButton() {
        val button = stopButton ?: return
        stopButton = null
        try {
            windowManager.removeView(button)
        } catch (e: RuntimeException) {
            Log.e(TAG, "Can't remove the stop button", e)
        }
    }

    private companion object {
        const val TAG = "ScreenRecorderUI"
    }
}
