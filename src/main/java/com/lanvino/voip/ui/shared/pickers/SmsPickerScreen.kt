/*
 * Shows a searchable contact list where the user picks SMS recipients, each pick appearing as a
 * chip above the list. The presenter holds the selection, the search query and the visible-layout
 * state. This screen reads the selection with blockingFirst, pushes changed sets back with onNext,
 * and mirrors each change into the adapter and the chips. Items are added by tapping a row or by
 * typing a number and pressing the editor action. They are removed by tapping again or deleting a
 * chip. The Done menu item writes the chosen numbers into the bundle received in onCreate and
 * publishes it as the result.
 */
package com.lanvino.voip.ui.shared.pickers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import com.lanvino.voip.ui.shared.pickers.SmsPickerPresenter.Item
import com.google.android.material.snackbar.Snackbar
import com.seraphim.chips.Chip
import com.seraphim.chips.ChipEntry
import com.seraphim.chips.ChipsListener
import com.seraphim.chips.ChipsView

@Layout(R.layout.sms_picker_screen)
@Menu(R.menu.picker_screen_menu)
class SmsPickerScreen : AbstractScreen<SmsPickerPresenter>() {

    /**
     * Bundle given to onCreate. submitData later adds SELECTED_NUMBERS to this same bundle and
     * publishes it, so input keys such as MAX_NUMBER_OF_CHOICES go back with the result.
     */
    private lateinit var mBundle : Bundle

    @InjectView(R.id.sms_picker_screen_no_data)
    private lateinit var noData : TextView

    @InjectView(R.id.sms_picker_screen_progress)
    @ColorProgressBar(ESetting.ColorBrandTint)
    private lateinit var progress : ProgressBar

    @InjectView(R.id.sms_picker_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    @InjectView(R.id.sms_picker_screen_chips_view)
    private lateinit var chipsView : ChipsView<SmsChipEntry>

    private lateinit var adapter: SmsPickerAdapter
    /**
     * Read from BriaGraph on every access rather than stored.
     */
    private val branding: Branding get() = BriaGraph.branding

    override fun getPresenterClass() : Class<out SmsPickerPresenter> {
        return SmsPickerPresenter::class.java
    }

    override fun getTitle(): String {
        return getString(R.string.tSelectContact)
    }

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)

        // A non-null bundle is required here; it serves both as input arguments and as saved
        // state.
        mBundle = bundle!!

        // Only onSaveState writes SCREEN_STATE, so its absence marks a fresh start and the
        // presenter is reset. The limit is null when the caller gave no MAX_NUMBER_OF_CHOICES. On
        // restore, the presenter's selection and query are kept.
        if (!bundle.containsKey(SCREEN_STATE)) {
            val maxNumberOfChoices = if(bundle.containsKey(MAX_NUMBER_OF_CHOICES))
                bundle.getInt(MAX_NUMBER_OF_CHOICES)
            else null
            presenter.cleanSlate(maxNumberOfChoices)
        }

        MultiStateViewHelper.setBriaTheme(recycler)

        chipsView.mode = ChipsView.Mode.ONLY_SUGGESTIONS
        chipsView.setHint(R.string.hintSearchSmsContacts)
        chipsView.text = presenter.searchQuery

        // Chips are rebuilt from the current selection before the listener is attached. This keeps
        // onChipAdded from running for them, so it cannot wipe the query restored just above.
        val selectedItems = presenter.selectedItems.blockingFirst()
        selectedItems.forEach { phoneBookItem -> chipsView.addChip(createChipEntry(phoneBookItem)) }
        chipsView.setChipsListener(chipsListener)

        recycler.layoutManager = PatchedLinearLayoutManager(activity)

        // The adapter gets both presenter data sources and a click callback routed to
        // onItemClicked.
        adapter = SmsPickerAdapter(presenter.cachedData, presenter.data,
            { item -> onItemClicked(item) }, branding)
        recycler.adapter = adapter

        // restore recyclerview scroll position
        recycler.layoutManager?.onRestoreInstanceState(bundle.getParcelable(RECYCLER_STATE))
    }

    override fun onStart(bundle: Bundle?) {

        super.onStart(bundle)

        // The adapter and both presenter streams register in mStartStopDisposables, so their
        // subscriptions last only while the screen is started.
        adapter.onStart(mStartStopDisposables)
        // The progress bar shows only in the Progress state and the list only in the Recycler
        // state. Each of the three empty states puts its own message in noData; any other state
        // hides it.
        presenter.visibleLayout.subscribeOnStart(mStartStopDisposables) { visibleRecycler ->

            progress.setVisible(visibleRecycler == SmsPickerPresenter.ShowInUI.Progress)

            when(visibleRecycler) {
                SmsPickerPresenter.ShowInUI.EmptyPermissionIsMissing -> {
                    noData.setText(R.string.tContactsNoPermission)
                    noData.setVisible(true)
                }
                SmsPickerPresenter.ShowInUI.EmptyNoContacts -> {
                    noData.setText(R.string.tContactsEmpty)
                    noData.setVisible(true)
                }
                SmsPickerPresenter.ShowInUI.EmptyNoMatches -> {
                    noData.setText(R.string.tNoMatchesFound)
                    noData.setVisible(true)
                }
                else -> noData.setVisible(false)
            }
            recycler.setVisible(visibleRecycler == SmsPickerPresenter.ShowInUI.Recycler)
        }

        presenter.isIndexerVisible.subscribeOnStart(mStartStopDisposables) { isIndexerVisible ->
            recycler.setAlphabetIndexerVisibility(isIndexerVisible)
        }
    }

    /**
     * Toggles the tapped item. If already selected, it is removed from the selection, the adapter
     * and the chips; otherwise it is added if the limit allows.
     */
    private fun onItemClicked(clickedItem : Item) {

        val clickedItemChipEntry = createChipEntry(clickedItem)
        // The listener is detached while chips are changed from code so that addChip/removeChip
        // callbacks do not update the selection a second time; every path below re-attaches it
        // before leaving.
        chipsView.setChipsListener(null)

        val selectedItems = presenter.selectedItems.blockingFirst()
        val isSelectedItemAlreadyAdded = selectedItems.contains(clickedItem)

        when (isSelectedItemAlreadyAdded) {
            true -> {
                // The entry passed to removeChipBy is a fresh SmsChipEntry, whose data-class
                // equality compares only item.
                presenter.selectedItems.onNext(selectedItems - clickedItem)
                adapter.unselect(clickedItem)
                chipsView.removeChipBy(clickedItemChipEntry)
            }
            false -> {
                // Example: with a limit of 3 and 3 items chosen, a fourth tap shows the snackbar
                // and changes nothing. The listener is re-attached before returning because the
                // early return skips the last line.
                if (selectedItems.size >= presenter.maxNumberOfSelectedItems) {
                    Snackbar.make(layout as View,
                        R.string.tMaximumSelectionsReached,
                        Snackbar.LENGTH_SHORT).show()
                    chipsView.setChipsListener(chipsListener)
                    return
                } else {

                    // After an add, both the field text and the presenter query are cleared, so
                    // the next search starts empty.
                    presenter.selectedItems.onNext((selectedItems + clickedItem))
                    chipsView.addChip(clickedItemChipEntry)
                    adapter.select(clickedItem)
                    chipsView.text = ""
                    presenter.searchQuery = ""
                }
            }
        }

        chipsView.setChipsListener(chipsListener)
    }

    override fun onPresenterEvent(event: PresenterEvent) { }

    /**
     * The value under SCREEN_STATE is never read; onCreate checks only whether the key is present.
     * The list's layout-manager state is saved alongside it.
     */
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putString(SCREEN_STATE, "x")
        stateBundle.putParcelable(RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    /**
     * The label is the contact's display name for phone-book items, or the tSendTo text followed
     * by the raw number for typed numbers. chipDisplayName is lateinit, so it must be set here
     * before the chip is shown.
     */
    private fun createChipEntry(item : Item) : SmsChipEntry {
        val chipEntry = SmsChipEntry(item)
        chipEntry.chipDisplayName =
            when(item) {
                is Item.PhoneBook -> item.contact.nameForDisplay.toString()
                is Item.Literal -> "${getString(R.string.tSendTo)} ${item.number}"
            }

        return chipEntry
    }

    /**
     * Only Done is handled here: it submits and consumes the click, and other items go to the
     * superclass.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.picker_screen_menu_item_done -> {
                submitData()
                return true
            }
        }
        return super.onMenuItemClick(menuItem)
    }

    /**
     * Reacts to changes the user makes inside the chips view; code that changes chips itself
     * detaches this listener first.
     */
    private val chipsListener = object : ChipsListener<SmsPickerScreen.SmsChipEntry>{

        override fun onChipAdded(chip: Chip<SmsPickerScreen.SmsChipEntry>) {
            chipsView.text = ""
        }

        // Drops the deleted chip's item from the presenter selection and the adapter; a null chip
        // or entry is ignored.
        override fun onChipDeleted(chip : Chip<SmsPickerScreen.SmsChipEntry>?) {

            val item = chip?.entry?.item
            item?.let {
                val selectedItems = presenter.selectedItems.blockingFirst()
                presenter.selectedItems.onNext(selectedItems - item)
                adapter.unselect(item)
            }
        }

        override fun onTextChanged(text : CharSequence) {
            presenter.searchQuery = text.toString()
        }

        // Adds the typed text as a Literal recipient when freeTextOkAsRecipient accepts it. A
        // duplicate number or a full selection shows a snackbar and leaves the text in place.
        // Every path returns false.
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if(SmsPickerPresenter.freeTextOkAsRecipient(chipsView.text)) {

                val selectedItems = presenter.selectedItems.blockingFirst()
                val literalPhoneNumber = Item.Literal(chipsView.text.toString())

                if(selectedItems.contains(literalPhoneNumber)) {
                    Snackbar.make(layout as View,
                        R.string.tSmsPickerNumberAlreadySelected,
                        Snackbar.LENGTH_SHORT)
                        .show()
                    return false
                }

                if (selectedItems.size >= presenter.maxNumberOfSelectedItems) {
                    Snackbar.make(layout as View,
                        R.string.tMaximumSelectionsReached,
                        Snackbar.LENGTH_SHORT)
                        .show()
                    return false
                }

                presenter.selectedItems.onNext(selectedItems + literalPhoneNumber)

                // Detached around addChip so onChipAdded does not run. The text and query are
                // cleared explicitly instead, then this same object is re-attached.
                chipsView.setChipsListener(null)
                chipsView.addChip(createChipEntry(literalPhoneNumber))
                chipsView.text = ""
                presenter.searchQuery = ""
                chipsView.setChipsListener(this)
            }

            return false
        }
    }

    /**
     * An empty selection only shows a snackbar. Otherwise the presenter converts the selection to
     * phone-number objects, which are stored under SELECTED_NUMBERS in mBundle and published, and
     * the dialog is dismissed.
     */
    private fun submitData() {

        val selectedItems = presenter.selectedItems.blockingFirst()

        if(selectedItems.isEmpty()) {
            Snackbar.make(layout as View, R.string.tPleaseSelectAContact, Snackbar.LENGTH_SHORT).show()
            return
        }

        // Put into bundle only selected item numbers
        val selectedPhoneNumbers = presenter.convertSelectedItemsToPhoneNumberObjects()
        // Copied into java.util.ArrayList because putParcelableArrayList requires that type.
        mBundle.putParcelableArrayList(SELECTED_NUMBERS, java.util.ArrayList(selectedPhoneNumbers))
        publishResult(mBundle)

        dismissScreenHolderDialog()
    }

    /**
     * Chip payload wrapping one Item; as a data class, its equals and hashCode use only item, not
     * chipDisplayName.
     */
    private data class SmsChipEntry(val item: Item ) : ChipEntry {

        lateinit var chipDisplayName: String

        override fun getDisplayName() = chipDisplayName

        /**
         * Only phone-book contacts with a non-null avatar URI string get an avatar; typed numbers
         * return null.
         */
        override fun getAvatarUri() = if( item is Item.PhoneBook) {
            if (item.contact.avatarUri != null) Uri.parse(item.contact.avatarUri) else null
        } else {
            null
        }

        override fun getPreloadedBitmap(context: Context): Bitmap? = null
    }

    companion object {

        /**
         * SELECTED_NUMBERS is the result key for the chosen numbers; MAX_NUMBER_OF_CHOICES is the
         * optional input key for the selection limit.
         */
        const val SELECTED_NUMBERS = "selected_numbers"
        const val MAX_NUMBER_OF_CHOICES = "max_number_of_choices"

        /**
         * Private keys used only for saving and restoring this screen's state.
         */
        private const val SCREEN_STATE = "SmsPickerScreenSCREEN_STATE"
        private const val RECYCLER_STATE = "SmsPickerScreenRECYCLER_STATE"
    }
}
