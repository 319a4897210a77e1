package com.lanvino.common.controller.phone;

/** Observer of the phone controller. */
public interface IPhoneCtrlObserver {
	/** The microphone was muted or unmuted. */
	void onMicrophoneMuteChanged();
}
