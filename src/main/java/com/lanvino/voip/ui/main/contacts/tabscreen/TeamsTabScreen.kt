/*
 * Shows XMPP team buddies in a fast-scrolling list and turns taps into navigation to a buddy's
 * details or to a chat. onCreate builds the adapter over the presenter's shared list, item and
 * selection data and restores the scroll state that onSaveState stored. onStart subscribes the
 * presenter, toggles between the list and a text view, and can preselect a buddy passed in the
 * bundle. Search messages from the contact root screen drive the presenter's filter and whether
 * the alphabetical indexer shows.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(R.layout.teams_tab_screen_layout)
class TeamsTabScreen : AbstractScreen<TeamsTabPresenter>(), ICareAboutOnlineFilter {

    private val TAG = "TeamsTabScreen"
    /**
     * Bundle key under which onSaveState stores the layout manager state and onCreate reads it
     * back, so the scroll position survives recreation.
     */
    private val KEY_LAYOUT_MANAGER_STATE = "KEY_LAYOUT_MANAGER_STATE"

    /**
     * Read from BriaGraph on each access rather than held by the screen.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    /**
     * Built in onCreate, and onStart calls mAdapter.onStart, so onCreate must run first.
     */
    private lateinit var mAdapter: TeamsTabAdapter

    @InjectView(R.id.teams_recycler)
    private lateinit var recyclerView: FastScrollerRecyclerView

    @InjectView(R.id.teams_text_view)
    private lateinit var textView: TextView

    /**
     * While true, the alphabetical indexer stays hidden whatever the section count.
     */
    private var isSearchViewOpen = false

    /**
     * Recomputes the indexer at once, so the scroller reacts to search opening or closing without
     * waiting for a data change.
     */
    private fun setSearchViewOpen(value: Boolean) {
        isSearchViewOpen = value
        updateIndexerVisibility()
    }

    override fun getPresenterClass(): Class<TeamsTabPresenter> {
        return TeamsTabPresenter::class.java
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        MultiStateViewHelper.setBriaTheme(recyclerView)

        // The adapter gets the presenter's own listData, data and selectionData objects, and the
        // two click callbacks lead back into this screen.
        mAdapter = TeamsTabAdapter(
            presenter.listData,
            presenter.data,
            presenter.selectionData,
            isInTabletMode,
            ::itemClicked,
            ::itemLongClicked,
            branding
        )
        recyclerView.layoutManager = PatchedLinearLayoutManager(activity)
        recyclerView.adapter = mAdapter
        // On a first creation the bundle is null, so getParcelable is never called and the safe
        // call passes null.
        recyclerView.layoutManager?.onRestoreInstanceState(bundle?.getParcelable(KEY_LAYOUT_MANAGER_STATE))
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Paired with presenter.unsubscribe in onStop.
        presenter.subscribe(this)

        // A true value shows the text view and hides the list, and false does the reverse; the
        // indexer is then re-evaluated because it depends on the section count.
        presenter.textVisible.subscribeOnStart(mStartStopDisposables) {
            textView.setVisible(it)
            recyclerView.setVisible(!it)
            updateIndexerVisibility()
        }

        mAdapter.onStart(mStartStopDisposables)

        // The same key that showDetailsScreen writes; the lookup goes through getBuddyByNewKey,
        // and only an XmppBuddy result is selected.
        if (null != bundle && bundle.containsKey("KEY_BUDDY_ID")) {
            val buddy = BriaGraph.buddies.getBuddyByNewKey(bundle.getString("KEY_BUDDY_ID")?: "")
            if (buddy is XmppBuddy) {
                presenter.selectionData.selectedBuddy = buddy.key
                // Position of the first item whose buddyKey equals the buddy's key, or -1 if no
                // item matches.
                val index = presenter.listData.items
                    .indexOfFirst { item -> item.buddyKey == buddy.key }
                recyclerView.layoutManager?.scrollToPosition(index)
                // Rebinds every row so the new selectedBuddy is drawn.
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun updateIndexerVisibility() {
        // With the search closed, 11 sections show the indexer, but 10 or fewer hide it; an open
        // search always hides it.
        val indexerEnabled = !isSearchViewOpen && (presenter.listData.sections.sections.size > 10)
        recyclerView.setAlphabetIndexerVisibility(indexerEnabled)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(KEY_LAYOUT_MANAGER_STATE, recyclerView.layoutManager?.onSaveInstanceState())
    }

    private fun showOptionsDialog(view: View, xmppBuddy: XmppBuddy) {
        // The menu opens from the long-pressed row's view, aligned to the bottom and centered
        // horizontally.
        val menu = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        menu.inflate(R.menu.teams_contact_list_operations)
        menu.onMenuItemClickWithCatch {
            when(it.itemId) {
                R.id.contact_option_im -> showImScreen(xmppBuddy)
                R.id.contact_option_view -> showDetailsScreen(xmppBuddy)
            }
        }
        showPopupMenu(menu)
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only messages from the contact root screen are handled, and one message may hold several
        // of the keys, which are checked in this order.
        if (sender == EMainScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                setSearchViewOpen(true)
                presenter.search(message.get("SEARCH_VALUE_KEY") as String)
            }
            // Closing clears the query and marks the search closed, so the indexer may return.
            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                setSearchViewOpen(false)
                presenter.search("")
            }
            // Clearing also runs an empty query but keeps the search marked open, so the indexer
            // stays hidden.
            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                setSearchViewOpen(true)
                presenter.search("")
            }
        }
    }

    override fun getBuddyAvailability(): BuddyAvailability {
        return presenter.buddyAvailability
    }

    override fun setBuddyAvailability(buddyAvailability: BuddyAvailability) {
        // The online filter choice is passed to the presenter to apply.
        presenter.buddyAvailabilityChanged(buddyAvailability)
    }

    private fun itemClicked(item: TeamsTabPresenter.Item) {
        showDetailsScreen(item.buddy)
    }

    private fun itemLongClicked(item: TeamsTabPresenter.Item, view: View) {
        // In tablet mode a long press does nothing.
        if (!isInTabletMode) {
            object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                    when(menuItem.itemId) {
                        R.id.contact_option_im -> showImScreen(item.buddy)
                        R.id.contact_option_view -> showDetailsScreen(item.buddy)
                    }
                    return true
                }
            }
            showOptionsDialog(view, item.buddy)
        }
    }

    /**
     * The details screen gets buddy.buddyKey under KEY_BUDDY_ID.
     */
    private fun showDetailsScreen(buddy: XmppBuddy) {
        val bundle = Bundle()
        bundle.putString("KEY_BUDDY_ID", buddy.buddyKey)
        coordinator.flow(bundle).goTo(EMainScreenList.XMPP_BUDDY_DISPLAY)
    }

    /**
     * Opens an XMPP conversation whose participant list holds only this buddy's key from
     * BuddyKeyUtils.getNewBuddyKey.
     */
    private fun showImScreen(buddy: XmppBuddy) {
        val bundle = Bundle()
        bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        val ids = ArrayList<String>()
        ids.add(BuddyKeyUtils.getNewBuddyKey(buddy))
        bundle.putStringArrayList("BUDDY_IDS", ids)
        coordinator.flow(bundle).goTo(EMainScreenList.CONVERSATION)
    }

    override fun onPresenterEvent(event: PresenterEvent) {

    }

    override fun getTitle(): String? {
        return null
    }
}
