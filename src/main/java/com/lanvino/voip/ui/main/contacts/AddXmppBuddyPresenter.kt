/*
 * Handles the form for adding an XMPP buddy. parseBundle stores the target account identifier and
 * may prefill the address. saveButtonClicked checks the input, resolves the account, fires
 * SaveStart and sends the add request; on success, awaitBuddy watches the buddy list until the new
 * entry shows up or time runs out. Each outcome goes through finish, which fires SaveEnd and then
 * one result event. The saving subscription is the only state shared between calls, and it is
 * disposed before each new wait and on destroy.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Adds an XMPP buddy on one account: the roster request goes out, then the buddy is awaited in the
 * buddy list for a while.
 */
class AddXmppBuddyPresenter : AbstractPresenter() {

    /**
     * SaveStart and SaveEnd bracket one save attempt, and BuddySaved or ShowMessage follows
     * SaveEnd with its outcome.
     */
    sealed class Events : IPresenterEventTypeEnum {
        object SaveStart : Events()
        object SaveEnd : Events()
        class BuddySaved(val buddy: XmppBuddy) : Events()
        class ShowMessage(val message: String) : Events()
        class UpdateImAddress(val imAddress: String) : Events()
    }

    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    private var accountIdentifier: String? = null
    private var saving: Disposable? = null

    /**
     * Launch arguments: the account (KEY_ACCOUNT_IDENTIFIER) and an address to prefill
     * (KEY_REMOTE_ADDRESS).
     */
    fun parseBundle(bundle: Bundle) {
        accountIdentifier = bundle.getString("KEY_ACCOUNT_IDENTIFIER")
        bundle.getString("KEY_REMOTE_ADDRESS")?.let { firePresenterEvent(Events.UpdateImAddress(it)) }
    }

    /**
     * The ?: also catches a lookup that returns null, so an unknown identifier falls back to the
     * ACTIVE_XMPP account just as a missing one does.
     */
    private val account: Account?
        get() = accountIdentifier?.let { accounts.getAccount(it) } ?: accounts.getAccount(AccountsFilter.ACTIVE_XMPP)

    fun saveButtonClicked(userName: String, displayName: String) {
        // An empty user name is ignored without any event, so SaveStart is never fired for it.
        if (TextUtils.isEmpty(userName)) {
            return
        }
        val account = account
        if (account == null) {
            firePresenterEvent(Events.ShowMessage(getString(R.string.tAddingXmppBuddyWithoutActiveAccount)))
            return
        }
        // From here every branch ends in finish, either directly or through the wait, so SaveEnd
        // closes the save unless the wait is disposed first.
        firePresenterEvent(Events.SaveStart)
        // Any result other than the three named shows the generic add failure message.
        when (xmppBuddies.addXmppBuddy(account, userName, displayName)) {
            AddNewXmppBuddyResult.OK -> awaitBuddy(account, userName)
            AddNewXmppBuddyResult.BuddyAlreadyExists -> finish(AddBuddyFail.Error(getString(R.string.tBuddyAlreadyExists)))
            AddNewXmppBuddyResult.AccountNotFound -> finish(AddBuddyFail.Error(getString(R.string.tAddingXmppBuddyWithoutActiveAccount)))
            else -> finish(AddBuddyFail.Error(getString(R.string.tAddXMPPBuddyFailure)))
        }
    }

    /**
     * The buddy counts as saved once the buddy list holds it (address compared without case; a
     * user name without domain gets the account's domain); after 10 seconds it is a timeout.
     */
    private fun awaitBuddy(account: Account, userName: String) {
        saving?.dispose()
        saving = xmppBuddies.buddiesFlowable
            .map { buddies ->
                buddies.filter { buddy ->
                    buddy.key.accountIdentifier == account.identifier &&
                            (buddy.imAddress.equals(userName, true) || buddy.imAddress.substringBefore('@').equals(userName, true))
                }
            }
            .filter { it.isNotEmpty() }
            .map { it.first() }
            .firstOrError()
            .timeout(10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ buddy -> finish(AddBuddySuccess(buddy)) }, { finish(AddBuddyFail.Timeout) })
    }

    private fun finish(result: AddBuddyResult) {
        firePresenterEvent(Events.SaveEnd)
        when (result) {
            is AddBuddySuccess -> firePresenterEvent(Events.BuddySaved(result.buddy))
            is AddBuddyFail.Error -> firePresenterEvent(Events.ShowMessage(result.message))
            AddBuddyFail.Timeout, AddBuddyFail.UnknownError -> firePresenterEvent(Events.ShowMessage(getString(R.string.tAddXMPPBuddyFailure)))
        }
    }

    override fun onDestroy() {
        saving?.dispose()
        super.onDestroy()
    }
}
