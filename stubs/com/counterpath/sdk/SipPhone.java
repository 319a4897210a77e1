// Stand-in for the native SIP/XMPP SDK class SipPhone: the phone instance that owns the SDK
// event thread. Every SDK event of the stand-in is delivered on that one thread, in order, like
// the SDK's own callback thread. No native code, no network.
package com.counterpath.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SipPhone {
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);

    private final int handle = NEXT_HANDLE.getAndIncrement();
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SipPhone-events");
        t.setDaemon(true);
        return t;
    });

    public int handle() { return handle; }

    /** Handles of SDK objects (accounts, calls, transfers, ...): unique within the process. */
    static int newHandle() { return NEXT_HANDLE.getAndIncrement(); }

    void post(long delayMs, Runnable r) {
        if (events.isShutdown()) return;
        Runnable logged = () -> {
            try {
                r.run();
            } catch (Throwable t) {
                android.util.Log.e("SipPhone", "Event handler threw", t);
            }
        };
        if (delayMs <= 0) events.execute(logged);
        else events.schedule(logged, delayMs, TimeUnit.MILLISECONDS);
    }

    public void destroy() {
        events.shutdownNow();
    }
}
