/*
 * Helpers that fill a local Contact for the edit screen: one splits a display name into first and
 * last names, one loads a contact picture as a small bitmap, and one copies a BroadWorks directory
 * entry into a new LOCAL Contact. Each is a standalone function with no shared state.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.modules.glide.GlideApp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy

private const val TAG = "ContactEditPresenter"


/**
 * Splits on single spaces: "Ann Marie Lee" gives first name "Ann" and last name "Marie Lee", and
 * "Ann" gives an empty last name. Null gives empty display, first and last names. Two spaces in a
 * row leave an empty token, so "Ann  Lee" gives the last name " Lee".
 */
fun assignDisplayNameToContact(contact: Contact, displayName: String?) {
    val displayNameSplit = (displayName?: "").split(" ")
    contact.displayName = displayName ?: ""
    contact.firstName = displayNameSplit.firstOrNull() ?:
            ""
    contact.lastName = displayNameSplit.drop(1).joinToString(" ")
}

/**
 * Skips both of Glide's caches and scales down to fit within 350 by 350 pixels. get() blocks the
 * calling thread until the bitmap is ready and throws if loading fails.
 */
internal fun downsampleAvatar(
    context: Context,
    uri: Uri
):Bitmap{
   return GlideApp.with(context).asBitmap().load(uri)
        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).
        downsample(DownsampleStrategy.AT_MOST).submit(350,350).get()
}

internal fun getAndroidContactFromBroadworksContact(contactBW: BWContactDataObject): Contact {
    val contact = Contact(Contact.Type.LOCAL, "")
    val firstName: String? =
        contactBW.firstName
    val lastName: String? = contactBW.lastName

    val displayName: String = String.format(
        "%s %s", firstName ?: "",
        lastName ?: ""
    )

    // Trimming removes the gap left by a missing name part: first name "Ann" with a null last name
    // formats to "Ann " and is stored as "Ann", and both null gives "".
    contact.displayName = displayName.trim { it <= ' ' }
    contact.firstName = firstName
    contact.lastName = lastName

    // Null or empty fields are skipped; userID and extension go to softphones, while number and
    // mobileNumber go to phones.
    contactBW.userID.takeIf {
        !TextUtils.isEmpty(it)
    }?.let { PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, it) }?.run(contact.softphones::add)

    contactBW.number.takeIf {
        !TextUtils.isEmpty(it)
    }?.let { PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, it) }?.run(contact.phones::add)

    contactBW.extension.takeIf {
        !TextUtils.isEmpty(it)
    }?.let { PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, it) }?.run(contact.softphones::add)

    contactBW.mobileNumber.takeIf {
        !TextUtils.isEmpty(it)
    }?.let { PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, it) }?.run(contact.phones::add)

    contactBW.email.takeIf {
        !TextUtils.isEmpty(it)
    }?.let(::ContactEmailAddressData)?.run(contact.emails::add)

    // "abc@xyz" sets extension "abc" and domain "xyz". A value with no "@" becomes the extension
    // as a whole, and an empty part after "@" leaves domain unchanged.
    contactBW.impId.takeIf { it.isNullOrEmpty().not() }?.apply {
        val split = split("@")
        if(split.isNotEmpty()) {
            contact.extension = split[0]
            if(split.size > 1) {
                split[1].takeIf { TextUtils.isEmpty(it).not() }?.apply {
                    contact.domain = this
                }
            }
        }
    }
    return contact
}
