/*
 * Shows a searchable list of friends, with a filter for all or only online friends, and returns
 * the chosen friend's key and conversation type as a result. The list, query and filter live in
 * the presenter. The screen copies them into its views, writes spinner and search-field changes
 * back to the presenter, and redraws when the presenter sends NewData. It subscribes in onStart
 * and unsubscribes in onStop, so events are handled only while the screen is started. The bundle
 * passed to onCreate is kept and later filled in and published as the result.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.im.chatroom.add.afterChange

@Layout(R.layout.friend_picker_screen)
class FriendPickerScreen : AbstractScreen<FriendPickerPresenter>() {

    @InjectView(R.id.friend_picker_screen_spinner)
    private lateinit var spinner: AppCompatSpinner

    @InjectView(R.id.friend_picker_screen_search_text)
    private lateinit var searchText: EditText

    @InjectView(R.id.friend_picker_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    @InjectView(R.id.friend_picker_screen_no_data)
    private lateinit var noData: TextView

    /**
     * The saved-state bundle from onCreate, kept so onItemClicked can add the picked friend to it
     * and publish it.
     */
    private lateinit var createBundle: Bundle

    private lateinit var adapter: FriendPickerAdapter

    private val genbandNameFormatterHolder: GenbandNameFormatterHolder
        get() = BriaGraph.genbandNameFormatterHolder

    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out FriendPickerPresenter?>? {
        return FriendPickerPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            FriendPickerPresenter.Event.NewData -> {
                // The adapter gets the presenter's current list and query together, so match
                // highlighting follows the same query that produced the list.
                adapter.setData(presenter.cachedList, presenter.searchText)
                updateRecyclerVisibility()
            }
        }
    }

    override fun getTitle(): String {
        return getString(R.string.tChooseBuddyRecipient)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle throws here, so this screen must always be created with one.
        createBundle = savedInstanceState!!

        // Without the screen-state key the presenter is reset. With the key, its earlier list,
        // query and filter are kept.
        if (!savedInstanceState.containsKey("FriendPickerScreenSCREEN_STATE")) {
            presenter.cleanSlate()
        }

        MultiStateViewHelper.setBriaTheme(recycler)

        // -- spinner
        SpinnerUtils.populateSpinner(
            spinner, *arrayOf(
                getString(R.string.tDisplayAllBuddies),
                getString(R.string.tDisplayOnlyOnlineBuddies)
            )
        )

        val availability = presenter.buddyAvailability
        // The index must follow the label order above: All is 0 and Online is 1.
        val position: Int = when (availability) {
            BuddyAvailability.Online -> 1
            BuddyAvailability.All -> 0
        }

        if (position >= 0 && position < spinner.adapter.count) {
            // The selection is set before the listener is attached below, so restoring the stored
            // filter does not go through onItemSelected.
            if (position != spinner.selectedItemPosition) {
                spinner.setSelection(position)
            }
        }
        SpinnerUtils.setSpinnerListener(spinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // This reverses the mapping above, and any index other than 1 falls back to All.
                val availability = when (position) {
                    1 -> BuddyAvailability.Online
                    0 -> BuddyAvailability.All
                    else -> BuddyAvailability.All
                }
                presenter.buddyAvailability = availability
            }
        })

        // -- search
        searchText.setText(presenter.searchText)
        searchText.afterChange {
            // Every edit of the search field is written back to the presenter as the new query.
            presenter.searchText = it
        }

        // -- recycler

        recycler.layoutManager = PatchedLinearLayoutManager(activity)

        // The adapter is seeded with the cached list and query so rows can show before the first
        // NewData event. Matches are highlighted in the brand tint color.
        adapter = FriendPickerAdapter(
            cachedData = presenter.cachedList,
            cachedQuery = presenter.searchText,
            branding = branding,
            genbandNameFormatterHolder = genbandNameFormatterHolder,
            queryFilter = QueryFilter(branding.colorBrandTint),
            onItemClicked = this::onItemClicked
        )
        recycler.adapter = adapter

        // Restores the list's scroll position from the bundle saved under the recycler-state key.
        recycler
            .layoutManager
            ?.onRestoreInstanceState(
                savedInstanceState.getParcelable("FriendPickerScreenRECYCLER_STATE")
            )
    }

    /**
     * An empty list shows a message in place of the recycler. With query "ab" and no rows it shows
     * tNoMatchesFound, and with an empty query it shows tFriendsEmpty.
     */
    private fun updateRecyclerVisibility() {
        val visible = presenter.cachedList.isNotEmpty()

        if (!visible) {
            recycler.setVisible(false)
            noData.setVisible(true)
            if (presenter.searchText.isEmpty()) {
                noData.setText(R.string.tFriendsEmpty)
            } else {
                noData.setText(R.string.tNoMatchesFound)
            }
        } else {
            recycler.setVisible(true)
            noData.setVisible(false)
        }
    }

    private fun onItemClicked(friendData: FriendDataObject) {
        // The dialog is closed first. Then BUDDY_IDS gets a one-element list holding the friend
        // key, and CONVERSATION_TYPE is derived from that same key.
        dismissScreenHolderDialog()

        val friendKey = FriendUtils.getFriendKey(friendData)
        createBundle.run {
            putStringArrayList("BUDDY_IDS", arrayListOf(friendKey))
            putInt("CONVERSATION_TYPE", FriendUtils.getImTypeFromFriendKey(friendKey))
        }

        publishResult(createBundle)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Pairs with unsubscribe in onStop, so NewData events reach only a started screen.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }
}
