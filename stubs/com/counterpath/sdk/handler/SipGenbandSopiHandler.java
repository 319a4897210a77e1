// Stand-in for the native SIP/XMPP SDK class handler.SipGenbandSopiHandler: Genband SOPI
// address book events, delivered on the SDK event thread; each method by default ignores its
// event and returns 0.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipGenbandSopiApi;
import com.counterpath.sdk.pb.Genbandsopi.GenbandSopiEvents;

public abstract class SipGenbandSopiHandler {
    public int onPersonalAddressBookUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookUpdated evt) { return 0; }
    public int onGetAuthorizedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetAuthorizedUsers evt) { return 0; }
    public int onGetBannedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetBannedUsers evt) { return 0; }
    public int onGetPoliteBlockedUsers(SipGenbandSopiApi api, GenbandSopiEvents.GetPoliteBlockedUsers evt) { return 0; }
    public int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi api, GenbandSopiEvents.PersonalAddressBookGroupsUpdated evt) { return 0; }
    public int onGlobalAddressBookSearchResult(SipGenbandSopiApi api, GenbandSopiEvents.GlobalAddressBookSearchResult evt) { return 0; }
    public int onError(SipGenbandSopiApi api, GenbandSopiEvents.onErrorEvent evt) { return 0; }
}
