// Stand-in for the native SIP/XMPP SDK chat room API of an XMPP account: makes chat room
// objects and keeps their handlers. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;

import java.util.Map;
import java.util.WeakHashMap;

public class XmppMultiUserChatApi extends SdkApi<XmppMultiUserChatHandler> {
    private static final Map<XmppAccount, XmppMultiUserChatApi> INSTANCES = new WeakHashMap<>();

    private final XmppAccount account;

    private XmppMultiUserChatApi(XmppAccount account) { this.account = account; }

    public static synchronized XmppMultiUserChatApi get(XmppAccount account) {
        XmppMultiUserChatApi api = INSTANCES.get(account);
        if (api == null) {
            api = new XmppMultiUserChatApi(account);
            INSTANCES.put(account, api);
        }
        return api;
    }

    public XmppAccount getAccount() { return account; }

    public XmppMultiUserChat newMultiUserChat() { return new XmppMultiUserChat(this); }

    void fire(Each<XmppMultiUserChatHandler> each) { deliver(account.getPhone(), 0, each); }
}
