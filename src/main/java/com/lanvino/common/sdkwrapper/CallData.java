package com.lanvino.common.sdkwrapper;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;

/**
 * One call at the SIP stack: its SDK conversation, the account it runs on, the far end, and its
 * state as the stack reported it last.
 */
public class CallData {

	/** What a call was placed for. */
	public enum ECallType {
		/** An ordinary call. */
		Generic,
		/** A call that pulls a call of the same account from another device. */
		PullCall
	}

	/** Direction of an incoming call (the value of android.provider.CallLog.Calls.INCOMING_TYPE). */
	public static final int DIRECTION_INCOMING = 1;
	/** Direction of an outgoing call (the value of android.provider.CallLog.Calls.OUTGOING_TYPE). */
	public static final int DIRECTION_OUTGOING = 2;

	private final SipConversation mConversation;
	private final int mAccountId;
	private final ECallType mCallType;
	private String mRemoteUri;
	private String mRemoteDisplayName;
	private int mDirection;
	private volatile ECallStates mCallState;
	private volatile ECallStates mPrevCallState = ECallStates.STATE_IDLE;
	private int mStatusCode;
	private boolean mLocalHold;
	private boolean mRemoteHold;
	private boolean mMuted;
	private boolean mVideo;
	private boolean mAutoAnswer;
	private boolean mCallRedirected;
	private boolean mCallDispositionVM;
	private boolean mCallRejected;
	private boolean mToWriteLog = true;
	private boolean mRecording;
	private int mRecordingPosition = -1;
	private long mCallTimeStart;
	private volatile Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent mStatistics;

	public CallData(SipConversation conversation, int accountId, boolean incoming, String remoteUri,
					String remoteDisplayName, ECallType callType) {
		mConversation = conversation;
		mAccountId = accountId;
		mDirection = incoming ? DIRECTION_INCOMING : DIRECTION_OUTGOING;
		mRemoteUri = remoteUri;
		mRemoteDisplayName = remoteDisplayName;
		mCallType = callType;
		mCallState = incoming ? ECallStates.STATE_INCOMING : ECallStates.STATE_OUTGOING;
	}

	/** The call id: the handle of the SDK conversation. */
	public int getCallId() {
		return mConversation.handle();
	}

	public SipConversation getConversation() {
		return mConversation;
	}

	public int getAccountId() {
		return mAccountId;
	}

	/** The nickname of the account that the call runs on; null when that account is gone. */
	public String getAccountNickname() {
		Account account = BriaGraph.INSTANCE.getAccounts().getAccount(mAccountId);
		return account != null ? account.getNickname() : null;
	}

	public ECallType getCallType() {
		return mCallType;
	}

	public boolean isIncoming() {
		return mDirection == DIRECTION_INCOMING;
	}

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int direction) {
		mDirection = direction;
	}

	public String getRemoteUri() {
		return mRemoteUri;
	}

	public void setRemoteUri(String remoteUri) {
		mRemoteUri = remoteUri;
	}

	/** The user part of the remote address (sip:user@host gives user). */
	public String getRemoteUser() {
		String uri = mRemoteUri == null ? "" : mRemoteUri;
		if (uri.startsWith("sip:")) {
			uri = uri.substring(4);
		} else if (uri.startsWith("sips:")) {
			uri = uri.substring(5);
		}
		int at = uri.indexOf('@');
		return at >= 0 ? uri.substring(0, at) : uri;
	}

	public String getRemoteDisplayName() {
		return mRemoteDisplayName;
	}

	public void setRemoteDisplayName(String remoteDisplayName) {
		mRemoteDisplayName = remoteDisplayName;
	}

	public ECallStates getCallState() {
		return mCallState;
	}

	public ECallStates getPrevCallState() {
		return mPrevCallState;
	}

	/** Sets the state; the state it had becomes the previous state. */
	public void setCallState(ECallStates callState) {
		if (callState == ECallStates.STATE_CONNECTED && mCallTimeStart == 0) {
			mCallTimeStart = System.currentTimeMillis();
		}
		mPrevCallState = mCallState;
		mCallState = callState;
	}

	/** The call can be transferred: it is established (connected or on hold). */
	public boolean isTransferPossible() {
		return mCallState == ECallStates.STATE_CONNECTED || mCallState == ECallStates.STATE_HOLD;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isLocalHold() {
		return mLocalHold;
	}

	public void setLocalHold(boolean localHold) {
		mLocalHold = localHold;
	}

	public boolean isRemoteHold() {
		return mRemoteHold;
	}

	public void setRemoteHold(boolean remoteHold) {
		mRemoteHold = remoteHold;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setMuted(boolean muted) {
		mMuted = muted;
	}

	public boolean isVideo() {
		return mVideo;
	}

	public void setVideo(boolean video) {
		mVideo = video;
	}

	public boolean isAutoAnswer() {
		return mAutoAnswer;
	}

	public void setAutoAnswer(boolean autoAnswer) {
		mAutoAnswer = autoAnswer;
	}

	public boolean isCallRedirected() {
		return mCallRedirected;
	}

	public void setCallRedirected(boolean callRedirected) {
		mCallRedirected = callRedirected;
	}

	public boolean isCallDispositionVM() {
		return mCallDispositionVM;
	}

	public void setCallDispositionVM(boolean callDispositionVM) {
		mCallDispositionVM = callDispositionVM;
	}

	public boolean isCallRejected() {
		return mCallRejected;
	}

	public void setCallRejected(boolean callRejected) {
		mCallRejected = callRejected;
	}

	public boolean isToWriteLog() {
		return mToWriteLog;
	}

	public void setToWriteLog(boolean toWriteLog) {
		mToWriteLog = toWriteLog;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void setRecording(boolean recording) {
		mRecording = recording;
	}

	/** The position of the call's recording temp file (RecordingUtils.getTempFileName); -1: never recorded. */
	public int getRecordingPosition() {
		return mRecordingPosition;
	}

	public void setRecordingPosition(int recordingPosition) {
		mRecordingPosition = recordingPosition;
	}

	/** The media statistics the SIP stack reported last; null until it reports some. */
	public Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent getStatistics() {
		return mStatistics;
	}

	public void setStatistics(Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent statistics) {
		mStatistics = statistics;
	}

	/** When the call connected (ms since the epoch), 0 while it has not. */
	public long getCallTimeStart() {
		return mCallTimeStart;
	}

	@Override
	public String toString() {
		return "CallData{id=" + getCallId() + ", state=" + mCallState + ", remote=" + mRemoteUri + "}";
	}
}
