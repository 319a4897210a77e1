/*
 * Holds the state of the friends tab and keeps it current: it rebuilds the shown friend list on a
 * worker thread and fires presenter events so the view can redraw. The availability filter setter,
 * the search text setter, the contact module observer and onSubscribe all go through filter(),
 * which reads the module's friend list and publishes it as data. A generation counter makes sure
 * only the most recently scheduled run assigns data. Observers are attached in onSubscribe and
 * detached in onUnsubscribe, so module and request updates arrive only between those calls. The
 * presenter also deletes friends and accepts or declines all buddy requests.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.isSipFriend
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import java.util.concurrent.atomic.AtomicInteger

class FriendTabPresenter : AbstractPresenter() {
    /**
     * LIST_UPDATED is fired on every assignment to data, and REQUESTS_UPDATED on every change in
     * the buddy request count.
     */
    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED,
        REQUESTS_UPDATED,
        SHOW_TOAST
    }

    /**
     * These getters read BriaGraph on each access instead of caching the instance.
     */
    private val branding: Branding get() = BriaGraph.branding
    private val buddies: Buddies get() = BriaGraph.buddies
    private val sipBuddies: SipBuddies get() = BriaGraph.sipBuddies
    /**
     * The !! throws NullPointerException if the graph holds no module when this is read.
     */
    private val genbandContactModule: GenbandContactModule get() = BriaGraph.genbandContactModule!!
    private val genbandAddressBookEntryNameFormatter: GenbandNameFormatterHolder get() = BriaGraph.genbandNameFormatterHolder
    private val buddyRequests: BuddyRequests get() = BriaGraph.buddyRequests
    val buddyRequestItems: List<BuddyRequest> get() = buddyRequests.buddyRequestsList

    /**
     * Friend list and presence changes both rebuild the whole list, while directory updates are
     * ignored.
     */
    private val genbandContactModuleObserver = object : GenbandContactModule.IObserver {
        override fun onFriendListUpdated() = filter()
        override fun onFriendPresenceChanged(friendDataObject: FriendDataObject) = filter()
        override fun onDirectoryContactListUpdated() {}
    }

    /**
     * Each assignment re-runs filter(), even if the value is the same.
     */
    var buddyFilterType: BuddyAvailability = BuddyAvailability.All
        set(value) {
            field = value
            filter()
        }

    /**
     * Empty text gives an Unfiltered list with sections, and any other text gives a Filtered list.
     */
    var searchText: String = ""
        set(value) {
            field = value
            filter()
        }

    var data: FriendAdapter.ListData = FriendAdapter.ListData.Unfiltered(emptyList(), Sections(emptyList()))
        /**
         * Only the worker in filter() assigns this.
         */
        private set(value) {
            field = value
            firePresenterEvent(Events.LIST_UPDATED)
        }

    /**
     * Shared with the adapter, and starts with no selected item.
     */
    val adapterState = FriendAdapter.AdapterState(null)

    private val filterGeneration = AtomicInteger()

    fun deleteFriend(id: String) {
        // The lookup uses the last published data, which may be behind the module.
        val friend = data.items.firstOrNull { it.getUniqueIdentifier() == id }
        if (friend == null) {
            Log.e("FriendTabPresenter", "Can't find friend with id: $id. Data might have changed in the meantime.")
            return
        }

        // The !! cannot fail here, because the identifier was just matched against the non-null
        // id. If the buddy found is not a SipBuddy, nothing is removed.
        if (friend.isSipFriend)
            (buddies.getBuddyByNewKey(friend.getUniqueIdentifier()!!) as? SipBuddy)?.also(sipBuddies::removeBuddy)
        else
            genbandContactModule.deleteAddrBookEntry(friend)
    }

    /**
     * This is false when there is no SIP account, and otherwise true only if that account is
     * Registered and has IsIMPresence set.
     */
    fun canSendImActiveItem(): Boolean =
            BriaGraph.accounts.getAccount(AccountsFilter.SIP)?.let {
                it.state == ERegistrationState.Registered && it.getBool(EAccountSetting.IsIMPresence)
            } ?: false

    override fun onSubscribe() {
        super.onSubscribe()
        // The observers are held in fields, so they stay reachable while the presenter lives, even
        // though the observables hold them weakly.
        genbandContactModule.observable.attachWeakObserver(genbandContactModuleObserver)
        buddyRequests.buddyRequestNumberObservable.attachWeakObserver(mBuddyRequestNumberObserver)
        // the friends the module got before the tab showed
        filter()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        genbandContactModule.observable.detachObserver(genbandContactModuleObserver)
        buddyRequests.buddyRequestNumberObservable.detachObserver(mBuddyRequestNumberObserver)
    }

    private fun filter() {
        // Runs off the caller's thread; overlapping runs can finish in any order, and only the most
        // recently scheduled run sets data.
        val generation = filterGeneration.incrementAndGet()
        ThreadExecutors.scheduleWork {
            // buddyFilterType and searchText are read when the worker runs, not when it is
            // scheduled, so a run may see newer values.
            val friendList: List<FriendDataObject> = genbandContactModule.getFriendList(buddyFilterType)
            val result = if (searchText.isEmpty()) {
                val sectionsData = friendList
                        .asSequence()
                        .map { genbandAddressBookEntryNameFormatter.current.formatNameForDisplayAndSignifySortOrder(it).toString() }
                FriendAdapter.ListData.Unfiltered(friendList, Sections(sectionsData))
            } else {
                val tokens = QueryFilter.getQueryTokens(searchText)
                val filter = QueryFilter(branding.colorBrandTint)

                val nameMatched = friendList.filter {
                    filter.isMatch(genbandAddressBookEntryNameFormatter.current.formatNameForDisplayAndSignifySortOrder(it, false), tokens)
                }
                val phoneNumberMatched = friendList.filter {
                    // The phone match compares the raw searchText as a prefix, not the tokens. For
                    // example, "555" matches "5551234". Friends already matched by name are
                    // skipped to avoid duplicates.
                    it !in nameMatched && it.phones.any { number -> number.number.startsWith(searchText) }
                }
                val matched = nameMatched.toMutableList().also { it.addAll(phoneNumberMatched) }
                FriendAdapter.ListData.Filtered(matched, filter, tokens)
            }
            // The lock makes the compare and the assignment one step, so an older run cannot slip
            // in between another run's check and its assignment.
            synchronized(filterGeneration) {
                if (generation == filterGeneration.get()) data = result
            }
        }
    }

    fun isFriendRequestRecyclerContainerVisible(): Boolean {
        // The request list shows as soon as there is one request.
        return buddyRequestItems.size > 0
    }

    fun isFriendRequestButtonsContainerVisible(): Boolean {
        // The accept-all and decline-all buttons appear only with two or more requests.
        return buddyRequestItems.size > 1
    }

    fun acceptAllFriendRequests() {
        buddyRequests.acceptAllBuddyRequests()
    }

    fun declineAllFriendRequests() {
        buddyRequests.declineAllBuddyRequests()
    }

    private val mBuddyRequestNumberObserver: IBuddyRequestNumberObserver = object : IBuddyRequestNumberObserver {
        override fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
            // The counts are ignored, and the view reads buddyRequestItems again.
            firePresenterEvent(Events.REQUESTS_UPDATED)
        }
    }

}
