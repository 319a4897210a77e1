/*
 * Shows a searchable contact list where the user picks contacts as chips and then adds them to
 * favorites through the presenter. The selection lives in the presenter's
 * adapterState.selectedContacts set, which both the chips view and the list adapter read. Every
 * change to that set is therefore followed by adapter.selectionStateChangedFor for the affected
 * contact id. Chip edits made by the user flow back through chipsListener, which is detached while
 * the screen changes the chips itself. The presenter's visibleLayout stream decides which of the
 * progress bar, the empty text or the list is shown, and submitData hands the selection to the
 * presenter.
 */
package com.lanvino.voip.ui.shared.pickers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView

import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.google.android.material.snackbar.Snackbar
import com.seraphim.chips.Chip
import com.seraphim.chips.ChipsListener
import com.seraphim.chips.ChipsView

@Layout(R.layout.favorite_picker_screen)
@Menu(R.menu.picker_screen_menu)
class FavoritePickerScreen : AbstractScreen<FavoritePickerPresenter>() {

    @InjectView(R.id.favorite_picker_screen_chips_view)
    private lateinit var chipsView: ChipsView<ChipEntry>

    @InjectView(R.id.favorite_picker_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    @InjectView(R.id.favorite_picker_screen_no_data)
    private lateinit var noData: TextView

    @InjectView(R.id.favorite_picker_screen_progress)
    @ColorProgressBar(ESetting.ColorBrandTint)
    private lateinit var progress: ProgressBar

    /**
     * Built in onCreate and used in onStart and onContactClicked, so onCreate has to run first.
     */
    private lateinit var adapter: FavoritePickerAdapter

    override fun getPresenterClass(): Class<out FavoritePickerPresenter> = FavoritePickerPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAddFavorites)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Only onSaveState writes the SCREEN_STATE key, so a missing key means a new screen and
        // the presenter's query and selection are reset; when present, the previous query and
        // selection are reused below.
        if (!bundle!!.containsKey(SCREEN_STATE)) {
            presenter.cleanSlate()
        }

        MultiStateViewHelper.setBriaTheme(recycler)

        chipsView.mode = ChipsView.Mode.ONLY_SUGGESTIONS
        chipsView.setHint(R.string.tSearch)
        chipsView.text = presenter.searchQuery

        // Restored chips are added before the listener is attached, because onChipAdded would
        // otherwise clear the search text just restored from presenter.searchQuery.
        for (contact in presenter.adapterState.selectedContacts) {
            val newChip = createChipEntry(contact)
            chipsView.addChip(newChip)
        }
        chipsView.setChipsListener(chipsListener)

        recycler.layoutManager = PatchedLinearLayoutManager(activity)
        adapter = FavoritePickerAdapter(presenter.adapterState, presenter.data, ::onContactClicked, sipBuddies, branding)
        recycler.adapter = adapter
        // Restores the list's scroll position saved under RECYCLER_STATE in onSaveState.
        recycler.layoutManager?.onRestoreInstanceState(bundle.getParcelable(RECYCLER_STATE))
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        adapter.onStart(mStartStopDisposables)

        // For example, EmptyNoMatches hides the progress bar and the list and shows noData with
        // tNoMatchesFound, while Recycler shows only the list.
        presenter.visibleLayout.subscribeOnStart(mStartStopDisposables) {
            setVisible(progress, it == FavoritePickerPresenter.ShowInUI.Progress)

            when (it) {
                FavoritePickerPresenter.ShowInUI.EmptyNoContacts -> {
                    noData.setText(R.string.tContactsEmpty)
                    setVisible(noData, true)
                }

                FavoritePickerPresenter.ShowInUI.EmptyNoMatches -> {
                    noData.setText(R.string.tNoMatchesFound)
                    setVisible(noData, true)
                }

                else -> setVisible(noData, false)
            }

            setVisible(recycler, it == FavoritePickerPresenter.ShowInUI.Recycler)
        }

        presenter.isIndexerVisible().subscribeOnStart(mStartStopDisposables) {
            recycler.setAlphabetIndexerVisibility(it)
        }
    }

    /**
     * Toggles a contact between selected and unselected, keeping the chips, the presenter's set
     * and the adapter in step.
     */
    private fun onContactClicked(contact: AndroidContact) {
        val chipEntry = createChipEntry(contact)
        chipsView.setChipsListener(null) //remove listener, don't react to our own changes

        // Matches by contactId rather than object equality, so a different AndroidContact instance
        // for the same contact still counts as selected.
        if (presenter.adapterState.selectedContacts.any { it.contactId == contact.contactId }) {
            // deselect
            presenter.adapterState.selectedContacts = presenter.adapterState.selectedContacts.filter { chipEntry.id != it.contactId }.toMutableSet()
            chipsView.removeChipBy(chipEntry)
        } else {
            // check selection limit
            if (presenter.adapterState.selectedContacts.size >= MAX_SELECTED_CONTACTS) {
                Snackbar.make(layout, R.string.tMaximumSelectionsReached, Snackbar.LENGTH_SHORT).show()
                // Returning here is safe only because nothing has changed yet. It skips the
                // line that reattaches chipsListener at the end, so the listener is reattached
                // here first.
                chipsView.setChipsListener(chipsListener)
                return
            }

            presenter.adapterState.selectedContacts.add(contact)
            chipsView.addChip(chipEntry)
            // Remove search query from text field
            chipsView.text = ""
            presenter.searchQuery = ""
        }

        // Lets the adapter redraw the selection mark for this one contact.
        adapter.selectionStateChangedFor(contact.contactId)

        chipsView.setChipsListener(chipsListener)
    }

    private val chipsListener: ChipsListener<ChipEntry> = object : ChipsListener<ChipEntry> {
        override fun onChipAdded(chip: Chip<ChipEntry>) {
            chipsView.text = ""
        }

        // A null chip, or one without an entry, is ignored.
        override fun onChipDeleted(chip: Chip<ChipEntry>?) {
            val chipEntry = chip?.entry ?: return

            // Handles chips the user deletes in the chips view, mirroring the deselect branch of
            // onContactClicked.
            presenter.adapterState.selectedContacts = presenter.adapterState.selectedContacts.filter { it.contactId != chipEntry.id }.toMutableSet()
            adapter.selectionStateChangedFor(chipEntry.id)
        }

        override fun onTextChanged(text: CharSequence) {
            presenter.searchQuery = text.toString()
        }

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitData()
            }

            return false
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // Only the presence of this key is checked in onCreate; the stored value is never read.
        stateBundle.putString(SCREEN_STATE, "x")
        stateBundle.putParcelable(RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    private fun createChipEntry(androidContact: AndroidContact): ChipEntry {
        return ChipEntry(androidContact.contactId).apply {
            contact = androidContact
            contactDisplayName = androidContact.nameForDisplay.toString()
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.picker_screen_menu_item_done -> {
                submitData()
                true
            }

            else -> super.onMenuItemClick(menuItem)
        }
    }

    /**
     * An empty selection shows a hint and keeps the screen open. Otherwise the presenter adds the
     * contacts, and the screen closes with a success toast if that returns true or silently if it
     * returns false.
     */
    private fun submitData() {
        when {
            presenter.adapterState.selectedContacts.isEmpty() -> Snackbar.make(layout, R.string.tPleaseSelectAContact, Snackbar.LENGTH_SHORT).show()
            presenter.addSelectedContactsToFavorites() -> {
                toastShort(R.string.tFavoriteAddSuccess)
                dismissScreenHolderDialog()
            }
            else -> dismissScreenHolderDialog()
        }
    }

    override fun onPresenterEvent(e: PresenterEvent) {
        // don't expect anything from the presenter, so we don't do anything here
    }

    /**
     * Only id is a constructor property, so equality and hashing use the contact id alone. Two
     * entries for the same contact compare equal even if their contact fields differ, which
     * removeChipBy can rely on.
     */
    data class ChipEntry(val id: String) : com.seraphim.chips.ChipEntry {
        lateinit var contact: AndroidContact
        lateinit var contactDisplayName: String

        /**
         * contact and contactDisplayName are lateinit, so they must be set before the chip is
         * displayed, as createChipEntry does.
         */
        override fun getDisplayName() = contactDisplayName
        /**
         * Yields null when the contact has no avatarUri.
         */
        override fun getAvatarUri(): Uri? = contact.avatarUri?.let { Uri.parse(it) }
        override fun getPreloadedBitmap(context: Context): Bitmap? = null
    }

    /**
     * Read from BriaGraph on every access rather than stored in the screen.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    companion object {
        private const val SCREEN_STATE = "FavoritePickerScreenSCREEN_STATE"
        private const val RECYCLER_STATE = "FavoritePickerScreenRECYCLER_STATE"
        /**
         * Upper bound checked in onContactClicked before a contact is added.
         */
        private const val MAX_SELECTED_CONTACTS = 20
    }
}
