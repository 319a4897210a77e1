package com.lanvino.voip.ui.main.im

import android.view.View

/** A room's title: a tap opens the room's settings, as the menu's Room details does. */
class RoomSettingsTitleClickListener(private val onStart: ConvScreenOnStartLambda) : View.OnClickListener {
    override fun onClick(view: View) {
        onStart.screen.openChatRoomSettings()
    }
}
