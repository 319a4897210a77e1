package com.lanvino.common.rx

import com.lanvino.common.util.CrashInDebug
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

private const val TAG = "subscribeOnStart"

/**
 * Subscribes in onStart: items are handled on the main thread, errors are reported through
 * [CrashInDebug], and the subscription is added to [disposables], which onStop clears.
 */
fun <T : Any> Flowable<T>.subscribeOnStart(disposables: CompositeDisposable, onNext: (T) -> Unit) {
    disposables.add(observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onNext(it) }, { CrashInDebug.with(TAG, it) }))
}

/** See [Flowable.subscribeOnStart]. */
fun <T : Any> Observable<T>.subscribeOnStart(disposables: CompositeDisposable, onNext: (T) -> Unit) {
    disposables.add(observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onNext(it) }, { CrashInDebug.with(TAG, it) }))
}

/** See [Flowable.subscribeOnStart]. */
@JvmName("subscribeFlowableOnStart")
fun <T : Any> subscribeOnStart(flowable: Flowable<T>, disposables: CompositeDisposable, onNext: (T) -> Unit) =
        flowable.subscribeOnStart(disposables, onNext)

/** See [Flowable.subscribeOnStart]. */
@JvmName("subscribeObservableOnStart")
fun <T : Any> subscribeOnStart(observable: Observable<T>, disposables: CompositeDisposable, onNext: (T) -> Unit) =
        observable.subscribeOnStart(disposables, onNext)
