package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.voip.ui.main.dialer.DialerPresenter

/**
 * The dialer for Genband: the number picked on the call mode screen comes back into the dial
 * field.
 */
class GenbandDialerPresenter : DialerPresenter() {

    fun fireToRefreshNumberToDial(number: String) {
        firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, number)
    }
}
