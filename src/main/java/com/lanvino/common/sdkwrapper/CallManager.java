package com.lanvino.common.sdkwrapper;

import android.app.Application;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.modules.android.Toaster;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls of the SIP stack: the SDK conversations that are in progress. Started and stopped by
 * the SipStackManager; stopping ends every call. It listens to the calls of every registered SIP
 * account, keeps a CallData per call and tells the phone controller when a call comes, changes or
 * ends.
 */
public class CallManager {
	private static final String TAG = "CallManager";

	private final Application mApp;
	private final SipPhoneAndroid mSipPhone;
	private final SoundManager mSoundManager;
	private final Settings mSettings;
	private final IAccounts mAccounts;
	private final VideoController mVideoController;
	private final PhoneController mPhoneController;
	private final OwnPresenceManager mOwnPresenceManager;
	private final MediaEncryption mMediaEncryption;
	private final Toaster mToaster;
	private final Device mDevice;

	private final List<CallData> mCalls = new CopyOnWriteArrayList<>();
	/** The SDK call APIs listened to, with the id of their account. */
	private final Map<SipConversationApi, Integer> mListenedApis = new ConcurrentHashMap<>();

	private final SipConversationHandler mConversationHandler = new SipConversationHandler() {
		@Override
		public void onNewConversation(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent evt) {
			if (findCall(conversation.handle()) != null) {
				return; // an outgoing call, added when it was placed
			}
			Integer accountId = mListenedApis.get(SipConversationApi.get(conversation.getAccount()));
			CallData call = new CallData(conversation, accountId == null ? -1 : accountId,
					evt.getConversationType() == Conversation.ConversationType.Incoming,
					evt.getRemoteAddress(), evt.getRemoteDisplayName(), CallData.ECallType.Generic);
			mCalls.add(call);
			Log.d(TAG, "New call " + call);
			mPhoneController.onCallAdded(call);
			if (call.isIncoming()) {
				mSoundManager.startRinging();
			}
		}

		@Override
		public void onConversationStateChanged(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent evt) {
			CallData call = findCall(conversation.handle());
			if (call == null) {
				return;
			}
			call.setLocalHold(evt.getLocalHold());
			call.setRemoteHold(evt.getRemoteHold());
			if (evt.getRemoteDisplayName() != null && !evt.getRemoteDisplayName().isEmpty()
					&& (call.getRemoteDisplayName() == null || call.getRemoteDisplayName().isEmpty())) {
				call.setRemoteDisplayName(evt.getRemoteDisplayName());
			}
			ECallStates state = toCallState(evt.getConversationState(), evt.getLocalHold() || evt.getRemoteHold());
			if (state != call.getCallState()) {
				call.setCallState(state);
				if (state == ECallStates.STATE_RINGING) {
					mSoundManager.startRingBack();
				} else if (state == ECallStates.STATE_CONNECTED) {
					mSoundManager.setInCall(true);
				}
			}
			if (state != ECallStates.STATE_DISCONNECTED) {
				Log.d(TAG, "Call changed " + call);
				mPhoneController.onCallChanged(call);
			}
		}

		@Override
		public void onConversationEnded(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent evt) {
			CallData call = findCall(conversation.handle());
			if (call == null || !mCalls.remove(call)) {
				return;
			}
			call.setStatusCode(evt.getSignalingEndCode());
			call.setCallState(ECallStates.STATE_DISCONNECTED);
			Log.d(TAG, "Call ended " + call + " code " + evt.getSignalingEndCode());
			if (!call.isIncoming() && call.getCallTimeStart() == 0 && evt.getSignalingEndCode() >= 400) {
				// the far end refused the call: busy, declined, no answer, ...
				mToaster.toastLongWhenInForeground(mApp.getString(com.lanvino.common.R.string.tPhoneTabCallFailed)
						+ " (" + EStandardSipStatus.Companion.lookup(evt.getSignalingEndCode()).getDescription() + ")");
			}
			callRemoved(call);
		}

		@Override
		public void onConversationMediaChanged(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent evt) {
			CallData call = findCall(conversation.handle());
			if (call != null) {
				call.setVideo(evt.getLocalVideo() || evt.getRemoteVideo());
				mPhoneController.getCallsApi().onVideoChanged(call, evt.getLocalVideo(), evt.getRemoteVideo());
				mVideoController.onVideoStateChanged(call.getCallId(), call.isVideo());
			}
		}

		@Override
		public void onConversationStatisticsUpdated(SipConversation conversation, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent evt) {
			CallData call = findCall(conversation.handle());
			if (call != null) {
				call.setStatistics(evt);
				mPhoneController.onCallStatistics(call);
			}
		}
	};

	private final IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
		@Override
		public void onStateChanged(Account account, ERegistrationState state) {
			if (state == ERegistrationState.Registered) {
				listenToCallsOf(account);
			}
		}

		@Override
		public void onChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId channel,
										  IRegistrationChannelState state) {
			if (channel.getChannel() == ERegistrationChannel.Sip) {
				listenToCallsOf(account);
			}
		}
	};

	public CallManager(Application app, SipPhoneAndroid sipPhone, SoundManager soundManager, Settings settings,
					   IAccounts accounts, VideoController videoController, PhoneController phoneController,
					   OwnPresenceManager ownPresenceManager, MediaEncryption mediaEncryption, Toaster toaster,
					   Device device) {
		mApp = app;
		mSipPhone = sipPhone;
		mSoundManager = soundManager;
		mSettings = settings;
		mAccounts = accounts;
		mVideoController = videoController;
		mPhoneController = phoneController;
		mOwnPresenceManager = ownPresenceManager;
		mMediaEncryption = mediaEncryption;
		mToaster = toaster;
		mDevice = device;
	}

	public void start() {
		mAccounts.attachStateObserver(mAccountsStateObserver);
		for (Account account : mAccounts.getAccounts(AccountsFilter.SIP)) {
			listenToCallsOf(account);
		}
		Log.d(TAG, "Started");
	}

	public void stop() {
		mAccounts.detachStateObserver(mAccountsStateObserver);
		hangupAll();
		for (SipConversationApi api : mListenedApis.keySet()) {
			api.removeHandler(mConversationHandler);
		}
		mListenedApis.clear();
		for (CallData call : new ArrayList<>(mCalls)) {
			if (!mCalls.remove(call)) {
				continue;
			}
			call.setCallState(ECallStates.STATE_DISCONNECTED);
			Log.d(TAG, "Call ended " + call + " on stop");
			callRemoved(call);
		}
		Log.d(TAG, "Stopped");
	}

	/**
	 * After an ended call left the list: the sound leaves the call state with the last call, the
	 * remote video surface goes, and the phone controller is told.
	 */
	private void callRemoved(CallData call) {
		if (mCalls.isEmpty()) {
			mSoundManager.setInCall(false);
		} else {
			mSoundManager.stopTones();
		}
		if (call.isVideo()) {
			mVideoController.destroyRemoteVideoSurface();
		}
		mPhoneController.onCallRemoved(call);
	}

	/** The number of calls in progress. */
	public int getCallCount() {
		return mCalls.size();
	}

	/** The calls in progress, oldest first (a copy). */
	public List<CallData> getCalls() {
		return new ArrayList<>(mCalls);
	}

	/** The call in progress with the id, or null. */
	public CallData getCall(int callId) {
		return findCall(callId);
	}

	/**
	 * Places a call to the address on the account. Returns the new call, or null when the account
	 * has no SIP stack account (not registered yet).
	 */
	public CallData makeCall(Account account, String remoteUri, String displayName, CallData.ECallType callType,
							 boolean anonymous) {
		SipAccount sipAccount = getSipAccount(account);
		if (sipAccount == null) {
			Log.w(TAG, "makeCall: account " + account.getNickname() + " has no SIP stack account");
			return null;
		}
		listenToCallsOf(account);
		SipConversation conversation = SipConversationApi.get(sipAccount).newConversation();
		conversation.addParticipant(remoteUri);
		conversation.setAnonymousMode(anonymous);
		conversation.setMediaEncryption(mMediaEncryption.isEncrypted(account));
		CallData call = new CallData(conversation, account.getId(), false, remoteUri,
				displayName == null ? "" : displayName, callType);
		mCalls.add(call);
		Log.d(TAG, "Placing call " + call);
		mPhoneController.onCallAdded(call);
		conversation.start();
		return call;
	}

	/** Answers the incoming call. */
	public void answer(int callId) {
		CallData call = findCall(callId);
		if (call != null) {
			call.getConversation().accept();
		}
	}

	/** Declines the incoming call (busy here). */
	public void reject(int callId) {
		CallData call = findCall(callId);
		if (call != null) {
			call.setCallRejected(true);
			call.getConversation().reject();
		}
	}

	/** Ends the call; an incoming call that rings still is declined. */
	public void hangup(int callId) {
		CallData call = findCall(callId);
		if (call == null) {
			return;
		}
		if (call.getCallState() == ECallStates.STATE_INCOMING) {
			reject(callId);
		} else {
			call.getConversation().end();
		}
	}

	/** Holds or resumes the call. */
	public void hold(int callId, boolean hold) {
		CallData call = findCall(callId);
		if (call == null) {
			return;
		}
		if (hold) {
			call.getConversation().hold();
		} else {
			call.getConversation().unhold();
		}
	}

	/** Mutes or unmutes the microphone on the call. */
	public void setMuted(int callId, boolean muted) {
		CallData call = findCall(callId);
		if (call != null) {
			call.setMuted(muted);
			call.getConversation().setAudioMuted(muted);
		}
	}

	/** Sends the digits as DTMF tones on the call. */
	public void sendDtmf(int callId, String digits) {
		CallData call = findCall(callId);
		if (call == null || digits == null) {
			return;
		}
		for (int i = 0; i < digits.length(); i++) {
			call.getConversation().startDtmfTone(String.valueOf(digits.charAt(i)));
		}
	}

	/** Blind transfer of the call to the address; the call ends once the far end takes it. */
	public void transfer(int callId, String targetUri) {
		CallData call = findCall(callId);
		if (call != null) {
			call.getConversation().transfer(targetUri);
		}
	}

	/** Attended transfer: the far end of the call is joined to the far end of the other call. */
	public void transferAttended(int callId, int otherCallId) {
		CallData call = findCall(callId);
		CallData other = findCall(otherCallId);
		if (call != null && other != null) {
			call.getConversation().transfer(other.getConversation());
		}
	}

	/** Joins the calls in a local conference (or takes them out of it). */
	public void conference(List<CallData> calls, boolean join) {
		for (int i = 0; i < calls.size(); i++) {
			if (!join) {
				calls.get(i).getConversation().leaveConference();
			} else if (i > 0) {
				calls.get(i).getConversation().joinConference(calls.get(0).getConversation());
			}
		}
	}

	/** Adds video to the call, or removes it. */
	public void setVideo(int callId, boolean video) {
		CallData call = findCall(callId);
		if (call != null && video) {
			call.getConversation().startVideo();
		} else if (call != null) {
			call.getConversation().stopVideo();
		}
	}

	/** The camera that sends the call's video. */
	public void setCamera(int callId, boolean front) {
		CallData call = findCall(callId);
		if (call != null) {
			call.getConversation().setCamera(front);
		}
	}

	/** Records the call's audio into the file, or stops recording. */
	public void record(int callId, String file, boolean playTone) {
		CallData call = findCall(callId);
		if (call != null && file != null) {
			call.getConversation().startRecording(file, playTone);
		} else if (call != null) {
			call.getConversation().stopRecording();
		}
	}

	/**
	 * Disposes of the ringing call at the server: mode 0 sends it to voicemail, 1 redirects it to
	 * address. Tells whether the server took it.
	 */
	public boolean callDisposition(int callId, int mode, String address) {
		CallData call = findCall(callId);
		return call != null && call.getConversation().disposition(mode, address);
	}

	/** Declines the ringing call with the SIP status code. */
	public void hangupCallByCode(int callId, int code) {
		CallData call = findCall(callId);
		if (call != null) {
			call.getConversation().rejectWithCode(code);
		}
	}

	/** Declines the ringing call as busy here (as reject does). */
	public void hangupCallBusy(int callId) {
		reject(callId);
	}

	/** Ends every call in progress. */
	public void hangupAll() {
		for (CallData call : new ArrayList<>(mCalls)) {
			Log.d(TAG, "Ending call " + call.getCallId());
			hangup(call.getCallId());
		}
	}

	private CallData findCall(int callId) {
		for (CallData call : mCalls) {
			if (call.getCallId() == callId) {
				return call;
			}
		}
		return null;
	}

	private void listenToCallsOf(Account account) {
		SipAccount sipAccount = getSipAccount(account);
		if (sipAccount == null) {
			return;
		}
		SipConversationApi api = SipConversationApi.get(sipAccount);
		if (mListenedApis.put(api, account.getId()) == null) {
			api.addHandler(mConversationHandler);
			Log.d(TAG, "Listening to the calls of " + account.getNickname());
		}
	}

	private static SipAccount getSipAccount(Account account) {
		Map<ERegistrationChannelData, Object> data = account.getChannelData(ERegistrationChannel.Sip);
		Object sdkAccount = data == null ? null : data.get(ERegistrationChannelData.SdkAccount);
		return sdkAccount instanceof SipAccount ? (SipAccount) sdkAccount : null;
	}

	private static ECallStates toCallState(Conversation.ConversationState state, boolean held) {
		switch (state) {
			case RemoteOriginated:
				return ECallStates.STATE_INCOMING;
			case LocalOriginated:
				return ECallStates.STATE_OUTGOING;
			case RemoteRinging:
				return ECallStates.STATE_RINGING;
			case Connected:
				return held ? ECallStates.STATE_HOLD : ECallStates.STATE_CONNECTED;
			default:
				return ECallStates.STATE_DISCONNECTED;
		}
	}
}
