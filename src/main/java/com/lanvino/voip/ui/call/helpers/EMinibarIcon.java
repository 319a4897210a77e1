package com.lanvino.voip.ui.call.helpers;

/** The panels that the minibar of the tablet call screen opens in its drawer. */
public enum EMinibarIcon {
	/** The conversation (IM) of the call. */
	PANEL_IM,
	/** The participants of the conference. */
	PANEL_PARTICIPANTS
}
