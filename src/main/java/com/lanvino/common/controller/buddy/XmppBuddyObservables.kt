package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Announces the XMPP buddies that appear in the roster after it was first loaded. */
object XmppBuddyObservables {
    private val newBuddies = PublishSubject.create<XmppBuddy>().toSerialized()

    val newBuddyObservable: Observable<XmppBuddy> get() = newBuddies

    @JvmStatic
    fun notifyNewBuddy(xmppBuddy: XmppBuddy) = newBuddies.onNext(xmppBuddy)
}
