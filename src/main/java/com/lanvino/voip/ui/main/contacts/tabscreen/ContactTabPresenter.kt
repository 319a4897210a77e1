/*
 * Builds the phone book tab's list by combining the repository's sorted contacts with the latest
 * search text. The result is a ListData holding the items, index sections, the matcher and the
 * query tokens. That stream is cached in cachedData and replays its last list to late subscribers.
 * visibleLayout derives the screen state from the read permission and the same stream. The other
 * methods act on a single contact. Adding, removing and undoing favourites, and deleting a
 * contact, go through offloadLightWork and report back through presenter events. IM is opened by
 * an event carrying the SIP buddy key and the chat type.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The phone book tab: the sorted phone book contacts, or those whose name matches the search
 * text; favourites, IM and delete for one contact.
 */
class ContactTabPresenter : AbstractPresenter() {

    /**
     * The screen reacts to these. SHOW_TOAST carries a message string, SHOW_IM_CONVERSATION a
     * Bundle, and SHOW_UNDO_ACTION_FOR_REMOVE the removed FavoriteDataItem.
     */
    enum class Events : IPresenterEventTypeEnum {
        SETUP_VISIBILITY,
        SHOW_TOAST,
        SHOW_IM_CONVERSATION,
        SHOW_UNDO_ACTION_FOR_REMOVE
    }

    /**
     * visibleLayout chooses which of these four layouts the screen shows.
     */
    enum class ShowInUI {
        PermissionLayout,
        Progress,
        EmptyNotification,
        Recycler
    }

    /**
     * Both kinds hold the contact. The data stream builds every search hit with an empty prefix
     * and a null matchedData, because only the name is matched.
     */
    sealed class Item(val contact: AndroidContact) {
        class Unfiltered(contact: AndroidContact) : Item(contact)

        /** A search hit; matchedData (after prefix) is the field that matched, none for the name. */
        class Filtered(contact: AndroidContact, val prefix: String, val matchedData: String?) : Item(contact)
    }

    /**
     * The matcher and tokens that chose the items travel with them, so whoever consumes the list
     * gets the query that produced it.
     */
    class ListData(
        val items: List<Item>,
        val sections: Sections,
        val queryFilter: QueryFilter,
        val queryTokens: QueryFilter.QueryTokens
    )

    /**
     * These getters read BriaGraph on every access instead of keeping a reference.
     */
    private val androidContactsRepository: AndroidContactsRepository
        get() = BriaGraph.androidContactsRepository
    private val permissionsObservable: PermissionsObservable
        get() = BriaGraph.permissionsObservable
    private val favoritesApi: FavoritesApiImpl
        get() = BriaGraph.favoritesApi
    private val contactsApi: ContactsApi
        get() = BriaGraph.contactsApi
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Kept here so that the adapter's state outlives a rebuilt tab screen.
     */
    val adapterState = ContactTabAdapter.State("")

    /**
     * Starts with an empty string so that combineLatest can emit before any search is typed.
     * toSerialized lets initSearch be called from any thread. The 300 ms debounce in data also
     * delays this first value.
     */
    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()

    /**
     * Holds an empty list until the stream's first result; after that only data's doOnNext
     * replaces it.
     */
    var cachedData = ListData(emptyList(), Sections(emptyList<String>()), QueryFilter(branding.colorBrandTint), QueryFilter.getQueryTokens(""))
        private set

    /** Whether the phone book may be read: its value now, then each change. */
    val readContactsPermissionChange: Flowable<Boolean>
        get() = permissionsObservable.readContacts

    /**
     * Each value passes distinctUntilChanged, so repeating the current text does nothing. Rapid
     * changes wait for 300 ms of quiet before the list is rebuilt.
     */
    fun initSearch(query: String) {
        searchProcessor.onNext(query)
    }

    /**
     * The list; replays the last one to a new subscriber. It stays connected once made, so a tab
     * rebuilt after the contact page (a deleted contact's goes up) shows the list at once.
     */
    val data: Flowable<ListData> = Flowables.combineLatest(
        androidContactsRepository.contactsFlowable,
        searchProcessor.distinctUntilChanged().debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
    )
        .onBackpressureLatest()
        .observeOn(Schedulers.computation())
        .map { (sortedAndroidContacts, query) ->
            val queryFilter = QueryFilter(branding.colorBrandTint)
            // Tokens are built even for an empty query, so every ListData has them.
            val tokens = QueryFilter.getQueryTokens(query)
            // With no search text, all contacts show and the repository's own sections are reused.
            if (query.isEmpty()) {
                ListData(sortedAndroidContacts.list.map { Item.Unfiltered(it) }, sortedAndroidContacts.sections, queryFilter, tokens)
            } else {
                // Only nameForDisplay is matched. For example, with 500 contacts and 12 hits, the
                // list holds 12 items, and the sections are rebuilt from those 12 sort names so
                // the index fits the filtered list.
                val hits = sortedAndroidContacts.list.filter { queryFilter.isMatch(it.nameForDisplay, tokens) }
                ListData(hits.map { Item.Filtered(it, "", null) }, Sections(hits.asSequence().map { it.nameForSorting }), queryFilter, tokens)
            }
        }
        .doOnNext { cachedData = it }
        .replay(1)
        .autoConnect()

    /** Permission request without the read permission, progress until the first list, then the list or the empty note. */
    val visibleLayout: Flowable<ShowInUI>
        get() = readContactsPermissionChange.switchMap { granted ->
            if (!granted) {
                // Without the permission no list is subscribed. switchMap also drops the data
                // subscription when the permission is revoked.
                Flowable.just(ShowInUI.PermissionLayout)
            } else {
                // Progress shows first. Because data replays its last list, Progress is followed
                // at once by that list when one already exists.
                data.map { if (it.items.isEmpty()) ShowInUI.EmptyNotification else ShowInUI.Recycler }
                    .startWith(ShowInUI.Progress)
            }
        }

    /**
     * Whether the contact is a favourite of the current owner, looked up by its id converted with
     * toInt().
     */
    fun isContactFavorite(item: Item): Boolean = favoritesApi.isContactFavoriteByCurrentOwner(item.contact.contactId.toInt())

    /**
     * The success toast follows ensureInFavorites without checking any result.
     */
    fun addContactToFavorite(item: Item) {
        offloadLightWork {
            favoritesApi.ensureInFavorites(item.contact.contactId.toInt(), item.contact.nameForDisplay.toString())
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFavoriteAddSuccess))
        }
    }

    /** Removed at once; the removed favourite goes to the screen so the removal can be undone. */
    fun removeFromFavorites(item: Item) {
        // Does nothing if the current owner has no favourite for this contact.
        offloadLightWork {
            val favorite = favoritesApi.getFavoriteItemByCurrentOwner(item.contact.contactId.toInt()) ?: return@offloadLightWork
            // The undo event goes out only when removeFavorite reports success, and it carries the
            // removed item.
            if (favoritesApi.removeFavorite(favorite)) {
                firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favorite)
            }
        }
    }

    /**
     * Adds back the exact item carried by the SHOW_UNDO_ACTION_FOR_REMOVE event.
     */
    fun undoFavoriteRemove(favorite: FavoriteDataItem) {
        offloadLightWork { favoritesApi.addFavorite(favorite) }
    }

    fun deleteContact(contactId: String) {
        offloadLightWork {
            // The result of the synchronous removal decides which toast is shown.
            if (contactsApi.removeContactSynchronously(contactId)) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tContactDeleted))
            } else {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tCannotDeleteContact))
            }
        }
    }

    /** IM goes to the contact's SIP buddy, and needs an active IM account. */
    fun canSendImActiveItem(item: Item): Boolean =
        sipBuddies.getSipBuddyByContactId(item.contact.contactId) != null && accounts.getAccount(AccountsFilter.ACTIVE_IM) != null

    /**
     * Returns without an event when the contact has no SIP buddy. Unlike canSendImActiveItem, it
     * does not check for an active IM account.
     */
    fun sendIm(item: Item) {
        val buddy = sipBuddies.getSipBuddyByContactId(item.contact.contactId) ?: return
        val bundle = Bundle()
        // A single-entry list with that buddy's key.
        bundle.putStringArrayList("BUDDY_IDS", arrayListOf(buddy.buddyKey))
        bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }
}
