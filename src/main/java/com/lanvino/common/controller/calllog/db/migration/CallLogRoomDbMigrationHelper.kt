/*
 * Copies call logs from an older SQLite file into the Room database once, then removes the old
 * file. tryToMigrateFromOldDatabaseIfNecessary checks that the file exists and reads its rows
 * through CallLogDbMigrationHelper. If Room has no rows for the owner, it converts each row with
 * convertOldParcelToEntity and writes the batch through the DAO. Every DAO call blocks the calling
 * thread on the io scheduler. The old file is deleted when it is empty, when Room already holds
 * rows, or after a successful write; an exception thrown before then leaves it in place.
 * CallLogParcel is a separate Parcelable carrier for every CallLog property and shares the
 * object's call type converter.
 */
package com.lanvino.common.controller.calllog.db.migration

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.lanvino.common.controller.calllog.db.calllogtable.CallLog
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.CallTypeConverter
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import io.reactivex.schedulers.Schedulers

object CallLogRoomDbMigrationHelper
{
    private const val TAG = "CallLogRoomDbMigrationHelper"
    // One converter instance serves every CallLogParcel, which turns callType into a string when
    // writing a parcel and back when reading it.
    private val mCallTypeConverter = CallTypeConverter()


    // Every parcel is converted before put is called, so an unknown call status throws before any
    // row is written. The calling thread waits until the DAO emits its list of Long values.
    private fun migrateWriteOld(oldCallLogParcels : List<CallLogDbMigrationHelper.CallLogParcel>, callLogBaseDao : CallLogBaseDao): List<Long>
    {
        return callLogBaseDao.put(oldCallLogParcels.map { convertOldParcelToEntity(it) })
            .subscribeOn(Schedulers.io())
            .blockingGet()!!
    }

    // The steps must run in order: existence check, read, empty check, Room count check, write,
    // delete. Because of the blocking calls, the calling thread waits for the whole migration.
    internal fun tryToMigrateFromOldDatabaseIfNecessary(context: Context, callLogBaseDao : CallLogBaseDao, settings : Settings)
    {
        try
        {
            // Without the file name in databaseList, Room is never queried or written.
            if (!isOldDatabaseExist(context))
                return

            //Read call logs from old database
            Log.d(TAG, "Old database exist, read old call logs...")
            val oldLogCallParcels = CallLogDbMigrationHelper.migrateCallLogRead(context)
            Log.d(TAG, "Old call logs read successfully, count ${oldLogCallParcels.count()}")

            with(oldLogCallParcels)
            {
                // An empty old file is deleted, so later runs skip the read.
                if (isEmpty())
                {
                    Log.d(TAG, "Old database is empty, nothing to migrate")
                    tryToDeleteOldDatabase(context)
                    return
                }
            }

            //Migrate only if Room database has no call logs for the owner
            val account = settings.owner
            // The count covers only the owner account from settings. Rows for other accounts do
            // not block the migration.
            val count: Int? = callLogBaseDao.getCount(account)
                .subscribeOn(Schedulers.io())
                .blockingGet()

            // A null count also takes this branch. For example, a count of 3 deletes the old file
            // without copying, so old rows are dropped rather than merged with existing Room rows.
            if (count != 0)
            {
                Log.w(TAG, "Room database is not empty, abort migration")
                tryToDeleteOldDatabase(context)
                return
            }


            //Save call logs from old DB to Room
            Log.d(TAG, "Room database is empty and old database has records, migrate...")
            // If this throws, control jumps to the catch block, the deletion below is skipped, and
            // the old file remains for the next run.
            migrateWriteOld(oldLogCallParcels, callLogBaseDao)

            Log.d(TAG, "Migration done successfully")

            //Try to delete old database, after its call logs are in Room. A failure above keeps
            // it, so the migration is tried again on the next run.
            Log.d(TAG, "Try to delete old database...")
            // deleteDatabase reports failure as false rather than throwing, so a failed delete is
            // only logged.
            if (tryToDeleteOldDatabase(context))
            {
                Log.i(TAG, "Old database deleted successfully")
            } else
            {
                Log.w(TAG, "Old database deletion failed")
            }
        }
        catch (exc: Exception)
        {
            // Every Exception from the steps above ends here, so callers never see it.
            CrashInDebug.with("CallLogRoomDbMigrationHelper", exc)
        }
    }

    private fun tryToDeleteOldDatabase(context: Context): Boolean
    {
        // The name must match the one checked in isOldDatabaseExist, or the existence check and
        // the delete would refer to different files.
        return context.deleteDatabase("camm_logs_6.db")
    }

    private fun isOldDatabaseExist(context: Context): Boolean
    {
        return context.databaseList().contains("camm_logs_6.db")
    }

    // Builds a Room entity from one old row. Missing strings become empty, and an unrecognised
    // call status throws.
    private fun convertOldParcelToEntity(oldCallLogParcel: CallLogDbMigrationHelper.CallLogParcel): CallLogEntity
    {
        // For example, "1001@host_5" gives 5. With no "_", lastIndexOf returns -1 and substring(0)
        // keeps the whole string, which usually fails toInt and gives -1. A null account also
        // gives -1.
        val accountId = try
        {
            oldCallLogParcel.account
                ?.let {
                    //account has "SipAddress_Id" format: search for the last "_" char and extract Int after this symbol.
                    return@let it.lastIndexOf("_").let { index -> it.substring(index + 1) }
                        .toInt()
                }
                ?: -1
        }
        catch (e: Exception)
        {
            -1
        }

        // Rows whose number is this marker keep the number unchanged and take name instead of
        // remoteName.
        val isHostedCollab = oldCallLogParcel.number == "#HostedCollab";
        val callType : CallType
        // Statuses 0 to 3 map directly, whatever the number. For example, status 3 on a
        // "#HostedCollab" row gives CONFERENCE with hostedCollab true. Only other statuses use the
        // marker: status 7 on a "#HostedCollab" row gives CONFERENCE_HOSTED, and status 7 on any
        // other row throws.
        when(oldCallLogParcel.callStatus)
        {
            0
                    -> callType = CallType.INCOMING
            1
                    -> callType = CallType.OUTGOING
            2
                    -> callType = CallType.MISSED
            3
                    -> callType = CallType.CONFERENCE
            else ->
                {
                    if (isHostedCollab)
                    {
                        callType = CallType.CONFERENCE_HOSTED
                    }
                    else
                    {
                        // This exception is caught by the outer handler, so one bad row aborts the
                        // whole batch. The old file is kept for the next run.
                        throw Exception("Unknown call status ${oldCallLogParcel.callStatus}")
                    }
                }
        }



        // For rows other than hosted collab ones, the domain is stripped from number by
        // SipAddressUtils. unread is true only when newLog is exactly 1. externalId and deviceName
        // start empty, and deleted starts false.
        return CallLogEntity(
            number = (if (isHostedCollab) oldCallLogParcel.number else SipAddressUtils.removeDomain(oldCallLogParcel.number)) ?: "",
            callType = callType,
            date = oldCallLogParcel.dtime,
            durationSeconds = oldCallLogParcel.duration,
            provisioningUser = oldCallLogParcel.user ?: "",
            accountId = accountId,
            accountUsername = oldCallLogParcel.accUsername ?: "",
            accountDomain = oldCallLogParcel.accDomain ?: "",
            remoteDomain = oldCallLogParcel.remoteAccHost ?: "",
            remoteName = (if (isHostedCollab) oldCallLogParcel.name else oldCallLogParcel.remoteName) ?: "",
            recordFileName = oldCallLogParcel.recordingFile ?: "",
            forwardedTo = oldCallLogParcel.forwardedTo ?: "",
            hostedCollab = isHostedCollab,
            externalId = "",
            unread = oldCallLogParcel.newLog == 1,
            deviceName = "",
            deleted = false
        )
    }

    // A Parcelable holding all CallLog properties, built either from a Parcel or from any CallLog.
    data class CallLogParcel(
        override var number: String,
        override var callType: CallType,
        override var date: Long,
        override var durationSeconds: Int,
        override var provisioningUser: String,
        override var accountId : Int,
        override var accountUsername : String,
        override var accountDomain : String,
        override var remoteDomain : String,
        override var remoteName : String,
        override var recordFileName : String,
        override var forwardedTo : String,
        override var hostedCollab: Boolean,
        override var externalId: String,
        override var unread: Boolean,
        override var uniqueId: String,
        override var serverId: Long,
        override var syncRevision: Long,
        override var deviceName: String,
        override var deleted: Boolean,
        override var videoCall: Boolean) : CallLog, Parcelable
    {
        // Reads fields in exactly the order writeToParcel writes them; a mismatch would shift
        // every later value. Null strings become empty, except the call type string, where null
        // throws through the non-null assertion.
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            mCallTypeConverter.toCallType(parcel.readString()!!),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString() ?: "",
            parcel.readBoolean(),
            parcel.readBoolean()
        ) {
        }

        // Copies each property from another CallLog, field by field.
        constructor(callLog: CallLog) : this(
            callLog.number,
            callLog.callType,
            callLog.date,
            callLog.durationSeconds,
            callLog.provisioningUser,
            callLog.accountId,
            callLog.accountUsername,
            callLog.accountDomain,
            callLog.remoteDomain,
            callLog.remoteName,
            callLog.recordFileName,
            callLog.forwardedTo,
            callLog.hostedCollab,
            callLog.externalId,
            callLog.unread,
            callLog.uniqueId,
            callLog.serverId,
            callLog.syncRevision,
            callLog.deviceName,
            callLog.deleted,
            callLog.videoCall
        )

        // The write order is the contract with the Parcel constructor. Adding or moving a field
        // needs the same change there.
        override fun writeToParcel(parcel: Parcel, flags: Int)
        {
            parcel.writeString(number)
            parcel.writeString(mCallTypeConverter.fromCallType(callType))
            parcel.writeLong(date)
            parcel.writeInt(durationSeconds)
            parcel.writeString(provisioningUser)
            parcel.writeInt(accountId)
            parcel.writeString(accountUsername)
            parcel.writeString(accountDomain)
            parcel.writeString(remoteDomain)
            parcel.writeString(remoteName)
            parcel.writeString(recordFileName)
            parcel.writeString(forwardedTo)
            // The two flags are stored as bytes 1 or 0, and the reader treats any nonzero byte as
            // true.
            parcel.writeByte(if (hostedCollab) 1 else 0)
            parcel.writeString(externalId)
            parcel.writeByte(if (unread) 1 else 0)
            parcel.writeString(uniqueId)
            parcel.writeLong(serverId)
            parcel.writeLong(syncRevision)
            parcel.writeString(deviceName)
            parcel.writeBoolean(deleted)
            parcel.writeBoolean(videoCall)
        }



        // 0 means the parcel carries no special objects such as file descriptors.
        override fun describeContents(): Int
        {
            return 0
        }

        // Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
        // framework looks up.
        companion object CREATOR : Parcelable.Creator<CallLogParcel> {
            override fun createFromParcel(parcel: Parcel): CallLogParcel {
                return CallLogParcel(parcel)
            }

            /**
             * Returns an array of the requested size filled with nulls, for the framework to fill.
             */
            override fun newArray(size: Int): Array<CallLogParcel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
