package com.lanvino.common.controller.contacts.buddy

/** The outcome of adding an XMPP buddy. */
enum class AddNewXmppBuddyResult {
    OK,
    AccountNotFound,
    AccountNotRegistered,
    InvalidJid,
    BuddyAlreadyExists
}
