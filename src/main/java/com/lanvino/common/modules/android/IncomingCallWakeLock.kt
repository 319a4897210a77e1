package com.lanvino.common.modules.android

import android.content.Context
import android.os.PowerManager
import com.lanvino.common.util.Log

/**
 * Keeps the processor awake while the application starts (for example to take an incoming call
 * that a push message woke it for), until the start is over or the time limit is reached.
 */
object IncomingCallWakeLock {
    private const val TAG = "IncomingCallWakeLock"
    private const val WAKE_LOCK_TAG = "lanvino:IncomingCallWakeLock"
    private const val MAX_HOLD_MILLIS = 30_000L

    private var wakeLock: PowerManager.WakeLock? = null

    @Synchronized
    fun turnProcessorUpToEleven(context: Context) {
        if (wakeLock?.isHeld == true) {
            return
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            setReferenceCounted(false)
            acquire(MAX_HOLD_MILLIS)
        }
        Log.d(TAG, "Wake lock acquired")
    }

    @JvmStatic
    @Synchronized
    fun releaseWakeLock() {
        val lock = wakeLock ?: return
        if (lock.isHeld) {
            lock.release()
            Log.d(TAG, "Wake lock released")
        }
        wakeLock = null
    }
}
