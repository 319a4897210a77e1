package com.lanvino.common.util.phone

import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.util.Validator

/** Clean-up of numbers typed or stored by the user before they are compared or dialed. */
object PhoneNumberUtils {

    /**
     * The number as the app stores it for comparison: without its domain (or, with [showDomain],
     * without its parameters) and without visual separators.
     */
    @JvmStatic
    fun getFormattedNumber(number: String?, showDomain: Boolean): String =
        Validator.getSanitizedPhoneNumber(PhoneNumber.getNumber(number.orEmpty(), showDomain)).orEmpty()

    /**
     * The number ready to dial: trimmed and without spaces, brackets, dots and slashes; dashes go
     * too when [stripDash] is set. User names (letters, "@") are kept as they are.
     */
    @JvmStatic
    fun getCompletelyGoodPhoneNumber(number: String?, stripDash: Boolean): String {
        val separators = if (stripDash) "[\\s().\\/-]" else "[\\s().\\/]"
        return number.orEmpty().trim().replace(separators.toRegex(), "")
    }
}
