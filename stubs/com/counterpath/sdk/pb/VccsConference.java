// Stand-in for the native SIP/XMPP SDK protobuf messages pb.VccsConference (collaboration
// conferences, their participants, options and layout), as plain Java classes.
package com.counterpath.sdk.pb;

public final class VccsConference {
    private VccsConference() {}

    public enum VideoLayout {
        Grid, Focus, Ribbon, Townhall;

        /** The value of the layout on the wire. */
        public int getValue() { return ordinal(); }
    }

    /** Why the conference server refused a subscription to a conference. */
    public enum SubscribeError { PinRequired, WrongPin, Locked, NoSuchConference }

    /**
     * A conference option that a moderator sets. Values: 1 on, 0 off; VideoFloor and Presenter a
     * participant number (-1 none); VideoLayout a VideoLayout value (-1 none).
     */
    public enum Option { MuteAll, MuteLocked, Locked, Recording, Chime, VideoFloor, VideoLayout, Presenter }

    /** A conference as the conference server describes it. */
    public static class ConferenceDetails {
        private int conferenceId, noModeratorOverrunMinutes;
        private String code = "", title = "", owner = "", joinUrl = "", bridgeAddress = "", participantPin = "";
        private boolean moderated, live, dropBox;
        private final int[] options = {0, 0, 0, 0, 0, -1, -1, -1};

        public int getConferenceId() { return conferenceId; }
        public void setConferenceId(int v) { conferenceId = v; }
        /** The conference's code, the last part of its join link. */
        public String getCode() { return code; }
        public void setCode(String v) { code = v; }
        public String getTitle() { return title; }
        public void setTitle(String v) { title = v; }
        /** The user (user@domain) whose conference it is; it moderates it. */
        public String getOwner() { return owner; }
        public void setOwner(String v) { owner = v; }
        public String getJoinUrl() { return joinUrl; }
        public void setJoinUrl(String v) { joinUrl = v; }
        /** The SIP address that the conference's calls go to. */
        public String getBridgeAddress() { return bridgeAddress; }
        public void setBridgeAddress(String v) { bridgeAddress = v; }
        /** The PIN that participants other than the owner give; empty: none. */
        public String getParticipantPin() { return participantPin; }
        public void setParticipantPin(String v) { participantPin = v; }
        /** Whether the conference runs only while a moderator is in it (after the overrun). */
        public boolean getModerated() { return moderated; }
        public void setModerated(boolean v) { moderated = v; }
        public int getNoModeratorOverrunMinutes() { return noModeratorOverrunMinutes; }
        public void setNoModeratorOverrunMinutes(int v) { noModeratorOverrunMinutes = v; }
        /** Whether the conference is in progress (unmoderated, or a moderator is in it). */
        public boolean getLive() { return live; }
        public void setLive(boolean v) { live = v; }
        /** Whether network recordings of the conference go to a drop box. */
        public boolean getDropBox() { return dropBox; }
        public void setDropBox(boolean v) { dropBox = v; }
        public int getOption(Option option) { return options[option.ordinal()]; }
        public void setOption(Option option, int value) { options[option.ordinal()] = value; }

        public ConferenceDetails copy() {
            ConferenceDetails c = new ConferenceDetails();
            c.conferenceId = conferenceId; c.noModeratorOverrunMinutes = noModeratorOverrunMinutes;
            c.code = code; c.title = title; c.owner = owner; c.joinUrl = joinUrl; c.bridgeAddress = bridgeAddress;
            c.participantPin = participantPin; c.moderated = moderated; c.live = live; c.dropBox = dropBox;
            System.arraycopy(options, 0, c.options, 0, options.length);
            return c;
        }
    }

    public static class ParticipantStatus {
        private int participantNumber;
        private String displayName = "", sipUsername = "", xmppUsername = "";
        /** Capability bits: 0x8 video. */
        private int capabilites;
        private boolean moderator;
        /** Muted at the conference bridge. */
        private boolean muted;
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
        public boolean isMuted() { return muted; }
        public void setMuted(boolean v) { muted = v; }
        public int getCallStatus() { return callStatus; }
        public void setCallStatus(int v) { callStatus = v; }

        public ParticipantStatus copy() {
            ParticipantStatus p = new ParticipantStatus();
            p.participantNumber = participantNumber; p.displayName = displayName; p.sipUsername = sipUsername;
            p.xmppUsername = xmppUsername; p.capabilites = capabilites; p.moderator = moderator; p.muted = muted;
            p.callStatus = callStatus;
            return p;
        }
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
