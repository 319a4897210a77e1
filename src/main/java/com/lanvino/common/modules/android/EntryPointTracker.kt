package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/**
 * Records which component (activity, service, receiver) the process was entered through first,
 * so a component can tell whether it started the process.
 */
object EntryPointTracker {
    private const val TAG = "EntryPointTracker"

    enum class FirstCall { Yes, No }

    private var firstEntryPoint: String? = null

    @Synchronized
    fun track(entryPoint: String): FirstCall {
        val first = firstEntryPoint
        return if (first == null) {
            firstEntryPoint = entryPoint
            Log.i(TAG, "Process entered through $entryPoint")
            FirstCall.Yes
        } else {
            Log.d(TAG, "$entryPoint entered; the process was entered through $first")
            FirstCall.No
        }
    }
}
