package com.lanvino.common.tapi;

/**
 * A call of the device's own (cellular) telephony, as the telephony API reports it.
 */
public interface ITAPICallSession {

	/** States of the device's telephony, as TelephonyManager names them. */
	enum ECallStatus {
		EStatusIdle,
		EStatusRinging,
		EStatusOffHook
	}

	/** The number of the other party. */
	String getRemotePartyAddress();
}
