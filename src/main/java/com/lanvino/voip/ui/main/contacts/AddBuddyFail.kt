/*
 * Failure outcomes for adding a buddy: timeout, unknown error, or an error with a message.
 */
package com.lanvino.voip.ui.main.contacts

sealed class AddBuddyFail: AddBuddyResult() {
    object Timeout: AddBuddyFail()
    object UnknownError: AddBuddyFail()
    class Error(val message: String): AddBuddyFail()
}
