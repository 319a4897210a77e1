/*
 * Tracks living activities through lifecycle callbacks; the callbacks and the livingActivities
 * getter share the tracker's lock.
 */
package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter
import java.lang.ref.WeakReference

/**
 * Keeps the activities that are created and not yet destroyed, from the moment [track] is called.
 */
class LivingActivitiesTracker(private val application: Application) {

    private val activities = ArrayList<WeakReference<Activity>>()
    private var tracking = false

    @Synchronized
    fun track() {
        if (tracking) return
        // Repeated calls register only one callback, so no activity is added twice.
        tracking = true
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                synchronized(this@LivingActivitiesTracker) {
                    activities.add(WeakReference(activity))
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                synchronized(this@LivingActivitiesTracker) {
                    // Also drops entries whose activity was already collected, so dead references
                    // do not pile up.
                    activities.removeAll { it.get() == null || it.get() === activity }
                }
            }
        })
    }

    val livingActivities: List<Activity>
        /**
         * Builds a fresh list of the activities still reachable, which callers can iterate outside
         * the lock.
         */
        @Synchronized get() = activities.mapNotNull { it.get() }
}
