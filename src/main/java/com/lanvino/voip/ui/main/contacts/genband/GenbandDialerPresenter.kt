package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.ui.main.dialer.DialerPresenter

/**
 * The dialer for Genband: when the phone controller asks the user for the calling mode of a call
 * (GENBAND_REQUEST_DIALOG), the call mode choice is shown with the call's arguments; the number
 * picked on the call mode screen comes back into the dial field.
 */
class GenbandDialerPresenter : DialerPresenter() {

    enum class GenbandEvents : IPresenterEventTypeEnum {
        SHOW_CALL_MODES
    }

    private val callModeRequests = CallModeRequestListener { firePresenterEvent(GenbandEvents.SHOW_CALL_MODES, it) }

    override fun onSubscribe() {
        super.onSubscribe()
        callModeRequests.listen()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        callModeRequests.stop()
    }

    fun fireToRefreshNumberToDial(number: String) {
        firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, number)
    }
}
