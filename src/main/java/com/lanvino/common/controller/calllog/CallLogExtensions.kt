/*
 * Derives display names, contact-lookup numbers and comparable SIP addresses from a call log
 * entry, reading settings and brand checks through BriaGraph. A display name comes from the
 * matched contact first, then the stored remote name, then a formatted address. Contact lookup and
 * comparison both use remoteNumberWithDomain, which joins the number with the remote domain after
 * its port is removed.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator

/**
 * Evaluated once on first use, so BriaGraph.application must be available by the first
 * compareNumber call.
 */
private val isLuckyMobileBrand: Boolean by lazy {
    Utils.Brands.isLuckyMobileBrand(BriaGraph.application)
}

/**
 * Returns the contact's name only when the remote address matches a contact whose legacy result
 * has a non-null name; otherwise it returns the default, which is derived from the remote fields
 * unless the caller passes one.
 */
@JvmOverloads
fun CallLogEntity.getContactDisplayName(defaultDisplayName: String = remoteDefaultDisplayName): String {
    return associatedContact?.legacyContactResult?.displayName ?: defaultDisplayName
}

val CallLogEntity.remoteDefaultDisplayName: String
    get() {
        // A non-empty stored remote name takes priority over any address formatting.
        if (remoteName.isNotEmpty()) {
            return remoteName
        }

        // When ShowUriDomain is on, the shown address keeps the remote domain; otherwise it is the
        // bare number. Either value then gets Metaswitch formatting if that brand is active.
        val showUriDomain: Boolean = BriaGraph.settings.getBool(ESetting.ShowUriDomain)
        val remoteAddress: String = if (showUriDomain) {
            remoteNumberWithDomain
        } else {
            SipAddressUtils.removeDomain(number)
        }
        return remoteAddress.formatIfMetaswitchBrand()
    }

val CallLogEntity.associatedContact: FindContactResult?
    get() = BriaGraph.findContactByNumber(remoteNumberWithDomain)

val CallLogEntity.numberForContacts: String
    get() {
        val number = SipAddressUtils.removeDomain(this.number)
        val settings = BriaGraph.settings
        val removeFullyQualifiedNameFromContacts: Boolean =
            settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts)
        val isNumeric = Validator.isNumeric(number)
        // A numeric number, or the RemoveFullyQualifiedNameFromContacts setting, yields the number
        // without its domain; any other value keeps the domain.
        return if (removeFullyQualifiedNameFromContacts || isNumeric) number else remoteNumberWithDomain
    }

val CallLogEntity.remoteNumberWithDomain: String
    get() = SipAddressUtils.getAddress(number, SipAddressUtils.removePort(remoteDomain), false)

/**
 * Both entries are reduced to their domain-qualified addresses, and the cached brand flag is
 * passed to SipAddressUtils.compare.
 */
fun CallLogEntity.compareNumber(other: CallLogEntity): Boolean {
    return SipAddressUtils.compare(remoteNumberWithDomain, other.remoteNumberWithDomain,
        isLuckyMobileBrand)
}

private val isMetaswitchBrand: Boolean by lazy {
    Utils.Brands.isMetaswitchBrand(BriaGraph.application)
}

private fun String.formatIfMetaswitchBrand(): String {
    return if (isMetaswitchBrand)
        Validator.getMetaswitchFormattedNumber(this)
    else
        this
}
