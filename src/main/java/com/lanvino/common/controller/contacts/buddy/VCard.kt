/*
 * Holds one contact's card fields, with a shared all-null instance and helpers that reorder email
 * and phone lists so preferred entries come first.
 */
package com.lanvino.common.controller.contacts.buddy

data class VCard(
        val givenName: String?,
        val middleName: String?,
        val familyName: String?,
        val formattedName: String?,
        var organization: String?,
        val phoneList: List<VCardPhoneNumber>,
        val softphone: String?,
        val emails: List<VCardEmail>,
        val url: String?,
        val collab: String?,
        val rawAvatar: ByteArray?
) {
    companion object {
        /**
         * Shared placeholder with every text field null and both lists empty.
         */
        val empty = VCard(null, null, null, null, null, listOf(), null, listOf(), null, null, null)
        /**
         * sortedBy is stable, so [b, a*, c] with only a* preferred becomes [a*, b, c], and ties
         * keep their input order.
         */
        fun sortEmails(emails: List<VCardEmail>) = emails.sortedBy { it.sortnum }
        fun sortPhones(phones: List<VCardPhoneNumber>) = phones.sortedBy { it.sortnum }

        // Preferred entries sort before the rest
        private val VCardEmail.sortnum get() = if(isPreferred) 0 else 1
        private val VCardPhoneNumber.sortnum get() = if(isPreferred) 0 else 1
    }
}
