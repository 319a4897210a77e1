package com.lanvino.common.controller.phone.callsapi;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;

/** Told about the calls: new, changed, ended, the active one, the audio output, recording. */
public interface ICallsApiListener {
	/** Another call became the active one. */
	void onActiveCallChanged(CallInfo activeCall);

	/** The state or flags of a call changed. */
	void onCallUpdated(CallInfo callInfo);

	/** A call came in or was placed; first when no other call is in progress. */
	void onNewCall(CallInfo newCall, boolean first);

	/** A call ended; last when no other call is left. */
	void onCallEnded(CallInfo callInfo, boolean last);

	/** The call audio moved to another output. */
	void onOutputChanged(EPhoneAudioOutput newOutput);

	/** Recording of the active call was asked for (and waits for the user's consent). */
	void onCallRecordingStartRequested();

	/** Recording of a call started or stopped. */
	void onCallRecordingStatusChanged();
}
