package com.lanvino.common.controller.contacts

/**
 * The name part contact lists are sorted by; the raw value is the one stored in
 * ESetting.ContactSortOrder.
 */
enum class ContactsSortBy(val rawIntValue: Int) {
    FirstName(0),
    LastName(1);

    companion object {
        /** Unknown values sort by first name, the setting's default. */
        @JvmStatic
        fun fromRawIntValue(value: Int): ContactsSortBy = values().firstOrNull { it.rawIntValue == value } ?: FirstName
    }
}
