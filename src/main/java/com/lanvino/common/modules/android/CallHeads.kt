package com.lanvino.common.modules.android

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

/**
 * The call heads: a bubble over other apps that stands for the call in progress while the program
 * is in the background (UseCallHeads on and the overlay permission held); a tap on it brings the
 * call screen back. Started once the SIP stack is up.
 */
class CallHeads {
    @Volatile
    var started = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    private var head: TextView? = null

    private val callsListener = object : CallsApiAdapter() {
        override fun onNewCall(newCall: CallInfo, first: Boolean) = update()
        override fun onActiveCallChanged(activeCall: CallInfo) = update()
        override fun onCallEnded(callInfo: CallInfo, last: Boolean) = update()
    }

    fun start() {
        if (started) return
        started = true
        BriaGraph.phoneCtrl.callsApi.addListener(callsListener)
        BriaGraph.backgroundOrForegroundObservable.observable.subscribe { mainHandler.post { update() } }
        Log.d(TAG, "Call heads started")
    }

    /** Shows the head while a call is in progress and the program is in the background; hides it otherwise. */
    private fun update() {
        val active = BriaGraph.phoneCtrl.callsApi.activeCall
        val show = active != null && BriaGraph.settings.getBool(ESetting.UseCallHeads)
                && BriaGraph.backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background
                && BriaGraph.permissionChecker.specialPermissions.canDrawOverlays()
        val windowManager = BriaGraph.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (show && head == null) {
            val view = TextView(BriaGraph.application)
            view.setBackgroundResource(R.drawable.call_head)
            view.setTextColor(Color.WHITE)
            view.gravity = Gravity.CENTER
            view.setOnClickListener { BriaGraph.callActivityStarter.showCallActivity() }
            val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
            params.gravity = Gravity.TOP or Gravity.END
            windowManager.addView(view, params)
            head = view
        } else if (!show && head != null) {
            windowManager.removeView(head)
            head = null
        }
        head?.text = active?.remoteDisplayString
    }

    private companion object {
        const val TAG = "CallHeads"
    }
}
