/*
 * RxJava error consumer that hands each throwable to CrashInDebug under the ConvPresenter tag.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

/*package*/ object StartHostWithParticipantInviteErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashInDebug.with("ConvPresenter", throwable)
    }
}
