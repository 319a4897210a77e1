/*
 * Shows the remote debug controller's connection state and lets the user start or end the session.
 * While subscribed, the presenter observes the controller and turns each status change into
 * STATUS_CHANGED. The screen answers that event by reading the status text and button text again.
 * onSubscribe attaches the observer and onUnsubscribe detaches it.
 */
package com.lanvino.voip.ui.main.settings.helpdesk;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

/**
 * The help desk page: the state of the remote debug session, which the user starts and ends.
 */
public class HelpDeskPresenter extends AbstractPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		STATUS_CHANGED
	}

	/** Held here: the controller keeps its observers weakly. */
	private final IRemoteDebugCtrlObserver mObserver = new IRemoteDebugCtrlObserver() {
		@Override
		public void onStatusChanged(RemoteDebugStatusMessage message, EHdaConnectionStatus status) {
			// The message and status passed in are not used; the screen reads the status from the
			// controller again when the event arrives.
			post(() -> firePresenterEvent(Events.STATUS_CHANGED));
		}
	};

	private RemoteDebugController getController() {
		return BriaGraph.INSTANCE.getRemoteDebugController();
	}

	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		// Attached weakly, so the field above is what keeps the observer alive while it is
		// attached.
		getController().getObservable().attachWeakObserver(mObserver);
	}

	@Override
	protected void onUnsubscribe() {
		// Detached before the base unsubscribe, the reverse of onSubscribe's order.
		getController().getObservable().detachObserver(mObserver);
		super.onUnsubscribe();
	}

	public String getStatusText() {
		switch (getController().getStatus()) {
			case Connected:
				return getString(R.string.tRemoteDebugIsConnected);
			case Connecting:
				return getString(R.string.tHelpDeskConnecting);
			// Any status other than Connected or Connecting, including Disconnected, is shown as
			// disconnected.
			default:
				return getString(R.string.tHelpDeskDisconnected);
		}
	}

	/** The button's word: connect while disconnected, disconnect otherwise. */
	public int getActionText() {
		return getController().getStatus() == EHdaConnectionStatus.Disconnected ? R.string.tHelpDeskConnect : R.string.tHelpDeskDisconnect;
	}

	public void toggleConnection() {
		// Only Disconnected starts a connection; Connecting and Connected both call disconnect.
		if (getController().getStatus() == EHdaConnectionStatus.Disconnected) {
			getController().connect();
		} else {
			getController().disconnect();
		}
	}
}
