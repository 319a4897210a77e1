/*
 * Bridges Android Telecom's connection callbacks to the app's telecom framework, which supplies
 * the listener that builds the real connections. onCreate starts the application service if it is
 * not running, then blocks while it polls for the framework. Once the framework appears, onCreate
 * keeps a weak reference to its service listener. Incoming and outgoing creation callbacks, and
 * their failure callbacks, are forwarded to that listener. When the listener is absent, creation
 * returns a failed connection with an ERROR cause and failure callbacks are dropped. Handover,
 * conference and remote callbacks are only logged.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.content.Intent;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;

import com.lanvino.common.controller.phone.telecom.ITelecomFramework;
import com.lanvino.common.controller.phone.telecom.TelecomLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.ControllersService;

import java.lang.ref.WeakReference;

public class BriaConnectionService extends ConnectionService
{
	// ------------------------------------------------------------ Constants
	private final static String TAG = "BriaConnectionService";

	// -------------------------------------------------------------- Members
	private WeakReference<IBriaConnectionServiceListener> mListener;

	// ---------------------------------------------------------- ConnectionService implementation
	@Override
	public void onCreate()
	{
		TelecomLog.dv(TAG, "onCreate");

		if(ControllersService.get() == null)
		{
			TelecomLog.i(TAG, "onCreate - Launching application service");

			// The extra tags the start request with this instance's toString so the started
			// service can tell which component launched it.
			Intent intent = new Intent(this, ModuleClassFinder.instance.getServiceClass());
			intent.putExtra("EXTRA_INTENT_SOURCE", "BriaConnectionService intSrcThis=" + toString());
			AndroidUtils.startServiceCompat(this, intent, TAG);
		}

		ITelecomFramework telFrw = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
		// 100 tries at 200 ms apiece let onCreate wait up to about 20 seconds for the framework,
		// blocking the service's main thread meanwhile.
		int numRetries = 100;
		while((telFrw == null) && (numRetries > 0))
		{
			try
			{
				TelecomLog.i(TAG, "onCreate - Waiting for application service...");
				// An interrupt only cuts this sleep short; the try is still counted, so interrupts
				// shorten the total wait rather than end it.
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{
			}
			telFrw = BriaGraph.INSTANCE.getPhoneCtrl().getTelecomFramework();
			--numRetries;
		}

		// If the wait runs out, mListener stays null and the connection callbacks report a failed
		// connection.
		if(telFrw != null)
		{
			// The weak reference keeps this service from holding the framework's listener alive,
			// so getListener can later yield null even after a successful onCreate.
			mListener = new WeakReference<>(telFrw.getServiceListener());
		}
		else
		{
			TelecomLog.w(TAG, "onCreate - Telecom framework is not available");
		}
	}

	@Override
	public void onDestroy()
	{
		TelecomLog.dv(TAG, "onDestroy");
	}

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		TelecomLog.dv(TAG, "onCreateIncomingConnection");

		// A missing listener must still produce a Connection, so a failed one is handed back to
		// Telecom instead of null.
		IBriaConnectionServiceListener listener = getListener();
		if(listener == null)
			return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
		return listener.onCreateIncomingConnection(connectionManagerPhoneAccount, request);
	}

	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		TelecomLog.dv(TAG, "onCreateIncomingConnectionFailed");

		IBriaConnectionServiceListener listener = getListener();
		if(listener != null)
			listener.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
	}

	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		TelecomLog.dv(TAG, "onCreateOutgoingConnection");

		IBriaConnectionServiceListener listener = getListener();
		if(listener == null)
			return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
		return listener.onCreateOutgoingConnection(connectionManagerPhoneAccount, request);
	}

	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		TelecomLog.dv(TAG, "onCreateOutgoingConnectionFailed");

		IBriaConnectionServiceListener listener = getListener();
		if(listener != null)
			listener.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
	}

	/**
	 * Returns null in two cases: onCreate never obtained the framework, or the listener has since
	 * been garbage collected.
	 */
	private IBriaConnectionServiceListener getListener()
	{
		return (mListener == null) ? null : mListener.get();
	}

	/**
	 * Handover is not handled: both handover requests return null instead of a connection, and a
	 * handover failure is only logged.
	 */
	@Override public Connection onCreateIncomingHandoverConnection(PhoneAccountHandle fromPhoneAccountHandle, ConnectionRequest request) { TelecomLog.dv(TAG, "onCreateIncomingHandoverConnection"); return null; }
	@Override public Connection onCreateOutgoingHandoverConnection(PhoneAccountHandle fromPhoneAccountHandle, ConnectionRequest request) { TelecomLog.dv(TAG, "onCreateOutgoingHandoverConnection"); return null; }
	@Override public void onHandoverFailed(ConnectionRequest request, int error) { TelecomLog.dv(TAG, "onHandoverFailed"); }

	@Override public void onConference(Connection connection1, Connection connection2) { TelecomLog.dv(TAG, "onConference"); }
	@Override public void onRemoteConferenceAdded(RemoteConference conference) { TelecomLog.dv(TAG, "onRemoteConferenceAdded"); }
	@Override public void onRemoteExistingConnectionAdded(RemoteConnection connection) { TelecomLog.dv(TAG, "onRemoteExistingConnectionAdded"); }

	// ---------------------------------------------------------- Focus
	@Override public void onConnectionServiceFocusLost() { TelecomLog.dv(TAG, "onConnectionServiceFocusLost"); if(Build.VERSION.SDK_INT >= 28) connectionServiceFocusReleased(); }
	/**
	 * Gaining focus needs nothing here; on losing focus, API 28 and later call
	 * connectionServiceFocusReleased to tell Telecom the focus has been given up.
	 */
	@Override public void onConnectionServiceFocusGained() { TelecomLog.dv(TAG, "onConnectionServiceFocusGained");}
}
