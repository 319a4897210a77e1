/*
 * An event reporting a telephony feature's outcome for a CallData, with an optional Integer status
 * code; the two-argument constructor leaves the code null.
 */
package com.lanvino.common.sdkwrapper.telephony.event;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.EventObject;

public class TelephonyFeatureEvent extends EventObject {
	private CallData call;
	private Integer statusCode;

	public TelephonyFeatureEvent(Object source, CallData call) {
		this(source, call, null);
	}
	
	public TelephonyFeatureEvent(Object source, CallData call, Integer sc) {
		super(source);
		this.call = call;
		this.statusCode = sc;
	}

	public CallData getCall() {
		return call;
	}

	public Integer getStatusCode() {
		return statusCode;
	}
}
