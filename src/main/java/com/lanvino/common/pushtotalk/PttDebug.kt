package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder

/**
 * What the push-to-talk parts last reported, kept for debugging: the Aina responder's driver, its
 * state and the buttons it last reported pressed.
 */
class PttDebug {
    @Volatile
    var ainaDriver: String = ""

    @Volatile
    var ainaState: String = ""

    @Volatile
    var ainaButtons: Set<IAinaPttVoiceResponder.Button> = emptySet()
}
