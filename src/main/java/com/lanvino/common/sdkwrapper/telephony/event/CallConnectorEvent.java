/*
 * An event carrying a source and an optional Integer status code, which may be null.
 */
package com.lanvino.common.sdkwrapper.telephony.event;

import java.util.EventObject;

public class CallConnectorEvent extends EventObject {
	private Integer statusCode;

	public CallConnectorEvent(Object source, Integer sc) {
		super(source);
		this.statusCode = sc;
	}

	public Integer getStatusCode() {
		return statusCode;
	}
}
