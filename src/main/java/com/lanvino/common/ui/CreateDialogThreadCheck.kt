package com.lanvino.common.ui

import android.os.Looper

/**
 * Dialogs can only be created on a thread that has a Looper (in practice the main thread).
 */
object CreateDialogThreadCheck {

    /** Throws IllegalStateException when the calling thread cannot create dialogs. */
    @JvmStatic
    fun check() {
        check(Looper.myLooper() != null) { "Dialogs must be created on a thread with a Looper, not on ${Thread.currentThread().name}" }
    }
}
