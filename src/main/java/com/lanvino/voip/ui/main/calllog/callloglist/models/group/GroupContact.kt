/*
 * Models the contact-lookup state of a call log group as a sealed hierarchy. Three stateless
 * states stand for not yet matched, lookup in progress and confirmed absent, and Matched carries
 * the found contact with optional buddy and friend data. Each stateless state equals any instance
 * of its own class, so two list items in the same state compare as unchanged. The helpers at the
 * bottom let callers branch on the state without type checks.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.ui.Avatar

sealed class GroupContact {

    /**
     * Returns a new instance of the same state, so a copied list item does not share its state
     * object with the original.
     */
    abstract fun clone(): GroupContact

    class DoesNotExist : GroupContact() {
        override fun clone(): DoesNotExist {
            return DoesNotExist()
        }

        override fun equals(other: Any?): Boolean {
            return when (other) {
                null -> false
                is DoesNotExist -> true
                else -> false
            }
        }
    }

    class NotMatched : GroupContact() {
        override fun clone(): NotMatched {
            return NotMatched()
        }

        override fun equals(other: Any?): Boolean {
            return when (other) {
                null -> false
                is NotMatched -> true
                else -> false
            }
        }
    }

    class Matching : GroupContact() {
        override fun clone(): Matching {
            return Matching()
        }

        override fun equals(other: Any?): Boolean {
            return when (other) {
                null -> false
                is Matching -> true
                else -> false
            }
        }
    }

    class Matched(val contact: Contact, val buddy: Buddy?, val friend: FriendDataObject?) : GroupContact() {
        override fun equals(other: Any?): Boolean {
            return when {
                other == null -> false
                other !is Matched -> false
                else -> {
                    // Buddies match when both are missing, or both exist with the same state
                    val isBuddySame = if (buddy == null) {
                        other.buddy == null
                    } else {
                        // Buddies are compared on online flag, key, display name and presence
                        // status rather than by reference, so a refreshed buddy with unchanged
                        // presence still counts as equal.
                        other.buddy != null &&
                            buddy.isOnline == other.buddy.isOnline &&
                            buddy.buddyKey == other.buddy.buddyKey &&
                            buddy.displayName == other.buddy.displayName &&
                            buddy.presence.status == other.buddy.presence.status
                    }
                    contact == other.contact &&
                        isBuddySame &&
                        friend == other.friend
                }
            }
        }

        override fun clone(): Matched {
            // Builds a new Contact from the existing one through its constructor, while buddy and
            // friend are passed on as the same references.
            return Matched(Contact(contact), buddy, friend)
        }
    }

    val avatar: Avatar
        get() {
            return when (this) {
                is NotMatched -> Avatar.None
                is Matching -> Avatar.None
                is DoesNotExist -> Avatar.None
                is Matched -> contact.avatarObj
            }
        }

    fun isMatching() = this is Matching

    /**
     * True for Matching as well as NotMatched, so a lookup still in progress is treated as having
     * no contact yet.
     */
    fun notMatched() = this is NotMatched || this is Matching

    fun doesNotExist() = this is DoesNotExist

    fun matched() = this as? Matched
}
