// Stand-in for the native SIP/XMPP SDK's push-to-talk service of a phone: started with its
// settings, it connects when it has a unicast port and somewhere to send to (IP ranges or a
// conference service), listens to its channels and makes the sessions (PushToTalkSession) that
// the far end (FarEnd.pttTalk) talks into. No native code, no media, no network.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.PushToTalkHandler;
import com.counterpath.sdk.pb.PushToTalk;
import com.counterpath.sdk.pb.PushToTalk.PttEvents;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushToTalkApi extends SdkApi<PushToTalkHandler> {
    private static final Map<SipPhone, PushToTalkApi> INSTANCES = new WeakHashMap<>();

    private final SipPhone phone;
    private final List<PushToTalkSession> sessions = new CopyOnWriteArrayList<>();
    private volatile PushToTalk.PttServiceSettings settings = new PushToTalk.PttServiceSettings();
    private volatile int status = PushToTalk.ServiceStatus_Disabled;

    private PushToTalkApi(SipPhone phone) { this.phone = phone; }

    public static synchronized PushToTalkApi get(SipPhone phone) {
        PushToTalkApi api = INSTANCES.get(phone);
        if (api == null) {
            api = new PushToTalkApi(phone);
            INSTANCES.put(phone, api);
        }
        return api;
    }

    public int getStatus() { return status; }

    public PushToTalk.PttServiceSettings getSettings() { return settings; }

    /** Starts the service, or starts it again with new settings. */
    public void startService(PushToTalk.PttServiceSettings settings) {
        stopService();
        this.settings = settings;
        setStatus(PushToTalk.ServiceStatus_Connecting, "");
        if (settings.getUnicastPort() <= 0) {
            setStatus(PushToTalk.ServiceStatus_Failed, "No unicast port");
        } else if (settings.getUnicastIpRangesList().isEmpty() && settings.getConfServiceAddress().isEmpty()) {
            setStatus(PushToTalk.ServiceStatus_Failed, "No unicast IP range or conference service");
        } else {
            FarEnd.addPttService(this);
            setStatus(PushToTalk.ServiceStatus_Connected, "");
        }
    }

    /** Ends the sessions and stops the service. */
    public void stopService() {
        for (PushToTalkSession s : sessions) s.end();
        FarEnd.removePttService(this);
        if (status != PushToTalk.ServiceStatus_Disabled) setStatus(PushToTalk.ServiceStatus_Disabled, "");
    }

    /** A session with a channel (channelId) or with one peer; it ends at once when the service is not connected. */
    public PushToTalkSession startSession(String channelId, PushToTalk.PttIdentity peer) {
        PushToTalkSession s = new PushToTalkSession(this, channelId == null ? "" : channelId, peer);
        sessions.add(s);
        if (status != PushToTalk.ServiceStatus_Connected) {
            s.end();
            return s;
        }
        FarEnd.received("PTT session " + s.target() + " from " + settings.getLocalIdentity().getUserName());
        s.setState(PushToTalk.SessionState_Initiated, null);
        s.setState(PushToTalk.SessionState_Active, null);
        return s;
    }

    /** The far end talks in the channel: into its session, or a new incoming one. False when not listening. */
    boolean remoteTalks(String channelId, PushToTalk.PttIdentity talker) {
        if (status != PushToTalk.ServiceStatus_Connected || !settings.getChannelsList().contains(channelId)) return false;
        PushToTalkSession s = session(channelId);
        if (s == null) {
            final PushToTalkSession incoming = new PushToTalkSession(this, channelId, null);
            sessions.add(incoming);
            final PttEvents.IncomingSessionEvent evt = new PttEvents.IncomingSessionEvent();
            evt.setChannelId(channelId);
            evt.setCaller(talker);
            fire(h -> h.onIncomingSession(incoming, evt));
            s = incoming;
        }
        return s.remoteTalks(talker);
    }

    /** The far end lets go of the floor in the channel. */
    void remoteStops(String channelId) {
        PushToTalkSession s = session(channelId);
        if (s != null) s.remoteStops();
    }

    private PushToTalkSession session(String channelId) {
        for (PushToTalkSession s : sessions) if (s.getChannelId().equals(channelId)) return s;
        return null;
    }

    void ended(PushToTalkSession s) { sessions.remove(s); }

    SipPhone phone() { return phone; }

    void fire(Each<PushToTalkHandler> each) { deliver(phone, 0, each); }

    private void setStatus(int status, String reason) {
        this.status = status;
        final PttEvents.ServiceStatusChangedEvent evt = new PttEvents.ServiceStatusChangedEvent();
        evt.setStatus(status);
        evt.setReason(reason);
        fire(h -> h.onServiceStatusChanged(this, evt));
    }
}
