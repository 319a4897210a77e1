package com.lanvino.common.controller.accounts.core.registration.channels;

/**
 * The ways an account registers: SIP and XMPP through the SDK, and the push channels.
 */
public enum ERegistrationChannel {
    Sip,
    PublicPush,
    LegacyPush,
    Xmpp,
    XmppProxy,
    XmppPush,
}
