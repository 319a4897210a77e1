// Stand-in for the native SIP/XMPP SDK class android.SipAudioAndroid: keeps the audio
// options the app sets; no native audio.
package com.counterpath.sdk.android;

import com.counterpath.sdk.SipPhone;

import java.util.Map;
import java.util.WeakHashMap;

public class SipAudioAndroid {
    private static final Map<SipPhone, SipAudioAndroid> INSTANCES = new WeakHashMap<>();

    private boolean lowLatencyPlayoutEnabled = true;
    private boolean lowLatencyAudioTrackEnabled;
    private boolean g729AnnexBMode;
    private int telephoneEventPayloadType = 101;
    private float microphoneGain = 1.0f;

    public static synchronized SipAudioAndroid get(SipPhone phone) {
        SipAudioAndroid a = INSTANCES.get(phone);
        if (a == null) {
            a = new SipAudioAndroid();
            INSTANCES.put(phone, a);
        }
        return a;
    }

    public void setLowLatencyPlayoutEnabled(boolean enabled) { lowLatencyPlayoutEnabled = enabled; }
    public void setLowLatencyAudioTrackEnabled(boolean enabled) { lowLatencyAudioTrackEnabled = enabled; }
    public void setG729AnnexBMode(boolean enabled) { g729AnnexBMode = enabled; }
    public void setTelephoneEventPayloadType(int payloadType) { telephoneEventPayloadType = payloadType; }
    /** The factor the microphone's samples are multiplied by. */
    public void setMicrophoneGain(float gain) { microphoneGain = gain; }
    public float getMicrophoneGain() { return microphoneGain; }
}
