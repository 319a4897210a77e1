/*
 * Shows a twelve-key DTMF keypad during a call. Each key press sends the key's tag through the
 * presenter and appends the same character to a running text line. The typed text survives
 * recreation: it is saved under one bundle key and restored from both onCreate and onRestoreState.
 * restoreState only fills a still-empty view, so running it on both paths cannot double the
 * digits.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorDtmfButton;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.DtmfPresenter;

@Layout(R.layout.dtmf_screen)
public class DtmfScreen extends AbstractScreen<DtmfPresenter> 
{
	private static final String KEY_DTMF_TEXT_STATE = "KEY_DTMF_TEXT_STATE";
	
	@InjectView(R.id.dtmfKeypadLayout) private ViewGroup mDtmfContainer;
	@InjectView(R.id.dtmf_screen_text) private TextView mDtmfText;

	/**
	 * onClick reads each key's String tag as the character to send, so every key view listed here
	 * needs one.
	 */
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf0) private ViewGroup mDtmfB0;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf1) private ViewGroup mDtmfB1;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf2) private ViewGroup mDtmfB2;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf3) private ViewGroup mDtmfB3;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf4) private ViewGroup mDtmfB4;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf5) private ViewGroup mDtmfB5;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf6) private ViewGroup mDtmfB6;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf7) private ViewGroup mDtmfB7;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf8) private ViewGroup mDtmfB8;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf9) private ViewGroup mDtmfB9;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf_ast) private ViewGroup mDtmfAst;
	@Clickable @ColorDtmfButton 
	@InjectView(R.id.dtmf_hash) private ViewGroup mDtmfHash;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	public void onSaveState(Bundle outState) 
	{
		// Stored as plain text; restoreState reads it back with an empty default when the key is
		// absent.
		outState.putString(KEY_DTMF_TEXT_STATE, mDtmfText.getText().toString());
		super.onSaveState(outState);
	}
	
	@Override
	public void onRestoreState(Bundle savedInstanceState) 
	{
		super.onRestoreState(savedInstanceState);
		restoreState(savedInstanceState);
	}
	
	@Override
	public void onClick(View view) 
	{
		super.onClick(view);
		switch (view.getId()) 
		{
			case R.id.dtmf1:
			case R.id.dtmf2:
			case R.id.dtmf3:
			case R.id.dtmf4:
			case R.id.dtmf5:
			case R.id.dtmf6:
			case R.id.dtmf7:
			case R.id.dtmf8:
			case R.id.dtmf9:
			case R.id.dtmf0:
			case R.id.dtmf_ast:
			case R.id.dtmf_hash:
			{	
				// The cast requires a String tag on every key view; any other tag type throws here
				// before anything is sent.
				String sTag = (String) view.getTag();

				getPresenter().sendDtmf(sTag);
				// Truncating at the start keeps the most recent digits visible once the line is
				// wider than the view.
				mDtmfText.setEllipsize(TextUtils.TruncateAt.START);
				mDtmfText.setText(mDtmfText.getText() + sTag);

			}	break;
		}
	}
	
	@Override
	public void onPresenterEvent(PresenterEvent event) {}

	@Override
	public Class<? extends DtmfPresenter> getPresenterClass() 
	{
		return DtmfPresenter.class;
	}

	private void restoreState(Bundle savedInstanceState)
	{
		String dtmfTxt = "";
		if ( savedInstanceState != null )
			dtmfTxt = savedInstanceState.getString(KEY_DTMF_TEXT_STATE, "");

		// A non-empty view is never overwritten, so a second restore pass leaves text already
		// shown intact; an empty saved value changes nothing.
		if (TextUtils.isEmpty(mDtmfText.getText().toString()) && !TextUtils.isEmpty(dtmfTxt))
		{
			mDtmfText.setEllipsize(TextUtils.TruncateAt.START);
			mDtmfText.setText(dtmfTxt);
		}
	}

	@Override
	public String getTitle()
	{
		return "REPORT THIS BUG!";
	}
}
