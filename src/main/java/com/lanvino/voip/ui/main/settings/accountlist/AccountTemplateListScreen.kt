/*
 * Shows the account template list screen, connecting an AccountTemplateListAdapter over the
 * presenter's items to a search view and to presenter events. The presenter is subscribed only
 * between onResume and onPause, so reload and failure events reach the screen only while it is
 * resumed. A tapped template is checked by the presenter: an error is shown as a toast, and a
 * verified template closes the screen with a Result. The search view state and the list scroll
 * position are saved in onSaveState and restored in onCreate.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.os.Bundle
import android.view.MenuItem

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.voip.R

@Layout(R.layout.account_template_list_screen_p)
@Menu(R.menu.account_template_list_menu)
class AccountTemplateListScreen : AbstractScreen<AccountTemplateListPresenter>() {

    /**
     * Object result passed to dismissWithObjectResult when a template passes
     * presenter.verifySelection.
     */
    class Result(val accountTemplate: AccountTemplate)

    @InjectView(R.id.account_template_list_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.account_templates_list)
    private lateinit var mList: RecyclerView

    private lateinit var mAdapter: AccountTemplateListAdapter

    private val branding: Branding get() = BriaGraph.branding

    override fun onCreate(stateBundle: Bundle?) {
        super.onCreate(stateBundle)

        // The adapter keeps the presenter's items list as given, so LIST_RELOADED only has to call
        // notifyDataSetChanged to redraw it.
        mAdapter = AccountTemplateListAdapter(presenter.items, ::onTemplateClicked, branding)

        mList.layoutManager = PatchedLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The scroll state is restored on the new layout manager before the adapter is attached;
        // on first creation the bundle is null and nothing is restored.
        mList.layoutManager?.onRestoreInstanceState(stateBundle?.getParcelable(KEY_LAYOUT_STATE))
        mList.adapter = mAdapter

        initSearchView(stateBundle?.getBundle(SEARCH_VIEW_STATE))
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.unsubscribe()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)

        // The search view is only closed and its handler removed when the screen is finishing; a
        // plain stop keeps both.
        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // These keys must match the ones read in onCreate and initSearchView.
        stateBundle.putBundle(SEARCH_VIEW_STATE, mSearchView.saveState())
        stateBundle.putParcelable(KEY_LAYOUT_STATE, mList.layoutManager?.onSaveInstanceState())
    }

    override fun onPresenterEvent(which: PresenterEvent) {

        // Events of any type other than AccountTemplateListPresenter.Events fail the cast.
        ensure exhaustive when (which.type as AccountTemplateListPresenter.Events) {
            AccountTemplateListPresenter.Events.ITSP_LOADING_FAILED -> toastLong(R.string.tAccTemplates_ITSPFailed)
            is AccountTemplateListPresenter.Events.LIST_RELOADED -> mAdapter.notifyDataSetChanged()
        }
    }

    private fun onTemplateClicked(item: AccountTemplateListItemData.Template) {

        val response = presenter.verifySelection(item)

        ensure exhaustive when(response) {
            is AccountTemplateListPresenter.VerifySelectionResult.Error -> toastLong(response.text)
            is AccountTemplateListPresenter.VerifySelectionResult.Verified -> dismissWithObjectResult(Result(response.template))
        }
    }

    override fun getPresenterClass() = AccountTemplateListPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAccountTypes)

    override fun onMenuItemClick(menuItem: MenuItem) =
        when (menuItem.itemId) {
            R.id.account_template_list_menu_search -> {
                mSearchView.open(true)
                true
            }
            else -> super.onMenuItemClick(menuItem)
        }

    private fun initSearchView(stateBundle: Bundle?) {
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun searchFor(searchString: String) = presenter.filterBy(searchString)

            override fun onOpened() = Unit
            override fun onClosed() = Unit
            override fun onClear() = Unit
        })

        // A zero interval passes each query change straight to presenter.filterBy.
        mSearchView.setDelayedSearchInterval(0)
        // The retry count and filter are reset each time the screen is created, before any saved
        // search state is restored.
        presenter.resetRetryCount()
        presenter.resetFilter()

        mSearchView.restoreState(stateBundle)
    }

    companion object {
        private const val KEY_LAYOUT_STATE = "KEY_LAYOUT_STATE"
        private const val SEARCH_VIEW_STATE = "SEARCH_VIEW_STATE"
    }
}
