/*
 * Empty ICallsApiListener callbacks, so a listener given to CallsApiImpl overrides only what it
 * needs; CallsApiImpl posts each callback on the main thread.
 */
package com.lanvino.common.controller.phone.callsapi;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;

/** An ICallsApiListener that does nothing; override what is needed. */
public class CallsApiAdapter implements ICallsApiListener {
	@Override
	public void onActiveCallChanged(CallInfo activeCall) {
	}

	@Override
	public void onCallUpdated(CallInfo callInfo) {
	}

	/**
	 * first is true when no call was in progress before this one.
	 */
	@Override
	public void onNewCall(CallInfo newCall, boolean first) {
	}

	/**
	 * last is true when no call is left after this one.
	 */
	@Override
	public void onCallEnded(CallInfo callInfo, boolean last) {
	}

	@Override
	public void onOutputChanged(EPhoneAudioOutput newOutput) {
	}

	@Override
	public void onCallRecordingStartRequested() {
	}

	@Override
	public void onCallRecordingStatusChanged() {
	}
}
