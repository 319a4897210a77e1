/*
 * Shows the buddy tab of the contacts area and turns user actions into presenter calls and
 * navigation. The presenter sends back typed events that refresh the list, the request strip,
 * toasts and number pickers. The main list swaps between a flat adapter and a grouped adapter
 * depending on the presenter mode and whether search is open. Results from other screens (number
 * chooser, account selector, contact root search) and permission grants come back through the
 * message and permission callbacks. These callbacks finish the call, SMS, IM or add-buddy flows
 * started here.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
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
import com.lanvino.voip.ui.main.contacts.tabscreen.BuddyTabPresenter.LongPressMenuAction
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Screen for the buddy list plus the pending buddy request strip; it also answers the group
 * switcher toggle and the online filter through the two interfaces it implements.
 */
@Layout(R.layout.buddy_tab_screen_layout)
class BuddyTabScreen : AbstractScreen<BuddyTabPresenter>(), INeedsGroupSwitcher,
    ICareAboutOnlineFilter {
    /**
     * Add-buddy button; hidden while search is open so it never overlaps search results.
     */
    @InjectView(R.id.buddy_list_add_button)
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    @Clickable
    private lateinit var buttonAdd: FloatingActionButton

    /**
     * Accepts every pending buddy request at once through the presenter.
     */
    @InjectView(R.id.buddy_requests_button_accept_all)
    @Clickable
    private lateinit var buttonAcceptAll: Button

    @InjectView(R.id.buddy_requests_button_decline_all)
    @Clickable
    private lateinit var buttonDeclineAll: Button

    /**
     * Holds the accept-all and decline-all buttons; its visibility is set separately from the
     * request list container in setVisibilities.
     */
    @InjectView(R.id.buddy_requests_button_container)
    @Clickable
    private lateinit var buddyRequestsButtons: LinearLayout

    /**
     * Main list whose adapter is replaced in updateAdapter; its layout manager state is saved in
     * onSaveState and restored in onCreate.
     */
    @InjectView(R.id.buddy_tab_screen_layout_recycler)
    private lateinit var buddyRecycler: FastScrollerRecyclerView

    @InjectView(R.id.buddy_request_recycler)
    private lateinit var buddyRequestRecycler: RecyclerView

    /**
     * Wrapper around the request list; hidden whenever search is open, even if the presenter
     * reports requests to show.
     */
    @InjectView(R.id.buddy_request_root_container)
    private lateinit var buddyRequestRootContainer: RelativeLayout
    /**
     * Built once in onCreate and refilled with setItems on REQUESTS_UPDATED rather than replaced.
     */
    private lateinit var buddyRequestAdapter: BuddyRequestAdapter

    /**
     * Read by the adapter choice, indexer, add button and request container logic, so it must
     * change only through setSearchViewOpen.
     */
    private var isSearchViewOpen = false
    /**
     * Remembers which SIP account asked for the contacts write permission so the add flow can
     * resume for it in onRequestPermissionsResult.
     */
    private var pendingSipAccount: Account? = null
    /**
     * Read from the graph on every access instead of being cached in a field.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * The flag is set first because the three refresh helpers below all read it.
     */
    private fun setSearchViewOpen(open: Boolean) {
        isSearchViewOpen = open
        updateAddButtonVisibility()
        updateAdapter()
        updateIndexerVisibility()
    }

    override fun getPresenterClass(): Class<BuddyTabPresenter> {
        return BuddyTabPresenter::class.java
    }

    /**
     * Only events whose type is BuddyTabPresenter.Events are handled; any other event is ignored.
     * The meaning of e.data depends on the event: a Bundle, a String or a buddy.
     */
    override fun onPresenterEvent(e: PresenterEvent) {
        if (e.type is BuddyTabPresenter.Events) {
            val event = e.type as BuddyTabPresenter.Events
            Log.i("BuddyTabScreen", "Presenter Event: " + event.name)
            when (event) {
                // The presenter supplies the navigation Bundle for the conversation screen as the
                // event data.
                BuddyTabPresenter.Events.SHOW_CONVERSATION -> coordinator.flow(e.data as Bundle).goTo(EMainScreenList.CONVERSATION)
                BuddyTabPresenter.Events.MODE_UPDATED -> {
                    updateAdapter()
                    updateIndexerVisibility()
                }

                // Items are pulled fresh from the presenter, then visibilities are recomputed
                // because the request container may need to appear or disappear.
                BuddyTabPresenter.Events.REQUESTS_UPDATED -> {
                    buddyRequestAdapter.setItems(presenter.getBuddyRequestItems())
                    setVisibilities()
                }

                BuddyTabPresenter.Events.SETUP_VISIBILITY -> {
                    setVisibilities()
                    updateIndexerVisibility()
                }

                BuddyTabPresenter.Events.SHOW_TOAST -> toastShort(e.data as String)
                // Opens the number chooser for result; the chosen number returns in onNewMessage
                // with sender CHOOSE_NUMBER_OF_BUDDY.
                BuddyTabPresenter.Events.SHOW_CHOOSE_NUMBER_XMPP_DIALOG -> run {
                    val buddy = e.data as XmppBuddy
                    val args = Bundle()
                    args.putBundle("IN_BUDDY_KEY", buddy.key.toBundle())
                    showScreenForResult(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY, args)
                }

                // Same chooser as the XMPP case, with IS_SIP_BUDDY set to true so the chooser can
                // tell the buddy kinds apart.
                BuddyTabPresenter.Events.SHOW_CHOOSE_NUMBER_SIP_DIALOG -> {
                    val buddy = e.data as SipBuddy
                    val args = Bundle()
                    args.putBundle("IN_BUDDY_KEY", buddy.key.toBundle())
                    args.putBoolean("IS_SIP_BUDDY", true)
                    showScreenForResult(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY, args)
                }

                else -> {}
            }
        }
    }

    /**
     * On tablets the contact edit screen opens inside a dialog built in createDialog and given the
     * same arguments; on phones it is a normal navigation step.
     */
    private fun goToContactEditScreen(args: Bundle) {
        if (isInTabletMode) {
            showDialog(PROMPT_LIST_ADD_BUDDY, args)
        } else {
            coordinator.flow(args).goTo(EMainScreenList.CONTACT_EDIT)
        }
    }

    private fun onBuddyClickedInFlatList(item: BuddyFlatListAdapter.BaseItem.BuddyItem) {
        showDetailsScreen(item.buddy)
    }

    /**
     * Long-press shows the options popup only outside tablet mode; on tablets it does nothing.
     */
    private fun onBuddyLongClickedInFlatList(view: View, item: BuddyFlatListAdapter.BaseItem.BuddyItem) {
        if (!isInTabletMode) {
            showOptionsDialog(view, item.buddy)
        }
    }

    private fun onChildClicked(item: BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem) {
        showDetailsScreen(item.buddy)
    }

    private fun onChildLongClicked(view: View, item: BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem) {
        if (!isInTabletMode) {
            showOptionsDialog(view, item.buddy)
        }
    }

    /**
     * Handed to both adapters as the push-to-talk callback for XMPP buddies.
     */
    private fun startOneAtOnePtt(buddy: XmppBuddy) {
        presenter.startOneAtOnePtt(buddy)
    }

    /**
     * Subscribes to presenter events and starts the current adapter; onCreate must already have
     * set the adapter, otherwise the cast fails.
     */
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
        (buddyRecycler.adapter as BuddyTabAdapter<*>).start()
    }

    /**
     * Saves the scroll position of the main list under BUDDY_TAB_RECYCLER_LAYOUT_STATE so onCreate
     * can restore it.
     */
    override fun onSaveState(saveState: Bundle) {
        super.onSaveState(saveState)
        val lm = buddyRecycler.layoutManager
        saveState.putParcelable(BUDDY_TAB_RECYCLER_LAYOUT_STATE,
            lm?.onSaveInstanceState())
    }

    override fun onRestoreState(savedState: Bundle) {
        super.onRestoreState(savedState)
        //onRestoreInstanceState is set in onCreate
    }

    /**
     * Mirrors onStart: events stop arriving and the adapter is stopped until the next start.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
        (buddyRecycler.adapter as BuddyTabAdapter<*>).stop()
    }

    override fun getTitle(): String {
        return this.getString(R.string.tSwitchToBuddies)
    }

    /**
     * Order matters here: the layout manager is set before any adapter, updateAdapter attaches the
     * right adapter, and only then is the saved scroll state applied to that layout manager.
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        MultiStateViewHelper.setBriaTheme(buddyRecycler)
        buddyRecycler.setLayoutManager(PatchedLinearLayoutManager(activity))
        buddyRequestAdapter =
            BuddyRequestAdapter(presenter.getBuddyRequestItems(), ::onBuddyRequestClicked, branding)
        buddyRequestRecycler.setAdapter(buddyRequestAdapter)
        updateAdapter()
        buddyRecycler.layoutManager?.onRestoreInstanceState(savedState?.getParcelable(
            BUDDY_TAB_RECYCLER_LAYOUT_STATE))
        updateAddButtonVisibility()
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Called after anything that can change request counts, search state or the availability
     * filter. It also invalidates the menu so menu items follow the new state.
     */
    private fun setVisibilities() {
        val isRequestContainerVisible = presenter.isBuddyRequestRecyclerContainerVisible()
        if (isRequestContainerVisible && !isSearchViewOpen) {
            buddyRequestRootContainer.setVisibility(View.VISIBLE)
        } else {
            buddyRequestRootContainer.setVisibility(View.GONE)
        }

        val isButtonsContainerVisible = presenter.isBuddyRequestButtonsContainerVisible()
        buddyRequestsButtons.setVisibility(
            if (!isButtonsContainerVisible) View.GONE else View.VISIBLE)

        invalidateMenu()
    }

    /**
     * The alphabet indexer shows only in flat mode, with search closed and more than 10 cached
     * items. For example, 11 items in flat mode shows it, 10 items hides it, and any count in
     * grouped mode hides it.
     */
    private fun updateIndexerVisibility() {
        val isVisible =
            (presenter.mode != BuddyTabPresenter.Mode.Grouped) && !isSearchViewOpen && presenter.flatListAdapterState.cachedData.items.size >
                    10
        buddyRecycler.setAlphabetIndexerVisibility(isVisible)
    }

    private fun updateAddButtonVisibility() {
        buttonAdd.setVisible(!isSearchViewOpen)
    }

    /**
     * Dispatches the three clickable views; the request buttons container is clickable too but has
     * no branch here.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.getId()) {
            R.id.buddy_list_add_button -> handleAddPerson()
            R.id.buddy_requests_button_decline_all -> presenter.declineAllBuddyRequests()
            R.id.buddy_requests_button_accept_all -> presenter.acceptAllBuddyRequests()
        }
    }

    /**
     * Builds the dialogs opened with showDialog; unknown ids fall back to the base screen.
     */
    override fun createDialog(which: Int, args: Bundle?): Dialog? {
        return when (which) {
            PROMPT_LIST_ADD_BUDDY -> return ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.CONTACT_EDIT)
                .style(4)
                .bundle(args)
                .build()

            // The SIP buddy id comes from the Bundle filled in startDeleteBuddyFlow; only the Yes
            // button deletes, and the dialog cannot be dismissed by tapping outside.
            DIALOG_DELETE_EXTERNAL_BUDDY -> {
                val sipBuddyId = args?.getString(SIP_BUDDY_TO_DELETE_ID) ?: ""
                AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureDialog)
                    .setCancelable(false)
                    .setPositiveButton(R.string.tYes, { _, _ -> presenter.deleteSipBuddy(sipBuddyId) })
                    .setNegativeButton(R.string.tNo, null)
                    .create()
            }

            else -> super.createDialog(which, args)
        }
    }

    /**
     * Hosts the number chooser and the buddy request actions screens as dialogs so their results
     * return to this screen; other screens use the base behaviour.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, args: Bundle): ScreenHolderDialog? {
        return if (whichScreen == EMainScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.CHOOSE_NUMBER_OF_BUDDY)
                .style(0)
                .showTitle(false)
                .bundle(args)
                .build()
        } else if (whichScreen == EMainScreenList.BUDDY_REQUEST_ACTIONS) {
            ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.BUDDY_REQUEST_ACTIONS)
                .style(8)
                .showTitle(false)
                .bundle(args)
                .build()
        } else {
            super.createDialogForResult(whichScreen, args)
        }
    }

    /**
     * Builds the long-press menu. Each call, video and SMS item is shown or hidden by the
     * presenter, and delete is shown only for SIP buddies.
     */
    private fun showOptionsDialog(view: View, contact: Buddy) {
        val menu = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        menu.inflate(R.menu.buddy_list_operations)

        var temp = menu.getMenu().findItem(R.id.contact_option_audio_call)
        if (temp != null) {
            temp.setVisible(presenter.isAudioCallOptionVisible(contact))
        }

        temp = menu.getMenu().findItem(R.id.contact_option_video_call)
        if (temp != null) {
            temp.setVisible(presenter.isVideoCallOptionVisible(contact))
        }

        temp = menu.getMenu().findItem(R.id.contact_option_sms)
        if (temp != null) {
            temp.setVisible(presenter.isSmsOptionVisible(contact))
        }

        temp = menu.getMenu().findItem(R.id.contact_option_delete)
        if (temp != null) {
            temp.setVisible(contact is SipBuddy)
        }

        // Menu clicks run through onMenuItemClickWithCatch rather than a plain listener.
        menu.onMenuItemClickWithCatch { item ->
            when (item.getItemId()) {
                R.id.contact_option_view -> showDetailsScreen(contact)

                R.id.contact_option_edit -> viewEditScreen(contact)

                // An audio call needs a primary SIP account; without one the user only sees a
                // toast. The chosen number comes back in onNewMessage.
                R.id.contact_option_audio_call -> if (presenter.hasPrimarySipAccount) {
                    presenter.chooseNumberForAction(contact, LongPressMenuAction.AUDIO_CALL)
                } else {
                    toastLong(this.getString(R.string.tNoAccountActive))
                }

                R.id.contact_option_video_call -> presenter.chooseNumberForAction(
                    contact,
                    LongPressMenuAction.VIDEO_CALL)

                R.id.contact_option_sms -> presenter.chooseNumberForAction(
                    contact,
                    LongPressMenuAction.SEND_SMS)

                // IM goes straight to the presenter without the number chooser when the presenter
                // allows it for this buddy.
                R.id.contact_option_im -> if (presenter.canSendImActiveItem(contact)) {
                    presenter.sendIm(contact)
                } else {
                    toastLong(this.getString(R.string.tNoAccountActive))
                }

                // Delete is only visible for SIP buddies, so the SipBuddy cast in
                // startDeleteBuddyFlow holds for this path.
                R.id.contact_option_delete -> startDeleteBuddyFlow(contact)
            }
        }

        showPopupMenu(menu)
    }

    /**
     * Only the SIP contact id is passed on; the confirmation dialog reads it back under
     * SIP_BUDDY_TO_DELETE_ID.
     */
    private fun startDeleteBuddyFlow(buddy: Buddy) {
        val data = Bundle()
        data.putString(SIP_BUDDY_TO_DELETE_ID, (buddy as SipBuddy).contactId)
        showDialog(DIALOG_DELETE_EXTERNAL_BUDDY, data)
    }

    /**
     * XMPP buddies open by buddy key on their own display screen. SIP buddies open the general
     * contact display, marked as a SIP buddy contact with their contact id. Any other Buddy type
     * does nothing.
     */
    private fun showDetailsScreen(contact: Buddy) {
        if (contact is XmppBuddy) {
            val data = Bundle()
            data.putString("KEY_BUDDY_ID", (contact as XmppBuddy).buddyKey)
            coordinator.flow(data).goTo(EMainScreenList.XMPP_BUDDY_DISPLAY)
        } else if (contact is SipBuddy) {
            val data = Bundle()
            data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            data.putString("CONTACT_SUB_TYPE", "SIP")
            data.putString("CONTACT_ID", (contact as SipBuddy).contactId)
            coordinator.flow(data).goTo(EMainScreenList.CONTACT_DISPLAY)
        }
    }

    /**
     * XMPP buddies have no separate edit path and open the same display screen as
     * showDetailsScreen. SIP buddies open contact edit in edit mode through goToContactEditScreen.
     */
    private fun viewEditScreen(contact: Buddy) {
        if (contact is XmppBuddy) {
            val data = Bundle()
            data.putString("KEY_BUDDY_ID", (contact as XmppBuddy).buddyKey)
            coordinator.flow(data).goTo(EMainScreenList.XMPP_BUDDY_DISPLAY)
        } else if (contact is SipBuddy) {
            val data = Bundle()
            data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            data.putString("CONTACT_SUB_TYPE", "SIP")
            data.putString("CONTACT_ID", (contact as SipBuddy).contactId)
            data.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
            goToContactEditScreen(data)
        }
    }

    /**
     * The result depends on how many accounts can add buddies. With 0 the user sees a toast, with
     * 1 that account is used directly, and with 2 or more an account chooser opens. The chosen
     * account arrives in onNewMessageObject.
     */
    private fun handleAddPerson() {
        val size = presenter.getAllBuddyAddableAccounts().size
        when (size) {
            0 -> toastShort(R.string.tMissingXmppAndSipAccounts)
            1 -> handleAddBuddyScreen(presenter.getAllBuddyAddableAccounts().get(0))
            else -> handleAccountChooserScreen()
        }
    }

    /**
     * The chooser is filtered to IM-active, non-hardwired accounts and returns an
     * AccountSelectScreen.Result.
     */
    private fun handleAccountChooserScreen() {
        val extra = Bundle(2)
        extra.putSerializable("ACCOUNT_FILTER",
            AccountSelectScreen.FilterType.FILTER_IM_ACTIVE_NO_HARDWIRED)
        extra.putString("SCREEN_TITLE", this.getString(R.string.tChooseAccountRecipient))
        showScreenForResult(EMainScreenList.ACCOUNT_SELECT, 8, extra)
    }

    /**
     * SIP accounts need the contacts write permission first. If it is missing, the account is
     * stored in pendingSipAccount and the method returns, to be called again after the grant. XMPP
     * accounts are blocked while presence is offline. Other account types are ignored.
     */
    private fun handleAddBuddyScreen(account: Account) {
        val args = Bundle()
        if (account.type == EAccountType.Sip) {
            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                pendingSipAccount = account
                requestPermission(Manifest.permission.WRITE_CONTACTS,
                    CP_PERMISSION_WRITE_CONTACTS,
                    activity.getString(R.string.tPermissionContacts))
                return
            }

            args.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            args.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            args.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
            goToContactEditScreen(args)
        } else if (account.type == EAccountType.Xmpp) {
            args.putString("KEY_ACCOUNT_IDENTIFIER", account.identifier)
            if (presenter.isPresenceStatusOffline()) {
                //can't add buddies while offline
                toastShort(this.getString(R.string.tAddXmppBuddyWhileOffline))
            } else {
                coordinator.flow(args).goTo(EMainScreenList.XMPP_BUDDY_ADD)
            }
        }
    }

    /**
     * The chosen number from the chooser is finished according to the presenter's stored
     * long-press action and buddy. Calls use the number string, while SMS uses the PhoneNumber
     * parcelable.
     */
    override fun onNewMessage(msg: Bundle, sender: IScreenEnum) {
        super.onNewMessage(msg, sender)

        if (sender === EMainScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            val phoneNumber = msg.getString("RESULT_SELECTED_NUMBER")
            val smsNumber =
                msg.getParcelable<PhoneNumber>("RESULT_SELECTED_PHONE_NUMBER")
            when (presenter.longPressMenuAction) {
                LongPressMenuAction.AUDIO_CALL, LongPressMenuAction.VIDEO_CALL -> presenter.makeCall(presenter.longPressMenuBuddy,
                    phoneNumber,
                    presenter.longPressMenuAction)

                LongPressMenuAction.SEND_SMS -> presenter.sendSms(smsNumber)

                LongPressMenuAction.SEND_IM ->
                    presenter.sendIm(presenter.longPressMenuBuddy)

                else -> {}
            }
        } else if (sender === EMainScreenList.CONTACT_ROOT_SCREEN) {
            if (msg.containsKey("SEARCH_VALUE_KEY")) {
                setSearchViewOpen(true)
                presenter.initSearch(msg.get("SEARCH_VALUE_KEY") as String)
            }
            if (msg.containsKey("SEARCH_CLOSE_KEY")) {
                setSearchViewOpen(false)
                presenter.initSearch("")
            }
            if (msg.containsKey("SEARCH_CLEAR_KEY")) {
            }
            setVisibilities()
        }
    }

    /**
     * Availability filter read and write go through the presenter; a change also refreshes the
     * request container and menu.
     */
    override fun getBuddyAvailability(): BuddyAvailability {
        return presenter.getBuddyAvailability()
    }

    override fun setBuddyAvailability(buddyAvailability: BuddyAvailability) {
        presenter.subFilterChanged(buddyAvailability)
        setVisibilities()
    }

    /**
     * The chosen account is matched by id against the presenter's addable accounts, and that
     * presenter copy is used; if no id matches, nothing happens.
     */
    override fun onNewMessageObject(msg: Any, sender: IScreenEnum) {
        if (msg is AccountSelectScreen.Result) {
            val selectedAccount: AccountSelectScreen.Result = msg as AccountSelectScreen.Result
            for (item in presenter.getAllBuddyAddableAccounts()) {
                if (item.id == selectedAccount.account.id) {
                    handleAddBuddyScreen(item)
                    break
                }
            }
        } else {
            super.onNewMessageObject(msg, sender)
        }
    }

    /**
     * On a grant for WRITE_CONTACTS on Android O or later, READ_CONTACTS is requested as a
     * follow-up. The request code is then checked separately to resume the pending SIP add flow.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val firstPermission = permissions.firstOrNull()
                if (firstPermission == Manifest.permission.WRITE_CONTACTS) {
                    requestPermission(Manifest.permission.READ_CONTACTS,
                        999,
                        getString(R.string.tPermissionContacts))
                }
            }

            when (requestCode) {
                // After the write-contacts grant, the add flow restarts for the SIP account that
                // asked for the permission.
                CP_PERMISSION_WRITE_CONTACTS -> for (item in presenter.getAllBuddyAddableAccounts()) {
                    if (item.type == EAccountType.Sip && item.id == pendingSipAccount?.id) {
                        //only sip type requires it
                        handleAddBuddyScreen(item)
                    }
                }
            }
        } else if (grantResults.size > 0 && grantResults[0] == -1) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
    }

    /**
     * Tapping a request opens the request actions screen for result, keyed by the request URI.
     */
    private fun onBuddyRequestClicked(buddyRequest: BuddyRequest) {
        val extra = Bundle()
        extra.putString("BUDDY_REQUEST_URI", buddyRequest.uri)
        showScreenForResult(EMainScreenList.BUDDY_REQUEST_ACTIONS, extra)
    }

    /**
     * Group switcher hooks: toggle only changes the presenter mode, and the screen swaps adapters
     * when MODE_UPDATED arrives.
     */
    override fun isGrouped(): Boolean {
        return presenter.mode == BuddyTabPresenter.Mode.Grouped
    }

    override fun toggle() {
        presenter.toggleMode()
    }

    /**
     * Picks the adapter class from the mode, forcing the flat list while search is open. For
     * example, Grouped with search open gives BuddyFlatListAdapter. The adapter is rebuilt only
     * when the class differs. The old one is stopped before the new one is set and started, and
     * each is built from presenter state so list state survives the swap.
     */
    private fun updateAdapter() {
        val adapter = buddyRecycler.adapter
        val targetAdapterClass: Class<*> = when (presenter.mode) {
            BuddyTabPresenter.Mode.FlatList -> BuddyFlatListAdapter::class.java
            BuddyTabPresenter.Mode.Grouped ->                 //when search view is opened, always display flat list
                if (isSearchViewOpen) BuddyFlatListAdapter::class.java else BuddyGroupAdapter::class.java
        }

        if (adapter == null || adapter.javaClass != targetAdapterClass) {
            if (adapter is BuddyTabAdapter<*>) {
                (adapter as BuddyTabAdapter<*>).stop()
            }
            val newAdapter: BuddyTabAdapter<*>
            if (targetAdapterClass == BuddyFlatListAdapter::class.java) {
                newAdapter = BuddyFlatListAdapter(presenter.flatListAdapterState,
                    presenter.getFlatListItems(),
                    ::onBuddyClickedInFlatList,
                    ::onBuddyLongClickedInFlatList,
                    ::startOneAtOnePtt,
                    branding)
            } else {
                newAdapter = BuddyGroupAdapter(presenter.getGroupViewItems(),
                    ::onChildClicked,
                    ::onChildLongClicked,
                    ::startOneAtOnePtt,
                    branding,
                    presenter.groupedAdapterState)
            }
            buddyRecycler.setAdapter(newAdapter)
            newAdapter.start()
        }
    }

    /**
     * Dialog ids, the saved-state key, the delete argument key and the permission request code
     * used across this screen.
     */
    companion object {
        private const val PROMPT_LIST_ADD_BUDDY = 13500418
        const val BUDDY_TAB_RECYCLER_LAYOUT_STATE: String = "BUDDY_TAB_RECYCLER_LAYOUT_STATE"
        private const val DIALOG_DELETE_EXTERNAL_BUDDY = 1

        const val SIP_BUDDY_TO_DELETE_ID: String = "SIP_BUDDY_TO_DELETE_ID"

        /**
         * Request code checked in onRequestPermissionsResult to resume the SIP add flow.
         */
        private const val CP_PERMISSION_WRITE_CONTACTS = 145 //contacts
    }
}
