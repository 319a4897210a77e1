package com.lanvino.common.controller.phone.callsapi

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * Tells when the calls API exists: the flowable gives it to each subscriber once the phone
 * controller has made it (at once when it has already).
 */
object CallsApiExistenceNotifier {
    private val processor = BehaviorProcessor.create<CallsApiImpl>().toSerialized()

    val flowable: Flowable<CallsApiImpl>
        get() = processor.take(1)

    fun publish(callsApi: CallsApiImpl) {
        processor.onNext(callsApi)
    }
}
