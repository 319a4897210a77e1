package com.lanvino.common.util

/**
 * A provisioned star code: its description, the code to dial, whether it is shown, and whether it
 * is sent as DTMF tones within a call rather than dialled.
 */
class StarCodes {
    var description: String? = null
    var code: String? = null
    var visible: Boolean = false
    var isDtmf: Boolean = false
}
