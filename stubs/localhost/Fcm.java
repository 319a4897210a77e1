// Stands in for Firebase Cloud Messaging, Google's push service, and for its part in Google Play
// services on the device, which this machine lacks: it gives the app on this device a
// registration token, handed to the app's messaging service as a new token as Play services
// hands it, and delivers the data messages sent to that token to the app through the messaging
// library's own entry for Play services' broadcasts (FcmBroadcastProcessor).
package localhost;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Fcm {
    private Fcm() {}

    private static final Map<String, Context> DEVICES = new ConcurrentHashMap<>();
    private static final AtomicInteger MESSAGE_IDS = new AtomicInteger();

    /** Registers the app of the context: a new token, handed to the app; returns the token. */
    public static String register(Context context) {
        String token = UUID.randomUUID().toString();
        DEVICES.put(token, context.getApplicationContext());
        deliver(context, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        return token;
    }

    /** Sends a data message from the sender to the app with the token; false for an unknown token. */
    public static boolean send(String token, String from, Map<String, String> data) {
        Context context = DEVICES.get(token);
        if (context == null) return false;
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        intent.putExtra("from", from);
        intent.putExtra("google.message_id", "0:" + MESSAGE_IDS.incrementAndGet());
        deliver(context, intent);
        return true;
    }

    private static void deliver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        // a high-priority message: the library starts the app's messaging service for it
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        new FcmBroadcastProcessor(context).process(intent);
    }
}
