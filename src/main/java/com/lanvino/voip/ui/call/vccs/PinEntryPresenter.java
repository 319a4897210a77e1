/*
 * Sends a conference PIN to the collaboration controller and turns its asynchronous replies into
 * presenter events for the PIN screen. One flag, mPinTestRequested, blocks a second send while a
 * reply is pending, and every observer callback clears it before firing its event. The observer is
 * attached in onCreate and detached in onDestroy, so replies only reach the screen between those
 * two calls.
 */
package com.lanvino.voip.ui.call.vccs;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class PinEntryPresenter extends AbstractPresenter
{
	/**
	 * Each callback resets the pending flag first, so the screen's text listener can enable the
	 * check button again once the event has been handled.
	 */
	private ICollaborationObserver mCollabObserver = new CollabObserverAdapter()
	{
		@Override
		public void onPinSubscriptionFailed(String serverError)
		{
			mPinTestRequested = false;
			firePresenterEvent(Events.PIN_WRONG, serverError);
		}

		@Override
		public void onPinSubscriptionSuccess(String confTitle)
		{
			mPinTestRequested = false;
			firePresenterEvent(Events.PIN_OK, confTitle);
		}

		@Override
		public void onConferenceLockedSubscribeFailed() {
			mPinTestRequested = false;
			firePresenterEvent(Events.CONFERENCE_LOCKED);
		}
		
		@Override
		public void onSelfKicked()
		{
			mPinTestRequested = false;
			firePresenterEvent(Events.KICKED_FROM_CONFERENCE);
		}
	};

	public enum Events implements IPresenterEventTypeEnum
	{
		PIN_WRONG,
		PIN_OK,
		CONFERENCE_LOCKED,
		KICKED_FROM_CONFERENCE
	}

	private boolean mPinTestRequested;

	private CollaborationController getCollaborationController()
	{
		return BriaGraph.INSTANCE.getCollaborationController();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		getCollaborationController().getObservable().attachWeakObserver(mCollabObserver);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getCollaborationController().getObservable().detachObserver(mCollabObserver);
	}

	/**
	 * Calls are ignored while a reply is outstanding; for example, a second tap before
	 * onPinSubscriptionFailed arrives sends nothing.
	 */
	public void testPin(String pin)
	{
		if(!mPinTestRequested)
		{
			mPinTestRequested = true;
			getCollaborationController().sendPinAuthentication(pin);
		}
	}

	public void giveUp()
	{
		getCollaborationController().leaveConference();
	}

	/**
	 * Lets the screen put the pending flag back after recreation; the flag is otherwise only
	 * changed by testPin and the observer callbacks.
	 */
	public void setWaitingForPinResult(boolean pinRequestSent)
	{
		mPinTestRequested = pinRequestSent;
	}

	public boolean isWaitingForPinResult()
	{
		return mPinTestRequested;
	}
}
