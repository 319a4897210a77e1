package com.lanvino.common.util.genband.ssd

/**
 * How a Genband account places a call over mobile data; value is the number stored in the
 * account's calling mode settings.
 */
enum class GenbandCallMode(val value: Int) {
    /** Calls are not placed over mobile data. */
    MOBILE_DATA_CLIENT_MODE_NONE(0),
    /** VoIP call. */
    MOBILE_DATA_CLIENT_MODE_USE_VOIP(1),
    /** Call of the device's own (circuit switched) phone. */
    MOBILE_DATA_CLIENT_MODE_USE_CS(2),
    /** The user chooses for each call. */
    MOBILE_DATA_CLIENT_MODE_USE_PROMPTME(3),
    /** Single stage dialing: the server gives a number (IMRN) that the device's phone calls. */
    MOBILE_DATA_CLIENT_MODE_USE_SSD(4),
    /** Click to dial: the server calls the device's phone and then the target. */
    MOBILE_DATA_CLIENT_MODE_USE_C2DIAL(5);

    companion object {
        /** Unknown values read as NONE. */
        @JvmStatic
        fun fromIntValue(value: Int): GenbandCallMode =
            values().firstOrNull { it.value == value } ?: MOBILE_DATA_CLIENT_MODE_NONE
    }
}
