// Stand-in for the native SIP/XMPP SDK class XmppVCard: fetches vCards from the stand-in far
// end (FarEnd), which holds the vCards that accounts stored and that a run gave it. A jid with no
// vCard gives an empty one. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppVCardHandler;
import com.counterpath.sdk.pb.Xmppvcard;

import java.util.Map;
import java.util.WeakHashMap;

public class XmppVCard extends SdkApi<XmppVCardHandler> {
    private static final Map<XmppAccount, XmppVCard> INSTANCES = new WeakHashMap<>();

    private final XmppAccount account;

    private XmppVCard(XmppAccount account) { this.account = account; }

    public static synchronized XmppVCard get(XmppAccount account) {
        XmppVCard v = INSTANCES.get(account);
        if (v == null) {
            v = new XmppVCard(account);
            INSTANCES.put(account, v);
        }
        return v;
    }

    public XmppAccount getAccount() { return account; }

    public void fetchVCard(String jid) {
        Xmppvcard.XmppVCardDetail detail = FarEnd.vCard(jid);
        if (detail == null) {
            detail = new Xmppvcard.XmppVCardDetail();
            detail.setJid(jid);
        }
        final Xmppvcard.XmppVCardEvents.VCardFetchedEvent evt = new Xmppvcard.XmppVCardEvents.VCardFetchedEvent();
        evt.setJid(jid);
        evt.setDetail(detail);
        deliver(account.getPhone(), 0, h -> h.onVCardFetched(this, evt));
    }

    /** Stores the account's own vCard on the far end. */
    public void storeVCard(Xmppvcard.XmppVCardDetail detail) {
        detail.setJid(account.getJid());
        FarEnd.putVCard(account.getJid(), detail);
    }
}
