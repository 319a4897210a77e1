/*
 * Counts the started activities through lifecycle callbacks registered at construction, and turns
 * the count's moves between zero and one into states. The callbacks change the count under the
 * instance's lock. Each state then updates currentState and goes into a serialized subject.
 */
package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the application is in the foreground (at least one of its activities is started) or in
 * the background; [observable] replays the current state and emits each change.
 */
class BackgroundOrForegroundObservable(application: Application) {

    /**
     * Starts at Background, which a subscriber gets at once if no activity has started yet.
     */
    private val subject = BehaviorSubject.createDefault(BackgroundOrForegroundState.Background).toSerialized()
    private var startedActivities = 0

    val observable: Observable<BackgroundOrForegroundState> = subject.distinctUntilChanged()

    @Volatile
    var currentState = BackgroundOrForegroundState.Background
        private set

    init {
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityStarted(activity: Activity) {
                synchronized(this@BackgroundOrForegroundObservable) {
                    // Only the step from 0 to 1 notifies; a second started activity, making the
                    // count 2, emits nothing.
                    startedActivities++
                    if (startedActivities == 1) notify(BackgroundOrForegroundState.Foreground)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                synchronized(this@BackgroundOrForegroundObservable) {
                    // Keeps the count at zero when a stop arrives with no counted start.
                    if (startedActivities > 0) startedActivities--
                    if (startedActivities == 0) notify(BackgroundOrForegroundState.Background)
                }
            }
        })
    }

    fun notify(state: BackgroundOrForegroundState) {
        currentState = state
        subject.onNext(state)
    }
}
