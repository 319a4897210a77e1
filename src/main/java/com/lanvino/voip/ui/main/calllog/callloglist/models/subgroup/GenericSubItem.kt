/*
 * Wraps one SIP call log row that has no recording as a row under an expanded group. It copies the
 * entity's fields once at construction and derives its display flags from the call type. Because
 * those copied fields never change, clone returns the same instance, and the full and immutable
 * comparisons are one check.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup

import android.content.Context
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import io.reactivex.Completable

/**
 * One call of a SIP group, shown under the expanded group.
 */
class GenericSubItem(entity: CallLogEntity) : MergedSubGroupItem {
    private val id: String = entity.id.toString()
    private val type: CallType = entity.callType
    private val externalId: String = entity.externalId
    val deviceName: String = entity.deviceName
    val date: Long = entity.date
    val durationSeconds: Int = entity.durationSeconds
    val forwardedTo: String = entity.forwardedTo
    val remoteName: String = entity.remoteName

    /** Missed calls show their date in red. */
    val isCallDateColored: Boolean get() = type == CallType.MISSED

    /** Only calls that were talked have a duration. */
    val isCallDurationVisible: Boolean get() = type != CallType.MISSED && durationSeconds > 0

    /**
     * Forwarding info needs both a FORWARDED call and a target; an empty forwardedTo hides it even
     * on a forwarded call.
     */
    val isCallForwardedInfoVisible: Boolean get() = type == CallType.FORWARDED && forwardedTo.isNotEmpty()

    override fun getItemType(): Int = 3

    override fun createdAt(): Long = date

    override fun getUniqueIdentifier(): String = id

    override fun getCallType(): CallType = type

    override fun getExternalId(): String = externalId

    /**
     * A plain call has nothing of its own to remove, so an already completed Completable lets
     * callers chain the row's deletion straight after it.
     */
    override fun onDeleteRequested(context: Context): Completable = Completable.complete()

    /** The item holds no changing state, so it is its own copy. */
    override fun clone(): CallLogItemBase = this

    override fun equalsByFullDataSet(other: CallLogItemBase): Boolean = equalsByImmutableDataSet(other)

    /**
     * Two items are equal only when both are GenericSubItem and the id, type, date, duration,
     * device, forward target and remote name all match; any edit of a shown field makes the row
     * differ.
     */
    override fun equalsByImmutableDataSet(other: CallLogItemBase): Boolean =
        other is GenericSubItem && id == other.id && type == other.type && date == other.date &&
                durationSeconds == other.durationSeconds && deviceName == other.deviceName &&
                forwardedTo == other.forwardedTo && remoteName == other.remoteName
}
