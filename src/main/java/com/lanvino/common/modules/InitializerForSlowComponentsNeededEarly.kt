package com.lanvino.common.modules

import com.lanvino.common.util.ThreadExecutors

/**
 * Creates, at application start, the components that are needed early and take long to create.
 */
object InitializerForSlowComponentsNeededEarly {

    @JvmStatic
    fun initialize() {
        // created now, so that it sees the first activity start
        BriaGraph.backgroundOrForegroundObservable
        ThreadExecutors.scheduleWork {
            BriaGraph.networkStateReceiver
            BriaGraph.notificationManager
        }
    }
}
