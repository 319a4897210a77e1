// Stand-in for the Aina PTT Voice Responder (a Bluetooth device this machine lacks, whose protocol
// the tree does not hold): it finds the paired device and reports its state, no buttons or LED.
package com.lanvino.common.pushtotalk.aina

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.util.Log

/**
 * The bonded Aina PTT Voice Responder, found by its name (it contains "APTT"), or null.
 */
@SuppressLint("MissingPermission")
internal fun findPairedAinaDevice(systemServices: SystemServices): BluetoothDevice? =
    try {
        systemServices.bluetoothManager.adapter?.bondedDevices?.firstOrNull { it.name?.contains("APTT") == true }
    } catch (e: Exception) {
        Log.w("AinaPttVoiceResponder", "Bonded devices not available: $e")
        null
    }

/**
 * What the three drivers share: started, each reports whether the paired responder is there. The
 * responder's own messages (its buttons, its LED) are not in this build: the drivers report no
 * button and set no LED.
 */
abstract class AbstractAinaPttVoiceResponder(private val systemServices: SystemServices) : IAinaPttVoiceResponder {

    private var observer: IAinaPttVoiceResponder.IObserver? = null

    override fun start(observer: IAinaPttVoiceResponder.IObserver) {
        this.observer = observer
        val device = findPairedAinaDevice(systemServices)
        observer.stateChanged(if (device == null) "No paired device" else "Paired device found, no protocol")
    }

    override fun stop() {
        observer?.stateChanged("Stopped")
        observer = null
    }

    override fun colorLed(color: IAinaPttVoiceResponder.Led) {
        Log.d(javaClass.simpleName, "LED $color not set: no protocol")
    }

    override fun locationPermissionGranted() {
        observer?.let { start(it) }
    }
}
