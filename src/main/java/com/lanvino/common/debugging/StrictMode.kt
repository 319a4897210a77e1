package com.lanvino.common.debugging

import com.lanvino.common.BuildConfig

/**
 * Android's StrictMode for debug builds: disk and network access on the main thread and leaked
 * resources are logged. Release builds run without it.
 */
object StrictMode {

    fun installForDebug() {
        if (!BuildConfig.DEBUG) {
            return
        }
        android.os.StrictMode.setThreadPolicy(
            android.os.StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build()
        )
        android.os.StrictMode.setVmPolicy(
            android.os.StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build()
        )
    }
}
