package com.lanvino.voip.ui.main.contacts.tabscreen

/**
 * Used on a `when` to make it an expression, so the compiler requires every case to be handled.
 */
internal fun Any?.ensureAllCasesAreHandled() = Unit
