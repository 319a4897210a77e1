/*
 * Presents one XMPP buddy's details to its screen. prepareBuddyData stores the buddy key from the
 * bundle and calls refresh. refresh looks the buddy up in the buddy list, rebuilds ScreenData from
 * its vCard and presence, pushes the e-mails and the re-request flag to their processors, and
 * fires an event for the screen to redraw. While subscribed, a buddy-list observer reruns refresh
 * on list or presence changes and fires GO_UP when this buddy is removed. The action methods read
 * the cached xmppBuddy and screenData and hand navigation to the screen through presenter events
 * carrying bundles or strings.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.os.Bundle
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor

private const val TAG = "XmppBuddyDisplayPresenter"

/**
 * One XMPP buddy with its vCard: name, address, company, links, softphone, phones and e-mails;
 * its display name can be edited, and it can be called, messaged or asked again for presence.
 */
class XmppBuddyDisplayPresenter : AbstractPresenter() {

    /**
     * GO_TO_IM_CONVERSATION and SHOW_PHONE_ITEM_ACTIONS_DIALOG are fired with a bundle, and
     * SHOW_MESSAGE_SHORT with a string.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_UPDATED,
        PRESENCE_UPDATED,
        GO_TO_IM_CONVERSATION,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG,
        SHOW_MESSAGE_SHORT,
        SHOW_MESSAGE_LONG,
        GO_UP
    }

    /**
     * One row of the phone list: a type label and the number to act on.
     */
    class PhoneItem(val type: String, val number: PhoneNumber?)

    /**
     * The defaults describe an empty, fully hidden screen, which is what screenData holds before
     * the first refresh.
     */
    class ScreenData(
        val contactNameInfoText: String = "",
        val usernameText: String = "",
        val displayNameText: String = "",
        val companyVisible: Boolean = false,
        val companyText: String = "",
        val vccsFieldVisible: Boolean = false,
        val vccsButtonText: String = "",
        val urlFieldVisible: Boolean = false,
        val urlButtonText: String = "",
        val softphoneFieldVisible: Boolean = false,
        val softphoneButtonText: String = "",
        val phonesVisible: Boolean = false,
        val phoneItems: List<PhoneItem>? = null,
        val presenceIconResId: Int = 0,
        val presenceNoteText: String = ""
    )

    /**
     * Like the three getters below, this is looked up in BriaGraph on every access rather than
     * stored.
     */
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder
        get() = BriaGraph.xmppBuddyNameFormatterHolder
    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations

    /**
     * Set by prepareBuddyData; every lookup and every observer callback matches buddies against
     * this key.
     */
    private var buddyKey: String? = null

    /**
     * The buddy found by the last successful refresh. It keeps its old value when a later refresh
     * cannot find the buddy.
     */
    var xmppBuddy: XmppBuddy? = null
        private set

    var screenData = ScreenData()
        private set

    /**
     * A BehaviorProcessor replays its latest value to each new subscriber and starts with an empty
     * list. toSerialized keeps onNext calls from overlapping.
     */
    private val emailsProcessor: FlowableProcessor<List<String>> = BehaviorProcessor.createDefault(emptyList<String>()).toSerialized()
    private val reRequestVisibleProcessor: FlowableProcessor<Boolean> = BehaviorProcessor.createDefault(false).toSerialized()

    /** The buddy's e-mail addresses, preferred first: now, then each change. */
    val emails: Flowable<List<String>>
        get() = emailsProcessor

    /** Whether the buddy has not yet authorized the user to see its presence. */
    val reRequestPresenceAuthorizationVisible: Flowable<Boolean>
        get() = reRequestVisibleProcessor

    /**
     * Held in a field because it is attached with attachWeakObserver. A list update refreshes
     * whatever buddy this is, while removal and presence changes react only to this buddy's key.
     */
    private val buddiesObserver = object : XmppBuddies.IObserver {
        override fun onBuddyListUpdated() {
            refresh(Events.DATA_UPDATED)
        }

        override fun onBuddyRemoved(buddy: XmppBuddy) {
            if (buddy.buddyKey == buddyKey) {
                firePresenterEvent(Events.GO_UP)
            }
        }

        override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
            if (buddy.buddyKey == buddyKey) {
                refresh(Events.PRESENCE_UPDATED)
            }
        }
    }

    override fun onSubscribe() {
        super.onSubscribe()
        xmppBuddies.getObservable().attachWeakObserver(buddiesObserver)
    }

    override fun onUnsubscribe() {
        xmppBuddies.getObservable().detachObserver(buddiesObserver)
        super.onUnsubscribe()
    }

    /** A bundle naming a buddy (KEY_BUDDY_ID). */
    fun validBundle(bundle: Bundle): Boolean = !bundle.getString("KEY_BUDDY_ID").isNullOrEmpty()

    /** Finds the buddy of the bundle; false when it is not in the buddy list. */
    fun prepareBuddyData(bundle: Bundle): Boolean {
        buddyKey = bundle.getString("KEY_BUDDY_ID")
        // Returns before refresh when the key is not in the list, so no event fires and xmppBuddy
        // is left as it was.
        if (findBuddy() == null) {
            return false
        }
        refresh(Events.DATA_UPDATED)
        return true
    }

    val buddyObjectExists: Boolean
        get() = findBuddy() != null

    private fun findBuddy(): XmppBuddy? = xmppBuddies.allBuddies.firstOrNull { it.buddyKey == buddyKey }

    /** The name cannot be edited while the buddy's account cannot reach the server. */
    val isReadOnly: Boolean
        get() = xmppBuddy?.let { accounts.getAccount(it.key.accountIdentifier)?.canPerformXmppOperations() } != true

    /**
     * Does nothing when the buddy is no longer in the list. The event passed in tells the screen
     * whether the data changed or only the presence.
     */
    private fun refresh(event: Events) {
        val buddy = findBuddy() ?: return
        xmppBuddy = buddy
        val vCard = buddy.vCard
        val formatter = xmppBuddyNameFormatterHolder.current
        // Uses the vCard's formatted name first. Otherwise it joins the non-empty given, middle
        // and family names with spaces: Ann, null, Lee gives "Ann Lee". When even that is empty,
        // contactNameInfoText falls back to the current formatter's display name.
        val fullName = vCard.formattedName?.takeIf { it.isNotEmpty() }
            ?: listOfNotNull(vCard.givenName, vCard.middleName, vCard.familyName).filter { it.isNotEmpty() }.joinToString(" ")
        // The label comes from the first phone type, or Other when there is none. Every number is
        // wrapped as a TYPE_OTHER phone number.
        val phones = vCard.phoneList.map { phone ->
            PhoneItem(
                phone.phoneTypes.firstOrNull()?.let { getString(it.stringRes) } ?: getString(R.string.tPhoneTypeOther),
                PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, phone.number)
            )
        }
        screenData = ScreenData(
            contactNameInfoText = fullName.ifEmpty { formatter.formatNameForDisplay(buddy).toString() },
            usernameText = buddy.imAddress ?: "",
            displayNameText = buddy.displayName ?: "",
            companyVisible = !vCard.organization.isNullOrEmpty(),
            companyText = vCard.organization ?: "",
            vccsFieldVisible = !vCard.collab.isNullOrEmpty(),
            vccsButtonText = vCard.collab ?: "",
            urlFieldVisible = !vCard.url.isNullOrEmpty(),
            urlButtonText = vCard.url ?: "",
            softphoneFieldVisible = !vCard.softphone.isNullOrEmpty(),
            softphoneButtonText = vCard.softphone ?: "",
            phonesVisible = phones.isNotEmpty(),
            phoneItems = phones,
            presenceIconResId = buddy.presence.status.iconResourceId,
            presenceNoteText = buddy.presence.getPresenceNote(context) ?: ""
        )
        // sortedBy is stable, so preferred addresses move to the front and the rest keep vCard
        // order: a, b (preferred), c becomes b, a, c.
        emailsProcessor.onNext(vCard.emails.sortedBy { if (it.isPreferred) 0 else 1 }.map { it.emailAddress })
        reRequestVisibleProcessor.onNext(!buddy.userIsSubscribedToThisBuddy())
        // Fired last, so by the time the screen reacts, screenData and both processors already
        // hold the new values.
        firePresenterEvent(event)
    }

    /** Stores a changed display name in the roster. */
    fun saveChanges(displayName: String) {
        val buddy = xmppBuddy ?: return
        // A null display name is compared as empty, so saving an empty field for an unnamed buddy
        // sends nothing. Nothing is sent while the name is read-only.
        if (!isReadOnly && displayName != (buddy.displayName ?: "")) {
            xmppBuddies.editBuddyName(buddy, displayName)
        }
    }

    fun sendImButtonClicked() {
        val buddy = xmppBuddy ?: return
        val bundle = Bundle()
        // A list holding only this buddy's key, together with the XMPP chat type, tells the screen
        // which conversation to open.
        bundle.putStringArrayList("BUDDY_IDS", arrayListOf(buddy.buddyKey))
        bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle)
    }

    /** The phone actions (call, video, SMS, dialer) for one of the buddy's numbers. */
    fun phoneItemClicked(number: PhoneNumber) {
        val bundle = Bundle(3)
        // -1 stands for no primary account.
        bundle.putInt("KEY_SELECTED_ACCOUNT", accounts.primaryAccount?.id ?: -1)
        // Uses the contact name from the last refresh.
        bundle.putString("KEY_CONTACT_NAME", screenData.contactNameInfoText)
        bundle.putParcelable("KEY_PHONE_NUMBER", number)
        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, bundle)
    }

    fun callSoftphone() {
        val softphone = xmppBuddy?.vCard?.softphone ?: return
        // The softphone address is treated as a phone number whose type is SOFTPHONE_CODE. Nothing
        // happens when there is no buddy or no softphone field.
        phoneItemClicked(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, softphone))
    }

    /** Push-to-talk with this buddy alone. */
    fun startPttCall() {
        val buddy = xmppBuddy ?: return
        // The identity pairs the buddy's raw JID with the same formatted name the formatter gives
        // elsewhere.
        val identity = PttIdentity(PttIdentity.Type.Xmpp, buddy.key.jid.rawValue,
            xmppBuddyNameFormatterHolder.current.formatNameForDisplay(buddy).toString())
        // Goes through the permission helper for RECORD_AUDIO, with the microphone permission
        // string passed along.
        mLazy.permissionHelper.executeDependingOnPermission(Manifest.permission.RECORD_AUDIO, {
            pttConversations.openDialogForOneToOne(identity)
        }, {
            pttConversations.openDialogForOneToOne(identity)
        }, 148, getString(R.string.tPermissionMicrophone))
    }

    /** Asks the buddy again to authorize the user to see its presence. */
    fun reRequestPresenceAuthorization() {
        val buddy = xmppBuddy ?: return
        val account = accounts.getAccount(buddy.key.accountIdentifier)
        // Without an account that can perform XMPP operations, only a short message is shown and
        // no request is sent.
        if (account == null || !account.canPerformXmppOperations()) {
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveXmppAccounts))
            return
        }
        // Sends the display name, or the address when no display name is set, as the subscription
        // name. A null anywhere in the account's SDK chain skips the request.
        account.sdkXmppObjects?.xmppRoster?.subscribePresence(buddy.imAddress, buddy.displayName ?: buddy.imAddress, "", ArrayList())
        firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tPresenceAuthorizationRequested))
    }
}
