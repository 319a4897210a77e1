/*
 * Backs the dialer screen by turning account registration, push and call-log sync state into
 * display data, and by routing a typed number into a new call, an added call or a transfer
 * depending on phone state. A dial request enters through dial(String), which may choose an
 * account through provisioning dial plans, and then goes to dial(String, Account?), which branches
 * on the transfer flag and the live call count before it validates the number and calls
 * PhoneController. The view learns of every outcome only through fired Events:
 * REFRESH_NUMBER_TO_DIAL clears or fills the field, SHOW_MESSAGE reports errors and DIAL_FINISHED
 * signals success. Observers attached in onSubscribe and detached in onUnsubscribe turn account
 * changes and call-log sync state into refresh events. T9 filtering runs on a background worker
 * that stores its result in t9Data before firing DATA_LOADED, and an account-picker round trip
 * keeps its request in mPendingDial between getAccountSelectData and finishAccountSelection.
 */
package com.lanvino.voip.ui.main.dialer

import android.content.ContentResolver
import android.media.AudioManager
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import android.view.KeyEvent

import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.T9DataProvider
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Validator
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.reflect.KFunction

/**
 * Subclasses can override getVMStatus, dial(String), getLastCalled and fireToUnknowError; redial
 * is protected so subclasses can reuse it.
 */
open class DialerPresenter : AbstractPresenter() {

    /**
     * getVMStatus picks one of these in a fixed priority: Hidden first, then GrabCall, then
     * QuickStartMenu or VoiceMail.
     */
    enum class EVMStatus {Hidden, VoiceMail, GrabCall, QuickStartMenu}

    /**
     * Only SHOW_MESSAGE and REFRESH_NUMBER_TO_DIAL are fired with a string payload here, where an
     * empty string clears the number field; the other events carry nothing.
     */
    enum class Events : IPresenterEventTypeEnum {
        REFRESH_VOICE_MAIL_ICON, REFRESH_DIAL_BUTTON, REFRESH_ACCOUNT_INFO,
        REFRESH_NUMBER_TO_DIAL, SHOW_MESSAGE, DIAL_FINISHED, DATA_LOADED
    }

    // dial request waiting for the account selection result: (dial with selected account, number)
    private var mPendingDial: Pair<Boolean, String>? = null
    var savedTypedNumber: String = ""
    var isDtmfMode = false
    /**
     * Each dependency below is a getter that reads BriaGraph on every access instead of caching a
     * reference when the presenter is built.
     */
    private val settings: ISettingsReader<ESetting> get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val networkStateReceiver: NetworkStateReceiver get() = BriaGraph.networkStateReceiver
    private val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val audioManager: AudioManager? get() = BriaGraph.systemServices.audioManager
    private val contactsDB: ContactsDB get() = BriaGraph.contactsDB
    private val callLogRemoteStorage: CallLogRemoteStorage get() = BriaGraph.remoteCallLogStorage
    private val contentResolver: ContentResolver get() = BriaGraph.contentResolver
    private val branding: Branding get() = BriaGraph.branding
    private val androidContactsRepository: AndroidContactsRepository get() = BriaGraph.androidContactsRepository
    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val sipBuddies: SipBuddies get() = BriaGraph.sipBuddies
    /**
     * This is a bound reference to BriaGraph::getString; it is cast to (Int) -> String when the T9
     * provider is built, which is why that cast carries the unchecked suppression.
     */
    private val getStringFunction: KFunction<String> get() = BriaGraph::getString
    /**
     * This is set in onSubscribe and disposed in onUnsubscribe, and it stays null until the first
     * subscribe.
     */
    private var callLogDisp: Disposable? = null

    /**
     * This reads through Settings.get(context) rather than the settings getter used elsewhere in
     * the class.
     */
    fun getAccountBalanceTimeInterval(): Int = Settings.get(context).getInt(ESetting.AccountBalanceTimeInterval)

    val primaryAccount: Account? get() = accounts.primaryAccount

    /**
     * A new AccountInfo is built on every read, so callers should re-read after
     * REFRESH_ACCOUNT_INFO instead of holding the object.
     */
    val accountInfo: AccountInfo
        get() {
            val info = AccountInfo()
            val primaryAccount: Account? = accounts.primaryAccount
            // Without a primary account only the name, status text and disabled icon are set, so
            // the push and sync icons keep AccountInfo's defaults; the text tells apart no SIP
            // accounts at all from SIP accounts with none primary.
            if (primaryAccount == null) {
                info.accountName = ""
                val acs: List<Account> = accounts.getAccounts(AccountsFilter.SIP)
                if (acs.isEmpty()) {
                    info.accountStatus = getString(R.string.tNoSipActiveAccount)
                } else {
                    info.accountStatus = getString(R.string.tPrimaryAccountDisabled)
                }
                info.accountStatusIconResId = R.drawable.account_status_disabled
            } else {
                info.accountName = primaryAccount.getStr(EAccountSetting.AccountName)
                // For tunnel accounts getSipState reports Registered whatever the SIP channel
                // says, so they show as registered here.
                val sipState = getSipState(primaryAccount)
                val pushState = getPushState(primaryAccount)
                // Any state outside these four branches leaves the status icon and text at
                // AccountInfo's defaults.
                when (sipState) {
                    ERegistrationState.Unregistering, ERegistrationState.Unregistered -> {
                        info.accountStatusIconResId = R.drawable.account_status_disabled
                        info.accountStatus = getString(R.string.tPrimaryAccountDisabled)
                    }
                    ERegistrationState.Registering -> {
                        info.accountStatusIconResId = R.drawable.account_status_trying_to_register
                        info.accountStatus = getString(R.string.tPrimaryAccountTryingToRegister)
                    }
                    // An outbound-only registration gets the outbound icon, but the text is raised
                    // to plain "registered" when some active SIP account is fully Registered; for
                    // example, a primary that is outbound-only plus a second active account that
                    // is Registered shows the outbound icon with the registered text.
                    ERegistrationState.Registered -> if (primaryAccount.getChannelState(ERegistrationChannel.Sip) ===
                            ESipRegistrationState.RegisteredOutboundOnly) {
                        info.accountStatusIconResId = R.drawable.account_status_registred_outgoing
                        info.accountStatus = getString(R.string.tPrimaryAccountRegisteredOutbound)
                        // This local list shadows the accounts property, so this.accounts is
                        // needed to reach the repository.
                        val accounts: List<Account> = this.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
                        for (it in accounts) {
                            if (it.getChannelState(ERegistrationChannel.Sip) === ESipRegistrationState.Registered) {
                                info.accountStatus = getString(R.string.tPrimaryAccountRegistered)
                                break
                            }
                        }
                    } else {
                        info.accountStatusIconResId = R.drawable.account_status_registred
                        info.accountStatus = getString(R.string.tPrimaryAccountRegistered)
                    }
                    ERegistrationState.RegistrationFailed -> {
                        info.accountStatusIconResId = R.drawable.account_status_registration_failed
                        info.accountStatus = getString(R.string.tPrimaryAccountRegistrationFailed)
                    }
                    else -> {}
                }
                // An empty PushServerUrl hides the push indicator behind a transparent drawable.
                // Otherwise the icon is disabled-push unless the account is enabled and uses push;
                // in that case only RegistrationFailed shows the error icon, and every other push
                // state, including Unregistered and Registering, shows the registered icon.
                if (TextUtils.isEmpty(settings.getStr(ESetting.PushServerUrl))) {
                    info.accountPushIconResId = R.drawable.transparent
                } else {
                    info.accountPushIconResId = if (primaryAccount.isEnabled
                            && primaryAccount.getBool(EAccountSetting.UsePushNotifications)) {
                        if (pushState === ERegistrationState.RegistrationFailed) {
                            R.drawable.account_status_error_push
                        } else {
                            R.drawable.account_status_registred_push
                        }
                    } else {
                        R.drawable.account_status_disabled_push
                    }
                }
                // The sync icon is set only when both settings are on; otherwise
                // syncStatusIconResId keeps its default.
                if (settings.getBool(ESetting.FeatureRemoteSync) &&
                        settings.getBool(ESetting.UseCallHistoryStrettoSync)) {
                    info.syncStatusIconResId =
                            if (callLogRemoteStorage.getCurrentState() === ERemoteSyncState.Connected) {
                                R.drawable.im_sync_status_registred
                            } else {
                                R.drawable.im_sync_status_notregistred
                            }
                }
            }
            info.isAccountSelectionPossible = false

            // Selection is offered only when more than one enabled SIP account exists. For
            // example, three accounts with a single enabled SIP account give false.
            if (accounts.getAccounts().size > 1) {
                val enabled = accounts.getAccounts(AccountsFilter.ENABLED_SIP)
                if (enabled.size > 1) {
                    info.isAccountSelectionPossible = true
                }
            }
            return info
        }
    /**
     * This mirrors PhoneController's about-to-transfer flag, which setTransfer sets and setDial
     * clears; while it is true, dial routes through processTransfer.
     */
    val isTransfer: Boolean
        get() = phoneCtrl.isAboutToTransfer

    /**
     * The order of checks matters: the hide setting beats grab call, and grab call beats the quick
     * start menu. Without collaboration the menu is offered only when the provider returns more
     * than one item, so a single item falls back to VoiceMail.
     */
    open fun getVMStatus(): EVMStatus =
            if (settings.getBool(ESetting.FeatureHideVoiceMailButton)) {
                EVMStatus.Hidden
            } else if (settings.getBool(ESetting.GrabCallShowOnDialpad) &&
                    settings.getBool(ESetting.GrabCallEnabled)) {
                EVMStatus.GrabCall
            } else {
                if (collaborationController.isCollabAvailable()) {
                    // with collaboration available the quick start menu is always offered
                    QuickStartDataProvider({ getString(it) }, networkStateReceiver, collaborationController, settings, accounts, phoneCtrl).getItems()
                    EVMStatus.QuickStartMenu
                } else {
                    val menu =
                            QuickStartDataProvider({ getString(it) }, networkStateReceiver, collaborationController, settings, accounts, phoneCtrl).getItems()
                    if (menu.size > 1) {
                        EVMStatus.QuickStartMenu
                    } else {
                        EVMStatus.VoiceMail
                    }
                }
            }

    /**
     * The colour comes from a string setting decoded by Coloring, so a change to that setting
     * shows up on the next call.
     */
    fun getBackgroundColor(): Int = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneNumberBackground))

    /**
     * This is true when the last T9 run found items, or when no filter text is set, so an empty
     * dialer counts as having data. t9Filter changes at once in filterT9 but t9Data only when the
     * worker finishes, so in between this reflects the old results.
     */
    fun isQuickSearchDataPresent(): Boolean = !t9Data.isEmpty() || t9Filter.isEmpty()

    /**
     * This attaches both account observers and subscribes to call-log sync state. Each emission
     * fires REFRESH_ACCOUNT_INFO and errors go to CrashInDebug; it must be paired with
     * onUnsubscribe or the observers stay attached.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountStateObserver)
        callLogDisp = callLogRemoteStorage.getState()
                .subscribe(Consumer { firePresenterEvent(Events.REFRESH_ACCOUNT_INFO) },
                        Consumer { t -> CrashInDebug.with(TAG, t) })
    }

    /**
     * This detaches in the reverse order of onSubscribe and disposes the sync subscription;
     * callLogDisp is not reset to null.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        accounts.detachStateObserver(mAccountStateObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
        if (callLogDisp != null) callLogDisp!!.dispose()
    }

    /**
     * This makes the next dial a transfer. The flag lives in PhoneController, not in this
     * presenter, so it outlasts this screen.
     */
    fun setTransfer() {
        phoneCtrl.setAboutToTransfer(true)
    }

    /**
     * The custom filter checks every account, not only SIP ones, and tunnel accounts pass because
     * getSipState treats them as Registered. The result is true when at least one passes.
     */
    fun canDial(): Boolean {
        return !accounts.getAccounts(object : IAccountsFilter {
            override fun pass(element: Account): Boolean {
                return getSipState(element) === ERegistrationState.Registered
            }
        }).isEmpty()
    }

    private fun getSipState(element: Account): ERegistrationState {
        return if (element.isStrettoTunnelAccountEnabled()) {
            ERegistrationState.Registered
        } else {
            element.getChannelState(ERegistrationChannel.Sip).state
        }
    }

    /**
     * PublicPush is preferred over LegacyPush; with neither channel the state is Unregistered,
     * which accountInfo shows with the registered-push icon when push is on.
     */
    private fun getPushState(element: Account): ERegistrationState {
        return if (element.channelExists(ERegistrationChannel.PublicPush) ) {
            element.getChannelState(ERegistrationChannel.PublicPush).state
        } else if (element.channelExists(ERegistrationChannel.LegacyPush) ) {
            element.getChannelState(ERegistrationChannel.LegacyPush).state
        } else {
            ERegistrationState.Unregistered
        }

    }

    /**
     * dial calls this only after processTransfer returns true, so a failed transfer leaves
     * transfer mode on and the next dial tries the transfer again.
     */
    fun setDial() {
        phoneCtrl.setAboutToTransfer(false)
    }

    /**
     * There are two modes. With dialWithSelected true, active SIP accounts are listed with no
     * preselection (-1) and the chosen one is used to dial. With it false, enabled SIP accounts
     * are listed with the primary preselected and the choice becomes primary. The request is
     * stored in mPendingDial, so this must run before the picker opens.
     */
    fun getAccountSelectData(dialWithSelected: Boolean, numberToDial: String): Bundle {
        val initialAccount = if (dialWithSelected) null else accounts.primaryAccount
        val bundle = Bundle(2)
        bundle.putSerializable("ACCOUNT_FILTER",
                if (dialWithSelected) AccountSelectScreen.FilterType.FILTER_SIP_ACTIVE
                else AccountSelectScreen.FilterType.FILTER_SIP_ENABLED)
        bundle.putInt("ACCOUNT_ID", initialAccount?.getId() ?: -1)
        bundle.putBoolean("SHOW_BADGE_INFO", true)
        mPendingDial = Pair(dialWithSelected, numberToDial)
        return bundle
    }

    /**
     * An unknown account id or a missing pending request does nothing, and mPendingDial is cleared
     * in every case, so an old request is never replayed by a later selection.
     */
    fun finishAccountSelection(accountId: Int) {
        val account: Account? = accounts.getAccount(accountId)
        if (account != null) {
            if (mPendingDial != null) {
                // android.util.Pair exposes its members as nullable platform types, hence the !!
                // on the stored Boolean.
                if (mPendingDial!!.first!!) {
                    dial(mPendingDial!!.second, account)
                } else {
                    accounts.setPrimaryAccount(account)
                }
            }
        }
        mPendingDial = null
    }

    /**
     * This requires more than one active SIP account, and the Accounts GUI element must not be
     * Hidden.
     */
    fun canChooseDialOutAccount(): Boolean =
            (accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size > 1
                    && ClientConfig.get().getGuiVisibility(EGuiElement.Accounts) !== EGuiVisibility.Hidden)

    fun disableNativeKeyboardOnDialpad(): Boolean {
        return settings.getBool(ESetting.DisableNativeKeyboardOnDialpad)
    }

    fun disableEditMenuOnDialpad(): Boolean {
        return settings.getBool(ESetting.DisableEditMenuOnDialpad)
    }

    fun hideInitialCursorOnDialpad(): Boolean {
        return settings.getBool(ESetting.HideInitialCursorOnDialpad)
    }

    /**
     * The primary account and the unchanged number are the default. The first enabled SIP account,
     * in getAccounts order, whose provisioning dial plan matches replaces both the account and the
     * number; if none matches, the primary is used, which may be null.
     */
    open fun dial(numberToDial: String) {
        var account: Account? = accounts.getPrimaryAccount()
        var resultNumber = numberToDial

        // The SIP filter is combined with isEnabled so that disabled accounts never rewrite or
        // claim the number.
        val listOfSipAccounts = accounts.getAccounts(IAccountsFilter { acc -> AccountsFilter.SIP.pass(acc) && acc.isEnabled })
        for (acc in listOfSipAccounts) {
            val dialPlan = ProvisioningDialPlan(acc.getStr(EAccountSetting.ProvisioningDialPlan))
            val apply = dialPlan.apply(resultNumber)
            if (apply.hasValue) {
                account = acc
                Log.d(TAG, "dialPlan: number before transformation: $resultNumber")
                resultNumber = apply.value!!.number
                Log.d(TAG, "dialPlan: number to dial: $resultNumber with sip acc ${acc.getIdentifier()}")
                break
            }

        }
        dial(resultNumber, account)
    }

    /**
     * The priority is fixed: the transfer flag first, then any existing call turns the dial into
     * an added call, and only with no calls does a new call start. processDial is given false
     * here, so it takes the plain call path.
     */
    fun dial(numberToDial: String, dialOutAccount: Account?) {
        if (isTransfer) {
            if (processTransfer(numberToDial, dialOutAccount)) {
                setDial()
            }
        } else if (phoneCtrl.getCallCount() > 0) {
            processAddCall(numberToDial, dialOutAccount)
        } else {
            processDial(numberToDial, dialOutAccount, false)
        }
    }

    open fun getLastCalled(): String {
        return phoneCtrl.getLastCalled()
    }

    /**
     * The keycode is mapped to a keypad string resource whose text is sent through the calls API.
     * An unknown keycode throws in debug mode; in other builds it is logged and nothing is sent.
     */
    fun sendDtmf(keycode: Int) {
        val id: Int
        when (keycode) {
            KeyEvent.KEYCODE_0 -> id = R.string.tKeypad0
            KeyEvent.KEYCODE_1 -> id = R.string.tKeypad1
            KeyEvent.KEYCODE_2 -> id = R.string.tKeypad2
            KeyEvent.KEYCODE_3 -> id = R.string.tKeypad3
            KeyEvent.KEYCODE_4 -> id = R.string.tKeypad4
            KeyEvent.KEYCODE_5 -> id = R.string.tKeypad5
            KeyEvent.KEYCODE_6 -> id = R.string.tKeypad6
            KeyEvent.KEYCODE_7 -> id = R.string.tKeypad7
            KeyEvent.KEYCODE_8 -> id = R.string.tKeypad8
            KeyEvent.KEYCODE_9 -> id = R.string.tKeypad9
            KeyEvent.KEYCODE_POUND -> id = R.string.tKeypadHash
            KeyEvent.KEYCODE_STAR -> id = R.string.tKeypadAstx
            else -> {
                val cfg = ClientConfig.get()
                if (cfg.isDebugMode) {
                    throw  IllegalArgumentException("Unknown DTMF keycode: $keycode")
                } else {
                    Log.e(TAG, "sendDtmf: Wrong keycode $keycode")
                    return
                }
            }
        }
        phoneCtrl.callsApi.sendDtmf(getString(id))
    }

    /**
     * Empty input does not place a call; redial puts the last number in the field instead. The
     * number is stripped according to StripDash and is rejected when the raw input starts with '@'
     * or the stripped form fails both validators. The field is cleared before the attempt, so it
     * stays empty even when the call fails.
     */
    private fun processDial(numberToDial: String, dialOutAccount: Account?, isUriWithHostPort: Boolean) {
        if (TextUtils.isEmpty(numberToDial)) {
            redial()
            return
        }
        var res: Boolean
        val strippedNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial, settings.getBool(ESetting.StripDash))
        // The '@' test reads the raw input, and indexing is fine because the empty case already
        // returned.
        if (numberToDial[0] != '@' && (Validator.isValidUserName(strippedNumber) || Validator.isValidPhoneNumber(strippedNumber))) {
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")
            if(isUriWithHostPort) {
                // An empty nickname is passed when no dial-out account was chosen.
                res = phoneCtrl.prefixCall(strippedNumber, if (dialOutAccount != null)
                    dialOutAccount.getNickname()
                else
                    "", null)
            } else {
                res = phoneCtrl.call(strippedNumber, if (dialOutAccount != null) dialOutAccount.getNickname() else "", "", CallData.ECallType.Generic)
            }
            if (!res) {
                fireToUnknowError()
            }
            if (res) {
                firePresenterEvent(Events.DIAL_FINISHED)
            }
        } else {
            firePresenterEvent(Events.SHOW_MESSAGE, Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString())
        }
    }

    /**
     * The description of phoneCtrl.lastError is used when present; otherwise the generic
     * unknown-error text is shown.
     */
    protected open fun fireToUnknowError() {
        var error: BriaError? = phoneCtrl.lastError
        var errorMsg: String? = if (error != null) error!!.getDescription() else getString(R.string.tUnknownError)
        firePresenterEvent(Events.SHOW_MESSAGE, errorMsg)
    }

    /**
     * This validates like processDial but without the '@' check, calls the overload that takes the
     * Account rather than its nickname, and reports a fixed add-call message instead of lastError
     * on failure.
     */
    private fun processAddCall(numberToDial: String, dialOutAccount: Account?) {
        if (TextUtils.isEmpty(numberToDial)) {
            redial()
            return
        }
        val strippedNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial, settings.getBool(ESetting.StripDash))
        if (!Validator.isValidUserName(strippedNumber) && !Validator.isValidPhoneNumber(strippedNumber)) {
            firePresenterEvent(Events.SHOW_MESSAGE, Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString())
            return
        }
        firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")
        val res = phoneCtrl.call(strippedNumber, dialOutAccount, "")
        if (!res) {
            firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.msgAddCallErrorBasic))
        }
        if (res) {
            firePresenterEvent(Events.DIAL_FINISHED)
        }
    }

    /**
     * This returns true only after a transfer was requested, and dial uses that result to decide
     * whether to leave transfer mode. With no active call it returns false and shows nothing.
     */
    private fun processTransfer(numberToDial: String, dialOutAccount: Account?): Boolean {
        val call: CallData? = phoneCtrl.getActiveCall()
        if (call != null) {
            // For example, one call with an empty field shows the transfer error, while two calls
            // with an empty field go on to validation of the empty stripped number.
            if (phoneCtrl.getCallCount() <= 1 && TextUtils.isEmpty(numberToDial)) {
                firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.msgTransferError))
                return false
            }
            val strippedNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial, settings.getBool(ESetting.StripDash))
            if (Validator.isValidUserName(strippedNumber) || Validator.isValidPhoneNumber(strippedNumber)) {
                if (call.isTransferPossible()) {
                    firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "")
                    phoneCtrl.transfer(call.getCallId(), strippedNumber, if (dialOutAccount != null) dialOutAccount.getNickname() else "", false)
                    firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tPhoneTabTransferringTo) + " " + strippedNumber)
                    firePresenterEvent(Events.DIAL_FINISHED)
                    return true
                } else {
                    firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tPhoneTabTransferNotPossible))
                    return false
                }
            } else {
                firePresenterEvent(Events.SHOW_MESSAGE, Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString())
                return false
            }
        }
        return false
    }

    /**
     * This cleans the last-called URI before putting it in the field. For example,
     * "sip:100@pbx;transport=tcp" loses "sip:" and then everything from ';' to give "100@pbx";
     * with ShowUriDomain off and a primary domain of "pbx", the field shows "100". Nothing happens
     * when there is no last number.
     */
    protected fun redial() {
        var lastCalled: String = getLastCalled()
        if (lastCalled.isNotEmpty()) {
            if (lastCalled.startsWith("sip:")) {
                lastCalled = lastCalled.substring(4)
            }
            val i: Int = lastCalled.indexOf(";")
            // A ';' at index 0 is not cut, because only a positive index counts.
            if (i > 0) {
                lastCalled = lastCalled.substring(0, i)
            }
            if (!settings.getBool(ESetting.ShowUriDomain)) {
                val at: Int = lastCalled.indexOf('@')
                // Without a primary account there is no domain to compare, so the full "user@host"
                // text is kept.
                if (at != -1) {
                    //check domain
                    val account: Account? = accounts.getPrimaryAccount()
                    if (account != null) {
                        val domain: String = account.getStr(EAccountSetting.Domain)
                        //split number on 2 - uri and domain
                        val prts:Array<String> = lastCalled.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // With nothing after '@', dropLastWhile removes the empty piece, so prts
                        // has size 1 and the account domain is used, which counts as a match:
                        // "100@" becomes "100".
                        var ldomain = if (prts.size > 1) prts[1] else domain
                        if ((ldomain) == domain) {
                            lastCalled = prts[0]
                        } else if (ldomain.contains(":")) {
                            var domainplusport = ldomain.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (!domainplusport.isNullOrEmpty()) {
                                var domainonly = domainplusport[0]
                                if (domainonly == domain) {
                                    lastCalled = prts[0]
                                }
                            }
                        }
                    }
                }
            }
            // The cleaned number is stored in PhoneController as well as sent to the view, so both
            // hold the same text.
            phoneCtrl.setSavedDialerNumber(lastCalled)
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, lastCalled)
        }
    }

    /**
     * Without a primary account or a voicemail number an error is shown. With one-click voicemail
     * on, the call starts at once; otherwise the number is only put into the field for the user to
     * dial.
     */
    fun processVoiceMail() {
        val account: Account? = accounts.getPrimaryAccount()
        val vMNumber = if (account != null) account.getStr(EAccountSetting.VMNumber) else ""
        if (!TextUtils.isEmpty(vMNumber)) {
            if (settings.getBool(ESetting.FeatureOneClickVMKeypadButton)) {
                callVoiceMail()
            } else {
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, vMNumber)
            }
        } else {
            val errorMsg: String = getString(R.string.msgVMNumberNotPresent)
            firePresenterEvent(Events.SHOW_MESSAGE, errorMsg)
        }
    }

    /**
     * The keycode becomes a tone index through getDtmfCode, and playDTMF decides whether it is
     * heard.
     */
    fun playPressedButtonSound(keyCode: Int) {
        val dtmfCode: Int = getDtmfCode(keyCode)
        playDTMF(dtmfCode)
    }

    /**
     * With no primary account nothing happens and no event is fired.
     */
    fun callVoiceMail() {
        val account: Account? = accounts.getPrimaryAccount()
        if (account != null) {
            phoneCtrl.callVoiceMail(account)
            firePresenterEvent(Events.DIAL_FINISHED)
        }
    }

    /**
     * pushToVoIP returns null on success and error text otherwise; the primary account is passed
     * even when it is null.
     */
    fun grabCall() {
        val account: Account? = accounts.getPrimaryAccount()
        val errorMsg: String? = phoneCtrl.pushToVoIP(account)
        if (errorMsg != null) {
            firePresenterEvent(Events.SHOW_MESSAGE, errorMsg)
        }
    }

    fun longPressOneForVoicemail(): Boolean {
        return settings.getBool(ESetting.LongPressOneForVoicemail)
    }

    /**
     * A tone plays only when an AudioManager is available, PlayKeypadTone is on and the ringer is
     * in normal mode, so silent and vibrate modes stay quiet.
     */
    private fun playDTMF(tone: Int) {
        val audioManager: AudioManager? = audioManager
        if (audioManager != null && settings.getBool(ESetting.PlayKeypadTone) && audioManager!!.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            phoneCtrl.playDtmf(tone)
        }
    }


    fun isFeatureSuggestionBgReplace(): Boolean = settings.getBool(ESetting.FeatureSuggestionBgImgReplace)

    /**
     * The !! throws if the setting reader returns null for this key.
     */
    fun getSuggestionBgUrl(): String = settings.getStr(ESetting.ContactsSuggestionBgImageUrl)!!

    /**
     * This holds the last filter text requested and is set before the background work starts.
     */
    private var t9Filter = ""
    @Suppress("UNCHECKED_CAST")
    private val t9DataProvider by lazy {
        T9DataProvider(context, getStringFunction as (Int) -> String, contentResolver, branding, androidContactsRepository, contactsDB, xmppBuddies, xmppBuddyNameFormatterHolder, sipBuddies)
    }

    /**
     * The whole list is replaced on the worker thread before DATA_LOADED fires, so readers should
     * pick it up after that event.
     */
    var t9Data: List<T9ListItem> = emptyList()
    fun filterT9(text: String) {
        t9Filter = text
        ThreadExecutors.scheduleWork {
            t9Data = t9DataProvider.filter(text)
            firePresenterEvent(Events.DATA_LOADED)
        }
    }

    /**
     * Overall account state changes are ignored; only channel state changes fire the three refresh
     * events.
     */
    private val mAccountStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {}

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            firePresenterEvent(Events.REFRESH_DIAL_BUTTON)
            firePresenterEvent(Events.REFRESH_ACCOUNT_INFO)
            firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON)
        }
    }

    /**
     * Adding, removing or editing accounts fires the same three refresh events as a channel state
     * change.
     */
    private val mAccountsChangeObserver = IAccountsChangeObserver {
        firePresenterEvent(Events.REFRESH_DIAL_BUTTON)
        firePresenterEvent(Events.REFRESH_ACCOUNT_INFO)
        firePresenterEvent(Events.REFRESH_VOICE_MAIL_ICON)
    }

    private val TAG = "DialerPresenter"

    /**
     * Digits map to their own value, star to 10 and pound to 11, and any other key gives 24, which
     * playDTMF passes to PhoneController unchanged.
     */
    private fun getDtmfCode(eventKeycode: Int): Int {
        return when (eventKeycode) {
            KeyEvent.KEYCODE_0 -> 0
            KeyEvent.KEYCODE_1 -> 1
            KeyEvent.KEYCODE_2 -> 2
            KeyEvent.KEYCODE_3 -> 3
            KeyEvent.KEYCODE_4 -> 4
            KeyEvent.KEYCODE_5 -> 5
            KeyEvent.KEYCODE_6 -> 6
            KeyEvent.KEYCODE_7 -> 7
            KeyEvent.KEYCODE_8 -> 8
            KeyEvent.KEYCODE_9 -> 9
            KeyEvent.KEYCODE_STAR -> 10
            KeyEvent.KEYCODE_POUND -> 11
            else -> 24
        }
    }
}
