/*
 * Runs one push-notification test for a single account and keeps its outcome for a screen.
 * Subscribing while the state is None starts testPush, which sets Progress and asks the account to
 * run the test with the shared listener. A null account or a false return sets Failure at once.
 * The listener later stores Success or Failure with its texts, fires REFRESH so the subscriber
 * redraws, and reports the outcome to analytics. finish resets the state to None so the next
 * subscription starts a fresh test.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.push.IPushTestListener;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

public class TestPushPresenter extends AbstractPresenter
{

	private IAccounts getAccounts()
	{
		return BriaGraph.INSTANCE.getAccounts();
	}
	
	/**
	 * Set by the screen before it subscribes; testPush looks the account up by this id.
	 */
	private int mAccountId;
	
	private ETestPushState mState;
	private String mProgressMessage;
    private String mResult;
    private String mMessage;
	
    public enum ETestPushState
    {
    	None,
    	Progress,
    	Failure,
    	Success,
    }
    
    public enum Events implements IPresenterEventTypeEnum
	{
		REFRESH,
	}
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		mState = ETestPushState.None;
	}

	@Override
	protected void onSubscribe()
	{
		super.onSubscribe();
		// Only None starts a test, so resubscribing during or after a test keeps the existing
		// state instead of restarting it.
		if(mState==ETestPushState.None)
			testPush();
	}
	
	public ETestPushState getState()
	{
		return mState;
	}

	public String getProgressMessage()
	{
		return mProgressMessage;
	}
	
	public String getResult()
	{
		return mResult;
	}
	
	public String getMessage()
	{
		return mMessage;
	}

	public void setAccountId(int accountId)
	{
		mAccountId = accountId;
	}
	
	public void testPush()
	{
		mState = ETestPushState.Progress;
		mProgressMessage = getString(R.string.tPushTestProgressMsg);
		Account account = Accounts.get(getContext()).getAccount(mAccountId);
		// Short-circuits: a missing account fails without calling testPush, and the listener never
		// fires in that case.
		boolean success = (account!=null && account.testPush(mPushTestListener));
		if(!success)
		{
			mState = ETestPushState.Failure;
			mResult = getString(R.string.tPushTestFailure);
			mMessage = "Error initiating test";
		}
		firePresenterEvent(Events.REFRESH);
		
	}
	
	public void cancelTest()
	{
		finish();
	}
	
	public void finish()
	{
		mState = ETestPushState.None;
	}
	
	private IPushTestListener mPushTestListener = new IPushTestListener()
	{
		@Override
		public void onPushTestStatus(boolean success, String error)
		{
			// On success the message is emptied, so the screen hides it; on failure the error text
			// is kept for display and sent with the analytics report below.
			mState = success?ETestPushState.Success:ETestPushState.Failure;
			mResult = getString(success ? R.string.tPushTestSuccess : R.string.tPushTestFailure);
			if(success)
				mMessage = "";
			else
				mMessage = error;
			firePresenterEvent(Events.REFRESH);
			
			BIAnalytics.get().reportPushTestStatus(mAccountId, success, error);
		}
	};
	
	
	
}
