@file:JvmName("CallLogFunctions")

package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.contacts.local.FindContactResult

/*
 * The call log entry helpers in the form of plain functions, as some callers write them:
 * getAssociatedContact(entry) for entry.associatedContact, and so on.
 */

fun getAssociatedContact(callLogEntity: CallLogEntity): FindContactResult? = callLogEntity.associatedContact

fun getNumberForContacts(callLogEntity: CallLogEntity): String = callLogEntity.numberForContacts

fun getRemoteDefaultDisplayName(callLogEntity: CallLogEntity): String = callLogEntity.remoteDefaultDisplayName

fun compareNumber(callLogEntity: CallLogEntity, other: CallLogEntity): Boolean = callLogEntity.compareNumber(other)
