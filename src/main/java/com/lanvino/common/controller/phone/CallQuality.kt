package com.lanvino.common.controller.phone

/** The quality of the active call's connection, as the call screens show it. */
enum class CallQuality {
    Unknown, Good, Fair, Poor
}
