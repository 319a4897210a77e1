package com.lanvino.common.controller.contacts.buddy

import android.text.TextUtils
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The pending buddy (presence subscription) requests. The user's answer to one is handed to the
 * [acknowledgeSubscriptionRequestObservable] observers (the buddy lists), and the request is then
 * dropped.
 */
class BuddyRequests {

    interface IAcknowledgeSubscriptionRequest {
        fun acknowledgeSubscriptionRequest(subscriptionRequest: BuddyRequest, response: BuddyRequest.EXmppResponseType)
    }

    /** How many requests there are, and how many of them are new. */
    data class RequestCount(val allRequests: Int, val newRequests: Int)

    private val mRequests = CopyOnWriteArrayList<BuddyRequest>()

    private val mAcknowledgeSubscriptionRequestObservable = SyncObservableDelegate<IAcknowledgeSubscriptionRequest>()
    private val mBuddyRequestNumberObservable = SyncObservableDelegate<IBuddyRequestNumberObserver>()
    private val mRequestCount = BehaviorSubject.createDefault(RequestCount(0, 0)).toSerialized()

    val acknowledgeSubscriptionRequestObservable: IObservable<IAcknowledgeSubscriptionRequest>
        get() = mAcknowledgeSubscriptionRequestObservable

    val buddyRequestNumberObservable: IObservable<IBuddyRequestNumberObserver>
        get() = mBuddyRequestNumberObservable

    /** The current count, then the count after every change. */
    val requestCountObservable: Observable<RequestCount>
        get() = mRequestCount

    val buddyRequestsList: List<BuddyRequest>
        get() = ArrayList(mRequests)

    /**
     * Adds the request; one from the same address on the same account replaces the older one.
     * Observers of the count are told when [notify] is set.
     */
    fun addNewBuddyRequest(request: BuddyRequest, notify: Boolean) {
        Log.d(TAG, "addNewBuddyRequest ${request.uri}")
        mRequests.removeAll { it.account == request.account && TextUtils.equals(it.uri, request.uri) }
        mRequests.add(request)
        if (notify) countChanged()
    }

    /** Hands the answer to the observers and drops the request. */
    fun handleXmppResponse(request: BuddyRequest, response: BuddyRequest.EXmppResponseType) {
        Log.d(TAG, "handleXmppResponse ${request.uri} $response")
        mRequests.remove(request)
        mAcknowledgeSubscriptionRequestObservable.notifyObservers { it.acknowledgeSubscriptionRequest(request, response) }
        countChanged()
    }

    fun acceptAllBuddyRequests() {
        buddyRequestsList.forEach { handleXmppResponse(it, BuddyRequest.EXmppResponseType.Accept) }
    }

    fun declineAllBuddyRequests() {
        buddyRequestsList.forEach { handleXmppResponse(it, BuddyRequest.EXmppResponseType.Block) }
    }

    private fun countChanged() {
        val all = mRequests.size
        val new = mRequests.count { it.isNew }
        mRequestCount.onNext(RequestCount(all, new))
        mBuddyRequestNumberObservable.notifyObservers { it.onBuddyRequestNumberChanged(new, all) }
    }

    fun shutdown() {
        Log.d(TAG, "shutdown()")
        mRequests.clear()
    }

    companion object {
        private const val TAG = "BuddyRequests"
    }
}
