/*
 * Each vCard phone type maps to a string resource for its label, so a number's types can be shown
 * as localized text.
 */
package com.lanvino.common.controller.contacts.buddy

import androidx.annotation.StringRes
import com.lanvino.common.R

/** A telephone number of a vCard, with every type flag the vCard gives it. */
data class VCardPhoneNumber(
    val number: String,
    val phoneTypes: Set<Type>,
    val isPreferred: Boolean
) {
    /**
     * Several types share one label: Fax, Bbs, Modem, Isdn and Pcs all use tPhoneTypeOther, so
     * their labels cannot tell these types apart.
     */
    enum class Type(@StringRes val stringRes: Int) {
        Cell(R.string.tPhoneTypeMobile),
        Home(R.string.tPhoneTypeHome),
        Work(R.string.tPhoneTypeWork),
        Voice(R.string.tPhoneTypeMain),
        Fax(R.string.tPhoneTypeOther),
        PagerVCard(R.string.tPager),
        Video(R.string.tVideoNumber),
        Bbs(R.string.tPhoneTypeOther),
        Modem(R.string.tPhoneTypeOther),
        Isdn(R.string.tPhoneTypeOther),
        Pcs(R.string.tPhoneTypeOther)
    }
}
