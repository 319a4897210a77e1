package com.lanvino.common.xmpp;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.XmppVCard;

/**
 * The SDK objects of one XMPP account: its roster and its vCard API.
 */
public class XmppSdk {

    private final XmppAccount mXmppAccount;

    public XmppSdk(XmppAccount xmppAccount) {
        mXmppAccount = xmppAccount;
    }

    public XmppAccount getXmppAccount() {
        return mXmppAccount;
    }

    public XmppRoster getXmppRoster() {
        return XmppRoster.get(mXmppAccount);
    }

    public XmppVCard getXmppVCard() {
        return XmppVCard.get(mXmppAccount);
    }
}
