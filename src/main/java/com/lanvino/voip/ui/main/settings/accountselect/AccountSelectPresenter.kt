/*
 * Provides the account chooser's rows, built anew on every read of items from the configured
 * filter, the selected id and the badge flag. Both setAccountListConfig and any account change
 * fire ACCOUNT_LIST_CHANGED, and the screen reads items in response. The change observer is
 * attached only between onSubscribe and onUnsubscribe.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * Lists the accounts that pass the configured filter, marking the initially selected one.
 */
class AccountSelectPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ACCOUNT_LIST_CHANGED
    }

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    /**
     * Until setAccountListConfig runs, every account is listed, the selected id is -1 and no
     * badges are shown.
     */
    private var filter: IAccountsFilter = AccountsFilter.ALL
    private var selectedAccountId = -1
    private var showBadgeInfo = false

    val items: List<AccountSelectListItem>
        get() = accounts.getAccounts(filter).map {
            AccountSelectListItem(it, it.id == selectedAccountId, showBadgeInfo)
        }

    private val accountsChangeObserver = IAccountsChangeObserver {
        firePresenterEvent(Events.ACCOUNT_LIST_CHANGED)
    }

    fun setAccountListConfig(filter: IAccountsFilter, selectedAccountId: Int, showBadgeInfo: Boolean) {
        this.filter = filter
        this.selectedAccountId = selectedAccountId
        this.showBadgeInfo = showBadgeInfo
        firePresenterEvent(Events.ACCOUNT_LIST_CHANGED)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        accounts.attachChangeObserver(accountsChangeObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        accounts.detachChangeObserver(accountsChangeObserver)
    }
}
