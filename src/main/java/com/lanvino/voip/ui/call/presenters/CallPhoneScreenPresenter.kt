/*
 * Decides visibility of the recording icons and of the incoming-call answer view, and hands every
 * other view id to the base presenter. Every check here reads activeCall, which this class
 * overrides to return mostImportantCall.
 */
package com.lanvino.voip.ui.call.presenters

import android.view.View.GONE
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ViewProperties

open class CallPhoneScreenPresenter : AbstractCallPresenter() {

    override fun updateViewProperties(viewId: Int) {
        val viewProperties = getViewProperties(viewId)

        when (viewId) {
            R.id.call_screen_recording_icon, R.id.call_screen_recording_icon_layout -> {
                // A recording the user can stop shows the icon, as does network recording in a
                // collab call when the current user is moderator.
                val recordingVisible = activeCall != null && canStopRecording()

                val collabRecordingVisible =
                    activeCall != null && isCollabCall() && isNetworkRecording() && isCurrentUserModerator()
                // 0 equals View.VISIBLE; any other outcome hides the view with GONE.
                viewProperties.visibility = if (recordingVisible || collabRecordingVisible) 0 else GONE
            }
            R.id.call_screen_answer_view -> {
                viewProperties.visibility = if (incomingCall != null) 0 else GONE
                // Messaging options are set only while the answer view is visible; otherwise they
                // are left untouched.
                if (viewProperties.visibility == 0) {
                    // The buddy check uses activeCall, not incomingCall.
                    val messagingEnabled = isCallContactBuddy(activeCall)
                    viewProperties.setMessagingEnabled(messagingEnabled && hasChatAccounts())
                    viewProperties.declineWithMessageVisibility =
                        if (messagingEnabled && isChatEnabled) 0 else GONE
                }
            }
            R.id.call_screen_recording_icon_outer -> {
                // The outer icon shows only for the collab, moderator and network-recording case.
                viewProperties.visibility =
                    if (activeCall != null && isCollabCall() && isNetworkRecording() && isCurrentUserModerator()) 0 else GONE
            }
            else -> super.updateViewProperties(viewId)
        }
    }

    override val activeCall: CallInfo?
        get() = mostImportantCall
}
