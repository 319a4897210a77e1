package com.lanvino.common.observers;

/** The states of a call at the SIP stack. */
public enum ECallStates {
	STATE_IDLE,
	STATE_INCOMING,
	STATE_OUTGOING,
	STATE_RINGING,
	STATE_CONNECTED,
	STATE_HOLD,
	STATE_DISCONNECTED
}
