package com.lanvino.common.pushtotalk.aina

/**
 * The Aina PTT Voice Responder, a Bluetooth push-to-talk accessory.
 */
interface IAinaPttVoiceResponder {

    /** Its buttons. */
    enum class Button { PTT1, PTT2, EMERGENCY, MULTI }
}
