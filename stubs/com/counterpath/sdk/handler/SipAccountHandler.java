// Stand-in for the native SIP/XMPP SDK interface handler.SipAccountHandler: events of a SIP
// account, delivered on the SDK event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account;

public interface SipAccountHandler {
    default void onAccountStatusChanged(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent evt) {}
    default void onIncomingMessage(SipAccount account, Account.AccountEvents.IncomingMessageEvent evt) {}
    default void onMessageSent(SipAccount account, Account.AccountEvents.MessageSentEvent evt) {}
}
