/*
 * Shows the push test dialog driven by TestPushPresenter. onStart hands the presenter the account
 * id left in UI storage, draws the current state, then subscribes, which may start the test. Each
 * REFRESH event redraws the views. refresh maps the presenter's four states to which of the
 * progress block, result block and OK, Cancel and Send Log buttons are shown. Every button resets
 * the presenter to None and dismisses the holding dialog; Send Log also publishes a result bundle
 * flagged send_log.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorProgressBar;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

@Layout(R.layout.test_push)
public class TestPushScreen extends AbstractScreen<TestPushPresenter>
{
	public static final String KEY_TEST_PUSH_DATA = "test_push_data"; //account

	@ColorText(ESetting.ColorBlack)
	@InjectView(R.id.test_push_title)
	private TextView mTitle;

	@ColorProgressBar(ESetting.ColorBrandTint)
	@InjectView(R.id.test_push_progress_bar)
	private ProgressBar mProgressBar;
	@InjectView(R.id.test_push_progress_container)
	private LinearLayout mProgressContainer;
	@InjectView(R.id.test_push_progress_message)
	private TextView mProgressMessage;
	
	@InjectView(R.id.test_push_message_container)
	private LinearLayout mMessageContainer;
	@InjectView(R.id.test_push_result)
	private TextView mResult;
	@InjectView(R.id.test_push_message)
	private TextView mMessage;
	
	@ColorText(ESetting.ColorBrandTint)
	@RippleOnTouchBounded(ESetting.ColorSelection)
	@Clickable
	@InjectView(R.id.test_push_buttons_ok)
	private TextView mOkBtn;
	
	@ColorText(ESetting.ColorBrandTint)
	@RippleOnTouchBounded(ESetting.ColorSelection)
	@Clickable
	@InjectView(R.id.test_push_buttons_cancel)
	private TextView mCancelBtn;
	
	@ColorText(ESetting.ColorBrandTint)
	@RippleOnTouchBounded(ESetting.ColorSelection)
	@Clickable
	@InjectView(R.id.test_push_buttons_send_log)
	private TextView mSendLogBtn;
	
	@Override
	public void onStart(Bundle savedInstanceState)
	{
		super.onStart(savedInstanceState);
		
        // The id is cleared after use, so a later onStart finds null and the presenter keeps the
        // id it already holds.
        Integer accountId = (Integer) BriaGraph.INSTANCE.getUiStorage().restore(KEY_TEST_PUSH_DATA);
        if (accountId != null)
        {
            getPresenter().setAccountId(accountId);
            BriaGraph.INSTANCE.getUiStorage().clear(KEY_TEST_PUSH_DATA);
        }
		
		// Drawn before subscribing so the views show any existing state, such as a test that
		// finished before a restart, before an event arrives.
		refresh();
		
		getPresenter().subscribe(this);
	}

	@Override
	public void onStop(boolean fullDestroy)
	{
		// Unsubscribing first means no REFRESH is delivered to this screen once it stops.
		getPresenter().unsubscribe();
		super.onStop(fullDestroy);
	}

	@Override
	public void onPresenterEvent(PresenterEvent event)
	{
		if(TestPushPresenter.Events.REFRESH == event.getType())
			refresh();
	}
	
	private void refresh()
	{
		mTitle.setText(R.string.tPushTestTitle);
		// Each case of the switch below sets both containers again; these defaults only remain if
		// the state matches no case.
		mProgressContainer.setVisibility(View.GONE);
		mMessageContainer.setVisibility(View.VISIBLE);
		
		mProgressMessage.setText(getPresenter().getProgressMessage());
		// The holding dialog is made non-cancelable, so it closes through the buttons' dismiss
		// calls.
		if(getScreenHolderDialog() != null)
			getScreenHolderDialog().setCancelable(false);	
		
		switch(getPresenter().getState())
		{
			// None shows up after finish resets the state; only Cancel stays visible.
			case None: //just finished
				mProgressContainer.setVisibility(View.GONE);
				mMessageContainer.setVisibility(View.GONE);
				
				mOkBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.VISIBLE);
				mSendLogBtn.setVisibility(View.GONE);
				break;
			case Progress:
				mProgressContainer.setVisibility(View.VISIBLE);
				mMessageContainer.setVisibility(View.GONE);
				
				mOkBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.VISIBLE);
				mSendLogBtn.setVisibility(View.GONE);
				break;
			case Failure: 
				mProgressContainer.setVisibility(View.GONE);
				mMessageContainer.setVisibility(View.VISIBLE);
				
				mOkBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
				mSendLogBtn.setVisibility(View.VISIBLE);
				
				mResult.setText(getPresenter().getResult());
				
				// For example, an initiation failure carries "Error initiating test", so the line
				// shows; a listener failure with an empty error hides it.
				mMessage.setVisibility(!TextUtils.isEmpty(getPresenter().getMessage())?View.VISIBLE:View.GONE);
				mMessage.setText(getPresenter().getMessage());
				break;
			case Success: 
				mProgressContainer.setVisibility(View.GONE);
				mMessageContainer.setVisibility(View.VISIBLE);
				
				mOkBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
				mSendLogBtn.setVisibility(View.GONE);
				
				mResult.setText(getPresenter().getResult());

				// The presenter always empties the message on success, so it is hidden without
				// checking.
				mMessage.setVisibility(View.GONE);
				break;
		}
		
	}
	
	@Override
	public Class< ? extends TestPushPresenter> getPresenterClass()
	{
		return TestPushPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.tPushTestTitle);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// OK and Cancel both reset the presenter to None, so the next subscription to this
		// presenter runs a new test.
		if(v.getId() == R.id.test_push_buttons_ok)
		{
			getPresenter().finish();
			dismissScreenHolderDialog();
			
		}
		else if(v.getId() == R.id.test_push_buttons_cancel)
		{
			getPresenter().cancelTest();
			dismissScreenHolderDialog();
			
		}
		else if(v.getId() == R.id.test_push_buttons_send_log)
		{
			// Send Log is only shown in the Failure state; the bundle passes send_log as true to
			// whatever receives this screen's result.
			Bundle data = new Bundle(1);
			data.putBoolean("send_log", true);
			publishResult(data);
			
			getPresenter().finish();
			dismissScreenHolderDialog();
		}			
		
	}

}
