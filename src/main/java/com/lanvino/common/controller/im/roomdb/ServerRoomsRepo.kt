package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The rooms that the chat servers listed last, by JID. */
class ServerRoomsRepo {
    private val rooms = LinkedHashMap<Jid, LocalRoomInfo>()
    private val subject = BehaviorSubject.createDefault<Collection<LocalRoomInfo>>(emptyList())

    val allRooms: Collection<LocalRoomInfo>
        @Synchronized get() = ArrayList(rooms.values)

    /** Emits the listed rooms now and after every change. */
    val roomsObservable: Observable<Collection<LocalRoomInfo>> get() = subject.hide()

    @Synchronized
    operator fun get(jid: Jid): LocalRoomInfo? = rooms[jid]

    /** Adds or replaces the given rooms. */
    @Synchronized
    fun put(infos: Collection<LocalRoomInfo>) {
        for (info in infos) rooms[info.jid] = info
        subject.onNext(ArrayList(rooms.values))
    }

    @Synchronized
    fun clear() {
        rooms.clear()
        subject.onNext(emptyList())
    }
}
