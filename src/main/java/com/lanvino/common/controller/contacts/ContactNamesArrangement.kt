package com.lanvino.common.controller.contacts

/** The order in which a contact's name parts are put together. */
enum class ContactNamesArrangement {
    FirstNameThenLastName,
    LastNameThenFirstName
}
