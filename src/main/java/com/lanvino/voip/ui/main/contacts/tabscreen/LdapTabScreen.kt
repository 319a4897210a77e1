/*
 * Shows LDAP contacts in a fast-scrolling list whose adapter shares the presenter's data and
 * adapter state, and restores the list's scroll position across saved state. The presenter's data
 * only reaches the adapter on a LIST_UPDATED event, while a loading flow, subscribed in onStart,
 * switches the view between loading, empty-with-error and list. Tapping a row opens the contact
 * display screen, and a long press opens a popup menu with the same action, but not in tablet
 * mode. Search messages from the contact root screen are forwarded to the presenter. onCreate must
 * run before any presenter event, because the adapter is only assigned there.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.ldap_tab_screen_layout)
class LdapTabScreen : AbstractScreen<LdapTabPresenter>() {
    /**
     * Read from BriaGraph on every access rather than stored.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    private val ldapContactNameFormatterHolder: LdapContactNameFormatterHolder
        get() = BriaGraph.ldapContactNameFormatterHolder

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mMultiStateHelper: MultiStateViewHelper
    private lateinit var recycler: FastScrollerRecyclerView
    private lateinit var adapter: LdapTabAdapter

    override fun getPresenterClass(): Class<LdapTabPresenter> {
        return LdapTabPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of any other type are ignored, and so are all Events constants except
        // LIST_UPDATED.
        if (event.type is LdapTabPresenter.Events) {
            val type = event.type as LdapTabPresenter.Events
            Log.i(TAG, "Presenter Event: " + type.name)
            when (type) {
                LdapTabPresenter.Events.LIST_UPDATED -> adapter.setData(presenter.data)
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mMultiStateHelper = MultiStateViewHelper(layout, activity)
        recycler = mMultiStateHelper.fastScrollerRecyclerView
        recycler.setLayoutManager(PatchedLinearLayoutManager(getActivity()))

        // The holder's current formatter is read once here and handed to the adapter.
        adapter = LdapTabAdapter(ldapContactNameFormatterHolder.current, ::onItemClicked, ::onItemLongClicked, branding, presenter.data, presenter.adapterState)
        recycler.setAdapter(adapter)
        // Reads back the state written in onSaveState under the same key, and passes null when
        // there is no saved bundle.
        recycler.layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(BUNDLE_KEY_RECYCLER_STATE))
    }

    private fun onItemLongClicked(view: View, item: LdapContactDataObject) {
        // In tablet mode a long press does nothing.
        if (!isInTabletMode) showOptionsDialog(view, item)
    }

    private fun showOptionsDialog(view: View, item: LdapContactDataObject) {
        // The popup is anchored to the pressed row.
        with(PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)) {
            this.inflate(R.menu.remote_contact_tab_operations)
            // Only the view option is handled, and any other item id does nothing.
            this.onMenuItemClickWithCatch { menuItem ->
                when (menuItem.itemId) {
                    R.id.contact_option_view -> showDetailsScreen(item)
                }
            }
            // The label is needed because inside with, this is the PopupMenu, and the menu is
            // shown through the screen's own showPopupMenu.
            this@LdapTabScreen.showPopupMenu(this)
        }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super<AbstractScreen>.onStart(savedInstanceState)
        presenter.subscribe(this)

        // Each emission picks a state. Loading sets 3 with the loading text. If loading has
        // finished and there are no items, it sets 2 with the presenter's error string. Otherwise
        // it sets 0. For example, a search that finishes with zero results lands on 2. Because the
        // empty check reads presenter.data when the flag arrives, the data must already be updated
        // when loading turns false.
        presenter.isLoadingProcessor().subscribeOnStart(mStartStopDisposables) { isLoading ->
            if (isLoading) {
                mMultiStateHelper.multiStateView.viewState = 3
                mMultiStateHelper.noDataView.setText(R.string.tContactsLoading)
            } else if (presenter.data.items.isEmpty()) {
                mMultiStateHelper.multiStateView.viewState = 2
                mMultiStateHelper.noDataView.text = presenter.getErrorDataString()
            } else {
                mMultiStateHelper.multiStateView.viewState = 0
            }
        }
    }

    override fun onStop(finishOnStop: Boolean) {
        super.onStop(finishOnStop)
        // Pairs with the subscribe call in onStart.
        presenter.unsubscribe()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putParcelable(BUNDLE_KEY_RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Messages from any other sender are ignored.
        if (sender == EMainScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                // A missing or null string becomes an empty search text.
                presenter.setSearchText(message.getString("SEARCH_VALUE_KEY") ?: "")
            }
            if (message.containsKey("SEARCH_CLOSE_KEY")) {
            }
            // This is checked after the search value, so a message carrying both keys sets the
            // text and then clears it.
            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.clearAllSearchData()
            }
        }
    }

    private fun onItemClicked(item: LdapContactDataObject) = showDetailsScreen(item)

    private fun showDetailsScreen(item: LdapContactDataObject) {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.LDAP)
        // The item's nickName is used as the contact id for the display screen.
        bundle.putString("CONTACT_ID", item.nickName)
        coordinator.flow(bundle).goTo(EMainScreenList.CONTACT_DISPLAY)
    }

    override fun getTitle() = ""

    companion object {
        private const val TAG = "LdapTabScreen"

        private const val BUNDLE_KEY_RECYCLER_STATE = "LdapTabScreen.RECYCLER_STATE"
    }

}
