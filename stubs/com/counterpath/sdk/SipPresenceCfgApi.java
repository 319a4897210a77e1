// Stand-in for the native SIP/XMPP SDK class SipPresenceCfgApi: keeps the SIP presence model
// the app picks. No native code, no network.
package com.counterpath.sdk;

import java.util.Map;
import java.util.WeakHashMap;

public class SipPresenceCfgApi {
    private static final Map<SipPhone, SipPresenceCfgApi> INSTANCES = new WeakHashMap<>();

    private int sipPresenceModel;

    public static synchronized SipPresenceCfgApi get(SipPhone phone) {
        SipPresenceCfgApi api = INSTANCES.get(phone);
        if (api == null) {
            api = new SipPresenceCfgApi();
            INSTANCES.put(phone, api);
        }
        return api;
    }

    public void setSipPresenceModel(int model) { sipPresenceModel = model; }

}
