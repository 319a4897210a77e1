package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A remote-sync request of a message or conversation that waits for its answer (sync_requests). */
@Entity(tableName = "sync_requests")
data class ImSyncRequestData(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "record_id") val recordId: Long,
    @ColumnInfo(name = "request_id") val requestId: Long,
    @ColumnInfo(name = "record_type") val recordType: String,
    @ColumnInfo(name = "request_type") val requestType: String,
    @ColumnInfo(name = "try_count") val tryCount: Int,
)
