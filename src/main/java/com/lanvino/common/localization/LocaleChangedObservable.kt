/*
 * Turns the system's locale-change broadcast into a shared Observable. Because of share(), the
 * first subscriber registers one receiver, each locale change goes out to every subscriber, and
 * the receiver is unregistered when the last subscriber disposes.
 */
package com.lanvino.common.localization

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.rx.GenericSignal
import io.reactivex.Observable

/**
 * Signals each change of the device's language (ACTION_LOCALE_CHANGED) while subscribed.
 */
class LocaleChangedObservable(private val context: Context) {

    val rxObservable: Observable<GenericSignal> = Observable.create<GenericSignal> { emitter ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                emitter.onNext(GenericSignal("LocaleChanged"))
            }
        }
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
        // Runs when the shared upstream is disposed, so the next subscription registers a fresh
        // receiver.
        emitter.setCancellable { context.unregisterReceiver(receiver) }
    }.share()
}
