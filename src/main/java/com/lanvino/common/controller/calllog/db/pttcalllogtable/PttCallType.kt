/*
 * Direction or outcome of a push-to-talk session, stored by its name.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

enum class PttCallType {
    INCOMING,
    OUTGOING,
    MISSED
}
