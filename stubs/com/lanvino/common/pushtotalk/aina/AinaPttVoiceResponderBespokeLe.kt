// Stand-in for the Aina PTT Voice Responder (a Bluetooth device this machine lacks, whose protocol
// the tree does not hold): it finds the paired device and reports its state, no buttons or LED.
package com.lanvino.common.pushtotalk.aina

import com.lanvino.common.modules.android.SystemServices

/**
 * Driver of the Aina PTT Voice Responder over Bluetooth LE, with the responder's own service.
 */
class AinaPttVoiceResponderBespokeLe(systemServices: SystemServices) : AbstractAinaPttVoiceResponder(systemServices)
