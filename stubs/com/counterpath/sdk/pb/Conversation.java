// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Conversation (SIP call events),
// as plain Java classes.
package com.counterpath.sdk.pb;

public final class Conversation {
    private Conversation() {}

    public enum ConversationState { LocalOriginated, RemoteOriginated, RemoteRinging, Connected, Ended }

    public enum ConversationType { Incoming, Outgoing }

    public enum EndReason { UserTerminatedLocally, UserTerminatedRemotely, ServerRejected, Unknown }

    public static final class ConversationEvents {
        private ConversationEvents() {}

        public static class NewConversationEvent {
            private ConversationType conversationType = ConversationType.Outgoing;
            private String remoteAddress = "";
            private String remoteDisplayName = "";

            public ConversationType getConversationType() { return conversationType; }
            public void setConversationType(ConversationType v) { conversationType = v; }
            public String getRemoteAddress() { return remoteAddress; }
            public void setRemoteAddress(String v) { remoteAddress = v; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
            public void setRemoteDisplayName(String v) { remoteDisplayName = v; }
        }

        public static class ConversationStateChangedEvent {
            private ConversationState conversationState = ConversationState.LocalOriginated;
            private String remoteAddress = "";
            private String remoteDisplayName = "";
            private boolean localHold;
            private boolean remoteHold;

            public ConversationState getConversationState() { return conversationState; }
            public void setConversationState(ConversationState v) { conversationState = v; }
            public String getRemoteAddress() { return remoteAddress; }
            public void setRemoteAddress(String v) { remoteAddress = v; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
            public void setRemoteDisplayName(String v) { remoteDisplayName = v; }
            public boolean getLocalHold() { return localHold; }
            public void setLocalHold(boolean v) { localHold = v; }
            public boolean getRemoteHold() { return remoteHold; }
            public void setRemoteHold(boolean v) { remoteHold = v; }
        }

        public static class ConversationEndedEvent {
            private EndReason endReason = EndReason.Unknown;
            private int signalingEndCode;

            public EndReason getEndReason() { return endReason; }
            public void setEndReason(EndReason v) { endReason = v; }
            public int getSignalingEndCode() { return signalingEndCode; }
            public void setSignalingEndCode(int v) { signalingEndCode = v; }
        }

        /** The video of the call was added or removed (on either side). */
        public static class ConversationMediaChangedEvent {
            private boolean localVideo;
            private boolean remoteVideo;

            public boolean getLocalVideo() { return localVideo; }
            public void setLocalVideo(boolean v) { localVideo = v; }
            public boolean getRemoteVideo() { return remoteVideo; }
            public void setRemoteVideo(boolean v) { remoteVideo = v; }
        }

        /** The media statistics of a connected call, reported every few seconds. */
        public static class ConversationStatisticsUpdatedEvent {
            private String audioCodec = "";
            private float packetLossPercent;
            private int jitterMs;
            private int roundTripMs;
            private boolean encrypted;

            public String getAudioCodec() { return audioCodec; }
            public void setAudioCodec(String v) { audioCodec = v; }
            public float getPacketLossPercent() { return packetLossPercent; }
            public void setPacketLossPercent(float v) { packetLossPercent = v; }
            public int getJitterMs() { return jitterMs; }
            public void setJitterMs(int v) { jitterMs = v; }
            public int getRoundTripMs() { return roundTripMs; }
            public void setRoundTripMs(int v) { roundTripMs = v; }
            public boolean getEncrypted() { return encrypted; }
            public void setEncrypted(boolean v) { encrypted = v; }
        }

        public static class DtmfEvent {
            private String digit = "";

            public String getDigit() { return digit; }
            public void setDigit(String v) { digit = v; }
        }
    }
}
