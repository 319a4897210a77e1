/*
 * Stores the user's preferred push-to-talk audio output in settings and works out which output to
 * use now. saveUserChoice writes the setting and then signals deviceSelectedByUserChanged.
 * resolvedAudioDevice keeps the stored choice only while it is among the outputs currently
 * reported available, otherwise falling back to the speakerphone.
 */
package com.lanvino.common.pushtotalk

import android.app.Application
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.utils.AudioOutputHelper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class PttAudioDevice(
        private val settings: Settings,
        private val application: Application,
        private val phoneController: PhoneController) {

    /**
     * Serialized so concurrent saveUserChoice calls emit one at a time; as a PublishSubject it
     * gives observers only signals sent after they subscribe.
     */
    private val deviceSelectedByUserChangedSubject: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()

    val deviceSelectedByUser: EPhoneAudioOutput?
        get() = settings.getEnum(ESetting.PttDefaultAudioDevice, EPhoneAudioOutput::class.java)

    val deviceSelectedByUserChanged : Observable<GenericSignal>
        get() = deviceSelectedByUserChangedSubject

    val resolvedAudioDevice: EPhoneAudioOutput
        get() {
            // With no stored choice this returns the speakerphone without querying available
            // devices.
            val deviceSelectedByUser = deviceSelectedByUser ?: return EPhoneAudioOutput.eSpeakerPhone

            val available = AudioOutputHelper.getAvailableDevices(application, phoneController)
            val availableDevices = available.map { it.device }

            if (availableDevices.contains(deviceSelectedByUser)) {
                Log.d(TAG, "Audio available devices contains user selection: $deviceSelectedByUser ")
                return deviceSelectedByUser
            }

            return EPhoneAudioOutput.eSpeakerPhone
        }

    fun saveUserChoice(value: EPhoneAudioOutput) {
        // The setting is written before the signal, so a listener reading deviceSelectedByUser on
        // the signal sees the new value.
        settings.set(ESetting.PttDefaultAudioDevice, value)
        deviceSelectedByUserChangedSubject.onNext(GenericSignal)
    }

    companion object {
        private const val TAG = "PttAudioDevice"
    }
}
