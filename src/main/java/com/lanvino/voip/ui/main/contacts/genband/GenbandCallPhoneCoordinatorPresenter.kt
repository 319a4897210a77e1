package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter

/**
 * The phone call coordinator for Genband: when the phone controller asks the user for the calling
 * mode of a call (GENBAND_REQUEST_DIALOG), the screen is sent to the call mode choice with the
 * call's arguments.
 */
class GenbandCallPhoneCoordinatorPresenter : CallPhoneCoordinatorPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        FIRE_TO_CALL_MODE_SCREEN
    }

    private val callModeRequests = CallModeRequestListener { firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, it) }

    override fun onSubscribe() {
        super.onSubscribe()
        callModeRequests.listen()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        callModeRequests.stop()
    }
}
