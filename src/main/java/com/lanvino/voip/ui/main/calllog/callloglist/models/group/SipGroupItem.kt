/*
 * Models one grouped call-history row for a single remote SIP party, built from a CallLogEntity
 * and filled with sub-items through addContentItem and addRecordItem. matchWithContact resolves
 * the remote address to an address-book contact asynchronously and records its progress in
 * interContact. The menu predicates, bundle builders, name and number formatters all read that
 * contact together with account and settings state. call, onMenuTransferCall, onMenuBlock and
 * delete perform the actions themselves. clone and the copy constructor carry both immutable and
 * UI state, so list diffing can compare either set.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import android.content.Context
import android.os.Bundle
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.isSipFriend
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.CallBlockingHelper
import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.messagingandpresence.userAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.Result
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem.Companion.createUniqueId
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem.Companion.formatDate
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem.GroupType
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.GenericSubItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.MergedSubGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.RecordSubItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.SubGroupItem
import com.lanvino.voip.ui.main.calllog.util.isEqual
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * One row of the call log; immutable identity fields are set at construction, while expansion,
 * selection, call-button visibility, remoteName, items and the contact match change afterwards.
 */
class SipGroupItem : GroupItem {

    /**
     * Selects which PhoneController entry point call() uses; VideoCall also forces the primary
     * account.
     */
    enum class CallAction {
        AudioCall,
        PrefixCall,
        VideoCall,
        VoiceMail
    }

    /**
     * Backing fields for the overridden isExpanded, isSelected and isCallButtonVisible;
     * equalsByFullDataSet compares them, equalsByImmutableDataSet does not.
     */
    private var expanded = false
    private var selected = false
    private var callButtonVisible = true

    /**
     * Sub-items in the order they were added; entityId reads the last one and isVoiceMail the
     * first, so both throw NoSuchElementException while the list is empty.
     */
    val items = mutableListOf<MergedSubGroupItem>()
    override val type = GroupType.DEFAULT

    /**
     * Contact-match state: NotMatched until matchWithContact subscribes, Matching while the lookup
     * runs, then Matched or DoesNotExist; disposal or error during Matching and
     * markContactInfoAsDeprecated reset it to NotMatched.
     */
    private var interContact: GroupContact = GroupContact.NotMatched()

    val id: String
    override fun getItemType(): Int = 0
    val number: String
    var remoteName: String
        private set
    val date: Long
    val accountName: String
    val accountId: Int
    val accountDomain: String
    val remoteDomain: String
    val relativeElapsedDate: String

    var hasRecordItem = false
        private set

    constructor(entity: CallLogEntity, accounts: IAccounts) {
        id = createUniqueId(entity)
        number = SipAddressUtils.removeDomain(entity.number)
        remoteName = entity.remoteName
        date = entity.date

        // Prefers the account's current AccountName setting; if the account no longer exists, the
        // username stored with the call is shown instead.
        accountName = accounts.getAccount(entity.accountId)?.let {
            it.getStr(EAccountSetting.AccountName)
        } ?: entity.accountUsername

        accountId = entity.accountId
        accountDomain = entity.accountDomain
        remoteDomain = entity.getRemoteDomain(accounts)
        relativeElapsedDate = formatDate(entity.date)
    }

    /**
     * Copy used by clone: immutable fields go through the private constructor, which recomputes
     * relativeElapsedDate from date, then mutable state is copied; items is a new list that holds
     * the same sub-item objects.
     */
    constructor(item: SipGroupItem, contact: GroupContact) :
            this(id = item.id,
                 number = item.number,
                 remoteName = item.remoteName,
                 date = item.date,
                 accountName = item.accountName,
                 accountId = item.accountId,
                 accountDomain = item.accountDomain,
                 remoteDomain = item.remoteDomain) {
        this.interContact = contact
        this.items.addAll(item.items)
        isExpanded = item.isExpanded
        isSelected = item.isSelected
        this.hasRecordItem = item.hasRecordItem
        isCallButtonVisible = item.isCallButtonVisible
    }

    /**
     * Shared initialiser for the copy path; every argument is passed explicitly by the only caller
     * shown.
     */
    private constructor(id: String,
                        number: String,
                        remoteName: String = "",
                        date: Long,
                        accountName: String = "",
                        accountId: Int,
                        accountDomain: String,
                        remoteDomain: String) {
        this.id = id
        this.number = number
        this.remoteName = remoteName
        this.date = date
        this.accountName = accountName
        this.accountId = accountId
        this.accountDomain = accountDomain
        this.remoteDomain = remoteDomain
        relativeElapsedDate = formatDate(date)
    }

    override var isExpanded: Boolean
        get() = expanded
        set(isExpanded) {
            expanded = isExpanded
        }

    override var isSelected: Boolean
        get() = selected
        set(isSelected) {
            selected = isSelected
        }

    override var isCallButtonVisible: Boolean
        get() = callButtonVisible
        set(isCallButtonVisible) {
            callButtonVisible = isCallButtonVisible
        }

    override fun createdAt(): Long = date

    override fun getUniqueIdentifier(): String = id

    override val subItems: List<SubGroupItem> get() = items

    override val contact: GroupContact get() = interContact

    /**
     * Parses the last sub-item's identifier as the row id, so a non-numeric identifier throws
     * NumberFormatException.
     */
    override val entityId: Long get() = items.last().getUniqueIdentifier().toLong()

    /**
     * Full comparison adds the contact match and UI flags on top of the immutable set, so a row
     * re-renders when matching finishes or selection changes.
     */
    override fun equalsByFullDataSet(other: CallLogItemBase): Boolean {
        if (other !is SipGroupItem) return false

        return equalsByImmutableDataSet(other)
                && this.interContact == other.contact
                && this.isExpanded == other.isExpanded
                && this.isSelected == other.isSelected
                && this.isCallButtonVisible == other.isCallButtonVisible
    }

    /**
     * remoteName and hasRecordItem are included because addContentItem and addRecordItem can
     * change them after construction.
     */
    override fun equalsByImmutableDataSet(other: CallLogItemBase): Boolean {
        if (other !is SipGroupItem) return false

        return this.id == other.id
                && this.date == other.date
                && this.type == other.type
                && this.number == other.number
                && this.accountId == other.accountId
                && this.remoteName == other.remoteName
                && isEqual(items, other.items)
                && this.accountName == other.accountName
                && this.remoteDomain == other.remoteDomain
                && this.hasRecordItem == other.hasRecordItem
                && this.accountDomain == other.accountDomain
                && this.relativeElapsedDate == other.relativeElapsedDate
    }

    /**
     * The contact state is cloned as well, so later matching on the copy does not affect the
     * original.
     */
    override fun clone(): SipGroupItem = SipGroupItem(this, interContact.clone())

    /**
     * Returns the contact for this row; only a full match in NotMatched state updates
     * interContact, otherwise it re-reads the stored contact and falls back to a fresh lookup by
     * number.
     */
    override fun matchWithContact(buddies: Buddies,
                                  accounts: IAccounts,
                                  genband: GenbandContactModule?): Maybe<Contact> {

        // When the remote side is a bare IP host, the number is matched against the domain
        // configured on the account whose user@domain equals accountName@accountDomain; for
        // example 1001 from an IP host becomes 1001 at that Domain setting. Without such an
        // account, numberWithDomain is used.
        val addressForMatching = if (Validator.isValidIpAddress(remoteDomain)) {
            accounts.getAccount { it.userAtDomain == "$accountName@$accountDomain" }
                    ?.let { "$number@${it.getSettingValue(EAccountSetting.Domain)}" }
                    ?: numberWithDomain
        } else {
            numberWithDomain
        }

        // A null result from findContactByNumber makes this Maybe complete empty, which the match
        // branch records as DoesNotExist.
        val contactMaybe: Maybe<Contact> = Maybe.fromCallable {
            BriaGraph.findContactByNumber(addressForMatching)?.legacyContactResult
        }

        // we only reestablish matching during first time/most
        // updated result or recently marked as deprecated
        return if (interContact.notMatched()) {
            // Matching state is set on subscribe, so a second call during the lookup takes the
            // else branch instead of starting another match.
            contactMaybe
                .doOnSubscribe { interContact = GroupContact.Matching() }
                .doOnSuccess {
                    // The buddy and friend are resolved from the contact's keys; friends come from
                    // BriaGraph's module, not from the genband parameter.
                    val buddy = it.buddyKey?.let { key ->
                        buddies.getBuddyByNewKey(key)
                    }

                    val friend = it.friendKey?.let { key ->
                        BriaGraph.genbandContactModule?.fetchFriendByFriendKey(key)
                    }

                    interContact = GroupContact.Matched(it, buddy, friend)
                }
                .doOnComplete {
                    interContact = GroupContact.DoesNotExist()
                }
                .doOnDispose {

                    Log.d("SipGroupItem", "doOnDispose")

                    // Only a lookup still in progress is reset, so a disposal after success or
                    // completion keeps the final state; the next call then retries from
                    // NotMatched.
                    if (interContact.isMatching()) {
                        Log.d("SipGroupItem", "was in matching state")
                        interContact = GroupContact.NotMatched()
                    }
                }
                .doOnError {
                    Log.d("SipGroupItem", "doOnError")

                    if (interContact.isMatching()) {
                        Log.d("SipGroupItem", "was in matching state")
                        interContact = GroupContact.NotMatched()
                    }
                }
        } else {
            // Re-reads the contact by its stored id so edits are picked up; if that yields
            // nothing, defer runs the number lookup only then. This branch never changes
            // interContact.
            Maybe.fromCallable {
                BriaGraph.getContactById(interContact.matched()?.contact?.id)
            }.switchIfEmpty(Maybe.defer {
                contactMaybe
            })
        }
    }

    /**
     * Forces the next matchWithContact to redo the full match instead of re-reading the stored
     * contact id.
     */
    override fun markContactInfoAsDeprecated() {
        interContact = GroupContact.NotMatched()
    }

    /**
     * A matched contact's displayName takes precedence in getName, so remoteName only follows
     * later non-empty names from sub-items while nothing is matched; for example an empty
     * remoteName becomes Front Desk when such an item arrives.
     */
    fun addContentItem(item: GenericSubItem) {
        if (interContact.matched() == null &&
                item.remoteName.isNotEmpty() &&
                item.remoteName != remoteName) {

            remoteName = item.remoteName
        }

        items.add(item)
    }

    /**
     * hasRecordItem stays true once set; it takes part in equalsByImmutableDataSet.
     */
    fun addRecordItem(item: RecordSubItem) {
        hasRecordItem = true
        items.add(item)
    }

    /**
     * Builds minimal entities carrying only id, call type and external id, which is all the
     * repository delete receives from here.
     */
    fun delete(repo: CallLogRepository, context: Context): Completable {
        val entitiesToDelete = items.map {
            CallLogEntity(id = it.getUniqueIdentifier().toLong(),
                          callType = it.getCallType(),
                          externalId = it.getExternalId())
        }

        // Every sub-item's onDeleteRequested runs in merge; the database rows are deleted only
        // after all of them complete, and any error ends the chain before the repository call.
        return Completable.merge(items.map {
            it.onDeleteRequested(context)
        }).andThen(repo.delete(entitiesToDelete).ignoreElement())
    }

    /**
     * Name priority: matched contact displayName, then remoteName, then the number, with the
     * port-stripped remote domain appended when ShowUriDomain is on.
     */
    fun getName(settings: Settings, accounts: IAccounts): String {
        return interContact.matched()?.contact?.displayName ?: if (remoteName.isEmpty()) {
            if (settings.getBool(ESetting.ShowUriDomain)) {
                SipAddressUtils.getAddress(number, SipAddressUtils.removePort(remoteDomain), false)
            } else {
                number
            }
        } else {
            remoteName
        }
    }

    fun getExternalId() = interContact.matched()?.contact?.friendKey

    fun isAnonymous(): Boolean = Validator.isAnonymousAddress(numberWithDomain)

    /**
     * Decided by the first sub-item's call type alone.
     */
    fun isVoiceMail(): Boolean = items.first().getCallType() == CallType.VOICE_MAIL

    /**
     * Purely numeric numbers stay bare, so they can be stored as phone numbers; anything else is
     * given a domain, for example 1001 stays 1001 while a user name gains the remote or account
     * domain.
     */
    val numberForContacts: String
        get() = if (Validator.isNumeric(number)) number else numberWithDomain

    /**
     * With DefaultAccountForHistory on, the primary account is used; otherwise the account the
     * call was logged on, falling back to primary only when that account is gone. An existing but
     * unregistered account fails even if the primary one would work.
     */
    fun getCallAccount(
        context: Context,
        accounts: IAccounts,
        settings: Settings
    ): Result<Account, String> {
        val defaultResult: () -> Result<Account, String> = {
            accounts.primaryAccount?.let { Result.Success(it) }
                ?: Result.Failure(context.getString(R.string.tPrimaryAccountDisabled))
        }

        return if (settings.getBool(ESetting.DefaultAccountForHistory)) {
            defaultResult.invoke()
        } else {
            val account = accounts.getAccount(accountId)

            when {
                account == null -> {
                    defaultResult.invoke()
                }

                account.state != ERegistrationState.Registered -> {
                    Result.Failure(context.getString(R.string.tPrimaryAccountDisabled))
                }

                else -> {
                    Result.Success(account)
                }
            }
        }
    }

    /**
     * Returns null when the call was placed, otherwise a user-facing error message; input
     * validation and account failures return before PhoneController is touched.
     */
    fun call(
        callAction: CallAction,
        ctrl: PhoneController,
        accounts: IAccounts,
        settings: Settings,
        context: Context
    ): String? {

        if (!Validator.isValidUserName(numberForContacts) && !Validator.isValidPhoneNumber(
                numberForContacts
            )
        ) {
            return context.getString(R.string.tDialNumberIncorrect1)
        }

        var errorMessage: String? = null

        var account: Account? = null

        // Video calls always use the primary account and skip getCallAccount, so the registration
        // check there does not apply to them.
        if (callAction == CallAction.VideoCall) {
            account = accounts.primaryAccount

            if (account == null) {
                return context.getString(R.string.tPrimaryAccountDisabled)
            }
        }

        if (account == null) {
            when (val callAccount = getCallAccount(
                context = context,
                accounts = accounts,
                settings = settings
            )) {
                is Result.Success -> {
                    account = callAccount.value
                }
                is Result.Failure -> {
                    return callAccount.value
                }
            }
        }

        // All call variants dial the domain-stripped number, not numberWithDomain; voicemail
        // counts as placed when callVoiceMail returns non-null.
        val success = when (callAction) {
            CallAction.AudioCall -> {
                ctrl.call(
                    number,
                    account,
                    getName(settings, accounts)
                )
            }

            CallAction.PrefixCall -> {
                ctrl.prefixCall(
                    number,
                    account,
                    getName(settings, accounts)
                )
            }

            CallAction.VideoCall -> {
                ctrl.callVideo(
                    number,
                    account,
                    getName(settings, accounts)
                )
            }

            CallAction.VoiceMail -> {
                ctrl.callVoiceMail(account) != null
            }
        }

        if (!success) {
            // The error text comes from the controller's last error, read right after the failed
            // call.
            errorMessage = ctrl.lastError.description
        }

        return errorMessage
    }

    fun getNumberInfo(context: Context): String {
        // trim removes the leading space when there is no number type, so an unmatched row shows
        // just the number.
        return "${getNumberType(context)} $number".trim()
    }

    /**
     * Joins the contact's phone-type label with the elapsed-date text, for example Mobile and D
     * give Mobile, D; with 6 items it becomes (6) Mobile, D, while 4 or fewer items show no count.
     */
    fun getNumberTypeAndDate(context: Context): String {
        var str = getNumberType(context)

        str = if (str.isNotEmpty()) {
            "$str, $relativeElapsedDate"
        } else {
            relativeElapsedDate
        }

        return if (items.size > 4) "(${items.size}) $str" else str
    }

    /**
     * Adding a new contact needs an unmatched, non-anonymous, non-voicemail row with a non-empty
     * address.
     */
    fun isMenuAddContactEnabled(): Boolean {
        return (interContact.matched() == null && !isAnonymous() && !isVoiceMail() && numberForContacts.isNotEmpty())
    }

    /**
     * The contact, friend and buddy view items are chosen by what the match found: a plain
     * contact, a friend without buddy, or an XMPP or SIP buddy.
     */
    fun isMenuViewContactEnabled(): Boolean {
        return interContact.matched() != null && interContact.matched()?.buddy == null && interContact.matched()?.friend == null
    }

    fun isMenuViewFriendEnabled(): Boolean {
        return interContact.matched() != null && interContact.matched()?.buddy == null && interContact.matched()?.friend != null
    }

    fun isMenuViewXmppBuddyEnabled(): Boolean {
        return interContact.matched()?.buddy != null && interContact.matched()?.buddy is XmppBuddy
    }

    fun isMenuViewSipBuddyEnabled(): Boolean {
        return interContact.matched()?.buddy != null && interContact.matched()?.buddy is SipBuddy
    }

    /**
     * Unlike add-contact, this does not require a non-empty numberForContacts.
     */
    fun isMenuAddToExistingContactEnabled(): Boolean {
        return !isAnonymous() && !isVoiceMail() && interContact.matched() == null
    }

    /**
     * SMS needs the IMPS licence and either SMS on both globally and on this row's account, or any
     * SMS-enabled SmsApi account; a row whose account is gone is always disabled.
     */
    fun isMenuSendSmsEnabled(
        accounts: IAccounts,
        settings: Settings,
        ctrl: LicenseController
    ): Boolean {
        if (isAnonymous() || isVoiceMail()) {
            return false
        }

        val account = accounts.getAccount(accountId) ?: return false
        val isLicenseOk = ctrl.checkFeature(EFeature.IMPS)
        val isAccountOk = settings.getBool(ESetting.Sms) && account.getBool(EAccountSetting.IsSMS)
        val hasSmsApiAccounts = accounts
            .getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }
            .any()

        return isLicenseOk && (isAccountOk || hasSmsApiAccounts)
    }

    /**
     * IM needs a matched contact, the IMPS licence and an IM-capable account (XMPP or IM/presence
     * enabled under the global setting).
     */
    fun isMenuSendImEnabled(
        accounts: IAccounts,
        settings: Settings,
        ctrl: LicenseController
    ): Boolean {
        if (isAnonymous() || interContact.matched() == null) {
            return false
        }

        val account = accounts.getAccount(accountId) ?: return false
        val isLicenseOk = ctrl.checkFeature(EFeature.IMPS)
        val isAccountOk =
            settings.getBool(ESetting.ImPresence) && (account.type == EAccountType.Xmpp || account.getBool(
                EAccountSetting.IsIMPresence
            ))
        // A voicemail row blocks IM only when its number equals the account's voicemail number
        // without domain.
        val isVoiceMail = if (isVoiceMail()) {
            SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber)) == number
        } else {
            false
        }

        return isLicenseOk && isAccountOk && !isVoiceMail
    }

    /**
     * Uses the row's account or else the primary one; video is disabled when that account sets
     * AlwaysOfferVideo or when the row is voicemail.
     */
    fun isMenuVideoCallEnabled(accounts: IAccounts, canUseVideoWithAccount: (Account) -> Boolean): Boolean {
        if (isAnonymous()) return false

        val account = accounts.getAccount(accountId) ?: accounts.primaryAccount

        return if (account != null) {
            canUseVideoWithAccount(account) &&
            !account.getBool(EAccountSetting.AlwaysOfferVideo) &&
            !isVoiceMail()
        } else false
    }

    /**
     * Transfer is offered only when the GUI shows it, no conference is active, exactly one call is
     * established, the row is not anonymous and the setting does not disable it.
     */
    fun isMenuTransferCallEnabled(
        collab: CollaborationController,
        phoneCtrl: PhoneController,
        settings: Settings
    ): Boolean {
        if (ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden) {
            return false
        }

        if (collab.hasConferenceCall()) {
            return false
        }

        if (phoneCtrl.callCount != 1) {
            // can transfer only one call at the time
            return false
        }

        if (isAnonymous()) {
            return false
        }

        // allow transfer only for established calls
        if (phoneCtrl.phoneState != IPhoneCtrlEvents.EPhoneState.eInCall) {
            return false
        }

        return !settings.getBool(ESetting.DisableCallTransfer)
    }

    fun isMenuPrefixCallEnabled(phoneCtrl: PhoneController): Boolean {
        return phoneCtrl.isPrefixCallingEnabled && !isVoiceMail() && !isAnonymous()
    }

    /**
     * Block and unblock share every condition except shouldAddCallBlockingItem, so with the
     * feature on, at most one of the two is offered.
     */
    fun isMenuBlockOperationAllow(settings: Settings): Boolean {
        return settings.getBool(ESetting.CallBlockingFeature) && settings.getBool(ESetting.SupportsCallBlockUserEntries) && BriaGraph.getCallBlockingHelper()
            .shouldAddCallBlockingItem(numberWithDomain) && !isAnonymous() && !isVoiceMail()
    }

    fun isMenuUnBlockOperationAllow(settings: Settings): Boolean {
        return settings.getBool(ESetting.CallBlockingFeature) && settings.getBool(ESetting.SupportsCallBlockUserEntries) && !BriaGraph.getCallBlockingHelper()
            .shouldAddCallBlockingItem(numberWithDomain) && !isAnonymous() && !isVoiceMail()
    }

    /**
     * Prefers the matched contact's stored PhoneNumber that compares equal to this address, so its
     * original type is kept; otherwise a synthesized number is sent. Inside find, the lambda
     * parameter shadows the local number.
     */
    fun getActionPickerBundle(account: Account, settings: Settings): Bundle {
        val bundle = Bundle(4)

        bundle.putInt("KEY_SELECTED_ACCOUNT", account.id)

        val number = PhoneNumber(
            PhoneNumber.MainType.PHONE_NUMBER,
            getPhoneTypeForContacts(settings),
            numberWithDomain
        )

        interContact.matched()?.contact?.let {
            bundle.putString("KEY_CONTACT_NAME", it.displayName ?: "")
            bundle.putParcelable(
                "KEY_PHONE_NUMBER",
                it.allPhoneNumbers.find { number ->
                    SipAddressUtils.compare(
                        numberWithDomain,
                        number.number
                    )
                } ?: number
            )
        } ?: run {
            bundle.putParcelable("KEY_PHONE_NUMBER", number)
        }

        return bundle
    }

    /**
     * Pre-fills the editor with the domain-stripped number and the group's remoteName.
     */
    fun getMenuAddContactBundle(): Bundle {
        val bundle = Bundle(5)
        bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        bundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
        bundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, 12)
        bundle.putString(ContactEditPresenter.KEY_DISPLAY_NAME, remoteName)
        return bundle
    }

    /**
     * Null when no contact is matched; the view screen opens by contact id.
     */
    fun getMenuViewContactBundle(): Bundle? {
        return interContact.matched()?.contact?.let {
            val bundle = Bundle(2)
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            bundle.putString("CONTACT_ID", it.id)
            bundle
        }
    }

    fun getViewXmppBuddyBundle(): Bundle? {
        return interContact.matched()?.buddy?.let {
            if (it is XmppBuddy) {
                val bundle = Bundle(1)
                bundle.putString("KEY_BUDDY_ID", it.buddyKey)
                bundle
            } else {
                null
            }
        }
    }

    fun getViewSipBuddyBundle(): Bundle? {
        return interContact.matched()?.buddy?.let {
            if (it is SipBuddy) {
                val bundle = Bundle(2)
                bundle.putString("CONTACT_ID", it.contactId)
                bundle.putSerializable(
                    "CONTACT_TYPE",
                    GlobalConstants.EContactsFilterType.CONTACTS
                )
                bundle
            } else {
                null
            }
        }
    }

    /**
     * A SIP friend is opened as a buddy, which needs a non-null uniqueIdentifier and a SipBuddy
     * under that key; other friends open by their friend key.
     */
    fun getViewGenbandFriendBundle(buddies: Buddies): Bundle? {
        return interContact.matched()?.friend?.let {
            val bundle = Bundle(2)

            if (it.isSipFriend) {
                val buddy = buddies.getBuddyByNewKey(it.uniqueIdentifier!!)
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                bundle.putString("CONTACT_ID", (buddy as SipBuddy).contactId)
            } else {
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.FRIENDS)
                bundle.putString("FRIEND_KEY", it.uniqueIdentifier)
            }

            bundle
        }
    }

    /**
     * The contact id comes from the caller, so this works whether or not this row is matched.
     */
    fun getMenuEditContactBundle(contactId: String): Bundle {
        val bundle = Bundle(4)
        bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        bundle.putString("CONTACT_ID", contactId)
        bundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
        bundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, 12)
        return bundle
    }

    /**
     * Account choice: primary by default, the row's SMS-enabled account when a contact is matched,
     * and any SMS-enabled SmsApi account overrides both; the result must be registered with SMS
     * on.
     */
    fun getSendSmsBundle(accounts: IAccounts, settings: Settings, context: Context): Result<Bundle, String> {
        var account = accounts.primaryAccount

        if (interContact.matched() != null) {
            account = accounts.getAccount(accountId)
                .let { item ->
                    if (item != null && item.getBool(EAccountSetting.IsSMS)) item else accounts.primaryAccount
                }
        }

        accounts.getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }.let {
            if (it.isNotEmpty()) {
                account = it.first()
            }
        }

        if (account == null || account!!.state != ERegistrationState.Registered || !account!!.getBool(
                EAccountSetting.IsSMS
            )
        ) {
            return Result.Failure(context.getString(R.string.tNoBuddiesToastAccountsSMS))
        }

        var number = numberForContacts
        var conversationType = ChatType.SMS

        // SmsApi accounts get the account's dial plan applied before sanitizing and use the
        // SMS_API conversation type.
        if (account!!.type == EAccountType.SmsApi) {
            number = DialPlanHelper.applyDialPlan(number, account)
            conversationType = ChatType.SMS_API
        }

        val sanitized = ImpsUtils.getSanitizedSMSNumber(
            PhoneNumber(
                PhoneNumber.MainType.PHONE_NUMBER,
                getPhoneTypeForContacts(settings),
                number
            ), account
        )
        val numbers = ArrayList<String>()
        numbers.add(sanitized)

        val bundle = Bundle(3)
        bundle.putString("KEY_CHAT_ACCOUNT_IDENTIFIER", account!!.identifier)
        bundle.putInt("CONVERSATION_TYPE", conversationType.typeId)
        bundle.putStringArrayList("SMS_NUMBERS", numbers)
        return Result.Success(bundle)
    }

    /**
     * Uses the row's account when registered; otherwise the first active IM account on the same
     * domain, else the original account, which then fails the registration and IM/presence check.
     */
    fun getSendImBundle(accounts: IAccounts, context: Context): Result<Bundle, String> {
        var account = accounts
            .getAccount(accountId)
            .let { item ->
                if (item == null || item.state != ERegistrationState.Registered) {
                    accounts.getAccounts(
                        AndFilter.get(
                            AccountsFilter.ACTIVE_IM,
                            AccountsFilter.DOMAIN(accountDomain)
                        )
                    ).let {
                        if (it.isEmpty()) item else it.first()
                    }
                } else {
                    item
                }
            }

        if (account == null || account.state != ERegistrationState.Registered || !account.getBool(
                EAccountSetting.IsIMPresence
            )
        ) {
            return Result.Failure(context.getString(R.string.tNoBuddiesToastAccountsIM))
        }

        var destination = numberForContacts

        // Bare user names or numbers get the chosen account's domain so the buddy key names a full
        // address.
        if (!destination.contains("@")) {
            destination = "$destination@${account.getStr(EAccountSetting.Domain)}"
        }

        val key = BuddyKeyUtils.getNewBuddyKey(
            account.getType(),
            SipAddressUtils.getAddress(account),
            destination
        )

        val buddiesArray = ArrayList<String>().apply { add(key) }
        val conversationType = if (account.getType() == EAccountType.Xmpp) ChatType.XMPP else ChatType.SIP
        val bundle = Bundle(2)
        bundle.putStringArrayList("BUDDY_IDS", buddiesArray)
        bundle.putSerializable("CONVERSATION_TYPE", conversationType.typeId)

        return Result.Success(value = bundle)
    }

    /**
     * Returns null once a transfer to numberWithDomain is requested, otherwise a not-possible
     * message; the row's account must still exist and the single active call must allow transfer.
     */
    fun onMenuTransferCall(ctrl: PhoneController, accounts: IAccounts, context: Context): String? {
        return when {
            ctrl.callCount == 1 -> {
                ctrl.callListCopy.first().let {
                    when {
                        !it.isTransferPossible -> {
                            context.getString(R.string.tPhoneTabTransferNotPossible)
                        }

                        else -> {
                            accounts.getAccount(accountId)?.let { account ->
                                ctrl.transfer(
                                    it.callId,
                                    numberWithDomain,
                                    account.nickname,
                                    false
                                )

                                null
                            } ?: context.getString(R.string.tPhoneTabTransferNotPossible)
                        }
                    }
                }
            }

            else -> {
                context.getString(R.string.tPhoneTabTransferNotPossible)
            }
        }
    }

    /**
     * A false result from addCallBlockingItem is reported as the blocked-number limit being
     * reached.
     */
    fun onMenuBlock(ctrl: CallBlockingHelper, context: Context): String {
        return if (ctrl.addCallBlockingItem(CallBlockingItem(numberWithDomain, false))) {
            context.getString(R.string.tSuccessfullyBlockNumber)
        } else {
            context.getString(R.string.tReachedBlockedNumbers)
        }
    }

    fun onMenuUnBlock(ctrl: CallBlockingHelper) {
        ctrl.removeCallBlockingItem(numberWithDomain)
    }

    private fun stripForeignDomain(number: String, domain: String, accountId: Int, accounts: IAccounts): Boolean {
        return if (Validator.isNumeric(number) && (Validator.isValidIpAddress(domain) || Validator.isValidIPAddressPortCombination(domain))) {
            accounts.getAccount(accountId)?.let {
                if (it.getBool(EAccountSetting.StripForeignDomain)) {
                    accounts.getAccounts { a ->
                        a.getStr(EAccountSetting.Domain) == domain
                    }.isEmpty()
                } else {
                    false
                }
            } ?: false
        } else {
            false
        }
    }

    /**
     * The remote domain is used when known, else the account's domain; any port is removed before
     * the address is built.
     */
    private val numberWithDomain: String
            get() {
                val domain = remoteDomain.ifEmpty { null } ?: accountDomain
                return SipAddressUtils.getAddress(number, SipAddressUtils.removePort(domain))
            }

    /**
     * Label of the matched contact's phone entry that compares equal to this address; empty when
     * no contact or entry matches.
     */
    private fun getNumberType(context: Context): String {
        return interContact.matched()?.contact?.let { contact ->
            contact.allPhoneNumbers?.find {
                SipAddressUtils.compare(numberWithDomain, it.number)
            }?.getSubTypeString(context)
        } ?: ""
    }

    /**
     * Non-numeric addresses get SOFTPHONE_CODE when HaveSoftphoneType is on; everything else uses
     * type 2.
     */
    private fun getPhoneTypeForContacts(settings: Settings): Int {
        return if(settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(numberWithDomain)) {
            PhoneNumber.SOFTPHONE_CODE
        } else {
            2
        }
    }
}
