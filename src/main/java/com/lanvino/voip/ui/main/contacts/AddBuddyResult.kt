/*
 * Sealed root of add-buddy outcomes, extended by AddBuddySuccess and AddBuddyFail.
 */
package com.lanvino.voip.ui.main.contacts

sealed class AddBuddyResult
