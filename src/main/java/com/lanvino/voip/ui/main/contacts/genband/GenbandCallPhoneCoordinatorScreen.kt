/*
 * Phone call coordinator that adds one Genband event to the base coordinator: when the presenter
 * fires FIRE_TO_CALL_MODE_SCREEN, it opens the call mode screen for a result and passes along the
 * event's Bundle.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.screens.CallPhoneCoordinatorScreen
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallPhoneCoordinatorPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.call_activity_coordinator_v2)
class GenbandCallPhoneCoordinatorScreen : CallPhoneCoordinatorScreen<GenbandCallPhoneCoordinatorPresenter>() {

    override fun getPresenterClass(): Class<GenbandCallPhoneCoordinatorPresenter> {
        return GenbandCallPhoneCoordinatorPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The base coordinator handles every event first; only events whose type is this
        // presenter's Events enum get the extra handling below.
        super.onPresenterEvent(event)
        if (event.getType() is Events) {
            val events = event
                .getType() as Events
            when (events) {
                Events.FIRE_TO_CALL_MODE_SCREEN -> {
                    // A missing Bundle means nothing is shown, and other Events values are
                    // ignored.
                    val data = event.getData() as Bundle?
                    if (data != null) {
                        // 8 is the request code for the call mode screen
                        showScreenForResult(
                            EMainScreenList.GENBAND_CALL_MODE_SCREEN,
                            8,
                            data
                        )
                    }
                }
                else -> {}
            }
        }
    }

}
