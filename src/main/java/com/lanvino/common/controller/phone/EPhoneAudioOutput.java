package com.lanvino.common.controller.phone;

/**
 * Where the call audio is played: eDefault lets the phone pick (earpiece, or the headset when one
 * is plugged in).
 */
public enum EPhoneAudioOutput {
	eDefault,
	eHandsetEarpiece,
	eSpeakerPhone,
	eWiredHeadset,
	eBluetooth
}
