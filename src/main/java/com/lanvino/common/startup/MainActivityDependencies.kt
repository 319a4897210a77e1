package com.lanvino.common.startup

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * Creates in the background what the main activity needs before it can show its screens, so the
 * splash screen can wait for it: [getStepsObservable] goes from 0 to [STEPS] when it is done.
 */
object MainActivityDependencies {
    private const val TAG = "MainActivityDependencies"

    const val STEPS = 1

    private val stepsSubject = BehaviorSubject.createDefault(0).toSerialized()

    private var preloadDisposable: Disposable? = null

    fun getStepsObservable(): Observable<Int> = stepsSubject

    @Synchronized
    fun preload() {
        if (preloadDisposable != null) return
        preloadDisposable = Completable.fromAction {
            BriaGraph.settings
            BriaGraph.guiVisibilityStore
            BriaGraph.brandedStrings
            BriaGraph.coloring
            BriaGraph.presenterManager
        }
            .subscribeOn(Schedulers.computation())
            .subscribe({
                Log.d(TAG, "Main activity dependencies ready")
                stepsSubject.onNext(STEPS)
            }, { CrashInDebug.with(TAG, it) })
    }
}
