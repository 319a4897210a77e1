/*
 * Every ICollaborationObserver callback has an empty body here, so a subclass needs no call to
 * super and overrides only the callbacks it uses. Because the class is not abstract, a method
 * added to the interface must also get an empty override here, or this class stops compiling.
 */
package com.lanvino.common.controller.collaboration.utils;

import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;

import java.util.List;

/** An ICollaborationObserver that ignores every event; override the ones of interest. */
public class CollabObserverAdapter implements ICollaborationObserver {
	@Override public void onCollabError(int reason) {}
	@Override public void onVccsConnectionChanged(boolean connectionAvailable) {}
	@Override public void onConferenceChanged(SimpleVccsConference conference) {}
	@Override public void onParticipantListChanged(List<VccsConference.ParticipantStatus> added,
	                                               List<VccsConference.ParticipantStatus> removed,
	                                               List<VccsConference.ParticipantStatus> updated) {}
	@Override public void onNewParticipantList(List<VccsConference.ParticipantStatus> participants) {}
	@Override public void onParticipantVoiceActivityChanged(VccsConference.OnVoiceActivityChanged voiceActivityChange) {}
	@Override public void onPresenterInfoChanged() {}
	@Override public void onSelfJoinedConference() {}
	@Override public void onSelfKicked() {}
	@Override public void onCollabConnectionFailed() {}
	@Override public void onSelfNetworkMuteChanged() {}
	/**
	 * Only this screen-share callback carries data; the update and stop callbacks pass nothing, so
	 * a subclass that needs the url later must keep it from this call.
	 */
	@Override public void onScreenshareStarted(String url) {}
	@Override public void onScreenshareStopped() {}
	@Override public void onScreenshareUpdate() {}
	@Override public void onCollabChatStarted() {}
	@Override public void onNetworkRecordingChanged(boolean networkRecording) {}
	@Override public void onConferenceIsLocked() {}
	@Override public void onPinRequired() {}
	/**
	 * Success passes a conference title and failure passes a server error text; both are dropped
	 * unless a subclass overrides these methods.
	 */
	@Override public void onPinSubscriptionSuccess(String confTitle) {}
	@Override public void onPinSubscriptionFailed(String serverError) {}
	@Override public void onConferenceLockedSubscribeFailed() {}
	@Override public void onCollabKillActivity() {}
}
