/*
 * Works out which actions one phone number offers on one chosen account and carries out the one
 * picked. setConfiguration must come first: it picks the account, stores the number and name,
 * rebuilds items and asks the screen to refresh. onActionSelected then places a call or opens the
 * chat or dialer through presenter events, and does nothing while no number is set. The account
 * picker's visibility is a separate stream that follows account changes.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.types.EAccountType
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import io.reactivex.Observable

/**
 * What can be done with one phone number of a contact, on one account: call, video call, send an
 * SMS, or edit the number in the dialer first.
 */
class PhoneNumberActionsPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        REFRESH_SCREEN,
        SHOW_DIALER,
        SHOW_INFO,
        DISMISS_DIALOG,
        GO_TO_CHAT
    }

    enum class Action {
        CALL,
        VIDEO_CALL,
        SEND_SMS,
        EDIT_BEFORE_CALL
    }

    class Item(val action: Action, val text: String)

    /**
     * Each of these getters reads BriaGraph on every access instead of keeping a reference.
     */
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val settings: Settings
        get() = BriaGraph.settings
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val canUseVideoWithAccount: (Account) -> Boolean
        get() = BriaGraph::canUseVideoWithAccount

    /** Active SIP accounts and registered SMS API accounts: those the actions can use. */
    private fun usableAccounts(): List<Account> = accounts.getAccounts { account ->
        AccountsFilter.ACTIVE_SIP.pass(account) || (account.type == EAccountType.SmsApi && account.isActive)
    }

    /**
     * Set by setConfiguration. It is null only when the id, the primary account and the usable
     * accounts all yield nothing, and then only EDIT_BEFORE_CALL is offered.
     */
    private var account: Account? = null
    private var phoneNumber: PhoneNumber? = null
    private var contactName: String = ""

    var items: List<Item> = emptyList()
        private set

    val activeAccountName: String
        get() = account?.nickname ?: ""

    /**
     * The account with this id (the primary account for -1 or an unknown id), the number and the
     * contact's name; the actions are rebuilt for them.
     */
    fun setConfiguration(accountId: Int, number: PhoneNumber?, name: String?) {
        // Falls back in order: the account with this id, then the primary account, then the first
        // usable account. For example, an id matching no account with no primary set gives the
        // first active SIP or active SMS API account.
        account = accounts.getAccount(accountId) ?: accounts.primaryAccount ?: usableAccounts().firstOrNull()
        phoneNumber = number
        contactName = name ?: ""
        items = buildItems()
        firePresenterEvent(Events.REFRESH_SCREEN)
    }

    /**
     * The order is fixed: call, video, SMS, edit. A SIP account that allows video, has IsSMS set
     * and has the global Sms setting on gets four items. An SMS API account gets only SEND_SMS and
     * EDIT_BEFORE_CALL.
     */
    private fun buildItems(): List<Item> {
        val account = account
        val list = ArrayList<Item>()
        if (account != null && account.type == EAccountType.Sip) {
            list.add(Item(Action.CALL, getString(R.string.tPhoneActionCall)))
            if (canUseVideoWithAccount(account)) {
                list.add(Item(Action.VIDEO_CALL, getString(R.string.tPhoneActionVideoCall)))
            }
        }
        // SMS is offered for any SMS API account, or for an account flagged IsSMS, but only while
        // the global Sms setting is also on.
        if (account != null && (account.type == EAccountType.SmsApi
                    || (account.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms)))) {
            list.add(Item(Action.SEND_SMS, getString(R.string.tSendSms)))
        }
        list.add(Item(Action.EDIT_BEFORE_CALL, getString(R.string.tPhoneActionEditBeforeCall)))
        return list
    }

    /** The account can be changed when more than one account can be used; follows the accounts. */
    fun isAccountPickerVisible(): Observable<Boolean> =
        AccountsFlowable(accounts).getFlowable().map { usableAccounts().size > 1 }.toObservable()

    /**
     * Returns silently when setConfiguration gave no number. Without an account, calls still go
     * out with an empty account name.
     */
    fun onActionSelected(item: Item) {
        val number = phoneNumber ?: return
        val accountName = account?.nickname ?: ""
        when (item.action) {
            Action.CALL -> callResult(phoneCtrl.call(number.number, accountName, contactName, CallData.ECallType.Generic))
            Action.VIDEO_CALL -> callResult(phoneCtrl.callVideo(number.number, accountName, contactName))
            Action.SEND_SMS -> {
                // The chat needs the account's identifier, so SEND_SMS does nothing without an
                // account.
                val account = account ?: return
                val bundle = Bundle()
                bundle.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account.identifier)
                // The conversation type follows the account type: an SMS API account opens an
                // SMS_API conversation, and any other account opens a plain SMS one.
                bundle.putInt("CONVERSATION_TYPE",
                    if (account.type == EAccountType.SmsApi) ChatType.SMS_API.typeId else ChatType.SMS.typeId)
                bundle.putStringArrayList("SMS_NUMBERS", arrayListOf(number.number))
                firePresenterEvent(Events.GO_TO_CHAT, bundle)
            }
            Action.EDIT_BEFORE_CALL -> {
                val bundle = Bundle(1)
                bundle.putString(DialerScreen.KEY_DIAL_NUMBER, number.number)
                firePresenterEvent(Events.SHOW_DIALER, bundle)
            }
        }
    }

    /**
     * Only the two call actions come here: a placed call closes the dialog, and a refused one
     * shows the phone controller's last error description.
     */
    private fun callResult(placed: Boolean) {
        if (placed) {
            firePresenterEvent(Events.DISMISS_DIALOG)
        } else {
            firePresenterEvent(Events.SHOW_INFO, phoneCtrl.lastError.description)
        }
    }
}
