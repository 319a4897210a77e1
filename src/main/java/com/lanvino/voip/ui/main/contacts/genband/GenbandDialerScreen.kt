/*
 * Dialer screen that opens the call mode screen when its presenter asks and passes the number sent
 * back from that screen to the presenter. Results travel as Bundle messages from
 * GenbandCallModeScreen to onNewMessage here.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
class GenbandDialerScreen : DialerScreen<GenbandDialerPresenter>() {

    override fun getPresenterClass(): Class<GenbandDialerPresenter> {
        return GenbandDialerPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /** The controller asks for the calling mode: the call mode screen is shown with the call's arguments. */
    override fun onPresenterEvent(event: PresenterEvent) {
        // SHOW_CALL_MODES is handled here alone and is not passed to the base dialer; a null
        // Bundle does nothing.
        if (event.type === GenbandDialerPresenter.GenbandEvents.SHOW_CALL_MODES) {
            (event.data as Bundle?)?.let { showScreenForResult(EMainScreenList.GENBAND_CALL_MODE_SCREEN, 8, it) }
        } else {
            super.onPresenterEvent(event)
        }
    }

    override fun onNewMessage(message: Bundle, fromScreen: IScreenEnum) {
        super.onNewMessage(message, fromScreen)
        // Only messages from the call mode screen that carry the key are forwarded, and the base
        // handling always runs first.
        if (fromScreen === EMainScreenList.GENBAND_CALL_MODE_SCREEN) {
            if (message.containsKey("")) {
                presenter.fireToRefreshNumberToDial(
                    message.get("") as String
                )
            }
        }
    }

}
