// Stand-in for the native SIP/XMPP SDK call API of a SIP account: makes calls and keeps the
// call handlers of the account. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;

import java.util.Map;
import java.util.WeakHashMap;

public class SipConversationApi extends SdkApi<SipConversationHandler> {
    private static final Map<SipAccount, SipConversationApi> INSTANCES = new WeakHashMap<>();

    private final SipAccount account;

    private SipConversationApi(SipAccount account) { this.account = account; }

    public static synchronized SipConversationApi get(SipAccount account) {
        SipConversationApi api = INSTANCES.get(account);
        if (api == null) {
            api = new SipConversationApi(account);
            INSTANCES.put(account, api);
        }
        return api;
    }

    public SipAccount getAccount() { return account; }

    /** A new outgoing call: addParticipant(uri), then start(). */
    public SipConversation newConversation() {
        return new SipConversation(this, false, "", "");
    }

    void fire(Each<SipConversationHandler> each) {
        deliver(account.getPhone(), 0, each);
    }
}
