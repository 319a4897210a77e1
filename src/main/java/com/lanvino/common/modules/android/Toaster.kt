package com.lanvino.common.modules.android

import android.content.Context
import android.widget.Toast
import com.lanvino.common.util.ThreadExecutors

/**
 * Shows long toasts on the main thread: [toastLongWhenInForeground] only while the application is
 * in the foreground, [toastLongWhenInBackgroundOrForeground] in either state.
 */
class Toaster(
    context: Context,
    private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable
) {
    private val appContext = context.applicationContext

    fun toastLongWhenInForeground(message: String?) {
        if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Foreground) {
            toastLong(message)
        }
    }

    fun toastLongWhenInBackgroundOrForeground(message: String?) {
        toastLong(message)
    }

    private fun toastLong(message: String?) {
        if (message.isNullOrEmpty()) return
        ThreadExecutors.scheduleForegroundWork { Toast.makeText(appContext, message, Toast.LENGTH_LONG).show() }
    }
}
