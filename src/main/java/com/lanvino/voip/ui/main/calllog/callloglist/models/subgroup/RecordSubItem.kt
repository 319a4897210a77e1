/*
 * Wraps a SIP call log row that has a recording and shows it under the expanded group. Besides the
 * call's id, type, date and duration, it keeps the recording's file name, which getRecordFile
 * turns into a File under the recording folder. Deleting the call first deletes that file on the
 * IO scheduler through onDeleteRequested, and the presenter chains the row's deletion after it.
 * Its fields never change, so clone returns the same instance.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup

import android.content.Context
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.util.RecordingUtils
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * A recorded call of a SIP group, shown under the expanded group with its recording.
 */
class RecordSubItem(entity: CallLogEntity) : MergedSubGroupItem {
    private val id: String = entity.id.toString()
    private val type: CallType = entity.callType
    private val externalId: String = entity.externalId
    val date: Long = entity.date
    val durationSeconds: Int = entity.durationSeconds
    /**
     * Never empty for items the presenter builds, since addCall makes a RecordSubItem only when
     * the entity's recordFileName is not empty.
     */
    val recordFileName: String = entity.recordFileName

    /** The recording's file name. */
    fun getRecordInfo(context: Context): String = recordFileName

    /** The recording's file in the recording folder. */
    fun getRecordFile(context: Context): File = File(RecordingUtils.getAbsolutePath(context, recordFileName))

    override fun getItemType(): Int = 4

    override fun createdAt(): Long = date

    /**
     * The entity's numeric id as text; the presenter parses it back with toLong to find or delete
     * the row.
     */
    override fun getUniqueIdentifier(): String = id

    override fun getCallType(): CallType = type

    override fun getExternalId(): String = externalId

    /** The recording goes with the call. */
    override fun onDeleteRequested(context: Context): Completable =
        Completable.fromAction { getRecordFile(context).delete() }.subscribeOn(Schedulers.io())

    override fun clone(): CallLogItemBase = this

    override fun equalsByFullDataSet(other: CallLogItemBase): Boolean = equalsByImmutableDataSet(other)

    /**
     * After the recording is removed, the presenter rebuilds the call as a GenericSubItem, so the
     * type check alone makes it unequal. Comparing recordFileName matters only when the name
     * itself changes.
     */
    override fun equalsByImmutableDataSet(other: CallLogItemBase): Boolean =
        other is RecordSubItem && id == other.id && type == other.type && date == other.date &&
                durationSeconds == other.durationSeconds && recordFileName == other.recordFileName
}
