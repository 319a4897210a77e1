package com.lanvino.common.controller.calllog.db.synctable

/**
 * A remote sync request queued for a call log; requestId 0 means not sent (or to be sent again).
 */
data class SyncEntity(
    var id: Long = 0,
    var callLogId: Long = 0,
    var action: Action = Action.SYNC_ITEM,
    var requestId: Long = 0,
    var tryCount: Int = 0
)
