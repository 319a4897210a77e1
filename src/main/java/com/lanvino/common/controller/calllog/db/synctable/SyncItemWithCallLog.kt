package com.lanvino.common.controller.calllog.db.synctable

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/**
 * A queued sync request together with its call log.
 */
data class SyncItemWithCallLog(val item: SyncEntity, val callLog: CallLogEntity)
