package com.lanvino.common.controller.collaboration;

import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;

import java.util.List;

/** Observer of the collaboration (VCCS conference) controller. */
public interface ICollaborationObserver {
	/** An error to show; reason is a string resource id. */
	void onCollabError(int reason);

	/** The connection to the conference server came up or went down. */
	void onVccsConnectionChanged(boolean connectionAvailable);

	/** The monitored conference (its details) changed. */
	void onConferenceChanged(SimpleVccsConference conference);

	/** Participants joined, left or changed. */
	void onParticipantListChanged(List<VccsConference.ParticipantStatus> added,
	                              List<VccsConference.ParticipantStatus> removed,
	                              List<VccsConference.ParticipantStatus> updated);

	/** The whole participant list was (re)received. */
	void onNewParticipantList(List<VccsConference.ParticipantStatus> participants);

	/** A participant started or stopped speaking. */
	void onParticipantVoiceActivityChanged(VccsConference.OnVoiceActivityChanged voiceActivityChange);

	/** The designated presenter of the conference changed. */
	void onPresenterInfoChanged();

	void onSelfJoinedConference();

	void onSelfKicked();

	void onCollabConnectionFailed();

	/** The network mute of the local participant changed. */
	void onSelfNetworkMuteChanged();

	void onScreenshareStarted(String url);

	void onScreenshareStopped();

	void onScreenshareUpdate();

	/** The chat room of the conference is up. */
	void onCollabChatStarted();

	void onNetworkRecordingChanged(boolean networkRecording);

	/** The conference is locked: joining is refused. */
	void onConferenceIsLocked();

	/** The conference asks for a PIN. */
	void onPinRequired();

	void onPinSubscriptionSuccess(String confTitle);

	void onPinSubscriptionFailed(String serverError);

	void onConferenceLockedSubscribeFailed();

	/** The call screen of the conference is to be closed. */
	void onCollabKillActivity();
}
