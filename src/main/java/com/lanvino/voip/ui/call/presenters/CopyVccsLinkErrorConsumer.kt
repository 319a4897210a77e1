/*
 * RxJava error consumer that logs copyVccsLink failures at error level under the
 * AbstractCallPresenter tag.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

private object CopyVccsLinkErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("AbstractCallPresenter", "copyVccsLink: ", e)
    }
}
