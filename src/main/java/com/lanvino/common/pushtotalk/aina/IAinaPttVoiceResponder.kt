package com.lanvino.common.pushtotalk.aina

/**
 * The Aina PTT Voice Responder, a Bluetooth push-to-talk accessory, as one of its drivers reaches
 * it: started with an observer that hears its state and its pressed buttons, and stopped.
 */
interface IAinaPttVoiceResponder {

    /** Its buttons. */
    enum class Button { PTT1, PTT2, EMERGENCY, MULTI }

    /** Colours of its LED. */
    enum class Led { OFF, RED, GREEN, BLUE }

    interface IObserver {
        /** The driver's connection state, in words. */
        fun stateChanged(state: String)

        /** The buttons held down now (empty when all are released). */
        fun buttonsPressedChanged(buttons: Set<Button>)
    }

    fun start(observer: IObserver)

    fun stop()

    fun colorLed(color: Led)

    /** Location access was granted (Bluetooth LE scanning needs it). */
    fun locationPermissionGranted()
}
