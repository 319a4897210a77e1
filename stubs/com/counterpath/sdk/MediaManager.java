// Stand-in for the native SIP/XMPP SDK class MediaManager: keeps the media stack settings;
// no native media.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Media;

import java.util.Map;
import java.util.WeakHashMap;

public class MediaManager {
    private static final Map<SipPhone, MediaManager> INSTANCES = new WeakHashMap<>();

    private Media.MediaStackSettings settings;
    private int rtpKeepAliveIntervalSeconds = 30;

    public static synchronized MediaManager get(SipPhone phone) {
        MediaManager m = INSTANCES.get(phone);
        if (m == null) {
            m = new MediaManager();
            INSTANCES.put(phone, m);
        }
        return m;
    }

    public Media.MediaStackSettings getSettings() { return settings; }

    public void initializeMediaStack(Media.MediaStackSettings settings) { this.settings = settings; }

    public void setRtpKeepAliveIntervalSeconds(int seconds) { rtpKeepAliveIntervalSeconds = seconds; }
}
