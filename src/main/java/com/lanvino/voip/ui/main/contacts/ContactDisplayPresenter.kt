/*
 * Drives a single contact's detail screen for address-book, LDAP, BroadWorks and Genband contacts,
 * and turns the user's taps on it into calls, chats, edits and deletions. A Bundle given to
 * handleBundle goes into bundleProcessor. The viewModel stream then switches to a loader picked by
 * CONTACT_TYPE. Each loader combines a name-formatter stream, plus other sources for some types,
 * and maps the current source object into a ViewModel. The ViewModel's action lambdas call back
 * into this presenter, which reports results to the view through firePresenterEvent with an Events
 * value and an optional Bundle or message. Tapping a number goes through phoneSelected, which
 * picks an account and applies the SMS, registration and BroadWorks checks before
 * callDecisionHandler places the call or asks the view to prompt. onCreate registers a calls
 * listener that onDestroy removes.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Bundle
import androidx.annotation.DrawableRes
import com.lanvino.common.androidcontacts.AndroidContactsChangeNotifier
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.FriendDataObject.ContactType.eGab
import com.lanvino.common.controller.contacts.genband.FriendDataObject.ContactType.ePab
import com.lanvino.common.controller.contacts.genband.FriendDataObject.ContactType.eSip
import com.lanvino.common.controller.contacts.genband.FriendDataObject.ContactType.eXmpp
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatter
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.isBasicFriend
import com.lanvino.common.controller.contacts.genband.isDirectoryFriend
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatterHolder
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactNameFormatter
import com.lanvino.common.controller.contacts.local.ContactNameFormatterHolder
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.messagingandpresence.userAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.Optional
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.BROADWORKS
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.BUDDIES
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.CONTACTS
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.DIRECTORY
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.FRIENDS
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.LDAP
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.genband.FriendEditPresenter
import com.lanvino.voip.ui.main.dialer.DialerScreen
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.reflect.KFunction1

/**
 * Extends AbstractPresenter, which supplies firePresenterEvent, getString, context and
 * offloadLightWork used throughout; the view learns of every outcome only through those events.
 */
class ContactDisplayPresenter : AbstractPresenter() {
    /**
     * Events sent to the view. SHOW_INFO_SHORT and SHOW_INFO_LONG carry a message string.
     * PHONE_SELECT, SHOW_IM_CONVERSATION, SHOW_DIALER and the two GO_TO_ events carry a Bundle of
     * arguments. GO_UP and CALL_ENDED are fired with no payload.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_INFO_SHORT,
        SHOW_INFO_LONG,
        PHONE_SELECT,
        SHOW_IM_CONVERSATION,
        SHOW_DIALER,
        GO_TO_CLASSIC_EDIT,
        GO_TO_GENBAND_FRIEND_EDIT,
        GO_UP,
        CALL_ENDED
    }

    /**
     * One row of the phone list. phoneNumber is lateinit, so it must be set before phoneSelected
     * reads it; the address-book mapper sets it first. number holds the display form, which
     * depends on ShowUriDomain, while fullNumber holds the stored number.
     */
    class PhoneNumberHolder {
        lateinit var phoneNumber: PhoneNumber
        var fullNumber: String = ""
        var number: String = ""
        var type: String = ""
    }

    /**
     * Outcome of callDecisionHandler. AUTO_CALL means the call was already placed. ERROR means
     * placing it failed. PROMPT asks the view for account or number selection. CONFIRM opens the
     * dialer prefilled with the number.
     */
    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL,
        CALL_RESULT_ERROR,
        CALL_RESULT_PROMPT,
        CALL_RESULT_CONFIRM
    }

    /**
     * Immutable screen state. Its action lambdas capture the source contact they were built from,
     * so each emitted model carries its own handlers, and any state those handlers depend on is
     * fixed when the model is built.
     */
    data class ViewModel(
        val subtitle: String,
        val toggleFavoriteVisible: Boolean,
        val toggleFavoriteIcon: Int,
        val toggleFavoriteAction: () -> Unit,

        val addToNativeAddressBookVisible: Boolean,
        val addToNativeAddressBookAction: () -> Unit,

        val editVisible: Boolean,
        val editAction: () -> Unit,

        val deleteVisible: Boolean,
        val deleteAction: () -> Unit,

        val avatar: Avatar,

        val presenceVisible: Boolean,
        @DrawableRes val presenceIcon: Int,
        val presenceContentDescription: String,

        val name: String,
        val company: String,

        val addAsFriendVisible: Boolean,
        val addAsFriendAction: () -> Unit,

        val sendIMVisible: Boolean,
        val sendIMAction: () -> Unit,

        val phones: List<PhoneNumberHolder>,
        val emailAddresses: List<String>,
    ) {
        /**
         * The title is the same text as name, so the title and the name field always match.
         */
        val title: String
            get() {
                return name
            }

        /**
         * An empty name hides the name field, as with ViewModel.empty.
         */
        val nameVisible: Boolean
            get() = name.isNotEmpty()

        /**
         * An empty company hides the company line; the LDAP mapper fills it from the department,
         * the address-book mapper from the company, and the BroadWorks and Genband mappers leave
         * it empty.
         */
        val companyVisible: Boolean
            get() = company.isNotEmpty()

        companion object {
            // Emitted together with GO_UP when a lookup finds no contact: every flag is false,
            // every action is a no-op, and the lists are empty.
            val empty = ViewModel(
                subtitle = "",
                toggleFavoriteVisible = false,
                toggleFavoriteIcon = 0,
                toggleFavoriteAction = {},

                addToNativeAddressBookVisible = false,
                addToNativeAddressBookAction = {},

                editVisible = false,
                editAction = {},

                deleteVisible = false,
                deleteAction = {},

                avatar = Avatar.None,

                presenceVisible = false,
                presenceIcon = 0,
                presenceContentDescription = "",

                name = "",
                company = "",

                addAsFriendVisible = false,
                addAsFriendAction = {},

                sendIMVisible = false,
                sendIMAction = {},

                phones = emptyList(),
                emailAddresses = emptyList(),
            )
        }
    }

    /** Whether the shown contact is from the BroadWorks enterprise directory. */
    private var isBroadWorksContact = false

    /**
     * A BehaviorProcessor seeded with an empty Bundle, so a subscriber receives the latest bundle
     * at once. toSerialized lets handleBundle push from any thread.
     */
    private val bundleProcessor: FlowableProcessor<Bundle> =
            BehaviorProcessor.createDefault(Bundle()).toSerialized()

    /**
     * Has no initial value. It goes true in onCreate and for each accepted bundle, and false after
     * each view model passes the debounce in viewModel.
     */
    val isLoadingProcessor: FlowableProcessor<Boolean> =
            BehaviorProcessor.create<Boolean>().toSerialized()

    /**
     * Like the getters below, this reads BriaGraph on every access and caches nothing.
     */
    private val settings: Settings
        get() = BriaGraph.settings
    private val accountsApi: IAccounts
        get() = BriaGraph.accounts

    private val contactsApi: ContactsApi
        get() = BriaGraph.contactsApi
    /**
     * A function reference used by callDecisionHandler to decide between the video and the confirm
     * path.
     */
    private val canUseVideoWithAccount: (Account) -> Boolean
        get() = BriaGraph::canUseVideoWithAccount

    // call logic
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    // im presence
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies

    /**
     * Looks up an address-book contact by string id and returns null when there is none.
     * loadAndroidContact calls it on each emission, so every change signal re-reads the contact.
     */
    private val contactById: KFunction1<String, Contact?>
        get() = BriaGraph::getContactById

    // favorites
    private val favoritesApi: FavoritesApiImpl
        get() = BriaGraph.favoritesApi

    // ldap
    private val ldapModule: LdapModule?
        get() = BriaGraph.ldapModule

    // broadworks
    private val broadWorksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule

    private val androidContactsChangeNotifier: AndroidContactsChangeNotifier
        get() = BriaGraph.androidContactsChangeNotifier

    // own presence
    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager

    // connectivity api
    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver

    // genband
    private val genbandContactModule: GenbandContactModule?
        get() = BriaGraph.genbandContactModule

    /**
     * The formatter holders each expose a stream of the current name formatter. The loaders
     * combine with these streams, so a formatter change re-maps the shown contact.
     */
    private val commonNameFormatterHolder: CommonNameFormatterHolder
        get() = BriaGraph.commonNameFormatterHolder
    private val contactNameFormatterHolder: ContactNameFormatterHolder
        get() = BriaGraph.contactNameFormatterHolder
    private val genbandAddressBookEntryNameFormatterHolder: GenbandNameFormatterHolder
        get() = BriaGraph.genbandNameFormatterHolder
    private val ldapContactNameFormatterHolder: LdapContactNameFormatterHolder
        get() = BriaGraph.ldapContactNameFormatterHolder

    /**
     * Each access builds a new chain. switchMap drops the previous loader when a new bundle
     * arrives, so only the latest contact's updates reach the view. The debounce keeps only the
     * last model of a burst: two models 30 ms apart produce one emission, 100 ms after the second.
     * That emission also clears the loading flag.
     */
    val viewModel: Flowable<ViewModel>
        get() = bundleProcessor
            .observeOn(Schedulers.computation())
            .switchMap { load(it) }
            .distinctUntilChanged()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .doOnNext { isLoadingProcessor.onNext(false) }

    /**
     * CALL_ENDED is fired only when the callback reports that the last call has ended; ending one
     * of several calls fires nothing.
     */
    private val mCallsApiListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            if (last) {
                firePresenterEvent(Events.CALL_ENDED)
            }
        }
    }

    /**
     * The listener added here is removed in onDestroy. Loading starts as true until the first view
     * model arrives.
     */
    override fun onCreate() {
        super.onCreate()
        phoneCtrl.callsApi.addListener(mCallsApiListener)
        isLoadingProcessor.onNext(true)
    }

    /**
     * The calls listener is removed before the base teardown, so CALL_ENDED is no longer fired
     * afterwards.
     */
    override fun onDestroy() {
        phoneCtrl.callsApi.removeListener(mCallsApiListener)
        super.onDestroy()
    }

    /**
     * A null bundle, or one without CONTACT_TYPE, is ignored. isBroadWorksContact is set before
     * the bundle is pushed, so phoneSelected sees a flag that matches the contact being loaded.
     */
    fun handleBundle(bundle: Bundle?) {
        if (bundle != null && bundle.containsKey("CONTACT_TYPE")) {
            isBroadWorksContact = bundle.getSerializable("CONTACT_TYPE") == BROADWORKS
            isLoadingProcessor.onNext(true)
            bundleProcessor.onNext(bundle)
        }
    }

    /**
     * combineLatest waits until all four sources have emitted once. startWith gives the change
     * notifier an immediate value, so the first model does not wait for a contact change. Change
     * signals are debounced for 200 ms, so three changes within 200 ms cause one reload.
     * Favourites or buddy updates re-map the same contact.
     */
    private fun loadAndroidContact(contactId: String) =
            combineLatest(
                    androidContactsChangeNotifier.flowable.debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
                            .startWith(GenericSignal),
                    contactNameFormatterHolder.flowable,
                    sipBuddies.buddiesFlowable,
                    favoritesApi.trackCurrentFavorites()
            )
                    .observeOn(Schedulers.computation())
                    .map {
                        // The change signal only triggers the reload; its value is ignored.
                        val (_, formatter, buddies, favorites) = it
                        // The contact is read again on the computation thread on every emission,
                        // so edits made elsewhere show up.
                        val contact = contactById(contactId)
                        Log.d("ContactDisplayPresenter", "onNext: contact name: ${contact?.displayName}")
                        // A missing contact, for example after deletion, sends the view up and
                        // emits the empty model.
                        if (contact == null) {
                            Log.e("ContactDisplayPresenter", "Android contact not found for $contactId")
                            firePresenterEvent(Events.GO_UP)
                            ViewModel.empty
                        } else {
                            map(contact, formatter, buddies, favorites)
                        }
                    }

    /**
     * Only formatter emissions trigger this loader, so a BroadWorks contact is not re-read when
     * the directory changes. The !! requires the BroadWorks module to exist whenever the formatter
     * emits.
     */
    private fun loadBroadworksContact(contactId: String) =
            commonNameFormatterHolder.commonNameFormatter
                    .toFlowable(BackpressureStrategy.LATEST)
                    .observeOn(Schedulers.computation())
                    .map { formatter ->
                        val contact = broadWorksModule!!.getBWContactByID(contactId)
                        // An unknown user id fires GO_UP and yields the empty model, the same as
                        // the other loaders.
                        if (contact == null) {
                            Log.e("ContactDisplayPresenter", "Broadworks contact not found for $contactId")
                            firePresenterEvent(Events.GO_UP)
                            ViewModel.empty
                        } else {
                            map(contact, formatter)
                        }
                    }

    /**
     * Reloads only on formatter changes. The module lookup and the conversion can each return
     * null, and either case is treated as not found. The !! requires the LDAP module to exist.
     */
    private fun loadLdapContact(contactId: String) =
            ldapContactNameFormatterHolder.flowable
                    .observeOn(Schedulers.computation())
                    .map {
                        val contactFromModule = ldapModule!!.getContact(contactId)
                        val directoryContact = if (contactFromModule != null) {
                            LdapContactDataConversion.getDirectoryContact(contactFromModule)
                        } else {
                            null
                        }
                        if (directoryContact == null) {
                            Log.e("ContactDisplayPresenter", "LDAP contact not found for $contactId")
                            firePresenterEvent(Events.GO_UP)
                            ViewModel.empty
                        } else {
                            // A converted directory contact is mapped through its fromLdap object,
                            // which the !! requires to be non-null.
                            map(directoryContact.fromLdap!!, it)
                        }
                    }

    //single chat
    private fun sendIm(sipBuddy: SipBuddy) {
        // Picks the first account that is SIP, has IM and presence on, has a Domain setting that
        // parses to the same Server as the buddy key's server, and is registered. An account on
        // another domain, or one that is unregistered, is skipped.
        val availableAndRegisteredAccount: Account? = accountsApi.accounts
                .filter { it.type == EAccountType.Sip }
                .filter { it.getBool(EAccountSetting.IsIMPresence) }
                .filter { sipBuddy.key.server == Server.tryCreateFromString(it.getStr(EAccountSetting.Domain)) }
                .filter { it.state == ERegistrationState.Registered }
                .firstOrNull()
        // Without a matching account no conversation opens, and a "no account active" message is
        // shown instead.
        if (availableAndRegisteredAccount != null) {
            // A one-on-one chat is opened as a BUDDY_IDS list holding only this buddy's key, with
            // the SIP conversation type.
            val buddyIds = ArrayList<String>().apply {
                add(sipBuddy.buddyKey)
            }
            val bundle = Bundle(2).apply {
                putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
                putStringArrayList("BUDDY_IDS", buddyIds)
            }
            firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.d("ContactDisplayPresenter", "unable to send message, account is not registered")
        }

    }

    /**
     * Any registered XMPP account is accepted, with the first one winning. The buddy key is built
     * from that account's user-at-domain and the given jabber id.
     */
    private fun sendToJabber(jabberId: String) {
        val availableAndRegisteredAccount = accountsApi.accounts
                .filter { it.type == EAccountType.Xmpp }
                .filter { it.state == ERegistrationState.Registered }
                .firstOrNull()
        if (availableAndRegisteredAccount != null) {
            // The buddy key ties the conversation to the chosen account, so a different registered
            // account would produce a different key.
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, availableAndRegisteredAccount.userAtDomain, jabberId)
            val buddyIds = ArrayList<String>().apply {
                add(buddyKey)
            }
            val bundle = Bundle(2).apply {
                putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                putStringArrayList("BUDDY_IDS", buddyIds)
            }
            firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.d("ContactDisplayPresenter", "unable to send message, account is not registered")
        }
    }

    //single chat
    private fun sendIm(friendDataObject: FriendDataObject) {
        // Unlike the SIP and Jabber variants, no account is checked here; the conversation type is
        // derived from the friend key itself.
        val buddyKey = FriendUtils.getFriendKey(friendDataObject)
        val bundle = Bundle().apply {
            putInt("CONVERSATION_TYPE", FriendUtils.getImTypeFromFriendKey(buddyKey))
            putStringArrayList("BUDDY_IDS", ArrayList<String>().apply { add(buddyKey) })
        }
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    private fun deleteContact(contactId: String) {
        // The removal runs through offloadLightWork, and its boolean result selects the message.
        // This path fires no GO_UP itself.
        offloadLightWork(Runnable {
            val deleted = contactsApi.removeContactSynchronously(contactId)
            when(deleted) {
                true -> firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
                false -> firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))
            }
        })
    }

    /**
     * The account is chosen in three steps. First the primary account is taken. If the number has
     * a non-empty SIP domain, the first active SIP account on that domain replaces it. If there is
     * still no account, the first registered SmsApi account is used. Then come the SMS check, the
     * registration check and the BroadWorks enterprise check, and only then callDecisionHandler.
     */
    fun phoneSelected(phone: PhoneNumberHolder, contactDisplayName: String) {
        val phoneNumber = phone.phoneNumber
        var primaryAccount = accountsApi.primaryAccount
        val fullNumber = phoneNumber.number
        val domainFromSipAddress = SipAddressUtils.getDomain(fullNumber)

        // Only numbers carrying a domain part, such as a SIP URI, can switch the account away from
        // the primary one.
        if (domainFromSipAddress != null && domainFromSipAddress.isNotEmpty()) {
            val sipAccounts = accountsApi.getAccounts(AndFilter.get(
                    AccountsFilter.ACTIVE_SIP,
                    AccountsFilter.DOMAIN(domainFromSipAddress)))
            if (sipAccounts.isNotEmpty()) {
                primaryAccount = sipAccounts[0]
            }
        }

        // The SmsApi fallback applies only when no primary account exists at all, not when a
        // domain lookup found nothing.
        if (primaryAccount == null) {
            primaryAccount = accountsApi.accounts
                    .filter { it.type == EAccountType.SmsApi }
                    .filter { it.state == ERegistrationState.Registered }
                    .firstOrNull()
        }

        // Validate if application can send SMS
        if (phoneNumber.mainType == PhoneNumber.MainType.PHONE_NUMBER && phoneNumber.isCustom && phoneNumber.subtypeLabel == getString(R.string.tSMS) && !(primaryAccount != null && primaryAccount.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms))) {
            // No Sms api account: Display toast and return (do not send num to dialer!)
            firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
            // Reached for a custom phone-number entry whose label equals the SMS string when the
            // account lacks IsSMS, the global Sms setting is off, or there is no account. The
            // number is not passed to the dialer.
            return
        }
        // If there is no registered account then don't allow call
        if (!settings.getBool(ESetting.FeatureNativeDialerFallback) && (primaryAccount == null || primaryAccount.state != ERegistrationState.Registered)) {
            // Blocked only when native-dialer fallback is off. With fallback on, a null or
            // unregistered account continues on to callDecisionHandler.
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount))
            return
        }
        // An enterprise number is called from the user's BroadWorks phone (XSI) when enterprise calling is on.
        val broadWorks = broadWorksModule
        // For a BroadWorks contact with enterprise calling on, the number goes straight to the
        // module. This skips sanitizing, the dial plan and callDecisionHandler.
        if (isBroadWorksContact && broadWorks != null && settings.getBool(ESetting.BroadWorksEnterpriseCall)) {
            broadWorks.callEnterpriseNumber(phoneNumber.number)
            return
        }
        // The handler may already have placed the call, so only the remaining outcomes need work
        // below.
        val result = callDecisionHandler(primaryAccount, phoneNumber, contactDisplayName)



        when (result) {
            // The call was placed inside callDecisionHandler, so nothing is left to do.
            AutoCallOrPrompt.CALL_RESULT_AUTO_CALL -> {
            }
            // The dialer receives phoneNumber.number as stored, without the sanitizing and
            // dial-plan transform applied in callDecisionHandler.
            AutoCallOrPrompt.CALL_RESULT_CONFIRM -> {
                val bundle: Bundle = Bundle(1).apply {
                    putString(DialerScreen.KEY_DIAL_NUMBER, phoneNumber.number)
                }
                firePresenterEvent(Events.SHOW_DIALER, bundle)
            }
            // The selection screen gets the chosen account id, or -1 when there is none, along
            // with the contact name and the whole PhoneNumber parcelable.
            AutoCallOrPrompt.CALL_RESULT_PROMPT -> {
                val bundle: Bundle = Bundle(4).apply {
                    putInt("KEY_SELECTED_ACCOUNT", primaryAccount?.id ?: -1)
                    putString("KEY_CONTACT_NAME", contactDisplayName)
                    putParcelable("KEY_PHONE_NUMBER", phoneNumber)
                }
                firePresenterEvent(Events.PHONE_SELECT, bundle)
            }
            AutoCallOrPrompt.CALL_RESULT_ERROR -> {
                // The message comes from the phone controller's last error, which the failed call
                // or callVideo attempt leaves behind.
                val error = phoneCtrl.lastError
                firePresenterEvent(Events.SHOW_INFO_LONG, error.description)
            }
        }
    }

    /**
     * Applies the provisioning dial plan of each enabled SIP account in turn. Each matching plan
     * receives the output of the previous one, so with two matching accounts the second rewrites
     * the first's result. A number that no plan matches is returned unchanged.
     */
    private fun getNumberTransformByProvisioningDialPlan(numberInput: String): String {
        var number: String = numberInput
        Log.d("ContactDisplayPresenter", "Number before prov dial plan transform $number")
        val sipAccounts = accountsApi.getAccounts { account -> account.type == EAccountType.Sip && account.isEnabled }
        for (account in sipAccounts) {
            val dialPlan: Optional<ProvisioningDialPlan.AppliedPlan> =
                    ProvisioningDialPlan(account.getStr(EAccountSetting.ProvisioningDialPlan)).apply(number)
            if (dialPlan.hasValue) {
                number = dialPlan.value.number
                val destinationNumber: String = dialPlan.value.number
                Log.d("ContactDisplayPresenter", "dialPlan: number to dial: $destinationNumber with dial patern from sip acc ${account.identifier}")
            }
        }
        Log.d("ContactDisplayPresenter", "Number after prov dial plan transform $number")
        return number
    }

    /**
     * The number is sanitized unless it is a softphone subtype, a SIP address or a custom IM
     * entry, and then passed through the dial plans. An automatic call needs four things:
     * single-touch calling on, custom-prefix calling off, no transferable call and no SMS
     * capability. Otherwise the user is prompted.
     */
    private fun callDecisionHandler(primaryAccount: Account?, phoneNumber: PhoneNumber, contactDisplayName: String): AutoCallOrPrompt {
        var number: String = phoneNumber.number
        number =
            if (phoneNumber.subType != PhoneNumber.SOFTPHONE_CODE && phoneNumber.mainType != PhoneNumber.MainType.SIP_ADDRESS && phoneNumber.mainType != PhoneNumber.MainType.IM_CUSTOM) {
                Validator.getSanitizedPhoneNumber(number)
            } else number

        number = getNumberTransformByProvisioningDialPlan(number)
        val singleTouchToCall = settings.getBool(ESetting.SingleTouchtoCall)
        val featureCustomPrefixCalling = settings.getBool(ESetting.FeatureCustomPrefixCalling)
        val customPrefixCalling: Boolean =
            featureCustomPrefixCalling && settings.getBool(ESetting.CustomPrefixCallingEnabled)
        val callControlTransferHidden: Boolean =
            ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden
        // True only when exactly one call is in progress, the transfer control is not hidden, that
        // call belongs to the primary account (matched by nickname) and transfer is not disabled.
        // A transferable call forces a prompt so the user can choose what to do.
        val transferActive =
            if (phoneCtrl.callCount == 1 && phoneCtrl.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall && !callControlTransferHidden) {
                val currentCall = phoneCtrl.callListCopy[0]
                (primaryAccount != null && currentCall.accountNickname == primaryAccount.nickname && !settings.getBool(
                    ESetting.DisableCallTransfer
                ))
            } else {
                false
            }
        val smsEnabled =
            primaryAccount != null && primaryAccount.getBool(EAccountSetting.IsSMS) && settings.getBool(
                ESetting.Sms
            )
        val smsApiAccountPresent =
            accountsApi.getAccounts { account -> account.type == EAccountType.SmsApi && account.getBool(EAccountSetting.IsSMS) }.any()
        // True only when SMS is unavailable both through the account with the global setting and
        // through every SmsApi account. Any SMS capability makes the tap prompt instead of
        // dialing.
        val sendSmsOff: Boolean = !smsEnabled && !smsApiAccountPresent
        val sipRegisteredAccounts =
            accountsApi.getAccounts(AccountsFilter.ACTIVE_SIP)
        // Also true when there is no primary account, in which case the call goes out with an
        // empty account name.
        val singleSipAccount: Boolean =
            primaryAccount == null || sipRegisteredAccounts.size == 1
        // callWithVideo and callWithConfirm exclude each other through AlwaysOfferVideo, and both
        // are false when the account cannot use video.
        val callWithVideo: Boolean =
            (primaryAccount != null && canUseVideoWithAccount(primaryAccount)
                    && primaryAccount.getBool(EAccountSetting.AlwaysOfferVideo))
        val callWithConfirm =
            (primaryAccount != null && canUseVideoWithAccount(primaryAccount)
                    && !primaryAccount.getBool(EAccountSetting.AlwaysOfferVideo))
        // Confirm-dialing matters only on the single-SIP-account branch below.
        val confirmDialing = settings.getBool(ESetting.FeatureConfirmDialing)
        // Example: single touch on, no prefix calling, no active call, no SMS, an account without
        // video and one registered SIP account, with confirm-dialing off. This reaches
        // phoneCtrl.call, and the result is AUTO_CALL if that returns true, otherwise ERROR.
        return if (singleTouchToCall && !customPrefixCalling && !transferActive && sendSmsOff) {
            // With no primary account the nickname is empty, which can only happen on the
            // single-SIP-account path.
            val accountName: String = primaryAccount?.nickname ?: ""
            if (callWithVideo) {
                if (phoneCtrl.callVideo(number, accountName, contactDisplayName)) AutoCallOrPrompt.CALL_RESULT_AUTO_CALL else AutoCallOrPrompt.CALL_RESULT_ERROR
            } else if (callWithConfirm) {
                AutoCallOrPrompt.CALL_RESULT_PROMPT
            } else if (singleSipAccount) {
                if (confirmDialing) {
                    AutoCallOrPrompt.CALL_RESULT_CONFIRM
                } else if (phoneCtrl.call(
                        number, accountName, contactDisplayName, CallData.ECallType.Generic
                    )
                ) {
                    AutoCallOrPrompt.CALL_RESULT_AUTO_CALL
                } else {
                    AutoCallOrPrompt.CALL_RESULT_ERROR
                }
            } else {
                AutoCallOrPrompt.CALL_RESULT_PROMPT
            }
        } else {
            AutoCallOrPrompt.CALL_RESULT_PROMPT
        }
    }

    /**
     * Re-maps on every friend-list update or formatter change. startWith lets the first model
     * appear without waiting for a list update. The !! requires the Genband module to exist when
     * this loader is built.
     */
    private fun loadGenbandContact(friendKey: String) =
            Flowables.combineLatest(
                    genbandContactModule!!.friendListUpdatedObservable.toFlowable(BackpressureStrategy.LATEST)
                            .startWith(GenericSignal),
                    genbandAddressBookEntryNameFormatterHolder.flowable
            )
                    .observeOn(Schedulers.computation())
                    .map {
                        // The first component is only a trigger; the formatter is the second.
                        val formatter = it.component2()
                        // The friend is looked up again on each emission, so edits and deletions
                        // in the friend list show up here.
                        val basicFriend = genbandContactModule?.fetchFriendByFriendKey(friendKey)
                        if (basicFriend == null) {
                            Log.e("ContactDisplayPresenter", "Could not find friend for $friendKey")
                            firePresenterEvent(Events.GO_UP)
                            ViewModel.empty
                        } else {
                            map(basicFriend, formatter)
                        }
                    }

    /**
     * After a deletion this shows the deleted message and fires GO_UP right away. What
     * deleteAddrBookEntry returns, if anything, is not used. A key with no basic friend only shows
     * the cannot-delete message.
     */
    private fun handleDeleteGenbandFriend(uniqueIdentifier: String) {
        val friendDataObject = genbandContactModule!!.getBasicFriend(uniqueIdentifier)
        if (friendDataObject != null) {
            genbandContactModule!!.deleteAddrBookEntry(friendDataObject)
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
            firePresenterEvent(Events.GO_UP)
            Log.i("ContactDisplayPresenter", "handleDeleteFriend: successful")
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))
        }
    }

    /**
     * CONTACTS and BUDDIES both load from the address book. FRIENDS and DIRECTORY both load
     * Genband entries keyed by FRIEND_KEY rather than CONTACT_ID. A missing id becomes "" and ends
     * in the not-found path.
     */
    private fun load(bundle: Bundle) =
            when (bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType) {
                CONTACTS,
                BUDDIES -> {
                    loadAndroidContact(bundle.getString("CONTACT_ID", ""))
                }
                LDAP -> loadLdapContact(bundle.getString("CONTACT_ID", ""))
                BROADWORKS -> loadBroadworksContact(bundle.getString("CONTACT_ID", ""))
                FRIENDS,
                DIRECTORY -> {
                    // Genband
                    loadGenbandContact(bundle.getString("FRIEND_KEY", ""))
                }
            }

    /**
     * The edit screen receives DIRECTORY or FRIENDS depending on isDirectoryFriend, plus the
     * friend key and edit mode.
     */
    fun edit(friendDataObject: FriendDataObject) {
        val args = Bundle().apply {
            putString("FRIEND_KEY", friendDataObject.uniqueIdentifier)
            if (friendDataObject.isDirectoryFriend) {
                putSerializable("CONTACT_TYPE", DIRECTORY)
            } else {
                putSerializable("CONTACT_TYPE", FRIENDS)
            }
            putSerializable(FriendEditPresenter.SCREEN_MODE_KEY, FriendEditPresenter.ScreenMode.ACTION_EDIT)
        }
        firePresenterEvent(Events.GO_TO_GENBAND_FRIEND_EDIT, args)
    }

    /**
     * Offline own presence or no network blocks the action with a message. An existing basic
     * friend with the same key shows "already exists". Otherwise the friend edit screen opens in
     * edit mode with the contact's key. The !! on uniqueIdentifier requires it to be set.
     */
    private fun addAsFriend(contact: FriendDataObject) {
        if (ownPresenceManager.presence.isStatusOffline || !networkStateReceiver.activeNetworkEvent.hasNetwork) {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tCantAddFriendWhileOfflineMsg))
            return
        }
        if (genbandContactModule!!.alreadyBasicFriendWithKey(contact.uniqueIdentifier!!)) {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tFriendAlreadyExists))
        } else {
            val args = Bundle().apply {
                putString("FRIEND_KEY", contact.uniqueIdentifier)
                putSerializable(FriendEditPresenter.SCREEN_MODE_KEY, FriendEditPresenter.ScreenMode.ACTION_EDIT)
                if (contact.isDirectoryFriend) {
                    putSerializable("CONTACT_TYPE", DIRECTORY)
                } else {
                    putSerializable("CONTACT_TYPE", FRIENDS)
                }
            }
            firePresenterEvent(Events.GO_TO_GENBAND_FRIEND_EDIT, args)
        }
    }

    /**
     * Only personal and global address-book entries (ePab, eGab) produce a real model. Edit and
     * delete are shown only for basic friends, add-as-friend only for directory friends, and IM is
     * always offered.
     */
    fun map(friendDataObject: FriendDataObject, nameFormatter: GenbandNameFormatter): ViewModel =
            when (friendDataObject.type) {
                ePab,
                eGab -> {
                    ViewModel(
                            subtitle = friendDataObject.presence?.getPresenceNote(context) ?: "",
                            toggleFavoriteVisible = false,
                            toggleFavoriteIcon = 0,
                            toggleFavoriteAction = {},

                            addToNativeAddressBookVisible = false,
                            addToNativeAddressBookAction = {  },

                            editVisible = friendDataObject.isBasicFriend,
                            editAction = { edit(friendDataObject) },

                            deleteVisible = friendDataObject.isBasicFriend,
                            deleteAction = {
                                if (friendDataObject.isBasicFriend) {
                                    // A missing identifier is passed as "", which
                                    // handleDeleteGenbandFriend handles like any key with no
                                    // matching basic friend.
                                    handleDeleteGenbandFriend(friendDataObject.uniqueIdentifier ?: "")
                                } else {
                                    // Reached only if deleteAction runs for a friend that is not
                                    // basic, which the deleteVisible flag above is meant to hide.
                                    CrashInDebug.with("ContactDisplayPresenter", "Don't know how to delete ${friendDataObject.type}")
                                }
                            },

                            avatar = Avatar.of(friendDataObject.avatarUrl),

                            presenceVisible = friendDataObject.presence != null,
                            presenceIcon = friendDataObject.presence?.status?.iconResourceId ?: 0,
                            presenceContentDescription = friendDataObject.presence?.status?.getString(context) ?: "",

                            name = friendDataObject.getDisplayName(),
                            company = "",

                            addAsFriendVisible = friendDataObject.isDirectoryFriend,
                            addAsFriendAction = { addAsFriend(friendDataObject) },

                            sendIMVisible = true,
                            sendIMAction = { sendIm(friendDataObject) },

                            phones = getPhonesFromGenbandContact(
                                    friendDataObject,
                                    settings.getBool(ESetting.ShowUriDomain),
                                    context
                            ),
                            emailAddresses = listOf(friendDataObject.email).filterNotNull().filter { it.isNotEmpty() }
                    )
                }
                // A null type is handled the same as SIP and XMPP: a debug-only crash plus the
                // empty model.
                null, eSip, eXmpp -> {
                    CrashInDebug.with("ContactDisplayPresenter", "Expecting only Pab and Gab, got ${friendDataObject.type}")
                    ViewModel.empty
                }
            }

    /**
     * The classic edit screen receives the CONTACTS type, the contact id and the edit action.
     */
    private fun edit(contact: Contact) {
        val args = Bundle().apply {
            putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS)
            putString("CONTACT_ID", contact.id)
            putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        }
        firePresenterEvent(Events.GO_TO_CLASSIC_EDIT, args)
    }

    /**
     * The name uses the formatter's sorting form and doubles as the favourite's label. Favourites
     * arrive as Int ids and are compared as strings, so favourite 42 matches contact id "42". The
     * presence data comes from the first SIP buddy linked to this contact id.
     */
    fun map(
            contact: Contact,
            contactNameFormatter: ContactNameFormatter,
            allBuddies: Collection<SipBuddy>,
            favoriteContactIds: Set<Int>
    ): ViewModel {
        val name = contactNameFormatter.formatNameForSorting(contact).toString()
        val isFavorite = favoriteContactIds
                .map {
                    it.toString()
                }
                .contains(contact.id)

        val sipBuddy = allBuddies
                .firstOrNull {
                    it.contactId == contact.id
                }

        return ViewModel(
                subtitle = sipBuddy?.presence?.getPresenceNote(context) ?: "",
                toggleFavoriteVisible = contact.allPhoneNumbers.isNotEmpty(),
                toggleFavoriteIcon = if (isFavorite) R.drawable.btn_favorite_selected else R.drawable.btn_favorite_unselected,
                toggleFavoriteAction = if (isFavorite) {
                    {
                        favoritesApi.removeFavorite(contact.intId)
                    }
                } else {
                    {
                        favoritesApi.ensureInFavorites(contact.intId, name)
                    }
                },

                addToNativeAddressBookVisible = false,
                addToNativeAddressBookAction = { },

                editVisible = true,
                editAction = { edit(contact) },

                deleteVisible = true,
                deleteAction = { deleteContact(contact.id) },

                avatar = contact.avatarObj,

                presenceVisible = sipBuddy?.presence != null,
                presenceIcon = sipBuddy?.presence?.status?.iconResourceId ?: 0,
                presenceContentDescription  = sipBuddy?.presence?.status?.getString(context) ?: "",

                name = name,
                company = contact.company ?: "",

                addAsFriendVisible = false,
                addAsFriendAction = { },

                sendIMVisible = sipBuddy != null,
                sendIMAction = { if (sipBuddy != null) sendIm(sipBuddy) },

                phones = contact.allPhoneNumbers
                        .map { phoneNumber ->
                            PhoneNumberHolder().also {
                                // Each row keeps the PhoneNumber for phoneSelected, a localized
                                // subtype label, the display number and the stored number.
                                it.phoneNumber = phoneNumber
                                it.type = phoneNumber.getSubTypeString(context)
                                // The display form depends on ShowUriDomain, so with the domain
                                // hidden a number may become empty, and the filter below then
                                // drops that row.
                                it.number = phoneNumber.getNumber(settings.getBool(ESetting.ShowUriDomain))
                                it.fullNumber = phoneNumber.number
                            }
                        }
                        .filter { it.number.isNotEmpty() },

                emailAddresses = contact
                        .emails
                        .mapNotNull { it.email }
                        .filter { it.isNotEmpty() }
        )
    }

    /**
     * Opens the classic add screen for an LDAP entry, with the nickname as CONTACT_ID, only
     * through the WRITE_CONTACTS permission helper. The edit path below uses the numeric id
     * instead.
     */
    private fun addToNativeAddressBook(ldapContactDataObject: LdapContactDataObject) {
        Log.d("ContactDisplayPresenter", "Append LDAP contact to native handler")
        val bundle: Bundle = Bundle(3).apply {
            putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            putSerializable("CONTACT_TYPE", EContactsFilterType.LDAP)
            putString("CONTACT_ID", ldapContactDataObject.nickName)
        }


        // The navigation lambda is passed as the first branch and an empty lambda as the second,
        // so the second branch does nothing here.
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.WRITE_CONTACTS,
                { firePresenterEvent(Events.GO_TO_CLASSIC_EDIT, bundle) },
                { },
                147,
                getString(R.string.tPermissionEditContactWriteExpl)
        )
    }

    /**
     * Passes the LDAP id as a string. The LDAP mapper sets editVisible to false, so this is wired
     * but not shown.
     */
    private fun edit(contact: LdapContactDataObject) {
        val bundle = Bundle().apply {
            putSerializable("CONTACT_TYPE", EContactsFilterType.LDAP)
            putString("CONTACT_ID", contact.id.toString())
            putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        }

        firePresenterEvent(Events.GO_TO_CLASSIC_EDIT, bundle)
    }

    /**
     * An LDAP entry cannot be favourited, edited or deleted. It can be added to the device address
     * book, and it offers IM only when it has a non-empty jabber id, using the department as the
     * company line.
     */
    fun map(
            contact: LdapContactDataObject,
            ldapContactNameFormatter: LdapContactNameFormatter
    ): ViewModel = ViewModel(
            subtitle = "",
            toggleFavoriteVisible = false,
            toggleFavoriteIcon = 0,
            toggleFavoriteAction = { },

            addToNativeAddressBookVisible = true,
            addToNativeAddressBookAction = { addToNativeAddressBook(contact) },

            editVisible = false,
            editAction = { edit(contact) },

            deleteVisible = false,
            deleteAction = { } ,

            avatar = Avatar.None,

            presenceVisible = false,
            presenceIcon = 0,
            presenceContentDescription = "",

            name = ldapContactNameFormatter.formatNameForDisplay(contact).toString(),
            company = contact.department,

            addAsFriendVisible = false,
            addAsFriendAction = { },

            sendIMVisible = contact.jabber.isNotEmpty(),
            sendIMAction = { if (contact.jabber.isNotEmpty()) sendToJabber(contact.jabber) },

            phones = getPhonesFromLdapContact(
                    contact,
                    settings.getBool(ESetting.ShowUriDomain),
                    context
            ),
            emailAddresses = listOf(contact.emailAddress).filterNotNull().filter { it.isNotEmpty() }
    )

    /**
     * The BroadWorks entry's user id goes into CONTACT_ID, behind the same WRITE_CONTACTS helper
     * as the LDAP add.
     */
    private fun addToNativeAddressBook(bwContactDataObject: BWContactDataObject) {
        val bundle: Bundle = Bundle(3).apply {
            putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            putSerializable("CONTACT_TYPE", EContactsFilterType.BROADWORKS)
            // The Broadworks entry's user ID is passed as CONTACT_ID for the add screen.
            putString("CONTACT_ID", bwContactDataObject.userID)
        }

        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.WRITE_CONTACTS,
                { firePresenterEvent(Events.GO_TO_CLASSIC_EDIT, bundle) },
                { },
                141,
                getString(R.string.tPermissionEditContactWriteExpl)
        )
    }

    /**
     * A BroadWorks entry offers only adding to the device address book and its phone numbers. Its
     * name is built from the first and last name, and an empty email leaves the email list empty.
     */
    fun map(contact: BWContactDataObject, commonNameFormatter: CommonNameFormatter): ViewModel =
            ViewModel(
                    subtitle = "",
                    toggleFavoriteVisible = false,
                    toggleFavoriteIcon = 0,
                    toggleFavoriteAction = { },

                    addToNativeAddressBookVisible = true,
                    addToNativeAddressBookAction = { addToNativeAddressBook(contact) },

                    editVisible = false,
                    editAction = { },

                    deleteVisible = false,
                    deleteAction = { } ,

                    avatar = Avatar.None,

                    presenceVisible = false,
                    presenceIcon = 0,
                    presenceContentDescription = "",

                    name = commonNameFormatter.formatNameForDisplay(
                            contact.firstName,
                            contact.lastName
                    ).toString(),
                    company = "",

                    addAsFriendVisible = false,
                    addAsFriendAction = { },

                    sendIMVisible = false,
                    sendIMAction = { },

                    phones = getPhonesFromBroadworksContact(
                            contact,
                            settings.getBool(ESetting.ShowUriDomain),
                            context
                    ),
                    emailAddresses = listOf(contact.email).filter { it.isNotEmpty() }
            )
}
