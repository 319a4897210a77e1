package com.lanvino.common.xmpp

import com.counterpath.sdk.pb.Xmpproster

/**
 * The presence subscription between the user and a roster item: Out means the user sees the
 * buddy's presence, In that the buddy sees the user's.
 */
enum class XmppSubscriptionState {
    None,
    In,
    Out,
    InOut,
    Out_InPending;

    companion object {
        /** From the SDK's RosterItem.subscription value. */
        @JvmStatic
        fun fromSdkValue(value: Int): XmppSubscriptionState = when (value) {
            Xmpproster.SubscriptionTo -> Out
            Xmpproster.SubscriptionFrom -> In
            Xmpproster.SubscriptionBoth -> InOut
            else -> None
        }
    }
}
