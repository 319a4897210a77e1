package com.lanvino.common.controller.collaboration

/** The screen share of the monitored conference: whether it runs, and whose screen it shows. */
data class ScreenShareConfig(val isActive: Boolean, val presenterHandle: Int)
