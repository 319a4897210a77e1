/*
 * Holds one phone-book entry: contact id, MIME type, number and numeric number type.
 */
package com.lanvino.voip.ui.shared.pickers

class AndroidPhoneBookItem(
    val contactId: String,
    val mimeType: String,
    val number: String,
    val numberType: Int,
)
