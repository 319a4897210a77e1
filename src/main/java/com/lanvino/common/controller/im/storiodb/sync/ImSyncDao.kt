package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.Dao

/** Access to the sync_requests table. */
@Dao
interface ImSyncDao
