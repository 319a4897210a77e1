/*
 * A shared base for telephony features tied to one call id: it keeps a synchronized listener list
 * and fires success, failure and progress events to it, and each listener gets its own
 * TelephonyFeatureEvent. Subclasses override execute, canExecute, cancel and clean, and set
 * responseReceived when their response arrives. terminate() runs clean() and then, if the
 * CallManager still knows the call, marks it disconnected and reports failure.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of TelephonyFeature.
 * @see TelephonyFeature
 */
public abstract class BaseTelephonyFeature implements TelephonyFeature {
	public static final int MIN_CALLS_FOR_CONFERENCE= 2;
	private String LOG_TAG = "BaseTelephonyFeature";
	protected CallManager callMgr;
	/**
	 * This stays false until a subclass records a response, and it is exposed through
	 * responseReceived().
	 */
	protected boolean responseReceived;
	protected int callId;
	/**
	 * Every add, remove and fire method locks this list's own monitor, so registration and
	 * dispatch never interleave.
	 */
	private List<TelephonyFeatureListener> listeners = new ArrayList<TelephonyFeatureListener>();
	
	protected BaseTelephonyFeature(CallManager callMgr, int callId) {
		this.callMgr = callMgr;
		this.callId = callId;
		this.responseReceived = false;
	}
	
	@Override
	public void addListener(TelephonyFeatureListener lsnr) {
		synchronized (listeners) {
			this.listeners.add(lsnr);
		}
	}
	
	@Override
	public void removeListener(TelephonyFeatureListener lsnr) {
		synchronized (listeners) {
			this.listeners.remove(lsnr);
		}
	}
		
	@Override
	public void execute() throws Exception {}
	
	/**
	 * Does nothing and returns false here. Let childrens implement own logic.  
	 */
	@Override
	public boolean canExecute() {
		return false;
	}
	
	/**
	 * Does nothing here. Childrens must implement their own logic.
	 */
	@Override
	public void cancel() throws Exception {}
	
	/**
	 * Clean up logic of the feature when it's completed
	 */
	void clean() {}
	
	@Override
	public int getCallId() {
		return this.callId;
	}
	
	@Override
	public boolean responseReceived() {
		return responseReceived;
	}
	
	/**
	 * Fails and cleans up the feature. Implementers should not override this method.
	 * To provide custom logic override clean
	 */
	@Override
	public final void terminate() throws Exception {
		Log.d(LOG_TAG, "terminate()");
		clean();
		// The call is looked up after clean(), and events fire only if it still exists; otherwise
		// terminate only cleans.
		final CallData call = callMgr.getCall(callId);
		if (call != null) {
			call.setCallState(ECallStates.STATE_DISCONNECTED);
			// The call's status code is set to 408 while listeners receive 500 in the failure
			// event.
			call.setStatusCode(408);
			fireFailureEvent(call, 500);
		}
	}
	
	protected void fireSuccessEvent(CallData call) {
		synchronized (listeners) {
			for(TelephonyFeatureListener lsnr : listeners) {
				// Success always reports status 200.
				lsnr.executionSuccess(new TelephonyFeatureEvent(this, call, 200));
			}
		}
	}
	
	protected void fireFailureEvent(CallData call, Integer scode) {
		synchronized (listeners) {
			for(TelephonyFeatureListener lsnr : listeners) {
				lsnr.executionFailure(new TelephonyFeatureEvent(this, call, scode));
			}
		}
	}
	
	protected void fireProgressEvent(CallData call, Integer scode) {
		synchronized (listeners) {
			for(TelephonyFeatureListener lsnr : listeners) {
				lsnr.executionProgress(new TelephonyFeatureEvent(this, call, scode));
			}
		}
	}
}
