/*
 * Shows Broadworks contacts from a presenter and switches between the list and an empty-results
 * view. The screen listens to the presenter only between onStart and onStop. Each LIST_UPDATED
 * event pushes presenter.data into the adapter and checks visibility again. Search text comes in
 * as messages from the contacts root screen and is passed to the presenter. A tap opens the
 * contact display screen, while a long press opens a popup menu outside tablet mode, and the
 * list's scroll state is saved and restored through the layout manager.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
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
import com.lanvino.voip.ui.main.contacts.tabscreen.BroadworksTabPresenter.Events
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.broadworks_tab_screen)
class BroadworksTabScreen : AbstractScreen<BroadworksTabPresenter>() {
    override fun getPresenterClass(): Class<BroadworksTabPresenter> {
        return BroadworksTabPresenter::class.java
    }

    private lateinit var adapter: BroadworksTabAdapter
    private lateinit var recycler: FastScrollerRecyclerView
    private lateinit var multiStateHelper: MultiStateViewHelper

    override fun getTitle(): String {
        return ""
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The type is checked before the cast, so events from other enums are ignored, and only
        // LIST_UPDATED is acted on.
        if (event.type is BroadworksTabPresenter.Events) {
            val evt = event.type as Events
            Log.i(TAG, "Presenter Event: " + evt.name)
            when (evt) {
                Events.LIST_UPDATED -> {
                    // The adapter reads presenter.data as it stands when the event arrives, so the
                    // presenter must update that data before sending the event.
                    adapter.setData(presenter.data)
                    setVisibilities()
                }
                else -> {}
            }
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // The recycler comes from the helper, so the helper must be built from the inflated layout
        // before the adapter is wired.
        multiStateHelper = MultiStateViewHelper(layout, activity)
        recycler = multiStateHelper.fastScrollerRecyclerView


        recycler.layoutManager = PatchedLinearLayoutManager(activity)

        // The adapter starts from the presenter's current data and adapterState, not from an empty
        // list.
        adapter = BroadworksTabAdapter(
            commonNameFormatterHolder.current, this::onItemClicked, this::onItemLongClicked,
            branding, presenter.data, presenter.adapterState
        )
        recycler.adapter = adapter
        // On first creation savedState is null, so the safe call gives null and no saved scroll
        // state is applied.
        recycler.layoutManager?.onRestoreInstanceState(savedState?.getParcelable(SS_RECYCLER_STATE))
    }

    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Runs on resume, after each list update and after each search message, so the shown view
     * follows the current item count.
     */
    private fun setVisibilities() {
        // view state 2 shows the empty view, 0 shows the list
        if (presenter.data.items.isEmpty()) {
            multiStateHelper.multiStateView.setViewState(2)
            multiStateHelper.noDataView.text = getString(R.string.tNoResults)
        } else {
            multiStateHelper.multiStateView.setViewState(0)
        }
    }

    private val branding: Branding
        get() = BriaGraph.branding

    private fun showOptionsDialog(view: View, item: BWContactDataObject) {
        // Anchors the menu under the long-pressed row, centred horizontally.
        val popupMenu = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        popupMenu.inflate(R.menu.remote_contact_tab_operations)
        popupMenu.onMenuItemClickWithCatch { menuItem ->
            when (menuItem.itemId) {
                // Only the view option is handled, and any other menu id does nothing.
                R.id.contact_option_view -> showDetailsScreen(item)
            }
        }
        showPopupMenu(popupMenu)
    }

    override fun onStart(savedState: Bundle?) {
        super.onStart(savedState)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Events sent while stopped are missed, but onResume calls setVisibilities against the
        // current data.
        presenter.unsubscribe()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // Saved under the same key that onCreate reads back.
        outState.putParcelable(SS_RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    override fun onNewMessage(data: Bundle, sourceScreen: IScreenEnum) {
        super.onNewMessage(data, sourceScreen)
        // Identity comparison, so messages from any other screen are ignored entirely.
        if (EMainScreenList.CONTACT_ROOT_SCREEN === sourceScreen) {
            if (data.containsKey("SEARCH_VALUE_KEY")) {
                val query = data.getString("SEARCH_VALUE_KEY")
                // A missing string value becomes an empty search.
                presenter.searchText = if (query != null) query else ""
            }
            if (data.containsKey("SEARCH_CLOSE_KEY")) {

            }
            if (data.containsKey("SEARCH_CLEAR_KEY")) {

            }
            setVisibilities()
        }
    }

    private val commonNameFormatterHolder: CommonNameFormatterHolder
        get() = BriaGraph.commonNameFormatterHolder

    private fun onItemClicked(item: BWContactDataObject) {
        showDetailsScreen(item)
    }

    private fun onItemLongClicked(view: View, item: BWContactDataObject) {
        // In tablet mode a long press does nothing.
        if (!isInTabletMode()) {
            showOptionsDialog(view, item)
        }
    }

    private fun showDetailsScreen(item: BWContactDataObject) {
        val data = Bundle()
        // The display screen receives the contact type and the item's userID in this bundle.
        data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BROADWORKS)
        data.putString("CONTACT_ID", item.userID)
        coordinator.flow(data).goTo(EMainScreenList.CONTACT_DISPLAY)
    }

    companion object {
        private val TAG = BroadworksTabScreen::class.java.getSimpleName()
        /**
         * The key is prefixed with the class's simple name.
         */
        private val SS_RECYCLER_STATE = TAG + ".RECYCLER_STATE"
    }
}
