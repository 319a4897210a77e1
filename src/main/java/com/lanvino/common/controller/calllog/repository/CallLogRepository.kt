package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The call log of the current owner (provisioned user): what the screens read and the call
 * code writes. Changes are passed on to the remote call history storage.
 */
class CallLogRepository(
    private val dao: CallLogBaseDao,
    private val remoteStorage: CallLogRemoteStorage,
    private val settings: Settings
) {

    /** The owner's call logs, newest first; emits again after every change. */
    fun getAll(): Flowable<List<CallLogEntity>> =
        Flowable.defer { dao.getAll(settings.owner) }.subscribeOn(Schedulers.io())

    /**
     * Stores the call log (for the current owner when it names none) at once, on a background
     * thread; the result gives its id.
     */
    fun put(entity: CallLogEntity): Single<Long> {
        val result = Single.fromCallable {
            if (entity.provisioningUser.isEmpty()) entity.provisioningUser = settings.owner
            val id = dao.putBlocking(entity)
            remoteStorage.add(id)
            id
        }.subscribeOn(Schedulers.io()).cache()
        result.subscribe({}, { CrashInDebug.with(TAG, "put", it) })
        return result
    }

    fun update(entity: CallLogEntity): Single<Int> = dao.update(entity).subscribeOn(Schedulers.io())

    /**
     * Deletes the call logs by id; returns how many. While call history is synced they are only
     * marked deleted until the server has deleted them.
     */
    fun delete(entities: List<CallLogEntity>): Single<Int> = Single.fromCallable {
        val ids = entities.map { it.id }
        if (remoteStorage.isActive()) {
            val count = dao.markDeleted(ids)
            remoteStorage.remove(ids)
            count
        } else {
            ids.forEach { dao.delete(it) }
            ids.size
        }
    }.subscribeOn(Schedulers.io())

    fun markAllRead(): Completable = Completable.fromAction {
        val ids = dao.markAllRead(settings.owner)
        if (ids.isNotEmpty()) remoteStorage.markAsSeen(ids)
    }.subscribeOn(Schedulers.io())

    private companion object {
        const val TAG = "CallLogRepository"
    }
}
