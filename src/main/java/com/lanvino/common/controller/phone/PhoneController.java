package com.lanvino.common.controller.phone;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.phone.telecom.ITelecomFramework;
import com.lanvino.common.controller.phone.telecom.TelecomFramework;
import com.lanvino.common.controller.phone.utils.AudioOutputHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.genband.ssd.GenbandCallMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The phone: the calls of the SIP stack, as the screens see them. It is ready once the SIP stack
 * is up (onReadyCtrl) and reaches the calls through the stack manager it is given. It places
 * calls, keeps the calls API (CallsApiImpl) up to date with the calls of the stack, and handles
 * the call audio (microphone mute, output device, DTMF tones).
 */
public class PhoneController {
	private static final String TAG = "PhoneController";

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Device mDevice;
	private final CallsApiImpl mCallsApi;
	private final SyncObservableDelegate<IPhoneCtrlObserver> mObservers = new SyncObservableDelegate<>();

	private volatile SipStackManager mStackManager;
	private volatile boolean mReady;
	private volatile ITelecomFramework mTelecomFramework;
	private volatile boolean mMicrophoneMuted;
	private volatile EPhoneAudioOutput mOutput = EPhoneAudioOutput.eDefault;
	private volatile boolean mAboutToTransfer;
	private volatile boolean mAboutToCallPark;
	private volatile String mLastCalled = "";
	/** Why the last call could not be placed; null until one fails. */
	private volatile BriaError mLastError;
	private ToneGenerator mToneGenerator;

	public PhoneController(Context ctx, AudioManager aManager, Device device) {
		mContext = ctx;
		mAudioManager = aManager;
		mDevice = device;
		mCallsApi = new CallsApiImpl(this);
		CallsApiExistenceNotifier.INSTANCE.publish(mCallsApi);
	}

	protected Context getContext() {
		return mContext;
	}

	/** Called once the SDK is up and the accounts have started registering. */
	public void onReadyCtrl() {
		mReady = true;
		mTelecomFramework = new TelecomFramework(this);
		Log.d(TAG, "Phone controller ready");
	}

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
	}

	public CallsApiImpl getCallsApi() {
		return mCallsApi;
	}

	public IObservable<IPhoneCtrlObserver> getObservable() {
		return mObservers;
	}

	/** The bridge to Android's Telecom; null until the phone is ready. */
	public ITelecomFramework getTelecomFramework() {
		return mTelecomFramework;
	}

	/** The call manager of the SIP stack; null before the stack is up. */
	public CallManager getCallManager() {
		SipStackManager stackManager = mStackManager;
		return stackManager == null ? null : stackManager.getCallManager();
	}

	// ---------------------------------------------------------------- calls

	/** The number of calls in progress; none before the SIP stack is up. */
	public int getCallCount() {
		SipStackManager stackManager = mStackManager;
		return stackManager == null ? 0 : stackManager.getCallManager().getCallCount();
	}

	/** The calls in progress (a copy); empty before the SIP stack is up. */
	public List<CallData> getCallListCopy() {
		CallManager callManager = getCallManager();
		return callManager == null ? new ArrayList<>() : callManager.getCalls();
	}

	/** The call at the SIP stack that is the active call of the calls API, or null. */
	public CallData getActiveCall() {
		return mCallsApi.getActiveCall() == null ? null : mCallsApi.getActiveCall().getCallData();
	}

	/** The call that rings in, or null. */
	public CallData getIncomingCall() {
		return mCallsApi.getIncomingCall() == null ? null : mCallsApi.getIncomingCall().getCallData();
	}

	public boolean hasActiveCall() {
		return getCallCount() > 0;
	}

	public IPhoneCtrlEvents.EPhoneState getPhoneState() {
		if (getCallCount() == 0) {
			return IPhoneCtrlEvents.EPhoneState.eIdle;
		}
		if (mCallsApi.getIncomingCall() != null && mCallsApi.getCalls().size() == 1) {
			return IPhoneCtrlEvents.EPhoneState.eRinging;
		}
		return IPhoneCtrlEvents.EPhoneState.eInCall;
	}

	/** A call of the device's own phone (cellular) is in progress. */
	public boolean isNativeCallInProgress() {
		return mAudioManager.getMode() == AudioManager.MODE_IN_CALL;
	}

	/**
	 * Calls the number on the account (the primary account when null). Returns false when there is
	 * no account to call on or the SIP stack is not up.
	 */
	public boolean call(String number, Account account, String displayName) {
		return placeCall(number, account != null ? account : BriaGraph.INSTANCE.getAccounts().getPrimaryAccount(),
				displayName, CallData.ECallType.Generic, false);
	}

	/** Calls the number on the account with the nickname (the primary account when none has it). */
	public boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType) {
		return placeCall(number, accountByNickname(accountNickname), displayName, callType, false);
	}

	/** A video call to the number on the account (the primary account when null). */
	public boolean callVideo(String number, Account account, String displayName) {
		return placeCall(number, account != null ? account : BriaGraph.INSTANCE.getAccounts().getPrimaryAccount(),
				displayName, CallData.ECallType.Generic, true);
	}

	/** A video call to the number on the account with the nickname. */
	public boolean callVideo(String number, String accountNickname, String displayName) {
		return placeCall(number, accountByNickname(accountNickname), displayName, CallData.ECallType.Generic, true);
	}

	/** Calls the voicemail of the account; returns an error text for the user, or null. */
	public String callVoiceMail(Account account) {
		String number = account.getStr(EAccountSetting.VMNumber);
		if (number == null || number.isEmpty()) {
			return mContext.getString(com.lanvino.common.R.string.tVoiceMailDetailsNotAvailable);
		}
		return call(number, account, "") ? null : mContext.getString(com.lanvino.common.R.string.tPhoneTabCallFailed);
	}

	private boolean placeCall(String number, Account account, String displayName, CallData.ECallType callType,
							  boolean video) {
		CallManager callManager = getCallManager();
		if (number == null || number.isEmpty() || account == null || callManager == null) {
			Log.w(TAG, "call: nothing to call, no account or no SIP stack");
			mLastError = new BriaError(mContext.getString(com.lanvino.common.R.string.tPhoneTabCallFailed));
			return false;
		}
		String uri = number.startsWith("sip:") || number.startsWith("sips:") ? number
				: SipAddressUtils.getAddress(number, account.getStr(EAccountSetting.Domain), true);
		mLastCalled = number;
		CallData call = callManager.makeCall(account, uri, displayName, callType);
		if (call != null && video) {
			call.setVideo(true);
		}
		if (call == null) {
			mLastError = new BriaError(mContext.getString(com.lanvino.common.R.string.tPhoneTabCallFailed));
		}
		return call != null;
	}

	/** Why the last call could not be placed, or null. */
	public BriaError getLastError() {
		return mLastError;
	}

	/** Whether calls may be placed with the custom prefix number in front (feature and setting on). */
	public boolean isPrefixCallingEnabled() {
		return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureCustomPrefixCalling)
				&& BriaGraph.INSTANCE.getSettings().getBool(ESetting.CustomPrefixCallingEnabled);
	}

	/** Calls the number with the custom prefix number in front, on the account. */
	public boolean prefixCall(String number, Account account, String displayName) {
		return call(prefixed(number), account, displayName);
	}

	/** Calls the number with the custom prefix number in front, on the account with the nickname. */
	public boolean prefixCall(String number, String accountNickname, String displayName) {
		return placeCall(prefixed(number), accountByNickname(accountNickname), displayName,
				CallData.ECallType.Generic, false);
	}

	/**
	 * Calls with every option: video, a grabbed call (pulled from another device), the custom
	 * prefix in front, and the Genband calling mode (a Genband account's; a plain SIP account has
	 * none, see GenbandPhoneController).
	 */
	public boolean call7Params(String number, String accountNickname, String displayName, boolean video,
							   boolean forGrab, boolean prefixCall, GenbandCallMode callMode) {
		return placeCall(prefixCall ? prefixed(number) : number, accountByNickname(accountNickname), displayName,
				forGrab ? CallData.ECallType.PullCall : CallData.ECallType.Generic, video);
	}

	/**
	 * Asks the call-back service (CallBackUrl) to call the user's own number (CallBackLocalNumber)
	 * and connect it to number. The request is sent in the background; a failure is logged.
	 */
	public void callBack(String number) {
		final ISettingsReader<ESetting> settings = BriaGraph.INSTANCE.getSettings();
		final String url = settings.getStr(ESetting.CallBackUrl);
		if (url == null || url.isEmpty() || number == null || number.isEmpty()) {
			Log.w(TAG, "callBack: no call-back service or no number");
			return;
		}
		final okhttp3.RequestBody body = new okhttp3.FormBody.Builder()
				.add("serviceId", settings.getStr(ESetting.CallBackServiceId))
				.add("userId", settings.getStr(ESetting.CallBackUserId))
				.add("password", settings.getStr(ESetting.CallBackPassword))
				.add("localNumber", settings.getStr(ESetting.CallBackLocalNumber))
				.add("destination", number)
				.build();
		ThreadExecutors.scheduleWork(() -> {
			try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(
					new okhttp3.Request.Builder().url(url).post(body).build()).execute()) {
				if (!response.isSuccessful()) {
					Log.w(TAG, "callBack: the service answered " + response.code());
				}
			} catch (Exception e) {
				Log.w(TAG, "callBack: request failed: " + e);
			}
		});
	}

	private String prefixed(String number) {
		return BriaGraph.INSTANCE.getSettings().getStr(ESetting.CustomPrefixCallingNumber) + number;
	}

	/**
	 * Sends the ringing call callId to the user's mobile. A disposition of the Genband server
	 * (GenbandPhoneController); a plain SIP account has none.
	 */
	public void dispositionPushToMobile(int callId) {
		Log.w(TAG, "dispositionPushToMobile(" + callId + "): not available for this account type");
	}

	/**
	 * Sends the ringing call callId to voicemail. A disposition of the Genband server
	 * (GenbandPhoneController); a plain SIP account has none.
	 */
	public void dispositionSendToVoicemail(int callId) {
		Log.w(TAG, "dispositionSendToVoicemail(" + callId + "): not available for this account type");
	}

	// ---------------------------------------------------------------- Genband server features
	// A plain SIP account has none of these; GenbandPhoneController provides them.

	/** Moves the cell call in progress to VoIP; returns an error text for the user, or null. */
	public String pushToVoIP(Account account) {
		return mContext.getString(com.lanvino.common.R.string.tGenbandFeatureNotAvailable);
	}

	/** Moves the VoIP call in progress to the mobile network over the account; tells whether it did. */
	public boolean pushToCell(Account pushVia) {
		return false;
	}

	/** Pulls a call of the user's other device onto this one; tells whether it did. */
	public boolean pullCall(String nickname) {
		return false;
	}

	/** Calls the user's meet-me conference; returns an error text for the user, or null. */
	public String meetMeConference(Account account) {
		return mContext.getString(com.lanvino.common.R.string.tGenbandFeatureNotAvailable);
	}

	/** Grabs a call of the user's other device; returns an error text for the user, or null. */
	public String callGrabber(Account account, boolean checkNet) {
		return mContext.getString(com.lanvino.common.R.string.tGenbandFeatureNotAvailable);
	}

	/** Whether an outgoing call may go over VoIP on the current network; always for a plain SIP account. */
	public boolean isVoIPOutgoingCallAvailable() {
		return true;
	}

	/** How the last Genband call was placed; null: none was. */
	public GenbandCallMode getGenbandSpecificCallCode() {
		return null;
	}

	private Account accountByNickname(String nickname) {
		Account account = nickname == null || nickname.isEmpty() ? null
				: BriaGraph.INSTANCE.getAccounts().getAccountByNickname(nickname);
		return account != null ? account : BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
	}

	/**
	 * Transfers the call to the number: blind (the call ends once the far end takes it), or
	 * attended (a call to the number is placed first; the transfer follows from the call screen).
	 */
	public void transfer(int callId, String number, String accountNickname, boolean blindTransfer) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		if (call == null) {
			return;
		}
		Account account = BriaGraph.INSTANCE.getAccounts().getAccount(call.getAccountId());
		if (blindTransfer) {
			String domain = account == null ? "" : account.getStr(EAccountSetting.Domain);
			String uri = number.startsWith("sip:") ? number : SipAddressUtils.getAddress(number, domain, true);
			callManager.transfer(callId, uri);
		} else {
			callManager.hold(callId, true);
			placeCall(number, account != null ? account : accountByNickname(accountNickname), "",
					CallData.ECallType.Generic, false);
		}
		mAboutToTransfer = false;
	}

	/** The user declined the ringing call (from the notification). */
	public void incomingVoipCallDeclined(int callId) {
		CallManager callManager = getCallManager();
		if (callManager != null) {
			callManager.reject(callId);
		}
	}

	/** Ends every call in progress. */
	public void hangupAll() {
		SipStackManager stackManager = mStackManager;
		if (stackManager != null) {
			stackManager.getCallManager().hangupAll();
		}
	}

	/** Sends the digits as DTMF on the call. */
	public void sendDtmf(int callId, String digits) {
		CallManager callManager = getCallManager();
		if (callManager != null) {
			callManager.sendDtmf(callId, digits);
		}
	}

	/** Plays the DTMF tone of the key locally (dial pad feedback). */
	public synchronized void playDtmf(int tone) {
		if (mToneGenerator == null) {
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		}
		mToneGenerator.startTone(tone, 150);
	}

	public boolean isAboutToTransfer() {
		return mAboutToTransfer;
	}

	/** The dialer is open to pick the number the active call is transferred to. */
	public void setAboutToTransfer(boolean aboutToTransfer) {
		mAboutToTransfer = aboutToTransfer;
	}

	/** The active call is about to be parked (transferred or called to the park extension). */
	public void setAboutToCallPark(boolean aboutToCallPark) {
		mAboutToCallPark = aboutToCallPark;
	}

	/** The last number called (or put back in the dialer). */
	public String getLastCalled() {
		return mLastCalled;
	}

	public void setSavedDialerNumber(String number) {
		mLastCalled = number == null ? "" : number;
	}

	/** Call parking is set up: an extension to park at. */
	public boolean isCallParkEnabled() {
		return !BriaGraph.INSTANCE.getSettings().getStr(ESetting.CallParkExtension).isEmpty();
	}

	// ---------------------------------------------------------------- recording

	/** Calls may be recorded (feature and setting). */
	public boolean callRecordingEnabled() {
		return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureCallRecording)
				&& BriaGraph.INSTANCE.getSettings().getBool(ESetting.CallRecordingEnabled);
	}

	public boolean isTurnOnRecordingPossible() {
		CallData call = getActiveCall();
		return callRecordingEnabled() && call != null && call.getCallState() == ECallStates.STATE_CONNECTED
				&& !call.isRecording();
	}

	public boolean isTurnOffRecordingPossible() {
		CallData call = getActiveCall();
		return call != null && call.isRecording();
	}

	/** Starts recording the active call. */
	public void turnOnCallRecording() {
		CallData call = getActiveCall();
		if (isTurnOnRecordingPossible()) {
			call.setRecording(true);
			mCallsApi.onCallRecordingStatusChanged();
		}
	}

	/** Stops recording the active call. */
	public void turnOffCallRecording() {
		CallData call = getActiveCall();
		if (call != null && call.isRecording()) {
			call.setRecording(false);
			mCallsApi.onCallRecordingStatusChanged();
		}
	}

	// ---------------------------------------------------------------- audio

	public boolean isMicrophoneMuted() {
		return mMicrophoneMuted;
	}

	/** Mutes or unmutes the microphone on every call. */
	public void setMicrophoneMute(boolean mute) {
		mMicrophoneMuted = mute;
		CallManager callManager = getCallManager();
		if (callManager != null) {
			for (CallData call : callManager.getCalls()) {
				callManager.setMuted(call.getCallId(), mute);
			}
		}
		mObservers.notifyObservers(IPhoneCtrlObserver::onMicrophoneMuteChanged);
	}

	/** The microphone permission was answered: without it the microphone stays muted. */
	public void microphonePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			if (android.Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && i < grantResults.length) {
				setMicrophoneMute(grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED);
			}
		}
	}

	/** The call audio is silenced (the voice call stream is muted). */
	public boolean isSpeakerMuted() {
		return mAudioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL);
	}

	public boolean isSpeakerphoneOn() {
		return mAudioManager.isSpeakerphoneOn();
	}

	/** The output chosen (eDefault while none was). */
	public EPhoneAudioOutput getPhoneAudioOutput() {
		return mOutput;
	}

	/** The output the call audio plays on. */
	public EPhoneAudioOutput getOutputDevice() {
		EPhoneAudioOutput active = AudioOutputHelper.getActiveDevice(
				AudioOutputHelper.getAvailableDevices(mContext, this));
		return active != null ? active : EPhoneAudioOutput.eSpeakerPhone;
	}

	/** The outputs that the call audio can play on now. */
	public EPhoneAudioOutput[] getAvailableOutputDevices() {
		Set<AudioOutputHelper.AudioOutputInfo> devices = AudioOutputHelper.getAvailableDevices(mContext, this);
		List<EPhoneAudioOutput> outputs = new ArrayList<>();
		for (EPhoneAudioOutput output : EPhoneAudioOutput.values()) {
			for (AudioOutputHelper.AudioOutputInfo info : devices) {
				if (info.device == output) {
					outputs.add(output);
				}
			}
		}
		return outputs.toArray(new EPhoneAudioOutput[0]);
	}

	/** Moves the call audio to the output; false when it was there already. */
	public boolean setOutputDevice(EPhoneAudioOutput output) {
		if (output == mOutput) {
			return false;
		}
		mOutput = output;
		mAudioManager.setSpeakerphoneOn(output == EPhoneAudioOutput.eSpeakerPhone);
		if (output == EPhoneAudioOutput.eBluetooth) {
			mAudioManager.startBluetoothSco();
			mAudioManager.setBluetoothScoOn(true);
		} else if (mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
		return true;
	}

	public boolean isBluetoothConnected() {
		return hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
	}

	/** A wired headset with a microphone is plugged in. */
	public boolean isWiredHeadsetOn() {
		return hasOutput(AudioDeviceInfo.TYPE_WIRED_HEADSET);
	}

	/** Wired headphones without a microphone are plugged in. */
	public boolean isWiredHeadsetWithoutMic() {
		return hasOutput(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
	}

	public boolean hasEarpiece() {
		return hasOutput(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
	}

	private boolean hasOutput(int type) {
		for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			if (device.getType() == type) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- from the call manager

	/** A call came in or was placed at the SIP stack. */
	public void onCallAdded(CallData call) {
		if (mMicrophoneMuted) {
			getCallManager().setMuted(call.getCallId(), true);
		}
		mCallsApi.onCallAdded(call);
	}

	/** A call at the SIP stack changed. */
	public void onCallChanged(CallData call) {
		mCallsApi.onCallChanged(call);
	}

	/** A call at the SIP stack ended. */
	public void onCallRemoved(CallData call) {
		mCallsApi.onCallRemoved(call);
		if (getCallCount() == 0) {
			mAboutToCallPark = false;
			mAboutToTransfer = false;
			if (mOutput != EPhoneAudioOutput.eDefault) {
				setOutputDevice(EPhoneAudioOutput.eDefault);
			}
		}
	}
}
