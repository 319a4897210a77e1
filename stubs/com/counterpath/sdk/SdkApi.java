// Stand-in for the native SIP/XMPP SDK: the handler list that every SDK API object keeps
// (addHandler, removeHandler, getHandlers). No native code, no network.
package com.counterpath.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SdkApi<H> {
    private final List<H> handlers = new CopyOnWriteArrayList<>();

    public void addHandler(H handler) { handlers.add(handler); }

    public void removeHandler(H handler) { handlers.remove(handler); }

    public List<H> getHandlers() { return handlers; }

    /** Calls each handler on the SDK event thread of the given phone. */
    protected void deliver(SipPhone phone, long delayMs, Each<H> each) {
        phone.post(delayMs, () -> {
            for (H h : handlers) each.call(h);
        });
    }

    public interface Each<H> { void call(H handler); }
}
