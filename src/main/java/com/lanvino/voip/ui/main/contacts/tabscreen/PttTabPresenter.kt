/*
 * Opens a push-to-talk channel's dialog after asking for the permissions it depends on. The
 * microphone is always requested. When the adapter reports a paired device, fine location is added
 * and its explanation is appended to the description.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.Permission
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderAdapter
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

class PttTabPresenter : AbstractPresenter() {
    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations
    private val ainaAdapter: AinaPttVoiceResponderAdapter
        get() = BriaGraph.ainaAdapter

    enum class Events : IPresenterEventTypeEnum {
    }

    fun openPttChannel(channel: PttChannel) {
        // Declared as var so the paired case can extend both. For example, when paired the request
        // holds two permissions and a two-line description.
        var permissions = setOf(Manifest.permission.RECORD_AUDIO)
        var description = getString(R.string.tPermissionMicrophone)
        if (ainaAdapter.deviceIsPaired()) {
            permissions = permissions.plus(Permission.AccessFineLocation.code)
            // The separator keeps each permission's explanation on its own line.
            description += System.lineSeparator() + getString(R.string.tLocationServicesDescription)
        }
        // The channel dialog is opened through both callbacks passed to the helper.
        mLazy.permissionHelper.executeDependingOnMultiplePermissions(permissions,
                {
                    pttConversations.openDialogForChannel(channel)
                },
                {
                    pttConversations.openDialogForChannel(channel)
                }, 301, description)
    }
}
