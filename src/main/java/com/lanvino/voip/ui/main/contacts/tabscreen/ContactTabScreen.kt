/*
 * Shows the contacts tab: a fast-scroll list fed by the presenter, plus a permission prompt, a
 * progress bar and an empty-data message, with exactly one of these four shown at a time. onCreate
 * builds the adapter and restores the scroll position. onStart then subscribes the screen and
 * adapter to presenter streams, so it relies on onCreate having run first. Search state arrives as
 * messages from the contacts root screen and hides the indexer and add button. Contact options
 * come from a long-press popup on phones. Editing opens as a dialog on tablets and as a navigation
 * step elsewhere.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.contacts.ContactTabManager
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton

@Layout(R.layout.contact_tab_screen_layout)
class ContactTabScreen : AbstractScreen<ContactTabPresenter>() {


    @InjectView(R.id.contact_tab_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    @Clickable
    @InjectView(R.id.contact_tab_screen_add_button)
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    private lateinit var addButton: FloatingActionButton

    @InjectView(R.id.contact_tab_screen_request_permission_layout)
    private lateinit var permissionsLayout: ViewGroup

    @ColorProgressBar(ESetting.ColorBrandTint)
    @InjectView(R.id.contact_tab_screen_progress)
    private lateinit var progress: ProgressBar

    @InjectView(R.id.contact_tab_screen_no_data)
    private lateinit var noData: TextView

    private lateinit var mAdapter: ContactTabAdapter

    /**
     * Set only from ACTIVE_TAB_ITEM messages. Until the Contacts tab is reported active, taps on
     * rows do nothing.
     */
    private var isScreenSelected = false
    /**
     * While true, both the alphabet indexer and the add button stay hidden.
     */
    private var isSearchViewOpen = false

    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    private val branding: Branding
        get() = BriaGraph.branding

    override fun getTitle(): String {
        return getString(R.string.tContacts)
    }


    /**
     * Both visibility checks read isSearchViewOpen, so the flag must be stored before they run.
     */
    private fun setSearchViewOpen(value: Boolean) {
        isSearchViewOpen = value
        updateIndexerVisibility()
        updateAddButtonVisibility()
    }

    override fun getPresenterClass(): Class<ContactTabPresenter> {
        return ContactTabPresenter::class.java
    }


    /**
     * Events whose type is not ContactTabPresenter.Events are ignored, and so are Events values
     * with no branch below. Each branch casts event.data to the type that event carries, so a
     * wrong payload throws ClassCastException.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is ContactTabPresenter.Events) {
            val events = event.type as ContactTabPresenter.Events
            Log.i("ContactsListScreen", "Presenter Event: " + events.name)
            when (events) {
                ContactTabPresenter.Events.SETUP_VISIBILITY -> {
                    updateIndexerVisibility()
                }
                ContactTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)
                ContactTabPresenter.Events.SHOW_IM_CONVERSATION -> {
                    coordinator.flow(event.data as Bundle).goTo(EMainScreenList.CONVERSATION)
                }
                ContactTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {
                    val favorite = event.data as FavoriteDataItem
                    val undoDisplayName = getString(R.string.tFavoriteRemoveSuccess, favorite.name)

                    // undoAction is force-unwrapped and throws if it is null. Tapping undo hands
                    // the same FavoriteDataItem back to the presenter to restore it.
                    undoAction!!
                            .setButtonText(R.string.undo_action)
                            .setDuration(2500)
                            .setListener(object : UndoActionView.UndoActionAdapter() {
                                override fun onUndoClicked() {
                                    presenter.undoFavoriteRemove(favorite)
                                }
                            })
                            .setMessageText(undoDisplayName)
                            .show(2)
                }
                else -> {
                }
            }
        }
    }

    private fun goToContactEditScreen(bundle: Bundle) {
        // On tablets the edit screen is shown in a dialog
        if (isInTabletMode) {
            // This id is matched in createDialog, which wraps the CONTACT_EDIT screen in a
            // ScreenHolderDialog and passes it this bundle.
            showDialog(13500418, bundle)
        } else {
            coordinator.flow(bundle).goTo(EMainScreenList.CONTACT_EDIT)
        }
    }

    private fun onContactClicked(item: ContactTabPresenter.Item) {
        // Taps are dropped while another tab is active, so a hidden list cannot open details.
        if (isScreenSelected) {
            showDetailsScreen(item);
        }

    }

    private fun onContactLongClicked(view: View, item: ContactTabPresenter.Item) {
        // On tablets a long-press does nothing and no options popup appears.
        if (!isInTabletMode) {
            showOptionsDialog(view, item)
        }
    }

    private fun showDetailsScreen(item: ContactTabPresenter.Item) {

        val bundle = Bundle()
        // The display screen reads these two keys: the filter type marks the id as a contact
        // rather than another list type.
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        bundle.putString("CONTACT_ID", item.contact.contactId)
        coordinator.flow(bundle).goTo(EMainScreenList.CONTACT_DISPLAY)

    }


    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // This subscription is paired with presenter.unsubscribe() in onStop.
        presenter.subscribe(this)

        // Each emitted ShowInUI value makes the matching view visible and hides the other three.
        // For example, Progress shows only the progress bar.
        presenter.visibleLayout.subscribeOnStart(mStartStopDisposables) {
            permissionsLayout.setVisible(it == ContactTabPresenter.ShowInUI.PermissionLayout)
            progress.setVisible(it == ContactTabPresenter.ShowInUI.Progress)
            noData.setVisible(it == ContactTabPresenter.ShowInUI.EmptyNotification)
            recycler.setVisible(it == ContactTabPresenter.ShowInUI.Recycler)
        }

        // A change in read permission can make the add button appear or disappear, so its
        // visibility is re-checked.
        presenter.readContactsPermissionChange.subscribeOnStart(mStartStopDisposables) {
            updateAddButtonVisibility()
        }

        // mAdapter is a lateinit set in onCreate, so this line throws if onStart runs before
        // onCreate.
        mAdapter.onStart(mStartStopDisposables)

        // A new data set can change the section count that updateIndexerVisibility reads from
        // cachedData.
        presenter.data.subscribeOnStart(mStartStopDisposables) {
            updateIndexerVisibility()
        }

    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        val layoutManager = recycler.layoutManager
        // The key must match the one read in onCreate, spelling included, or the scroll position
        // is not restored.
        stateBundle.putParcelable("CONTACT_TAB_RECYLCLER_STATE",
                layoutManager?.onSaveInstanceState()
        )
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The request uses code 102. onRequestPermissionsResult takes no action for that code.
        permissionsLayout.findViewById<View>(R.id.request_permission_layout_button).onClick {
            requestPermission(Manifest.permission.READ_CONTACTS, 102,
                    getString(R.string.tContactsListPermissionRequestExplanation))
        }

        MultiStateViewHelper.setBriaTheme(recycler)
        // The layout manager must be in place before the saved state is restored at the end of
        // onCreate.
        recycler.layoutManager = PatchedLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mAdapter = ContactTabAdapter(
                cachedData = presenter.cachedData,
                dataFlowable = presenter.data,
                branding = branding,
                sipBuddies = sipBuddies,
                onContactClicked = ::onContactClicked,
                onContactLongClicked = ::onContactLongClicked,
                state = presenter.adapterState
        )
        recycler.adapter = mAdapter

        val layoutManager = recycler.layoutManager
        // The saved state is restored after the adapter is attached. A null bundle passes null to
        // onRestoreInstanceState.
        layoutManager?.onRestoreInstanceState(
                bundle?.getParcelable("CONTACT_TAB_RECYLCLER_STATE")
        )
    }

    private fun updateAddButtonVisibility() {
        // The button needs both a closed search and a granted READ_CONTACTS permission. Adding
        // itself is checked separately against WRITE_CONTACTS in handleAddPerson.
        addButton.setVisible(!isSearchViewOpen && checkPermission(Manifest.permission.READ_CONTACTS))
    }

    private fun updateIndexerVisibility() {
        // The indexer appears only when there are more than 10 sections. For example, 11 sections
        // with search closed shows it, while 10 sections hides it.
        val showIndexer = !isSearchViewOpen && presenter.cachedData.sections.sections.size > 10
        recycler.setAlphabetIndexerVisibility(showIndexer)

    }

    override fun onClick(v: View) {
        super.onClick(v)
        // Other clickable views are left to super.onClick.
        if (v.id == R.id.contact_tab_screen_add_button) {
            handleAddPerson()
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            1 -> {
                // A missing bundle or id falls back to an empty string, which is still passed to
                // deleteContact. The dialog is not cancelable, so the user must pick Yes or No.
                val contactId = data?.getString("CONTACT_TO_DELETE_ID") ?: ""
                AlertDialog.Builder(activity)
                        .setMessage(R.string.tAreYouSureDialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tYes, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                presenter.deleteContact(contactId)
                            }
                        })
                        .setNegativeButton(R.string.tNo, null)
                        .create()
            }
            // This is the tablet path from goToContactEditScreen, and the bundle is forwarded to
            // the edit screen unchanged.
            13500418 -> return ScreenHolderDialog.builder(activity)
                    .screen(EMainScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(data)
                    .build()
            else -> super.createDialog(which, data)
        }
    }


    private fun showOptionsDialog(view: View, item: ContactTabPresenter.Item) {

        // The popup is anchored to the long-pressed row view.
        val menu = PopupMenu(activity, view, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)

        // Inflate the menu from xml
        menu.inflate(R.menu.contact_list_operations)

        // Setup menu item selection
        with(menu.menu) {
            // Exactly one of the add and remove favorite entries is visible, chosen by the current
            // favorite state. The IM entry shows only when the presenter allows IM for this item.
            // The SMS entry is always removed.
            val isContactFavorite = presenter.isContactFavorite(item)
            findItem(R.id.contact_option_remove_favorite)?.isVisible = isContactFavorite
            findItem(R.id.contact_option_add_favorite)?.isVisible = !isContactFavorite
            findItem(R.id.contact_option_im)?.isVisible = presenter.canSendImActiveItem(item)
            removeItem(R.id.contact_option_sms)
        }

        // Each menu id maps to one action, and ids not listed are ignored. Delete goes through the
        // confirmation dialog rather than deleting at once.
        menu.onMenuItemClickWithCatch { menuItem ->
            when (menuItem.itemId) {
                R.id.contact_option_view -> showDetailsScreen(item)
                R.id.contact_option_add_favorite -> presenter.addContactToFavorite(item)
                R.id.contact_option_remove_favorite -> presenter.removeFromFavorites(item)
                R.id.contact_option_delete -> startDeleteContactFlow(item)
                R.id.contact_option_edit -> viewEditScreen(item)
                R.id.contact_option_im -> presenter.sendIm(item)
                else -> {
                }
            }
        }

        //Show context sensitive menu
        showPopupMenu(menu)
    }

    private fun viewEditScreen(item: ContactTabPresenter.Item) {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        bundle.putString("CONTACT_ID", item.contact.contactId)
        // ACTION_EDIT together with CONTACT_ID tells the edit presenter to load an existing
        // contact. handleAddPerson sends ACTION_ADD without an id.
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        goToContactEditScreen(bundle)
    }

    private fun startDeleteContactFlow(item: ContactTabPresenter.Item) {
        val bundle = Bundle()
        bundle.putString("CONTACT_TO_DELETE_ID", item.contact.contactId)
        // Dialog id 1 is the confirmation built in createDialog, which reads the id back from
        // CONTACT_TO_DELETE_ID.
        showDialog(1, bundle)
    }


    private fun handleAddPerson() {
        // The value is true when WRITE_CONTACTS is not granted, despite its name. In that case the
        // permission is requested with code 144 and the method returns. A grant for code 144 calls
        // this method again.
        val permissionGrantedSaveContacts = !checkPermission(Manifest.permission.WRITE_CONTACTS)

        if (permissionGrantedSaveContacts) {
            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                requestPermission(Manifest.permission.WRITE_CONTACTS, 144, activity.getString(R.string.tPermissionContacts))
                return
            }
        }

        val bundle = Bundle()
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        goToContactEditScreen(bundle)
    }


    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only messages from the contacts root screen are handled. The keys are checked
        // independently, so a bundle holding several keys runs each matching block in order.
        if (sender !== EMainScreenList.CONTACT_ROOT_SCREEN) {
            return
        }
        if (message.containsKey("SEARCH_VALUE_KEY")) {
            recycler.stopScroll()
            // A missing or null value makes the !! below throw.
            val searchValue = message.get("SEARCH_VALUE_KEY") as String?
            this.presenter.initSearch(searchValue!!)

            // Close add button on search view open
            setSearchViewOpen(true)
        }

        if (message.containsKey("SEARCH_CLOSE_KEY")) {
            recycler.stopScroll()
            // Closing clears the query and reopens the indexer and add button. Clearing, handled
            // next, also empties the query but keeps search open and does not stop scrolling.
            this.presenter.initSearch("")
            setSearchViewOpen(false)
        }

        if (message.containsKey("SEARCH_CLEAR_KEY")) {
            this.presenter.initSearch("")
            setSearchViewOpen(true)
        }

        if (message.containsKey("ACTIVE_TAB_ITEM")) {
            val tabItem = message.getSerializable("ACTIVE_TAB_ITEM") as ContactTabItem
            // The Contacts tab enables row taps, and any other tab disables them.
            isScreenSelected = tabItem.type == ContactTabManager.Tab.CONTACTS
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is read. An empty array is ignored. A grant for code 144 resumes
        // the add flow, and other granted codes do nothing.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {

                144 -> {
                    handleAddPerson()
                }

                else -> {

                }
            }
        } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // A denial is only logged, so the add flow does not continue.
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
    }

}
