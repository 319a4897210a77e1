/*
 * Wraps one push-to-talk call log row as a row of a PTT group, keeping its id, type and creation
 * time. It can also delete that row through the PTT call log repository. Its fields never change,
 * so clone returns the same instance and both comparisons check id, type and date.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup

import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import io.reactivex.Completable

/**
 * One push-to-talk session of a PTT group.
 */
class PttSubItem(entity: PttCallLogEntity) : SubGroupItem {
    private val id: Long = entity.id
    val callType: PttCallType = entity.callType
    val date: Long = entity.createdAt

    /**
     * Hands the row's numeric id to the repository and returns its Completable for the caller to
     * subscribe to.
     */
    fun delete(repo: PttCallLog): Completable = repo.delete(id)

    override fun getItemType(): Int = 5

    override fun createdAt(): Long = date

    /**
     * The Long id as text, so 42 becomes "42".
     */
    override fun getUniqueIdentifier(): String = id.toString()

    override fun clone(): CallLogItemBase = this

    override fun equalsByFullDataSet(other: CallLogItemBase): Boolean = equalsByImmutableDataSet(other)

    override fun equalsByImmutableDataSet(other: CallLogItemBase): Boolean =
        other is PttSubItem && id == other.id && callType == other.callType && date == other.date
}
