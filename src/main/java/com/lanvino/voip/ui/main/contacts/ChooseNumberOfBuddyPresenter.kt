/*
 * Resolves a chat participant to a buddy and gathers the phone numbers that can be offered for it.
 * init finds the buddy among SIP buddies or XMPP buddies and stores it with its key and numbers.
 * It reports failure when the key is null, no buddy matches, or the buddy has no numbers. buddy
 * and buddyKey are lateinit, so they are set only once init gets past its buddy lookup. The
 * companion helpers map a buddy to number strings and map a chosen string back to a PhoneNumber.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class ChooseNumberOfBuddyPresenter : AbstractPresenter() {
    companion object {
        private val TAG = ChooseNumberOfBuddyPresenter::class.java.simpleName
        /**
         * XMPP numbers come from the vCard phone list, then a non-blank softphone. SIP numbers
         * come from the contact's softphones, then its phones. Other buddy types and unknown
         * contacts give an empty list, and duplicates are kept.
         */
        fun getNumbers(buddy: Buddy) : MutableList<String> {
            var numbers = mutableListOf<String>()
            if (buddy is XmppBuddy) {
                numbers.addAll(buddy.vCard.phoneList.map {it.number})
                if (!buddy.vCard.softphone.isNullOrBlank()) {
                    numbers.add(buddy.vCard.softphone!!)
                }
            } else if (buddy is SipBuddy) {
                val contact = BriaGraph.getContactById(buddy.contactId);
                contact?.softphones?.let { numbers.addAll(it.map { it.number }) }
                contact?.phones?.let { numbers.addAll(it.map { it.number }) }
            }
            return numbers
        }

        fun getPhoneNumber(numberString: String, buddy: Buddy) : PhoneNumber? {
            if (buddy is SipBuddy) {
                val contact = BriaGraph.getContactById(buddy.contactId);
                val softphones: MutableList<PhoneNumber>? = contact?.softphones
                val  phones = contact?.phones
                if (phones != null && softphones != null) {
                    softphones.addAll(phones)
                }
                // Returns the first entry whose number matches exactly. With no softphones list,
                // the result is null.
                val number = softphones?.find { it.number == numberString }
                return number;
            }
            if (buddy is XmppBuddy) {
                // XMPP buddies are not searched; the string is wrapped in a new PhoneNumber.
                return PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, numberString)
            }
            return null
        }
    }

    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    private val sipBuddies: Collection<Buddy>
        get() = BriaGraph.buddies.allBuddies

    private val crashlytics: ICrashlytics
        get() = BriaGraph.crashlytics

    private val toaster: Toaster
        get() = BriaGraph.toaster

    lateinit var buddy: Buddy
    lateinit var buddyKey: ChatParticipantKey
    var numbers: List<String> = emptyList()
    var contact: Contact? = null
        private set

    fun init(chatParticipantKey: ChatParticipantKey?, isSipBuddy: Boolean): Boolean {
        if (chatParticipantKey == null) {
            crashlytics.logContextInfo(TAG, "chatParticipantKey is null")
            return false
        }

        buddy = if (isSipBuddy)
            // The key must be a SipChatParticipantKey here, or the cast throws. A buddy matches
            // when its IM address equals the key formatted as an email address.
            sipBuddies.find { it.imAddress == (chatParticipantKey as SipChatParticipantKey).formattedAsEmailAddress }
                    ?: return false
        else
            xmppBuddies.allBuddies.find { it.getKey() == chatParticipantKey } ?: return false

        buddyKey = chatParticipantKey;
        numbers = getNumbers(buddy)

        if (numbers.isEmpty()) {
            crashlytics.logContextInfo(TAG, "no numbers for buddy")
            toaster.toastLongWhenInForeground(getString(R.string.tBuddyHasNoNumbers))
            return false
        }
        return true
    }
}
