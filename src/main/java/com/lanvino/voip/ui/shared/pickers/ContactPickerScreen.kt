/*
 * Hosts the contact picker: a search box, a progress bar, empty-state text and a fast-scrolling
 * contact list, all driven by the presenter. onCreate connects the search text to the presenter's
 * query and builds the adapter from the presenter's state and data flowable. onStart then
 * subscribes the adapter and the presenter's layout and indexer streams into
 * mStartStopDisposables. Tapping a contact closes the screen with a Result that pairs the creation
 * bundle with the chosen contact. A marker key written on save tells onCreate whether to reset the
 * presenter.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.os.Parcelable
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.lanvino.common.androidcontacts.AndroidContact
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.im.chatroom.add.afterChange
import com.lanvino.voip.ui.shared.pickers.ContactPickerPresenter.ShowInUI

private const val SCREEN_STATE = "ContactPickerScreenSCREEN_STATE"
private const val RECYCLER_STATE = "ContactPickerScreenRECYCLER_STATE"

@Layout(R.layout.contact_picker_screen)
class ContactPickerScreen : AbstractScreen<ContactPickerPresenter>() {

    @InjectView(R.id.contact_picker_screen_search_text)
    private lateinit var searchText: EditText
    @InjectView(R.id.contact_picker_screen_no_data)
    private lateinit var noData: TextView
    @ColorProgressBar(ESetting.ColorBrandTint)
    @InjectView(R.id.contact_picker_screen_progress)
    private lateinit var progress: ProgressBar
    @InjectView(R.id.contact_picker_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView

    private val sipBuddies: SipBuddies get() = BriaGraph.sipBuddies
    private val branding: Branding get() = BriaGraph.branding


    private lateinit var adapter: ContactPickerAdapter


    override fun getPresenterClass(): Class<out ContactPickerPresenter>? = ContactPickerPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tSelectContact)

    class Result(val createBundle: Bundle, val androidContact: AndroidContact)

    private lateinit var createBundle: Bundle

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // onCreate requires a non-null bundle, and a null one throws; it is kept so it can be
        // handed back inside the Result.
        createBundle = bundle!!

        // SCREEN_STATE exists only after onSaveState has run, so a fresh screen calls cleanSlate
        // while a restored one skips it.
        if (!bundle.containsKey(SCREEN_STATE)) {
            presenter.cleanSlate()
        }

        // The saved query is written before the listener is attached, so filling the box here is
        // not sent back to the presenter.
        searchText.setText(presenter.searchQuery)
        searchText.afterChange {
            presenter.searchQuery = it.toString()
        }

        MultiStateViewHelper.setBriaTheme(recycler)

        recycler.layoutManager = PatchedLinearLayoutManager(activity)
        adapter = ContactPickerAdapter(presenter.adapterState, presenter.data, this::onContactClicked, sipBuddies, branding)
        recycler.adapter = adapter
        // Restoring runs after the adapter is set, so the saved scroll state is applied to the
        // populated list; on a fresh screen the stored parcelable is absent and null is passed.
        recycler.layoutManager?.onRestoreInstanceState(bundle.getParcelable<Parcelable>(RECYCLER_STATE))
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        adapter.onStart(mStartStopDisposables)

        presenter.visibleLayout.subscribeOnStart(mStartStopDisposables) {
            // Progress and the recycler each show only for their own state; both empty states
            // reuse noData with a different message, and any other state hides it.
            progress.setVisible(it == ShowInUI.Progress)
            when (it) {
                ShowInUI.EmptyNoContacts -> {
                    noData.setText(R.string.tContactsEmpty)
                    noData.setVisible(true)
                }
                ShowInUI.EmptyNoMatches -> {
                    noData.setText(R.string.tNoMatchesFound)
                    noData.setVisible(true)
                }
                else -> {
                    noData.setVisible(false)
                }
            }
            recycler.setVisible(it == ShowInUI.Recycler)
        }

        // The indexer stream toggles the recycler's alphabet index independently of which layout
        // state is visible.
        presenter.isIndexerVisible().subscribeOnStart(mStartStopDisposables) {
            recycler.setAlphabetIndexerVisibility(it)
        }
    }


    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)

        // onCreate only checks whether this key exists; the stored value is never read.
        stateBundle.putString(SCREEN_STATE, "x")
        stateBundle.putParcelable(RECYCLER_STATE, recycler.layoutManager?.onSaveInstanceState())
    }

    /**
     * The Result carries the bundle from onCreate so the receiver can match the picked contact to
     * the request that opened the screen.
     */
    private fun onContactClicked(item: AndroidContact) = dismissWithObjectResult(Result(createBundle, item))


    override fun onPresenterEvent(event: PresenterEvent) {}
}
