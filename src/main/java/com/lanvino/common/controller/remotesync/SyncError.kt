package com.lanvino.common.controller.remotesync

/**
 * A failed remote sync request.
 */
data class SyncError(val requestId: Long, val code: String, val message: String)
