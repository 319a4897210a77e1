package com.lanvino.common.controller.phone.callsapi;

import android.text.format.DateUtils;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.observers.EMediaStatus;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * One call as the screens see it: a live view of the call at the SIP stack (its CallData), with
 * the flags that only the calls API keeps (video offered or refused, conference).
 */
public class CallInfo {

	/** The call's state as the screens show it. */
	public enum ECallState {
		/** Ringing in, not answered yet. */
		INCOMING,
		/** Placed, the far end has not answered yet. */
		OUTGOING,
		/** Connected (held or not). */
		ACTIVE,
		/** Over. */
		ENDED
	}

	private final CallData mCallData;
	private volatile boolean mIncomingVideoCall;
	private volatile boolean mReceivingVideo;
	private volatile boolean mSendingVideo;
	private volatile boolean mVideoRejected;
	private volatile boolean mConference;

	public CallInfo(CallData callData) {
		mCallData = callData;
	}

	public CallData getCallData() {
		return mCallData;
	}

	public int getCallId() {
		return mCallData.getCallId();
	}

	public int getAccountId() {
		return mCallData.getAccountId();
	}

	public ECallState getState() {
		ECallStates state = mCallData.getCallState();
		switch (state) {
			case STATE_INCOMING:
				return ECallState.INCOMING;
			case STATE_IDLE:
			case STATE_OUTGOING:
			case STATE_RINGING:
				return ECallState.OUTGOING;
			case STATE_CONNECTED:
			case STATE_HOLD:
				return ECallState.ACTIVE;
			default:
				return ECallState.ENDED;
		}
	}

	public boolean isIncoming() {
		return mCallData.isIncoming();
	}

	/** 1 for an incoming call, 2 for an outgoing one (the call log's types). */
	public int getDirection() {
		return mCallData.getDirection();
	}

	public boolean isAutoAnswer() {
		return mCallData.isAutoAnswer();
	}

	public String getRemoteUri() {
		return mCallData.getRemoteUri();
	}

	public String getRemoteUser() {
		return mCallData.getRemoteUser();
	}

	public String getRemoteDisplayName() {
		return mCallData.getRemoteDisplayName();
	}

	public void setRemoteDisplayName(String remoteDisplayName) {
		mCallData.setRemoteDisplayName(remoteDisplayName);
	}

	/** The display name when the far end sent one, otherwise its user part. */
	public String getRemoteDisplayString() {
		String name = getRemoteDisplayName();
		return name == null || name.isEmpty() ? getRemoteUser() : name;
	}

	/** What a contact look-up of the far end searches for: its user part (number). */
	public String getSearchData() {
		return getRemoteUser();
	}

	public boolean isLocalHold() {
		return mCallData.isLocalHold();
	}

	public boolean isRemoteHold() {
		return mCallData.isRemoteHold();
	}

	/** The call has (or was offered with) video. */
	public boolean isVideo() {
		return mCallData.isVideo();
	}

	/** An incoming call that was offered with video. */
	public boolean isIncomingVideoCall() {
		return mIncomingVideoCall;
	}

	void setIncomingVideoCall(boolean incomingVideoCall) {
		mIncomingVideoCall = incomingVideoCall;
	}

	public boolean isReceivingVideo() {
		return mReceivingVideo;
	}

	void setReceivingVideo(boolean receivingVideo) {
		mReceivingVideo = receivingVideo;
	}

	public boolean isSendingVideo() {
		return mSendingVideo;
	}

	void setSendingVideo(boolean sendingVideo) {
		mSendingVideo = sendingVideo;
	}

	/** The far end refused the video of this call. */
	public boolean isVideoRejected() {
		return mVideoRejected;
	}

	void setVideoRejected(boolean videoRejected) {
		mVideoRejected = videoRejected;
	}

	/** The call is part of a local conference (merged calls). */
	public boolean isConference() {
		return mConference;
	}

	void setConference(boolean conference) {
		mConference = conference;
	}

	/** The call can be transferred: it is connected. */
	public boolean isTransferPossible() {
		return getState() == ECallState.ACTIVE;
	}

	/** A call to a VCCS conference bridge: the call of the conference joined. */
	public boolean isVccsCall() {
		return BriaGraph.INSTANCE.getCollaborationController().isConferenceCall(getCallId());
	}

	/** The audio is encrypted (SRTP), as the SIP stack's statistics report it. */
	public boolean isAudioEncrypted() {
		return mCallData.getStatistics() != null && mCallData.getStatistics().getEncrypted();
	}

	/** ACTIVE while the call is connected and not held, INACTIVE while held, else NONE. */
	public EMediaStatus getAudioMediaStatus() {
		if (getState() != ECallState.ACTIVE) {
			return EMediaStatus.NONE;
		}
		return isLocalHold() || isRemoteHold() ? EMediaStatus.INACTIVE : EMediaStatus.ACTIVE;
	}

	/** When the call connected (ms since the epoch), 0 while it has not. */
	public long getCallTimeStart() {
		return mCallData.getCallTimeStart();
	}

	/** How long the call has been connected, as h:mm:ss or mm:ss; empty while it has not. */
	public String getCallTimeStr() {
		long start = getCallTimeStart();
		if (start == 0) {
			return "";
		}
		return DateUtils.formatElapsedTime((System.currentTimeMillis() - start) / 1000);
	}

	@Override
	public String toString() {
		return "CallInfo{id=" + getCallId() + ", state=" + getState() + ", remote=" + getRemoteUri() + "}";
	}
}
