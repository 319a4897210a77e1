package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * Removes call log rows from the database for good (a row marked deleted is only hidden).
 */
interface HardDelete {
    fun delete(callLogId: Long)
    fun deleteByServerId(serverId: Long)
    fun deleteByServerIds(serverIds: List<Long>)
}
