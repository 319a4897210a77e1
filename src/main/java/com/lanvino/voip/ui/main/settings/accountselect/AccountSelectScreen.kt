/*
 * Shows a titled list of accounts narrowed by a filter chosen through the arguments bundle, and
 * closes with a Result holding the account the user taps. Both onCreate and onNewConfig read the
 * bundle and pass the presenter its filter, preselected account id and badge flag. The adapter
 * starts from presenter.items and is refilled with them on each ACCOUNT_LIST_CHANGED event. The
 * screen subscribes to the presenter in onStart and unsubscribes in onStop.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * When user selects an account in the list, it just dismisses screen
 * with a [Result] holding the Account object. So owner has to check the result.
 */
@Layout(R.layout.account_select_list_v2)
class AccountSelectScreen : AbstractScreen<AccountSelectPresenter>() {
    class Result(val account: Account)
    /**
     * Callers pass one of these under KEY_FILTER as a Serializable, and findAccountFilter maps
     * each constant to exactly one accounts filter.
     */
    enum class FilterType {
        FILTER_ALL,
        FILTER_SIP_ACTIVE,
        ActiveSipOrSmsApi,
        FILTER_SIP_ENABLED,
        FILTER_IM_ACTIVE_NO_HARDWIRED,
        FILTER_SMS_ACTIVE
    }
    
    @InjectView(R.id.account_select_list)
    private lateinit var recycler: RecyclerView
    @InjectView(R.id.dialog_screen_title)
    private lateinit var title: TextView
    private lateinit var adapter: AccountSelectListAdapter
    private val coloring: Coloring
        get() = BriaGraph.coloring
    private val branding: Branding
        get() = BriaGraph.branding

    override fun onPresenterEvent(event: PresenterEvent) {
        // Only ACCOUNT_LIST_CHANGED is acted on, by replacing the adapter's items with the
        // presenter's current list; every other event type is ignored.
        when (event.type as AccountSelectPresenter.Events) {
            AccountSelectPresenter.Events.ACCOUNT_LIST_CHANGED -> adapter.setItems(presenter.items)
            else -> {}
        }
    }

    override fun getPresenterClass() = AccountSelectPresenter::class.java

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // This runs before the adapter is built, so the presenter already holds the filter,
        // selection and badge flag when presenter.items is read on the next line.
        applyScreenConfig(args)
        // The default chooser text is used when args is null or holds no KEY_TITLE string.
        title.text = args?.getString(KEY_TITLE) ?: getString(R.string.tAccChooserDialog)
        // A click on a row reaches onItemClick, which closes the screen.
        adapter = AccountSelectListAdapter(presenter.items, this::onItemClick, coloring, branding)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
    }

    override fun onNewConfig(args: Bundle) {
        super.onNewConfig(args)
        applyScreenConfig(args)
        // Unlike onCreate, this does not write KEY_TITLE into the title view, so new args change
        // the filter and selection but not that heading.
        updateTitle()
    }

    /**
     * Returning null leaves the heading to the title TextView filled in onCreate.
     */
    override fun getTitle(): String? {
        return null
    }

    private fun applyScreenConfig(args: Bundle?) {
        // The safe cast turns a missing key, or a value of another type, into null, so FILTER_ALL
        // is used in both cases.
        val filterTypeName = args?.getSerializable(KEY_FILTER) as? FilterType
        val filterType = filterTypeName ?: FilterType.FILTER_ALL
        // -1 means no preselected account, whether args is null or the key is absent.
        val selectedIid = args?.getInt(KEY_SELECTED_ACCOUNT, -1) ?: -1
        val showBadgeInfo = args?.getBoolean(KEY_SHOW_BADGE_INFO, false) ?: false
        presenter.setAccountListConfig(findAccountFilter(filterType), selectedIid, showBadgeInfo)
    }

    override fun onStart(args: Bundle?) {
        super.onStart(args)
        presenter.subscribe(this)
    }

    override fun onStop(removing: Boolean) {
        super.onStop(removing)
        presenter.unsubscribe()
    }

    /**
     * The when is exhaustive, so a new FilterType constant needs a branch here. ActiveSipOrSmsApi
     * creates a new filter object on each call, while every other branch returns a shared
     * AccountsFilter constant.
     */
    private fun findAccountFilter(filterType: FilterType): IAccountsFilter {
        return when (filterType) {
            FilterType.FILTER_SIP_ENABLED -> AccountsFilter.ENABLED_SIP
            FilterType.FILTER_SMS_ACTIVE -> AccountsFilter.ACTIVE_SMS
            FilterType.FILTER_IM_ACTIVE_NO_HARDWIRED -> AccountsFilter.ACTIVE_IM_NO_HARDWIRED
            FilterType.FILTER_SIP_ACTIVE -> AccountsFilter.ACTIVE_SIP
            FilterType.ActiveSipOrSmsApi -> ActiveSipOrSmsApiFilter()
            FilterType.FILTER_ALL -> AccountsFilter.ALL
        }
    }

    private fun onItemClick(item: AccountSelectListItem) {
        // The owner receives the chosen account only through this object result.
        dismissWithObjectResult(Result(item.account))
    }

    /**
     * Callers build the bundle that applyScreenConfig and onCreate read with these keys. The
     * stored types must match what those methods read: String, Serializable FilterType, Int and
     * Boolean.
     */
    companion object {
        const val TAG = "AccountSelectScreen"
        const val KEY_TITLE = "SCREEN_TITLE" //title of Screen (String)
        const val KEY_FILTER = "ACCOUNT_FILTER" //account list filter type (Enum)
        const val KEY_SELECTED_ACCOUNT = "ACCOUNT_ID" //id of initially selected account (int)
        const val KEY_SHOW_BADGE_INFO = "SHOW_BADGE_INFO" //check if should show badge (bool)
    }
}
