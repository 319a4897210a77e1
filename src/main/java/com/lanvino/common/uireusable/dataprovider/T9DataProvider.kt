package com.lanvino.common.uireusable.dataprovider

import android.content.ContentResolver
import android.content.Context
import com.lanvino.common.androidcontacts.AndroidContactsRepository
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatterHolder
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.t9.T9ListItem

class T9DataProvider (
    private val context : Context,
    private val getString: (resourceId: Int) -> String,
    private val contentResolver: ContentResolver,
    private val branding : Branding,
    private val androidContactsRepository: AndroidContactsRepository,
    private val contactsDB : ContactsDB,
    private val xmppBuddies: XmppBuddies,
    private val xmppBuddyNameFormatterHolder: XmppBuddyNameFormatterHolder,
    private val sipBuddies: SipBuddies
) {

    /**
     * Blocks the calling thread until the contacts flowable emits its first value, so this should
     * not run on the main thread.
     */
    fun filter(searchText : String): List<T9ListItem> {
        return filter(context
            , getString
            , branding
            , androidContactsRepository.contactsFlowable.blockingFirst() as SortedAndroidContacts
            , contentResolver
            , contactsDB.allSoftphones
            , xmppBuddies.allBuddies
            , xmppBuddyNameFormatterHolder.current
            , { it->getPresenceForContact(sipBuddies, it) }
            , searchText)
    }
}
