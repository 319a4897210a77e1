/*
 * Lets the user pick chat room members by toggling buddies in a filtered, searchable list. On
 * first creation, onCreate seeds the presenter from the arguments. After that, the presenter's
 * adapterState.selectedBuddies set is the shared selection: list taps and chip deletions change
 * it, and each change is mirrored in the ChipsView and reported to the adapter row by row. The
 * chips view also acts as the search box, and the spinner sets the online filter. The done menu
 * item or the IME done action publishes a Result built from presenter.selectedBuddies and closes
 * the dialog.
 */
package com.lanvino.voip.ui.shared.pickers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.google.android.material.snackbar.Snackbar
import com.seraphim.chips.Chip
import com.seraphim.chips.ChipsListener
import com.seraphim.chips.ChipsView

@Layout(R.layout.chat_room_members_picker_screen)
@Menu(R.menu.picker_screen_menu)
open class ChatRoomMembersPickerScreen : AbstractScreen<ChatRoomMembersPickerPresenter>() {

    @InjectView(R.id.chat_room_members_picker_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    @InjectView(R.id.chat_room_members_picker_screen_chips_view)
    private lateinit var chipsView: ChipsView<ChipEntry>

    @InjectView(R.id.chat_room_members_picker_screen_spinner)
    private lateinit var spinner: AppCompatSpinner

    private val branding: Branding
        get() = BriaGraph.branding

    private lateinit var adapter: ChatRoomMembersPickerAdapter

    /**
     * args must be non-null here and is also read below for the saved list position.
     */
    override fun onCreate(args: Bundle?) {
        super.onCreate(args)

        // The SCREEN_STATE marker exists only in state saved by onSaveState. Seeding therefore
        // runs on first creation only, and a recreated screen keeps the presenter's current
        // filter, selection and query instead of resetting them.
        if (!args!!.containsKey(SCREEN_STATE)) {
            presenter.setOnlineStatusFilter(BuddyAvailability.All)
            presenter.setChatRoomsMembers(
                (args.getStringArrayList(CHAT_ROOM_MEMBERS) ?: ArrayList()).toSet()
            )
            presenter.setSelectedBuddies(
                args.getStringArrayList(INITIALLY_SELECTED_BUDDIES) ?: ArrayList()
            )
            presenter.setSearchQuery("")
        }

        SpinnerUtils.populateSpinner(spinner, *arrayOf(
            getString(R.string.tDisplayAllBuddies),
            getString(R.string.tDisplayOnlyOnlineBuddies)
        ))

        // Positions follow the order in which the two strings were added to the spinner: All is 0
        // and Online is 1.
        val selectedPosition = when (presenter.buddyAvailability) {
            BuddyAvailability.All -> 0
            BuddyAvailability.Online -> 1
        }
        // setSelection is called only for an in-range position that differs from the current one.
        if (selectedPosition >= 0 && selectedPosition < spinner.adapter.count
            && selectedPosition != spinner.selectedItemPosition) {
            spinner.setSelection(selectedPosition)
        }

        SpinnerUtils.setSpinnerListener(spinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Any position other than 1 falls back to All.
                presenter.setOnlineStatusFilter(when(position) {
                    0 -> BuddyAvailability.All
                    1 -> BuddyAvailability.Online
                    else -> BuddyAvailability.All
                })
            }
        })

        MultiStateViewHelper.setBriaTheme(recycler)

        chipsView.setMode(ChipsView.Mode.ONLY_SUGGESTIONS)
        chipsView.setHint(R.string.tSearch)
        // The saved query and chips are restored before chipsListener is attached, so this setup
        // is not passed back to the presenter through that listener.
        chipsView.text = presenter.searchQuery
        presenter.selectedBuddies.forEach { buddy ->
            chipsView.addChip(buddy.createChipEntry())
        }

        chipsView.setChipsListener(chipsListener)

        recycler.setLayoutManager(PatchedLinearLayoutManager(getActivity()))
        // The adapter reads the presenter's adapterState and dataFlowable, and it reports row taps
        // to onBuddyClicked.
        adapter = ChatRoomMembersPickerAdapter(presenter.adapterState, presenter.dataFlowable, ::onBuddyClicked, branding = branding)
        recycler.adapter = adapter
        // Restores the list scroll position that onSaveState stored under RECYCLER_STATE.
        recycler.layoutManager?.onRestoreInstanceState(args.getParcelable(RECYCLER_STATE))
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The adapter and indexer-visibility subscriptions are registered in
        // mStartStopDisposables.
        adapter.onStart(mStartStopDisposables)

        presenter.isIndexerVisible()
            .subscribeOnStart(mStartStopDisposables) { recycler.setAlphabetIndexerVisibility(it) }
    }

    /**
     * A tap toggles the buddy's key in the selection set. When the network is unavailable, the tap
     * only shows a snackbar and leaves the selection unchanged.
     */
    private fun onBuddyClicked(item: ChatRoomMembersPickerPresenter.Item.Buddy) {
        if (!presenter.isNetworkAvailable) {
            Snackbar.make(layout,
                R.string.tNoInternetConnection,
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }

        val chipEntry = item.buddy.createChipEntry()

        // The listener is detached so that the chip and text changes made here do not reach
        // chipsListener as if they were user edits. It is reattached once the toggle is done.
        chipsView.setChipsListener(null)
        val selectedBuddies = presenter.adapterState.selectedBuddies
        // Adding a buddy also clears the search text in both the view and the presenter. Removing
        // a buddy leaves the query as it is.
        if (!selectedBuddies.contains(item.buddyKey)) {
            selectedBuddies.add(item.buddyKey)
            chipsView.addChip(chipEntry)
            chipsView.text = ""
            presenter.setSearchQuery("")
        } else {
            selectedBuddies.remove(item.buddyKey)
            // The new entry finds the existing chip because ChipEntry equality comes from key
            // alone.
            chipsView.removeChipBy(chipEntry)
        }
        adapter.selectionStateChangedFor(item.buddyKey)
        chipsView.setChipsListener(chipsListener)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // Only the presence of this key is checked in onCreate; its value is never read.
        outState.putString(SCREEN_STATE, "x")
        outState.putParcelable(RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    override fun getPresenterClass(): Class<out ChatRoomMembersPickerPresenter> = ChatRoomMembersPickerPresenter::class.java

    override fun getTitle(): String = activity.getString(R.string.tAddMembers)

    override fun onPresenterEvent(e: PresenterEvent) {
        when(e.type as ChatRoomMembersPickerPresenter.Event) {
            else -> {}
        }
    }

    /**
     * As a data class, equals and hashCode use only key. Two entries built for the same buddy are
     * therefore equal, even if their display names differ. Both lateinit fields must be set before
     * the chips view reads them, and createChipEntry does that.
     */
    data class ChipEntry(val key: XmppChatParticipantKey) : com.seraphim.chips.ChipEntry {
        lateinit var xmppBuddy: XmppBuddy

        lateinit var buddyDisplayName: String

        override fun getAvatarUri(): Uri? {
            return null
        }

        /**
         * The avatar comes from the buddy's preloaded icon; no URI is given.
         */
        override fun getPreloadedBitmap(context: Context?): Bitmap? {
            return xmppBuddy.avatarIcon
        }

        override fun getDisplayName(): String {
            return buddyDisplayName
        }
    }

    private fun XmppBuddy.createChipEntry(): ChipEntry {
        return ChipEntry(key).apply {
            xmppBuddy = this@createChipEntry
            buddyDisplayName = xmppBuddyNameFormatter.formatNameForDisplay(this@createChipEntry).toString()
        }
    }

    /**
     * The formatter is looked up once, when the first chip is built, and is reused for the
     * screen's lifetime.
     */
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter by lazy {
        BriaGraph.xmppBuddyNameFormatterHolder.current
    }

    /**
     * Returns true when the done item is handled; any other item goes to the superclass.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when(menuItem.itemId) {
            R.id.picker_screen_menu_item_done -> {
                submitData()
            }
            else -> return super.onMenuItemClick(menuItem)
        }
        return true
    }

    private fun submitData() {
        // At least one buddy must be selected. The check uses the adapterState set, while the
        // result uses the presenter's selectedBuddies list.
        if (presenter.adapterState.selectedBuddies.isEmpty()) {
            Snackbar.make(layout, R.string.tPleaseSelectAContact,
                    Snackbar.LENGTH_SHORT
            ).show()
            return
        }
        val selectedBuddies = presenter.selectedBuddies
        publishResultObject(Result(selectedBuddies))
        dismissScreenHolderDialog()
    }

    class Result(val buddies: List<XmppBuddy>)

    companion object {
        /**
         * JvmField exposes these argument keys as plain static fields to Java callers.
         */
        @JvmField
        val CHAT_ROOM_MEMBERS = "CHAT_ROOM_MEMBERS"

        @JvmField
        val INITIALLY_SELECTED_BUDDIES = "INITIALLY_SELECTED_BUDDIES"

        private const val RECYCLER_STATE = "ChatRoomMembersPickerScreen" + "RECYCLER_STATE"
        private const val SCREEN_STATE = "ChatRoomMembersPickerScreen" + "SCREEN_STATE"
    }

    private val chipsListener = object : ChipsListener<ChipEntry> {
        // Every text edit by the user becomes the presenter's search query.
        override fun onTextChanged(text: CharSequence) {
            presenter.setSearchQuery(text.toString())
        }

        // A null chip or entry is ignored. Otherwise the buddy's key is dropped from the
        // selection, and the adapter is told to redraw that row.
        override fun onChipDeleted(chip: Chip<ChipEntry>?) {
            chip?.entry?.let {
                presenter.adapterState.selectedBuddies.remove(it.xmppBuddy.key)
                adapter.selectionStateChangedFor(it.xmppBuddy.key)
            }
        }

        // The done action submits, but false is returned so the event is not reported as consumed.
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitData()
            }
            return false
        }

        override fun onChipAdded(chip: Chip<ChipEntry>) {
        }
    }
}
