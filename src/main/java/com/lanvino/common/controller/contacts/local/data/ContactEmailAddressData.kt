package com.lanvino.common.controller.contacts.local.data

import android.provider.ContactsContract.CommonDataKinds.Email

/** An email address of a contact, with its Android email type and, for a custom type, its label. */
data class ContactEmailAddressData(
    var email: String,
    var type: Type = Type.Other,
    var label: String? = null
) {
    /** The Android email types (ContactsContract.CommonDataKinds.Email.TYPE_*). */
    enum class Type(val rawType: Int) {
        Custom(Email.TYPE_CUSTOM),
        Home(Email.TYPE_HOME),
        Work(Email.TYPE_WORK),
        Other(Email.TYPE_OTHER),
        Mobile(Email.TYPE_MOBILE);

        companion object {
            @JvmStatic
            fun fromRawType(rawType: Int): Type = values().firstOrNull { it.rawType == rawType } ?: Other
        }
    }
}
