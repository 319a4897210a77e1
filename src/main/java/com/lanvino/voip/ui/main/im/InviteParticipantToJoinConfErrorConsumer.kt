/*
 * RxJava error consumer that reports any throwable through CrashInDebug, tagged with the
 * ConvPresenter name.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

/*package*/ object InviteParticipantToJoinConfErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashInDebug.with("ConvPresenter", throwable)
    }
}
