/*
 * Opens push-to-talk channel dialogs after asking for the permissions they need, and reports the
 * current mute state. openPttChannel always requests microphone recording. When the paired-device
 * adapter reports a paired device, it also requests fine location and adds the location
 * description to the message.
 */
package com.lanvino.voip.ui.main.pttonly

import android.Manifest

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.Permission
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderAdapter
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class PttOnlyChannelsPresenter: AbstractPresenter() {

    /**
     * This getter and the two below resolve from BriaGraph on every access rather than being
     * cached in the presenter.
     */
    private val ainaAdapter: AinaPttVoiceResponderAdapter
        get() = BriaGraph.ainaAdapter

    private val pttMute: PttMute
        get() = BriaGraph.pttMute

    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    fun openPttChannel(channel: PttChannel){
        var request = setOf(Manifest.permission.RECORD_AUDIO)
        var message: String = getString(R.string.tPermissionMicrophone)
        if(ainaAdapter.deviceIsPaired()){
            request = request + Permission.AccessFineLocation.code
            message += "${System.lineSeparator()}${getString(R.string.tLocationServicesDescription)}"
        }
        // Both callbacks passed here open the same channel dialog.
        mLazy.permissionHelper.executeDependingOnMultiplePermissions(request, {
            pttConversations.openDialogForChannel(channel)
        }, {
            pttConversations.openDialogForChannel(channel)
        }, 301, message)
    }

    /**
     * Both values are read from the shared PttMute at the time of the call.
     */
    fun isMuteAllowed() = pttMute.isAllowed
    fun isPttMuted(): Boolean = pttMute.isMuted
}
