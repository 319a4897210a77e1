/*
 * Shows the actions for one buddy request as a clickable list, titled with the requester's display
 * name. onCreate takes the request URI from its bundle and lets the presenter load it; if the
 * presenter rejects it, creation is aborted before any view is filled. Clicking an item passes its
 * action to the presenter and dismisses the dialog holding this screen. Presenter events are
 * received while the screen is started but are ignored.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.buddy_request_action_layout)
class BuddyRequestActionScreen : AbstractScreen<BuddyRequestActionPresenter>() {

    companion object {
        /**
         * Bundle key under which onCreate expects the request URI.
         */
        const val BUDDY_REQUEST_URI = "BUDDY_REQUEST_URI"
    }

    @InjectView(R.id.dialog_screen_title)
    private lateinit var title: TextView

    @InjectView(R.id.buddy_request_action_recycler)
    private lateinit var recyclerView: RecyclerView

    private val branding: Branding
        get() = BriaGraph.branding

    private lateinit var adapter: BuddyRequestActionAdapter

    override fun getPresenterClass() = BuddyRequestActionPresenter::class.java

    override fun getTitle(): String? = null

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        val requestUri = savedState?.getString(BUDDY_REQUEST_URI)
        if (!presenter.setConfiguration(requestUri)) {
            // Returning here leaves the title, adapter and list untouched whenever
            // setConfiguration returns false.
            abortScreenCreation()
            return
        }

        val request = presenter.buddyRequest

        // A null request leaves the title empty.
        title.text = request?.displayName

        adapter = BuddyRequestActionAdapter(presenter.items, ::onItemClick, branding)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

    }

    override fun onStart(savedState: Bundle?) {
        super.onStart(savedState)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    private fun onItemClick(item: BuddyRequestActionPresenter.Item) {
        presenter.handleRequestResponse(item.action)
        dismissScreenHolderDialog()
    }

    override fun onPresenterEvent(event: PresenterEvent) {

    }
}
