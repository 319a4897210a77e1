// Stand-in for the native SIP/XMPP SDK protobuf messages pb.VccsConference (collaboration
// conference participants and layout), as plain Java classes.
package com.counterpath.sdk.pb;

public final class VccsConference {
    private VccsConference() {}

    public enum VideoLayout {
        Grid, Focus, Ribbon, Townhall;

        /** The value of the layout on the wire. */
        public int getValue() { return ordinal(); }
    }

    public static class ParticipantStatus {
        private int participantNumber;
        private String displayName = "", sipUsername = "", xmppUsername = "";
        /** Capability bits: 0x8 video. */
        private int capabilites;
        private boolean moderator;
        /** 0 in the conference. */
        private int callStatus;

        public int getParticipantNumber() { return participantNumber; }
        public void setParticipantNumber(int v) { participantNumber = v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
        public String getSipUsername() { return sipUsername; }
        public void setSipUsername(String v) { sipUsername = v; }
        public String getXmppUsername() { return xmppUsername; }
        public void setXmppUsername(String v) { xmppUsername = v; }
        public int getCapabilites() { return capabilites; }
        public void setCapabilites(int v) { capabilites = v; }
        public boolean isModerator() { return moderator; }
        public void setModerator(boolean v) { moderator = v; }
        public int getCallStatus() { return callStatus; }
        public void setCallStatus(int v) { callStatus = v; }
    }

    public static class OnVoiceActivityChanged {
        private int vccsConferenceParticipantHandle;
        private boolean isActivelySpeaking;

        public int getVccsConferenceParticipantHandle() { return vccsConferenceParticipantHandle; }
        public void setVccsConferenceParticipantHandle(int v) { vccsConferenceParticipantHandle = v; }
        public boolean getIsActivelySpeaking() { return isActivelySpeaking; }
        public void setIsActivelySpeaking(boolean v) { isActivelySpeaking = v; }
    }
}
