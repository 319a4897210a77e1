package com.lanvino.common.controller.collaboration;

import android.net.Uri;
import android.util.SparseArray;

import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Collaboration (conference) sessions; reaches the SDK through the stack manager once it exists.
 */
public class CollaborationController {
	private static final String TAG = "CollaborationController";

	private volatile SipStackManager mStackManager;

	/** The conference (bridge) link joined, or null while no conference is joined. */
	private volatile Uri mConference;

	private final SyncObservableDelegate<ICollaborationObserver> mObservers = new SyncObservableDelegate<>();
	private final ReactiveCollabApiImpl mRx = new ReactiveCollabApiImpl();
	private final BehaviorSubject<CollabChatInfo> mChatInfo = BehaviorSubject.create();
	private final SparseArray<VccsConference.OnVoiceActivityChanged> mVoiceActivity = new SparseArray<>();

	/**
	 * The conference that is monitored (its participants, mute and recording); null while none is.
	 * The SDK's conference (VCCS) part is not in this build, so none ever is: the calls that act on
	 * the monitored conference below do nothing.
	 */
	private volatile SimpleVccsConference mMonitoredConference;
	private volatile ConferenceCall mConferenceCall;
	private volatile ScreenShareConfig mScreenShareConfig;
	private volatile String mScreenshareUrl;
	private volatile boolean mVccsConnected;
	private volatile boolean mConnecting;
	private volatile boolean mParticipantKicked;
	private volatile boolean mLockedOut;
	private volatile boolean mNetworkMuted;
	private volatile boolean mVideoFloorAssigned;
	private volatile boolean mChime;
	private volatile boolean mConferenceLocked;
	private volatile boolean mMuteAll;
	private volatile boolean mLockBridgeMute;
	private volatile boolean mRecordingCall;
	/** The value of the video layout chosen, -1 while none is. */
	private volatile int mVideoLayout = -1;

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
		Log.d(TAG, "SIP stack available");
	}

	/** Whether a conference has been joined and not left. */
	public boolean isConferenceLive() {
		return mConference != null;
	}

	/**
	 * Whether a call of the joined conference is up. The SDK's conference (VCCS) part is not in this
	 * build, so no conference call is ever placed.
	 */
	public boolean hasConferenceCall() {
		return false;
	}

	/** Leaves the joined conference, if any. */
	public void leaveConference() {
		Log.d(TAG, "leaveConference: " + mConference);
		mConference = null;
	}

	/**
	 * Joins the conference of a collaboration link. The SDK's conference (VCCS) part is not in this
	 * build, so nothing is joined: the attempt is only logged.
	 */
	public void tryToJoinCollabConference(Uri link) {
		Log.w(TAG, "tryToJoinCollabConference(" + link + "): conferences are not available in this build");
	}

	public IObservable<ICollaborationObserver> getObservable() {
		return mObservers;
	}

	/** The collaboration server's requests as Rx streams. */
	public ReactiveCollabApiImpl rx() {
		return mRx;
	}

	/**
	 * Whether conferences can be used. They need the SDK's conference (VCCS) part, which is not in
	 * this build.
	 */
	public boolean isCollabAvailable() {
		return false;
	}

	/** What a collaboration link was cracked into: the conference server's WebSocket URL. */
	public static class ParsedLink {
		public String outWebSocketURL;
	}

	/**
	 * Cracks a text as a collaboration (conference) link. The SDK's conference (VCCS) link parser
	 * is not in this build, so no text is a link: null.
	 */
	public ParsedLink parseLink(String text) {
		return null;
	}

	/** Starts the user's own conference (link null: the configured one). */
	public void startCollaboration(Uri link) {
		Log.w(TAG, "startCollaboration(" + link + "): conferences are not available in this build");
	}

	public SimpleVccsConference getMonitoredConference() {
		return mMonitoredConference;
	}

	/** The call that carries the conference, or null. */
	public ConferenceCall getConferenceCall() {
		return mConferenceCall;
	}

	/** Whether the call callId carries the conference. */
	public boolean isConferenceCall(int callId) {
		ConferenceCall call = mConferenceCall;
		return call != null && call.getCallId() == callId;
	}

	/** Whether the connection to the conference server is up. */
	public boolean hasVccsConnection() {
		return mVccsConnected;
	}

	public boolean isCollabStatusConnecting() {
		return mConnecting;
	}

	/** Whether the local user was removed from the conference by a moderator. */
	public boolean isParticipantKicked() {
		return mParticipantKicked;
	}

	/**
	 * Whether the call screen keeps the conference status overlay after the conference call has
	 * gone: when the user was kicked or the conference was locked against the user.
	 */
	public boolean shouldKeepCollabOverlayScreen() {
		return mParticipantKicked || mLockedOut;
	}

	/** The chat room of the conference, or null. */
	public CollabChatInfo getConferenceChatInfo() {
		return mChatInfo.getValue();
	}

	/** The chat rooms of conferences as they start. */
	public Observable<CollabChatInfo> getCollabXmppChatInfoObservable() {
		return mChatInfo;
	}

	/** The latest voice activity of the participants, by participant number. */
	public SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList() {
		return mVoiceActivity;
	}

	// ---------------------------------------------------------------- screen share

	public ScreenShareConfig GetScreenShareConfig() {
		return mScreenShareConfig;
	}

	public boolean isScreenshareActive() {
		ScreenShareConfig config = mScreenShareConfig;
		return config != null && config.isActive();
	}

	public String getScreenshareUrl() {
		return mScreenshareUrl;
	}

	/** Makes participant id the one whose screen is shared. */
	public void setScreenSharePresenter(int id) {
		if (noConference("setScreenSharePresenter")) return;
		Log.d(TAG, "setScreenSharePresenter " + id);
	}

	// ---------------------------------------------------------------- PIN

	/**
	 * Sends the PIN of the conference being joined. No conference is joined in this build, so the
	 * PIN is refused at once.
	 */
	public void sendPinAuthentication(String pin) {
		Log.w(TAG, "sendPinAuthentication: no conference to join");
		mObservers.notifyObservers(o -> o.onPinSubscriptionFailed(""));
	}

	// ---------------------------------------------------------------- mute

	/** Whether the local user is muted at the conference bridge. */
	public boolean isNetworkMuted() {
		return mNetworkMuted;
	}

	/** Mutes or unmutes the local user at the conference bridge. */
	public void networkMute(boolean mute) {
		if (noConference("networkMute")) return;
		mNetworkMuted = mute;
		mObservers.notifyObservers(ICollaborationObserver::onSelfNetworkMuteChanged);
	}

	/** Mutes (moderator) participant participantHandle at the bridge. */
	public void muteParticipant(boolean mute, int participantHandle) {
		if (noConference("muteParticipant")) return;
		Log.d(TAG, "muteParticipant " + participantHandle + " " + mute);
	}

	public boolean isMuteAllParticipants() {
		return mMuteAll;
	}

	public void setMuteAllParticipant(boolean muteAll) {
		if (noConference("setMuteAllParticipant")) return;
		mMuteAll = muteAll;
	}

	/** Whether participants may not unmute themselves at the bridge. */
	public boolean isLockBridgeMute() {
		return mLockBridgeMute;
	}

	public void setLockBridgeMute(boolean lockBridgeMute) {
		if (noConference("setLockBridgeMute")) return;
		mLockBridgeMute = lockBridgeMute;
	}

	// ---------------------------------------------------------------- moderation

	public void kickParticipant(int participantHandle) {
		if (noConference("kickParticipant")) return;
		Log.d(TAG, "kickParticipant " + participantHandle);
	}

	/** Gives the video floor to participant id; -1 takes it back. */
	public void setVideoFloor(int id) {
		if (noConference("setVideoFloor")) return;
		SimpleVccsConference.Details details = mMonitoredConference.getDetails();
		mVideoFloorAssigned = details != null && id == details.getSocketParticipantNumber();
	}

	/** Whether the local user holds the video floor. */
	public boolean hasAssignedVideoFloor() {
		return mVideoFloorAssigned;
	}

	/** Whether a chime plays when participants join or leave. */
	public boolean isChimeActive() {
		return mChime;
	}

	public void setChime(boolean chime) {
		if (noConference("setChime")) return;
		mChime = chime;
	}

	public boolean isConferenceLocked() {
		return mConferenceLocked;
	}

	public void setLockConference(boolean lockConference) {
		if (noConference("setLockConference")) return;
		mConferenceLocked = lockConference;
	}

	/** The video layout value, or -1 while none is chosen. */
	public int getVideoLayout() {
		return mVideoLayout;
	}

	public void setVideoLayout(VccsConference.VideoLayout videoLayout) {
		if (noConference("setVideoLayout")) return;
		mVideoLayout = videoLayout.getValue();
	}

	// ---------------------------------------------------------------- recording

	/** Whether the local recording of the conference call is on. */
	public boolean getRecordingCall() {
		return mRecordingCall;
	}

	public void setRecordingCall(boolean recordingCall) {
		mRecordingCall = recordingCall;
	}

	/** Whether the call callId (the conference call) may be recorded locally. */
	public boolean isRecordingPossible(int callId) {
		return isConferenceCall(callId);
	}

	/** Whether the conference is recorded at the server (to its drop box). */
	public boolean getNetworkRecordingStatus() {
		SimpleVccsConference conference = mMonitoredConference;
		return conference != null && conference.isNetworkRecording();
	}

	public void setNetworkRecording(boolean enabled) {
		if (noConference("setNetworkRecording")) return;
		mMonitoredConference.setNetworkRecording(enabled);
		mObservers.notifyObservers(o -> o.onNetworkRecordingChanged(enabled));
	}

	private boolean noConference(String what) {
		if (mMonitoredConference != null) return false;
		Log.w(TAG, what + ": no conference");
		return true;
	}
}
