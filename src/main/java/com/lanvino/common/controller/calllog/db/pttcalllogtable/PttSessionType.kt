/*
 * Push-to-talk session kind, stored in the table by its name.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

enum class PttSessionType {
    ONE_TO_ONE,
    ONE_TO_MANY
}
