package com.lanvino.common.controller.calllog.db.calllogtable

import com.lanvino.common.controller.calllog.db.CallLogDatabase

/**
 * Call log reads for the Web API's call history requests.
 */
class CallLogApiDao internal constructor(private val database: CallLogDatabase) {

    /** The owner's newest rows not marked deleted, at most count of them (all when count <= 0). */
    fun getLatest(owner: String, count: Int): List<CallLogEntity> =
        database.callLogDao().query(
            "provisioningUser = ? AND deleted = 0", arrayOf(owner),
            if (count > 0) count.toString() else null
        )
}
