package com.lanvino.common.controller.collaboration;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.counterpath.sdk.VccsAccount;
import com.counterpath.sdk.handler.VccsAccountHandler;
import com.counterpath.sdk.pb.VccsConference;
import com.counterpath.sdk.pb.VccsConference.Option;
import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Collaboration (VCCS) conferences: joins a conference from its link (subscribing to it at the
 * conference server through the SDK's conference account, with its PIN when it asks for one, then
 * calling its bridge), monitors it (details, participants, the local user's state) and moderates
 * it. The conference server's events are handled on the main thread, where the observers are told.
 */
public class CollaborationController {
	private static final String TAG = "CollaborationController";

	private volatile SipStackManager mStackManager;
	private final Handler mMain = new Handler(Looper.getMainLooper());

	private final SyncObservableDelegate<ICollaborationObserver> mObservers = new SyncObservableDelegate<>();
	private final ReactiveCollabApiImpl mRx = new ReactiveCollabApiImpl(this);
	private final BehaviorSubject<CollabChatInfo> mChatInfo = BehaviorSubject.create();
	private final SparseArray<VccsConference.OnVoiceActivityChanged> mVoiceActivity = new SparseArray<>();

	/** The conference server account of the conference joined or being joined; null while none is. */
	private VccsAccount mAccount;
	/** The code of that conference; null while joining the user's own, whose code is not known yet. */
	private String mCode;
	/** The conference as the server last described it, and the local user's participant number. */
	private volatile VccsConference.ConferenceDetails mDetails;
	private int mSelfNumber = -1;
	private final Map<Integer, VccsConference.ParticipantStatus> mParticipants = new LinkedHashMap<>();
	private boolean mParticipantListReceived;
	private boolean mPinAsked;

	/** The conference that is monitored (its participants, mute and recording); null while none is. */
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
		BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().addListener(mCallsListener);
		// learns the link of the user's own conference, which the chat and quick start menus offer
		if (isCollabAvailable() && serverWebSocketUrl() != null) {
			mRx.getInviteUrl().subscribe(invite -> Log.d(TAG, "Own conference: " + invite.getUrl()),
					e -> Log.w(TAG, "Own conference not known: " + e.getMessage()));
		}
	}

	/** Whether the joined conference is in progress (unmoderated, or its moderator is in it). */
	public boolean isConferenceLive() {
		VccsConference.ConferenceDetails details = mDetails;
		return mMonitoredConference != null && details != null && details.getLive();
	}

	/** Whether a call of the joined conference is up. */
	public boolean hasConferenceCall() {
		return mConferenceCall != null;
	}

	/** Leaves the joined conference, if any: unsubscribes, disconnects and ends its call. */
	public void leaveConference() {
		Log.d(TAG, "leaveConference: " + mCode);
		VccsAccount account = mAccount;
		ConferenceCall call = mConferenceCall;
		mAccount = null;
		clear();
		if (account != null) {
			if (mDetails != null) account.unsubscribe(mDetails.getConferenceId());
			account.disable();
		}
		mDetails = null;
		if (call != null) BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().hangup(call.getCallId());
		mObservers.notifyObservers(o -> o.onVccsConnectionChanged(false));
		mObservers.notifyObservers(ICollaborationObserver::onCollabKillActivity);
	}

	/**
	 * Joins the conference of a collaboration link (its own scheme or https); a null link joins the
	 * user's own conference. A conference joined before is left first; the one joined already is
	 * kept.
	 */
	public void tryToJoinCollabConference(Uri link) {
		if (!isCollabAvailable()) {
			Log.w(TAG, "tryToJoinCollabConference(" + link + "): collaboration is off");
			return;
		}
		String url = serverWebSocketUrl();
		String code = null;
		String displayName = null;
		if (link != null) {
			ParsedLink parsed = parseLink(link.toString());
			if (parsed == null) {
				notifyError(R.string.tCollab_Error_CouldNotConnectToTheConference);
				return;
			}
			url = parsed.outWebSocketURL;
			code = parsed.outConferenceCode;
			displayName = parsed.outDisplayName;
		}
		if (mAccount != null) {
			boolean same = code == null ? mDetails != null && mDetails.getOwner().equals(mAccount.getUserName())
					: code.equals(mCode);
			if (same) return;
			leaveConference();
		}
		VccsAccount account = url == null ? null : newAccount(url, displayName);
		if (account == null) {
			notifyError(R.string.tCollab_Error_ConnectionFailed);
			return;
		}
		mAccount = account;
		mCode = code;
		mParticipantKicked = false;
		mLockedOut = false;
		mConnecting = true;
		account.addHandler(mHandler);
		account.enable();
	}

	public IObservable<ICollaborationObserver> getObservable() {
		return mObservers;
	}

	/** The collaboration server's requests as Rx streams. */
	public ReactiveCollabApiImpl rx() {
		return mRx;
	}

	/** Whether conferences can be used: the feature and setting are on and the SIP stack is up. */
	public boolean isCollabAvailable() {
		return mStackManager != null && BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureCollaboration)
				&& BriaGraph.INSTANCE.getSettings().getBool(ESetting.CollaborationEnabled);
	}

	/** What a collaboration link was cracked into. */
	public static class ParsedLink {
		/** The conference server's WebSocket URL. */
		public String outWebSocketURL;
		/** The conference's code. */
		public String outConferenceCode;
		/** The display name that the link asks for, or null. */
		public String outDisplayName;
	}

	/**
	 * Cracks a text as a collaboration (conference) link: scheme://server/join/code, with the
	 * collaboration scheme or https, and an optional displayname parameter. Null when it is none.
	 */
	public ParsedLink parseLink(String text) {
		if (text == null || text.trim().isEmpty() || text.trim().matches(".*\\s.*")) return null;
		Uri uri = Uri.parse(text.trim());
		String scheme = uri.getScheme();
		boolean knownScheme = "https".equalsIgnoreCase(scheme)
				|| BriaGraph.INSTANCE.getString(R.string.collaboration_scheme).equalsIgnoreCase(scheme);
		List<String> path = uri.getPathSegments();
		if (!knownScheme || TextUtils.isEmpty(uri.getHost()) || path.size() != 2 || !"join".equals(path.get(0))) {
			return null;
		}
		ParsedLink link = new ParsedLink();
		link.outWebSocketURL = webSocketUrl(uri);
		link.outConferenceCode = path.get(1);
		link.outDisplayName = uri.getQueryParameter("displayname");
		return link;
	}

	/** Starts the user's own conference (link null: the configured one), leaving any other one. */
	public void startCollaboration(Uri link) {
		if (mAccount != null) leaveConference();
		tryToJoinCollabConference(link);
	}

	/** The join link of the monitored conference, or "" while none is. */
	public String getConferenceLink() {
		VccsConference.ConferenceDetails details = mDetails;
		return details == null ? "" : details.getJoinUrl();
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
		setOption("setScreenSharePresenter", Option.Presenter, id);
	}

	// ---------------------------------------------------------------- PIN

	/** Sends the PIN of the conference being joined; the answer comes to the observers. */
	public void sendPinAuthentication(String pin) {
		if (mAccount == null || mCode == null) {
			Log.w(TAG, "sendPinAuthentication: no conference to join");
			mObservers.notifyObservers(o -> o.onPinSubscriptionFailed(""));
			return;
		}
		mAccount.subscribe(mCode, pin);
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
		mAccount.muteParticipant(mDetails.getConferenceId(), mSelfNumber, mute);
		mObservers.notifyObservers(ICollaborationObserver::onSelfNetworkMuteChanged);
	}

	/** Mutes (moderator) participant participantHandle at the bridge. */
	public void muteParticipant(boolean mute, int participantHandle) {
		if (noConference("muteParticipant")) return;
		mAccount.muteParticipant(mDetails.getConferenceId(), participantHandle, mute);
	}

	public boolean isMuteAllParticipants() {
		return mMuteAll;
	}

	public void setMuteAllParticipant(boolean muteAll) {
		if (setOption("setMuteAllParticipant", Option.MuteAll, muteAll ? 1 : 0)) mMuteAll = muteAll;
	}

	/** Whether participants may not unmute themselves at the bridge. */
	public boolean isLockBridgeMute() {
		return mLockBridgeMute;
	}

	public void setLockBridgeMute(boolean lockBridgeMute) {
		if (setOption("setLockBridgeMute", Option.MuteLocked, lockBridgeMute ? 1 : 0)) mLockBridgeMute = lockBridgeMute;
	}

	// ---------------------------------------------------------------- moderation

	public void kickParticipant(int participantHandle) {
		if (noConference("kickParticipant")) return;
		mAccount.kickParticipant(mDetails.getConferenceId(), participantHandle);
	}

	/** Gives the video floor to participant id; -1 takes it back. */
	public void setVideoFloor(int id) {
		if (setOption("setVideoFloor", Option.VideoFloor, id)) mVideoFloorAssigned = id >= 0 && id == mSelfNumber;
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
		if (setOption("setChime", Option.Chime, chime ? 1 : 0)) mChime = chime;
	}

	public boolean isConferenceLocked() {
		return mConferenceLocked;
	}

	public void setLockConference(boolean lockConference) {
		if (setOption("setLockConference", Option.Locked, lockConference ? 1 : 0)) mConferenceLocked = lockConference;
	}

	/** The video layout value, or -1 while none is chosen. */
	public int getVideoLayout() {
		return mVideoLayout;
	}

	public void setVideoLayout(VccsConference.VideoLayout videoLayout) {
		if (setOption("setVideoLayout", Option.VideoLayout, videoLayout.getValue())) mVideoLayout = videoLayout.getValue();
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
		if (!setOption("setNetworkRecording", Option.Recording, enabled ? 1 : 0)) return;
		mMonitoredConference.setNetworkRecording(enabled);
		mObservers.notifyObservers(o -> o.onNetworkRecordingChanged(enabled));
	}

	// ---------------------------------------------------------------- the conference server

	/**
	 * A new, not yet connected account at the user's own conference server (VccsUrl) as the
	 * primary account's user; null without a SIP stack, a server or an account.
	 */
	public VccsAccount newOwnAccount() {
		String url = serverWebSocketUrl();
		return url == null ? null : newAccount(url, null);
	}

	/** Keeps the link of the user's own conference, as the server told it. */
	public void onOwnConference(VccsConference.ConferenceDetails conference) {
		BriaGraph.INSTANCE.getSettings().set(ESetting.CollabHostConferenceLink, conference.getJoinUrl());
	}

	private String serverWebSocketUrl() {
		String server = BriaGraph.INSTANCE.getSettings().getStr(ESetting.VccsUrl);
		return TextUtils.isEmpty(server) ? null : webSocketUrl(Uri.parse(server));
	}

	/** The WebSocket URL of the conference server of a link or server address. */
	private static String webSocketUrl(Uri uri) {
		if ("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme())) return uri.toString();
		return "wss://" + uri.getEncodedAuthority() + "/vccs";
	}

	private VccsAccount newAccount(String url, String displayName) {
		Account account = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
		if (mStackManager == null || account == null) return null;
		String name = !TextUtils.isEmpty(displayName) ? displayName : account.getStr(EAccountSetting.DisplayName);
		return new VccsAccount(mStackManager.getSipPhone(), url,
				account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain), name);
	}

	/** The server's events for the conference account, taken on the main thread. */
	private final VccsAccountHandler mHandler = new VccsAccountHandler() {
		@Override
		public void onAccountStateChanged(VccsAccount account, boolean connected, String reason) {
			mMain.post(() -> {
				if (account != mAccount) return;
				mVccsConnected = connected;
				mObservers.notifyObservers(o -> o.onVccsConnectionChanged(connected));
				if (connected && mCode == null) {
					account.queryConferenceList();
				} else if (connected) {
					account.subscribe(mCode, "");
				} else {
					Log.w(TAG, "Conference server connection lost: " + reason);
					mObservers.notifyObservers(ICollaborationObserver::onCollabConnectionFailed);
					notifyError(R.string.tCollab_Error_ConnectionFailed);
					leaveConference();
				}
			});
		}

		@Override
		public void onConferenceListUpdated(VccsAccount account, List<VccsConference.ConferenceDetails> conferences) {
			mMain.post(() -> {
				if (account != mAccount || mCode != null || conferences.isEmpty()) return;
				onOwnConference(conferences.get(0));
				mCode = conferences.get(0).getCode();
				account.subscribe(mCode, "");
			});
		}

		@Override
		public void onSubscribeFailed(VccsAccount account, String code, VccsConference.SubscribeError error) {
			mMain.post(() -> {
				if (account == mAccount) subscribeFailed(error);
			});
		}

		@Override
		public void onConferenceUpdated(VccsAccount account, VccsConference.ConferenceDetails conference, int selfParticipant) {
			mMain.post(() -> {
				if (account == mAccount) conferenceUpdated(conference, selfParticipant);
			});
		}

		@Override
		public void onParticipantListChanged(VccsAccount account, int conferenceId,
		                                     List<VccsConference.ParticipantStatus> added,
		                                     List<VccsConference.ParticipantStatus> removed,
		                                     List<VccsConference.ParticipantStatus> updated) {
			mMain.post(() -> {
				if (account == mAccount) participantsChanged(added, removed, updated);
			});
		}
	};

	private void subscribeFailed(VccsConference.SubscribeError error) {
		Log.d(TAG, "Subscription to " + mCode + " refused: " + error);
		switch (error) {
			case PinRequired:
				mPinAsked = true;
				mObservers.notifyObservers(ICollaborationObserver::onPinRequired);
				break;
			case WrongPin:
				mObservers.notifyObservers(o -> o.onPinSubscriptionFailed(BriaGraph.INSTANCE.getString(R.string.tCollab_WrongPinEntered_Msg)));
				break;
			case Locked:
				boolean pinAsked = mPinAsked;
				leaveConference();
				mLockedOut = true;
				mObservers.notifyObservers(ICollaborationObserver::onConferenceIsLocked);
				// the PIN entry tells it when it is up
				if (pinAsked) mObservers.notifyObservers(ICollaborationObserver::onConferenceLockedSubscribeFailed);
				else notifyError(R.string.tCollab_YourHostHasLockedTheConferenceAndYouHaveNoAccessToJoin);
				break;
			default:
				leaveConference();
				notifyError(R.string.tCollab_Error_CouldNotConnectToTheConference);
				break;
		}
	}

	private void conferenceUpdated(VccsConference.ConferenceDetails d, int self) {
		boolean first = mMonitoredConference == null;
		if (first) {
			boolean host = d.getOwner().equals(mAccount.getUserName());
			mSelfNumber = self;
			mMonitoredConference = new SimpleVccsConference(host, !host, d.getModerated(),
					!d.getParticipantPin().isEmpty(), d.getDropBox());
			if (mPinAsked) mObservers.notifyObservers(o -> o.onPinSubscriptionSuccess(d.getTitle()));
		}
		int presenter = mDetails == null ? -1 : mDetails.getOption(Option.Presenter);
		mDetails = d;
		mMonitoredConference.setDetails(new SimpleVccsConference.Details(d.getTitle(), d.getModerated(),
				d.getOption(Option.MuteLocked) == 1, d.getNoModeratorOverrunMinutes(), self));
		mMuteAll = d.getOption(Option.MuteAll) == 1;
		mLockBridgeMute = d.getOption(Option.MuteLocked) == 1;
		mConferenceLocked = d.getOption(Option.Locked) == 1;
		mChime = d.getOption(Option.Chime) == 1;
		mVideoLayout = d.getOption(Option.VideoLayout);
		mVideoFloorAssigned = d.getOption(Option.VideoFloor) == self;
		boolean recording = d.getOption(Option.Recording) == 1;
		boolean recordingChanged = recording != mMonitoredConference.isNetworkRecording();
		mMonitoredConference.setNetworkRecording(recording);
		publishParticipants();
		mObservers.notifyObservers(o -> o.onConferenceChanged(mMonitoredConference));
		if (recordingChanged) mObservers.notifyObservers(o -> o.onNetworkRecordingChanged(recording));
		if (presenter != d.getOption(Option.Presenter)) mObservers.notifyObservers(ICollaborationObserver::onPresenterInfoChanged);
		if (first) callBridge(d);
	}

	/**
	 * Brings up the call screen, which shows the conference's status while it connects, and places
	 * the conference call to the bridge; the local user joins once it connects.
	 */
	private void callBridge(VccsConference.ConferenceDetails d) {
		Intent screen = new Intent(BriaGraph.INSTANCE.getApplication(), ModuleClassFinder.instance.getCallActivityClass());
		screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		screen.setAction(Intent.ACTION_VIEW);
		screen.putExtra("AVOID_WIZARD", true);
		screen.putExtra(GlobalConstants.CALL_ACTIVITY_ORIGIN, GlobalConstants.COLLABORATION_CALL_ORIGIN);
		BriaGraph.INSTANCE.getApplication().startActivity(screen);
		Account account = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
		CallManager callManager = BriaGraph.INSTANCE.getPhoneCtrl().getCallManager();
		CallData call = account == null || callManager == null ? null
				: callManager.makeCall(account, d.getBridgeAddress(), d.getTitle(), CallData.ECallType.Generic, false);
		if (call == null) {
			mObservers.notifyObservers(ICollaborationObserver::onCollabConnectionFailed);
			leaveConference();
			return;
		}
		mConferenceCall = new ConferenceCall(call.getCallId(), false);
	}

	private void participantsChanged(List<VccsConference.ParticipantStatus> added,
	                                 List<VccsConference.ParticipantStatus> removed,
	                                 List<VccsConference.ParticipantStatus> updated) {
		boolean first = !mParticipantListReceived;
		mParticipantListReceived = true;
		boolean selfJoined = false;
		boolean selfRemoved = false;
		for (VccsConference.ParticipantStatus p : removed) {
			mParticipants.remove(p.getParticipantNumber());
			selfRemoved |= p.getParticipantNumber() == mSelfNumber;
		}
		List<VccsConference.ParticipantStatus> changed = new ArrayList<>(added);
		changed.addAll(updated);
		for (VccsConference.ParticipantStatus p : changed) {
			mParticipants.put(p.getParticipantNumber(), p);
			if (p.getParticipantNumber() != mSelfNumber) continue;
			selfJoined |= added.contains(p);
			if (p.isMuted() != mNetworkMuted) {
				mNetworkMuted = p.isMuted();
				mObservers.notifyObservers(ICollaborationObserver::onSelfNetworkMuteChanged);
			}
		}
		publishParticipants();
		if (first) {
			List<VccsConference.ParticipantStatus> all = ParticipantManager.getParticipants(false);
			mObservers.notifyObservers(o -> o.onNewParticipantList(new ArrayList<>(all)));
		} else {
			mObservers.notifyObservers(o -> o.onParticipantListChanged(new ArrayList<>(added),
					new ArrayList<>(removed), new ArrayList<>(updated)));
		}
		if (selfJoined) {
			mConnecting = false;
			mObservers.notifyObservers(ICollaborationObserver::onSelfJoinedConference);
		}
		if (selfRemoved && mConferenceCall != null) {
			mParticipantKicked = true;
			mObservers.notifyObservers(ICollaborationObserver::onSelfKicked);
		}
	}

	private void publishParticipants() {
		VccsConference.ConferenceDetails d = mDetails;
		ParticipantManager.set(new ArrayList<>(mParticipants.values()), mSelfNumber,
				d == null ? -1 : d.getOption(Option.Presenter));
	}

	/** The conference call ended: the conference is left (a kicked user's overlay stays). */
	private final CallsApiAdapter mCallsListener = new CallsApiAdapter() {
		@Override
		public void onCallUpdated(CallInfo call) {
			if (isConferenceCall(call.getCallId())) {
				mConferenceCall = new ConferenceCall(call.getCallId(), call.isLocalHold());
			}
		}

		@Override
		public void onCallEnded(CallInfo call, boolean last) {
			if (!isConferenceCall(call.getCallId())) return;
			mConferenceCall = null;
			leaveConference();
		}
	};

	/** Forgets the monitored conference and its participants. */
	private void clear() {
		mCode = null;
		mConferenceCall = null;
		mMonitoredConference = null;
		mSelfNumber = -1;
		mParticipants.clear();
		mParticipantListReceived = false;
		mPinAsked = false;
		mVccsConnected = false;
		mConnecting = false;
		mNetworkMuted = false;
		mVideoFloorAssigned = false;
		mMuteAll = false;
		mLockBridgeMute = false;
		mConferenceLocked = false;
		mChime = false;
		mVideoLayout = -1;
		ParticipantManager.set(new ArrayList<>(), -1, -1);
	}

	/** Sends an option of the conference; false when there is none. */
	private boolean setOption(String what, Option option, int value) {
		if (noConference(what)) return false;
		mAccount.setOption(mDetails.getConferenceId(), option, value);
		return true;
	}

	private void notifyError(int reason) {
		mObservers.notifyObservers(o -> o.onCollabError(reason));
	}

	private boolean noConference(String what) {
		if (mMonitoredConference != null && mAccount != null && mDetails != null) return false;
		Log.w(TAG, what + ": no conference");
		return true;
	}
}
