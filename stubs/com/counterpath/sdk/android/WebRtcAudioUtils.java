// Stand-in for the native SIP/XMPP SDK class android.WebRtcAudioUtils: no device is on the
// OpenSL ES blacklist here.
package com.counterpath.sdk.android;

public final class WebRtcAudioUtils {
    private WebRtcAudioUtils() {}

    public static boolean deviceIsBlacklistedForOpenSLESUsage() { return false; }
}
