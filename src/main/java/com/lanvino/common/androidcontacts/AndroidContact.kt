package com.lanvino.common.androidcontacts

/** A contact of the Android address book, with its names as the list shows and sorts them. */
data class AndroidContact(
    val contactId: String,
    val nameForDisplay: CharSequence,
    val nameForSorting: String,
    val avatarUri: String?
)
