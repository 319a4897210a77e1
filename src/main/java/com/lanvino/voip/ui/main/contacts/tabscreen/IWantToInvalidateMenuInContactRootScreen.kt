package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.rx.GenericSignal
import io.reactivex.Flowable

/**
 * A contact tab whose state changes the contact root screen's menu; each signal makes the root
 * screen rebuild its menu.
 */
interface IWantToInvalidateMenuInContactRootScreen {
    fun getInvalidationTrigger(): Flowable<GenericSignal>
}
