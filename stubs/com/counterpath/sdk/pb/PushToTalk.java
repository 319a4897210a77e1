// Stand-in for the native SIP/XMPP SDK protobuf messages pb.PushToTalk, as plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class PushToTalk {
    private PushToTalk() {}

    /** Service status: 0 disabled, 1 connecting, 2 connected, 3 failed. */
    public static final int ServiceStatus_Disabled = 0;
    public static final int ServiceStatus_Connecting = 1;
    public static final int ServiceStatus_Connected = 2;
    public static final int ServiceStatus_Failed = 3;

    /** Session states: 0 idle, 1 initiated, 2 active (nobody talks), 3 talking, 4 ending, 5 ended. */
    public static final int SessionState_Idle = 0;
    public static final int SessionState_Initiated = 1;
    public static final int SessionState_Active = 2;
    public static final int SessionState_Talking = 3;
    public static final int SessionState_Ending = 4;
    public static final int SessionState_Ended = 5;

    /** A range of addresses (first and last) that unicast media goes to. */
    public static class PttUnicastIpRange {
        private String start = "", end = "";

        public String getStart() { return start; }
        public void setStart(String v) { start = v; }
        public String getEnd() { return end; }
        public void setEnd(String v) { end = v; }
    }

    /** The service's transport and media settings, the channels it listens to and its own identity. */
    public static class PttServiceSettings {
        private int sessionTimeoutSeconds, unicastPort, keepAliveSeconds, operationMode, ssrcValue;
        private String confServiceAddress = "";
        private boolean dropNonSsrcUdpPackets;
        private final List<PttUnicastIpRange> unicastIpRanges = new ArrayList<>();
        private final List<String> channels = new ArrayList<>();
        private PttIdentity localIdentity = new PttIdentity();

        public int getSessionTimeoutSeconds() { return sessionTimeoutSeconds; }
        public void setSessionTimeoutSeconds(int v) { sessionTimeoutSeconds = v; }
        public int getUnicastPort() { return unicastPort; }
        public void setUnicastPort(int v) { unicastPort = v; }
        public int getKeepAliveSeconds() { return keepAliveSeconds; }
        public void setKeepAliveSeconds(int v) { keepAliveSeconds = v; }
        public int getOperationMode() { return operationMode; }
        public void setOperationMode(int v) { operationMode = v; }
        public String getConfServiceAddress() { return confServiceAddress; }
        public void setConfServiceAddress(String v) { confServiceAddress = v; }
        public boolean getDropNonSsrcUdpPackets() { return dropNonSsrcUdpPackets; }
        public void setDropNonSsrcUdpPackets(boolean v) { dropNonSsrcUdpPackets = v; }
        public int getSsrcValue() { return ssrcValue; }
        public void setSsrcValue(int v) { ssrcValue = v; }
        public List<PttUnicastIpRange> getUnicastIpRangesList() { return unicastIpRanges; }
        public List<String> getChannelsList() { return channels; }
        public PttIdentity getLocalIdentity() { return localIdentity; }
        public void setLocalIdentity(PttIdentity v) { localIdentity = v; }
    }

    public static final class PttEvents {
        private PttEvents() {}

        public static class ServiceStatusChangedEvent {
            private int status;
            private String reason = "";

            public int getStatus() { return status; }
            public void setStatus(int v) { status = v; }
            public String getReason() { return reason; }
            public void setReason(String v) { reason = v; }
        }

        /** The far end opened a session in a channel the service listens to. */
        public static class IncomingSessionEvent {
            private String channelId = "";
            private PttIdentity caller = new PttIdentity();

            public String getChannelId() { return channelId; }
            public void setChannelId(String v) { channelId = v; }
            public PttIdentity getCaller() { return caller; }
            public void setCaller(PttIdentity v) { caller = v; }
        }

        /** The session's new state; while Talking, the talker (none when the local user holds the floor). */
        public static class SessionStateChangedEvent {
            private int state;
            private PttIdentity talker;

            public int getState() { return state; }
            public void setState(int v) { state = v; }
            public boolean hasTalker() { return talker != null; }
            public PttIdentity getTalker() { return talker; }
            public void setTalker(PttIdentity v) { talker = v; }
        }
    }

    public static class PttIdentity {
        /** 0 SIP, 1 XMPP. */
        private int identityType;
        private String userName = "";
        private String displayName = "";

        public int getIdentityType() { return identityType; }
        public void setIdentityType(int v) { identityType = v; }
        public String getUserName() { return userName; }
        public void setUserName(String v) { userName = v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
    }
}
