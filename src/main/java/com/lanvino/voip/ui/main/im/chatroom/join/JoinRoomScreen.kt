/*
 * Shows the joinable rooms in a list with search, pull-to-refresh and an add action that returns
 * the selected rooms. onCreate wires the adapter to the presenter's data stream and shared adapter
 * state, and restores the saved scroll and search state. onStart subscribes the presenter, asks
 * for a fresh room list and watches the same data to switch between the list and an empty-state
 * message. Both of these subscriptions are tied to mStartStopDisposables. Search text flows from
 * the search view into presenter.filterBy, and onSaveState writes the bundle keys that onCreate
 * and restoreState later read.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

@Layout(R.layout.join_room_screen)
@Menu(R.menu.join_room_menu)
class JoinRoomScreen : AbstractScreen<JoinRoomPresenter>() {

    @InjectView(R.id.join_room_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.join_room_screen_recycler_view)
    private lateinit var mList: RecyclerView

    @InjectView(R.id.join_room_screen_swipe_refresh)
    lateinit var swipeRefresh: SwipeRefreshLayout

    @InjectView(R.id.join_room_screen_info)
    private lateinit var mInfo: TextView

    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private lateinit var mAdapter: JoinRoomAdapter

    /**
     * Returned through dismissWithObjectResult when the add action has a selection; holds the
     * selected LocalRoomInfo entries.
     */
    class Result(val rooms: Collection<LocalRoomInfo>)

    override fun getPresenterClass() = JoinRoomPresenter::class.java

    override fun onCreate(stateBundle: Bundle?) {
        super.onCreate(stateBundle)
        // A saved search state marks a recreated screen, so the presenter is reset only on a first
        // launch and otherwise keeps its filter and selection.
        if (stateBundle == null || !stateBundle.containsKey(SEARCH_STATE)) {
            presenter.initialize()
        }

        mLinearLayoutManager = LinearLayoutManager(activity)
        mList.layoutManager = mLinearLayoutManager
        // The adapter receives the room-info request as a callback and its own getData stream,
        // separate from the one onStart subscribes to.
        mAdapter = JoinRoomAdapter(presenter.getSettings(),
                presenter::getRoomInfoFor,
                presenter.getData(),
                presenter.adapterState)
        mList.adapter = mAdapter

        // Must run after the layout manager is created, since restoreState hands it the saved
        // scroll position.
        restoreState(stateBundle)

        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {}

            override fun searchFor(searchString: String?) {
                presenter.filterBy(searchString)
            }

            override fun onClear() {}

            override fun onClosed() {}
        })
        // No delay is set in the search view because the presenter already debounces search text
        // by 200 ms.
        mSearchView.setDelayedSearchInterval(0)

        swipeRefresh.setOnRefreshListener {
            presenter.updateList()
            // The spinner is cleared on the next message-loop pass instead of waiting for the
            // refresh, since updateList gives no completion signal.
            swipeRefresh.post { swipeRefresh.isRefreshing = false }
        }
        swipeRefresh.isRefreshing = false
    }

    override fun onStart(stateBundle: Bundle?) {
        super.onStart(stateBundle)
        presenter.subscribe(this)
        presenter.updateList()
        // Adapter subscriptions share the disposables used below, so both are grouped under the
        // same start/stop lifetime.
        mAdapter.onStart(mStartStopDisposables)

        presenter.getData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rooms ->
                    mList.setVisible(!rooms.isEmpty())
                    mInfo.setVisible(rooms.isEmpty())
                    // An empty list with no search text means no uncached rooms exist, while with
                    // search text it means nothing matched.
                    mInfo.text = if (presenter.getSearchString().isEmpty())
                        getString(R.string.tEmptyRoomList)
                    else
                        getString(R.string.tNoResults)
                }, { Log.e(TAG, it.message, it) }).addTo(mStartStopDisposables)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    /**
     * A null bundle does nothing. The search view is restored only if its bundle exists, but the
     * scroll state is passed to the layout manager even when its key is missing.
     */
    fun restoreState(stateBundle: Bundle?) {
        stateBundle?.let {
            val searchStateBundle = it.getBundle(SEARCH_STATE)
            if (searchStateBundle != null) {
                mSearchView.restoreState(searchStateBundle)
            }
            mLinearLayoutManager.onRestoreInstanceState(stateBundle.getParcelable(KEY_LINEAR_LAYOUT_STATE))
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // These keys are the ones onCreate checks and restoreState reads back.
        stateBundle.putParcelable(KEY_LINEAR_LAYOUT_STATE,
                mLinearLayoutManager.onSaveInstanceState())

        stateBundle.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.join_room_mi_search -> {
                mSearchView.open(true)
                return true
            }
            // With no selection the screen stays open and shows a toast. In both cases this branch
            // falls through to the base handler's return value.
            R.id.join_room_mi_add -> if (presenter.adapterState.selectedItems.isNotEmpty()) {
                dismissWithObjectResult(Result(presenter.adapterState.selectedItems))
            } else {
                toastLong(getString(R.string.tNoRoomSelected))
            }
        }

        return super.onMenuItemClick(item)
    }

    override fun getTitle() =
            getString(R.string.tJoinRooms)

    companion object {
        private const val TAG = "JoinRoomScreen"

        // Whether this key is present in a saved bundle decides in onCreate if the presenter is
        // reinitialized.
        private const val SEARCH_STATE = "JOIN_ROOM_SCREEN_SEARCH_STATE"
        private const val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
    }
}
