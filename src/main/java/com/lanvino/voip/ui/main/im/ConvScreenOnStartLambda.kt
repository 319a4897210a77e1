/*
 * Run with a chat-room flag, it shows the room configuration menu item only for rooms and sets the
 * title's click listener once.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.voip.R

class ConvScreenOnStartLambda(internal val screen: ConvScreen<*>) : (Boolean) -> Unit {
    override fun invoke(chatRoom: Boolean) {
        with(screen) {
            toolbar!!.menu.findItem(R.id.mi_chat_room_configuration).isVisible = chatRoom

            // Title click opens room settings for chat rooms, otherwise the contact when viewable
            if (!mTitleView.hasOnClickListeners()) {
                if (chatRoom)
                    mTitleView.setOnClickListener(RoomSettingsTitleClickListener(this@ConvScreenOnStartLambda))
                else if (presenter.canViewContact())
                    mTitleView.setOnClickListener(ContactTitleClickListener(this@ConvScreenOnStartLambda))
            }
        }
    }
}
