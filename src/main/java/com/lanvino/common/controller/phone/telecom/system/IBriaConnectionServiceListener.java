/*
 * Takes Telecom's four connection requests, passed on by BriaConnectionService. The create methods
 * return the Connection Telecom will manage for a new incoming or outgoing call, and the failed
 * methods report that Telecom could not set one up.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;

/** Takes the connection requests that Telecom makes of BriaConnectionService. */
public interface IBriaConnectionServiceListener {
	Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request);

	void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request);

	Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request);

	void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request);
}
