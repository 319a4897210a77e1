/*
 * Answers audio requests from the phone controller and the system audio manager. It pushes an
 * audioProperties event whenever the calls API reports an output change or a call update.
 * Properties are read fresh on each request. The listener is registered in init and must be
 * removed with dispose.
 */
package com.lanvino.common.briaapi.handlers.audiodevices

import android.content.Context
import android.media.AudioManager
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.badRequest
import com.lanvino.common.briaapi.handlers.bodyAttribute
import com.lanvino.common.briaapi.handlers.bodyText
import com.lanvino.common.briaapi.handlers.ok
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.modules.android.SystemServices
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Audio: "/status/audioProperties" tells the microphone mute of the active call, the speaker
 * mute, the speakerphone and the call volume; "/mute" (mute element, state attribute or text
 * true/false) mutes or unmutes the microphone; "/speaker" toggles the speakerphone. An event
 * "audioProperties" when the audio output changes.
 */
class AudioDevicesHandler(
    eventHandler: EventHandler,
    private val phoneController: PhoneController,
    private val systemServices: SystemServices,
    private val context: Context
) : HandlerBase(eventHandler) {

    @Root(name = "audioProperties")
    class AudioPropertiesXml(
        @field:Element(name = "mute") var mute: Boolean = false,
        @field:Element(name = "speakerMute") var speakerMute: Boolean = false,
        @field:Element(name = "speaker") var speaker: Boolean = false,
        @field:Element(name = "volume") var volume: Int = 0
    )

    override val routes = mutableListOf(
        Route("/status/audioProperties") { getProperties() },
        Route("/mute") { mute(it) },
        Route("/speaker") { phoneController.callsApi.toggleSpeakerByUser(); ok() }
    )

    private val listener = object : CallsApiAdapter() {
        // The event carries only its type; clients must request /status/audioProperties again to
        // learn the new values.
        override fun onOutputChanged(newOutput: EPhoneAudioOutput?) = sendEvent("audioProperties")
        override fun onCallUpdated(callInfo: CallInfo?) = sendEvent("audioProperties")
    }

    init {
        phoneController.callsApi.addListener(listener)
    }

    private fun getProperties(): Response {
        val audioManager = systemServices.audioManager
        val activeCall = phoneController.activeCall
        // Without an active call, mute is reported as false. Volume is the voice-call stream's
        // current index as the audio manager gives it.
        return ok(
            AudioPropertiesXml(
                mute = activeCall?.isMuted ?: false,
                speakerMute = phoneController.isSpeakerMuted,
                speaker = phoneController.isSpeakerphoneOn,
                volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            )
        )
    }

    private fun mute(request: Request): Response {
        // The state attribute is checked before the element text, so <mute state="true"/> mutes
        // and <mute>false</mute> unmutes. A missing body or mute element answers 400.
        val value = request.bodyAttribute("mute", "state") ?: request.bodyText("mute") ?: return badRequest()
        // String.toBoolean is true only for "true", ignoring case, so any other text, such as "1"
        // or "yes", unmutes.
        phoneController.callsApi.setMicMuteState(value.toBoolean())
        return ok()
    }

    override fun dispose() {
        phoneController.callsApi.removeListener(listener)
    }
}
