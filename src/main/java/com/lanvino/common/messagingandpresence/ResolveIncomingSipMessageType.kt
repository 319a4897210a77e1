/*
 * Decides whether an incoming SIP MESSAGE is handled as SMS or IM. It first checks whether each
 * kind is enabled, combining global settings from MessagingAndPresence with per-account settings.
 * Then it checks configured custom SMS headers, then the message type, and otherwise falls back to
 * SMS.
 */
package com.lanvino.common.messagingandpresence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.dumpToString
import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Account.SipHeader

/**
 * Resolve type of an incoming SIP MESSAGE as SMS or IM.
 *
 * @param messagingAndPresence [MessagingAndPresence] object
 * @param settings [ISettingsReader] object with CustomSMSHeaders
 * @param resolvedAccount [Account] object which is the final recipient of the message
 * @param incomingMsgType Incoming message type
 * @param incomingNonStandardHeaders list of non-standard headers in the incoming message.
 *
 * @return [SipMessageType] object SMS or IM as per parameters.
 */
fun resolveIncomingSipMessageType(
    messagingAndPresence: MessagingAndPresence,
    settings: ISettingsReader<ESetting>,
    resolvedAccount: Account,
    incomingMsgType: String,
    incomingNonStandardHeaders: List<SipHeader>
): SipMessageType {

    Log.d(
        TAG,
        "msgType: $incomingMsgType " + "headers: ${dumpToString(incomingNonStandardHeaders)}"
    )

    // The SMS check runs first, so when both SMS and IM are disabled for the account the message
    // resolves as IM.
    if (!resolvedAccount.isSmsEnabled(messagingAndPresence)) {

        Log.d(TAG, "SMS is not enabled, we must treat the message as SIP IM.")
        return SipMessageType.IM
    }

    if (!resolvedAccount.isImPresenceEnabled(messagingAndPresence)) {

        Log.d(TAG, "IM is not enabled, we must treat the message as SMS.")
        return SipMessageType.Sms
    }

    // A missing CustomSMSHeaders list is treated as empty, which skips header matching entirely.
    val customSmsHeaderList = settings.getList(ESetting.CustomSMSHeaders, String::class.java) ?: emptyList()

    Log.d(TAG, "${customSmsHeaderList.size} supported custom SMS headers.")

    val incomingHeaderList = incomingNonStandardHeaders.map { it.header }

    Log.d(TAG, "${incomingHeaderList.size} headers in message.")

    for (incomingHeader in incomingHeaderList) {

        for (customSMSHeader in customSmsHeaderList) {

            // Matching is a case-insensitive substring test, so a configured "x-sms" matches an
            // incoming "X-SMS-Id"; the first match wins.
            if (incomingHeader.contains(customSMSHeader, ignoreCase = true)) {

                Log.d(TAG, "Matched $incomingHeader.")
                return SipMessageType.Sms
            }
        }
    }

    // "MMS" is also resolved as SMS.
    if (incomingMsgType.equals(SipMessageType.Sms.headerParameterValue, ignoreCase = true)
        || incomingMsgType.equals("MMS", ignoreCase = true)
    ) {

        Log.d(TAG, "Resolving as SMS based on message type: $incomingMsgType.")
        return SipMessageType.Sms
    }

    if (incomingMsgType.equals(SipMessageType.IM.headerParameterValue, ignoreCase = true)) {

        Log.d(TAG, "Resolving as IM based on message type: $incomingMsgType.")
        return SipMessageType.IM
    }

    // Any other message type, including an empty one, resolves as SMS.
    Log.d(TAG, "Resolving as SMS as final fallback.")
    return SipMessageType.Sms
}

private fun Account.isImPresenceEnabled(messagingAndPresence: MessagingAndPresence): Boolean {
    return messagingAndPresence.isIMEnabled() && getBool(EAccountSetting.IsIMPresence)
}

private fun Account.isSmsEnabled(messagingAndPresence: MessagingAndPresence): Boolean {
    return messagingAndPresence.isSmsOverSipEnabled() && getBool(EAccountSetting.IsSMS)
}

private const val TAG = "ResolveIncomingMessageTypeForSipTransport"
