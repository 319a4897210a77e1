// Stand-in for the native SIP/XMPP SDK interface handler.SipLdapHandler: LDAP client events,
// delivered on the SDK event thread; SipLdapHandlerAdapter ignores all of them.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipLdapApi;
import com.counterpath.sdk.pb.Ldap;

public interface SipLdapHandler {
    void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent evt);
    void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent evt);
    void onError(SipLdapApi api, Ldap.onErrorEvent evt);

    class SipLdapHandlerAdapter implements SipLdapHandler {
        @Override public void onStateChanged(SipLdapApi api, Ldap.onStateChangedEvent evt) {}
        @Override public void onLdapData(SipLdapApi api, Ldap.onLdapDataEvent evt) {}
        @Override public void onError(SipLdapApi api, Ldap.onErrorEvent evt) {}
    }
}
