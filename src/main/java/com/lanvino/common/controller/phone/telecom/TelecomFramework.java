/*
 * Telecom hears of a call only after the app already has it, and Telecom then asks for a
 * connection later, through the connection service. That is why mServiceListener looks the
 * incoming call up again at that point. A connection is tied to its call only by the call id, and
 * it mirrors that call by listening to the calls API. It sends Telecom's answer, reject,
 * disconnect and hold requests back to the phone controller by that id. The phone account must be
 * registered before addNewIncomingCall can use its handle, so the constructor registers it first.
 */
package com.lanvino.common.controller.phone.telecom;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.telecom.system.BriaConnectionService;
import com.lanvino.common.controller.phone.telecom.system.IBriaConnectionServiceListener;
import com.lanvino.common.modules.BriaGraph;

/**
 * The bridge to Android's Telecom: it registers the app's self-managed phone account and tells
 * Telecom of every incoming call; Telecom then asks BriaConnectionService for a connection for
 * the ringing call (answer, reject and disconnect go to the call) and for calls that Telecom asks
 * the app to place. A connection follows its call and is destroyed when the call ends.
 */
public class TelecomFramework implements ITelecomFramework {
	private static final String TAG = "TelecomFramework";

	private final PhoneController mPhoneCtrl;

	/**
	 * Returned by getServiceListener, so BriaConnectionService hands Telecom's connection requests
	 * to this object. The incoming request arrives after Telecom has accepted addNewIncomingCall.
	 */
	private final IBriaConnectionServiceListener mServiceListener = new IBriaConnectionServiceListener() {
		@Override
		public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
			// The request carries no call id, so the connection is bound to whichever call the
			// calls API holds as incoming. If there is none by then, Telecom gets a failed
			// connection with cause MISSED instead of a ringing one.
			CallInfo incoming = mPhoneCtrl.getCallsApi().getIncomingCall();
			if (incoming == null) {
				TelecomLog.w(TAG, "onCreateIncomingConnection - no incoming call");
				return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.MISSED));
			}
			CallConnection connection = new CallConnection(incoming.getCallId());
			// The address is built from the remote user with the sip scheme. For example, remote
			// user 1001 gives sip:1001.
			connection.setAddress(Uri.fromParts("sip", incoming.getRemoteUser(), null), TelecomManager.PRESENTATION_ALLOWED);
			// Stays ringing in Telecom until onAnswer or onReject comes in, or until the
			// listener's onCallUpdated sees the call ACTIVE.
			connection.setRinging();
			return connection;
		}

		@Override
		public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
			TelecomLog.w(TAG, "onCreateIncomingConnectionFailed");
			// When Telecom could not set up the connection, the pending incoming call is declined
			// by its id. Nothing is done when the calls API has no incoming call.
			CallInfo incoming = mPhoneCtrl.getCallsApi().getIncomingCall();
			if (incoming != null) {
				mPhoneCtrl.incomingVoipCallDeclined(incoming.getCallId());
			}
		}

		@Override
		public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
			Uri address = request.getAddress();
			// Only the scheme-specific part is dialled, so tel:1001 places a call to 1001. A
			// request without an address passes null on to call.
			String number = address == null ? null : address.getSchemeSpecificPart();
			// If the phone controller refuses the call, Telecom gets a failed connection with
			// cause ERROR and no CallConnection is made.
			if (!mPhoneCtrl.call(number, null, "")) {
				return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
			}
			// The call just placed is taken to be the calls API's active call, and its id ties the
			// new connection to it.
			CallInfo outgoing = mPhoneCtrl.getCallsApi().getActiveCall();
			CallConnection connection = new CallConnection(outgoing.getCallId());
			connection.setAddress(address, TelecomManager.PRESENTATION_ALLOWED);
			connection.setDialing();
			return connection;
		}

		@Override
		public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
			TelecomLog.w(TAG, "onCreateOutgoingConnectionFailed");
		}
	};

	/**
	 * Registers the account first and then starts listening, so the handle is registered before
	 * any addNewIncomingCall uses it.
	 */
	public TelecomFramework(PhoneController phoneCtrl) {
		mPhoneCtrl = phoneCtrl;
		Context context = BriaGraph.INSTANCE.application;
		TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
		// The handle names BriaConnectionService and uses the package name as its id. Telecom
		// therefore binds to that service for this account's calls.
		PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(context, BriaConnectionService.class),
				context.getPackageName());
		// A self-managed account means the app shows its own call screen. Telecom accepts sip:
		// addresses for it.
		telecomManager.registerPhoneAccount(PhoneAccount.builder(handle, context.getString(com.lanvino.common.R.string.app_name))
				.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).addSupportedUriScheme(PhoneAccount.SCHEME_SIP).build());
		// This listener is never removed here, so every new call for the life of the calls API
		// goes through it.
		phoneCtrl.getCallsApi().addListener(new CallsApiAdapter() {
			@Override
			public void onNewCall(CallInfo newCall, boolean first) {
				// Only incoming calls are reported to Telecom. Outgoing connections exist only for
				// calls Telecom itself asks for in onCreateOutgoingConnection.
				if (newCall.isIncoming()) {
					Bundle extras = new Bundle();
					extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
							Uri.fromParts("sip", newCall.getRemoteUser(), null));
					telecomManager.addNewIncomingCall(handle, extras);
				}
			}
		});
	}

	@Override
	public IBriaConnectionServiceListener getServiceListener() {
		return mServiceListener;
	}

	/** The Telecom connection of one call. */
	private class CallConnection extends Connection {
		/**
		 * Every callback of mCallListener compares against this id, because the calls API reports
		 * all calls to every listener.
		 */
		private final int mCallId;
		private final CallsApiAdapter mCallListener = new CallsApiAdapter() {
			@Override
			public void onCallUpdated(CallInfo callInfo) {
				// Only a call in the ACTIVE state changes the Telecom state, to on hold if it is
				// locally held and to active otherwise. A ringing or dialing connection keeps that
				// state until the call turns ACTIVE.
				if (callInfo.getCallId() == mCallId && callInfo.getState() == CallInfo.ECallState.ACTIVE) {
					if (callInfo.isLocalHold()) {
						setOnHold();
					} else {
						setActive();
					}
				}
			}

			@Override
			public void onCallEnded(CallInfo callInfo, boolean last) {
				if (callInfo.getCallId() == mCallId) {
					// Disconnected is set before destroy. The listener is removed so the destroyed
					// connection gets no later updates.
					setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
					mPhoneCtrl.getCallsApi().removeListener(this);
					destroy();
				}
			}
		};

		CallConnection(int callId) {
			mCallId = callId;
			setConnectionProperties(PROPERTY_SELF_MANAGED);
			setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
			// Registered as soon as the connection exists, and removed only when its call ends.
			mPhoneCtrl.getCallsApi().addListener(mCallListener);
		}

		@Override
		public void onAnswer() {
			TelecomLog.dv(TAG, "onAnswer " + mCallId);
			// answer takes no call id, so the calls API decides which call it answers.
			mPhoneCtrl.getCallsApi().answer();
		}

		@Override
		public void onReject() {
			TelecomLog.dv(TAG, "onReject " + mCallId);
			mPhoneCtrl.incomingVoipCallDeclined(mCallId);
		}

		@Override
		public void onDisconnect() {
			TelecomLog.dv(TAG, "onDisconnect " + mCallId);
			mPhoneCtrl.getCallsApi().hangup(mCallId);
		}

		@Override
		public void onHold() {
			// Hold goes to the call manager by id. Telecom shows the hold only once onCallUpdated
			// reports the call ACTIVE and locally held.
			mPhoneCtrl.getCallManager().hold(mCallId, true);
		}

		@Override
		public void onUnhold() {
			mPhoneCtrl.getCallManager().hold(mCallId, false);
		}
	}
}
