// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Media, as plain Java classes.
package com.counterpath.sdk.pb;

public final class Media {
    private Media() {}

    public static class MediaStackSettings {
        private int streamType;

        public int getStreamType() { return streamType; }
        public void setStreamType(int streamType) { this.streamType = streamType; }
    }
}
