/*
 * An event with a mutable int status code that stays 0 until setStatusCode is called.
 */
package com.lanvino.common.sdkwrapper.telephony.event;

import java.util.EventObject;

public class CallFeatureEvent extends EventObject {
	int statusCode;

	public CallFeatureEvent(Object source) {
		super(source);
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
	
}
