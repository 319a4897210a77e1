package com.lanvino.common.controller.calllog.db.synctable

/**
 * What a queued remote sync request does with its call log.
 */
enum class Action {
    SYNC_ITEM,
    DELETE_ITEM,
    MARK_AS_SEEN
}
