/*
 * RxJava error consumer that passes any error to CrashInDebug under the AbstractCallPresenter tag.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

private object OnCreateErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashInDebug.with("AbstractCallPresenter", e)
    }
}
