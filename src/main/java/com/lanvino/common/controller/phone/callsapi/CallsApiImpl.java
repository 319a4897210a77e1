package com.lanvino.common.controller.phone.callsapi;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls as the screens use them: the calls in progress (CallInfo), which of them is active,
 * and the call actions (answer, hold, swap, merge, transfer, DTMF, mute, audio output, video).
 * The phone controller feeds it the calls of the SIP stack; the listeners are told on the main
 * thread.
 */
public class CallsApiImpl {
	private static final String TAG = "CallsApiImpl";

	private final PhoneController mPhoneCtrl;
	private final List<CallInfo> mCalls = new CopyOnWriteArrayList<>();
	private final List<ICallsApiListener> mListeners = new CopyOnWriteArrayList<>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private volatile CallInfo mActiveCall;
	private volatile boolean mConference;
	private volatile boolean mFrontCamera = true;

	public CallsApiImpl(PhoneController phoneCtrl) {
		mPhoneCtrl = phoneCtrl;
	}

	public void addListener(ICallsApiListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ICallsApiListener listener) {
		mListeners.remove(listener);
	}

	// ---------------------------------------------------------------- the calls

	/** The calls in progress, oldest first (a copy). */
	public List<CallInfo> getCalls() {
		return new ArrayList<>(mCalls);
	}

	/** The call the user is on: the one placed, answered or swapped to last; null when none. */
	public CallInfo getActiveCall() {
		return mActiveCall;
	}

	/** The call that rings in and is not answered yet, or null. */
	public CallInfo getIncomingCall() {
		return findByState(CallInfo.ECallState.INCOMING);
	}

	/** The call placed that the far end has not answered yet, or null. */
	public CallInfo getOutgoingCall() {
		return findByState(CallInfo.ECallState.OUTGOING);
	}

	/** The call that needs the user most: a ringing one, else the active one; null when none. */
	public CallInfo getMostImportantCall() {
		CallInfo incoming = getIncomingCall();
		return incoming != null ? incoming : mActiveCall;
	}

	/** The calls are merged into one local conference. */
	public boolean isConference() {
		return mConference;
	}

	/** All calls in progress run on the same account. */
	public boolean isUsingOneAccount() {
		int accountId = -1;
		for (CallInfo call : mCalls) {
			if (accountId != -1 && call.getAccountId() != accountId) {
				return false;
			}
			accountId = call.getAccountId();
		}
		return true;
	}

	public CallInfo getCall(int callId) {
		for (CallInfo call : mCalls) {
			if (call.getCallId() == callId) {
				return call;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- call actions

	/** Places a call to the number on the account with the id. */
	public boolean call(String number, int accountId) {
		Account account = BriaGraph.INSTANCE.getAccounts().getAccount(accountId);
		return account != null && mPhoneCtrl.call(number, account, "");
	}

	/** Answers the ringing call; the active call, if any, is held first. */
	public void answer() {
		CallInfo incoming = getIncomingCall();
		if (incoming == null) {
			return;
		}
		CallInfo active = mActiveCall;
		if (active != null && active != incoming && !active.isLocalHold()
				&& active.getState() == CallInfo.ECallState.ACTIVE && !mConference) {
			mPhoneCtrl.getCallManager().hold(active.getCallId(), true);
		}
		setActiveCall(incoming);
		mPhoneCtrl.getCallManager().answer(incoming.getCallId());
	}

	/** Ends the call (declines it while it rings). */
	public void hangup(int callId) {
		mPhoneCtrl.getCallManager().hangup(callId);
	}

	/** Holds the active call (every call of the conference). */
	public void hold() {
		for (CallInfo call : callsOfActive()) {
			mPhoneCtrl.getCallManager().hold(call.getCallId(), true);
		}
	}

	/** Resumes the active call (every call of the conference). */
	public void resume() {
		for (CallInfo call : callsOfActive()) {
			mPhoneCtrl.getCallManager().hold(call.getCallId(), false);
		}
	}

	/** Holds the active call and resumes the other one, which becomes the active call. */
	public void swap() {
		CallInfo active = mActiveCall;
		CallInfo other = otherCall(active);
		if (active == null || other == null || mConference) {
			return;
		}
		mPhoneCtrl.getCallManager().hold(active.getCallId(), true);
		mPhoneCtrl.getCallManager().hold(other.getCallId(), false);
		setActiveCall(other);
	}

	/** Merges the calls into a local conference at the SIP stack: every call is resumed. */
	public void merge() {
		if (mCalls.size() < 2) {
			return;
		}
		mConference = true;
		for (CallInfo call : mCalls) {
			call.setConference(true);
			mPhoneCtrl.getCallManager().hold(call.getCallId(), false);
		}
		mPhoneCtrl.getCallManager().conference(callDataOf(mCalls), true);
		for (CallInfo call : mCalls) {
			fireCallUpdated(call);
		}
	}

	/** Splits the conference: the active call stays, the others are held. */
	public void split() {
		if (!mConference) {
			return;
		}
		mConference = false;
		mPhoneCtrl.getCallManager().conference(callDataOf(mCalls), false);
		CallInfo active = mActiveCall;
		for (CallInfo call : mCalls) {
			call.setConference(false);
			if (call != active) {
				mPhoneCtrl.getCallManager().hold(call.getCallId(), true);
			}
			fireCallUpdated(call);
		}
	}

	/** Blind transfer of the active call to the number, on the call's account. */
	public void transferTo(String number) {
		CallInfo active = mActiveCall;
		if (active == null) {
			return;
		}
		mPhoneCtrl.transfer(active.getCallId(), number, null, true);
	}

	/** Attended transfer: the other (held) call is transferred to the party of the active call. */
	public void attendedTransfer() {
		CallInfo active = mActiveCall;
		CallInfo other = otherCall(active);
		if (active == null || other == null) {
			return;
		}
		mPhoneCtrl.getCallManager().transferAttended(other.getCallId(), active.getCallId());
	}

	/** Sends the digits as DTMF on the active call. */
	public void sendDtmf(String digits) {
		CallInfo active = mActiveCall;
		if (active != null) {
			mPhoneCtrl.getCallManager().sendDtmf(active.getCallId(), digits);
		}
	}

	/** Mutes or unmutes the microphone on every call. */
	public void setMicMuteState(boolean muted) {
		mPhoneCtrl.setMicrophoneMute(muted);
	}

	/** Moves the call audio to the output; byUser when the user chose it. */
	public void setOutputDevice(EPhoneAudioOutput output, boolean byUser) {
		Log.d(TAG, "setOutputDevice " + output + (byUser ? " (by user)" : ""));
		if (mPhoneCtrl.setOutputDevice(output)) {
			for (ICallsApiListener listener : mListeners) {
				mMainHandler.post(() -> listener.onOutputChanged(output));
			}
		}
	}

	/** Switches the call audio between the speaker and the other output there is (earpiece, headset). */
	public void toggleSpeakerByUser() {
		if (mPhoneCtrl.getOutputDevice() != EPhoneAudioOutput.eSpeakerPhone) {
			setOutputDevice(EPhoneAudioOutput.eSpeakerPhone, true);
			return;
		}
		for (EPhoneAudioOutput output : mPhoneCtrl.getAvailableOutputDevices()) {
			if (output != EPhoneAudioOutput.eSpeakerPhone) {
				setOutputDevice(output, true);
				return;
			}
		}
	}

	// ---------------------------------------------------------------- video

	/** Video calls are allowed (feature and setting). */
	public boolean isVideoEnabled() {
		return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureVideo)
				&& BriaGraph.INSTANCE.getSettings().getBool(ESetting.VideoEnabled);
	}

	/** Video can be added to the active call: it is connected, not held and has no video yet. */
	public boolean canStartVideo() {
		CallInfo active = mActiveCall;
		return isVideoEnabled() && active != null && active.getState() == CallInfo.ECallState.ACTIVE
				&& !active.isLocalHold() && !active.isVideo() && !mConference;
	}

	/** The active call has video that can be stopped. */
	public boolean canStopVideo() {
		CallInfo active = mActiveCall;
		return active != null && active.isVideo();
	}

	/** Adds video to the active call at the SIP stack; the far end's answer comes back in onVideoChanged. */
	public void startVideo() {
		CallInfo active = mActiveCall;
		if (!canStartVideo()) {
			return;
		}
		active.setVideoRejected(false);
		mPhoneCtrl.getCallManager().setVideo(active.getCallId(), true);
	}

	/** Removes the video of the active call at the SIP stack. */
	public void stopVideo() {
		CallInfo active = mActiveCall;
		if (active == null || !active.isVideo()) {
			return;
		}
		mPhoneCtrl.getCallManager().setVideo(active.getCallId(), false);
	}

	/** Starts sending the camera's video on the active video call. */
	public void startCapture() {
		CallInfo active = mActiveCall;
		if (active != null && active.isVideo() && !active.isSendingVideo()) {
			active.setSendingVideo(true);
			fireCallUpdated(active);
		}
	}

	/** Stops sending video on the active call (the call keeps its video). */
	public void stopCapture() {
		CallInfo active = mActiveCall;
		if (active != null && active.isSendingVideo()) {
			active.setSendingVideo(false);
			fireCallUpdated(active);
		}
	}

	/** Switches the active call's video between the front and the back camera. */
	public void swapCamera() {
		mFrontCamera = !mFrontCamera;
		CallInfo active = mActiveCall;
		if (active != null) {
			mPhoneCtrl.getCallManager().setCamera(active.getCallId(), mFrontCamera);
		}
	}

	/** The video of a call at the SIP stack started or stopped, on either side. */
	public void onVideoChanged(CallData callData, boolean sending, boolean receiving) {
		CallInfo call = getCall(callData.getCallId());
		if (call != null) {
			call.setSendingVideo(sending);
			call.setReceivingVideo(receiving);
			fireCallUpdated(call);
		}
	}

	// ---------------------------------------------------------------- fed by the phone controller

	/** A call came in or was placed at the SIP stack. */
	public void onCallAdded(CallData callData) {
		CallInfo call = new CallInfo(callData);
		boolean first = mCalls.isEmpty();
		mCalls.add(call);
		if (mActiveCall == null || !callData.isIncoming()) {
			mActiveCall = call;
		}
		final CallInfo active = mActiveCall;
		for (ICallsApiListener listener : mListeners) {
			mMainHandler.post(() -> listener.onNewCall(call, first));
			if (active == call) {
				mMainHandler.post(() -> listener.onActiveCallChanged(call));
			}
		}
	}

	/** The state or flags of a call at the SIP stack changed. */
	public void onCallChanged(CallData callData) {
		CallInfo call = getCall(callData.getCallId());
		if (call != null) {
			fireCallUpdated(call);
		}
	}

	/** A call ended at the SIP stack. */
	public void onCallRemoved(CallData callData) {
		CallInfo call = getCall(callData.getCallId());
		if (call == null) {
			return;
		}
		mCalls.remove(call);
		boolean last = mCalls.isEmpty();
		if (mCalls.size() < 2) {
			mConference = false;
			for (CallInfo c : mCalls) {
				c.setConference(false);
			}
		}
		CallInfo newActive = null;
		if (mActiveCall == call) {
			newActive = mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
			mActiveCall = newActive;
		}
		final CallInfo activeAfter = newActive;
		for (ICallsApiListener listener : mListeners) {
			mMainHandler.post(() -> listener.onCallEnded(call, last));
			if (activeAfter != null) {
				mMainHandler.post(() -> listener.onActiveCallChanged(activeAfter));
			}
		}
	}

	/** Recording of the calls started or stopped. */
	public void onCallRecordingStatusChanged() {
		for (ICallsApiListener listener : mListeners) {
			mMainHandler.post(listener::onCallRecordingStatusChanged);
		}
	}

	// ---------------------------------------------------------------- helpers

	private void setActiveCall(CallInfo call) {
		if (mActiveCall == call) {
			return;
		}
		mActiveCall = call;
		for (ICallsApiListener listener : mListeners) {
			mMainHandler.post(() -> listener.onActiveCallChanged(call));
		}
	}

	private void fireCallUpdated(CallInfo call) {
		for (ICallsApiListener listener : mListeners) {
			mMainHandler.post(() -> listener.onCallUpdated(call));
		}
	}

	private CallInfo findByState(CallInfo.ECallState state) {
		for (CallInfo call : mCalls) {
			if (call.getState() == state) {
				return call;
			}
		}
		return null;
	}

	/** The calls that the active call stands for: all of them in a conference. */
	private List<CallInfo> callsOfActive() {
		List<CallInfo> calls = new ArrayList<>();
		if (mConference) {
			calls.addAll(mCalls);
		} else if (mActiveCall != null) {
			calls.add(mActiveCall);
		}
		return calls;
	}

	private static List<CallData> callDataOf(List<CallInfo> calls) {
		List<CallData> data = new ArrayList<>();
		for (CallInfo call : calls) {
			data.add(call.getCallData());
		}
		return data;
	}

	private CallInfo otherCall(CallInfo call) {
		for (CallInfo c : mCalls) {
			if (c != call) {
				return c;
			}
		}
		return null;
	}
}
