/*
 * Translates a push-to-talk session into what the UI shows: the drawable for the mic icons, the
 * colour of the Aina mic LED, and the remote party's contact data. Each mapping first checks
 * whether there is a session (None, Tentative or Ongoing). For Ongoing it then switches on
 * direction and state. These when expressions over sealed and enum types are exhaustive, so a new
 * state or direction will not compile until each mapping handles it. mapForMicButton combines the
 * icon with a contact lookup, which matches the remote identity against XMPP buddies or local
 * contacts depending on the identity type.
 */
package com.lanvino.common.pushtotalk

import androidx.annotation.DrawableRes
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.Direction.Incoming
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.Direction.Outgoing
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Active
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Ending
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Idle
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Initiated
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Talking
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder

private const val TAG = "PttCommon"

/* ----------------- Mapping functions -----------------
 * We have 3 different targets in the UI:
 * - Mic halo button icon
 * - Mic button icon
 * - Aina mic LED
 */

@DrawableRes
fun getMicIcon(session: PttSession): Int =
    when (session) {
        is PttSession.None -> R.drawable.ic_ptt_pending
        is PttSession.Some.Tentative -> R.drawable.ic_ptt_pending
        is PttSession.Some.Ongoing ->
            when (val direction = session.direction) {
                // Outgoing is matched as a single value, while Incoming is matched by type with
                // is. For an outgoing session only Active and Talking leave the pending icon,
                // which separates connected but silent from talking.
                Outgoing -> when (session.state) {
                    Idle,
                    Initiated,
                    Ending -> R.drawable.ic_ptt_pending
                    Active -> R.drawable.ic_ptt_connected_not_talking
                    Talking -> R.drawable.ic_ptt_connected_talking
                }

                is Incoming -> when (session.state) {
                    // For an incoming session, Talking is the only state that leaves the pending
                    // icon, and it uses the connected-not-talking icon, the same one an outgoing
                    // Active session shows.
                    Idle,
                    Initiated,
                    Active,
                    Ending -> R.drawable.ic_ptt_pending
                    Talking -> R.drawable.ic_ptt_connected_not_talking
                }
            }
    }

/**
 * Mirrors getMicIcon: RED goes with each case that shows the connected-not-talking icon (outgoing
 * Active, incoming Talking), GREEN goes only with outgoing Talking, and every pending case is OFF.
 */
fun getAinaLedColor(session: PttSession): IAinaPttVoiceResponder.Led =
    when (session) {
        is PttSession.None -> IAinaPttVoiceResponder.Led.OFF
        is PttSession.Some.Tentative -> IAinaPttVoiceResponder.Led.OFF
        is PttSession.Some.Ongoing ->
            when (session.direction) {
                Outgoing ->
                    when (session.state) {
                        Idle -> IAinaPttVoiceResponder.Led.OFF
                        Initiated -> IAinaPttVoiceResponder.Led.OFF
                        Active -> IAinaPttVoiceResponder.Led.RED
                        Talking -> IAinaPttVoiceResponder.Led.GREEN
                        Ending -> IAinaPttVoiceResponder.Led.OFF
                    }

                is Incoming ->
                    when (session.state) {
                        Idle -> IAinaPttVoiceResponder.Led.OFF
                        Initiated -> IAinaPttVoiceResponder.Led.OFF
                        Active -> IAinaPttVoiceResponder.Led.OFF
                        Talking -> IAinaPttVoiceResponder.Led.RED
                        Ending -> IAinaPttVoiceResponder.Led.OFF
                    }
            }
    }

/* ------------------- Global mapping functions (maps several targets at once) */

/**
 * Maps the session to the images of the mic button.
 * Note that the Aina mic LED is mapped separately, see [getAinaLedColor].
 */
fun PttSession.mapForMicButton(
    xmppBuddies: XmppBuddies,
    findContactByNumber: (String) -> FindContactResult?
): PttMicButtonImages {
    val micIcon = getMicIcon(this)
    val contactData = getPttContactData(this, xmppBuddies, findContactByNumber)

    // The sipUri from the contact lookup is not part of the button images and is dropped here.
    return PttMicButtonImages(micIcon, contactData.photoBitmap, contactData.photoUri)
}

/**
 * Resolves the session's remote identity to contact data, with at most one photo field set: the
 * bitmap for a matched XMPP buddy, the URI for a matched local contact. No remote identity or no
 * match yields all three fields null.
 */
fun getPttContactData(
    pttSession: PttSession,
    xmppBuddies: XmppBuddies,
    findContactByNumber: (String) -> FindContactResult?
): PttContactData =
    when (val remoteIdentity = pttSession.remoteIdentity) {
        null -> PttContactData(null, null, null)
        else -> when (remoteIdentity.type) {
            PttIdentity.Type.Xmpp -> {
                val xmppBuddy =
                    xmppBuddies.allBuddies.firstOrNull {
                        it.key.jid.rawValue.equals(
                            remoteIdentity.username,
                            ignoreCase = true
                        )
                    }
                when (xmppBuddy) {
                    null -> PttContactData(null, null, null)
                    else -> PttContactData(getSipUri(xmppBuddy), xmppBuddy.avatarIcon, null)
                }
            }

            PttIdentity.Type.Sip -> {
                // The SIP username is passed to the supplied lookup as a number; a null result and
                // a result without a legacy contact both fall through to empty data.
                val contact = findContactByNumber(remoteIdentity.username)?.legacyContactResult
                when {
                    contact != null -> PttContactData(getSipUri(contact), null, contact.photoUri)
                    else -> PttContactData(null, null, null)
                }
            }
        }
    }
