/*
 * Lists saved profiles and closes with a Result holding the profile the user taps. onCreate builds
 * the adapter from the presenter's list, expanded set and callbacks, then restores the saved
 * scroll position. onStart subscribes the presenter and starts the adapter's subscription, and
 * onStop unsubscribes the presenter. A DISMISS event from the presenter closes the dialog.
 */
package com.lanvino.voip.ui.login.multiprofile

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.profile_list_screen)
class ProfileListScreen : AbstractScreen<ProfileListScreenPresenter>() {

    private lateinit var adapter: ProfileListAdapter

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Passed back through dismissWithObjectResult when a row is clicked.
     */
    class Result(val profileInfo: ProfileInfo)

    override fun getPresenterClass() = ProfileListScreenPresenter::class.java

    override fun getTitle(): String = getActivity().getString(R.string.tProfileListTitle)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        val recyclerView: RecyclerView = mLayout.findViewById(R.id.profile_list_screen_recycler_view)
        linearLayoutManager = LinearLayoutManager(getActivity())
        recyclerView.layoutManager = linearLayoutManager

        adapter = ProfileListAdapter(
                presenter.observableList,
                presenter.expandedItems,
                ::onProfileSelected,
                presenter::onKeepPasswordNewValue,
                presenter::onDeleteClicked,
                branding
        )
        recyclerView.adapter = adapter

        // On first creation state is null, so no saved position is restored.
        linearLayoutManager.onRestoreInstanceState(
                state?.getParcelable(SAVED_STATE_LINEAR_LAYOUT_MANAGER))
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // The adapter's subscription is added to mStartStopDisposables and is not disposed in this
        // class's onStop.
        adapter.onStart(mStartStopDisposables)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(evt: PresenterEvent) {
        // The cast assumes every event from this presenter carries an Events type; any other type
        // throws ClassCastException.
        val events = evt.type as ProfileListScreenPresenter.Events
        when (events) {
            ProfileListScreenPresenter.Events.DISMISS -> dismissScreenHolderDialog()
        }
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)

        // Saved under the same key that onCreate reads back.
        outState.putParcelable(SAVED_STATE_LINEAR_LAYOUT_MANAGER, linearLayoutManager.onSaveInstanceState())
    }

    private fun onProfileSelected(profileInfo: ProfileInfo) = dismissWithObjectResult(Result(profileInfo))

    /**
     * Read from BriaGraph on each access.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    companion object {

        private const val SAVED_STATE_LINEAR_LAYOUT_MANAGER = "ProfileListScreenLINEAR_LAYOUT_STATE"
    }
}
