/*
 * Shows directory search results in a fast-scroll list and switches a multi-state view between
 * loading, no-results and content. The adapter is built in onCreate from the presenter's current
 * data and adapterState. After that, each LIST_UPDATED event pushes presenter.data into it.
 * Search, close and clear requests arrive as bundle messages from the contact root screen and are
 * forwarded to the presenter. The list's scroll position is kept across recreation under
 * RECYCLER_STATE.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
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

private const val TAG = "GBDirectoryTabScreen"

/**
 * Prefixed with TAG so the key is distinct from other entries in the saved-state bundle.
 */
private const val RECYCLER_STATE = "$TAG.RECYCLER_STATE"

@Layout(R.layout.gb_directory_layout)
class GBDirectoryTabScreen : AbstractScreen<GBDirectoryTabPresenter>() {

    private lateinit var mMultiStateHelper: MultiStateViewHelper

    private lateinit var recycler: FastScrollerRecyclerView
    private lateinit var adapter: GBDirectoryTabAdapter

    private val branding: Branding get() = BriaGraph.branding
    private val commonNameFormatterHolder: CommonNameFormatterHolder get() = BriaGraph.commonNameFormatterHolder

    override fun getTitle(): String = ""
    override fun getPresenterClass(): Class<GBDirectoryTabPresenter> = GBDirectoryTabPresenter::class.java

    /**
     * Events from other enum types are ignored. LIST_UPDATED replaces the adapter's data and then
     * recomputes which view state is shown.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val presenterEventType = event.type
        if (presenterEventType is GBDirectoryTabPresenter.Events) {
            Log.i(TAG, "Presenter Event: " + presenterEventType.name)
            when (presenterEventType) {
                GBDirectoryTabPresenter.Events.LIST_UPDATED -> {
                    adapter.setData(presenter.data)
                    setVisibilities()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // RecyclerView
        mMultiStateHelper = MultiStateViewHelper(layout, activity)
        // The list comes from the multi-state helper, so switching viewState hides or shows it.
        recycler = mMultiStateHelper.fastScrollerRecyclerView
        recycler.layoutManager = PatchedLinearLayoutManager(activity)
        // Seeding the adapter with presenter.data lets a recreated screen show the last list
        // before any new event arrives.
        adapter = GBDirectoryTabAdapter(
            commonNameFormatterHolder.current,
            ::onItemClicked,
            ::onItemLongClicked,
            branding,
            presenter.data,
            presenter.adapterState
        )
        recycler.adapter = adapter

        // Receives the state stored by onSaveState. On a first creation the bundle is null and so
        // is the value passed.
        recycler.layoutManager?.onRestoreInstanceState(
            savedInstanceState?.getParcelable(RECYCLER_STATE)
        )
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Loading is checked first: state 3 with the loading text. Otherwise, data with no items gives
     * state 2 with the no-results text, and any items give state 0.
     */
    private fun setVisibilities() {
        if (presenter.isDataProviderLoading()) {
            mMultiStateHelper.multiStateView.viewState = 3
            mMultiStateHelper.noDataView.setText(R.string.tContactsLoading)
        } else {
            if (presenter.data.items.isEmpty()) {
                mMultiStateHelper.multiStateView.viewState = 2
                mMultiStateHelper.noDataView.setText(R.string.tNoResults)
            } else {
                mMultiStateHelper.multiStateView.viewState = 0
            }
        }
    }

    private fun onItemClicked(item: FriendDataObject) = showDetailsScreen(item)

    /**
     * In tablet mode a long press does nothing. Otherwise it opens the options popup anchored to
     * the pressed view.
     */
    private fun onItemLongClicked(v: View, item: FriendDataObject) {
        if (!isInTabletMode()) {
            showOptionsDialog(v, item)
        }
    }

    private fun showOptionsDialog(v: View, item: FriendDataObject) {
        val popupMenu = PopupMenu(activity, v, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        popupMenu.inflate(R.menu.remote_contact_tab_operations)
        // Only the view option is handled. Any other menu id does nothing.
        popupMenu.onMenuItemClickWithCatch {
            if (it.itemId == R.id.contact_option_view) {
                showDetailsScreen(item)
            }
        }
        showPopupMenu(popupMenu)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Subscribing here attaches the module observer only while the screen is started. onStop
        // detaches it.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onSaveState(savedInstanceState: Bundle) {
        super.onSaveState(savedInstanceState)
        savedInstanceState.putParcelable(RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    /**
     * Messages from any sender other than the contact root screen are ignored. The keys are
     * checked independently, so one bundle can set the search text and also close or clear. A
     * missing string value becomes empty text, which selects the unfiltered list. setVisibilities
     * runs last so the shown state reflects any clear.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender === EMainScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                presenter.searchText = message.getString("SEARCH_VALUE_KEY") ?: ""
            }
            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                presenter.stopRemoteProcess()
            }
            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.clearAllSearchData()
            }
            setVisibilities()
        }
    }

    /**
     * The details screen gets only the directory filter type and the contact's unique identifier,
     * not the object itself.
     */
    private fun showDetailsScreen(contact: FriendDataObject) {
        val bundle = Bundle()
        bundle.putSerializable(
            "CONTACT_TYPE",
            GlobalConstants.EContactsFilterType.DIRECTORY
        )
        bundle.putString("FRIEND_KEY", contact.uniqueIdentifier)
        coordinator.flow(bundle).goTo(EMainScreenList.CONTACT_DISPLAY)
    }

}
