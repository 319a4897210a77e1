package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.SipRemoteSync

/**
 * Sets the call type and feature utilization bits of a call history item state, through the SDK.
 */
class CallHistoryBitsHelper(private val sipSync: SipRemoteSync) {

    fun setCallHistoryTypeBitsHelper(callType: Int, state: Int): Int =
        sipSync.SetCallHistoryTypeBitsHelper(callType, state)

    fun setCallFeatureUtilizationBitsHelper(utilization: Int, state: Int): Int =
        sipSync.SetCallFeatureUtilizationBitsHelper(utilization, state)
}
