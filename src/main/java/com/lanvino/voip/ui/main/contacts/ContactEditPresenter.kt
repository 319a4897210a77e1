/*
 * start must run first. It builds the contact the screen edits: the stored contact when editing,
 * an LDAP or BroadWorks entry turned into a local contact, or an empty local contact. It then
 * applies prefills, copies the phones and softphones into the single phones list and records a
 * signature of the contact. The update, phone, e-mail and photo methods change contactObj and
 * phones, and most of them do nothing while contactObj is null. Leaving compares the current
 * signature with the recorded one to decide on the discard dialog. Saving validates, splits phones
 * back by the softphone subtype, writes through contactsApi inside offloadLightWork and reports
 * CONTACT_SAVED or SHOW_ERROR.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import java.io.File

/**
 * Adds a phone book contact (or a SIP buddy, which is a contact with a softphone address) or edits
 * one. The screen edits a copy; the phone rows are one list of phones and softphones, split again
 * on save.
 */
class ContactEditPresenter : AbstractPresenter() {

    companion object {
        const val KEY_SCREEN_ACTION = "KEY_SCREEN_ACTION"
        const val ACTION_ADD = "ACTION_ADD"
        const val ACTION_EDIT = "ACTION_EDIT"
        const val KEY_ACCOUNT_NICKNAME = "KEY_ACCOUNT_NICKNAME"
        const val KEY_CONTACT_PHONE_NUMBER = "KEY_CONTACT_PHONE_NUMBER"
        const val KEY_DISPLAY_NAME = "KEY_DISPLAY_NAME"
        const val KEY_PHONE_TYPE = "KEY_PHONE_TYPE"

        private const val TAG = "ContactEditPresenter"

        /** Sub type of softphone numbers. */
        private const val SOFTPHONE_SUBTYPE = -999
    }

    /**
     * Choices offered for a phone row, each mapped to the subType stored on the PhoneNumber. SMS
     * and CUSTOM share TYPE_CUSTOM and differ only by the label that updatePhoneType or
     * setCustomSubTypeLabel sets. SOFTPHONE carries the private marker that start and
     * handleSaveContact use to route a row to the contact's softphones.
     */
    enum class EPhoneTypes(val subType: Int) {
        SOFTPHONE(SOFTPHONE_SUBTYPE),
        SMS(CommonDataKinds.Phone.TYPE_CUSTOM),
        HOME(CommonDataKinds.Phone.TYPE_HOME),
        WORK(CommonDataKinds.Phone.TYPE_WORK),
        MOBILE(CommonDataKinds.Phone.TYPE_MOBILE),
        FAX_HOME(CommonDataKinds.Phone.TYPE_FAX_HOME),
        FAX_WORK(CommonDataKinds.Phone.TYPE_FAX_WORK),
        PAGER(CommonDataKinds.Phone.TYPE_PAGER),
        MAIN(CommonDataKinds.Phone.TYPE_MAIN),
        OTHER(CommonDataKinds.Phone.TYPE_OTHER),
        CUSTOM(CommonDataKinds.Phone.TYPE_CUSTOM)
    }

    /**
     * Some events carry data: PHONE_ADDED the new row, PHONE_REMOVED its index, SHOW_ERROR a
     * message and UPDATE_EXTENSION_BUTTON the chosen address. CONTACT_SAVED and the two dismiss
     * events carry a Bundle, and the dismiss bundle may be null.
     */
    enum class Events : IPresenterEventTypeEnum {
        UPDATE_PHOTO,
        UPDATE_SCREEN,
        UPDATE_PHONES,
        SHOW_BUDDY_ALREADY_EXISTS_DIALOG,
        CONTACT_SAVED,
        SHOW_DISCARD_CHANGES_DIALOG,
        PHONE_ADDED,
        PHONE_REMOVED,
        SHOW_ERROR,
        SHOW_INFO,
        ABORT_SCREEN_CREATION,
        CONTACT_DISMISSED_BACK,
        CONTACT_DISMISSED_UP,
        UPDATE_EXTENSION_BUTTON
    }

    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val contactsApi: ContactsApi
        get() = BriaGraph.contactsApi
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies
    private val ldapModule: LdapModule?
        get() = BriaGraph.ldapModule
    private val broadworksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule

    private var isAdd = true
    /**
     * The nickname of the account a new buddy belongs to; only withAccountDomain reads it.
     */
    private var accountNickname: String? = null

    var filterType: EContactsFilterType = EContactsFilterType.CONTACTS
        private set

    /** The contact as the screen shows it. */
    var contactObj: Contact? = null
        private set

    /** The phone rows: the contact's phones and softphones, in the screen's order. */
    private val phones = ArrayList<PhoneNumber>()

    /** What the contact was when the screen opened, to tell whether anything changed. */
    private var originalSignature = ""

    /**
     * Only stored here; the screen reads and writes it through getMapOfUIState.
     */
    private val mapOfUIState: MutableMap<String, Any> = HashMap()

    /** Focus and cursor of the screen's fields, kept across pause and resume. */
    fun getMapOfUIState(): MutableMap<String, Any> = mapOfUIState

    val title: String
        get() = getString(if (isAdd) R.string.tAddContact else R.string.tEditContact)

    val prefix: String? get() = contactObj?.prefixName
    val givenName: String? get() = contactObj?.firstName
    val middleName: String? get() = contactObj?.middleName
    val familyName: String? get() = contactObj?.lastName
    val suffix: String? get() = contactObj?.suffixName
    val company: String? get() = contactObj?.company
    val emailAddresses: List<ContactEmailAddressData> get() = contactObj?.emails ?: emptyList()

    /**
     * Arguments: KEY_SCREEN_ACTION (add or edit), CONTACT_TYPE, CONTACT_ID (the contact to edit, or
     * the LDAP/BroadWorks entry to add), KEY_CONTACT_PHONE_NUMBER with KEY_PHONE_TYPE and
     * KEY_DISPLAY_NAME to prefill, KEY_ACCOUNT_NICKNAME (the account of a new buddy). A contact to
     * edit that cannot be found ends the screen.
     */
    fun start(bundle: Bundle?) {
        // A null bundle leaves all state as it was and fires no UPDATE_SCREEN.
        if (bundle == null) {
            return
        }
        // A missing or non-String action counts as ACTION_ADD, and any other String value opens
        // edit mode.
        isAdd = (bundle.getSerializable(KEY_SCREEN_ACTION) as? String ?: ACTION_ADD) == ACTION_ADD
        filterType = bundle.getSerializable("CONTACT_TYPE") as? EContactsFilterType ?: EContactsFilterType.CONTACTS
        accountNickname = bundle.getString(KEY_ACCOUNT_NICKNAME)
        val contactId = bundle.getString("CONTACT_ID", "")

        val contact: Contact = if (!isAdd) {
            // Edit mode needs a stored contact; without one, the screen is asked to abort and
            // nothing else is set.
            val found = BriaGraph.getContactById(contactId)
            if (found == null) {
                firePresenterEvent(Events.ABORT_SCREEN_CREATION)
                return
            }
            Contact(found)
        } else {
            // When adding, LDAP and BroadWorks entries seed the new contact; a missing module, a
            // missing entry or any other filter gives an empty local contact.
            when (filterType) {
                EContactsFilterType.LDAP -> ldapModule?.getContact(contactId)
                    ?.let { localCopy(LdapContactDataConversion.getDirectoryContact(it)) }
                EContactsFilterType.BROADWORKS -> broadworksModule?.getBWContactByID(contactId)
                    ?.let { getAndroidContactFromBroadworksContact(it) }
                else -> null
            } ?: Contact(Contact.Type.LOCAL, "")
        }

        bundle.getString(KEY_DISPLAY_NAME)?.let { assignDisplayNameToContact(contact, it) }
        // A prefilled number defaults to the mobile subtype, and the softphone marker puts it
        // among the softphones instead.
        bundle.getString(KEY_CONTACT_PHONE_NUMBER)?.let { number ->
            val subType = bundle.getInt(KEY_PHONE_TYPE, CommonDataKinds.Phone.TYPE_MOBILE)
            val phone = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number)
            if (subType == SOFTPHONE_SUBTYPE) contact.softphones.add(phone) else contact.phones.add(phone)
        }

        // Cleared first because newConfig can run start again on the same presenter. Rows list
        // phones before softphones, each as a new PhoneNumber built from the contact's entry.
        phones.clear()
        contact.phones.mapTo(phones) { PhoneNumber(it) }
        contact.softphones.mapTo(phones) { PhoneNumber(it) }
        // The screen always gets at least one row: a softphone row for buddies and a mobile row
        // otherwise.
        if (phones.isEmpty()) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,
                if (filterType == EContactsFilterType.BUDDIES) SOFTPHONE_SUBTYPE else CommonDataKinds.Phone.TYPE_MOBILE, ""))
        }
        contactObj = contact
        // A new contact is compared against an empty signature, but signature never returns empty
        // while contactObj is set, since nine empty fields still join to eight '|'. So leaving a
        // new contact always counts as a change.
        originalSignature = if (isAdd) "" else signature()
        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    fun newConfig(bundle: Bundle?) {
        if (bundle != null) {
            start(bundle)
        }
    }

    /** A directory entry as a new phone book contact. */
    private fun localCopy(source: Contact): Contact = Contact(Contact.Type.LOCAL, "").also { copy ->
        copy.displayName = source.displayName
        // Only names, company and the three lists are taken over, and the lists receive the same
        // entries the directory contact holds.
        copy.firstName = source.firstName
        copy.lastName = source.lastName
        copy.company = source.company
        copy.phones.addAll(source.phones)
        copy.softphones.addAll(source.softphones)
        copy.emails.addAll(source.emails)
    }

    /** Names, numbers and e-mails of the edited contact, to compare before and after. */
    private fun signature(): String {
        val contact = contactObj ?: return ""
        // Three parts are concatenated: the nine fields joined by '|', the non-empty phone rows as
        // subType:label:number, and the non-empty e-mails. Rows with empty numbers are left out,
        // so adding a blank row alone is not a change, while a new bitmap shows up through its
        // hash code.
        return listOf(contact.prefixName, contact.firstName, contact.middleName, contact.lastName, contact.suffixName,
            contact.company, contact.extension, contact.photoUri, contact.bitmapPhoto?.hashCode()?.toString())
            .joinToString("|") { it ?: "" } +
                phones.filter { it.number.isNotEmpty() }.joinToString("|") { "${it.subType}:${it.subtypeLabel}:${it.number}" } +
                contact.emails.filter { it.email.isNotEmpty() }.joinToString("|") { it.email }
    }

    /**
     * The field setters write straight into contactObj, fire no event and do nothing before start
     * has set a contact.
     */
    fun updatePrefixName(value: String) {
        contactObj?.prefixName = value
    }

    fun updateSuffixName(value: String) {
        contactObj?.suffixName = value
    }

    fun updateGivenName(value: String) {
        contactObj?.firstName = value
    }

    fun updateFamilyName(value: String) {
        contactObj?.lastName = value
    }

    fun updateMiddleName(value: String) {
        contactObj?.middleName = value
    }

    fun updateCompany(value: String) {
        contactObj?.company = value
    }

    // phones

    val phoneNumbersCount: Int
        get() = phones.size

    /**
     * Unlike the other index getters, this throws for an index outside the rows.
     */
    fun getPhone(index: Int): PhoneNumber = phones[index]

    fun getPhoneNumber(phone: PhoneNumber?): String = phone?.number ?: ""

    fun getPhoneNumber(index: Int): String = getPhoneNumber(phones.getOrNull(index))

    fun getPhoneType(phone: PhoneNumber?): String = phone?.getSubTypeString(context) ?: ""

    fun getPhoneType(index: Int): String = getPhoneType(phones.getOrNull(index))

    fun updatePhoneNumber(index: Int, number: String) {
        // Edits the row in place, and an index outside the rows is ignored.
        phones.getOrNull(index)?.number = number
    }

    fun updatePhoneType(index: Int, type: EPhoneTypes) {
        val phone = phones.getOrNull(index) ?: return
        // The row is replaced, keeping the number but dropping any earlier label; SMS gets the
        // tSMS label so it stays apart from a plain custom row.
        phones[index] = if (type == EPhoneTypes.SMS) {
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type.subType, phone.number, getString(R.string.tSMS))
        } else {
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type.subType, phone.number)
        }
    }

    fun setCustomSubTypeLabel(index: Int, label: String) {
        val phone = phones.getOrNull(index) ?: return
        phones[index] = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, CommonDataKinds.Phone.TYPE_CUSTOM, phone.number, label)
    }

    /** A softphone row can be chosen when there is a SIP account. */
    fun hasSoftPhoneType(): Boolean = accounts.getAccount(AccountsFilter.SIP) != null

    fun addPhone() {
        val phone = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, CommonDataKinds.Phone.TYPE_MOBILE, "")
        phones.add(phone)
        // New rows default to mobile, and the event carries the new row.
        firePresenterEvent(Events.PHONE_ADDED, phone)
    }

    fun removePhone(index: Int) {
        // An out-of-range index fires nothing; otherwise the event carries the removed index.
        if (index < 0 || index >= phones.size) {
            return
        }
        phones.removeAt(index)
        firePresenterEvent(Events.PHONE_REMOVED, index)
    }

    /** Softphone addresses for the typed user name, one per domain of the active SIP accounts. */
    fun getSuggestedSoftphones(text: String): List<String> {
        if (text.isEmpty() || text.contains("@")) {
            return emptyList()
        }
        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
            .map { it.getStr(EAccountSetting.Domain) }
            .filter { it.isNotEmpty() }
            .distinct()
            .map { "$text@$it" }
    }

    // presence extension

    /** The softphone addresses of the contact: one of them is watched for presence. */
    val extensionList: ArrayList<String>
        get() = ArrayList(phones.filter { it.subType == SOFTPHONE_SUBTYPE && it.number.isNotEmpty() }.map { it.number })

    /** Shown for buddies (IM and presence on a SIP account) with at least one softphone address. */
    val isExtensionVisible: Boolean
        get() = accounts.getAccount(AccountsFilter.ACTIVE_IM) != null && extensionList.isNotEmpty()

    /**
     * Prefers extensionWithDomain and falls back to extension when it is empty.
     */
    val presenceExtension: String?
        get() = contactObj?.let { if (it.extensionWithDomain.isNotEmpty()) it.extensionWithDomain else it.extension }

    fun updatePresenceExtension(extension: String) {
        val contact = contactObj ?: return
        contact.extension = extension.substringBefore('@')
        if (extension.contains('@')) {
            contact.domain = extension.substringAfter('@')
        }
        firePresenterEvent(Events.UPDATE_EXTENSION_BUTTON, extension)
    }

    // e-mails

    fun addEmailAddress(): ContactEmailAddressData {
        // The empty address joins the contact's list at once, and handleSaveContact drops it if it
        // is still empty. Without a contact, it is returned but not stored.
        val email = ContactEmailAddressData("")
        contactObj?.emails?.add(email)
        return email
    }

    fun remove(email: ContactEmailAddressData) {
        contactObj?.emails?.remove(email)
    }

    // photo

    val isRemovePhotoVisible: Boolean
        get() = contactObj?.hasPhoto() == true

    /** Gallery and camera are off when the device policy disables the camera. */
    val isGalleryCameraEnabled: Boolean
        get() = !(context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).getCameraDisabled(null)

    /**
     * Both the bitmap and the URI are cleared, so the signature holds neither of them any more.
     */
    fun removePhoto() {
        contactObj?.bitmapPhoto = null
        contactObj?.photoUri = null
        firePresenterEvent(Events.UPDATE_PHOTO)
    }

    /** Where the camera writes the photo (shared through the file provider). */
    fun getUriForCameraActivity(): Uri =
        FileProvider.getUriForFile(context, context.packageName, File(context.cacheDir, "contact_photo_camera.jpg"))

    /** Where the crop writes its result. */
    fun getUriForCroppedImage(): Uri = Uri.fromFile(File(context.cacheDir, "contact_photo_cropped.jpg"))

    /** The cropped photo, scaled down, becomes the contact's photo. */
    fun handleCropResult(uri: Uri?) {
        // A null URI leaves the photo as it is. Decoding and scaling run inside offloadLightWork,
        // and a failure is logged and shown as SHOW_ERROR.
        if (uri == null) {
            return
        }
        offloadLightWork {
            try {
                contactObj?.bitmapPhoto = downsampleAvatar(context, uri)
                firePresenterEvent(Events.UPDATE_PHOTO)
            } catch (e: Exception) {
                Log.e(TAG, "Could not read the cropped photo", e)
                firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tContactPhotoNotRead))
            }
        }
    }

    // leaving

    private fun hasChanges(): Boolean = signature() != originalSignature

    fun handleDismissContactBackKey() = dismiss(Events.CONTACT_DISMISSED_BACK)

    fun handleDismissContactUpKey() = dismiss(Events.CONTACT_DISMISSED_UP)

    /**
     * Back and up run the same change check and differ only in the event fired when nothing
     * changed.
     */
    private fun dismiss(event: Events) {
        if (hasChanges()) {
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(event, dismissBundle())
        }
    }

    /**
     * Leaves without the change check, always with the back event.
     */
    fun forceDismissContact() {
        firePresenterEvent(Events.CONTACT_DISMISSED_BACK, dismissBundle())
    }

    /** Back to the contact being edited; a new contact goes back to the contact list (null). */
    private fun dismissBundle(): Bundle? = if (isAdd) null else Bundle().apply {
        putSerializable("CONTACT_TYPE", filterType)
        putString("CONTACT_ID", contactObj?.id)
    }

    fun logContactData() {
        Log.d(TAG, "contact: ${contactObj?.displayName} phones: ${phones.joinToString { "${it.subType}:${it.number}" }}")
    }

    /**
     * Saves the contact (empty rows dropped). A new buddy whose softphone address is already a
     * buddy asks first, unless overrideBuddy.
     */
    fun handleSaveContact(overrideBuddy: Boolean) {
        // Nothing happens before start has set a contact.
        val contact = contactObj ?: return
        val filledPhones = phones.filter { it.number.isNotEmpty() }
        // Empty e-mails are removed from the contact itself before the checks below, so they stay
        // removed even when saving stops with an error or the buddy dialog.
        contact.emails.removeAll { it.email.isEmpty() }
        val names = listOf(contact.prefixName, contact.firstName, contact.middleName, contact.lastName, contact.suffixName)
            .filter { !it.isNullOrEmpty() }
        // A contact with no name part, company, filled phone row or e-mail is refused with
        // tContactEmpty.
        if (names.isEmpty() && contact.company.isNullOrEmpty() && filledPhones.isEmpty() && contact.emails.isEmpty()) {
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tContactEmpty))
            return
        }
        val softphones = filledPhones.filter { it.subType == SOFTPHONE_SUBTYPE }
        // This applies only when adding from the buddy filter: if any filled softphone address is
        // already a SIP buddy, the dialog is shown and saving stops. Calling again with
        // overrideBuddy true skips this check.
        if (isAdd && !overrideBuddy && filterType == EContactsFilterType.BUDDIES &&
            softphones.any { sipBuddies.findByRemoteAddress(it.number) != null }) {
            firePresenterEvent(Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG)
            return
        }
        // Example: prefix Dr, given name Ann and family name Lee give Dr Ann Lee; with no name
        // parts, the company is used.
        contact.displayName = if (names.isNotEmpty()) names.joinToString(" ") else contact.company
        contact.phones.clear()
        // Rows go back to the contact by subtype: the softphone marker goes to softphones and
        // every other subtype to phones.
        contact.phones.addAll(filledPhones.filter { it.subType != SOFTPHONE_SUBTYPE })
        contact.softphones.clear()
        contact.softphones.addAll(softphones)
        // Without a presence extension, the first softphone address becomes it, and it gets the
        // account's domain when it has none.
        if (contact.extension.isNullOrEmpty() && softphones.isNotEmpty()) {
            updatePresenceExtension(withAccountDomain(softphones.first().number))
        }

        offloadLightWork {
            try {
                // blockingGet waits on the worker for the new or updated contact id, and any
                // failure ends up in the catch below.
                val id = if (isAdd) contactsApi.createContact(contact).blockingGet() else contactsApi.updateContact(contact).blockingGet()
                // The new signature becomes the baseline, so a later dismiss finds no changes.
                originalSignature = signature()
                firePresenterEvent(Events.CONTACT_SAVED, Bundle().apply {
                    putSerializable("CONTACT_TYPE", filterType)
                    putString("CONTACT_ID", id)
                })
            } catch (e: Exception) {
                Log.e(TAG, "Saving the contact failed", e)
                firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tContactNotSaved))
            }
        }
    }

    /** A user name without domain gets the domain of the new buddy's account. */
    private fun withAccountDomain(address: String): String {
        if (address.contains('@')) {
            return address
        }
        val domain = accountNickname?.let { accounts.getAccountByNickname(it) }?.getStr(EAccountSetting.Domain)
        return if (TextUtils.isEmpty(domain)) address else "$address@$domain"
    }
}
