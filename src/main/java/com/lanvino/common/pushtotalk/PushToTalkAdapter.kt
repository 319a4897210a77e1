package com.lanvino.common.pushtotalk

/**
 * Push-to-talk from a hardware button that reaches the app as volume keys: volume up holds the
 * talk button, volume down lets it go. A second press in the same direction changes nothing.
 */
class PushToTalkAdapter(private val pttConversations: PttConversations) {

    private var holding = false

    @Synchronized
    fun handleVolumeUp(@Suppress("UNUSED_PARAMETER") event: Unit) {
        if (!holding) {
            holding = true
            pttConversations.handleHardButtonHold(PttConversations.UserEngagementForm.AinaHardButton)
        }
    }

    @Synchronized
    fun handleVolumeDown(@Suppress("UNUSED_PARAMETER") event: Unit) {
        if (holding) {
            holding = false
            pttConversations.handleUserDisengaged(PttConversations.UserEngagementForm.AinaHardButton)
        }
    }
}
