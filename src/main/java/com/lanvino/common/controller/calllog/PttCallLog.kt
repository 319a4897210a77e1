/*
 * Wraps the push-to-talk call log DAO in RxJava types whose work runs on the io scheduler. The
 * two-argument add builds an entity and hands it to the entity add, reading the owner from
 * settings when add is called. getAll reads the owner at each subscription, and markAllAsSeen
 * reads it when its action runs. delete takes a row id and does not look at the owner.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The push-to-talk call log of the current owner (provisioned user).
 */
class PttCallLog(private val dao: PttCallLogDao, private val settings: Settings) {

    /**
     * Nothing is inserted until the Single is subscribed; it then emits the DAO insert's result.
     */
    fun add(entity: PttCallLogEntity): Single<Long> =
        Single.fromCallable { dao.insert(entity) }.subscribeOn(Schedulers.io())

    /** A session (or a turn in one) of the current owner, now. */
    fun add(sessionType: PttSessionType, callType: PttCallType, remoteId: String, remoteDisplayName: String): Single<Long> =
        add(PttCallLogEntity(provisioningUser = settings.owner, sessionType = sessionType, callType = callType,
            remoteId = remoteId, remoteDisplayName = remoteDisplayName))

    /**
     * Flowable.defer reads the owner at each subscription, so a subscription made after the owner
     * changes lists the new owner's entries.
     */
    fun getAll(): Flowable<List<PttCallLogEntity>> =
        Flowable.defer { dao.getAll(settings.owner) }.subscribeOn(Schedulers.io())

    fun delete(id: Long): Completable =
        Completable.fromAction { dao.delete(id) }.subscribeOn(Schedulers.io())

    fun markAllAsSeen(): Completable =
        Completable.fromAction { dao.markAllAsSeen(settings.owner) }.subscribeOn(Schedulers.io())
}
