package com.lanvino.common.controller.phone;

/** The phone's states as its observers see them. */
public interface IPhoneCtrlEvents {
	enum EPhoneState {
		/** No call. */
		eIdle,
		/** A call is ringing in. */
		eRinging,
		/** A call is in progress (outgoing or connected). */
		eInCall
	}
}
