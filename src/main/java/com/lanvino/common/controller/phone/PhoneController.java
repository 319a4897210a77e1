package com.lanvino.common.controller.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.controller.calllog.repository.CallLogRepository;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.phone.telecom.ITelecomFramework;
import com.lanvino.common.controller.phone.telecom.TelecomFramework;
import com.lanvino.common.controller.phone.utils.AudioOutputHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.javashims.JavaFunction1;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkStateReceiver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.util.genband.ssd.GenbandCallMode;

import org.threeten.bp.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import android.content.pm.PackageManager;
import com.lanvino.common.R;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The phone: the calls of the SIP stack, as the screens see them. It is ready once the SIP stack
 * is up (onReadyCtrl) and reaches the calls through the stack manager it is given. It places
 * calls (dial plan, pauses, emergency numbers, tel URIs, number display blocking), keeps the calls
 * API (CallsApiImpl) up to date with the calls of the stack, follows the device's own (native)
 * calls, and handles the call audio (microphone mute, output device, DTMF tones, recording).
 * GenbandPhoneController adds the Genband server's calling modes and dispositions.
 */
public class PhoneController {
	private static final String TAG = "PhoneController";
	/** Characters of a dialed number that pause; what follows is sent as DTMF once the call connects. */
	private static final String PAUSE_CHARS = ",;pPwW";
	private static final long PAUSE_MILLIS = 2000;

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Device mDevice;
	private final DeviceFeatures mDeviceFeatures;
	/** Whether an account is up: registered, so that it may place calls. */
	private final JavaFunction1<Account, Boolean> mAccountUp;
	private final CallsApiImpl mCallsApi;
	private final SyncObservableDelegate<IPhoneCtrlObserver> mObservers = new SyncObservableDelegate<>();

	protected final IAccounts mAccounts;
	protected final ISettingsReader<ESetting> mSettings;
	protected final NetworkStateReceiver mNetworkStateReceiver;
	/** The calls of the SIP stack as this controller knows them (synchronized on itself). */
	protected final List<CallData> mCalls = new ArrayList<>();
	/** Numbers that the device's own phone calls when it can (EmergencyNumbersFiltering). */
	protected final List<String> mEmergencyNumberList = Arrays.asList("112", "911", "999", "000", "110", "118", "119", "08");
	/** Why the last call could not be placed; null until one fails. */
	protected volatile BriaError mBriaError;
	/** The number of the last call placed, after the dial plan, and its SIP URI. */
	protected String lNormalizedNumber = "";
	protected String lOutUri = "";
	/** The pause characters and digits that follow the number dialed last. */
	protected String pausesString = "";
	protected String mPrevNumberForCallLog = "";
	/** What the last empty dial calls again. */
	protected String mLastGoodDialledUri = "";
	/** An emergency number that waits for the CALL_PHONE permission to be dialed natively. */
	protected String mCleanNumberToBeCalledWithNativeDialer;
	/** A VoIP call was moved to the device's own phone, which now carries it. */
	protected volatile boolean mPushToCell;

	private volatile SipStackManager mStackManager;
	private volatile boolean mReady;
	private volatile ITelecomFramework mTelecomFramework;
	private volatile boolean mMicrophoneMuted;
	private volatile EPhoneAudioOutput mOutput = EPhoneAudioOutput.eDefault;
	private volatile boolean mAboutToTransfer;
	private volatile boolean mAboutToCallPark;
	private volatile String mLastCalled = "";
	private ToneGenerator mToneGenerator;
	private String mNumberForCallLog = "";
	/** The digits after a pause, by call, sent once the call connects. */
	private final Map<Integer, String> mPostDialDigits = new HashMap<>();
	/** Incoming calls looked at already (handleIncomingCallRejection). */
	private final Set<Integer> mScreenedCalls = new HashSet<>();
	/** VoIP calls held because the device's own phone went off hook. */
	private final Set<Integer> mHeldForNativeCall = new HashSet<>();

	public PhoneController(Context ctx, DeviceFeatures deviceFeatures, AudioManager aManager,
						   JavaFunction1<Account, Boolean> upSettings, Device device) {
		mContext = ctx;
		mDeviceFeatures = deviceFeatures;
		mAudioManager = aManager;
		mAccountUp = upSettings;
		mDevice = device;
		mAccounts = BriaGraph.INSTANCE.getAccounts();
		mSettings = BriaGraph.INSTANCE.getSettings();
		mNetworkStateReceiver = BriaGraph.INSTANCE.getNetworkStateReceiver();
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
		ThreadExecutors.scheduleForegroundWork(this::listenToNativeCalls);
		Log.d(TAG, "Phone controller ready");
	}

	public void onStackManagerInitialized(SipStackManager stackManager) {
		mStackManager = stackManager;
	}

	protected SipStackManager getStackManager() {
		return mStackManager;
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
	 * no account to call on or the SIP stack is not up (getLastError tells why).
	 */
	public boolean call(String number, Account account, String displayName) {
		return call(number, account == null ? null : account.getNickname(), displayName, false, false,
				CallData.ECallType.Generic, false);
	}

	/** Calls the number on the account with the nickname (the primary account when none has it). */
	public boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType) {
		return call(number, accountNickname, displayName, false, false, callType, false);
	}

	/** Calls with the options of DialData; forGrab: the call grabs a call of the user's other device. */
	public boolean call(String number, String accountNickname, String displayName, boolean video, boolean forGrab,
						CallData.ECallType callType, boolean prefixCall) {
		DialData dialData = new DialData(number, accountNickname, displayName, video, forGrab, prefixCall, null);
		dialData.callType = callType;
		return callWithDialData(dialData);
	}

	/** A video call to the number on the account (the primary account when null). */
	public boolean callVideo(String number, Account account, String displayName) {
		return call(number, account == null ? null : account.getNickname(), displayName, true, false,
				CallData.ECallType.Generic, false);
	}

	/** A video call to the number on the account with the nickname. */
	public boolean callVideo(String number, String accountNickname, String displayName) {
		return call(number, accountNickname, displayName, true, false, CallData.ECallType.Generic, false);
	}

	/** Calls the voicemail of the account; returns an error text for the user, or null. */
	public String callVoiceMail(Account account) {
		String number = account.getStr(EAccountSetting.VMNumber);
		if (number == null || number.isEmpty()) {
			return mContext.getString(R.string.tVoiceMailDetailsNotAvailable);
		}
		return call(number, account, "") ? null : mContext.getString(R.string.tPhoneTabCallFailed);
	}

	/**
	 * Places the call that dialData describes: an emergency number goes to the device's own phone
	 * when EmergencyNumbersFiltering is on and the device has one; otherwise the number is
	 * rearranged for the account (rearrangeCallingString) and called over the SIP stack, and the
	 * digits after a pause follow as DTMF once the call connects.
	 */
	protected boolean callWithDialData(DialData dialData) {
		String contact = dialData.contact == null ? "" : dialData.contact.trim();
		if (contact.isEmpty()) {
			mBriaError = new BriaError(mContext.getString(R.string.msgNoAddressAvailable));
			return false;
		}
		if (mSettings.getBool(ESetting.EmergencyNumbersFiltering) && Validator.isEmergencyNumber(mEmergencyNumberList, contact)
				&& mDeviceFeatures.getHasTelephony()) {
			if (PermissionHandler.checkPermission(mContext, Manifest.permission.CALL_PHONE)) {
				directCallToNative(contact, true);
			} else {
				mCleanNumberToBeCalledWithNativeDialer = contact;
				PermissionHandler.notify(Manifest.permission.CALL_PHONE, 107,
						mContext.getString(R.string.tCallPhonePermMissingExpl));
			}
			return true;
		}
		Account account = accountByNickname(dialData.nickname);
		CallManager callManager = getCallManager();
		if (account == null || callManager == null || !mAccountUp.invoke(account)) {
			mBriaError = new BriaError(mContext.getString(R.string.tThereIsNoActiveAccount));
			return false;
		}
		rearrangeCallingString(contact, account, dialData.isPrefixCall);
		for (CallData other : callManager.getCalls()) {
			if (other.getCallState() == ECallStates.STATE_CONNECTED && !mCallsApi.isConference()) {
				callManager.hold(other.getCallId(), true);
			}
		}
		CallData call = callManager.makeCall(account, lOutUri, dialData.contactDisplayName,
				dialData.forGrab ? CallData.ECallType.PullCall : dialData.callType, isAnonymous());
		if (call == null) {
			mBriaError = new BriaError(mContext.getString(R.string.tPhoneTabCallFailed));
			setNumberForCallLog(mPrevNumberForCallLog);
			return false;
		}
		call.setVideo(dialData.offerVideo);
		if (!pausesString.isEmpty()) {
			synchronized (mPostDialDigits) {
				mPostDialDigits.put(call.getCallId(), pausesString);
			}
		}
		mLastGoodDialledUri = contact;
		mLastCalled = contact;
		return true;
	}

	/**
	 * Makes the SIP URI of what the user dialed, for the account: lOutUri. The part from the first
	 * pause on goes to pausesString; an address with a host is called as it is; a number keeps its
	 * dialing characters only and gets the account's dial plan (lNormalizedNumber), the custom
	 * prefix in front when usePrefix, and ";user=phone" when the account uses tel URIs.
	 */
	public void rearrangeCallingString(String phoneNumberInput, Account acc, boolean usePrefix) {
		lNormalizedNumber = "";
		lOutUri = "";
		String arrangedString = arrangePauses(phoneNumberInput);
		mPrevNumberForCallLog = getNumberForCallLog();
		if (arrangedString.indexOf('@') > 0 || arrangedString.startsWith("sip:") || arrangedString.startsWith("sips:")) {
			lNormalizedNumber = arrangedString;
			lOutUri = arrangedString.startsWith("sip") ? arrangedString : "sip:" + arrangedString;
			setNumberForCallLog(arrangedString + pausesString);
			return;
		}
		String prefix = usePrefix ? mSettings.getStr(ESetting.CustomPrefixCallingNumber) : "";
		if (Validator.containsCharacters(arrangedString)) {
			lNormalizedNumber = arrangedString;
		} else {
			String filteredNumber = Validator.getSanitizedPhoneNumber(arrangedString);
			lNormalizedNumber = DialPlanHelper.applyDialPlan(filteredNumber, acc);
			arrangedString = filteredNumber;
		}
		setNumberForCallLog(arrangedString + pausesString);
		lOutUri = "sip:" + prefix + lNormalizedNumber + "@" + acc.getStr(EAccountSetting.Domain)
				+ (acc.getBool(EAccountSetting.TelUri) ? ";user=phone" : "");
	}

	/**
	 * The number before its first pause; the pause and what follows go to pausesString. ',' and
	 * ';' pause, and so do 'p' and 'w' after a number (not within a name or an address).
	 */
	protected String arrangePauses(String phoneNumberInput) {
		String input = phoneNumberInput == null ? "" : phoneNumberInput.trim();
		int pause = -1;
		for (int i = 0; i < input.length() && pause < 0; i++) {
			char c = input.charAt(i);
			if (c == ',' || c == ';' || (PAUSE_CHARS.indexOf(c) >= 0 && i > 0
					&& !Validator.containsCharacters(input.substring(0, i)) && input.lastIndexOf('@') < 0)) {
				pause = i;
			}
		}
		pausesString = pause < 0 ? "" : input.substring(pause);
		return pause < 0 ? input : input.substring(0, pause);
	}

	/** The number the call log shows for the call placed last (as dialed, before the dial plan). */
	public String getNumberForCallLog() {
		return mNumberForCallLog;
	}

	public void setNumberForCallLog(String number) {
		mNumberForCallLog = number == null ? "" : number;
	}

	/** The caller's number is withheld (HideMyNumber, or the primary account's CallNumberDisplayBlocking). */
	protected boolean isAnonymous() {
		Account account = mAccounts.getPrimaryAccount();
		return mSettings.getBool(ESetting.HideMyNumber)
				|| account != null && account.getBool(EAccountSetting.CallNumberDisplayBlocking);
	}

	/** Calls the number on the device's own phone; pushToCell: it takes over the VoIP call in progress. */
	public void dialNative(String contact, boolean pushToCell) {
		directCallToNative(contact, false);
	}

	/**
	 * Starts the device's own phone calling the number: as typed (emergency numbers), or with the
	 * pauses in the form the phone dials them (',' waits, ';' asks).
	 */
	protected void directCallToNative(String number, boolean asTyped) {
		String dial = asTyped ? number : number.replace('p', ',').replace('P', ',').replace('w', ';').replace('W', ';');
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/** Why the last call could not be placed, or null. */
	public BriaError getLastError() {
		return mBriaError;
	}

	/** Whether calls may be placed with the custom prefix number in front (feature and setting on). */
	public boolean isPrefixCallingEnabled() {
		return mSettings.getBool(ESetting.FeatureCustomPrefixCalling) && mSettings.getBool(ESetting.CustomPrefixCallingEnabled);
	}

	/** Calls the number with the custom prefix number in front, on the account. */
	public boolean prefixCall(String number, Account account, String displayName) {
		return call(number, account == null ? null : account.getNickname(), displayName, false, false,
				CallData.ECallType.Generic, true);
	}

	/** Calls the number with the custom prefix number in front, on the account with the nickname. */
	public boolean prefixCall(String number, String accountNickname, String displayName) {
		return call(number, accountNickname, displayName, false, false, CallData.ECallType.Generic, true);
	}

	/**
	 * Calls with every option: video, a grabbed call (pulled from another device), the custom
	 * prefix in front, and the Genband calling mode (null: the account's; GenbandPhoneController
	 * places the call the mode says, a plain SIP account calls over VoIP).
	 */
	public boolean call7Params(String number, String accountNickname, String displayName, boolean video,
							   boolean forGrab, boolean prefixCall, GenbandCallMode callMode) {
		return callWithDialData(new DialData(number, accountNickname, displayName, video, forGrab, prefixCall, callMode));
	}

	/**
	 * Asks the call-back service (CallBackUrl) to call the user's own number (CallBackLocalNumber)
	 * and connect it to number. The request is sent on subscription, in the background; it fails
	 * when no service is set up, no number is given or the service does not take the request.
	 */
	public Completable callBack(String number) {
		final String url = mSettings.getStr(ESetting.CallBackUrl);
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(number)) {
			return Completable.error(new IllegalStateException(
					mContext.getString(R.string.msgNoAddressAvailable)));
		}
		final RequestBody body = new FormBody.Builder()
				.add("serviceId", mSettings.getStr(ESetting.CallBackServiceId))
				.add("userId", mSettings.getStr(ESetting.CallBackUserId))
				.add("password", mSettings.getStr(ESetting.CallBackPassword))
				.add("localNumber", mSettings.getStr(ESetting.CallBackLocalNumber))
				.add("destination", number)
				.build();
		return Completable.fromAction(() -> {
			try (Response response = new OkHttpClient().newCall(
					new Request.Builder().url(url).post(body).build()).execute()) {
				if (!response.isSuccessful()) {
					throw new IOException(mContext.getString(R.string.tPhoneTabCallFailed)
							+ " (" + response.code() + ")");
				}
			}
		}).subscribeOn(Schedulers.io());
	}

	/**
	 * Sends the ringing call callId to the user's mobile. A disposition of the Genband server
	 * (GenbandPhoneController); a plain SIP account has none, so the call rings on.
	 */
	public void dispositionPushToMobile(int callId) {
		disposeIncomingCall(callId, ECallDispositionMode.pushCell, true);
	}

	/**
	 * Sends the ringing call callId to voicemail. A disposition of the Genband server
	 * (GenbandPhoneController); a plain SIP account has none, so the call rings on.
	 */
	public void dispositionSendToVoicemail(int callId) {
		disposeIncomingCall(callId, ECallDispositionMode.sendVM, true);
	}

	/** Disposes of the ringing call at the server; tells whether it did. None for a plain SIP account. */
	public boolean disposeIncomingCall(int callId, ECallDispositionMode callDisposition, boolean stopRing) {
		return false;
	}

	// ---------------------------------------------------------------- Genband server features
	// A plain SIP account has none of these; GenbandPhoneController provides them.

	/** Moves the cell call in progress to VoIP; returns an error text for the user, or null. */
	public String pushToVoIP(Account account) {
		return mContext.getString(R.string.tGenbandFeatureNotAvailable);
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
		return mContext.getString(R.string.tGenbandFeatureNotAvailable);
	}

	/** Grabs a call of the user's other device; returns an error text for the user, or null. */
	public String callGrabber(Account account, boolean checkNet) {
		return mContext.getString(R.string.tGenbandFeatureNotAvailable);
	}

	/** Whether an outgoing call may go over VoIP on the current network; always for a plain SIP account. */
	public boolean isVoIPOutgoingCallAvailable() {
		return true;
	}

	/** How the last Genband call was placed; null: none was. */
	public GenbandCallMode getGenbandSpecificCallCode() {
		return null;
	}

	/** Calls may be placed with a Genband calling mode on the current network; none for a plain SIP account. */
	public boolean isCallModeAvailable() {
		return false;
	}

	/** The address is the Genband call grabber's; a plain SIP account has none. */
	public boolean isCallGrabberEnabled(String remoteAddr) {
		return false;
	}

	/** The address is a Genband quick start feature's (call grabber, meet-me); none for a plain SIP account. */
	public boolean genbandQSfeature(String remoteUri) {
		return false;
	}

	/** The VoIP call was moved to the device's own phone, which carries it now. */
	public boolean isPushedToCell() {
		return mPushToCell;
	}

	/** Calls may ring in over VoIP on the current network: on mobile data only when AllowVoipCalls is on. */
	public boolean isIncomingVoIPAvailable(String nickname) {
		return mNetworkStateReceiver.getActiveNetworkEvent().getNetworkType() != NetworkStateReceiver.ENetworkType.MOBILE
				|| mSettings.getBool(ESetting.AllowVoipCalls);
	}

	private Account accountByNickname(String nickname) {
		Account account = nickname == null || nickname.isEmpty() ? null : mAccounts.getAccountByNickname(nickname);
		return account != null ? account : mAccounts.getPrimaryAccount();
	}

	/**
	 * Transfers the call to the number (on the call's account; the account with the nickname when
	 * that is gone): the far end is asked to call the number, and the call ends once it does. A
	 * blind transfer ends the call here at once, without waiting for the far end.
	 */
	public void transfer(int callId, String number, String accountNickname, boolean blindTransfer) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		if (call == null) {
			return;
		}
		Account account = mAccounts.getAccount(call.getAccountId());
		rearrangeCallingString(number, account != null ? account : accountByNickname(accountNickname), false);
		callManager.transfer(callId, lOutUri);
		if (blindTransfer) {
			callManager.hangup(callId);
		}
		mAboutToTransfer = false;
	}

	/** The user declined the ringing call (from the notification). */
	public void incomingVoipCallDeclined(int callId) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		if (call != null && !handleIncomingCallRejection(mAccounts.getPrimaryAccount(), true, false, call)) {
			callManager.reject(callId);
		}
	}

	/**
	 * Declines the ringing call when the user did (localReject) or declineCall says so, as busy
	 * here; tells whether it was declined. GenbandPhoneController disposes of it at the server.
	 */
	protected boolean handleIncomingCallRejection(Account primaryAcc, boolean localReject, boolean declineCall, CallData callData) {
		if (!localReject && !declineCall) {
			return false;
		}
		callData.setCallRejected(true);
		CallManager callManager = getCallManager();
		if (callManager != null) {
			callManager.hangupCallBusy(callData.getCallId());
		}
		return true;
	}

	/** Stops the ringing of the call that rings in. */
	public void stopRingtone() {
		SipStackManager stackManager = mStackManager;
		if (stackManager != null) {
			stackManager.getSoundManager().stopTones();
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

	/**
	 * Starts recording the active call through the SIP stack into the temp file of its position
	 * (the call log gives it its final name); the far end hears a tone when PlayRecordingTone is on.
	 */
	public void turnOnCallRecording() {
		CallData call = getActiveCall();
		if (isTurnOnRecordingPossible() && RecordingUtils.createRecordingFolder(mContext)) {
			call.setRecording(true);
			call.setRecordingPosition(getCallListCopy().indexOf(call));
			getCallManager().record(call.getCallId(),
					RecordingUtils.getTempFileAbsolutePath(mContext, call.getRecordingPosition()),
					mSettings.getBool(ESetting.PlayRecordingTone));
			mCallsApi.onCallRecordingStatusChanged();
		}
	}

	/** Stops recording the active call; its file is written. */
	public void turnOffCallRecording() {
		CallData call = getActiveCall();
		if (call != null && call.isRecording()) {
			call.setRecording(false);
			getCallManager().record(call.getCallId(), null, false);
			mCallsApi.onCallRecordingStatusChanged();
		}
	}

	/** Calls are recorded as they connect: recording allowed and AutoRecordCalls on. */
	public boolean canAutoRecordCall(CallData callData) {
		return callRecordingEnabled() && BriaGraph.INSTANCE.getSettings().getBool(ESetting.AutoRecordCalls);
	}

	// ---------------------------------------------------------------- call log

	/** The call log type of the ended call: an incoming call that never connected was missed. */
	static CallType callLogType(CallData callData) {
		if (!callData.isIncoming()) {
			return CallType.OUTGOING;
		} else if (callData.isCallRedirected()) {
			return CallType.FORWARDED;
		} else if (callData.isCallDispositionVM()) {
			return CallType.VOICE_MAIL;
		}
		return callData.getCallTimeStart() == 0 ? CallType.MISSED : CallType.INCOMING;
	}

	/**
	 * Writes the ended call to the call log: direction (missed when it never connected), duration,
	 * the far end's name and number, the account, and its recording, renamed after the new entry.
	 */
	protected void writeToCallLog(CallData callData) {
		Account account = BriaGraph.INSTANCE.getAccounts().getAccount(callData.getAccountId());
		String remote = SipAddressUtils.unSipify(callData.getRemoteUri());
		CallLogEntity entity = new CallLogEntity();
		entity.setNumber(SipAddressUtils.removeDomain(remote));
		entity.setRemoteDomain(Objects.toString(SipAddressUtils.getDomain(remote), ""));
		entity.setRemoteName(Objects.toString(callData.getRemoteDisplayName(), ""));
		entity.setCallType(callLogType(callData));
		// a conference's call is logged as the conference, by its join link
		CollaborationController collab = BriaGraph.INSTANCE.getCollaborationController();
		SimpleVccsConference conference = collab.isConferenceCall(callData.getCallId()) ? collab.getMonitoredConference() : null;
		if (conference != null) {
			entity.setCallType(conference.isHost() ? CallType.CONFERENCE_HOSTED : CallType.CONFERENCE);
			entity.setNumber(collab.getConferenceLink());
		}
		entity.setVideoCall(callData.isVideo());
		if (callData.getCallTimeStart() > 0) {
			entity.setDate(callData.getCallTimeStart());
			entity.setDurationSeconds((int) ((System.currentTimeMillis() - callData.getCallTimeStart()) / 1000));
		}
		if (account != null) {
			entity.setAccountId(account.getId());
			entity.setAccountUsername(account.getStr(EAccountSetting.UserName));
			entity.setAccountDomain(account.getStr(EAccountSetting.Domain));
		}
		CallLogRepository repo = BriaGraph.INSTANCE.getCallLogRepo();
		repo.put(entity).subscribe(id -> {
			String file = RecordingUtils.getFileNameFromCallLogId(id.intValue());
			if (callData.getRecordingPosition() >= 0
					&& RecordingUtils.renameTempFile(mContext, callData.getRecordingPosition(), file)) {
				entity.setId(id);
				entity.setRecordFileName(file);
				repo.update(entity).subscribe();
			}
		}, e -> Log.e(TAG, "writeToCallLog failed", e));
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
			if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && i < grantResults.length) {
				setMicrophoneMute(grantResults[i] != PackageManager.PERMISSION_GRANTED);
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
		synchronized (mCalls) {
			mCalls.add(call);
		}
		if (mMicrophoneMuted) {
			getCallManager().setMuted(call.getCallId(), true);
		}
		mCallsApi.onCallAdded(call);
	}

	/** A call at the SIP stack changed. */
	public void onCallChanged(CallData call) {
		onCallStateChange(call.getCallId());
	}

	/**
	 * The call callId at the SIP stack changed: a call that rings in is declined when it may not
	 * ring here (isIncomingVoIPAvailable); a call that connects sends the digits dialed after a
	 * pause, and is recorded when the rule says so.
	 */
	public void onCallStateChange(int callId) {
		CallManager callManager = getCallManager();
		CallData call = callManager == null ? null : callManager.getCall(callId);
		if (call == null) {
			return;
		}
		if (call.getCallState() == ECallStates.STATE_INCOMING && mScreenedCalls.add(callId)
				&& handleIncomingCallRejection(mAccounts.getPrimaryAccount(), false,
						!isIncomingVoIPAvailable(call.getAccountNickname()), call)) {
			return;
		}
		mCallsApi.onCallChanged(call);
		if (call.getCallState() == ECallStates.STATE_CONNECTED && call.getPrevCallState() != ECallStates.STATE_HOLD) {
			String digits;
			synchronized (mPostDialDigits) {
				digits = mPostDialDigits.remove(callId);
			}
			if (digits != null) {
				sendPostDialDigits(callId, digits);
			}
			if (canAutoRecordCall(call)) {
				turnOnCallRecording();
			}
		}
	}

	/** The digits after each pause, one pause (two seconds) after another. */
	private void sendPostDialDigits(int callId, String pauses) {
		long delay = 0;
		StringBuilder digits = new StringBuilder();
		for (char c : (pauses + ",").toCharArray()) {
			if (PAUSE_CHARS.indexOf(c) < 0) {
				digits.append(c);
				continue;
			}
			if (digits.length() > 0) {
				final String send = digits.toString();
				ThreadExecutors.scheduleWorkWithDelay(Duration.ofMillis(delay), () -> sendDtmf(callId, send));
				digits.setLength(0);
			}
			delay += PAUSE_MILLIS;
		}
	}

	/** The SIP stack reported the call's media statistics: the active call's quality is published. */
	public void onCallStatistics(CallData call) {
		if (call.getStatistics() != null && call == getActiveCall()) {
			float loss = call.getStatistics().getPacketLossPercent();
			int jitter = call.getStatistics().getJitterMs();
			CallQualityObservable.publishValue(loss < 1 && jitter < 30 ? CallQuality.Good
					: loss < 5 && jitter < 60 ? CallQuality.Fair : CallQuality.Poor);
		}
	}

	/** A call at the SIP stack ended. */
	public void onCallRemoved(CallData call) {
		synchronized (mCalls) {
			mCalls.remove(call);
		}
		mScreenedCalls.remove(call.getCallId());
		mCallsApi.onCallRemoved(call);
		if (call.isToWriteLog()) {
			writeToCallLog(call);
		}
		if (getCallCount() == 0) {
			idle(call.getCallId());
		}
	}

	/** The last call, callId, ended: the phone is idle. */
	public void idle(int callId) {
		mAboutToCallPark = false;
		mAboutToTransfer = false;
		synchronized (mPostDialDigits) {
			mPostDialDigits.clear();
		}
		CallQualityObservable.publishValue(CallQuality.Unknown);
		if (restoreDeviceOnCallDisconnect() && mOutput != EPhoneAudioOutput.eDefault) {
			setOutputDevice(EPhoneAudioOutput.eDefault);
		}
	}

	/** The audio output goes back to the default once the calls are over (not while the device's phone carries a call). */
	protected boolean restoreDeviceOnCallDisconnect() {
		return true;
	}

	// ---------------------------------------------------------------- the device's own phone

	/** Follows the device's own calls (TelephonyManager's call state) once the phone is ready. */
	private void listenToNativeCalls() {
		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null || !PermissionHandler.checkPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
			return;
		}
		telephony.listen(new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String phoneNumber) {
				onNativeCallState(state, phoneNumber);
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void onNativeCallState(int state, final String phoneNumber) {
		ITAPICallSession.ECallStatus status = state == TelephonyManager.CALL_STATE_RINGING ? ITAPICallSession.ECallStatus.EStatusRinging
				: state == TelephonyManager.CALL_STATE_OFFHOOK ? ITAPICallSession.ECallStatus.EStatusOffHook
				: ITAPICallSession.ECallStatus.EStatusIdle;
		if (status == ITAPICallSession.ECallStatus.EStatusRinging) {
			OnNativeIncomingCall(() -> phoneNumber == null ? "" : phoneNumber);
		}
		if (handleTapiStatusChange(status)) {
			return;
		}
		CallManager callManager = getCallManager();
		if (status == ITAPICallSession.ECallStatus.EStatusOffHook && callManager != null) {
			for (CallData call : callManager.getCalls()) {
				if (call.getCallState() == ECallStates.STATE_CONNECTED && !call.isLocalHold()) {
					mHeldForNativeCall.add(call.getCallId());
					callManager.hold(call.getCallId(), true);
				}
			}
		} else if (status == ITAPICallSession.ECallStatus.EStatusIdle) {
			OnPhoneReady();
		}
	}

	/** A call rings in on the device's own phone. */
	public void OnNativeIncomingCall(ITAPICallSession session) {
		Log.d(TAG, "Native call from " + session.getRemotePartyAddress());
	}

	/** The device's own phone is idle again: the VoIP calls held for its call are resumed. */
	public void OnPhoneReady() {
		CallManager callManager = getCallManager();
		for (Integer callId : new ArrayList<>(mHeldForNativeCall)) {
			if (callManager != null) {
				callManager.hold(callId, false);
			}
		}
		mHeldForNativeCall.clear();
	}

	/** Takes the device's phone state change over; true: handled, the VoIP calls stay as they are. */
	protected boolean handleTapiStatusChange(ITAPICallSession.ECallStatus status) {
		return false;
	}
}
