package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.modules.BriaGraph

/**
 * Hears the phone controller ask the user for the calling mode of a call (GENBAND_REQUEST_DIALOG,
 * with the call's arguments) while a Genband screen listens (from listen to stop).
 */
class CallModeRequestListener(private val onRequest: (Bundle?) -> Unit) : CoordinatedEventListener {

    override fun onCoordinatedEvent(type: CoordinatedEventType?, data: Bundle?) {
        if (type == CoordinatedEventType.GENBAND_REQUEST_DIALOG) {
            onRequest(data)
        }
    }

    fun listen() = BriaGraph.coordinatedEventAggregatorListenerSide.setCoordinatedEventListener(this)

    fun stop() = BriaGraph.coordinatedEventAggregatorListenerSide.removeCoordinatedEventListener(this)
}
