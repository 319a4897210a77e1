package com.lanvino.common.controller.collaboration

/** The call that carries the monitored conference, and whether it is on hold. */
data class ConferenceCall(val callId: Int, val onHold: Boolean)
