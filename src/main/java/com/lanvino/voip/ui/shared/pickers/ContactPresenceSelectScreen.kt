/*
 * Shows a dialog-style picker that lists extension choices and reports back the one the user taps.
 * onCreate reads a list of strings from the bundle under KEY_LIST, has the presenter turn it into
 * items, and binds them to the recycler. A tap publishes a Result holding that item's extension
 * and then closes the hosting dialog.
 */
package com.lanvino.voip.ui.shared.pickers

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

@Layout(R.layout.contact_presence_select_screen)
class ContactPresenceSelectScreen : AbstractScreen<ContactPresenceSelectPresenter>() {

    @InjectView(R.id.contact_presence_select_screen_recycler)
    private lateinit var recycler: RecyclerView

    @InjectView(R.id.dialog_screen_title)
    private lateinit var title: TextView

    /**
     * A getter, so BriaGraph is read on every access rather than once at construction.
     */
    private val branding get() = BriaGraph.branding

    private lateinit var adapter: ContactPresenceSelectAdapter

    override fun getTitle() = null

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun getPresenterClass(): Class<out ContactPresenceSelectPresenter> {
        return ContactPresenceSelectPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title.setText(R.string.ce_contact_chose_extension)

        // The bundle must be non-null and must hold a string list under KEY_LIST; if either is
        // missing, the !! operators throw.
        val contactPresenceItemList =
            savedInstanceState!!.getStringArrayList(KEY_LIST)!!
        // Passing onItemClicked as a function reference lets the adapter report taps without
        // holding the screen itself.
        adapter = ContactPresenceSelectAdapter(
            presenter.getItems(contactPresenceItemList),
            this::onItemClicked,
            branding
        )

        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
    }

    /**
     * Only the extension string of the tapped item is handed back, and the result is published
     * before the dialog is dismissed.
     */
    private fun onItemClicked(item: ContactPresenceSelectPresenter.Item) {
        publishResultObject(Result(item.extension))
        dismissScreenHolderDialog()
    }

    companion object {
        /**
         * The key under which the caller must put the list of strings in the bundle that onCreate
         * reads.
         */
        const val KEY_LIST = "KEY_LIST"

        private const val TAG = "ContactPresenceSelectScreen"
    }

    /**
     * The payload published on selection, carrying the tapped item's extension.
     */
    class Result(val extension: String)

}
