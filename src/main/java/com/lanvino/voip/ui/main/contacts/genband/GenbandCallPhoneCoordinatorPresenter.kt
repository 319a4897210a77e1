package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.modules.BriaGraph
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

    private val coordinatedEventListener = object : CoordinatedEventListener {
        override fun onCoordinatedEvent(type: CoordinatedEventType?, data: Bundle?) {
            if (type == CoordinatedEventType.GENBAND_REQUEST_DIALOG) {
                firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, data)
            }
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        BriaGraph.coordinatedEventAggregatorListenerSide.setCoordinatedEventListener(coordinatedEventListener)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        BriaGraph.coordinatedEventAggregatorListenerSide.removeCoordinatedEventListener(coordinatedEventListener)
    }
}
