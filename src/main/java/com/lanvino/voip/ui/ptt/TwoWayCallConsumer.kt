/*
 * Shows the two-way-call button only when the optional SIP URI has a value, and makes a click
 * start a two-way call with that URI.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.rx.Optional
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible

import io.reactivex.functions.Consumer

internal class TwoWayCallConsumer(private val screen: PttCallScreen)
    : Consumer<Optional<String>> {
    override fun accept(optional: Optional<String>) {
        if (optional.hasValue) {
            screen.twoWayCall.setVisible(true)
            screen.twoWayCall.onClick {
                optional.asNullable()?.let {
                    PttCallActivity.startTwoWayCall(it)
                }
            }
        } else {
            // Without a value the button is only hidden; its earlier click handler is left
            // attached.
            screen.twoWayCall.setVisible(false)
        }

    }

}
