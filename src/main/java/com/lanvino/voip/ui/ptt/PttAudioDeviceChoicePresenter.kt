/*
 * Supplies the push-to-talk audio device choice: a fixed list of Bluetooth, wired headset and
 * speaker entries, filtered down to the outputs AudioOutputHelper reports as available, plus the
 * currently resolved device and a way to save the user's pick. Each property reads through
 * BriaGraph whenever it is accessed, so the presenter keeps no state of its own.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.utils.AudioOutputHelper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttAudioDevice
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R
import kotlin.reflect.KFunction

class PttAudioDeviceChoicePresenter : AbstractPresenter() {
    private val pttAudioDevice: PttAudioDevice get() = BriaGraph.pttAudioDevice

    val resolvedAudioDevice: EPhoneAudioOutput get() = pttAudioDevice.resolvedAudioDevice

    val phoneController: PhoneController get() = BriaGraph.phoneCtrl

    /**
     * A function reference, called with a string resource id when the items are built.
     */
    val getString: KFunction<String> get() = BriaGraph::getString
    
    fun saveUserChoice(device: EPhoneAudioOutput) = pttAudioDevice.saveUserChoice(device)

    /**
     * Rebuilt on every access; the filter keeps the Bluetooth, headset, speaker order, and the
     * list is empty when none of them is available.
     */
    val items: List<Item>
        get() {
            val items = listOf(
                PttAudioDeviceChoicePresenter.Item(
                    EPhoneAudioOutput.eBluetooth,
                    R.drawable.ic_icon_bluetooth,
                    getString(R.string.tAudioOutput_Bluetooth)
                ),
                PttAudioDeviceChoicePresenter.Item(
                    EPhoneAudioOutput.eWiredHeadset,
                    R.drawable.ic_icon_wired_headset,
                    getString(R.string.tAudioOutput_Headset)
                ),
                PttAudioDeviceChoicePresenter.Item(
                    EPhoneAudioOutput.eSpeakerPhone,
                    R.drawable.ic_btn_speakerphone_on,
                    getString(R.string.tAudioOutput_Speaker)
                )
            )

        // Only the device types matter here, so duplicates collapse in the set used for the
        // membership test.
        val availableDevices = AudioOutputHelper.getAvailableDevices(context, phoneController)
            .map { it.device }
            .toSet()

        return items.filter { it.phoneAudioOutput in availableDevices }
    }

    /**
     * One row: the output it selects, its icon resource and its label.
     */
    class Item(val phoneAudioOutput: EPhoneAudioOutput, val icon: Int, val text: String)
}
