/*
 * Tablet counterpart of GenbandCallPhoneCoordinatorScreen: after the base coordinator handles an
 * event, FIRE_TO_CALL_MODE_SCREEN from this presenter's Events opens the call mode screen for a
 * result with the event's Bundle.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.screens.CallTabletCoordinatorScreen
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallTabletCoordinatorPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.call_activity_coordinator_v2)
class GenbandCallTabletCoordinatorScreen : CallTabletCoordinatorScreen<GenbandCallTabletCoordinatorPresenter>() {

    override fun getPresenterClass(): Class<GenbandCallTabletCoordinatorPresenter> {
        return GenbandCallTabletCoordinatorPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        if (event.getType() is Events) {
            // Only FIRE_TO_CALL_MODE_SCREEN is acted on; a null Bundle skips the screen, and the
            // request code matches the one used by the phone coordinator and the dialer.
            when (event.getType() as Events) {
                Events.FIRE_TO_CALL_MODE_SCREEN -> {
                    val data = event.getData() as Bundle?
                    if (data != null) {
                        // 8 is the request code for the call mode screen
                        showScreenForResult(EMainScreenList.GENBAND_CALL_MODE_SCREEN, 8, data)
                    }
                }
                else -> {}
            }
        }
    }

}
