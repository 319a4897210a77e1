package com.lanvino.voip.ui.call.presenters

import com.lanvino.voip.R

/** The presenter of the phone's video call screen. */
open class VideoPhoneScreenPresenter : AbstractCallPresenter() {

    companion object {
        /** The ids of the collaboration toolbar entries, whose properties make up the toolbar menu. */
        @JvmField
        val TOOLBAR_PROPERTY_IDS: Set<Int> = setOf(
            R.id.video_screen_vccs_toolbar_container,
            R.id.collab_toolbar_chat,
            R.id.collab_toolbar_participants,
            R.id.collab_toolbar_chime_disable,
            R.id.collab_toolbar_chime_enable,
            R.id.collab_toolbar_lock_conference,
            R.id.collab_toolbar_unlock_conference,
            R.id.collab_toolbar_video_settings,
            R.id.collab_toolbar_hold,
            R.id.collab_toolbar_unhold,
            R.id.collab_toolbar_add_video,
            R.id.collab_toolbar_remove_video,
            R.id.collab_toolbar_recording_on,
            R.id.collab_toolbar_recording_off,
            R.id.collab_toolbar_network_recording_on,
            R.id.collab_toolbar_network_recording_off,
            R.id.collab_toolbar_copy_vccs_link,
            R.id.collab_toolbar_assign_video_floor_to_me,
            R.id.collab_toolbar_remove_video_floor
        )
    }
}
