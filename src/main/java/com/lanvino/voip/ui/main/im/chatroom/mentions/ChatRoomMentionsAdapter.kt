/*
 * Supplies "@" mention suggestions for a chat room to an Android list or autocomplete view: the
 * current room's members plus a fixed set of "at" items. Room updates from the repository and
 * rooms passed to setChatRoom are merged and reduced to member keys. Those keys are joined with
 * the latest buddy list, and on the main thread the shown items are rebuilt through
 * calcDisplayedData. SimpleFilter rebuilds the same items on the Filter's worker thread and
 * publishes them into mData. The pipeline and the filter share mMembers, mData and mLastFilter,
 * and close() ends the pipeline.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.rx.Optional
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.setVisible
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.withLatestFrom
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import io.reactivex.schedulers.Schedulers

class ChatRoomMentionsAdapter(
        private val context: Context,
        private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder,
        private val xmppBuddies: XmppBuddies,
        private val getString: (Int)->String,
        chatRepo: ChatRepoImpl,
        private val chatRoomApi: ChatRoomApiImpl,
        private val spanForeColor: Int)
    : ListAdapter, Filterable {

    /**
     * Set on every filter pass and reused when membership changes, so a rebuilt list keeps the
     * user's current query.
     */
    private var mLastFilter: CharSequence? = null
    /**
     * Buddies of the current room, as produced by the membership pipeline; both rebuild paths read
     * it.
     */
    private var mMembers: List<XmppBuddy> = emptyList()
    /**
     * Items currently shown; getCount, getItem and the presence check all read this list.
     */
    private var mData: List<ChatRoomMentionItem> = emptyList()
    private val mDataSetObservable = DataSetObservable()
    private val mFilter = SimpleFilter()

    /**
     * Starts as missing so blockingFirst in init and setChatRoom always has a value to return.
     * Serialized so onNext calls from different threads are not interleaved.
     */
    private val chatRoomSubject: Subject<Optional<ChatRoom>> = BehaviorSubject.createDefault(Optional.missing<ChatRoom>()).toSerialized()
    /**
     * Seeded with the current buddies because withLatestFrom drops member-key emissions until this
     * subject has emitted once.
     */
    private val xmppBuddiesSubject: Subject<Collection<XmppBuddy>> = BehaviorSubject.createDefault(xmppBuddies.allBuddies).toSerialized()

    /**
     * Removals and list updates republish the whole buddy list. A presence change does not alter
     * membership, so it only triggers a redraw, and only if a shown buddy is affected.
     */
    private val mBuddyCtrlObserver = object : XmppBuddies.IObserver {
        /* Publish the current buddy list whenever it changes */
        override fun onBuddyRemoved(buddy: XmppBuddy) {
            this@ChatRoomMentionsAdapter.xmppBuddiesSubject.onNext(this@ChatRoomMentionsAdapter.xmppBuddies.allBuddies)
        }

        override fun onBuddyListUpdated() {
            this@ChatRoomMentionsAdapter.xmppBuddiesSubject.onNext(this@ChatRoomMentionsAdapter.xmppBuddies.allBuddies)
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            if (this@ChatRoomMentionsAdapter.mData.filterIsInstance<ChatRoomMentionItem.BuddyItem>().any {
                        it.buddy == buddy
                    }) {
                notifyDataSetChanged()
            }
        }
    }

    private var subscription : Disposable? = null

    init {
        this.xmppBuddies.mObservable.attachWeakObserver(mBuddyCtrlObserver)
        // Repository updates pass only when their id equals the selected room's id, and are merged
        // with distinct rooms from setChatRoom. memberKeys is deduplicated, so an update that
        // leaves membership unchanged does no work. Members are then picked from the latest
        // buddies, e.g. keys {A,B} with buddies [A,C,B] give [A,B]. A new buddy list by itself
        // emits nothing here; it is used at the next member-key emission.
        subscription = chatRepo.onRoomUpdatedObservable.flatMapIterable { it }
                .filter { this.chatRoomSubject.blockingFirst().hasValue && this.chatRoomSubject.blockingFirst().value.id == it.id  }
                .mergeWith(this.chatRoomSubject.filter { it.hasValue }.map { it.value }.distinctUntilChanged())
                .observeOn(Schedulers.computation())
                .map { chatRoom -> chatRoom.memberKeys }
                .distinctUntilChanged()
                .observeOn(Schedulers.computation())
                .withLatestFrom(this.xmppBuddiesSubject
                        .observeOn(Schedulers.computation())) { memberKeys, buddies ->
                    buddies.filter { memberKeys.contains(it.key) }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ members ->
                    mMembers = members
                    // Before any filtering mLastFilter is null, and filter() then yields an empty
                    // list.
                    mData = calcDisplayedData(xmppBuddyNameFormatterHolder.current, mMembers, getString, mLastFilter?.toString())
                    notifyDataSetChanged()
                }, { CrashInDebug.with("ChatRoomMentionsAdapter", it) })
    }


    /**
     * @param[chatRoom] the new chat room for which to display members.
     */
    fun setChatRoom(chatRoom: Optional<ChatRoom>) {
        // Read before onNext so the comparison below sees the old room, not the one just
        // published.
        val previousChatRoom = this.chatRoomSubject.blockingFirst()
        chatRoomSubject.onNext(chatRoom)

        // If the chat room has changed, request the full member list.
        if (chatRoom.hasValue && (!previousChatRoom.hasValue || previousChatRoom.value.id != chatRoom.value.id)) {
            chatRoomApi.requestMembersList(chatRoom.value)
        }
    }


    /**
     * Stops the membership pipeline; after this, member changes no longer reach mData.
     */
    fun close() {
        subscription?.dispose()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = this.getItem(position)
        // Reusing convertView is possible because there is only one view type; bind resets both
        // containers on every call.
        val view = convertView ?: LayoutInflater.from(this.context).inflate(R.layout.chat_room_mention_item, parent, false)
        this.bind(view, item as ChatRoomMentionItem)
        return view
    }

    /**
     * One layout holds both kinds of item, and exactly one of its two containers is made visible
     * per item.
     */
    private fun bind(view: View, item: ChatRoomMentionItem) {
        val buddyContainer = view.findViewById<View>(R.id.buddy_container)
        val atContainerView = view.findViewById<View>(R.id.at_container)
        when (item) {
            is ChatRoomMentionItem.BuddyItem -> {
                buddyContainer.setVisible(true)
                atContainerView.setVisible(false)
                bindBuddy(view, item)
            }
            is ChatRoomMentionItem.AtItem -> {
                buddyContainer.setVisible(false)
                atContainerView.setVisible(true)
                bindAtItem(view, item.atItem)
            }
        }
    }

    private fun bindBuddy(view: View, buddyItem: ChatRoomMentionItem.BuddyItem) {
        val avatar = view.findViewById<ImageView>(R.id.avatar)
        val displayName = view.findViewById<TextView>(R.id.display_name)
        val presenceImage = view.findViewById<ImageView>(R.id.presence_image)
        avatar.loadAvatar(Avatar.of(buddyItem.buddy))
        displayName.text = buddyItem.displayName
        val presence = buddyItem.buddy.presence
        // The icon comes from the buddy's current presence status, which is why presence changes
        // trigger a redraw.
        presenceImage.setImageResource(presence.status.iconResourceId)
    }

    private fun bindAtItem(view: View, atItem: ChatRoomMentionAtItem) {
        val description = view.findViewById<TextView>(R.id.notify_whom_text)
        description.text = atItem.description
        val atTextView = view.findViewById<TextView>(R.id.at_text)
        atTextView.text = atItem.atText
    }

    override fun getCount(): Int {
        return mData.size
    }

    override fun isEmpty(): Boolean {
        return mData.isEmpty()
    }

    override fun getItem(position: Int): Any? {
        return mData[position]
    }

    /**
     * Ids are positions, which matches hasStableIds returning false.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }


    /**
     * This returns the number of different view types for items in the adapter.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.unregisterObserver(observer)
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * The change notice is handed to ThreadExecutors.scheduleForegroundWork rather than sent
     * directly to observers.
     */
    private fun notifyDataSetChanged() {
        ThreadExecutors.scheduleForegroundWork(Runnable { mDataSetObservable.notifyChanged() })
    }

    inner class SimpleFilter : Filter() {
        /**
         * If the rebuild throws, results keep null values and count 0, and publishResults then
         * shows an empty list.
         */
        override fun performFiltering(atSearchString: CharSequence?): FilterResults {
            mLastFilter = atSearchString
            val results = FilterResults()
            try {
                val values = calcDisplayedData(xmppBuddyNameFormatterHolder.current, mMembers, getString, atSearchString?.toString())
                results.values = values
                results.count = values.size
            } catch (e: Exception) {
                CrashInDebug.with("ChatRoomMentionsAdapter", e)
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The unchecked cast turns null or non-list values into an empty list.
            mData = results.values as? List<ChatRoomMentionItem> ?: listOf()
            notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?): CharSequence {
            val item = resultValue as? ChatRoomMentionItem ?: return ""

            val text: String
            val patternForSpans: String
            when (item) {
                is ChatRoomMentionItem.BuddyItem -> {
                    val username = "@" + ImpsUtils.getUsernameFromAddress(item.buddy.key.jid.rawValue)
                    text = if (item.displayName.isNotBlank()) "@" + item.displayName else username
                    // Pattern to search for is the buddy's username.
                    patternForSpans = username
                }
                is ChatRoomMentionItem.AtItem -> {
                    text = item.atItem.atText
                    patternForSpans = text
                }
            }
            return SpannableStringBuilder().also { spannableStringBuilder ->
                spannableStringBuilder.append(text)
                // The span covers the whole inserted text, from 0 to text.length.
                MentionsSpanner.setSpans(spannableStringBuilder,
                        spanForeColor, 0, text.length, patternForSpans)
            }
        }
    }

    companion object {
        /**
         * Buddies get the search string still including its "@"; at-items get it untrimmed.
         */
        private fun matches(mentionItem: ChatRoomMentionItem, atSearchString: CharSequence): Boolean {
            return when (mentionItem) {
                is ChatRoomMentionItem.BuddyItem -> {
                    // Do not strip @ prefix.
                    // Trim leading whitespace.
                    val trimmedSearchString = atSearchString.trimStart()
                    buddyIsAMatch(mentionItem, trimmedSearchString)
                }
                is ChatRoomMentionItem.AtItem -> matches(mentionItem.atItem, atSearchString)
            }
        }

        /**
         * The at-text match is a case-insensitive prefix match, so the "@" must be typed. The
         * description is also matched as a case-insensitive prefix.
         */
        private fun matches(atItem: ChatRoomMentionAtItem, prefixIncludesAt: CharSequence): Boolean {
            return atItem.atText.startsWith(prefixIncludesAt, true)
                    || atItem.description.startsWith(prefixIncludesAt.trim(*charArrayOf()), true)
        }

        fun filter(list: List<ChatRoomMentionItem>,
                   atSearchString: CharSequence?): List<ChatRoomMentionItem> {
            if (atSearchString != null && atSearchString.startsWith("@")) {
                return list.filter { matches(it, atSearchString) }
            } else {
                return emptyList()
            }
        }
    }
}
