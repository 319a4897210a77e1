package com.lanvino.common.controller.remotesync

/**
 * Answer to a fetch range request: the stored items and the server ids deleted in the range.
 */
data class FetchRangeCompleteEvent<T>(val requestId: Long, val items: List<T>, val deletedServerIds: List<Long>)
