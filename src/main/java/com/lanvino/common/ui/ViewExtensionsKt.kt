/*
 * Kotlin extensions on View that read and write visibility as a Boolean and wrap click and
 * long-click handlers, so an Exception thrown by a handler is reported through CrashInDebug and
 * shown to the user as a long toast instead of escaping the listener. INVISIBLE has its own
 * property and setter.
 */
@file:JvmName("ViewExtensionsKt")

package com.lanvino.common.ui

import android.view.View
import com.lanvino.common.R
import com.lanvino.common.metrics.UiInteractions
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug

/**
 * Reading INVISIBLE reports and yields false. Any unrecognised value reports and yields true.
 * Setting false picks GONE, never INVISIBLE.
 */
var View.isVisible: Boolean
    get() = when (visibility) {
        View.VISIBLE -> true
        View.INVISIBLE -> {
            CrashInDebug.with("ViewExtensions", "Invisible is not supported")
            false
        }
        View.GONE -> false
        else -> {
            CrashInDebug.with("ViewExtensions", "Value $visibility is not supported")
            true
        }
    }
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

val View.isInvisible: Boolean
    get() = visibility == View.INVISIBLE

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.onClick(handler: () -> Unit) {
    this.setOnClickListener {
        try {
            handler()
            // Logged only after the handler returns normally, so a throwing handler leaves no
            // click log entry.
            UiInteractions.logClick(this)
        } catch (e: Exception) {
            CrashInDebug.with("ViewExtensions", e)
            // Nested so that a failure while building or showing the toast is also reported and
            // still stays inside the listener.
            try {
                BriaGraph.toaster.toastLongWhenInForeground(BriaGraph.getString(R.string.tSomethingWrongTryAgain))
            } catch (e: Exception) {
                CrashInDebug.with("ViewExtensions", e)
            }
        }
    }
}

fun View.onLongClick(handler: (View) -> Unit) {
    this.setOnLongClickListener {
        try {
            handler(this)
            UiInteractions.logClick(this)
        } catch (e: Exception) {
            CrashInDebug.with("ViewExtensions", e)
            try {
                BriaGraph.toaster.toastLongWhenInForeground(BriaGraph.getString(R.string.tSomethingWrongTryAgain))
            } catch (e: Exception) {
                CrashInDebug.with("ViewExtensions", e)
            }
        }
        // True marks the long click as consumed, even when the handler threw.
        true
    }
}
