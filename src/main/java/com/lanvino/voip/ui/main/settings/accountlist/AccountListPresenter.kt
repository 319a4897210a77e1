/*
 * Publishes the account list through a BehaviorSubject, rebuilding it whenever the accounts change
 * or an account's registration state changes. The observers are attached in onCreate and detached
 * in onDestroy. A delete copies the account's settings aside and empties its slot setting, and
 * revertUndoAccount writes the copy back into the same slot. Enabling goes through an account data
 * transaction, and setting the primary account goes through the accounts. Results are reported to
 * the screen as presenter events.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The accounts, in slot order, with their enabling, deleting (undoable until the undo is
 * forgotten) and choosing the primary account.
 */
class AccountListPresenter : AbstractPresenter() {

    sealed class Events : IPresenterEventTypeEnum {
        class AccountDeleteSuccess(val message: String) : Events()
        class Toast(val message: String) : Events()
    }

    sealed class Item {
        class AccountItem(val account: Account, val isPrimary: Boolean) : Item() {
            val id: Int get() = account.id
        }
    }

    /** A deleted account: its slot and its settings, to put back on undo. */
    private class UndoAccount(val id: Int, val settings: Map<EAccountSetting, Any?>)

    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val settings: Settings
        get() = BriaGraph.settings

    /**
     * Starts with an empty list, so getCachedData and any new subscriber get a value at once;
     * later subscribers receive the latest list.
     */
    private val data: BehaviorSubject<List<Item>> = BehaviorSubject.createDefault(emptyList())
    /**
     * Holds only the most recent deletion; a second delete replaces it, so only the last one can
     * be undone.
     */
    private var undoAccount: UndoAccount? = null

    private val changeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) = reload()
    }

    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) = reload()

        // Channel state changes do not alter the rows, so they cause no reload.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId,
                                           state: IRegistrationChannelState) = Unit
    }

    override fun onCreate() {
        super.onCreate()
        accounts.attachChangeObserver(changeObserver)
        accounts.attachStateObserver(stateObserver)
        // Runs after attaching, so the first list is published and later changes each cause a
        // fresh one.
        reload()
    }

    override fun onDestroy() {
        accounts.detachChangeObserver(changeObserver)
        accounts.detachStateObserver(stateObserver)
        super.onDestroy()
    }

    private fun reload() {
        val primary = accounts.primaryAccount
        // The primary account is matched by reference (===), not by id.
        data.onNext(accounts.accounts.map { Item.AccountItem(it, it === primary) })
    }

    /** The list as it is now. */
    fun getCachedData(): List<Item> = data.value ?: emptyList()

    /** The list now and after each change. */
    fun getData(): Observable<List<Item>> = data

    /**
     * distinctUntilChanged emits only when the list switches between empty and non-empty; going
     * from two accounts to three emits nothing.
     */
    fun getNoAccountsVisible(): Observable<Boolean> = data.map { it.isEmpty() }.distinctUntilChanged()

    fun getRecyclerVisible(): Observable<Boolean> = data.map { it.isNotEmpty() }.distinctUntilChanged()

    fun shouldShowAddButton(): Boolean = !settings.getBool(ESetting.FeatureHideAddAccountButton)

    fun canShowAccountDetails(account: Account): Boolean = !account.getBool(EAccountSetting.Hardwired)

    /**
     * Requires the feature not to be disabled, the account to be enabled, and the account not to
     * be the primary already.
     */
    fun canSetAsPrimary(account: Account): Boolean =
        !settings.getBool(ESetting.FeatureDisableChangeDefaultAccount) && account.isEnabled &&
                accounts.primaryAccount !== account

    /** Provisioned accounts can't be deleted when provisioning says so. */
    fun canDeleteAccount(account: Account): Boolean =
        !(settings.getBool(ESetting.FeatureHideDeleteProvAccount) &&
                account.getEnum(EAccountSetting.TemplateType, EAccTemplateType::class.java) == EAccTemplateType.Provisioned)

    fun setPrimary(account: Account) {
        accounts.setPrimaryAccount(account)
        firePresenterEvent(Events.Toast(getString(R.string.tAccountListPrimarySet, name(account))))
    }

    fun deleteAccount(account: Account) {
        // HashMap's copy constructor takes a snapshot before the slot is emptied, so the undo
        // keeps the settings as they were at deletion.
        undoAccount = UndoAccount(account.id, HashMap<EAccountSetting, Any?>(account.data.accountSettings))
        // An empty slot removes the account.
        settings.set(slot(account.id), null)
        firePresenterEvent(Events.AccountDeleteSuccess(getString(R.string.tAccountListDeleted, name(account))))
    }

    /** Puts the account deleted last back into its slot. */
    fun revertUndoAccount() {
        val undo = undoAccount ?: return
        // Cleared before the restore, so a second revert does nothing.
        undoAccount = null
        settings.set(slot(undo.id), undo.settings)
    }

    fun forgetUndoAccount() {
        undoAccount = null
    }

    fun setAccountEnabled(account: Account, enabled: Boolean) {
        // Only the Enabled setting is set in the transaction that updateAccount applies.
        accounts.updateAccount(account, account.data.transaction.set(EAccountSetting.Enabled, enabled))
    }

    fun getAccountDebugInfo(identifier: String): String {
        // An unknown identifier gives an empty string.
        val account = accounts.getAccount(identifier) ?: return ""
        return "$account\nState: ${account.state}\n${account.data}"
    }

    private fun name(account: Account): String =
        account.nickname.takeUnless { it.isNullOrEmpty() } ?: account.identifier

    /**
     * The slot setting's name is "Account" followed by the id; for example, id 3 gives
     * ESetting.Account3. valueOf throws IllegalArgumentException if there is no such constant.
     */
    private fun slot(id: Int): ESetting = ESetting.valueOf("Account$id")
}
