/*
 * Reports errors from the notification subscriptions to CrashInDebug, tagged with SNS.
 */
package com.lanvino.common.sns

import com.lanvino.common.util.CrashInDebug
import io.reactivex.functions.Consumer

internal object SubscriptionErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        CrashInDebug.with(SNS, e)
    }
}
