/*
 * Displays the send-log dialog driven by SendLogPresenter. Button clicks call presenter methods,
 * and the presenter's REFRESH events, plus a refresh at each onStart, redraw the views from the
 * presenter's state. The screen subscribes in onStart and unsubscribes in onStop, so events reach
 * it only while it is started. The screen-recording checkbox survives recreation through the saved
 * bundle, and the presenter is destroyed with the screen only when it reports that it may be.
 */
package com.lanvino.voip.ui.main.settings.sendlog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorProgressBar;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.send_log)
public class SendLogScreen extends AbstractScreen<SendLogPresenter> {
	
	private static final String TAG = "SendLogScreen";
	@InjectView(R.id.send_log_title) @ColorText(ESetting.ColorBlack) private TextView mTitle;
    @InjectView(R.id.send_log_progress_container) private LinearLayout mProgressContainer;
    @InjectView(R.id.send_log_progress_bar) @ColorProgressBar(ESetting.ColorBrandTint) private ProgressBar mProgressBar;
    @InjectView(R.id.send_log_progress_message) private TextView mProgressMessage;
    @InjectView(R.id.send_log_ref_id) private TextView mRefId;
    @InjectView(R.id.send_log_message_container) private LinearLayout mMessageContainer;
    @InjectView(R.id.send_log_message) private TextView mMessage;
    @InjectView(R.id.send_log_description) private EditText mDescription;
    @Clickable @InjectView(R.id.send_log_buttons_yes)
    @ColorText(ESetting.ColorBrandTint) @RippleOnTouchBounded(ESetting.ColorSelection) private TextView mYesBtn;
    @Clickable @InjectView(R.id.send_log_buttons_no)
    @ColorText(ESetting.ColorBrandTint) @RippleOnTouchBounded(ESetting.ColorSelection) private TextView mNoBtn;
    @Clickable @InjectView(R.id.send_log_buttons_ok)
    @ColorText(ESetting.ColorBrandTint) @RippleOnTouchBounded(ESetting.ColorSelection) private TextView mOkBtn;
    @Clickable @InjectView(R.id.send_log_buttons_cancel)
    @ColorText(ESetting.ColorBrandTint) @RippleOnTouchBounded(ESetting.ColorSelection) private TextView mCancelBtn;
    @Clickable @InjectView(R.id.send_log_buttons_share)
    @ColorText(ESetting.ColorBrandTint) @RippleOnTouchBounded(ESetting.ColorSelection) private TextView mShareBtn;
    @Clickable @InjectView(R.id.send_log_buttons_continue)
    @ColorText(ESetting.ColorBrandTint) @RippleOnTouchBounded(ESetting.ColorSelection) private TextView mContinueBtn;
    
    @InjectView(R.id.send_log_screenrec) private CheckBox mScreenRec;
    /**
     * Bundle key shared by onSaveState and onCreate for the checkbox value.
     */
    private static final String KEY_CHECK_SENDREC = "checkbox_send_recording";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        boolean savedCheckboxState;
        boolean shouldCheckRecord = getPresenter().canPreviewScreenRecording();
        // Set once when the screen is made, so a later onStart keeps the user's choice. A saved
        // checkbox value wins. Otherwise the box defaults to checked whenever a recording preview
        // is available.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CHECK_SENDREC))
        {
            savedCheckboxState = savedInstanceState.getBoolean(KEY_CHECK_SENDREC, false);
            mScreenRec.setChecked(savedCheckboxState);
        }
        else
        {
            savedCheckboxState = shouldCheckRecord;
            mScreenRec.setChecked(savedCheckboxState);
        }
    }
    
    @Override
    public void onDestroy(boolean isFinishing) {
        // Otherwise the presenter is left in place; with provisioning disabled its flag is always
        // false, so this call never happens.
        if (getPresenter().canDestroyPresenter()) {
            destroyPresenter();
        }
        super.onDestroy(isFinishing);
    }
    
    @Override
    public void onStart(Bundle savedInstanceState) {
        Log.d(TAG, "onStart");
        super.onStart(savedInstanceState);
    	// Drawing before subscribing shows the current state at once, including any change made
    	// while the screen was unsubscribed.
    	refresh();
        getPresenter().subscribe(this);
    }
    
    @Override
    public void onStop(boolean isFinishing) {
        Log.d(TAG, "onStop");
        getPresenter().unsubscribe();
        super.onStop(isFinishing);
    }
    
    @Override
    public void onPresenterEvent(PresenterEvent event) {
        if(SendLogPresenter.Events.REFRESH == event.getType()) {
            refresh();
        }
    }
    
    /**
     * First resets the views that only some states use to their default visibility, then lets each
     * state case set all five main buttons and reveal its extra views. A new state must therefore
     * set every button itself.
     */
    private void refresh() {
        Log.d(TAG, "refresh");
        mTitle.setText(R.string.tSendingLogTitle);
        mProgressContainer.setVisibility(View.GONE);
        mMessageContainer.setVisibility(View.VISIBLE);
        mMessage.setText(getPresenter().getMessage());
        mProgressMessage.setText(getPresenter().getProgressMessage());
        mRefId.setVisibility(View.GONE);
        mDescription.setVisibility(View.GONE);
        mScreenRec.setVisibility(View.GONE);
        mContinueBtn.setVisibility(View.GONE);
        // Back and outside taps cannot close the dialog in any state; only the OK and No buttons
        // dismiss it.
        if (getScreenHolderDialog() != null) getScreenHolderDialog().setCancelable(false);
        switch (getPresenter().getState()) {
            case Confirmation:
                // The checkbox is visible only in Confirmation, but its value is kept and read
                // later by Continue in Description.
                if (getPresenter().canPreviewScreenRecording())
                    mScreenRec.setVisibility(View.VISIBLE);
                mYesBtn.setVisibility(View.VISIBLE);
                mNoBtn.setVisibility(View.VISIBLE);
                mOkBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case Description:
                mDescription.setVisibility(View.VISIBLE);
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.GONE);
                mContinueBtn.setVisibility(View.VISIBLE);
                break;
            // The message container is hidden, so only the progress text and the Cancel button
            // remain.
            case Progress:
                mProgressContainer.setVisibility(View.VISIBLE);
                mMessageContainer.setVisibility(View.GONE);
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.VISIBLE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case Canceled:
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case Error:
                mTitle.setText(R.string.tSendingLogFailureTitle);
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.GONE);
                break;
            // The reference id is shown and can be passed on through the Share button.
            case Success:
                mTitle.setText(R.string.tSendingLogSuccessTitle);
                mRefId.setVisibility(View.VISIBLE);
                mRefId.setText(getPresenter().getRefId());
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    @Override
    public Class<? extends SendLogPresenter> getPresenterClass() {
            return SendLogPresenter.class;
    }



	@Override
	public String getTitle() {
		return getString(R.string.tSendingLogTitle);
	}
    
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // OK resets the presenter to Confirmation before dismissing, so the next opening starts
        // from the first step.
        if (v.getId() == R.id.send_log_buttons_ok) {
            getPresenter().finish();
            dismissScreenHolderDialog();
        } else if (v.getId() == R.id.send_log_buttons_cancel) {
            getPresenter().cancelSendLog();
        } else if (v.getId() == R.id.send_log_buttons_yes) {
            // Yes only moves to Description; nothing is sent until Continue is pressed.
            getPresenter().enterDescription();
        } else if (v.getId() == R.id.send_log_buttons_no) {
            dismissScreenHolderDialog();
        } else if (v.getId() == R.id.send_log_buttons_share) {
            // Offers the reference id as plain text to any app chosen from the system chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getPresenter().getRefId());
            getActivity().startActivity(Intent.createChooser(sendIntent, null));
        } else if (v.getId() == R.id.send_log_buttons_continue) {
            // The description may be empty; it and the checkbox value are passed to the presenter
            // as they are.
            String description = mDescription.getText().toString();
            hideKeyboard();
            getPresenter().sendLog(mScreenRec.isChecked(), description);
        } 
    }

    @Override
    public void onSaveState(Bundle outState) {
        Log.d(TAG, "onSaveState");
        super.onSaveState(outState);

        // The checkbox is saved in every state, so the choice made in Confirmation still holds
        // in Description. Without a saved value onCreate falls back to the preview-based default.
        if (outState != null) {
            boolean shouldSaveCheck = mScreenRec.isChecked();
            Log.d(TAG, "mScreenRec.isChecked = "+shouldSaveCheck);
            outState.putBoolean(KEY_CHECK_SENDREC, shouldSaveCheck);
        }
    }
}
