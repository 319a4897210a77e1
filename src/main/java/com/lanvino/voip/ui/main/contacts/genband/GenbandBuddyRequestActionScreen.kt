/*
 * A dialog screen listing the possible actions for one buddy request. onCreate passes the request
 * key from the given bundle to the presenter and aborts creation when the presenter rejects it.
 * Otherwise it shows the request's display name as the title and the presenter's items in a
 * vertical list. Picking an item sends its action to the presenter and closes the dialog. The
 * presenter is subscribed only between onStart and onStop.
 */
package com.lanvino.voip.ui.main.contacts.genband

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
class GenbandBuddyRequestActionScreen : AbstractScreen<GenbandBuddyRequestActionPresenter>() {

    @InjectView(R.id.buddy_request_action_recycler) private lateinit var recyclerView: RecyclerView
	@InjectView(R.id.dialog_screen_title) private lateinit var title: TextView
    private val branding: Branding
        get() = BriaGraph.branding

    private lateinit var adapter: GenbandBuddyRequestActionAdapter

    override fun getTitle(): String? = null
    /**
     * Presenter events are ignored; this screen reacts only to item clicks.
     */
    public override fun onPresenterEvent(event: PresenterEvent) { }
    public override fun getPresenterClass() = GenbandBuddyRequestActionPresenter::class.java

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        val extra = savedInstance?.getString("BUDDY_REQUEST_URI")
        // Checked before any view setup, so an aborted screen never builds its adapter.
        if (!presenter.setConfiguration(extra)) {
            abortScreenCreation()
            return
        }
        val buddyRequest = presenter.buddyRequest
        title.text = buddyRequest?.displayName
        // The presenter's items are read once, when the adapter is created.
        adapter = GenbandBuddyRequestActionAdapter(presenter.items, ::onItemClick, branding)
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }
	
    override fun onStart(savedInstance: Bundle?) {
		super.onStart(savedInstance)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
		super.onStop(finishing)
    }

    private fun onItemClick(item: GenbandBuddyRequestActionPresenter.Item) {
        presenter.handleFriendRequestResponse(item.action)
        // The dialog closes right after the action is handed to the presenter.
        dismissScreenHolderDialog()
    }
}
