// Stand-in for the native SIP/XMPP SDK class StrettoNotificationServiceApi: makes channels to
// the stand-in far end's notification service (FarEnd.pushNotification). No native code, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.StrettoNotificationServiceHandler;

import java.util.Map;
import java.util.WeakHashMap;

public class StrettoNotificationServiceApi extends SdkApi<StrettoNotificationServiceHandler> {
    private static final Map<SipPhone, StrettoNotificationServiceApi> INSTANCES = new WeakHashMap<>();

    private final SipPhone phone;

    private StrettoNotificationServiceApi(SipPhone phone) { this.phone = phone; }

    public static synchronized StrettoNotificationServiceApi get(SipPhone phone) {
        StrettoNotificationServiceApi api = INSTANCES.get(phone);
        if (api == null) {
            api = new StrettoNotificationServiceApi(phone);
            INSTANCES.put(phone, api);
        }
        return api;
    }

    public StrettoNotificationChannel createChannel() { return new StrettoNotificationChannel(this); }

    void fire(Each<StrettoNotificationServiceHandler> each) { deliver(phone, 0, each); }
}
