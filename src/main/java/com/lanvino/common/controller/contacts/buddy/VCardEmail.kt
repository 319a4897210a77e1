package com.lanvino.common.controller.contacts.buddy

/** An email address of a vCard, with every type flag the vCard gives it. */
data class VCardEmail(
    val emailAddress: String,
    val types: Set<Type>,
    val isPreferred: Boolean
) {
    enum class Type {
        Home,
        Work,
        Internet,
        X400
    }
}
