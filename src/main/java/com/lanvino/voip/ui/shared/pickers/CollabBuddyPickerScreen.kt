package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R

/**
 * The buddy picker of a collaboration call (invite participants): the chat room members picker,
 * shown in the call activity; its result is a ChatRoomMembersPickerScreen.Result.
 */
@Layout(R.layout.chat_room_members_picker_screen)
@Menu(R.menu.picker_screen_menu)
class CollabBuddyPickerScreen : ChatRoomMembersPickerScreen()
