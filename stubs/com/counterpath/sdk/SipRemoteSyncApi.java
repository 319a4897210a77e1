// Stand-in for the native SIP/XMPP SDK class SipRemoteSyncApi: makes remote sync connections
// to the stand-in far end's sync store. No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipRemoteSyncHandler;

import java.util.Map;
import java.util.WeakHashMap;

public class SipRemoteSyncApi extends SdkApi<SipRemoteSyncHandler> {
    private static final Map<SipPhone, SipRemoteSyncApi> INSTANCES = new WeakHashMap<>();

    private final SipPhone phone;

    private SipRemoteSyncApi(SipPhone phone) { this.phone = phone; }

    public static synchronized SipRemoteSyncApi get(SipPhone phone) {
        SipRemoteSyncApi api = INSTANCES.get(phone);
        if (api == null) {
            api = new SipRemoteSyncApi(phone);
            INSTANCES.put(phone, api);
        }
        return api;
    }

    SipPhone getPhone() { return phone; }

    /** A new connection whose events go to the given handler (added to the handlers). */
    public SipRemoteSync Create(SipRemoteSyncHandler handler) {
        addHandler(handler);
        return new SipRemoteSync(this, handler);
    }
}
