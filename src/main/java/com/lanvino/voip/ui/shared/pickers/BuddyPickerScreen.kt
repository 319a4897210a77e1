package com.lanvino.voip.ui.shared.pickers

import android.content.Context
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
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.Optional
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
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

/**
 * Lets the user choose one or more of the available [Buddy] objects.
 * [BUDDY_TYPE] tells which class of buddies will be used.
 */
@Layout(R.layout.buddy_picker_screen)
@Menu(R.menu.picker_screen_menu)
class BuddyPickerScreen : AbstractScreen<BuddyPickerPresenter>() {

    /**
     * Holds the selected buddies and the bundle the picker was started with.
     */
    class Result(
        val buddies: Collection<Buddy>,
        val originalBundle: Bundle,
        val opaquePayload: Bundle? //KEY_OPAQUE_PAYLOAD_BUNDLE contents, if passed.
    )

    @InjectView(R.id.buddy_picker_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    @InjectView(R.id.buddy_picker_screen_chips_view)
    private lateinit var chipsView: ChipsView<ChipEntry>

    @InjectView(R.id.buddy_picker_screen_no_data)
    private lateinit var noData: TextView

    @InjectView(R.id.buddy_picker_screen_spinner)
    private lateinit var spinner: AppCompatSpinner

    private lateinit var adapter: BuddyPickerAdapter
    private lateinit var mBundle: Bundle

    //this is optional data that you can pass in your bundle as KEY_OPAQUE_PAYLOAD_BUNDLE
    //and it will be returned to you untouched in Result as opaquePayload.
    private var mOpaquePayload: Bundle? = null

    private val branding: Branding
        get() = BriaGraph.branding
    private val sipBuddyNameFormatterHolder: SipBuddyNameFormatterHolder
        get() = BriaGraph.sipBuddyNameFormatterHolder
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder
    override fun getPresenterClass() = BuddyPickerPresenter::class.java

    override fun getTitle(): String = activity.getString(R.string.tAddParticipant)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The screen assumes it is always started with a bundle; a null bundle throws here.
        mBundle = bundle!!
        mOpaquePayload = bundle.getBundle(KEY_OPAQUE_PAYLOAD_BUNDLE)

        //see if this is to be restored (onCreate) or initialized with a Buddy Type (first time)
        if (!bundle.containsKey(SCREEN_STATE)) {
            presenter.cleanSlate(
                Optional.fromNullable(bundle.getSerializable(BUDDY_TYPE) as? Class<out Buddy>),
                bundle.getStringArrayList(ALREADY_PRESENT_PARTICIPANTS),
                if (bundle.containsKey(MAX_NUMBER_OF_CHOICES)) bundle.getInt(MAX_NUMBER_OF_CHOICES) else null
            )
        }

        MultiStateViewHelper.setBriaTheme(recycler)

        val options =
            arrayOf(getString(R.string.tDisplayAllBuddies), getString(R.string.tDisplayOnlyOnlineBuddies))
        SpinnerUtils.populateSpinner(spinner, *options)
        // The spinner order must match the options array: index 0 is all buddies and index 1 is
        // online only.
        val indexToSelect = when (presenter.getBuddyAvailability()) {
            BuddyAvailability.All -> 0
            BuddyAvailability.Online -> 1
        }
        if (indexToSelect >= 0 && indexToSelect < spinner.adapter.count) {
            // setSelection is skipped when the position already matches, so the listener is not
            // fired needlessly on restore.
            if (indexToSelect != spinner.selectedItemPosition) {
                spinner.setSelection(indexToSelect)
            }
        }
        SpinnerUtils.setSpinnerListener(spinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Any position other than 1 falls back to All.
                val buddyAvailability = when (position) {
                    1 -> BuddyAvailability.Online
                    else -> BuddyAvailability.All
                }

                presenter.setOnlineStatusFilter(buddyAvailability)
            }
        })

        chipsView.setMode(ChipsView.Mode.ONLY_SUGGESTIONS)
        chipsView.setHint(R.string.tSearch)
        // Restores the search text and chips from the presenter before the listener is attached,
        // so restoring does not change the selection.
        chipsView.setText(presenter.searchQuery)
        for (buddy in presenter.adapterState.selectedBuddies) {
            chipsView.addChip(createChipEntry(buddy))
        }
        chipsView.setChipsListener(chipsListener)

        recycler.layoutManager = PatchedLinearLayoutManager(activity)
        adapter = BuddyPickerAdapter(
            presenter.adapterState,
            presenter.data,
            this::onItemClicked,
            branding
        )
        recycler.setAdapter(adapter)

        val layoutManager = recycler.layoutManager
        // A missing RECYCLER_STATE gives null, and the scroll position then stays at the top.
        layoutManager?.onRestoreInstanceState(bundle.getParcelable(RECYCLER_STATE))
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        presenter.subscribe(this)
        adapter.onStart(mStartStopDisposables)

        presenter.visibleLayout.subscribeOnStart(mStartStopDisposables) {
            when (it) {
                BuddyPickerPresenter.ShowInUI.EmptyNoBuddies -> {
                    noData.setText(R.string.tBuddiesEmpty)
                    noData.setVisible(true)
                }
                BuddyPickerPresenter.ShowInUI.EmptyNoMatches -> {
                    noData.setText(R.string.tNoMatchesFound)
                    noData.setVisible(true)
                }
                else -> noData.setVisible(false)
            }
            recycler.setVisible(it == BuddyPickerPresenter.ShowInUI.Recycler)
        }

        presenter.isIndexerVisible.subscribeOnStart(mStartStopDisposables) { visible ->
            recycler.setAlphabetIndexerVisibility(
                visible
            )
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)

        stateBundle.putBundle(KEY_OPAQUE_PAYLOAD_BUNDLE, mOpaquePayload)
        // Only the presence of this key is checked; the value does not matter.
        stateBundle.putString(SCREEN_STATE, "x")
        val layoutManager = recycler.layoutManager
        stateBundle.putParcelable(RECYCLER_STATE, layoutManager?.onSaveInstanceState())
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    private fun onItemClicked(item: BuddyPickerPresenter.Item) {
        // Every tap is refused while offline, before any selection change, so the chips and the
        // adapter stay as they were.
        if(!presenter.isNetworkAvailable) {
            Snackbar.make(layout, R.string.tNoInternetConnection, Snackbar.LENGTH_SHORT).show()
            return
        }

        //special behavior - single instant select
        if (presenter.adapterState.selectedBuddies.isEmpty()) {
            if (presenter.shouldSubmit(item)) {
                // The whole starting bundle and the opaque payload go back with the result, so the
                // caller can tell which request this answers.
                dismissWithObjectResult(Result(listOf(item.buddy), mBundle, mOpaquePayload))
                return
            }
        }

        val chipEntry = createChipEntry(item.buddy)
        // The listener is detached while chips are added or removed in code, so the chip callbacks
        // do not edit the selection a second time; it is attached again at the end of this method,
        // and before the max-selection early return below.
        chipsView.setChipsListener(null) //avoid a feedback

        if (presenter.adapterState.selectedBuddies.any {
            it.chatParticipantKey == item.buddy.chatParticipantKey
        }) {
            presenter.adapterState.selectedBuddies =
                presenter.adapterState.selectedBuddies.filter {
                    it.chatParticipantKey != item.buddy.chatParticipantKey
                }.toMutableSet()
            chipsView.removeChipBy(chipEntry)

            if (presenter.adapterState.selectedBuddies.isEmpty()) {
                presenter.setFirstSelectedBuddy(null)
            }
        } else {
            // The limit is checked only when adding, so removing a buddy is always allowed even at
            // the maximum.
            if (presenter.adapterState.selectedBuddies.size >= presenter.maxNumberOfSelectedBuddies) {
                Snackbar.make(layout, R.string.tMaximumSelectionsReached, Snackbar.LENGTH_SHORT)
                    .show()
                chipsView.setChipsListener(chipsListener)
                return
            }

            presenter.adapterState.selectedBuddies.add(item.buddy)
            chipsView.addChip(chipEntry)
            // Adding a chip clears the search text and the presenter query, so the list shows all
            // buddies again for the next pick.
            chipsView.setText("")
            presenter.setSearchQuery("");
            
            // The first selected buddy is reported only when the set goes from empty to one, and
            // cleared when it goes back to empty.
            if (presenter.adapterState.selectedBuddies.size == 1) {
                presenter.setFirstSelectedBuddy(item.buddy);
            }
        }

        // Only the row with this key is told to redraw its selection state; both the add and the
        // remove paths reach this line.
        adapter.selectionStateChangedFor(item.buddy.chatParticipantKey)

        chipsView.setChipsListener(chipsListener)
    }

    private fun createChipEntry(buddy: Buddy) : ChipEntry {
        val chipEntry = ChipEntry(buddy.chatParticipantKey)
        chipEntry.buddy = buddy
        // A buddy that is not XmppBuddy is cast to SipBuddy; any other Buddy subclass would throw
        // ClassCastException here.
        chipEntry.buddyDisplayName =
            when (buddy) {
                is XmppBuddy -> xmppBuddyNameFormatterHolder.current.formatNameForDisplay(buddy)
                else -> sipBuddyNameFormatterHolder.current.formatNameForDisplay(buddy as SipBuddy)
            }.toString()
        return chipEntry
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.picker_screen_menu_item_done) {
            submitData()
            return true
        }
        return super.onMenuItemClick(menuItem)
    }

    private fun submitData() {
        // Submitting with an empty selection shows a hint and keeps the screen open.
        if (presenter.adapterState.selectedBuddies.isEmpty()) {
            Snackbar.make(layout, R.string.tPleaseSelectAContact, Snackbar.LENGTH_SHORT).show()
            return
        }

        dismissWithObjectResult(
            Result(
                presenter.adapterState.selectedBuddies.toList(),
                mBundle,
                mOpaquePayload
            )
        )
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    private val chipsListener = object : ChipsListener<ChipEntry> {
        override fun onChipAdded(chip: Chip<ChipEntry>) {
            chipsView.setText("")
        }

        override fun onChipDeleted(chip: Chip<ChipEntry>?) {
            // A null chip or a chip without an entry is ignored.
            val chipEntry = chip?.entry ?: return
            presenter.adapterState.selectedBuddies =
                presenter.adapterState.selectedBuddies.filterNot {
                    it.chatParticipantKey == chipEntry.key
                }.toMutableSet()
            adapter.selectionStateChangedFor(chipEntry.key)
        }

        override fun onTextChanged(text: CharSequence) {
            presenter.setSearchQuery(text.toString())
        }

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitData()
            }
            // Returning false leaves the editor action for the view to handle as well.
            return false
        }
    }

    /**
     * Equality uses only key, so removeChipBy finds a chip by a fresh ChipEntry built for the same
     * participant.
     */
    data class ChipEntry(val key: ChatParticipantKey) : com.seraphim.chips.ChipEntry {
        lateinit var buddy: Buddy
        lateinit var buddyDisplayName: String

        /**
         * Only SIP buddies give an avatar URI and only XMPP buddies give a preloaded bitmap; the
         * other value is null.
         */
        override fun getAvatarUri() =
            (buddy as? SipBuddy)?.contact?.photoUri?.let { Uri.parse(it) }

        override fun getDisplayName() = buddyDisplayName

        override fun getPreloadedBitmap(context: Context) = (buddy as? XmppBuddy)?.avatarIcon
    }

    companion object {
        const val BUDDY_TYPE = "BUDDY_TYPE"

        /**
         * 	Optional: list of chat participant keys of buddies already present,
         * 	handed to the presenter when the picker starts.
         */
        const val ALREADY_PRESENT_PARTICIPANTS = "present"
        const val MAX_NUMBER_OF_CHOICES = "max_number_of_choices"
        private const val SCREEN_STATE = "BuddyPickerScreenSCREEN_STATE"
        private const val RECYCLER_STATE = "BuddyPickerScreenRECYCLER_STATE"

        /**
         * Put your optional opaque payload into the bundle that you send using this key,
         * and you will get it back as opaquePayload in Result.
         */
        const val KEY_OPAQUE_PAYLOAD_BUNDLE = "KEY_OPAQUE_PAYLOAD_BUNDLE"
    }
}
